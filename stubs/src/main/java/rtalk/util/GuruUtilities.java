// Stand-in for the missing framework, written from the project's calls: file and time helpers, and the guru's queries.
package rtalk.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;

import rtalk.portal.GuruLink;
import rtalk.portal.RtalkAppPortal;
import rtalk.sm.SmArray;
import rtalk.sm.SmCodec;
import rtalk.sm.SmOmap;
import rtalk.sm.SystemMessage;

/**
 * Guru requests go to channel "guru": a save is api "action" with an omap "OS" {attributes: keys}
 * and the object's bytes; queries are sync requests with api "query" and an omap "keyValues"
 * {query, keys, sort} or "objectKeys" {query}, answered with an omap of the same name.
 */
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

	/** two hex characters per byte */
	public static String hexIt(byte[] data)
	{
		StringBuilder hex = new StringBuilder();
		for(byte b : data) hex.append(String.format("%02x", b));
		return hex.toString();
	}

	public static byte[] asBytes(String text)
	{
		return text.getBytes(StandardCharsets.UTF_8);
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

	public static HashMap<String, SmArray> guruKeyValues(HashMap<String, String> query, ArrayList<String> keys, String sortKey, RtalkAppPortal portal)
	{
		return guruKeyValues(toOmap(query), keys, sortKey, portal);
	}

	/** one column per key, rows sorted by sortKey when one is given; empty if nothing matches, null without a reply */
	public static HashMap<String, SmArray> guruKeyValues(SmOmap query, ArrayList<String> keys, String sortKey, RtalkAppPortal portal)
	{
		SystemMessage sm = new SystemMessage("guru", "query", null, null);
		SmOmap request = new SmOmap("keyValues");
		SmCodec.put(request, "query", query);
		SmCodec.put(request, "keys", keys.toArray());
		SmCodec.put(request, "sort", sortKey);
		sm.getPayload().put(request);
		SmOmap reply = replyOmap(GuruLink.request(portal, sm));
		if(reply == null) return null;
		HashMap<String, SmArray> columns = new HashMap<>();
		reply.forEach((k, v) -> columns.put(k, (SmArray)v));
		return columns;
	}

	/** the keys of the newest object that matches; isNull() when there is none */
	public static GuruObject guruObjectKeys(HashMap<String, String> query, RtalkAppPortal portal)
	{
		SystemMessage sm = new SystemMessage("guru", "query", null, null);
		SmOmap request = new SmOmap("objectKeys");
		SmCodec.put(request, "query", toOmap(query));
		sm.getPayload().put(request);
		SmOmap reply = replyOmap(GuruLink.request(portal, sm));
		if(reply == null) return new GuruObject(null);
		HashMap<String, String> keys = new HashMap<>();
		reply.forEach((k, v) -> keys.put(k, (String)v));
		return new GuruObject(keys);
	}

	public static void guruObjectSave(HashMap<String, String> keys, byte[] data, RtalkAppPortal portal)
	{
		GuruLink.save("guru", keys, data, portal);
	}

	private static SmOmap toOmap(HashMap<String, String> map)
	{
		SmOmap omap = new SmOmap();
		map.forEach((k, v) -> omap.add(k, v));
		return omap;
	}

	private static SmOmap replyOmap(SystemMessage reply)
	{
		if(reply == null) return null;
		List<Object> items = SmCodec.items(reply.getPayload());
		return items.isEmpty() ? null : (SmOmap)items.get(0);
	}
}
