/*
 * Decides whether the equipment log in the current database differs from a history database file.
 * It opens the history as a SQLite file, builds an EquipmentInventory from each database, and asks
 * the current one to find changes against the previous one. compare returns false and sets
 * ti.equip.IsChange to true when changes are found, otherwise true with the key set to false.
 * getReferenceQuery builds the key-value match used to pick history files.
 */
package ti.ritdbAnalysis.equipmentLogs;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;

import ritdbReflector.CompareInterface;

import rtalk.models.ModelInterface;
import rtalk.sm.SmCborBuffer;
import rtalk.sm.SmOmap;

/** Check if two equipment log files are different.
 */

public class CompareLogs implements CompareInterface
{
	public String getVersion() {
			return "191001";
	}
	
	public boolean compare(Connection current,File historyFile, 
			HashMap<String,String> guruKeys, SmCborBuffer msg, ModelInterface model)
	{
		String connectTo = "jdbc:sqlite:"+historyFile;
		Connection history=null;
		
			try {
				history = DriverManager.getConnection(connectTo);
			} catch (SQLException e) {
				e.printStackTrace();
				return true;	// nothing to compare with
			}

		// Convert both databases to Java objects
		EquipmentInventory prevEquipLog = new EquipmentInventory(history,model.getPortal());
		// The history connection is closed as soon as its inventory is built, and any close error
		// is ignored.
		try { history.close(); } catch (SQLException e) { }
		EquipmentInventory curEquipLog = new EquipmentInventory(current,model.getPortal());

		if(prevEquipLog != null){
			if(curEquipLog.findChanges(prevEquipLog,msg)){
				guruKeys.put("ti.equip.IsChange","true");
				return false;
			}
			guruKeys.put("ti.equip.IsChange","false");
			return true;
		}
		
		return true;
	}
	
	//By default all files with the below keys and values will be used
	public SmOmap getReferenceQuery(HashMap<String,String> guruKeys)
	{
		SmOmap query = new SmOmap();
		query.add("ri.sys.Facility", guruKeys.get("ri.sys.Facility"));
		query.add("ri.equip.TesterType", guruKeys.get("ri.equip.TesterType"));
		query.add("ri.sys.SystemID", guruKeys.get("ri.sys.SystemID"));
		// The query key ri.sys.ObjClass takes its value from the guru key ri.sys.ObjectClass.
		query.add("ri.sys.ObjClass", guruKeys.get("ri.sys.ObjectClass"));
		query.add("ri.sys.StartTimeUTC","{<~date~"+guruKeys.get("ri.sys.StartTimeUTC")+"}");
		return query;
	}	
}
