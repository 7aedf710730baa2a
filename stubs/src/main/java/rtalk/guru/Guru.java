// Stand-in for the cell's archive node ("guru"), written from the project's calls: stores objects with keys and answers queries.
package rtalk.guru;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import rtalk.portal.RtalkAppPortal;
import rtalk.ritdb.RITdbUtilities;
import rtalk.sm.RiriUtilities;
import rtalk.sm.SmArray;
import rtalk.sm.SmCodec;
import rtalk.sm.SmOmap;
import rtalk.sm.SystemMessage;

/**
 * java ... rtalk.guru.Guru [guruHome=DIR] [brokerIp=..] [channel=..]: listens on channel guru (and
 * on the one named by channel=) and prints one line per message it sees: topic, api, payload.
 * Saves (api action: omap OS {attributes: keys}, then the bytes) go to guruHome/objects, their
 * keys and objPath (the file's absolute path) to the index guruHome/index.sqlite. Sync queries
 * (api query) take an omap keyValues {query, keys, sort}, objectKeys {query} or read {query};
 * a query value is equality, {between~date~A~B} (A <= v <= B), {<~date~X} or {<~X} (v < X),
 * an array (any of), or null (no condition). api nodeAdmin with an omap reflect is echoed.
 */
public class Guru extends RtalkAppPortal
{
	private final File _home;
	private final Connection _index;
	/** object id to keys, in save order */
	private final LinkedHashMap<Long, HashMap<String, String>> _objects = new LinkedHashMap<>();

	public Guru(HashMap<String, String> args) throws Exception
	{
		args.putIfAbsent("nodeName", "guru");
		_channel = "guru";
		_home = new File(args.getOrDefault("guruHome", new File(System.getProperty("java.io.tmpdir"), "guru").getPath()));
		new File(_home, "objects").mkdirs();
		_index = RITdbUtilities.openDb(new File(_home, "index.sqlite"), this);
		_index.createStatement().executeUpdate("create table if not exists keys (objId INTEGER, key TEXT, value TEXT)");
		ResultSet rs = _index.createStatement().executeQuery("select objId, key, value from keys order by objId");
		while(rs.next()) _objects.computeIfAbsent(rs.getLong(1), id -> new HashMap<>()).put(rs.getString(2), rs.getString(3));
		rs.close();
		initConnection(args);
		createConnection(null);
		getConnection().subscribeBasic("#", 2);
	}

	@Override
	public void passSmToApp(SystemMessage sm)
	{
		System.out.println(sm.getTopic() + " " + sm.getApi() + " " + RiriUtilities.cborAsRiriString(sm.getPayload()));
		if(!myChannel(sm.getChannel())) return;
		List<Object> items = SmCodec.items(sm.getPayload());
		SmOmap omap = items.isEmpty() || !(items.get(0) instanceof SmOmap) ? null : (SmOmap)items.get(0);
		try
		{
			if(sm.getApi().equals("action") && omap != null && "OS".equals(omap.getName()))
				save((SmOmap)omap.get("attributes"), items.size() > 1 ? (byte[])items.get(1) : null);
			else if(sm.getApi().equals("query") && omap != null && sm.isSync())
				sendSmToCell(answer(sm, omap));
			else if(sm.getApi().equals("nodeAdmin") && omap != null && "reflect".equals(omap.getName()) && sm.isSync())
			{
				SystemMessage reply = sm.syncReplyFrom(_channel, sm.getApi());
				reply._payload = sm.getPayload();
				sendSmToCell(reply);
			}
		}
		catch(Exception e)
		{
			logError(e);
		}
	}

	private synchronized void save(SmOmap attributes, byte[] data) throws Exception
	{
		long id = _objects.keySet().stream().mapToLong(Long::longValue).max().orElse(0) + 1;
		HashMap<String, String> keys = new HashMap<>();
		if(attributes != null) attributes.forEach((k, v) -> keys.put(k, v == null ? null : v.toString()));
		if(data != null)
		{
			File file = new File(new File(_home, "objects"), "obj" + id + ".ritdb");
			Files.write(file.toPath(), data);
			keys.put("objPath", file.getAbsolutePath());
		}
		PreparedStatement insert = _index.prepareStatement("insert into keys (objId, key, value) values (?,?,?)");
		for(String key : keys.keySet())
		{
			insert.setLong(1, id);
			insert.setString(2, key);
			insert.setString(3, keys.get(key));
			insert.executeUpdate();
		}
		insert.close();
		_objects.put(id, keys);
	}

	private synchronized SystemMessage answer(SystemMessage sm, SmOmap request) throws Exception
	{
		SmOmap query = (SmOmap)request.get("query");
		ArrayList<HashMap<String, String>> found = new ArrayList<>();
		for(HashMap<String, String> keys : _objects.values()) if(matches(query, keys)) found.add(keys);
		SystemMessage reply = sm.syncReplyFrom(_channel, sm.getApi());
		SmOmap out = new SmOmap(request.getName());
		HashMap<String, String> newest = found.isEmpty() ? null : found.get(found.size() - 1);
		switch(request.getName())
		{
			case "keyValues":
				String sort = (String)request.get("sort");
				if(sort != null) found.sort(Comparator.comparing(keys -> String.valueOf(keys.get(sort))));
				if(!found.isEmpty()) for(String key : ((SmArray)request.get("keys")).toList())
				{
					SmArray column = new SmArray();
					for(HashMap<String, String> keys : found) SmCodec.add(column, keys.get(key));
					SmCodec.put(out, key, column);
				}
				reply.getPayload().put(out);
				break;
			case "objectKeys":
				if(newest == null) reply.getPayload().put((String)null);
				else
				{
					newest.forEach((k, v) -> SmCodec.put(out, k, v));
					reply.getPayload().put(out);
				}
				break;
			case "read":
				if(newest == null || newest.get("objPath") == null) reply.setError("no object");
				else reply.getPayload().put(Files.readAllBytes(new File(newest.get("objPath")).toPath()));
				break;
		}
		return reply;
	}

	/** true if the object's keys meet every condition of the query */
	static boolean matches(SmOmap query, HashMap<String, String> keys)
	{
		boolean[] ok = {true};
		if(query != null) query.forEach((key, condition) -> {
			if(condition == null) return;
			String value = keys.get(key);
			if(condition instanceof SmArray) ok[0] &= value != null && ((SmArray)condition).toList().contains(value);
			else ok[0] &= value != null && meets(condition.toString(), value);
		});
		return ok[0];
	}

	private static boolean meets(String condition, String value)
	{
		if(!condition.startsWith("{") || !condition.endsWith("}")) return condition.equals(value);
		String[] part = condition.substring(1, condition.length() - 1).split("~");
		if(part[0].equals("between") && part.length == 4) return part[2].compareTo(value) <= 0 && value.compareTo(part[3]) <= 0;
		if(part[0].equals("<")) return value.compareTo(part[part.length - 1]) < 0;
		return condition.equals(value);
	}

	public static void main(String[] args) throws Exception
	{
		new Guru(parseArgs(args)).monitorInput();
	}
}
