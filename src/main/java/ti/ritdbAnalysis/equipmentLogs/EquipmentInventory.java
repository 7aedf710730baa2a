package ti.ritdbAnalysis.equipmentLogs;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import rtalk.portal.RtalkAppPortalInterface;
import rtalk.ritdb.RITdbContainer;
import rtalk.ritdb.RITdbUtilities;
import rtalk.ritdb.RitdbEvent;
import rtalk.sm.SmCborBuffer;

/*
 * Parses a equipment log file and stores the list of slots and their contents in a HashMap
 * that can be traversed to identify changes relevant to a particular rTalk file.
 * It builds an instance of this class on top of each equipment log file.
 * There is a separate instance of the class for each log file parsed.  An instance of this
 * comprises:
 * - data from the specified log file
 * - a Slot object for each slot containing info on what resource is in the slot
 *
 */
public class EquipmentInventory {
	//	Indicates whether the current state of slots differs from a previous state
	public boolean isSlotChange = false;
	//	whether the lookback CHANGE_LOG was found
	public boolean foundLookbackChgLog = false;
	//	triggers a lookback to find the previous CHANGE_LOG
	public boolean lookForPreviousChangeFile = true;
	//	name of the equipment log file
	String _equipmentFile;
	//	triggers diagnostic display
	boolean verbose = false;
	//	staging message for outgoing rTalk messages
	RitdbEvent evMsg;
	//	sequenceID of the equipment log
	long equipLogStartSequence = 0;
	//	map of boardId to slotUniqueId
	public HashMap<String, String> boardMap;
	//	portal to the rTalk API
	public RtalkAppPortalInterface _portal;
	//	file creation time based on the sequence ID of the RITdb container
	public Long fileCreateTime;

	/**
	 * data extracted from RUN_INFO in the equipment log
	 */
	public String testerUpdDttmUtc;
	public String testFacilityId = "undefined";
	public String testerPlatform = "undefined";
	public String testPassName = "undefined";
	public String cellId = "undefined";
	public String jobName = "undefined";
	public String testPgm = "undefined";
	public String productId = "undefined";
	public String lotId = "undefined";
	public String runStartDttmUtc;
	public String runEndDttmUtc;
	public String pgmLoadMarker = "undefined";
	public String runUuid;
	public String fileUuid;

	/**
	 *	database connection on top of the equipment log
	 */
	private Connection _db;
	//	holder for rTalk CHANGE_EVENT info
	Change eqChange;
	//	list of slots and their contents from this CHANGE_LOG file
	HashMap<String, Slot> slots;

	//	map of referenced entityID to its information object
	private HashMap<Long, RefInfo> eidToInfoMap;

	/**
	 * holder for rTalk CHANGE_EVENT info
	 */
	public class Change {
		public String parameter;
		public String value;
		public String value2;

		/*
		 * no-arg constructor
		 */
		public Change() {
		}
	}

	/**
	 * module referenced by a slot
	 */
	private class ModuleInfo{
		long moduleEid;
		String moduleId;
	}

	/**
	 * data extracted for each SLOT in the CHANGE_LOG
	 */
	public class Slot {
		String slotUniqueId = null;
		String slotState = null;
		int slotNumber = 0;

		String changeFlag;
		String sourceFlag;

		long resourceEid = 0;
		String resourceId = null;
		long boardEid = 0;
		String boardId = null;
		String boardType = null;
		String boardSerialNumber = null;
		String boardPartNumber = null;
		/**
		 * One entry per MODULE_EID row, in row order.
		 */
		ArrayList<ModuleInfo> modules = new ArrayList<>();
		long changeTime = 0;
		String slotUpdDttmUtc;

		/*
		 * no-arg constructor
		 * testerUpdDttmUtc is taken from the outer class at the time of instantiation
		 */
		Slot(){
			// Copies testerUpdDttmUtc as it stands when the Slot is made; slots are made in pass
			// 2, after RUN_START_DTTM_UTC was read in pass 1.
			slotUpdDttmUtc = testerUpdDttmUtc;
		}
	}

	/**
	 * holder for RITdb information objects
	 */
	private class RefInfo {
		String objId = null;
		String boardType = null;
		String boardSerialNumber = null;
		String boardPartNumber = null;

		/*
		 * no-arg constructor
		 */
		RefInfo(){}
	}

	/**
	 *  no-arg constructor 
	 */
	public EquipmentInventory() {
	}
	/**
	 * Loads the inventory from the equipment log on the given connection
	 */
	public EquipmentInventory(Connection conn, RtalkAppPortalInterface portal) {
		_db = conn;
		_portal = portal;
		// The boolean result isn't kept; a failed load shows only as a logged error, with whatever
		// maps were filled before it.
		getInventoryInfo(conn);
	}

	/**
	 *  Read the equipment log and extract the inventory
	 *  Query the log file three times:
	 *  - first pass to read general info
	 *  - second pass to read the entities with attribute of SLOT_UNIQUE_ID
	 *  - third pass to extract data on the resources, boards and modules referenced by the slots
	 *  then fill in the referenced objects in each slot
	 *  @param conn - equipment.ritdb file connection
	 * @return true (success) or false
	 */
	boolean getInventoryInfo(Connection conn) {
		long curEid = 0, eid = 0, eidRef = 0;
		Slot curSlot = null;
		RefInfo curRefInfo = null;
		String eidList = "";
		boolean isEidRef = false;	//	true when an EID references resources associated with a slot

		HashMap<Long, Slot> eidToSlotMap = new HashMap<Long, Slot>();
		eidToInfoMap = new HashMap<Long, RefInfo>();
		boardMap = new HashMap<String, String>();
		slots = new HashMap<String, Slot>();
		RITdbContainer equipmentDb;
		ResultSet rs, eidRefRs;

		//	open equipment.ritdb file
		try {
			equipmentDb = new RITdbContainer(_portal);
			equipmentDb.openDb(conn);	// this opens the connection
		}	catch (Exception e) {
			_portal.logError("EquipLogHandler: Error in connecting to EquipmentLog database = " + 
					_equipmentFile + " : Exception = " + e);
			return false;
		}

		//	look for RUN_INFO entity to get date
		// start with a clean slate
		fileUuid = "undefined";
		pgmLoadMarker = "undefined";
		cellId = "undefined";
		testFacilityId = "undefined";
		runUuid = "undefined";
		runEndDttmUtc = "undefined";
		runStartDttmUtc = "undefined";
		productId = "undefined";
		lotId = "undefined";
		productId = "undefined";
		jobName = "undefined";
		testPassName = "undefined";
		testerPlatform = "undefined";

		//	get the general information from the log file (file pass 1 of 3)
		long runInfoEid = 0;
		long fileInfoEid = 0;
		long cellInventoryEid = 0;
		long curUnwantedEid = 0;
		long productProgramIndexId = 0;
		long cellSwNameIndexId = 0;
		curEid = 0;
		try {
			rs = equipmentDb.startQuery("SELECT * FROM ritdb1");
			while (rs.next()) {
				//	get the EntityID
				curEid = rs.getLong("entityID");
				// Only a shortcut; rows of an entity matching none of the three saved ids fall
				// through every branch below anyway.
				if (curEid == curUnwantedEid) {
					continue;	//	skip attributes of the unwanted entity
				}
				// Routing relies on row order: an entity's ENTITY_TYPE row has to come before its
				// other attributes, because until then its rows match none of the saved ids and
				// are dropped.
				if (rs.getString("name").equals("ENTITY_TYPE")) {
					switch(rs.getString("value")) {
					case "RUN_INFO":
						runInfoEid = curEid;	//	retrieve this set of attributes
						equipLogStartSequence = rs.getLong("sequence");
						// Drops the low six digits of the sequence and then scales by 1000; e.g.
						// sequence 5,123,456,789 gives 5,123 and then 5,123,000.
						fileCreateTime = ((equipLogStartSequence / (long) 1e6) * 1000);
						break;
					case "FILE_INFO":
						fileInfoEid = curEid;	//	retrieve this set of attributes
						break;
					case "CELL_INVENTORY":
						cellInventoryEid = curEid;	//	retrieve this set of attributes
						break;
					default:
						curUnwantedEid = curEid;	//	skip this set of attributes
						break;
					}
					continue;	//	row with ENTITY_TYPE = ?
				}
				//	handle entityID based on above determination
				if (curEid == runInfoEid) {
					//	get the equipment information
					switch (rs.getString("name")) {
					case "CELL_ID":
						cellId = rs.getString("value");
						break;
					// Both TI_GUID_PGM and PGM_LOAD_MARKER set pgmLoadMarker; whichever row comes
					// later wins.
					case "TI_GUID_PGM":
						pgmLoadMarker = rs.getString("value");
						break;
					case "PRODUCT_ID":
						productId = rs.getString("value");
						break;
					case "LOT_ID":
						lotId = rs.getString("value");
						break;
					case "RUN_START_DTTM_UTC":
						runStartDttmUtc = rs.getString("value");
						testerUpdDttmUtc = runStartDttmUtc;	//	save for later use
						break;
					case "RUN_END_DTTM_UTC":
						runEndDttmUtc = rs.getString("value");
						break;
					case "TEST_FACILITY_ID":
						testFacilityId = rs.getString("value");
						break;
					case "RUN_UUID":
						runUuid = rs.getString("value");
						break;
					case "JOB_NAME":
						jobName = rs.getString("value");
						break;
					case "PGM_LOAD_MARKER":
						pgmLoadMarker = rs.getString("value");
						break;
					case "TEST_PASS_NAME":
						testPassName = rs.getString("value");
						break;
					}
				} else if (curEid == fileInfoEid) {
					if (rs.getString("name").equals("FILE_UUID")) {
						fileUuid = rs.getString("value");
					}
				} else if (curEid == cellInventoryEid) {
					//	get data from a test program element attributes
					String attrName;
					attrName = rs.getString("name");
					if (attrName.equals("CELL_SW_CLASS")) {
						if (rs.getString("value").equals("PRODUCT_PROGRAM")) {
							productProgramIndexId = rs.getLong("indexID");
						}
					} else if (attrName.equals("CELL_SW_NAME")) {
						testPgm = rs.getString("value");
						cellSwNameIndexId = rs.getLong("indexID");
					} else if (attrName.equals("CELL_INVENTORY_TYPE")) {
						testerPlatform = rs.getString("value");
					}
					
				}
			}
			//	check integrity of test program attributes
			if (productProgramIndexId != cellSwNameIndexId) {
				System.err.println("EquipLogHandler.getInventoryInfo: CELL_SW_CLASS entity: PRODUCT_PROGRAM indexID doesn't match CELL_SW_NAME - Ignore: EquipLogName = " + 
						_equipmentFile);
			}
			rs.close();

		} catch (Exception e) {
			System.err.println("EquipLogHandler:getInventoryInfo: error in reading RunInfo records: Exception = " +
					e);
			return false;
		}
		if (verbose) System.out.println("  EquipLogHandler:getInventoryInfo: completed select * query to load runInfo, fileInfo and cellInventory entities; pgmLoadMarker="+pgmLoadMarker+
				" cellId="+cellId+
				" productId="+productId+
				" testPgm="+testPgm);

		//	get the slots (file pass 2 of 3)
		curEid = 0;
		try {
			rs = equipmentDb.startQuery("SELECT * FROM ritdb1 WHERE entityID IN "
					+ "(SELECT entityID FROM ritdb1 WHERE name=\"SLOT_UNIQUE_ID\" and entityID < 1000000)");
			while (rs.next()) {
				// process only bracketed rows with the SLOT_UNIQUE_ID attribute
				eid = rs.getLong("entityID");
				//	for a slot with multiple modules, there is a row for each module
				if (eid != curEid) {
					//	theres a distinct slot for each eid within the loop
					if(eidToSlotMap.containsKey(eid)) {
						curSlot = eidToSlotMap.get(eid);
					} else {
						curSlot = new Slot();
						eidToSlotMap.put(eid, curSlot);
					}
					curEid = eid;
				}
				String name = rs.getString("name");
				// Reset on every row so that only RESOURCE_EID, BOARD_EID and MODULE_EID rows add
				// to the reference list.
				isEidRef = false;
				switch(name) {
				case "SLOT_UNIQUE_ID":
					//	identifies a slot
					// A repeated SLOT_UNIQUE_ID is only reported; the later Slot replaces the
					// earlier one in slots, so the earlier one is never filled in or compared.
					if(slots.containsKey(rs.getString("value"))) {
						System.out.println("duplicate slot id " + rs.getString("value"));
					}
					curSlot.slotUniqueId = rs.getString("value");
					slots.put(curSlot.slotUniqueId, curSlot);
					break;
				case "ENTITY_TYPE":
					String stateValue = rs.getString("value");
					switch(stateValue) {
					case "RESOURCE_CONNECTION":
					case "UNKNOWN_SLOT":
					case "DEFECTIVE_SLOT":
					case "EMPTY_SLOT":
					case "DISABLED_SLOT":
						curSlot.slotState = stateValue;
						break;
					}
					break;
				case "SLOT_NUMBER":
					curSlot.slotNumber = rs.getInt("value");
					break;
				case "RESOURCE_EID":
					// The chained assignment stores the id on the slot and also queues it for pass
					// 3.
					eidRef = curSlot.resourceEid = rs.getLong("value");
					isEidRef = true;
					break;
				case "BOARD_EID":
					eidRef = curSlot.boardEid =  rs.getLong("value");
					isEidRef = true;
					break;
				case "MODULE_EID":
					ModuleInfo curModule = new ModuleInfo();
					eidRef = curModule.moduleEid = rs.getLong("value");
					curSlot.modules.add(curModule);
					isEidRef = true;
					break;
				}
				// Each referenced entity gets one RefInfo and appears once in the comma-separated
				// list, e.g. "12,40,41", which becomes the IN list of pass 3.
				if (isEidRef && !eidToInfoMap.containsKey(eidRef)) {
					//	each eid references its own information object
					eidToInfoMap.put(eidRef, new RefInfo());
					if(eidList.equals("")) {
						eidList = eidList + eidRef;
					} else {
						eidList = eidList + "," + eidRef;
					}
				}
			}
		} catch(Exception e) {
			System.err.println("EquipLogHandler:getInventoryInfo: error in reading entityIds for entities containing SLOT_UNIQUE_ID: Exception "+e);
			e.printStackTrace();
			return false;
		}

		//	get details on the resource, board and module in the slot (file pass 3 of 3)
		curEid = 0;
		eid = 0;
		try {
			// RESOURCE_ID, BOARD_ID and MODULE_ID all land in objId, so a RefInfo holds the id of
			// whichever kind of object referenced it.
			eidRefRs = equipmentDb.startQuery("SELECT * FROM ritdb1 WHERE entityID IN("+eidList+")");
			while (eidRefRs.next()) {
				eid = eidRefRs.getLong("entityID");
				switch(eidRefRs.getString("name")) {
				case("RESOURCE_ID"):
				case("BOARD_ID"):
				case("MODULE_ID"):
					//	collect the details on the referenced object
					if(!eidToInfoMap.containsKey(eid)) {
						System.err.println("EquipLogHandler:getInventoryInfo: Query returned entityId not in requested list: eid="+
								eid + " - should never happen");
						return false;
					}
					curRefInfo = eidToInfoMap.get(eid);
					curRefInfo.objId = eidRefRs.getString("value");
					break;
				case("BOARD_TYPE"):
					curRefInfo = eidToInfoMap.get(eid);
					curRefInfo.boardType = eidRefRs.getString("value");
					break;
				case "PART_NUMBER":
					curRefInfo = eidToInfoMap.get(eid);
					curRefInfo.boardPartNumber = eidRefRs.getString("value");
					break;
				case "SERIAL_ID":
				case "SERIAL_NUMBER":
					curRefInfo = eidToInfoMap.get(eid);
					curRefInfo.boardSerialNumber = eidRefRs.getString("value");
					break;
				}
			}
		} catch(Exception e) {
			// An error in this pass is only logged; the fill-in below still runs, so slots may end
			// up with null ids or board details.
			System.err.println("EquipLogHandler:getInventoryInfo: error in reading entities that reference resources associated with a slot: Exception "+e);
		}

		//	go back and match each slot eid with a corresponding resource
		try {
			slots.forEach( (slotId,slot) -> {
				// fileCreateTime stays null when no RUN_INFO entity was read; unboxing it here
				// then throws, which lands in the catch below and returns false.
				slot.changeTime = fileCreateTime;
				//	fill in the info for the slot
				if (slot.resourceEid != 0) slot.resourceId = eidToInfoMap.get(slot.resourceEid).objId;
				if (slot.boardEid != 0) {
					RefInfo refInfo = eidToInfoMap.get(slot.boardEid);
					slot.boardId = refInfo.objId;
					slot.boardType = refInfo.boardType;
					slot.boardSerialNumber = refInfo.boardSerialNumber;
					slot.boardPartNumber = refInfo.boardPartNumber;
					// If two slots report the same board the last one visited wins; findChanges
					// only asks whether a board id is present.
					boardMap.put(slot.boardId, slot.slotUniqueId);
				}
				// Overwrites the value the Slot constructor copied, so every slot carries this
				// run's start time.
				slot.slotUpdDttmUtc = runStartDttmUtc;
				for (int j = 0; j < slot.modules.size(); j++) {
					RefInfo refInfo = eidToInfoMap.get(slot.modules.get(j).moduleEid);
					slot.modules.get(j).moduleId = refInfo.objId;
				}
			});
		} catch(Exception e) {
			System.err.println("EquipLogHandler.getInventoryInfo: problems in matching entityId's with resource entities: shouldn't happen: Exception: "+e);
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * find the diff between a current inventory and a previous one
	 * check for a change in all slots - an update could have occurred in any one slot
	 * this is set up as a matrix to first evaluate the current slot state and then the previous one
	 *   to determine what happened in any slot between two update events
	 */
	public boolean findChanges(EquipmentInventory prevLog, SmCborBuffer msg) {
		//  report on the last change
		isSlotChange = false;
		// Only slots of this inventory are visited, so a slot present only in prevLog raises no
		// event. Both inventories need their slots loaded, and this one needs the connection and
		// portal from the two-argument constructor.
		foundLookbackChgLog = false;
		// prepare event message for reporting a change
		evMsg = new RitdbEvent(equipLogStartSequence, _portal.getNextEid());

		//	iterate through the slots Map
		slots.forEach((slotId,slot) -> {
			Slot curLogSlot = slot;	//	current log
			// A slot id missing from the previous inventory raises no event.
			Slot prevLogSlot = prevLog.slots.get(slot.slotUniqueId);
			boolean slotUpdate = true;
			curLogSlot.changeFlag = "unknown";
			curLogSlot.sourceFlag = "unknown";
			if (prevLogSlot == null) {
				// there is no previous equipment inventory yet
				slotUpdate = false;
			} else {
				//	look for change in the slot state
				switch(curLogSlot.slotState) {
				// Both slotStates must be non-null: a slot whose ENTITY_TYPE was none of the five
				// states keeps null, and switching on a null String throws out of forEach.
				case "RESOURCE_CONNECTION":
					switch(prevLogSlot.slotState) {
					case "RESOURCE_CONNECTION":
						if (curLogSlot == null || curLogSlot.boardId == null || prevLogSlot.boardId == null) {
							System.out.println("null");
						}
						// if the prior slot holds the same board, then no update is needed
						if (Objects.equals(curLogSlot.boardId, prevLogSlot.boardId)) {
							slotUpdate = false;
						} else {
							//	always report a change of boardId
							// was the new board from this tester or another?
							setSourceFlagAndAddChange(curLogSlot, prevLog);
							curLogSlot.changeFlag = "REPLACE";
						}
						break;
					case "DEFECTIVE_SLOT":
						// Leaving DEFECTIVE_SLOT is always reported, even when the same board is
						// back.
						curLogSlot.changeFlag = "REPLACE";
						if (Objects.equals(curLogSlot.boardId, prevLogSlot.boardId)) {
							curLogSlot.sourceFlag = "sameBoard";
						} else {
							setSourceFlagAndAddChange(curLogSlot, prevLog);
						}
						break;
					case "EMPTY_SLOT":
					case "UNKNOWN_SLOT":
					case "DISABLED_SLOT":
						//	report change from not in use to in use
						curLogSlot.changeFlag = "REPLACE";
						setSourceFlagAndAddChange(curLogSlot, prevLog);
						break;
					// Default branches only log; slotUpdate stays true, so an event is still sent
					// with changeFlag "unknown".
					default:
						System.err.println("EquipLogHandler.findChanges: unhandled condition: current Slot = resourceConnection); previous Slot = "+
								prevLogSlot.slotState);
					}
					break;
				case "EMPTY_SLOT":
					switch(prevLogSlot.slotState) {
					case "EMPTY_SLOT":
						//  already reported this in a previous change
						slotUpdate = false;
						break;
					case "DEFECTIVE_SLOT":
					case "UNKNOWN_SLOT":
						curLogSlot.changeFlag = "AVAILABLE";
						curLogSlot.sourceFlag = "empty";
						break;
					case "RESOURCE_CONNECTION":
						//	report change from something to empty
						curLogSlot.changeFlag = "REMOVE";
						curLogSlot.sourceFlag = "empty";
						break;
					case "DISABLED_SLOT":
						//  report change from disabled to empty
						curLogSlot.changeFlag = "AVAILABLE";
						curLogSlot.sourceFlag = "empty";
						break;
					default:
						System.err.println("EquipLogHandler.findChanges: unhandled condition: current Slot = emptySlot previous Slot = "+
								prevLogSlot.slotState);
					}
					break;
				case "DEFECTIVE_SLOT":
					// Set before the inner switch, so it stays set even when the slot was already
					// DEFECTIVE_SLOT and no event goes out.
					curLogSlot.changeFlag = "DEFECTIVE";
					switch(prevLogSlot.slotState) {
					case "DEFECTIVE_SLOT":
						//  already reported this in a previous change
						slotUpdate = false;
						break;
					case "EMPTY_SLOT":
					case "DISABLED_SLOT":
					case "UNKNOWN_SLOT":
						curLogSlot.sourceFlag = "unknown";
						break;
					// A board id seen on any slot of the previous inventory counts as thisTester.
					case "RESOURCE_CONNECTION":
						//	flag where the defective board came from
						if (Objects.equals(curLogSlot.boardId, prevLogSlot.boardId)) {
							curLogSlot.sourceFlag = "sameBoard";
						} else if (prevLog.boardMap.containsKey(curLogSlot.boardId)) {
							//	different defective board 'may' have originated on this tester
							curLogSlot.sourceFlag = "thisTester";
						} else {
							//	different defective board from another tester
							curLogSlot.sourceFlag = "notThisTester";
						}
						break;
					default:
						System.err.println("EquipLogHandler.findChanges: unhandled condition: current Slot = emptySlot previous Slot = "+
								prevLogSlot.slotState);
					}
					break;
				case "UNKNOWN_SLOT":
					switch(prevLogSlot.slotState) {
					case "EMPTY_SLOT":
					case "DISABLED_SLOT":
					case "DEFECTIVE_SLOT":
						curLogSlot.changeFlag = "UNKNOWN";
						curLogSlot.sourceFlag = "unknown";
						break;
					case "UNKNOWN_SLOT":
						//	already reported this in a previous change
						slotUpdate = false;
						break;
					case "RESOURCE_CONNECTION":
						//	report change from something to unknown
						curLogSlot.changeFlag = "UNKNOWN";
						curLogSlot.sourceFlag = "unknown";
						break;
					default:
						System.err.println("EquipLogHandler.findChanges: unhandled condition: current Slot = emptySlot previous Slot = "+
								prevLogSlot.slotState);
					}
					break;
				case "DISABLED_SLOT":
					switch(prevLogSlot.slotState) {
					case "EMPTY_SLOT":
					case "DEFECTIVE_SLOT":
					case "UNKNOWN_SLOT":
						curLogSlot.changeFlag = "DISABLED";
						curLogSlot.sourceFlag = "unknown";
						break;
					case "DISABLED_SLOT":
						//  already reported this in a previous change
						slotUpdate = false;
						break;
					case "RESOURCE_CONNECTION":
						//	report change from something to disabled
						curLogSlot.changeFlag = "DISABLED";
						curLogSlot.sourceFlag = "unknown";
						break;
					default:
						System.err.println("EquipLogHandler.findChanges: unhandled condition: current Slot = emptySlot previous Slot = "+
								prevLogSlot.slotState);
					}
					break;
				default:
					System.err.println("EquipLogHandler.findChanges: unhandled condition: currentSlot="+curLogSlot.slotState+
							" previousSlot="+prevLogSlot.slotState);
				}
			}
			// changeFlag and sourceFlag stay on the Slot; none of the event rows below carry them.
			if (slotUpdate) {
				isSlotChange = true;	//	boolean indicates to the expander that it should process a change
				
				//  fill in the rTalk message
				curLogSlot.slotUpdDttmUtc = runStartDttmUtc;
				//	store the info in an rTalk message
				evMsg = new RitdbEvent(0L, _portal.getNextEid());
				evMsg.addRow("ENTITY_TYPE", "EVENT");
				evMsg.addRow("EVENT_CLASS", "EQUIP_STATUS");
				evMsg.addRow("EVENT_ACTIVITY", "TesterBoard");
				evMsg.addRow("EVENT_ACTION", "move");
				evMsg.addRow("EVENT_STATE", "end");
				evMsg.addRow("EVENT_TIME", runStartDttmUtc);
				evMsg.addRow("TESTER_CONFIG_UUID", runUuid);
				evMsg.addRow("FACILITY", testFacilityId);
				evMsg.addRow("TESTER_TYPE", testerPlatform);
				evMsg.addRow("EVENT_SRC_ID", "tester");
				evMsg.addRow("OEE_STATE", "setup");
				evMsg.addRow("EVENT_CELL_ID", cellId);
				evMsg.addRow("SLOT_UNIQUE_ID", curLogSlot.slotUniqueId);
				// Board rows are sent only for RESOURCE_CONNECTION; other states send the slot id
				// alone.
				if (curLogSlot.slotState.equals("RESOURCE_CONNECTION")) {
					evMsg.addRow("BOARD_ID", curLogSlot.boardId);
					evMsg.addRow("SERIAL_NUMBER", curLogSlot.boardSerialNumber);
					evMsg.addRow("BOARD_TYPE", curLogSlot.boardType);
					evMsg.addRow("PART_NUMBER", curLogSlot.boardPartNumber);
				}
				// The same rows go out in msg and are inserted through this inventory's own
				// connection.
				evMsg.copyToMessage(msg);
				//	insert new change into RITdb to persist the change info
				RITdbUtilities.insert(evMsg, _db);
			}
		});
		return isSlotChange;
	}

	/**
	 * Common code for source flag manipulation
	 * 	flags whether the board being inserted was previously on this tester
	 * @param curLogSlot - data from the CHANGE_LOG slot
	 * @param prevLog - data from the CHANGE_LOG of the previous CHANGE_FILE for that tester
	 */
	private void setSourceFlagAndAddChange(Slot curLogSlot, EquipmentInventory prevLog) {
		// thisTester means the board id sat in some slot of the previous inventory, not
		// necessarily the slot now being compared.
		if (prevLog.boardMap.containsKey(curLogSlot.boardId)) {
			curLogSlot.sourceFlag = "thisTester";
		} else {
			curLogSlot.sourceFlag = "notThisTester";
		}
	}
}
