// Stand-in for the missing framework, written from the project's calls: a named, ordered map of String to value.
package rtalk.sm;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.function.BiConsumer;

public class SmOmap
{
	private String _name;
	final LinkedHashMap<String, Object> _map = new LinkedHashMap<>();

	public SmOmap() {}

	public SmOmap(String name)
	{
		_name = name;
	}

	public String getName() { return _name; }

	public void add(String key, String value) { _map.put(key, value); }

	public void add(String key, String[] values) { _map.put(key, SmArray.of(values)); }

	void put(String key, Object value) { _map.put(key, value); }

	public Object get(String key) { return _map.get(key); }

	public boolean containsKey(String key) { return _map.containsKey(key); }

	public void forEach(BiConsumer<String, Object> action) { _map.forEach(action); }

	/** the entries as text; a map or array value as its RIRI text */
	public HashMap<String, String> toMap()
	{
		HashMap<String, String> map = new HashMap<>();
		_map.forEach((k, v) -> {
			StringBuilder text = new StringBuilder();
			if(v != null && !(v instanceof String)) RiriUtilities.print(v, text);
			map.put(k, v == null ? null : v instanceof String ? (String)v : text.toString());
		});
		return map;
	}

	/** appends the RIRI text, indented, with at most maxItems entries */
	public void printToBuffer(StringBuffer buffer, int maxItems, int indent)
	{
		SmOmap shown = new SmOmap(_name);
		_map.entrySet().stream().limit(maxItems).forEach(e -> shown._map.put(e.getKey(), e.getValue()));
		RiriUtilities.printTo(buffer, shown, _map.size() > maxItems, indent);
	}

	/** an array value (a String[] given to add comes back as an SmArray) */
	public SmArray getArray(String key)
	{
		return (SmArray)_map.get(key);
	}
}
