// Stand-in for the missing framework: lets the stand-in's RITdbUtilities.narrowToWide fill a MakeQuery with a pivot.
package rlinda;

import java.util.ArrayList;
import java.util.List;

public class Pivot
{
	/** the query then gives one row per entity of table, one column per name */
	public static void fill(MakeQuery query, String table, List<String> columns)
	{
		query._table = table;
		query._columns = new ArrayList<>(columns);
	}
}
