package ti.ritdbAnalysis.boardChurn;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import rtalk.ritdb.RITdbContainer;
import rtalk.ritdb.RitdbException;
import rtalk.util.GuruObject;

/**
 * Builds an entity/attribute container. Entity 1 holds the report interval, and each slot change
 * gets an EVENT entity. Each distinct EquipLogInfo becomes one shared EVENT entity that slots
 * reference by id.
 */
public class CreateEquipChangeDb {
	// ---------------------------------------------------------------
	// Class: CreateEquipChangeDb
	// ---------------------------------------------------------------
	// Input:
	//	startTimeUtc, 	// BoardChurn time interval
	//	endTimeUtc,		// BoardChurn time interval
	// Output:
	// This represents each EquipLog event as a record in a database with columns representing the fields of the EquipLog
	// The events included in this database are based on the algorithm in the board churn report of selecting events and
	// the board data associated with the event.
	// As such, if one wants to correlate to the report tabular data to these events, this database is the ideal source.
	//
	// Relationships: For every Slot Change there is possibly:
	//	current event, previous event, original board event (OrigSlotInfo) to current board during SlotInit
	//	current board original event (BoardOrigInfo) to current board during SlotUpdate, SlotEnd
	//
	// Board movement (churn) workaround:
	// Boards are maintained as the identifier for a slot. However, boards actually move to different slots. 
	// This cannot be rectified by this module so, if searching for a specific board, search for the chronological sequence
	// of events for the different slots associated with that board.
	// This database can be used to do so but searching for the appropriate events and its related prev, current, org,
	// events containing the original board reference.
	//

	String equipChangeDb = "EquipChangeDb";
	
	// Class variables
	RITdbContainer cont;
	String startTimeUtc;
	String endTimeUtc;
	BoardChurnPortal _logger;
	
	public CreateEquipChangeDb(BoardChurnPortal portal, String dbStartTimeUtc, String dbEndTimeUtc) throws SQLException, FileNotFoundException, IOException, Exception {
		_logger = portal;
		startTimeUtc = dbStartTimeUtc;
		endTimeUtc = dbEndTimeUtc;
	}

	public RITdbContainer getDb(){
		return cont;
	}
	
	/**
	 * seq is an instance field and is never reset. A second call on the same object continues
	 * numbering where the first ended, and every insertObject call takes the next value.
	 */
	long seq = 1;
	/**
	 * Returns false only if creating or opening the container throws RitdbException. Otherwise it
	 * returns true, even if some attribute values are null.
	 */
	public boolean outEquipChangeDb(ArrayList<SlotInfo> slotChangeHistory) {
		//
		HashMap<EquipLogInfo,Long> equipMap = new HashMap<EquipLogInfo,Long>();		
		// EquipLogInfo inherits equals/hashCode from Object, so equipMap matches by identity. Two
		// logs with equal fields, or a clone, become separate entities.
		HashMap<SlotInfo,Long> slotMap = new HashMap<SlotInfo,Long>();		
		
		try {
			cont = new RITdbContainer(_logger);
			cont._clearOnOpen = true;
			// The file name comes from the "equipChgDb" argument and defaults to
			// "boardChurnEquipDb", giving for example <tmpDir>/boardChurnEquipDb.ritdb.
			String equipChangeDb = _logger._args.get("equipChgDb");
			if (equipChangeDb == null) {
				equipChangeDb = "boardChurnEquipDb";
			}
			String dbPath = GuruObject.tmpDir() + File.separator + equipChangeDb + ".ritdb";
			cont._srcFile = new File(dbPath);
			cont.openDb();

		} catch (RitdbException e) {
			System.err.println("CreateEquipChangeDb: RitdbExcepton - creating EquipmentChange database: ");
			e.printStackTrace();
			return false;
		}

		// Create the cell/testpgm/facility test area/pgmLoadMarker events as entities in the repository.
		// The index for a slot entity is the sequence of the module in the module change list
		// We identify each event so that we can share entities            
		// We also build the correlation so that we can identify each event entity correctly
		long eid = 1;
		Long curEquipEid = null;
		Long prevEquipEid = null;
		Long curBdOrigEquipEid = null;
		Long prevBdOrigEquipEid = null;
		Long origSlotEid = null;
		boolean doOutputCurEqEntity = false;
		boolean doOutputPrevEqEntity = false;
		boolean doOutputCurBdOrigEqEntity = false;
		boolean doOutputPrevBdOrigEqEntity = false;
		
		// Worked numbers: RUN_INFO is entity 1 with seq 1 to 3. The first slot then gets entity 2,
		// and a new current log gets entity 3.
		cont.beginInsert();
		// Output the Start and End Time of the report
		cont.insertObject(seq++, eid, 0, "ENTITY_TYPE", "RUN_INFO", null);
		cont.insertObject(seq++, eid, 0, "StartTimeUtc", startTimeUtc, null);
		cont.insertObject(seq++, eid, 0, "EndTimeUtc", endTimeUtc, null);
		eid++;

		for (int k=0; k<slotChangeHistory.size(); k++) {
			String curSlEid = "New"; 
			String curEqInfoEid = "New";
			String prevEqInfoEid = "New";
			String curBdOrigEqInfoEid = "New";
			String prevBdOrigEqInfoEid = "New";
			String origSlEid = "New";
			
			// Create an entity reference to the slot entity
			// Create the entity in our map if its not already there
			SlotInfo curSl = slotChangeHistory.get(k);
			long slotEid;
			// A SlotInfo seen again, or first seen as another slot's origSlotInfo, keeps its
			// earlier id. Its slot attributes are then written again under that id.
			if (slotMap.containsKey(curSl)) {
				slotEid = slotMap.get(curSl);
				curSlEid = "Exists";
			} else {
				slotEid = eid++;
            	slotMap.put(curSl,slotEid);
            }
			// All Slot entities will receive a number of equipment log entities
			// The EquipLogInfo for the current event that caused the slot event
			// The previous EquipLogInfo from the previous slot event
			// The BoardOrigEquipLogInfo for the current base boardId
			// The Original EqLogInfo prior to the move of a board to our slot
			//    For SlotUpdates it is from the BoardOrigInfo of the current board
			//    For SlotInit it is from the previous board, the OrigSLotInfo
			//    For SlotEnd it is from the OrigSLotInfo (same as SlotInit)
			
			// Store the slot event we are creating
			cont.insertObject(seq++, slotEid, 0, "ENTITY_TYPE", "EVENT", null);
			cont.insertObject(seq++, slotEid, 0, "CLASS", "CELL_SETUP", null);
			cont.insertObject(seq++, slotEid, 0, "ACTIVITY", "hardware", null);
			cont.insertObject(seq++, slotEid, 0, "ACTION", curSl.eventName, null);
			cont.insertObject(seq++, slotEid, 0, "SRC_TYPE", "tester", null);
			cont.insertObject(seq++, slotEid, 0, "eventName", curSl.eventName, null);
				
			// Store cur Equip Log event information
			EquipLogInfo eqLog;
			// The flags are reset per slot so that an entity is only written in the iteration that
			// created its id.
			doOutputCurEqEntity = false;
			if ((eqLog = curSl.curEqLogInfo) != null) {
				// Have we already output this equip log info as an entity?
				// Insert an entity for the curEqLogInfo EqLogInfo
				// Make the entity - create new one or pull from hashmap reuse
				curEquipEid = null;
				// An id is assigned when a log is first referenced, but its attributes are written
				// at the end of this iteration, after the slot's own attributes. The flag ensures
				// each log is written only once.
				if ((curEquipEid = equipMap.get(eqLog))==null) {
					curEquipEid = eid++;
					equipMap.put(eqLog,curEquipEid);
					doOutputCurEqEntity = true;					
				} else {
					curEqInfoEid = "Exists";
				}
				// Make the correlation                    	
				cont.insertObject(seq++, slotEid, 0, "curEqLogInfoEid", curEquipEid, null);
			}

			// Store prev Equip Log event information
			doOutputPrevEqEntity = false;
			prevEqInfoEid = "NullRef";
			if ((eqLog = curSl.prevEqLogInfo) != null) {
				prevEquipEid = null;
				if ((prevEquipEid = equipMap.get(eqLog))==null) {
					prevEquipEid = eid++;
					equipMap.put(eqLog,prevEquipEid);
					doOutputPrevEqEntity = true;
					prevEqInfoEid = "New";
				} else {
					prevEqInfoEid = "Exists";
				}
				// Make the correlation                 	
				cont.insertObject(seq++, slotEid, 0, "prevEqLogInfoEid", prevEquipEid, null);
			}

			// Store curBdOrigEquipLog event information
			doOutputCurBdOrigEqEntity = false;
			curBdOrigEqInfoEid = "NullRef";
			if ((eqLog = curSl.curBdOrigEqLogInfo) != null) {
				// Have we already output this equip log info as an entity?
				curBdOrigEquipEid = null;
				if ((curBdOrigEquipEid = equipMap.get(eqLog))==null) {
					curBdOrigEquipEid = eid++;
					equipMap.put(eqLog,curBdOrigEquipEid);
					doOutputCurBdOrigEqEntity = true;
					curBdOrigEqInfoEid = "New";
				} else {
					curBdOrigEqInfoEid = "Exists";
				}
				// Make the correlation 
				cont.insertObject(seq++, slotEid, 0, "curBdOrigEqLogInfoEid", curBdOrigEquipEid, null);
			}

			// Store prevBdOrigEquipLog event information
			doOutputPrevBdOrigEqEntity = false;
			prevBdOrigEqInfoEid = "NullRef";
			if ((eqLog = curSl.prevBdOrigEqLogInfo) != null) {
				// Have we already output this equip log info as an entity?
				prevBdOrigEquipEid = null;
				if ((prevBdOrigEquipEid = equipMap.get(eqLog))==null) {
					prevBdOrigEquipEid = eid++;
					equipMap.put(eqLog,prevBdOrigEquipEid);
					doOutputPrevBdOrigEqEntity = true;
					prevBdOrigEqInfoEid = "New";
				} else {
					prevBdOrigEqInfoEid = "Exists";
				}
				// Make the correlation                 	
				cont.insertObject(seq++, slotEid, 0, "prevBdOrigEqLogInfoEid", prevBdOrigEquipEid, null);
			}
			
			// Store slot event information
			// We want to set the entity id for every original slotinfo object for later use
			origSlEid = "NullRef";
			SlotInfo origSl;
			// The original slot gets an id and a reference here. Its attributes appear only if it
			// also occurs as an entry of the list.
			if ((origSl=curSl.origSlotInfo) != null) { 
				// Have we already assigned this original slot info an entity id?
				origSlotEid = null;
				// At this point the current slot is already in the map.
				// If a move has occured, SlotInit, the orig slot, may or may not be in the map.
				if ((origSlotEid = slotMap.get(origSl))==null) {
					// The original slot is not in the map, so give it a new entity id
					origSlotEid = eid++;
					slotMap.put(origSl,origSlotEid);
					origSlEid = "New";
				} else {
					origSlEid = "Exists";
				}
				// Write the slot event correlation here
				cont.insertObject(seq++, slotEid, 0, "origSlotEid", origSlotEid, null);
			}
			cont.insertObject(seq++, slotEid, 0, "slotUniqueId", curSl.slotUniqueId, null);
			cont.insertObject(seq++, slotEid, 0, "testerId", curSl.cellId, null);
			cont.insertObject(seq++, slotEid, 0, "slotState", curSl.slotState, null);
			cont.insertObject(seq++, slotEid, 0, "slotNumber", Long.valueOf(curSl.slotNumber), null);
			cont.insertObject(seq++, slotEid, 0, "changeFlag", curSl.changeFlag, null);
			cont.insertObject(seq++, slotEid, 0, "sourceFlag", curSl.sourceFlag, null);
			cont.insertObject(seq++, slotEid, 0, "destinationFlag", curSl.destinationFlag, null);
			cont.insertObject(seq++, slotEid, 0, "resourceId", curSl.resourceId, null);
			cont.insertObject(seq++, slotEid, 0, "boardId", curSl.boardId, null);
			cont.insertObject(seq++, slotEid, 0, "boardType", curSl.boardType , null);
			cont.insertObject(seq++, slotEid, 0, "boardSerialNum", curSl.boardSerialNumber, null);
			cont.insertObject(seq++, slotEid, 0, "boardPartNum", curSl.boardPartNumber, null);
			cont.insertObject(seq++, slotEid, 0, "boardPcbRev", curSl.boardPcbRev, null);
			cont.insertObject(seq++, slotEid, 0, "boardAssemblyRev", curSl.boardAssemblyRev, null);
			cont.insertObject(seq++, slotEid, 0, "slotUpdDttmUtc", curSl.slotUpdDttmUtc, null);
			cont.insertObject(seq++, slotEid, 0, "timeInSlot", curSl.timeInSlot, null);
			cont.insertObject(seq++, slotEid, 0, "slotEndBdInsertDate", curSl.slotEndBdInsertDate, null);
			
			// Need to write the modules into the database to allow us to correlate them
			long indxId = 1;
			
			// Module ids go under indices 1 to n of the slot entity, while scalar attributes use
			// index 0. indxId restarts at 1 for every slot.
			for (int i=0; i<curSl.modules.size(); i++) {
				SlotInfo.ModuleInfo module = curSl.modules.get(i);
				cont.insertObject(seq++, slotEid, indxId++, "moduleId", module.moduleId, null);
			}

			// Equipment log entities are written last, after all ids for this slot are assigned.
			if (doOutputCurEqEntity)
				outEquipLogEntity(curEquipEid, curSl.curEqLogInfo);
			if (doOutputPrevEqEntity)
				outEquipLogEntity(prevEquipEid, curSl.prevEqLogInfo);
			if (doOutputCurBdOrigEqEntity)
				outEquipLogEntity(curBdOrigEquipEid, curSl.curBdOrigEqLogInfo);
			if (doOutputPrevBdOrigEqEntity)
				outEquipLogEntity(prevBdOrigEquipEid, curSl.prevBdOrigEqLogInfo);
		}
		cont.endInsert();
		return true;
	}
	// ---------------------------------------------------------------
	// Private class section 
	// ---------------------------------------------------------------

	private void outEquipLogEntity(Long entityId, EquipLogInfo eqInfo) {
		// Called once per distinct EquipLogInfo, always with a non-null eqInfo from the checks
		// above.
		cont.insertObject(seq++, entityId, 0, "ENTITY_TYPE", "EVENT", null);
		cont.insertObject(seq++, entityId, 0, "CLASS", "cellSetup", null);
		cont.insertObject(seq++, entityId, 0, "ACTIVITY", "hardware", null);
		cont.insertObject(seq++, entityId, 0, "ACTION", "equipLogInfo", null);
		cont.insertObject(seq++, entityId, 0, "SRC_TYPE", "tester", null);
		// Store the equipment log event
		cont.insertObject(seq++, entityId, 0, "eventName", "equipLogInfo", null);
		cont.insertObject(seq++, entityId, 0, "pgmLoadMarker", eqInfo.pgmLoadMarker, null);
		cont.insertObject(seq++, entityId, 0, "facilityId", eqInfo.testFacilityId, null);
		cont.insertObject(seq++, entityId, 0, "platform", eqInfo.testerPlatform, null);
		cont.insertObject(seq++, entityId, 0, "testPassName", eqInfo.testPassName, null);
		cont.insertObject(seq++, entityId, 0, "cellId", eqInfo.cellId, null);
		cont.insertObject(seq++, entityId, 0, "jobName", eqInfo.jobName, null);
		cont.insertObject(seq++, entityId, 0, "testPgm", eqInfo.testPgm, null);
		cont.insertObject(seq++, entityId, 0, "productId", eqInfo.productId, null);
		cont.insertObject(seq++, entityId, 0, "lotId", eqInfo.lotId, null);
		cont.insertObject(seq++, entityId, 0, "runStartDttmUtc", eqInfo.runStartDttmUtc, null);
		cont.insertObject(seq++, entityId, 0, "osVersion", eqInfo.osVersion, null);
		cont.insertObject(seq++, entityId, 0, "uspVersion", eqInfo.uspVersion, null);
		cont.insertObject(seq++, entityId, 0, "sector", eqInfo.sector, null);			
	}	
}
// Entity names
/* Events
 *   Equipment Log Event
 *   Slot Event
 */
