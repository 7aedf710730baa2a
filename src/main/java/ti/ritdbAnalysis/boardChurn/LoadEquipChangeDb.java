/*
 * Saves a RITdb database image to a file, opens it read-only, and walks every row of ritdb1,
 * building `SlotInfo` and `EquipLogInfo` objects keyed by entity id. Each attribute row applies to
 * whichever slot or equipment record the last ACTION or *EqLogInfoEid row selected, so row order
 * decides where values land. Slots are appended to the caller's change or end history lists, and
 * the query's time span is kept in `dbInStartUtc`/`dbInEndUtc`. The cursor state is held in fields
 * so the row lambda can update it.
 */
package ti.ritdbAnalysis.boardChurn;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import rtalk.ritdb.RITdbContainer;
import rtalk.ritdb.RitdbEvent;
import rtalk.util.GuruUtilities;

public class LoadEquipChangeDb {
	HashMap<String, String> _args;
	boolean verbose = false;
	
	RITdbContainer container;
	File dbPath;
	
	Object value;
	/**
	 * Holds the last ACTION or ENTITY_TYPE value read.
	 */
	String StrValue;
	
	/**
	 * `curSlot` receives slot attributes, and `origSlot` is the slot named by the latest
	 * origSlotEid row.
	 */
	SlotInfo curSlot, origSlot;
	EquipLogInfo  curEqInfo;
	
	public String dbInStartUtc, dbInEndUtc;

	/**
	 * Entity id to object maps, so every reference to one id shares a single instance whether it
	 * appears before or after that entity's own rows.
	 */
	HashMap<Long,EquipLogInfo> eqInfoMap;
	HashMap<Long,SlotInfo> slotInfoMap;
	HashMap<Long,SlotInfo> slotEndInfoMap;
	SlotInfo.ModuleInfo curModule;
	
	/**
	 * Counts handled rows with non-null values, including those with unrecognized names.
	 */
	int recCnt = 0;
	long curEid;
	Long eqInfoEid;
	long slotInfoEid;
	/**
	 * @param tmpDb path where the db is written before it is opened
	 */
	public LoadEquipChangeDb(File tmpDb) {
		
		this.dbPath = tmpDb;
		
	}

	/**
	 * Returns false if the file cannot be written or opened, or if finishing the query fails, and
	 * true otherwise. Maps are rebuilt on each call, but the caller's history lists are not
	 * cleared.
	 */
	public boolean loadDb(RinterfacePortal portal, byte [] srcDb, ArrayList<SlotInfo> slotChangeHistory,
			ArrayList<SlotInfo> slotEndHistory) {
		//  first, write and open the database
		try {
			container = new RITdbContainer(portal);
			container._srcFile = this.dbPath;
			GuruUtilities.saveFile(container._srcFile, srcDb);
			container._readOnly = true;
			container.openDb();
			container._beginTime = 0;
			container.startQuery("SELECT * FROM ritdb1");
			portal.logVerbose("LoadEquipChangeDb: Input Ritdb file opened ok: path="+dbPath);
		} catch (Exception e) {
			portal.logError(e);
			return false;
		}

		recCnt = 0;
		eqInfoMap = new HashMap<>();
		slotInfoMap = new HashMap<>();
		slotEndInfoMap = new HashMap<>();
		
		RitdbEvent ev;
		while ((ev = container.getNextEvent())!= null)
		{
			ev.forEachRow(row -> {
				// Rows with a null value are skipped and not counted.
				if (row._value != null) {
					switch (row._name) { 
					case "boardId": curSlot.boardId = row._value.toString(); break;
					case "Tester": break;
					case "uspVersion":  curEqInfo.uspVersion  = row._value.toString(); break;
					case "osVersion":  curEqInfo.osVersion  = row._value.toString(); break;
					case "ACTION": 
						StrValue = row._value.toString();
						switch (StrValue) {
						case "equipLogInfo":  // only some events have eqInfo
							// Reuses a record that an earlier *EqLogInfoEid row created for this
							// id as a placeholder.
							curEid = row._entityId;
							curEqInfo = eqInfoMap.get(curEid);
							if (curEqInfo == null) {
								curEqInfo = new EquipLogInfo();
								eqInfoMap.put(curEid, curEqInfo);
							}
							curEqInfo.eventName = this.StrValue;
							break;
						case "SlotInit":
						case "SlotUpdate":
						case "SoftwareUpdate":
						case "SlotEnd":
							curEid = row._entityId;
							curSlot = slotInfoMap.get(curEid);
							if (curSlot == null) {
								curSlot = new SlotInfo();
								slotInfoMap.put(curEid, curSlot);
							}
							// Only the first ACTION seen for an entity id picks its list, also for
							// a slot made earlier by origSlotEid. Later ACTION rows just update eventName.
							if (curSlot.eventName == null) {
								if (StrValue.equals("SlotEnd"))
									slotEndHistory.add(curSlot);
								else
									slotChangeHistory.add(curSlot);
							}
							curSlot.eventName = this.StrValue; 
							break;
						default: System.err.println("LoadEquipChangeDb: unexpected ACTION="+StrValue);
						} 
						break;
					case "curEqLogInfoEid": 
						// Links the current slot to the equipment record with this id, creating a
						// placeholder that this id's own equipLogInfo rows later fill. `curEqInfo`
						// now points here, so following equipment attributes such as jobName land
						// on this record until the next switch.
						eqInfoEid = (Long) row._value;
						curEqInfo = this.eqInfoMap.get(eqInfoEid);
						if (curEqInfo == null) {
							curEqInfo = new EquipLogInfo();
							eqInfoMap.put(eqInfoEid, curEqInfo);
						}
						curSlot.curEqLogInfo = curEqInfo; break;
					case "prevEqLogInfoEid": 
						eqInfoEid = (Long) row._value;
						curEqInfo = this.eqInfoMap.get(eqInfoEid);
						if (curEqInfo == null) {
							curEqInfo = new EquipLogInfo();
							eqInfoMap.put(eqInfoEid, curEqInfo);
						}
						curSlot.prevEqLogInfo = curEqInfo; break;
					case "curBdOrigEqLogInfoEid": 
						this.eqInfoEid = (Long) row._value;
						curEqInfo = this.eqInfoMap.get(eqInfoEid);
						if (curEqInfo == null) {
							curEqInfo = new EquipLogInfo();
							eqInfoMap.put(eqInfoEid, curEqInfo);
						}
						curSlot.curBdOrigEqLogInfo = curEqInfo; break;
					case "prevBdOrigEqLogInfoEid": 
						eqInfoEid = (Long) row._value;
						curEqInfo = this.eqInfoMap.get(eqInfoEid);
						if (curEqInfo == null) {
							curEqInfo = new EquipLogInfo();
							eqInfoMap.put(eqInfoEid, curEqInfo);
						}
						curSlot.prevBdOrigEqLogInfo =  curEqInfo; break;
					case "origSlotEid":
						// The placeholder slot keeps a null eventName, so when its own ACTION
						// arrives it is still added to a history list.
						this.slotInfoEid = (Long) row._value;
						origSlot = this.slotInfoMap.get(slotInfoEid);
						if (origSlot == null) {
							origSlot = new SlotInfo();
							slotInfoMap.put(slotInfoEid, origSlot);
						}
						curSlot.origSlotInfo = origSlot; break;
					case "slotNumber": curSlot.slotNumber = (Long) row._value; break;
					// Each moduleId row adds a new module to the current slot, as an inner
					// instance bound to that slot.
					case "moduleId":  this.curModule = curSlot.new ModuleInfo();
						curSlot.modules.add(this.curModule);
						curModule.moduleId = row._value.toString(); break;
					case "slotUpdDttmUtc": curSlot.slotUpdDttmUtc = row._value.toString(); break;
					case "jobName": curEqInfo.jobName = row._value.toString(); break;
					case "testPgm": curEqInfo.testPgm = row._value.toString(); break;
					case "lotId": curEqInfo.lotId = row._value.toString(); break;
					case "slotUniqueId": curSlot.slotUniqueId = row._value.toString(); break;
					case "boardType": curSlot.boardType = row._value.toString(); break;
					case "boardSerialNum": curSlot.boardSerialNumber = row._value.toString(); break;
					case "boardPartNum": curSlot.boardPartNumber = row._value.toString(); break;
					case "boardAssemblyRev":curSlot.boardAssemblyRev = row._value.toString(); break;
					case "cellId"  :  curEqInfo.cellId = row._value.toString(); break;
					// testerId is kept in the slot's `cellId`, while cellId rows go to the
					// equipment record.
					case "testerId"  : curSlot.cellId = row._value.toString(); break;
					case "resourceId": curSlot.resourceId = row._value.toString(); break;
					case "facilityId": curEqInfo.testFacilityId = row._value.toString(); break;
					case "boardPcbRev": curSlot.boardPcbRev = row._value.toString(); break;
					case "sector": curEqInfo.sector = row._value.toString(); break;
					case "runStartDttmUtc": curEqInfo.runStartDttmUtc = row._value.toString(); break;
					case "timeInSlot": curSlot.timeInSlot = row._value.toString(); break;
					case "slotState": curSlot.slotState = row._value.toString(); break;
					case "changeFlag": curSlot.changeFlag = row._value.toString(); break;
					case "sourceFlag"  : curSlot.sourceFlag = row._value.toString(); break;
					case "destinationFlag" : curSlot.destinationFlag = row._value.toString(); break;
					case "slotEndBdInsertDate" : curSlot.slotEndBdInsertDate = row._value.toString(); break;
					case "CLASS": break;
					case "ACTIVITY": break;
					case "ENTITY_TYPE": StrValue = row._value.toString(); break;
					case "SRC_TYPE": break;
					case "SlotHistIndx" : break;
					case "CurSlotEid" : break;
					case "CurEqInfoEid" : break;
					case "PrevEqInfoEid" : break;
					case "OrigSlotEid" :break;
					// These two rows carry the start and end of the query that produced the
					// database.
					case "StartTimeUtc" : this.dbInStartUtc = row._value.toString(); break; // start and end of ritdb query
					case "EndTimeUtc" :this.dbInEndUtc = row._value.toString(); break;
					case "testPassName": curEqInfo.testPassName = row._value.toString(); break;
					case "platform" : curEqInfo.testerPlatform = row._value.toString(); break;
					case "pgmLoadMarker" : curEqInfo.pgmLoadMarker = row._value.toString(); break;
					case "eventName": ; break;  // done in "ACTION"
					case "productId": curEqInfo.productId = row._value.toString(); break;	
					default: 
						// Unknown names are logged but processing continues, and they still count
						// in `recCnt`.
						portal.logError("LoadEquipChangeDb: unexpected attribute in db = "+row._name);
					}
					recCnt++;
				}
			});	
		}
		// On failure the container is closed here before returning false; on success it is closed
		// below.
		try {
			container.queryDone();
		} catch (Exception e) {
			portal.logError(e);
			container.close();
			return false;
		}
		container.close();
		
		portal.logVerbose("LoadEquipChangeDb: numRecords="+this.recCnt);
		
		return true;
	}

}
