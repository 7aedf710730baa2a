/*
 * Reads an equipment log stored as a RITdb container and fills an EquipLogInfo with run, file,
 * cell software and slot inventory details. Its table ritdb1 holds one row per entity attribute,
 * with entityID, name and value plus sequence and indexID columns. loadEquipLog sets up the result
 * object and points the slots and boardMap fields at that object's collections. It then calls
 * getInventoryInfo, which opens the container read-only and runs three queries: a full scan for
 * run, file and cell-inventory attributes, a scan of every entity carrying SLOT_UNIQUE_ID, and a
 * scan of the entities those slots reference; a last pass copies the referenced ids and board
 * details into each slot. Several results are kept in public fields as well as in the returned
 * object.
 */
package ti.ritdbAnalysis.boardChurn;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import rtalk.ritdb.RITdbContainer;
import rtalk.ritdb.RitdbEvent;
import rtalk.ritdb.RitdbException;
import rtalk.sm.SystemMessage;
import rtalk.util.RtalkLoggerInterface;

public class EquipLogLoader {
    HashMap<String,String>  _args;
    public boolean            isSlotChange = false;
    public boolean         foundLookbackChgLog = false;
    public boolean         lookForPreviousChangeFile = true;
    private RtalkLoggerInterface  _logger;
    /**
     * Opened by getInventoryInfo and closed by loadEquipLog whatever the result, so calling
     * getInventoryInfo on its own leaves the container open.
     */
    RITdbContainer                container;
    String                         _equipmentFile;
    boolean                        verbose = false;
    SystemMessage                  sm;
    RitdbEvent                     evMsg;
    /**
     * Set from the sequence of the RUN_INFO ENTITY_TYPE row, in microseconds; if a log has no
     * RUN_INFO entity it keeps its earlier value.
     */
    public long               equipLogStartSeq = 0;
    long                           chgEventEid = 1;
    /**
     * Refers to curLog.boardMap and maps each board id to the slotUniqueId of the slot holding
     * that board.
     */
    public HashMap<String,String>  boardMap;
    public Long                    fileCreateTime;
    public String                  testerUpdDttmUtc;
    public String                  cellId = "undefined";
    public String                  lotId;
    public String                  runStartDttmUtc;
    /**
     * The result under construction; getInventoryInfo reads its cellId, so loadEquipLog must
     * create it first.
     */
    EquipLogInfo                   curLog;
    public ArrayList<SlotInfo>     slots;

    // following class is used to hold information about a module or board associated with a slot
    private class RefInfo {
        /**
         * Holds the value of the entity's MODULE_ID, RESOURCE_ID or BOARD_ID row, whichever it
         * has.
         */
        String             objId = null;
        String             boardType = null;
        String             boardSerialNumber = null;
        String             boardPartNumber = null;
        String             boardPcbRev = null;
        String             boardAssemblyRev = null;
    }

    /**
     * Keyed by each entity id a slot refers to: the second query creates empty entries, the third
     * fills them and the final pass reads them back into the slots.
     */
    private HashMap<Integer,RefInfo>   eidToInfoMap;
     
    public EquipLogLoader(   RtalkLoggerInterface logger) {
        _logger = logger;
    }
    
    // Loads the equipment log at filePath and returns its run, cell and slot information
    //  in an EquipLogInfo structure, or null if the log could not be read.
    
    public EquipLogInfo  loadEquipLog( String filePath, String testerId) 
    throws SQLException, FileNotFoundException, IOException, Exception {
        _equipmentFile = filePath;
        curLog = new EquipLogInfo();
        curLog.cellId       = testerId;
        // These fields refer to the same objects as curLog's, so slots and boards added through
        // them end up in the returned result.
        slots = curLog.slots;
        boardMap     = curLog.boardMap;
        if (getInventoryInfo( ) ) {
                // The container is closed on both the success and the failure path before
                // returning.
                container.close();
                return curLog;
        }
        container.close();
        return null;
    }



    boolean getInventoryInfo() {
        // Captured before the first scan, which may replace curLog.cellId with the log's CELL_ID;
        // each slot still gets the caller's testerId.
        String   testerId = curLog.cellId;  // local copy for convenience
        int      curEid = 0;
        int      eid    = 0;
        int      eidRef = 0;
        SlotInfo curSlot = null;
        RefInfo  curRefInfo = null;

        // first read all the slot entities and their associated boards and modules
        
        String         eidList  = "";
        boolean        isEidRef = false;
        HashMap<Integer,SlotInfo> eidToSlotMap = new HashMap<Integer,SlotInfo>();
        // A fresh map for each load, so references from an earlier log are not carried over.
        eidToInfoMap = new HashMap<Integer,RefInfo>();
        
        try {
            container = new RITdbContainer(_logger);
            container._srcFile = new File(_equipmentFile);
            container._readOnly = true;
            container.openDb(); 
            container._beginTime = 0;
        } catch (RitdbException rde) {
            _logger.logError(rde);
            return false;
        }
        
        // some types of events we'll ignore when reading the container because they are irrelevant
        
        int runInfoEid          = 0;
        int fileInfoEid         = 0;
        int cellInventoryEid    = 0;
        // Only the most recently seen entity of another type is remembered here; rows of earlier
        // unwanted entities fall through the checks below without matching any of them.
        int curUnwantedEid      = 0;
        int productProgramIndexId = 0;
        int osVersionIndexId    = 0;
        int uspVersionIndexId   = 0;
        HashMap<Integer,String> swVersions   = new HashMap<Integer,String>();
        HashMap<Integer,String> swNames      = new HashMap<Integer,String>();
        Integer   versionIndex = 0;
        Integer   nameIndex    = 0;
        
        
        // first scan through inventory to get essential attributes about the actual device or product undergoing test
        // we'll also take this opportunity to save some cell-specific attributes
        
        curEid = 0;
        try {
            ResultSet genRs = container.startQuery("SELECT * FROM ritdb1" ); 
            while (genRs.next()) {
                curEid = genRs.getInt("entityID");
                if (curEid == curUnwantedEid) {
                    continue;
                }
                // An entity's attributes are recognised only if they come after its ENTITY_TYPE
                // row, because the entity id tests below compare against ids recorded here.
                if (genRs.getString("name").equals("ENTITY_TYPE")) {
                    // we've found the entity type record for a new entity
                    switch (genRs.getString("value")) {
                        case "RUN_INFO" : 
                            runInfoEid   = curEid; 
                            equipLogStartSeq = curLog.equipLogStartSeq  = genRs.getLong("sequence");
                            // Whole seconds are kept and the fraction dropped: a sequence of
                            // 5,123,456,789 microseconds gives 5,123 seconds and a fileCreateTime
                            // of 5,123,000 ms, losing 456.789 ms.
                            fileCreateTime   = curLog.fileCreateTime    = (equipLogStartSeq/1000000) * 1000;  // sequence time stamp is in micro seconds, but file create time is in milliseconds
                            break;
                        case "FILE_INFO" : 
                            fileInfoEid  = curEid; 
                            break;
                        case "CELL_INVENTORY" : 
                            cellInventoryEid = curEid;
                            break;
                        default : 
                            curUnwantedEid = curEid;
                            break;
                    };
                    continue;
                }
                if (curEid == runInfoEid) {
                    switch (genRs.getString("name")) {
                        case "LOT_ID"  :
                        // LOT_ID and TEST_PASS_NAME rows are consumed without storing anything, so
                        // the log never sets lotId.
                        case "TEST_PASS_NAME" :   // not used for now
                            break;
                        case "TI_GUID_PGM" :
                        case "PGM_LOAD_MARKER" :
                            curLog.pgmLoadMarker = genRs.getString("value");
                            break;
                        case "CELL_ID" :
                            // The log's CELL_ID replaces the caller's testerId in the result and
                            // in the public cellId field.
                            cellId = curLog.cellId  = genRs.getString("value");
                            break;
                        case "PRODUCT_ID" :
                            curLog.productId = genRs.getString("value");
                            break;
                        case "RUN_START_DTTM_UTC"  :
                            runStartDttmUtc = curLog.runStartDttmUtc = genRs.getString("value");
                            // The tester update time is the run start time.
                            testerUpdDttmUtc = runStartDttmUtc;
                            break;
                        case "RUN_END_DTTM_UTC"  :
                            curLog.runEndDttmUtc = genRs.getString("value");
                            break;
                        case "RUN_UUID" :
                            curLog.runUuid = genRs.getString("value");
                            break;
                        case "TEST_FACILITY_ID" :
                            curLog.testFacilityId = genRs.getString("value");
                            break;
                        case "JOB_NAME" :
                            curLog.jobName = genRs.getString("value");
                            break;
                        case "NUM_SLOTS" :
                            curLog.numSlots = genRs.getInt("value");
                            break;
                    }
                    continue;
                }
                if (curEid == fileInfoEid) {
                    switch (genRs.getString("name")) {
                        case "FILE_UUID"   :
                            curLog.fileUuid = genRs.getString("value");
                            break;
                    }
                    continue;
                }
                if (curEid == cellInventoryEid) {
                    String attrName = genRs.getString("name");
                    if (attrName.equals("CELL_SW_CLASS")) { 
                         // this is an entry binding the entityId associated with this inventory entity to a certain class of software in the cell, e.g., a pointer to PRODUCT_PROGRAM, OS, USP...
                        String value = genRs.getString("value");
                        if (value.equals("PRODUCT_PROGRAM")) {
                            // The indexID links a software class to the CELL_SW_NAME and
                            // CELL_SW_VERSION rows that share the same indexID; these are matched
                            // only after the scan, so the order of these rows does not matter.
                            productProgramIndexId = genRs.getInt("indexID");
                        } else if (value.equals("OS")) {
                            osVersionIndexId = genRs.getInt("indexID");
                        } else if (value.equals("USP")) {
                            uspVersionIndexId = genRs.getInt("indexID");
                        } 
                        continue;
                    }
                    if (attrName.equals("CELL_SW_NAME")) {
                        String nameValue = genRs.getString("value");
                        nameIndex = genRs.getInt("indexID");
                        swNames.put(nameIndex,nameValue);
                        continue;
                    }
                    if (attrName.equals("CELL_SW_VERSION")) {
                        String versionValue = genRs.getString("value");
                        versionIndex = genRs.getInt("indexID");
                        swVersions.put(versionIndex, versionValue);
                       continue;
                    } 
                    if (attrName.equals("CELL_INVENTORY_TYPE")) {
                        curLog.testerPlatform = genRs.getString("value");
                    }
                }
            }
            // lotId is not assigned anywhere in this class, so testPgm comes from the product
            // program name unless a caller has set the public field first.
            if (lotId == null) {    // no lotId in Run info, look for product program in cellInventory
                 if (swNames.containsKey(productProgramIndexId)) {   
                    curLog.testPgm = swNames.get(productProgramIndexId);
                 }
            }
            // A version is copied only when a row with the OS (or, below, USP) class's indexID
            // exists in the version map.
            if (swVersions.containsKey(osVersionIndexId)) {
                curLog.osVersion = swVersions.get(osVersionIndexId);
            }
            if (swVersions.containsKey(uspVersionIndexId)) {
                curLog.uspVersion = swVersions.get(uspVersionIndexId);
            }
            genRs.close();
        } catch (Exception e) {
            System.err.println("EquipLogLoader: error in reading RunInfo records: Exception = " + e );
            e.printStackTrace();
            return false;
        }
        if (verbose) {
            System.out.println("  EquipLogLoader:getInventoryInfo: completed select * query to load runInfo, fileInfo and cellInventory entities; pgmLoadMarker=" + curLog.pgmLoadMarker + " cellId=" + cellId + " productId=" + curLog.productId + " testPgm=" + curLog.testPgm);
        }
        // next, scan through the the slot records info
        
        curEid = 0;
        try {    
            // The subquery selects every row of every entity that has a SLOT_UNIQUE_ID attribute,
            // so all of a slot's attributes are returned whatever their names.
            ResultSet slotRs = container.startQuery("SELECT * FROM ritdb1 WHERE entityID IN (SELECT entityID FROM ritdb1 WHERE name=\"SLOT_UNIQUE_ID\")" );
            while (slotRs.next()){
                eid = slotRs.getInt("entityID");
                // Looking the id up in eidToSlotMap means rows of one slot entity need not be
                // adjacent; curEid only avoids a lookup on consecutive rows of the same entity.
                if (eid != curEid) {
                    if (eidToSlotMap.containsKey(eid)) {
                        curSlot = eidToSlotMap.get(eid);
                    } else {
                        curSlot = new SlotInfo();
                        slots.add(curSlot);
                        eidToSlotMap.put(eid, curSlot);
                    }
                    curEid = eid;
                }
                // Every slot takes the cellId passed in by the caller, not the one read from the
                // log.
                curSlot.cellId = testerId;
                String name = slotRs.getString("name");
                isEidRef = false;
                switch (name) {
                    case "ENTITY_TYPE" :
                        String stateValue;
                        // Any entity type other than these five aborts the whole load, so
                        // loadEquipLog returns null.
                        switch  (stateValue = slotRs.getString("value")) {
                            case "DEFECTIVE_SLOT":
                            case "EMPTY_SLOT"    :
                            case "DISABLED_SLOT" :
                            case "UNKNOWN_SLOT"  :
                            case "RESOURCE_CONNECTION"   :
                                curSlot.slotState = stateValue;
                                break;
                            default:
                                System.err.println("EquipLogLoader:getInventoryInfo: unexpected ENTITY_TYPE returned in query: value = " + stateValue + " - aborting read");
                                return false;
                        }
                        break;
                    case "SLOT_NUMBER" :
                        curSlot.slotNumber = slotRs.getInt("value");
                        break;
                    case "SLOT_UNIQUE_ID" :
                        curSlot.slotUniqueId = slotRs.getString("value");
                        break;
                    case "BOARD_EID" :
                        // A boardEid or resourceEid of 0 is treated later as no reference, since
                        // the final pass skips zero ids.
                        eidRef = curSlot.boardEid = slotRs.getInt("value");
                        isEidRef = true;
                        break;
                    case "RESOURCE_EID" :
                        eidRef = curSlot.resourceEid = slotRs.getInt("value");
                        isEidRef = true;
                        break;
                    case "MODULE_EID" :
                        // Each MODULE_EID row adds its own module, so one slot may hold several.
                        SlotInfo.ModuleInfo curModule = curSlot.new ModuleInfo();
                        eidRef = curModule.moduleEid = slotRs.getInt("value");
                        curSlot.modules.add(curModule);
                        isEidRef = true;
                        break;    
                 }
                // if the entity is pointing at another entity Record it, if necessary
               
                if (isEidRef) {
                    // Each referenced id is listed once: references to 12, 15 and 12 again give an
                    // eidList of "12,15".
                    if (!eidToInfoMap.containsKey(eidRef)) {
                        eidToInfoMap.put(eidRef,new RefInfo());
                        if (eidList.equals("")) {
                            eidList += eidRef;                  
                        } else {
                            eidList += "," + eidRef;
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            System.err.println("EquipLogLoader:getInventoryInfo: error in reading entityIds for entities containing SLOT_UNIQUE_ID: Exception " + e );
            e.printStackTrace();
            return false;
        }
        
        // next, scan through file again, collecting information about entities (boards, resources, modules, etc) pointed to by a SlotEid
        
        // note that an eid will be selected even if we previously retrieved it as part of the slot unique key, so we don't worry about that here

        curEid = 0;
        eid    = 0;
        try {
            // If no slot references another entity, eidList is empty and the IN clause has nothing
            // in it. Any exception from this pass fails the load.
            ResultSet eidRefRs = container.startQuery("SELECT * FROM ritdb1 WHERE entityID IN(" + eidList + ")"); 
            while (eidRefRs.next()){
                eid = eidRefRs.getInt("entityID");
                switch (eidRefRs.getString("name")) {
                    case "MODULE_ID"    :
                    case "RESOURCE_ID"  :
                    case "BOARD_ID"     :
                       // Only these id rows check that the entity was requested; the attribute
                       // rows below rely on the query returning only ids from eidList.
                       if (!eidToInfoMap.containsKey(eid)) {
                           System.err.println("EquipLogLoader:getInventoryInfo: Query returned entityId not in requested list: eid=" + eid + " - should never happen");
                           return false;
                       }
                       curRefInfo = eidToInfoMap.get(eid);
                       // The same objId field holds a module, resource or board id, depending on
                       // which of the three rows the entity has.
                       curRefInfo.objId   = eidRefRs.getString("value");
                       break;
                    // Board attributes are stored for any referenced entity, but only board
                    // references copy them onto a slot.
                    case "BOARD_TYPE"   :
                        curRefInfo = eidToInfoMap.get(eid);
                        curRefInfo.boardType = eidRefRs.getString("value");
                       break;
                    case "SERIAL_NUMBER"   :
                        curRefInfo = eidToInfoMap.get(eid);
                        curRefInfo.boardSerialNumber = eidRefRs.getString("value");
                        break;
                    case "PART_NUMBER"   :
                        curRefInfo = eidToInfoMap.get(eid);
                        curRefInfo.boardPartNumber = eidRefRs.getString("value");
                        break;
                    case "PCB_REV"   :
                        curRefInfo = eidToInfoMap.get(eid);
                        curRefInfo.boardPcbRev = eidRefRs.getString("value");
                        break;
                    case "ASSEMBLY_REV"   :
                        curRefInfo = eidToInfoMap.get(eid);
                        curRefInfo.boardAssemblyRev = eidRefRs.getString("value");
                        break;
                }
            }
        }
        catch (Exception e) {
            // A failure in this pass also makes loadEquipLog return null.
            System.err.println("EquipLogLoader:getInventoryInfo: error in reading entities that reference resources associated with a slot: Exception " + e );
            return false;
        }
        
        // now resolve references in slot records to entities
        
        try {
           for (int i = 0; i < slots.size(); i++) {
               curSlot = slots.get(i);
               // A nonzero id here always has a map entry, because the second query added one for
               // every referenced id.
               if (curSlot.resourceEid != 0) {
                   curRefInfo =  eidToInfoMap.get(curSlot.resourceEid);
                   curSlot.resourceId = curRefInfo.objId;
               }
               if (curSlot.boardEid != 0) {
                   curRefInfo =  eidToInfoMap.get(curSlot.boardEid);
                   curSlot.boardId = curRefInfo.objId;
                   curSlot.boardType = curRefInfo.boardType;
                   curSlot.boardSerialNumber = curRefInfo.boardSerialNumber;
                   curSlot.boardPartNumber = curRefInfo.boardPartNumber;
                   curSlot.boardPcbRev = curRefInfo.boardPcbRev;
                   curSlot.boardAssemblyRev = curRefInfo.boardAssemblyRev;
                   // If two slots report the same board id, the slot later in the list wins; a
                   // board with no BOARD_ID row is stored under a null key.
                   boardMap.put(curSlot.boardId, curSlot.slotUniqueId);
               }
               // Each slot's update time is the run start time read in the first scan.
               curSlot.slotUpdDttmUtc = runStartDttmUtc;
               for (int j = 0; j < curSlot.modules.size(); j++) {
                   SlotInfo.ModuleInfo curModule = curSlot.modules.get(j);
                   curRefInfo =  eidToInfoMap.get(curModule.moduleEid);
                   // moduleId stays null if the referenced entity had no MODULE_ID row.
                   curModule.moduleId = curRefInfo.objId;
               }
           }
        } catch (Exception e) {
            System.err.println("EquipLogLoader.getInventoryInfo: problems in matching entityId's with resource entities: shouldn't happen: Exception: " + e);
            e.printStackTrace();
            return false;
        }
        
        if (verbose) {
          System.out.println("  EquipLogLoader:getInventoryInfo: successfully processed EquipLog: cellId=" + cellId + " EquipFile=" + _equipmentFile);
        }
        // True only after all three queries and the resolution pass have completed without error.
        return true;
    }
}
