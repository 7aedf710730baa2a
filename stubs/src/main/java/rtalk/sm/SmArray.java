// Stand-in for the missing framework, written from the project's calls: a list of payload values.
package rtalk.sm;

import java.util.ArrayList;

public class SmArray
{
	final ArrayList<Object> _items = new ArrayList<>();

	static SmArray of(Object[] values)
	{
		SmArray a = new SmArray();
		if(values != null) for(Object v : values) a._items.add(v);
		return a;
	}

	void add(Object value) { _items.add(value); }

	/** the values in order, as text (null stays null) */
	public ArrayList<String> toList()
	{
		ArrayList<String> list = new ArrayList<>();
		for(Object v : _items) list.add(v == null ? null : v.toString());
		return list;
	}

	/** appends the RIRI text, indented, with at most maxItems values */
	public void printToBuffer(StringBuffer buffer, int maxItems, int indent)
	{
		SmArray shown = new SmArray();
		_items.stream().limit(maxItems).forEach(shown._items::add);
		RiriUtilities.printTo(buffer, shown, _items.size() > maxItems, indent);
	}
}
