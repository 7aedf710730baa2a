/*
 * Reads an equipment change SQLite RITdb file and rebuilds its entities as linked SlotInfo and
 * EquipLogInfo objects. The constructor sets up the portal connection and the JDBC driver. loadDb
 * then opens the file, queries table ritdb1 and walks each event's name/value rows in order. An
 * ACTION row picks the entity that the following attribute rows fill in, while the lowercase *Eid
 * rows link the current slot to other entities through maps keyed by entity id. Those maps create
 * placeholders that a later ACTION row for the same id fills in, and slots reach the caller's
 * history lists in the order of their first ACTION row.
 */
package ti.churn;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import rtalk.portal.RtalkAppPortal;
import rtalk.ritdb.RITdbContainer;
import rtalk.ritdb.RitdbEvent;
import rtalk.ritdb.RitdbException;
import rtalk.sm.SystemMessage;

/**
 * The parse state is kept in fields because the row lambda in loadDb may not assign local
 * variables, so curSlot, curEqInfo, the maps and the counter must live here.
 */
public class LoadEquipChangeDb extends RtalkAppPortal
{

// variables from input ritdb
    HashMap<String, String> _args;
    /**
     * Set when args has a "verbose" key, whatever its value; it only adds the file-opened message
     * in loadDb.
     */
    boolean verbose = false;
    /**
     * True when loadDb got a non-null slotEndHistory; when false, SlotEnd slots go into
     * slotChangeHistory instead.
     */
    boolean buildSlotEndArList = true;
    RITdbContainer container;
    String dbPath;
    File dbFile;
    Object value;  // value from entity
    String  StrValue;
    SlotInfo    curSlot;
    SlotInfo    origSlot;
    EquipLogInfo    curEqInfo;
    /**
     * Filled from the StartTimeUtc and EndTimeUtc rows and never reset, so a db without those rows
     * leaves the value from any earlier load.
     */
    public String dbInStartUtc;
    public String dbInEndUtc;
    /**
     * These maps go from entity id to object and are rebuilt at each loadDb call; ACTION rows and
     * reference rows both look up here, so one id in a file always yields one shared object.
     */
    HashMap<Long, EquipLogInfo> eqInfoMap;
    HashMap<Long, SlotInfo> slotInfoMap;
    HashMap<Long, SlotInfo> slotEndInfoMap;
    SlotInfo.ModuleInfo curModule;
    int recCnt=0;
    /**
     * curEid holds the id from ACTION rows, while eqInfoEid and slotInfoEid hold ids read from
     * reference rows.
     */
    long curEid;    // current EID Value
    Long eqInfoEid;    // current EID Value
    long slotInfoEid;    // current EID Value

    public LoadEquipChangeDb(HashMap<String, String> args, String equipChangeInDb) throws SQLException, FileNotFoundException, IOException,  Exception
    {
        _args = args;
        if ( args.containsKey("verbose") ) verbose = true;

        dbPath = equipChangeInDb;
        dbFile = new File(dbPath);
        // A missing file is only logged here; the constructor carries on.
        if ( ! dbFile.exists() )
        {   System.err.println("LoadEquipChangeDb: inputDb doesn't exist: dbPath="+dbFile);}

        System.out.println("LoadEquipChangeDb: dbPath="+dbFile);
        // _connection is used on the next line, so initConnection must come first, and the node
        // name is set before createConnection runs.
        initConnection(args);
        _connection._nodeName="CreateEquipChangeDb";
        createConnection(_args);
        // Registers the SQLite driver with JDBC; Class.forName throws ClassNotFoundException if
        // the driver is not on the classpath.
        Class.forName("org.sqlite.JDBC");   // loads the sqlite JDBC driver
    }
    /**
     * Appends to the given lists without clearing them, so the caller owns them and must pass a
     * non-null slotChangeHistory; slotEndHistory may be null. Returns false if opening the db or
     * finishing the query fails, and true otherwise.
     */
    public boolean loadDb(ArrayList<SlotInfo> slotChangeHistory, ArrayList<SlotInfo> slotEndHistory )
    {

        buildSlotEndArList = ( slotEndHistory != null );

        try 
        {  
            container = new RITdbContainer(this);
            container._srcFile =dbFile;
            container.openDb();
            container._beginTime=0;

            String psString = "SELECT * FROM ritdb1" ;
            container.startQuery(psString);
            if ( verbose )
            {
                System.out.println("LoadEquipChangeDb: Input Ritdb file opened ok: path="+dbPath);
            }
        } catch (RitdbException e) 
        {
            System.err.println("LoadEquipChangeDb: RitdbExcepton - opening EquipmentChange input database: ");
            e.printStackTrace();
            return false;
        }
        // Reset per call, so numRecords reports only this file.
        recCnt=0;

// database read logic
        eqInfoMap = new HashMap<Long, EquipLogInfo>();
        slotInfoMap = new HashMap<Long, SlotInfo>();
        slotEndInfoMap = new HashMap<Long, SlotInfo>();

        // getNextEvent returns null once the query has no more events.
        for ( RitdbEvent ev ; ( ev = container.getNextEvent() )!=null ; )
        {
            ev.forEachRow( row -> 
            {
                // Rows with a null value are skipped entirely and not counted in recCnt.
                if ( row._value != null ) 
                {
                    switch( row._name ) 
                    {
                        case "StartTimeUtc" :
                            dbInStartUtc = row._value.toString();
                            break;
                        case "EndTimeUtc" :
                            dbInEndUtc = row._value.toString();
                            break;

                        case "ACTION" :    // indicates record attributes collected in Containers held in Maps
                        {
                            StrValue = row._value.toString();
                            switch ( StrValue)
                            {
                                case "SlotInit" :
                                case "SlotEnd" :
                                case "SlotUpdate" :
                                case "SoftwareUpdate" :
                                    // For instance, ACTION=SlotUpdate on entity 7 makes slot 7
                                    // current, so the later slotNumber and boardId rows fill slot
                                    // 7 until the next ACTION row.
                                    curEid = row._entityId;
                                    curSlot = slotInfoMap.get(curEid);
                                    // new entry => create new object and save address of it in Map
                                    if (curSlot==null)
                                    {   curSlot = new SlotInfo();
                                        slotInfoMap.put(curEid,curSlot);
                                    }
                                    // A slot goes on a history list at its first ACTION, also
                                    // when an origSlotEid reference created it before.
                                    if (curSlot.eventName==null)
                                    {
                                        // For instance, origSlotEid=4 on slot 7 creates slot 4
                                        // with a null eventName and puts it on no list; a later
                                        // ACTION=SlotEnd row for entity 4 then adds it to
                                        // slotEndHistory, or to slotChangeHistory when that list
                                        // was null.
                                        if ( StrValue.equals("SlotEnd") && buildSlotEndArList ) slotEndHistory.add(curSlot);
                                        else slotChangeHistory.add(curSlot);
                                    }
                                    // A second ACTION for the same entity only overwrites
                                    // eventName; it does not add the slot to a list again.
                                    curSlot.eventName = StrValue;
                                    break;

                                // Equipment log entities go only into eqInfoMap, never into a
                                // history list; callers reach them through a slot's references.
                                case "equipLogInfo" :
                                    curEid=  row._entityId;
                                    curEqInfo= eqInfoMap.get(curEid);
                                    // new entry => create new object and save address of it in Map
                                    if (curEqInfo==null)  {curEqInfo = new EquipLogInfo();
                                        eqInfoMap.put(curEid,curEqInfo);
                                    }
                                    curEqInfo.eventName = StrValue;
                                    break;
                                default:
                                    // An unknown ACTION changes neither curSlot nor curEqInfo, so
                                    // the attribute rows after it land on the previous entity.
                                    System.err.println("LoadEquipChangeDb: unexpected ACTION="+StrValue);
                                    break;
                            }
                            break;
                        }
// ACTION - (entity name) case

                        case "ENTITY_TYPE" :
                            // The entity type is stored in StrValue only, where the next ACTION
                            // row overwrites it.
                            StrValue = row._value.toString();
                            break;
                        case "CLASS" :
                        case "SRC_TYPE" :
                        case "eventName" :
                        case "SlotHistIndx": // unused for now
                            break;
                        case "boardId" :
                            // Slot attribute rows need a slot ACTION row earlier in the file;
                            // before one, curSlot is null and this assignment throws
                            // NullPointerException.
                            curSlot.boardId = row._value.toString();
                            break;
                        case "boardType" :
                            curSlot.boardType = row._value.toString();
                            break;
                        case "testPgm" :
                            // curEqInfo is whichever came last: the last equipLogInfo ACTION row
                            // or the last *EqLogInfoEid reference row.
                            curEqInfo.testPgm = row._value.toString();
                            break;
                        case "facilityId" :
                            curEqInfo.testFacilityId = row._value.toString();
                            break;
                        case "testerId" :
                            // A testerId row fills the slot's cellId, while a cellId row fills the
                            // equipment entry's cellId.
                            curSlot.cellId = row._value.toString();
                            break;
                        case "Tester" :
                        case "ACTIVITY" :   break;
                        case "lotId" : 
                            curEqInfo.lotId =row._value.toString();
                            break;
                        case "changeFlag" :
                            curSlot.changeFlag = row._value.toString(); break;
                        case "sector" :
                            curEqInfo.sector = row._value.toString(); break;
                        case "productId" :
                            curEqInfo.productId = row._value.toString(); break;
                        case "runStartDttmUtc" :
                            curEqInfo.runStartDttmUtc = row._value.toString(); break;
                        case "boardSerialNum" :
                            curSlot.boardSerialNumber= row._value.toString(); break;
                        case "boardPartNum" :
                            curSlot.boardPartNumber= row._value.toString(); break;
                        case "osVersion" :
                            curEqInfo.osVersion = row._value.toString(); break;
                        case "pgmLoadMarker" :
                            curEqInfo.pgmLoadMarker = row._value.toString(); break;
                        case "platform":
                            curEqInfo.testerPlatform= row._value.toString(); break;
                        case "cellId" :
                            curEqInfo.cellId = row._value.toString(); break;
                        case "uspVersion" :
                            curEqInfo.uspVersion = row._value.toString(); break;
                        case "testPassName" :
                            curEqInfo.testPassName = row._value.toString(); break;
                        case "timeInSlot" :
                            curSlot.timeInSlot = row._value.toString(); break;
                        case "destinationFlag" :
                            curSlot.destinationFlag= row._value.toString(); break;
                        case "sourceFlag" :
                            curSlot.sourceFlag = row._value.toString(); break;
                        case "slotUpdDttmUtc" :
                            curSlot.slotUpdDttmUtc= row._value.toString(); break;
                        case "jobName":
                            curEqInfo.jobName=row._value.toString(); break;
                        case "boardPcbRev" :
                            curSlot.boardPcbRev= row._value.toString(); break;
                        case "boardAssemblyRev" :
                            curSlot.boardAssemblyRev= row._value.toString(); break;
                        case "slotUniqueId" :
                            curSlot.slotUniqueId= row._value.toString(); break;
                        case "slotState" :
                            curSlot.slotState= row._value.toString(); break;
                        case "slotNumber" :
                            // The cast needs the value to be a Long; any other type throws
                            // ClassCastException.
                            curSlot.slotNumber= (long) row._value; break;
                        case "resourceId" :
                            curSlot.resourceId= row._value.toString(); break;
                        case "slotEndBdInsertDate" :
                            curSlot.slotEndBdInsertDate= row._value.toString(); break;

                        // These capitalized names are ignored; the lowercase *Eid rows below do
                        // the linking.
                        case "CurEqInfoEid" :
                        case "PrevEqInfoEid" :
                        case "CurSlotEid" :
                            break;
                        case "curEqLogInfoEid" :
                            // The referenced entry also becomes curEqInfo, so equipment attribute
                            // rows that follow fill this object, not the one from the last
                            // equipLogInfo ACTION.
                            eqInfoEid = (Long) row._value ;
                            curEqInfo= eqInfoMap.get( eqInfoEid);
                            // new entry => create new object and save address of it in Map
                            if (curEqInfo==null)  {curEqInfo = new EquipLogInfo();
                                eqInfoMap.put(eqInfoEid,curEqInfo);
                            }
                            // This needs a current slot, as the other slot attribute rows do.
                            curSlot.curEqLogInfo = curEqInfo;
                            break;
                        case "prevEqLogInfoEid" :
                            eqInfoEid = (Long) row._value ;
                            curEqInfo= eqInfoMap.get(eqInfoEid);
                            // new entry => create new object and save address of it in Map
                            if ( curEqInfo==null ) 
                            {   curEqInfo = new EquipLogInfo();
                                eqInfoMap.put(eqInfoEid,curEqInfo);
                            }
                            curSlot.prevEqLogInfo = curEqInfo;
                            break;

                        case "curBdOrigEqLogInfoEid" :
                            eqInfoEid = (Long) row._value ;
                            curEqInfo = eqInfoMap.get(eqInfoEid);
                            // new entry => create new object and save address of it in Map
                            if ( curEqInfo==null ) 
                            {   curEqInfo = new EquipLogInfo();
                                eqInfoMap.put(eqInfoEid,curEqInfo);
                            }
                            curSlot.curBdOrigEqLogInfo = curEqInfo;
                            break;

                        case "prevBdOrigEqLogInfoEid" :
                            eqInfoEid = (Long) row._value ;
                            curEqInfo = eqInfoMap.get(eqInfoEid);
                            // new entry => create new object and save address of it in Map
                            if ( curEqInfo==null ) 
                            {   curEqInfo = new EquipLogInfo();
                                eqInfoMap.put(eqInfoEid,curEqInfo);
                            }
                            curSlot.prevBdOrigEqLogInfo = curEqInfo;
                            break;

                        case "OrigSlotEid" :
                            break;
                        case "origSlotEid" :
                            // The placeholder made here goes on no history list; it joins one only
                            // when its own ACTION row arrives.
                            slotInfoEid = (long) row._value;
                            origSlot = slotInfoMap.get(slotInfoEid);
                            if  ( origSlot== null) // create instance if new
                            { 
                                origSlot = new SlotInfo();
                                slotInfoMap.put(slotInfoEid,origSlot);
                            }
                            curSlot.origSlotInfo = origSlot;
                            break;

// new container name case
                        case "moduleId" :
                            // ModuleInfo is an inner class, so it is created through curSlot; each
                            // moduleId row adds a new entry, so two rows with the same id give two
                            // modules.
                            curModule = curSlot.new ModuleInfo();
                            curSlot.modules.add(curModule);
                            curModule.moduleId= row._value.toString();
                            break;

                        default:
                            // Unknown names are still counted in recCnt below.
                            System.err.println("LoadEquipChangeDb: unexpected attribute in db = " + row._name);
                            break;
                    }  // end of row._name switch
                    // Counts every row with a non-null value, whether it was handled, ignored or
                    // reported as unexpected.
                    recCnt++;
                }  // end of row._value not null test
            });
        }  // end of row loop

        // If queryDone throws, loadDb returns false here and container.close below is not reached.
        try 
        {   container.queryDone();
        } catch (Exception e) 
        {
            System.err.println("LoadEquipChangeDg: Execption: "+e);
            return  (false);
        }
        container.close();

        System.out.println("LoadEquipChangeDb: numRecords="+recCnt);

        return  (true);

    }
    /**
     * Every system message is ignored.
     */
    public void passSmToApp(SystemMessage msg) 
    {
    }
}
