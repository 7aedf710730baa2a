// Stand-in for the missing framework, written from the project's calls: a query over a narrow RITdb table, built from an omap.
package rlinda;

import java.util.List;

import rtalk.sm.SmArray;
import rtalk.sm.SmOmap;

/**
 * The omap form of this stand-in (RIRI): @rLinda{table: "ritdb1", columns: ["A", "B"], limit: 10}
 * table is a narrow table (entityID, name, value); with columns the query gives one row per
 * entityID: the value of the entity's row of each listed name, in list order;
 * without columns it gives the table's rows. limit is optional.
 */
public class MakeQuery
{
	String _table;
	List<String> _columns;
	long _limit = -1;

	public MakeQuery() {}

	public static MakeQuery parse(SmOmap omap) throws RlindaParseException
	{
		if(omap == null || !(omap.get("table") instanceof String)) throw new RlindaParseException("rLinda query without table");
		MakeQuery query = new MakeQuery();
		query._table = (String)omap.get("table");
		Object columns = omap.get("columns");
		if(columns instanceof SmArray) query._columns = ((SmArray)columns).toList();
		else if(columns != null) throw new RlindaParseException("rLinda columns must be an array");
		Object limit = omap.get("limit");
		if(limit instanceof Number) query._limit = ((Number)limit).longValue();
		else if(limit != null) throw new RlindaParseException("rLinda limit must be a number");
		return query;
	}

	private static String identifier(String name)
	{
		return '"' + name.replace("\"", "\"\"") + '"';
	}

	public String toSql() throws RlindaParseException
	{
		if(_table == null) throw new RlindaParseException("query without table");
		StringBuilder sql = new StringBuilder("select ");
		if(_columns == null) sql.append("* from ").append(identifier(_table));
		else
		{
			// the listed names are column names of the result: written as quoted literals
			for(int i = 0; i < _columns.size(); i++)
				sql.append(i == 0 ? "" : ", ").append("max(case when name = '").append(_columns.get(i).replace("'", "''")).append("' then value end) as ").append(identifier(_columns.get(i)));
			sql.append(" from ").append(identifier(_table)).append(" group by entityID order by entityID");
		}
		if(_limit >= 0) sql.append(" limit ").append(_limit);
		return sql.toString();
	}
}
