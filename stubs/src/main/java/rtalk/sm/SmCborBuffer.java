// Stand-in for the missing framework, written from the project's calls: a message payload, a sequence of items with a read cursor.
package rtalk.sm;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * Items are String, byte[], Long, Double, Boolean, null, SmArray and SmOmap. startOmap opens a map
 * in place: until end(), put(key,value) and put(key) followed by one value fill it.
 */
public class SmCborBuffer
{
	final ArrayList<Object> _items = new ArrayList<>();
	private int _cursor = 0;
	private final ArrayDeque<SmOmap> _open = new ArrayDeque<>();
	private String _pendingKey = null;

	public SmCborBuffer() {}

	void append(Object value)
	{
		if(_open.isEmpty()) { _items.add(value); return; }
		if(_pendingKey == null && value instanceof String) { _pendingKey = (String)value; return; }
		_open.peek().put(_pendingKey, value);
		_pendingKey = null;
	}

	public void startOmap(String name)
	{
		SmOmap omap = new SmOmap(name);
		append(omap);
		_open.push(omap);
	}

	public void end()
	{
		if(!_open.isEmpty()) _open.pop();
		_pendingKey = null;
	}

	public void clear()
	{
		_items.clear();
		_open.clear();
		_pendingKey = null;
		_cursor = 0;
	}

	public void put(String value) { append(value); }

	public void put(String key, String value)
	{
		append(key);
		append(value);
	}

	public void put(long value) { append(value); }

	public void put(byte[] value) { append(value); }

	public void put(SmOmap value) { append(value); }

	/** the next item, or null at the end */
	Object next()
	{
		return _cursor < _items.size() ? _items.get(_cursor++) : null;
	}

	/** the next item as text; null at the end */
	public String getString()
	{
		Object item = next();
		return item == null ? null : item.toString();
	}

	public void rewind()
	{
		_cursor = 0;
	}

	public boolean atEnd()
	{
		return _cursor >= _items.size();
	}

	/** the next item, or null at the end */
	public Object getObject()
	{
		return next();
	}

	/** the type of the next item: String, Bytes, Integer, Float, Array, Boolean, Omap or Null */
	public String type()
	{
		Object item = atEnd() ? null : _items.get(_cursor);
		if(item instanceof String) return "String";
		if(item instanceof byte[]) return "Bytes";
		if(item instanceof Long) return "Integer";
		if(item instanceof Double) return "Float";
		if(item instanceof SmArray) return "Array";
		if(item instanceof Boolean) return "Boolean";
		if(item instanceof SmOmap) return "Omap";
		return "Null";
	}

	public byte[] getByteArray() { return (byte[])next(); }

	public long getLong() { return ((Number)next()).longValue(); }

	public double getDouble() { return ((Number)next()).doubleValue(); }

	public SmArray getArray() { return (SmArray)next(); }

	public boolean getBoolean() { return (Boolean)next(); }

	public SmOmap getOmap() { return (SmOmap)next(); }
}
