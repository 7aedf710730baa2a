// Stand-in for the missing framework, written from the project's calls: RIRI, the plain text form of a payload.
package rtalk.sm;

import java.util.ArrayList;
import java.util.List;

/**
 * RIRI syntax of this stand-in. A payload is its items in order, separated by white space or
 * commas. An item is one of:
 *   "text"                 a string, with JSON escapes (\" \\ \n \t \r \u0000)
 *   12  -3                 a whole number (Long)
 *   1.5  -2e3  NaN         a floating point number (Double)
 *   true  false  null
 *   bytes(12)              a byte string, printed as its length; it reads back as that many zero bytes
 *   [item, item]           an array
 *   @name{key: item, ...}  a named omap; {key: item} an omap without name
 * A name or key is a bare word of letters, digits and _ . - ~ or a "quoted" string.
 * Example: @query{sql: "select * from x", keys: ["A", "B"], limit: 10} "next item"
 */
public class RiriUtilities
{
	public static String cborAsRiriString(SmCborBuffer buffer)
	{
		StringBuilder text = new StringBuilder();
		for(Object item : buffer._items)
		{
			if(text.length() > 0) text.append(' ');
			print(item, text);
		}
		return text.toString();
	}

	static void print(Object item, StringBuilder text)
	{
		if(item == null) text.append("null");
		else if(item instanceof String) quote((String)item, text);
		else if(item instanceof byte[]) text.append("bytes(").append(((byte[])item).length).append(')');
		else if(item instanceof Object[]) print(SmArray.of((Object[])item), text);
		else if(item instanceof SmArray)
		{
			text.append('[');
			String sep = "";
			for(Object v : ((SmArray)item)._items) { text.append(sep); print(v, text); sep = ", "; }
			text.append(']');
		}
		else if(item instanceof SmOmap)
		{
			SmOmap omap = (SmOmap)item;
			if(omap.getName() != null) { text.append('@'); word(omap.getName(), text); }
			text.append('{');
			String[] sep = {""};
			omap._map.forEach((k, v) -> { text.append(sep[0]); word(k, text); text.append(": "); print(v, text); sep[0] = ", "; });
			text.append('}');
		}
		else text.append(item.toString());
	}

	/** appends the indented RIRI text of item, marked as cut when it holds more than is shown */
	static void printTo(StringBuffer buffer, Object item, boolean cut, int indent)
	{
		StringBuilder text = new StringBuilder(" ".repeat(indent));
		print(item, text);
		if(cut) text.append(" ...");
		buffer.append(text);
	}

	private static void word(String word, StringBuilder text)
	{
		if(!word.isEmpty() && word.chars().allMatch(RiriUtilities::bare)) text.append(word);
		else quote(word, text);
	}

	private static boolean bare(int c)
	{
		return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '-' || c == '~';
	}

	private static void quote(String s, StringBuilder text)
	{
		text.append('"');
		for(char c : s.toCharArray())
		{
			switch(c)
			{
				case '"': text.append("\\\""); break;
				case '\\': text.append("\\\\"); break;
				case '\n': text.append("\\n"); break;
				case '\t': text.append("\\t"); break;
				case '\r': text.append("\\r"); break;
				default:
					if(c < 0x20) text.append(String.format("\\u%04x", (int)c));
					else text.append(c);
			}
		}
		text.append('"');
	}

	/** the items of a RIRI text; throws IllegalArgumentException on a syntax error */
	static List<Object> parse(String riri)
	{
		Parser p = new Parser(riri);
		List<Object> items = new ArrayList<>();
		while(p.skip()) items.add(p.item());
		return items;
	}

	private static class Parser
	{
		private final String _s;
		private int _i = 0;

		Parser(String s) { _s = s; }

		/** skips separators; false at the end */
		boolean skip()
		{
			while(_i < _s.length() && (Character.isWhitespace(_s.charAt(_i)) || _s.charAt(_i) == ',')) _i++;
			return _i < _s.length();
		}

		private IllegalArgumentException error(String what)
		{
			return new IllegalArgumentException("RIRI: " + what + " at " + _i + " of: " + _s);
		}

		private char expect(char c)
		{
			skip();
			if(_i >= _s.length() || _s.charAt(_i) != c) throw error("expected '" + c + "'");
			return _s.charAt(_i++);
		}

		Object item()
		{
			if(!skip()) throw error("missing item");
			char c = _s.charAt(_i);
			if(c == '"') return string();
			if(c == '[')
			{
				_i++;
				SmArray array = new SmArray();
				while(skip() && _s.charAt(_i) != ']') array.add(item());
				expect(']');
				return array;
			}
			if(c == '@') { _i++; return omap(word()); }
			if(c == '{') return omap(null);
			String word = word();
			switch(word)
			{
				case "null": return null;
				case "true": return Boolean.TRUE;
				case "false": return Boolean.FALSE;
				case "NaN": return Double.NaN;
				case "Infinity": return Double.POSITIVE_INFINITY;
				case "-Infinity": return Double.NEGATIVE_INFINITY;
				case "bytes":
					expect('(');
					int start = _i;
					while(_i < _s.length() && _s.charAt(_i) != ')') _i++;
					int n = Integer.parseInt(_s.substring(start, _i).trim());
					expect(')');
					return new byte[n];
			}
			try
			{
				if(word.matches("-?\\d+")) return Long.valueOf(word);
				return Double.valueOf(word);
			}
			catch(NumberFormatException e)
			{
				throw error("unknown word '" + word + "'");
			}
		}

		private SmOmap omap(String name)
		{
			expect('{');
			SmOmap omap = new SmOmap(name);
			while(skip() && _s.charAt(_i) != '}')
			{
				String key = word();
				expect(':');
				omap.put(key, item());
			}
			expect('}');
			return omap;
		}

		private String word()
		{
			skip();
			if(_i < _s.length() && _s.charAt(_i) == '"') return string();
			int start = _i;
			while(_i < _s.length() && (bare(_s.charAt(_i)) || _s.charAt(_i) == '+')) _i++;
			if(start == _i) throw error("expected a word");
			return _s.substring(start, _i);
		}

		private String string()
		{
			StringBuilder out = new StringBuilder();
			_i++;
			while(_i < _s.length() && _s.charAt(_i) != '"')
			{
				char c = _s.charAt(_i++);
				if(c != '\\') { out.append(c); continue; }
				if(_i >= _s.length()) break;
				char e = _s.charAt(_i++);
				switch(e)
				{
					case 'n': out.append('\n'); break;
					case 't': out.append('\t'); break;
					case 'r': out.append('\r'); break;
					case 'u': out.append((char)Integer.parseInt(_s.substring(_i, _i + 4), 16)); _i += 4; break;
					default: out.append(e);
				}
			}
			if(_i >= _s.length()) throw error("unterminated string");
			_i++;
			return out.toString();
		}
	}
}
