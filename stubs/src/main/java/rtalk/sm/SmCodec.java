// Stand-in for the missing framework: the wire form of a SystemMessage (CBOR) and the stand-in's own access to payloads.
package rtalk.sm;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.dataformat.cbor.databind.CBORMapper;

/**
 * A message is one CBOR array: a header map, then the payload items. An SmOmap goes as a map
 * {"@omap": name, "@map": {entries}}, an SmArray or String[] as an array.
 */
public class SmCodec
{
	private static final CBORMapper MAPPER = new CBORMapper();

	public static byte[] encode(SystemMessage sm) throws Exception
	{
		LinkedHashMap<String, Object> header = new LinkedHashMap<>();
		header.put("channel", sm._channel);
		header.put("api", sm._api);
		header.put("id", sm._messageId);
		header.put("source", sm._source);
		header.put("domain", sm._domain);
		header.put("ext", sm._topicExtension == null ? null : List.of(sm._topicExtension));
		header.put("qos", sm._qos);
		header.put("replyTo", sm._replyTo);
		header.put("error", sm._error);
		ArrayList<Object> message = new ArrayList<>();
		message.add(header);
		for(Object item : sm._payload._items) message.add(toWire(item));
		return MAPPER.writeValueAsBytes(message);
	}

	@SuppressWarnings("unchecked")
	public static SystemMessage decode(byte[] data) throws Exception
	{
		List<Object> message = MAPPER.readValue(data, List.class);
		Map<String, Object> header = (Map<String, Object>)message.get(0);
		SystemMessage sm = new SystemMessage((String)header.get("channel"), (String)header.get("api"), (String)header.get("id"), (String)header.get("source"));
		sm._domain = (String)header.get("domain");
		List<Object> ext = (List<Object>)header.get("ext");
		if(ext != null) sm._topicExtension = ext.toArray(new String[0]);
		sm._qos = ((Number)header.get("qos")).intValue();
		sm._replyTo = (String)header.get("replyTo");
		sm._error = (String)header.get("error");
		for(Object item : message.subList(1, message.size())) sm._payload._items.add(fromWire(item));
		return sm;
	}

	private static Object toWire(Object item)
	{
		if(item instanceof SmOmap)
		{
			LinkedHashMap<String, Object> entries = new LinkedHashMap<>();
			((SmOmap)item)._map.forEach((k, v) -> entries.put(k, toWire(v)));
			LinkedHashMap<String, Object> omap = new LinkedHashMap<>();
			omap.put("@omap", ((SmOmap)item).getName());
			omap.put("@map", entries);
			return omap;
		}
		if(item instanceof Object[]) item = SmArray.of((Object[])item);
		if(item instanceof SmArray)
		{
			ArrayList<Object> list = new ArrayList<>();
			for(Object v : ((SmArray)item)._items) list.add(toWire(v));
			return list;
		}
		if(item instanceof Integer || item instanceof Short) return ((Number)item).longValue();
		if(item instanceof Float) return ((Float)item).doubleValue();
		return item;
	}

	@SuppressWarnings("unchecked")
	private static Object fromWire(Object item)
	{
		if(item instanceof Map)
		{
			Map<String, Object> wire = (Map<String, Object>)item;
			SmOmap omap = new SmOmap((String)wire.get("@omap"));
			((Map<String, Object>)wire.get("@map")).forEach((k, v) -> omap.put(k, fromWire(v)));
			return omap;
		}
		if(item instanceof List)
		{
			SmArray array = new SmArray();
			for(Object v : (List<Object>)item) array.add(fromWire(v));
			return array;
		}
		if(item instanceof Integer || item instanceof BigInteger || item instanceof Short) return ((Number)item).longValue();
		if(item instanceof Float) return ((Float)item).doubleValue();
		return item;
	}

	/** the payload's items, for the stand-in's own readers */
	public static List<Object> items(SmCborBuffer buffer) { return buffer._items; }

	public static void add(SmArray array, Object value) { array.add(value); }

	public static void put(SmOmap omap, String key, Object value) { omap.put(key, value); }

	public static String replyTo(SystemMessage sm) { return sm._replyTo; }

	public static void setSource(SystemMessage sm, String source) { sm._source = source; }

	public static int qos(SystemMessage sm) { return sm._qos; }

	public static void setReplyTo(SystemMessage sm, String replyTo) { sm._replyTo = replyTo; }
}
