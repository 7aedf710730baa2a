// Stand-in for the missing framework, written from the project's calls: file and time helpers, and the guru's queries.
package rtalk.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.zip.GZIPInputStream;

public class GuruUtilities
{
	private static final DateTimeFormatter GURU_PATTERN = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

	/** now, in guru seconds (seconds since 1970-01-01T00:00:00 UTC) */
	public static long guruTime()
	{
		return Instant.now().getEpochSecond();
	}

	public static String getDateForGuruSecs(long secs)
	{
		return LocalDateTime.ofEpochSecond(secs, 0, ZoneOffset.UTC).format(GURU_PATTERN);
	}

	public static long getGuruSecondsFromGuruPattern(String date)
	{
		return LocalDateTime.parse(date, GURU_PATTERN).toEpochSecond(ZoneOffset.UTC);
	}

	/** the file's bytes, or null */
	public static byte[] getFile(File file)
	{
		try
		{
			return Files.readAllBytes(file.toPath());
		}
		catch(Exception e)
		{
			return null;
		}
	}

	/** the decompressed bytes of a .gz file, or null */
	public static byte[] getGzFile(File file)
	{
		try(GZIPInputStream in = new GZIPInputStream(new FileInputStream(file)))
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toByteArray();
		}
		catch(Exception e)
		{
			return null;
		}
	}

	public static void saveFile(File file, byte[] data)
	{
		try
		{
			Files.write(file.toPath(), data);
		}
		catch(Exception e)
		{
			System.err.println("ERROR cannot save " + file + ": " + e);
		}
	}

	public static void copyFile(File from, File to)
	{
		try
		{
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch(Exception e)
		{
			System.err.println("ERROR cannot copy " + from + ": " + e);
		}
	}
}
