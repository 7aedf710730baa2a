/*
 * Reads one RITdb equipment log file into an EquipLogInfo by querying its ritdb1 table in three
 * passes. The first pass scans every row and keeps the attributes of the RUN_INFO, FILE_INFO and
 * CELL_INVENTORY entities. The second pass builds a SlotInfo for each entity that has a
 * SLOT_UNIQUE_ID and collects the entity ids its slots refer to. The third pass reads those
 * referenced entities, and the slots are then joined to their boards, modules and resources. The
 * path-taking constructor loads at once. The rule constructor only stores its arguments, so
 * loadEquipLog must be called after it.
 */
package ti.churn;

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

/* *************************************************************/
/**
 * This class is a set of methods used to load information from an Inventory
 * Level of the EquipmentLog injested by RITDb.  The methods allow
 * the information to be loaded either as a rulePiper rule or from a java
 * main.
 *
 */
/* *************************************************************/


public class EquipLogLoader 
{


    /**
     * Only the presence of the "verbose" key is checked, so args must not be null.
     */
    HashMap<String,String> _args;
    private boolean createdByRule = true;
    public boolean isSlotChange = false;
    public boolean foundLookbackChgLog = false;
    public boolean lookForPreviousChangeFile = true;

    private RtalkLoggerInterface _portal;

    String _equipmentFile; // path of the RITdb equipment log file
    boolean verbose = false;

    SystemMessage sm;
    RitdbEvent evMsg;

    /**
     * Copies of curLog values made during the first pass, readable here without going through the
     * returned EquipLogInfo.
     */
    public long equipLogStartSeq = 0;
    long chgEventEid = 1;
    public HashMap<String,String> boardMap;
    public Long fileCreateTime;
    public String testerUpdDttmUtc;
    public String lotId;
    public String runStartDttmUtc;







    /**
     * Result being built; loadEquipLog replaces it on every call, while instances already returned
     * stay with their callers.
     */
    EquipLogInfo curLog;
    /**
     * Aliases curLog.slots, so slots added in getInventoryInfo land in curLog.
     */
    public ArrayList<SlotInfo> slots;
    /**
     * Entity id referenced by some slot, mapped to the attributes read for that entity; rebuilt on
     * each getInventoryInfo call.
     */
    private HashMap<Integer,RefInfo> eidToInfoMap;

    /**
     * Attributes of one board, module or resource entity; objId holds its BOARD_ID, MODULE_ID or
     * RESOURCE_ID value, and the board fields stay null for other kinds.
     */
    private class RefInfo
    {
        String objId;
        String boardType;
        String boardSerialNumber;
        String boardPartNumber;
        String boardPcbRev;
        String boardAssemblyRev;

        public RefInfo()
        {
            super();
            objId=null;
            boardType=null;
            boardSerialNumber=null;
            boardPartNumber=null;
            boardPcbRev=null;
            boardAssemblyRev=null;

        }
    }
/* *************************************************************/
/**
 * Constructor to load event information from a java main
 */
/* *************************************************************/
    public EquipLogLoader(String filePath, HashMap<String,String> args) throws SQLException, FileNotFoundException, IOException, Exception
    {

        _args = args;


        _equipmentFile = filePath;

        // On this path cellId is never set, so curLog.cellId and every slot's cellId stay null.
        createdByRule = false;
        if (_args.containsKey("verbose"))
            verbose = true;

        // Loads the SQLite JDBC driver class; if it is not on the classpath this throws before any
        // file is read.
        Class.forName("org.sqlite.JDBC");

        curLog = new EquipLogInfo();
        slots = curLog.slots;
        boardMap = curLog.boardMap;

        // A false result here becomes an exception, so a constructed instance always holds a
        // loaded curLog.
        if (!getInventoryInfo())
            throw new Exception("EquipLogLoader: cannot read " + filePath);
    }




/* *************************************************************/
/**
 * Constructor to load event information as a rulepiper rule
 */
/* *************************************************************/

    public EquipLogLoader(HashMap<String,String> args, RtalkLoggerInterface portal) {
        _args = args;
        // Passed to the RITdbContainer when the file is opened; on the path-taking constructor
        // this stays null.
        _portal = portal;
        createdByRule = false;
        if (_args.containsKey("verbose"))
            verbose = true;  
          
    }

/* *************************************************************/
/**
 * load inventory data from RITDB
 * @return null - can't build inventory structure
 * @return EquipLogInfo - inventory info organized in the EquipLogInfo format
 */
/* *************************************************************/

    public EquipLogInfo loadEquipLog(String filePath, String testerId) throws SQLException, FileNotFoundException, 
    IOException, Exception
    {

        _equipmentFile = filePath;

        curLog = new EquipLogInfo();
        curLog.cellId = testerId;
        slots = curLog.slots;
        boardMap = curLog.boardMap;

        // Returns null rather than throwing when the file cannot be opened or any read pass fails.
        if (getInventoryInfo())
            return curLog;
        else
            return null;
    }

/* *************************************************************/
/**
 * Read the run info, file info, cell inventory and slot information
 * from the equipment log file
 *
 */
/* *************************************************************/


    boolean getInventoryInfo()
    {
        // Taken from curLog, so it is the testerId given to loadEquipLog, or null on the
        // constructor path; every slot gets this value.
        String testerId = curLog.cellId;
        int curEid = 0;
        int eid = 0;
        int eidRef = 0;
        SlotInfo curSlot = null;
        RefInfo curRefInfo = null;
        // Comma-separated ids pasted into the third query's IN clause, for example "12,15".
        String eidList = "";
        boolean isEidRef = false;

        // Groups rows by entity into one SlotInfo even when rows of one entity are not contiguous
        // in the result.
        HashMap<Integer,SlotInfo> eidToSlotMap = new HashMap<Integer,SlotInfo>();
        eidToInfoMap = new HashMap<Integer,RefInfo>();


        // read the input file

        RITdbContainer container = null;
        try
        {
            container = new RITdbContainer(_portal);
            container._srcFile = new File(_equipmentFile);
            container._readOnly = true;
            container.openDb();
            container._beginTime = 0;
            if (verbose)
                System.out.println("LoadEquipChangeDb: Input Ritdb file opened ok: path=" + _equipmentFile);
        }
        catch (RitdbException e)
        {
            System.err.println("LoadEquipChangeDb: RitdbExcepton - opening EquipmentChange input database: equipmentFile = " + _equipmentFile);
            e.printStackTrace();
            // container is still null if its constructor threw, so it is only closed when it
            // exists.
            if (container != null) container.close();


            return false;
        }

        // 0 means the entity was not found; a row of a typed entity is matched only after that
        // entity's ENTITY_TYPE row has set its id.
        int runInfoEid = 0;
        int fileInfoEid = 0;

        int cellInventoryEid = 0;
        // Only the most recent unwanted entity is skipped early; rows of other entities fall
        // through every check below and are ignored.
        int curUnwantedEid = 0;

        // CELL_SW_CLASS rows tell which indexID holds the program, OS and USP entries, and
        // CELL_SW_NAME and CELL_SW_VERSION rows are stored by indexID and joined after the scan.
        // If OS is at indexID 2, the CELL_SW_VERSION at indexID 2 becomes osVersion. A class never
        // seen leaves its id at 0, so index 0 is looked up.
        int productProgramIndexId = 0;
        int osVersionIndexId = 0;
        int uspVersionIndexId = 0;
        HashMap<Integer,String> swVersions = new HashMap<Integer,String>();
        HashMap<Integer,String> swNames = new HashMap<Integer,String>();
        Integer versionIndex = 0;
        Integer nameIndex = 0;


        curEid = 0;

        try
        {
            ResultSet genRs = container.startQuery("SELECT * FROM ritdb1");  // gen means general inventory information

            while (genRs.next()) 
            {
                curEid = genRs.getInt("entityID");

                if (curEid == curUnwantedEid)                   
                    continue;

                if (genRs.getString("name").equals("ENTITY_TYPE"))
                {
                    switch(genRs.getString("value"))
                    {
                        case("RUN_INFO"):
                        {
                            runInfoEid = curEid;
                            // Taken from the ENTITY_TYPE row itself, because that row ends with
                            // continue and is never seen by the run-info switch.
                            equipLogStartSeq = curLog.equipLogStartSeq = genRs.getLong("sequence");
                            // Integer division drops the low digits first: sequence 5432109876
                            // gives 5432, then 5432000.
                            fileCreateTime = curLog.fileCreateTime =  equipLogStartSeq/1000000 * 1000;
                            break;
                        }
                        case("FILE_INFO"):
                        {
                            fileInfoEid = curEid;
                            break;
                        }       
                        case("CELL_INVENTORY"):
                        {
                            cellInventoryEid = curEid;
                            break;
                        }       
                        default:
                        {
                            curUnwantedEid = curEid;
                            break;
                        }

                    }
                    // The ENTITY_TYPE row only classifies the entity and carries no attribute to
                    // copy.
                    continue;
                }

                if (curEid == runInfoEid)  // there may be some run information in the inventory
                {
                    switch(genRs.getString("name"))
                    {
                        // Both names fill pgmLoadMarker, so the later row read wins.
                        case("PGM_LOAD_MARKER"):
                        case("TI_GUID_PGM"):
                        {
                            curLog.pgmLoadMarker = genRs.getString("value");
                            break;
                        }
                        case("PRODUCT_ID"):
                        {
                            curLog.productId = genRs.getString("value");
                            break;
                        }
                        case("LOT_ID"):
                        {
                            lotId = curLog.lotId = genRs.getString("value");
                            break;
                        }
                        case("RUN_UUID"):
                        {
                            curLog.runUuid = genRs.getString("value");
                            break;
                        }

                        case("RUN_START_DTTM_UTC"):
                        {
                            runStartDttmUtc = curLog.runStartDttmUtc = genRs.getString("value");
                            // Also used below as every slot's slotUpdDttmUtc.
                            testerUpdDttmUtc = runStartDttmUtc; // initial value only
                            break;
                        }

                        case("JOB_NAME"):
                        {
                            curLog.jobName = genRs.getString("value");
                            break;
                        }
                        case("TEST_PASS_NAME"):
                        {
                            curLog.testPassName = genRs.getString("value");
                            break;
                        }
                        case("RUN_END_DTTM_UTC"):
                        {
                            curLog.runEndDttmUtc = genRs.getString("value");
                            break;
                        }
                        case("NUM_SLOTS"):
                        {
                            // Read with getInt, so the stored value must be numeric.
                            curLog.numSlots = genRs.getInt("value");
                            break;
                        }
                    }
                    continue;
                }
                if (curEid == fileInfoEid)  // there may be some file information in the inventory
                {
                    if (genRs.getString("name").equals("FILE_UUID"))
                        curLog.fileUuid = genRs.getString("value");
                    continue;
                }
                if (curEid == cellInventoryEid)  // there may be some sw version information in the inventory
                {
                    String attrName = genRs.getString("name");
                    if (attrName.equals("CELL_SW_CLASS"))
                    {
                        String value = genRs.getString("value");
                        if (value.equals("PRODUCT_PROGRAM"))
                        {
                            productProgramIndexId = genRs.getInt("indexID");
                        }
                        else
                            if (value.equals("OS"))
                            {
                                osVersionIndexId = genRs.getInt("indexID");
                            }
                            else
                                if (value.equals("USP"))
                                {
                                    uspVersionIndexId = genRs.getInt("indexID");
                                }
                        continue;
                    }
                    if (attrName.equals("CELL_SW_NAME"))
                    {
                        String nameValue = genRs.getString("value");
                        nameIndex = genRs.getInt("indexID");
                        swNames.put(nameIndex, nameValue);
                        continue;
                    }
                    if (attrName.equals("CELL_SW_VERSION"))
                    {
                        String versionValue = genRs.getString("value");
                        versionIndex = genRs.getInt("indexID");   
                        swVersions.put(versionIndex, versionValue);
                        continue;
                    }

                    if (attrName.equals("CELL_INVENTORY_TYPE"))
                    {
                        curLog.testerPlatform = genRs.getString("value");
                    }

                    continue;
                }
            }
            // map the running program names and versions to the desired attributes

            if (swNames.containsKey(productProgramIndexId))
                curLog.testPgm = swNames.get(productProgramIndexId);

            // Looked up after the loop because the class row and the version row of one index can
            // come in either order.
            if (swVersions.containsKey(osVersionIndexId))
                curLog.osVersion = swVersions.get(osVersionIndexId);

            if (swVersions.containsKey(uspVersionIndexId))
                curLog.uspVersion = swVersions.get(uspVersionIndexId);

            genRs.close();

        }

        catch( Exception e )
        {
            System.err.println("EquipLogLoader: error in reading RunInfo records: Exception = " + e);
            e.printStackTrace();
            // This block is outside the later finally, so it closes the container itself.
            container.close();
            return false;
        }

        if (verbose)
            System.out.println("  EquipLogLoader:getInventoryInfo: completed select * query to load runInfo, " +
                    "fileInfo and cellInventory entities; " + "pgmLoadMarker=" +curLog.pgmLoadMarker +
                    " testerId=" + testerId + " productId=" + curLog.productId + " testPgm=" + curLog.testPgm);

        // From the slot records read set of entityIds that need to be read; we need to read both the 
        // entities containing unique slots and the entity containing the IDs associated physical components

        curEid = 0;

        // Set true only after all three slot passes succeed, and returned by the finally.
        boolean loaded = false;
        try
        {
            try
            {
                // Returns all rows of every entity having a SLOT_UNIQUE_ID attribute, that is,
                // every attribute of every slot.
                ResultSet slotRs = container.startQuery("SELECT * FROM ritdb1 WHERE entityID IN (SELECT entityID FROM ritdb1 WHERE name=\"SLOT_UNIQUE_ID\")");

                while (slotRs.next()) 
                {
                    eid = slotRs.getInt("entityID");
                    // A new entity id switches curSlot, reusing the SlotInfo if that entity was
                    // seen before.
                    if (eid != curEid)
                    {
                        if (eidToSlotMap.containsKey(eid))
                        {
                            curSlot = eidToSlotMap.get(eid);
                        }
                        else
                        {
                            curSlot = new SlotInfo();
                            slots.add(curSlot);
                            eidToSlotMap.put(eid, curSlot);
                        }
                        curEid = eid;
                    }
                    curSlot.cellId = testerId;
                    String name = slotRs.getString("name");
                    isEidRef = false;
                    switch (name)
                    {
                        case("ENTITY_TYPE"):
                        {
                            String entityType = slotRs.getString("value");
                            switch (entityType)
                            {
                                case("DISABLED_SLOT"):
                                case("UNKNOWN_SLOT"):
                                case("EMPTY_SLOT"):
                                case("DEFECTIVE_SLOT"):
                                case("RESOURCE_CONNECTION"):
                                {
                                    curSlot.slotState = entityType;
                                    break;
                                }

                                default:
                                    // Any other slot type stops the load; the finally then returns
                                    // loaded, which is still false.
                                    System.err.println("EquipLogLoader:getInventoryInfo: unexpected ENTITY_TYPE returned in query: value = " + entityType + " - aborting read");
                                    return false;
                            }
                            break;
                        }
                        case("SLOT_NUMBER"):
                        {
                            curSlot.slotNumber = slotRs.getInt("value");
                            break;
                        }
                        case("SLOT_UNIQUE_ID"):
                        {
                            curSlot.slotUniqueId = slotRs.getString("value");
                            break;
                        }
                        case("RESOURCE_EID"):
                        {
                            eidRef = curSlot.resourceEid = slotRs.getInt("value");
                            isEidRef = true;
                            break;
                        }
                        case("BOARD_EID"):
                        {
                            eidRef = curSlot.boardEid = slotRs.getInt("value");
                            isEidRef = true;
                            break;
                        }
                        case("MODULE_EID"):
                        {
                            // Each MODULE_EID row adds its own ModuleInfo, so a slot can hold
                            // several modules.
                            SlotInfo.ModuleInfo curModule = curSlot.new ModuleInfo();
                            eidRef = curModule.moduleEid = slotRs.getInt("value");
                            curSlot.modules.add(curModule);
                            isEidRef = true;
                            break;
                        }
                    }

                    // accumulate the list of entityIds for entities referenced from the current slot

                    if (isEidRef && !eidToInfoMap.containsKey(eidRef))
                    {
                        eidToInfoMap.put(eidRef, new RefInfo());
                        if (eidList.equals(""))
                            eidList += eidRef;
                        else
                            eidList += ("," + eidRef);
                    }
                }

            }

            catch( Exception e )
            {
                System.err.println("EquipLogLoader:getInventoryInfo: error in reading entityIds for entities containing SLOT_UNIQUE_ID: Exception " + e);
                e.printStackTrace();
                container.close();
                return false;
            }

            // read the attributes of the entities referenced by the slots

            curEid = 0;
            eid = 0;
            String refName;

            try
            {
                ResultSet eidRefRs = container.startQuery("SELECT * FROM ritdb1 WHERE entityID IN(" + eidList + ")");

                while (eidRefRs.next()) 
                {
                    eid = eidRefRs.getInt("entityID");

                    refName = eidRefRs.getString("name");

                    switch (refName)
                    {
                        case("SERIAL_NUMBER"):
                        {
                            // Unchecked lookup; the IN clause only returns entities put in the map
                            // above.
                            curRefInfo = eidToInfoMap.get(eid);
                            curRefInfo.boardSerialNumber = eidRefRs.getString("value");
                            break;
                        }

                        case("BOARD_ID"):
                        case("MODULE_ID"): 
                        case("RESOURCE_ID"):
                        {
                            // Because the query asked only for mapped ids, a miss means the query
                            // did not match the list.
                            if (!(eidToInfoMap.containsKey(eid)))
                            {
                                System.err.println("EquipLogLoader:getInventoryInfo: Query returned entityId not in requested list: eid=" + eid + " - should never happen");
                                return false;
                            }
                            curRefInfo = eidToInfoMap.get(eid);
                            curRefInfo.objId = eidRefRs.getString("value");
                            break;
                        }

                        case("BOARD_TYPE"):
                        {
                            curRefInfo = eidToInfoMap.get(eid);
                            curRefInfo.boardType = eidRefRs.getString("value");
                            break;
                        }

                        case("PART_NUMBER"):
                        {
                            curRefInfo = eidToInfoMap.get(eid);
                            curRefInfo.boardPartNumber = eidRefRs.getString("value");
                            break;
                        }
                        case("PCB_REV"):
                        {
                            curRefInfo = eidToInfoMap.get(eid);
                            curRefInfo.boardPcbRev = eidRefRs.getString("value");
                            break;
                        }
                        case("ASSEMBLY_REV"):
                        {
                            curRefInfo = eidToInfoMap.get(eid);
                            curRefInfo.boardAssemblyRev = eidRefRs.getString("value");
                            break;                           
                        }
                    }
                }
            }

            catch( Exception e )
            {
                System.err.println("EquipLogLoader:getInventoryInfo: error in reading entities that reference resources associated with a slot: Exception " + e);
                container.close();
                return false;
            }
            // now assign the string id (which in the case of resources is the resourceId)

            try
            {
                for (int i = 0; i < slots.size(); i++)
                {
                    curSlot = slots.get(i);

                    // Zero is treated as no reference of that kind.
                    if (curSlot.resourceEid != 0)
                    {
                        curRefInfo = eidToInfoMap.get(curSlot.resourceEid);
                        curSlot.resourceId = curRefInfo.objId;
                    }
                    if (curSlot.boardEid != 0)
                    {
                        curRefInfo = eidToInfoMap.get(curSlot.boardEid);
                        curSlot.boardId = curRefInfo.objId;
                        curSlot.boardType = curRefInfo.boardType;
                        curSlot.boardSerialNumber = curRefInfo.boardSerialNumber;
                        curSlot.boardPartNumber = curRefInfo.boardPartNumber;
                        curSlot.boardPcbRev = curRefInfo.boardPcbRev;
                        curSlot.boardAssemblyRev = curRefInfo.boardAssemblyRev;
                        // A board found in two slots keeps the later slot's unique id; a board
                        // with no id is stored under a null key.
                        boardMap.put(curSlot.boardId, curSlot.slotUniqueId);
                    }
                    curSlot.slotUpdDttmUtc = runStartDttmUtc;  // the time the slot was set up for test

                    for (int j=0; j < curSlot.modules.size(); j++)
                    {
                        SlotInfo.ModuleInfo curModule = curSlot.modules.get(j);
                        // Every moduleEid was put in the map in the second pass, so this lookup
                        // finds an entry.
                        curRefInfo = eidToInfoMap.get(curModule.moduleEid);
                        curModule.moduleId = curRefInfo.objId;
                    }
                }
            }
            catch( Exception e )
            {
                System.err.println("EquipLogLoader.getInventoryInfo: problems in matching entityId's with resource entities: shouldn't happen: Exception: " + e);
                e.printStackTrace();
                container.close();
                return false;
            }

            if (verbose)
                System.out.println("  EquipLogLoader:getInventoryInfo: successfully processed EquipLog: testerId=" + testerId + " EquipFile="+ _equipmentFile);
            loaded = true;
        }
        finally
        {
            // the result is decided here: true if every step read, and closing the container works
            try
            {
                // The return here replaces any return from the try above, including the early
                // false returns, where loaded is still false; a failing close also yields false.
                container.close();
                return loaded;
            }

            catch( Exception e )
            {
                System.err.println("EquipLogLoader.getInventoryInfo; Exception: " + e);
                e.printStackTrace();
                return false;
            }
        }
    }
}
