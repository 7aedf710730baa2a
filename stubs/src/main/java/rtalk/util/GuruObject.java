// Stand-in for the missing framework, written from the project's calls: the temporary directory of a program.
package rtalk.util;

import java.io.File;
import java.util.HashMap;

public class GuruObject
{
	private static File _tmpDir = new File(System.getProperty("java.io.tmpdir"), "rtalk-tmp");

	/** the folder named by startup key tmpDir, else rtalk-tmp under java.io.tmpdir */
	public static void createTmpDirectory(HashMap<String, String> args)
	{
		if(args.containsKey("tmpDir")) _tmpDir = new File(args.get("tmpDir"));
		_tmpDir.mkdirs();
	}
}
