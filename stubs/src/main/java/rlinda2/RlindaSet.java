// Stand-in for the missing framework, written from the project's calls: a query over a table, built from an omap.
package rlinda2;

import java.util.List;

import rtalk.sm.SmArray;
import rtalk.sm.SmOmap;

/**
 * The omap form of this stand-in (RIRI): @rlinda{table: "LOTS", columns: ["MOVE_TIME", "LOT"], limit: 10}
 * gives the listed columns (all without columns) of the table's rows, at most limit rows.
 */
public class RlindaSet
{
	private String _table;
	private List<String> _columns;
	private long _limit = -1;

	public static RlindaSet parse(SmOmap omap) throws Exception
	{
		if(!(omap.get("table") instanceof String)) throw new IllegalArgumentException("rlinda set without table");
		RlindaSet set = new RlindaSet();
		set._table = (String)omap.get("table");
		if(omap.get("columns") != null) set._columns = ((SmArray)omap.get("columns")).toList();
		if(omap.get("limit") != null) set._limit = ((Number)omap.get("limit")).longValue();
		return set;
	}

	private static String identifier(String name)
	{
		return '"' + name.replace("\"", "\"\"") + '"';
	}

	public String toSql() throws Exception
	{
		StringBuilder sql = new StringBuilder("select ");
		if(_columns == null) sql.append('*');
		else for(int i = 0; i < _columns.size(); i++) sql.append(i == 0 ? "" : ", ").append(identifier(_columns.get(i)));
		sql.append(" from ").append(identifier(_table));
		if(_limit >= 0) sql.append(" limit ").append(_limit);
		return sql.toString();
	}
}
