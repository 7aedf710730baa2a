/*
 * Decides within SQLite whether any slot's board changed between the current database and a
 * history file. It attaches the history as db2 on the current connection and runs one self-joined
 * query over the name-value table ritdb1 in both. A returned row means a change: compare then sets
 * ti.equip.IsChange to true and returns false, while no row gives false and true. db2 is detached
 * in the finally block, which frees the alias for the next call; getReferenceQuery builds the
 * match used to pick history files.
 */
package ti.ritdbAnalysis.equipmentLogs;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import ritdbReflector.CompareInterface;

import rtalk.models.ModelInterface;
import rtalk.ritdb.RITdbUtilities;
import rtalk.sm.SmCborBuffer;
import rtalk.sm.SmOmap;

/** Check if two equipment log files are different.
 */

public class CompareLogsSql implements CompareInterface
{
	public String getVersion() {
			return "200626";
	}
	
	public boolean compare(Connection current,File history, 
			HashMap<String,String> guruKeys, SmCborBuffer msg, ModelInterface model)
	{
		// quotes in the path are doubled so the literal stays intact
		String sql="attach '"+history.getAbsolutePath().replace("'", "''")+"' as db2";
		RITdbUtilities.executeSql(current, sql);
		
		// finds differences between boards in current and history
		String diff="SELECT n0.value,  n3.value, n5.value, n4.value, n6.value, n9.value FROM "+
				"ritdb1 n0 LEFT JOIN ritdb1 n1 ON n0.entityID=n1.entityID AND "+
				"n1.name='BOARD_EID'  LEFT JOIN ritdb1 n3 ON n1.value=n3.entityID AND "+
				"n3.name='BOARD_ID' LEFT JOIN ritdb1 n4 ON n1.value=n4.entityID AND "+
				"n4.name='SERIAL_NUMBER' LEFT JOIN ritdb1 n5 ON n1.value=n5.entityID AND "+
				"n5.name='BOARD_TYPE' LEFT JOIN ritdb1 n6 ON n1.value=n6.entityID AND "+
				"n6.name='PART_NUMBER' "+
				"JOIN db2.ritdb1 n7 ON  n7.name='SLOT_UNIQUE_ID' and n7.value = n0.value "+
						"LEFT JOIN db2.ritdb1 n8 ON "+
						"n7.entityID=n8.entityID AND n8.name='BOARD_EID' "+
						"left JOIN db2.ritdb1 n9 ON n8.value=n9.entityID AND "+
						"n9.name='BOARD_ID' WHERE n0.name='SLOT_UNIQUE_ID' and "+
						"((n9.value is null and n3.value is not null) "+
						"or (n3.value is null and n9.value is not null) "+
						"or (n9.value != n3.value))";
		
		// Slots are paired by SLOT_UNIQUE_ID, so only slots present in both databases qualify. The
		// explicit null tests are needed because != with a null operand yields null, not true.
		// Example: slot S1 holding board B7 now and B9 in history returns a row, as does S1 with
		// no board now but B9 in history.
		ResultSet rs = RITdbUtilities.executeSqlQuery(current, diff);
		
		boolean rc=true;
		
		try {
			// Only whether a first row exists matters; the selected columns are never read.
			if(rs.next()){ // equal result == false
					guruKeys.put("ti.equip.IsChange","true");
					rc=false;					
		}else{
			guruKeys.put("ti.equip.IsChange","false");
			}
		}catch(Exception e) {
			e.printStackTrace();
			// On a query error compare reports no change and leaves ti.equip.IsChange unset.
			rc=true; //conservative
		}finally {
			try {
				rs.getStatement().close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			sql="detach db2";
			RITdbUtilities.executeSql(current, sql);
		}
		
		return rc;
	}
	
	//By default all files with the below keys and values will be used
	public SmOmap getReferenceQuery(HashMap<String,String> guruKeys)
	{
		SmOmap query = new SmOmap();
		query.add("ri.sys.SystemID", guruKeys.get("ri.sys.SystemID"));
		query.add("ri.sys.Facility", guruKeys.get("ri.sys.Facility"));
		query.add("ri.equip.TesterType", guruKeys.get("ri.equip.TesterType"));
		query.add("ri.sys.ObjClass", guruKeys.get("ri.sys.ObjectClass"));
		query.add("ri.sys.StartTimeUTC","{<~"+guruKeys.get("ri.sys.StartTimeUTC")+"}");
		return query;
	}	
}
