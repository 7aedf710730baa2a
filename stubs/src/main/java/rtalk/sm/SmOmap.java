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
}
