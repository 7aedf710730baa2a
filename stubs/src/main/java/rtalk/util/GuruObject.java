// Stand-in for the missing framework, written from the project's calls: a guru object's keys, and the temporary directory of a program.
package rtalk.util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class GuruObject
{
	private static File _tmpDir = new File(System.getProperty("java.io.tmpdir"), "rtalk-tmp");

	final HashMap<String, String> _keys;

	GuruObject(HashMap<String, String> keys)
	{
		_keys = keys;
	}

	/** true when the guru found no object */
	public boolean isNull()
	{
		return _keys == null;
	}

	/** the folder named by startup key tmpDir, else rtalk-tmp under java.io.tmpdir */
	public static void createTmpDirectory(HashMap<String, String> args)
	{
		if(args.containsKey("tmpDir")) _tmpDir = new File(args.get("tmpDir"));
		_tmpDir.mkdirs();
	}

	/** the folder, made when missing */
	public static String tmpDir()
	{
		_tmpDir.mkdirs();
		return _tmpDir.getAbsolutePath();
	}

	public static File generateTmpFile(String prefix, String suffix) throws IOException
	{
		_tmpDir.mkdirs();
		return File.createTempFile(prefix, suffix, _tmpDir);
	}
}
