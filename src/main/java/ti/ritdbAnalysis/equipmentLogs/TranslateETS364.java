/*
 * Rebuilds a test cell's run record, held as entity/name/value rows in SQLite, into table ritdb1
 * using the P010 equipment-log names, then records summary metadata keys. translate moves any
 * existing ritdb1 aside as narrow, reads a few single values, and fills a fresh ritdb1 through a
 * fixed sequence of insert-select statements. Each statement takes rows of one entity type from
 * narrow and renames names or values with CASE expressions. New entities get IDs counted upward
 * from the highest ID already present, and the counter is re-read from ritdb1 after the steps that
 * create IDs inside SQL. translate stores the connection, portal, validity flag and file entity ID
 * in fields that updateGuruKeys later reads, so translate must run first on the same instance.
 */
package ti.ritdbAnalysis.equipmentLogs;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import ritdbReflector.TranslatorInterface;

import rtalk.models.ModelInterface;
import rtalk.portal.RtalkAppPortalInterface;
import rtalk.ritdb.RITdbUtilities;
import rtalk.ritdb.RitdbEvent;

/**
 * 
 * This class translates the ritdb file that an ETS364 cell generates into the
 * P010 equipment log layout (table ritdb1), using the original rows as the source table narrow.
 *
 */
public class TranslateETS364 implements TranslatorInterface {
    /** guru like interface to write messages and log files*/
    RtalkAppPortalInterface _portal;

    /**
     * Scratch database handed to translate; every later query in this class, including those in
     * updateGuruKeys, runs on it, so it is null until translate has been called.
     */
    private Connection   _sqlConnection;

    /** Version of this code */
    public String getVersion() {
        //yymmdd
        return "210106";
    }

    /**
    entityID of the FILE_INFO entity; a new one is created when the file has none.
    */
    private long _fileEID = 0;

    /**
     * Cleared by translate when narrow holds no PIN entity; translation still runs to the end, and
     * updateGuruKeys then sets ti.equip.IsChange to invalid instead of unknown.
     */
    private boolean  _valid     = true;

    /**
     * First TESTER_TYPE value found by getTesterType during translate, or null when the source has
     * none or the lookup fails.
     */
    private String _testerType = null;


    /**
     * Translation of generic RITDB file.
     * @param scratchDb  User temp SQL
     * @throws SQLException
     */
    public boolean translate(Connection scratchDb, ModelInterface model) throws SQLException {

        // Both fields are reset on each call to translate, so an instance used for a second file
        // does not keep the connection or a false validity flag from the first.
        _sqlConnection = scratchDb;
        _valid         =  true;

        // The portal is kept for setStartSequence below and for the Facility lookup and error
        // logging in updateGuruKeys.
        _portal       = model.getPortal();

        // This one Statement serves every plain query and update in translate; under JDBC, running
        // a new statement closes its previous result set, so each result set is read and closed
        // before the next query is issued.
        Statement sqlStatement = _sqlConnection.createStatement();
        String lkup = null;
        String val = null;

        // After the rename every read goes to narrow and ritdb1 is created empty further down, so
        // output rows never mix with source rows; without a ritdb1 the queries below read an
        // existing narrow table.
        if (RITdbUtilities.getTableNames(_sqlConnection).contains("ritdb1")) {
            // the original table becomes the source narrow and ritdb1 is rebuilt from it
            sqlStatement.executeUpdate("alter table ritdb1 rename to narrow");
        } // else continue with narrow naturally

        // Only the presence of a PIN entity matters here: no row leaves lkup null and marks the
        // file invalid.
        ResultSet results = sqlStatement.executeQuery(  "select entityID from narrow where name = 'ENTITY_TYPE' and value = 'PIN'" );
        if(results.next()){
           lkup = results.getString(1);
        }
        results.close();
        if(lkup == null){
           _valid = false;
        }

        // RITDB_VERSION is looked up first; NAMESPACE_VERSION is queried only when no
        // RITDB_VERSION row exists.
        results = sqlStatement.executeQuery(  "select value from narrow where name = 'RITDB_VERSION'" );
        if(results.next()){
            val = results.getString(1);
        }
        results.close();
        if( val == null ){
            results = sqlStatement.executeQuery(  "select value from narrow where name = 'NAMESPACE_VERSION'" );
            if(results.next()){
                val = results.getString(1);
            }
            results.close();
        }

        // entityId is the counter for new entity IDs: each new entity takes ++entityId, so new IDs
        // start above every ID in narrow and never collide with copied ones.
        results = sqlStatement.executeQuery(  "select max(entityID) from narrow " );
        long entityId =  results.getLong(1);  // new entityid is max+1
        results.close();

       // Any row whose value is FILE_INFO is taken as the file entity, whatever its name column
       // holds; with no such row _fileEID is left unchanged, which is zero on a fresh instance.
       results = sqlStatement.executeQuery(  "select entityID from narrow where value = 'FILE_INFO'" );
       if(results.next()){
            _fileEID = results.getLong(1);
       }
       results.close();



        String startDate = null;
         // Only the first RUN_DTTM_UTC row is used; it is the start time passed to
         // setStartSequence below.
         results = sqlStatement.executeQuery(  "select value from narrow where name = 'RUN_DTTM_UTC'" );
        if(results.next()){
            startDate = results.getString(1);
        }
        results.close();

        // Called after any rename and before ritdb1 is recreated, so getTesterType finds no ritdb1
        // here and reads narrow.
        _testerType = getTesterType( _sqlConnection, model );

        // sequence autoincrements, so rows receive keys in insertion order and the order of the
        // insert steps below sets the output order.
        sqlStatement.executeUpdate("create table if not exists ritdb1 (sequence INTEGER PRIMARY KEY AUTOINCREMENT," +
                "entityID INTEGER," +
                "indexID INTEGER," +
                "name TEXT," +
                "value NONE," +
                "value2 TEXT);");

         // startDate is parsed as UTC with the yyyy-MM-dd'T'HH:mm:ss pattern into milliseconds;
         // setStartSequence receives that number multiplied by 1000, so 1500 ms would be passed as
         // 1500000.
         long startMs= RitdbEvent.eventTimeOfPattern(startDate, "UTC", "yyyy-MM-dd'T'HH:mm:ss");
        RITdbUtilities.setStartSequence(startMs*1000, _sqlConnection, _portal);
        String action;

        // A zero _fileEID means no FILE_INFO entity was found, so one is created with the next
        // free ID: if narrow's largest entityID is 250, the file entity becomes 251 and the
        // counter stays at 251.
        if( _fileEID == 0 ){
            _fileEID = ++entityId;
            // We are here if the FILE_INFO was missing, and this is the first event to avoid any conflicts.
            sqlStatement.executeUpdate("insert into ritdb1 (entityID, indexID, name, value, value2) values ("+ Long.toString(_fileEID) + " , 0 " +
                    ", 'ENTITY_TYPE'," +
                    "'FILE_INFO' , NULL )");
        }


        // RUN_INFO fields
        action = "insert into ritdb1 (entityID, indexID, name, value, value2) " +
                 "Select r1.entityID ," +
                 "r1.indexID," +
                 "case  r1.name " +
                 "when 'NAMESPACE_SCOPE' then 'USECASE' " +
                 "when 'PGM_LOAD_DTTM_UTC' then 'RUN_START_DTTM_UTC' " +
                 "when 'PGM_LOAD_DTTM' then 'RUN_START_DTTM' " +
                 "when 'LOT_UUID' then 'LOT_START_MARKER' " +
                 "when 'TI_GUID_PGM' then 'ti.GUID_PGM' " +
                 "when 'TI_GUID_LOT' then 'ti.GUID_LOT' " +
                 "when 'OPERATOR_ID' then 'ti.OPERATOR_ID' " +
                 "when 'JOB_REVISION' then 'SEQUENCE_REFERENCE' " +
                 "when 'TI_GUID_SEG' then 'ti.GUID_SEG' " +

                 "else r1.name END " +
                 " name ," +
                 "case r1.name " +
                 "when 'NAMESPACE_SCOPE' then 'equipmentlog.tester' " +
                 "when 'JOB_REVISION' then '1970-01-01T00:00:00'  " +
                 "else r1.value  END " +
                 " value ," +
                 "r1.value2 " +

                 "from narrow r0 join " +
                 "narrow r1 on r0.entityID = r1.entityID " +
                 "where r0.name = 'ENTITY_TYPE' and r0.value = 'RUN_INFO' " +
                 "and r1.name in " +
                 "('ENTITY_TYPE','RUN_UUID','NAMESPACE_SCOPE', " +
                 "'TI_GUID_PGM','LOT_UUID','TI_GUID_LOT','TI_GUID_SEG', " +
                 "'PGM_LOAD_DTTM_UTC','PGM_LOAD_DTTM','TEST_FACILITY_ID', " +
                 "'TEST_PASS_NAME','JOB_REVISION','PRODUCT_ID','PRODUCT_ID_PREV', " +
                 "'MIN_CONFIGURATION','LOT_ID','USER_COMMENT','POST_PROC')";
        // Copies only the listed RUN_INFO names, keeping entity and index IDs. NAMESPACE_SCOPE
        // becomes USECASE with a fixed value, and JOB_REVISION becomes SEQUENCE_REFERENCE holding
        // a fixed timestamp literal instead of its own value; other listed names keep their
        // values. RUN_INFO names outside this list are either moved to other entities by later
        // steps or not copied.
        sqlStatement.executeUpdate(action);


        action = "insert into ritdb1 (entityID, indexID, name, value, value2) " +
                "Select  r1.entityID," +
                "r1.indexID, " +
                "case  r1.name " +
                "when 'SERIAL_NUMBER' then 'SERIAL_ID'  " +                               //SERIAL_ID
                "when 'PIN_CLASS' then 'PIN_CLASS_NAME' " +
                "when 'CHANNEL_CLASS' then 'CHANNEL_DESCRIPTION' " +
                "else r1.name " +
                "end name,  " +
                "case  " +
                "when r1.value = 'TI_TESTER_CONFIG_INFO' then 'ti.TESTER_CONFIG_INFO' " +   // ti.TESTER_CONFIG_INFO
                "else r1.value " +
                "end value, " +
                "r1.value2 " +
                "from narrow r0 join " +
                "narrow r1 on r0.entityID = r1.entityID " +
                "where r0.name = 'ENTITY_TYPE' and r0.value in " +
                "( 'BOARD','MODULE','CHANNEL','CHANNEL_CLASS','COMPONENT','PIN_CLASS','CABLE' " +
                ", 'DISABLED_SLOT', 'DEFECTIVE_SLOT', 'UNKNOWN_SLOT' , 'TI_TESTER_CONFIG_INFO' ) " +
                "order by r1.sequence";
        // Hardware description entities are copied with their own IDs in original sequence order.
        // The value rename applies to any value equal to TI_TESTER_CONFIG_INFO, so the ENTITY_TYPE
        // row of that entity type becomes ti.TESTER_CONFIG_INFO as well.
        sqlStatement.executeUpdate(action);


         action = "insert into ritdb1 (entityID, indexID, name, value, value2) " +
                 "Select r1.entityID ," +
                 "r1.indexID," +
                 "case  r1.name " +
                 "when 'TI_GUID_PGM' then 'PGM_LOAD_MARKER' " +

                 "else r1.name END " +
                 " name  ," +
                 "r1.value ," +
                 "r1.value2 " +
                 "from narrow r0 join " +
                 "narrow r1 on r0.entityID = r1.entityID " +
                 "where r0.name = 'ENTITY_TYPE' and r0.value = 'RUN_INFO' " +
                 "and r1.name in " +
                 "('TI_GUID_PGM')";
         // Adds a second copy of TI_GUID_PGM on the RUN_INFO entity, named PGM_LOAD_MARKER;
         // updateGuruKeys reads this name for the title and load-marker keys. The first RUN_INFO
         // step already stored the same value as ti.GUID_PGM.
         sqlStatement.executeUpdate(action);


         //result set for cell id
         //insert into ritdb1 (entityID, indexID, name, value, value2) values => CELL_ID -> value
         results = sqlStatement.executeQuery("select  entityID, value from narrow where narrow.name = 'HOSTID'");
         // The cell id is the HOSTID value up to the first '-', lowercased, so "Abc-12" gives
         // "abc" and a value without '-' is kept whole. It is read from the first HOSTID row and
         // reused for CELL_INVENTORY below; without a HOSTID row it stays null and no CELL_ID is written.
         String cellID = null;
         // Only the first HOSTID row in narrow, from any entity, is used; the CELL_ID row joins
         // that row's entity with indexID 0.
         if (results.next()) {
         cellID = results.getString(2).split("-")[0].toLowerCase();
         // Binding the cell id as a parameter keeps quotes or other characters in the HOSTID text
         // from altering the SQL.
         PreparedStatement cState = _sqlConnection.prepareStatement("insert into ritdb1 ( entityID, indexID, name, value, value2) values (? , 0 " +
                 ", 'CELL_ID', ? " +
                 " , NULL )");
         cState.setLong(1, results.getLong(1));
         cState.setString(2, cellID);
         cState.executeUpdate();
         cState.close();
         }
         results.close();

           // Two sources feed this insert: every row of FILE_INFO entities, with RITDB_VERSION
           // renamed ti.RITDB_VERSION, and the FILE_UUID and CUSTOM_PREFIX rows of the RUN_INFO
           // entity, which are moved onto _fileEID. UNION ALL keeps duplicates, so a name found in
           // both sources appears twice.
           action = "insert into ritdb1 (entityID, indexID, name, value, value2) " +
                 "Select entityID,indexID,name,value,value2 from " +
                 "  (select  r1.entityID ,r1.indexID," +
                 "case  r1.name " +
                 "when 'RITDB_VERSION' then 'ti.RITDB_VERSION' " +

                 "else r1.name END " +
                 " name , " +
                 " r1.value ," +
                 "r1.value2 " +

                 "from narrow r0 join " +
                 "narrow r1 on r0.entityID = r1.entityID " +
                 "where r0.name = 'ENTITY_TYPE' and r0.value = 'FILE_INFO' " +
                 "order by r1.entityID)  " +
                 "UNION ALL " +
                 "select " +
                 "case " +
                 "when r1.name in ('FILE_UUID','CUSTOM_PREFIX') " +
                 "then "+ Long.toString(_fileEID)+ " " +
                 "else r1.entityID " +
                 "end " +
                 "entityID,r1.indexID,r1.name, r1.value,r1.value2 " +
                 "from narrow r0 " +
                 "join narrow r1 on r0.entityID = r1.entityID " +
                 "where r0.name = 'ENTITY_TYPE' and r0.value = 'RUN_INFO' " +
                 "and r1.name in ('FILE_UUID','CUSTOM_PREFIX') ";
         sqlStatement.executeUpdate(action);
         // Runs after both CUSTOM_PREFIX sources are in ritdb1 and rewrites every such row,
         // whatever its origin, to indexID 1 and value ti.
         sqlStatement.executeUpdate("update ritdb1 set indexID = 1 , value = 'ti.' where name = 'CUSTOM_PREFIX'");

         // new RITDB_VERSION: value is 'P010'
         sqlStatement.executeUpdate("insert into ritdb1 (entityID, indexID, name, value, value2) values ("+ Long.toString(_fileEID) + " , 0 " +
                 ", 'RITDB_VERSION'," +
                 "'P010' , NULL )" );

         results.close();

        //RITDB_VER                -> ti.RITDB_VERSION
        //RITDB_GENERATOR_REVISION -> RITDB_GENERATOR_VERSION
         action = "insert into ritdb1 "+
                 "select r1.sequence," +
                 Long.toString(_fileEID) + "," +
                  "r1.indexID," +
                 "case r1.name " +
                  "when 'RITDB_VER' then 'ti.RITDB_VERSION' " +
                  "when 'RITDB_GENERATOR_REVISION' then 'RITDB_GENERATOR_VERSION' " +

                  "else r1.name END " +
                  " name " +
                  ",r1.value,r1.value2 " +
                  "from narrow r0 " +
                 "join narrow r1 on r0.entityID = r1.entityID " +
                 "where r0.name = 'ENTITY_TYPE' and r0.value = 'RUN_INFO' " +
                 "and r1.name in ('RITDB_GENERATOR_REVISION', 'RITDB_VER') ";
         // This insert names no target columns, so the six selected values fill all six columns in
         // order: r1.sequence from narrow is written as the ritdb1 sequence key rather than a new
         // autoincrement value, and both rows land on the file entity.
         sqlStatement.executeUpdate(action);

         // Four fixed description rows on the file entity go in as one multi-row VALUES insert;
         // RITDB_TRANSLATOR_VERSION takes the string from getVersion.
         sqlStatement.executeUpdate("insert into ritdb1 ( entityID, indexID, name, value, value2) values ("+ Long.toString(_fileEID) + " , 0 " +
                 ", 'IS_TRANSLATED'," + "'TRUE' , NULL )" +
                 ",(" + Long.toString(_fileEID) + " , 0 " +
                 ", 'RITDB_GENERATOR_NAME'," + "'CELL' , NULL )" +
                 ",(" + Long.toString(_fileEID) + " , 0 "+
                 ", 'RITDB_TRANSLATER_NAME'," + "'TranslateETS364' , NULL )" +
                 ",(" + Long.toString(_fileEID) + " , 0 "+
                 ", 'RITDB_TRANSLATOR_VERSION'," + '\'' + getVersion() + '\'' + " , NULL )" );
         results.close();

        /* HW_GROUP     => ti.HW_GROUP*/
        /* HW_INFO_ID   => RESOURCE_ID*/
        /* BACKPLANE_TYPE => RESOURCE_TYPE*/
        /* BACKPLANE_PCB_REV => PCB_REV*/
        /* BACKPLANE_PART_NUMBER => PART_NUMBER*/
        /* BACKPLANE_ASSEMBLY_REV => ASSEMBLY_REV*/
        /* BACKPLANE_SERIAL_ID => SERIAL_ID*/
        /* DUT_INTERFACE          => ti.DUT_INTERFACE*/
        /* SECTOR                 => SECTOR_ID*/
        action = "insert into ritdb1 (entityID, indexID, name, value, value2) " +
                 "Select r1.entityID,r1.indexID " +
                 ",case r1.name " +
                 " when 'HW_GROUP' then 'ti.HW_GROUP'  " +
                 " when 'HW_INFO_ID' then 'RESOURCE_ID'  " +
                 " when 'BACKPLANE_TYPE' then 'RESOURCE_TYPE'  " +
                 " when 'BACKPLANE_PCB_REV' then 'PCB_REV'  " +
                 " when 'BACKPLANE_PART_NUMBER' then 'PART_NUMBER'  " +
                 " when 'BACKPLANE_ASSEMBLY_REV' then 'ASSEMBLY_REV'  " +
                 " when 'BACKPLANE_SERIAL_ID' then 'SERIAL_ID'  " +
                 " when 'DUT_INTERFACE' then 'ti.DUT_INTERFACE'  " +
                 " when 'SECTOR' then 'SECTOR_ID'  " +
                 " else r1.name " +
                 "end name " +
                 ",case r1.value " +
                 " when 'HW_INFO' then 'RESOURCE' " +
                 " else r1.value end value,r1.value2 " +
                 "from narrow r0 join " +
                 "narrow r1 on r0.entityID = r1.entityID " +
                 "where r0.name = 'ENTITY_TYPE' and r0.value in " +
                 "( 'HW_INFO') " +
                 "order by r1.sequence";
        // On the value side, the ENTITY_TYPE value HW_INFO becomes RESOURCE and all other values
        // pass through; rows keep their narrow IDs and sequence order.
        sqlStatement.executeUpdate(action);


//make new entityId for RESOURCE_CONNECTION, the original entID can be shared for multiple RESOURCE_CONNECTION
        //table narrow is logically separated into smaller sub-tables according to their entity table types
        //and then we insert the individual table one by one to the destination database in the entity sequence.
        action = "insert into ritdb1 (entityID, indexID, name, value, value2) " +
                "select distinct dense_rank() over (order by r2.indexID, r3.value)+" + Long.toString(++entityId) + " entityID " +
                " ,case when r1.name in ('HW_INFO_ID','SLOT_NUMBER','SLOT_UNIQUE_ID','BOARD_ID','CHANNEL_ID','MODULE_ID') " +
                " then 0 else r1.indexID end indexID " +
                " ,case r1.name  when 'HW_INFO_ID' then 'RESOURCE_EID' " +
                " when 'BOARD_ID' then 'BOARD_EID' " +
                " when 'MODULE_ID' then 'MODULE_EID' " +
                " else r1.name end name " +
                ",case when r1.name = 'HW_INFO_ID' then r2.indexID " +
                "when r1.name ='ENTITY_TYPE' then 'RESOURCE_CONNECTION' " +
                "when r1.name ='BOARD_ID' then r1.indexID " +
                "when r1.name ='MODULE_ID' then r1.indexID " +
                "else r1.value end value,r1.value2 "  +
                "from narrow r0 " +
                "join narrow r1 on r0.entityID = r1.entityID " +
                "join narrow r2 on r0.entityID = r2.entityID and r2.name= 'HW_INFO_ID' " +
                "join narrow r3 on r0.entityID = r3.entityID and r3.name= 'SLOT_NUMBER' " +
                "where r0.name = 'ENTITY_TYPE' and r0.value in ('PIN') " +
                "and r1.name in ('ENTITY_TYPE','HW_INFO_ID','BOARD_ID','MODULE_ID','SLOT_NUMBER','SLOT_UNIQUE_ID') " +
                "order by r1.sequence ";
        // Each PIN entity is folded into a new RESOURCE_CONNECTION entity. dense_rank over the
        // pin's HW_INFO_ID indexID and SLOT_NUMBER value gives equal pairs one rank, and distinct
        // merges identical rows from pins of one group. The rank is added to ++entityId: with
        // entityId at 251 the offset is 252, so pairs (1,'3'),(1,'3'),(2,'5') become entities 253,
        // 253, 254. RESOURCE_EID holds the HW_INFO_ID indexID, BOARD_EID and MODULE_EID their own
        // indexID, and the listed ID names get indexID 0. Pins without HW_INFO_ID or SLOT_NUMBER
        // rows are dropped by the inner joins.
        sqlStatement.executeUpdate(action);
        //result set for new entityId int
        results = sqlStatement.executeQuery("select max(entityID) from ritdb1 ;");
        // The ranked IDs were computed inside SQL, so the counter is re-read from ritdb1's highest
        // entityID to continue past them; that maximum also covers every copied narrow ID.
        entityId = results.getLong(1);
        results.close();

        /*PROGRAM_CELL_CONFIGURATION*/
        action = "insert into ritdb1 " +
                "select r1.sequence," +
                Long.toString(++entityId) +
                ",r1.indexID," +
                "case r1.name " +
                "when 'JOB_REVISION' then 'JOB_VERSION' " +
                "else r1.name END name," +
                "case r1.name when 'ENTITY_TYPE'  then 'PROGRAM_CELL_CONFIGURATION' else r1.value end value,r1.value2 " +
                "from narrow r0 " +
                "join narrow r1 on r0.entityID = r1.entityID " +
                "where r0.name = 'ENTITY_TYPE' and r0.value = 'RUN_INFO' " +
                "and r1.name in ('ENTITY_TYPE', 'JOB_NAME','JOB_REVISION') ";
        // Creates one new PROGRAM_CELL_CONFIGURATION entity from the RUN_INFO ENTITY_TYPE,
        // JOB_NAME and JOB_REVISION rows, with JOB_REVISION renamed JOB_VERSION. As in the earlier
        // column-less insert, narrow's sequence numbers become the ritdb1 keys.
        sqlStatement.executeUpdate(action);

        // RESOURCE_CONNECTION
        //table narrow is logically separated into smaller sub-tables according to their entity table types
        //and then we insert the individual table one by one to the destination database in the entity sequence.
        action = "insert into ritdb1 (entityID, indexID, name, value, value2) " +
                "select distinct r2.entityID+" + Long.toString(++entityId) + " " +
                " ,case when r1.name in ('HW_INFO_ID','SLOT_NUMBER','SLOT_UNIQUE_ID','BOARD_ID','CHANNEL_ID','MODULE_ID') " +
                " then 0 else r1.indexID end indexID " +
                " ,case r1.name  when 'HW_INFO_ID' then 'RESOURCE_EID' " +
                " when 'BOARD_ID' then 'BOARD_EID' " +
                " when 'MODULE_ID' then 'MODULE_EID' " +
                " else r1.name end name " +
                ",case when r1.name = 'HW_INFO_ID' then r2.indexID " +
                "when r1.name ='ENTITY_TYPE' then 'RESOURCE_CONNECTION' " +
                "when r1.name ='BOARD_ID' then r1.indexID " +
                "when r1.name ='MODULE_ID' then r1.indexID " +
                "else r1.value end value,r1.value2 "  +
                "from narrow r0 " +
                "join narrow r1 on r0.entityID = r1.entityID " +
                "join narrow r2 on r0.entityID = r2.entityID and r2.name= 'HW_INFO_ID' " +
                "join narrow r3 on r0.entityID = r3.entityID and r3.name= 'SLOT_NUMBER' " +
                "where r0.name = 'ENTITY_TYPE' and r0.value in ('RESOURCE_CONNECTION') " +
                "and r1.name in ('ENTITY_TYPE','HW_INFO_ID','BOARD_ID','MODULE_ID','SLOT_NUMBER','SLOT_UNIQUE_ID') " +
                "order by r1.sequence ";

        // Existing RESOURCE_CONNECTION entities of narrow get new IDs by adding one offset to
        // their narrow entityID, which keeps distinct source entities apart: with entityId at 300
        // the offset is 301, so entity 40 becomes 341. Names and values are mapped as for the
        // pin-derived connections.
        sqlStatement.executeUpdate(action);

        // Re-read for the same reason as after the pin-derived connections: the new IDs were made
        // in SQL.
        results = sqlStatement.executeQuery("select max(entityID) from ritdb1 ;");
        entityId = results.getLong(1);
        results.close();

        // fix the modules hardware id's
        long newIndex = 1;
        long currentEID=0;
        // Each update targets one row by rowid, which for this table is the sequence key, so rows
        // of the same name in one entity can receive different indexIDs.
        PreparedStatement pState = _sqlConnection.prepareStatement("update ritdb1 set indexID = ? where rowid = ?");
        // Ordering by entityID first groups every MODULE_EID row of an entity together, so the
        // single change check below is enough to restart numbering; rowid order keeps insertion
        // order within the group.
        results = sqlStatement.executeQuery("select rowid, entityID from ritdb1 where name = 'MODULE_EID' order by entityID, rowid");
        while(results.next()){
            // A new entity restarts the index at 1, so an entity with three MODULE_EID rows gets
            // 1, 2, 3 and the next entity starts again at 1. Reads run on sqlStatement and updates
            // on pState, so updating does not close the open result set.
            if(results.getLong(2) != currentEID){
                newIndex = 1;
                currentEID = results.getLong(2);
            }
            pState.setLong(2, results.getLong(1)); //row id
            // newIndex++ hands out the current number and then advances it for the entity's next
            // MODULE_EID row.
            pState.setLong(1,newIndex++);   // index id
            pState.executeUpdate();
        }
        results.close();
        pState.close();

        // PIN
        action = "insert into ritdb1 (entityID, indexID, name, value, value2) " +
                "select r1.entityID " +
                ",case when r1.name in ( 'PIN_CLASS_ID','HW_INFO_ID','CHANNEL_ID', 'BOARD_PIN_NUMBER') then 0 else r1.indexID end indexID " +
                ",case r1.name  when 'HW_INFO_ID' then 'RESOURCE_CONNECTION_EID' " +
                "when 'PIN_CLASS_ID' then 'PIN_CLASS_EID' " +
                "when 'CHANNEL_ID' then 'CHANNEL_EID' " +
                "else r1.name end name " +
                ",case when r1.name = 'HW_INFO_ID' then (select ritdb1.entityID from ritdb1 where ritdb1.name = 'SLOT_UNIQUE_ID' and ritdb1.value = r4.value) " +
                "when r1.name ='PIN_CLASS_ID' then r1.indexID " +
                "when r1.name ='CHANNEL_ID' then r1.indexID " +
                "         else r1.value end value,r1.value2 " +
                "from narrow r0 " +
                "join narrow r1 on r0.entityID = r1.entityID " +
                "join narrow r2 on r0.entityID = r2.entityID and r2.name= 'HW_INFO_ID' " +
                "join narrow r3 on r0.entityID = r3.entityID and r3.name= 'SLOT_NUMBER' " +
                "join narrow r4 on r0.entityID = r4.entityID and r4.name= 'SLOT_UNIQUE_ID' " +
                "where r0.name = 'ENTITY_TYPE' and r0.value in ( 'PIN') " +
                "and r1.name not in ('BOARD_ID','MODULE_ID','SLOT_NUMBER','SLOT_UNIQUE_ID') " +

                "order by r1.sequence";
        // Pin entities are copied with their own IDs, minus the board, module and slot names
        // already moved to their connection. HW_INFO_ID becomes RESOURCE_CONNECTION_EID, whose
        // value the subquery finds as the ritdb1 entity having a SLOT_UNIQUE_ID equal to the
        // pin's; this is why the step follows the connection inserts, and no match gives NULL. The
        // inner joins drop pins that lack HW_INFO_ID, SLOT_NUMBER or SLOT_UNIQUE_ID.
        sqlStatement.executeUpdate(action);


// CELL INVENTORY
        long cellInvEid = ++entityId;
        // All listed RUN_INFO rows go to one new CELL_INVENTORY entity, keeping their indexIDs.
        // CONFIGURATION becomes CELL_INVENTORY_CLASS with the fixed value TESTER, and HOSTID
        // becomes CELL_INVENTORY_NAME holding the bound cell id rather than the raw HOSTID text,
        // so XY-3 is stored as xy.
        action = "insert into ritdb1 (entityID, indexID, name, value, value2) " +
                "select " + Long.toString(cellInvEid) + " entityID  " +
                ", r1.indexID " +
                ",case r1.name  when 'TESTER_UNIQUE_ID' then 'CELL_INVENTORY_ID' " +
                "when 'TESTER_SERIAL_NUMBER' then 'CELL_INVENTORY_SERIAL_ID' " +
                "when 'HOSTNAME'  then 'CELL_INVENTORY_HOSTNAME' " +
                "when 'TI_CONFIGURATION'  then 'CELL_INVENTORY_CONFIGURATION' " +
                "when 'TI_TESTER_TYPE'  then 'CELL_INVENTORY_TYPE' " +
                "when 'CONFIGURATION'  then 'CELL_INVENTORY_CLASS' " +
                "when 'HOSTID'  then 'CELL_INVENTORY_NAME' " +
                "when 'TI_CONFIG_STATUS'  then 'ti.CONFIG_STATUS' " +
                "else r1.name end name " +
                ",case  when r1.name = 'ENTITY_TYPE' then 'CELL_INVENTORY' " +
                " when r1.name = 'CONFIGURATION' then 'TESTER' " +
                " when r1.name = 'HOSTID' then ? " +
                "else r1.value end value " +
                ",r1.value2 from narrow r0 " +
                "join narrow r1 on r0.entityID = r1.entityID " +
                "where r0.name = 'ENTITY_TYPE' and r0.value = 'RUN_INFO' " +
                "and r1.name in ('ENTITY_TYPE', 'CONFIGURATION','TI_CONFIGURATON','TI_CONFIG_STATUS','TESTER_UNIQUE_ID','TESTER_SERIAL_NUMBER','HOSTNAME', " +
                " 'TI_TESTER_TYPE' , 'HOSTID' ," +
                "'TI_CONFIGURATION') " +
                "order by r1.sequence ";
        PreparedStatement cellInvState = _sqlConnection.prepareStatement(action);
        // The single placeholder in the HOSTID branch takes cellID. cellID is null only when
        // narrow has no HOSTID row at all, and then this RUN_INFO has no HOSTID row to receive it.
        cellInvState.setString(1, cellID);
        cellInvState.executeUpdate();
        cellInvState.close();


        // HW INVENTORY of the main cpu
        action = "insert into ritdb1 (entityID, indexID, name, value, value2) " +
                "select " + Long.toString(++entityId) + " entityID  " +
                ",case  when r1.name  in('foo') then r1.indexID  " +
                "else 1 end indexID " +
                ",case r1.name  when 'TESTER_UNIQUE_ID' then 'CELL_INVENTORY_ID' " +
                "when 'TESTER_SERIAL_NUMBER' then 'CELL_INVENTORY_SERIAL_ID' " +
                "when 'OS_VERSION'  then 'CELL_SW_VERSION' " +
                "when 'OS_PLATFORM' then 'CELL_SW_PLATFORM' " +
                "else r1.name end name " +
                ",case  when r1.name = 'ENTITY_TYPE' then 'HW_INVENTORY' " +
                "else r1.value end value " +
                ",r1.value2 from narrow r0 " +
                "join narrow r1 on r0.entityID = r1.entityID " +
                "where r0.name = 'ENTITY_TYPE' and r0.value = 'RUN_INFO' " +
                "and r1.name in ('ENTITY_TYPE','MAC_ADDRESS','IP_ADDRESS','CPU_TYPE','CPU_SPEED','CPU_RAM' ," +
                "'CPU_VIRTUAL_MEMORY','NUM_OF_CPU_CORES') " +
                "order by r1.sequence ";
        // Builds one HW_INVENTORY entity from the RUN_INFO hardware rows. No listed name equals
        // 'foo', so every row gets indexID 1, and ENTITY_TYPE's value becomes HW_INVENTORY.
        // entityId is not advanced before the fixed HW_TYPE, HW_CLASS and HW_ID rows that follow,
        // so they join this same entity.
        sqlStatement.executeUpdate(action);

        //add cpu id
        sqlStatement.executeUpdate( "insert into ritdb1 ( entityID, indexID, name, value, value2) values ("+ Long.toString(entityId) + " , 0 " +
                ", 'HW_TYPE'," + "'CPU' , NULL )" +
                ",(" + Long.toString(entityId) + " , 0 " +
                ", 'HW_CLASS'," + "'PRIMARY_CONTROLLER' , NULL )" +
                ",(" + Long.toString(entityId) + " , 0 "+
                ", 'HW_ID'," + "'main_cpu' , NULL )" );


        // Each SW_INVENTORY block that follows takes the next entity ID, writes fixed header rows,
        // then copies the matching RUN_INFO rows under that same ID. The header rows are written
        // even when the source rows are absent.
        long swInvEid = ++entityId;
        sqlStatement.executeUpdate( "insert into ritdb1 ( entityID, indexID, name, value, value2) values ("+ Long.toString(swInvEid) + " , 0 " +
                ", 'ENTITY_TYPE'," + "'SW_INVENTORY' , NULL )" +
                ",(" + Long.toString(swInvEid) + " , 0 " +
                ", 'SW_STATUS'," + "'ACTIVE' , NULL )" +
                ",(" + Long.toString(swInvEid) + " , 0 "+
                ", 'SW_TYPE'," + "'CORE' , NULL )" +
                ",(" + Long.toString(swInvEid) + " , 0 "+
                ", 'SW_CLASS'," + "'OS' , NULL )" +
                ",(" + Long.toString(swInvEid) + " , 0 "+
                ", 'SW_ID'," + "'OS' , NULL )"
        );

        //OS SW INVENTORY
        action = "insert into ritdb1 (entityID, indexID, name, value, value2) " +
                "select distinct " + Long.toString(swInvEid) + " entityID " +
                ", r1.indexID " +
                ",case r1.name  when 'OS_VERSION'  then 'SW_VERSION'" +
                "when 'OS_PLATFORM' then 'SW_NAME' " +
                "else r1.name end name, r1.value, r1.value2 from narrow r0  " +
                "join narrow r1 on r0.entityID = r1.entityID " +
                "where r0.name = 'ENTITY_TYPE' and r0.value = 'RUN_INFO' " +
                "and r1.name in ('OS_VERSION','OS_PLATFORM') " +
                "order by r1.sequence ";
        // Renames OS_VERSION to SW_VERSION and OS_PLATFORM to SW_NAME; distinct drops rows that
        // are identical once the entity ID is replaced.
        sqlStatement.executeUpdate(action);

        //TEST_EXEC_SW
        swInvEid = ++entityId;
        // Unlike the OS header, this one has no SW_ID row; the SW_ID comes from the
        // TESTER_EXEC_SW_TYPE value copied next.
        sqlStatement.executeUpdate( "insert into ritdb1 ( entityID, indexID, name, value, value2) values ("+ Long.toString(swInvEid) + " , 0 " +
                ", 'ENTITY_TYPE'," + "'SW_INVENTORY' , NULL )" +
                ",(" + Long.toString(swInvEid) + " , 0 " +
                ", 'SW_STATUS'," + "'ACTIVE' , NULL )" +
                ",(" + Long.toString(swInvEid) + " , 0 "+
                ", 'SW_TYPE'," + "'CORE' , NULL )" +
                ",(" + Long.toString(swInvEid) + " , 0 "+
                ", 'SW_CLASS'," + "'TESTER_OS' , NULL )"
        );
        action = "insert into ritdb1 (entityID, indexID, name, value, value2) " +
                "select distinct " + Long.toString(swInvEid) + " entityID " +
                ", r1.indexID " +
                ",case r1.name  when 'TESTER_EXEC_SW_VER' then 'SW_VERSION'" +
                "when 'TESTER_EXEC_SW_TYPE' then 'SW_ID' " +
                "else r1.name end name, r1.value, r1.value2 from narrow r0  " +
                "join narrow r1 on r0.entityID = r1.entityID " +
                "where r0.name = 'ENTITY_TYPE' and r0.value = 'RUN_INFO' " +
                "and r1.name in ('TESTER_EXEC_SW_TYPE','TESTER_EXEC_SW_VER') " +
                "order by r1.sequence ";
        // TESTER_EXEC_SW_VER and TESTER_EXEC_SW_TYPE become SW_VERSION and SW_ID on the entity
        // just created.
        sqlStatement.executeUpdate(action);


        //TESTER_OS
        swInvEid = ++entityId;
        // This entity has the same SW_CLASS as the previous one; the fixed SW_ID USP tells them
        // apart, and its version comes from TI_USP_VERSION below.
        sqlStatement.executeUpdate( "insert into ritdb1 ( entityID, indexID, name, value, value2) values ("+ Long.toString(swInvEid) + " , 0 " +
                ", 'ENTITY_TYPE'," + "'SW_INVENTORY' , NULL )" +
                ",(" + Long.toString(swInvEid) + " , 0 " +
                ", 'SW_STATUS'," + "'ACTIVE' , NULL )" +
                ",(" + Long.toString(swInvEid) + " , 0 "+
                ", 'SW_TYPE'," + "'CORE' , NULL )" +
                ",(" + Long.toString(swInvEid) + " , 0 "+
                ", 'SW_CLASS'," + "'TESTER_OS' , NULL )"+
                ",(" + Long.toString(swInvEid) + " , 0 "+
                ", 'SW_ID'," + "'USP' , NULL )"
        );
        action = "insert into ritdb1 (entityID, indexID, name, value, value2) " +
                "select distinct " + Long.toString(swInvEid) + " entityID " +
                ", r1.indexID " +
                ",case r1.name  when 'TI_USP_VERSION' then 'SW_VERSION'" +
                "else r1.name end name, r1.value, r1.value2 from narrow r0  " +
                "join narrow r1 on r0.entityID = r1.entityID " +
                "where r0.name = 'ENTITY_TYPE' and r0.value = 'RUN_INFO' " +
                "and r1.name in ('TI_USP_VERSION') " +
                "order by r1.sequence ";
        sqlStatement.executeUpdate(action);

        //PRODUCT PROGRAM
        swInvEid = ++entityId;
        // The product program entity takes its SW_ID from the TEST_PROGRAM value; no version row
        // is added.
        sqlStatement.executeUpdate( "insert into ritdb1 ( entityID, indexID, name, value, value2) values ("+ Long.toString(swInvEid) + " , 0 " +
                ", 'ENTITY_TYPE'," + "'SW_INVENTORY' , NULL )" +
                ",(" + Long.toString(swInvEid) + " , 0 " +
                ", 'SW_STATUS'," + "'ACTIVE' , NULL )" +
                ",(" + Long.toString(swInvEid) + " , 0 "+
                ", 'SW_TYPE'," + "'CORE' , NULL )" +
                ",(" + Long.toString(swInvEid) + " , 0 "+
                ", 'SW_CLASS'," + "'PRODUCT_PROGRAM' , NULL )"  );
        action = "insert into ritdb1 (entityID, indexID, name, value, value2) " +
                "select distinct " + Long.toString(swInvEid) + " entityID " +
                ", r1.indexID " +
                ",case r1.name  when 'TEST_PROGRAM' then 'SW_ID'" +
                "else r1.name end name, r1.value, r1.value2 from narrow r0  " +
                "join narrow r1 on r0.entityID = r1.entityID " +
                "where r0.name = 'ENTITY_TYPE' and r0.value = 'RUN_INFO' " +
                "and r1.name in ('TEST_PROGRAM') " +
                "order by r1.sequence ";
        sqlStatement.executeUpdate(action);

        //DIAG_OS
        swInvEid = ++entityId;
        // DIAG_OS gets its version from DIAG_OS_VERSION; its header carries no SW_ID row.
        sqlStatement.executeUpdate( "insert into ritdb1 ( entityID, indexID, name, value, value2) values ("+ Long.toString(swInvEid) + " , 0 " +
                ", 'ENTITY_TYPE'," + "'SW_INVENTORY' , NULL )" +
                ",(" + Long.toString(swInvEid) + " , 0 " +
                ", 'SW_STATUS'," + "'ACTIVE' , NULL )" +
                ",(" + Long.toString(swInvEid) + " , 0 "+
                ", 'SW_TYPE'," + "'CORE' , NULL )" +
                ",(" + Long.toString(swInvEid) + " , 0 "+
                ", 'SW_CLASS'," + "'DIAG_OS' , NULL )"
        );
        action = "insert into ritdb1 (entityID, indexID, name, value, value2) " +
                "select distinct " + Long.toString(swInvEid) + " entityID " +
                ", r1.indexID " +
                ",case r1.name  when 'DIAG_OS_VERSION' then 'SW_VERSION'" +
                "else r1.name end name, r1.value, r1.value2 from narrow r0  " +
                "join narrow r1 on r0.entityID = r1.entityID " +
                "where r0.name = 'ENTITY_TYPE' and r0.value = 'RUN_INFO' " +
                "and r1.name in ('DIAG_OS_VERSION') " +
                "order by r1.sequence ";
        sqlStatement.executeUpdate(action);

        //EMPTY SLOTS
        action = "insert into ritdb1 (entityID, indexID, name, value, value2) " +
                "with hw as " +
                "( select r1.value hwid, r1.entityID as resource_eid " +
                "from  narrow r0 " +
                "join narrow r1 on r0.entityID = r1.entityID " +
                "where r0.name = 'ENTITY_TYPE' " +
                "and r0.value = 'HW_INFO' " +
                "and r1.name= 'HW_INFO_ID') " +
                "Select r1.entityID,r1.indexID," +
                "case when r1.name = 'HW_INFO_ID' then 'RESOURCE_EID' else r1.name end  name," +
                "case when r1.name = 'HW_INFO_ID' then resource_eid else r1.value end value," +
                "r1.value2 " +
                "from narrow r0 join narrow r1 on r0.entityID = r1.entityID " +
                "left join hw on hwid = r1.value and r1.name = 'HW_INFO_ID' " +
                "where r0.name = 'ENTITY_TYPE' and r0.value = 'EMPTY_SLOT' " +
                "order by r1.sequence";
        // EMPTY_SLOT entities keep their IDs. The hw subquery maps each HW_INFO_ID value to the
        // HW_INFO entity that declares it, and the left join replaces a slot's HW_INFO_ID row with
        // a RESOURCE_EID row holding that entity ID. The join also requires r1.name to be
        // HW_INFO_ID, so other rows find no match and keep their values; an unmatched HW_INFO_ID
        // gives a NULL value, and a value declared by two HW_INFO entities yields two rows.
        sqlStatement.executeUpdate(action);

        // License rows are handled only when the lookup for a row whose value is LICENSE_ID
        // returns non-null.
        if(RITdbUtilities.getStringValForQuery(_sqlConnection, "select entityID from narrow where value = 'LICENSE_ID'") != null) {
            //LICENSE_INFO
            action = "insert into ritdb1 (entityID, indexID, name, value, value2) " +
                    " select  r1.entityID,r1.indexID,r1.name, " +
                    " r1.value,r1.value2 from narrow r0  " +
                    " join narrow r1 on r0.entityID = r1.entityID " +
                    " where r0.name = 'ENTITY_TYPE' and r0.value = 'LICENSE_INFO' AND r1.name != 'EXPIRATION_DTTM' " +
                    " order by r1.sequence ";
            // EXPIRATION_DTTM is left out here because the loop below writes it back together with
            // the derived status rows.
            sqlStatement.executeUpdate(action);

            PreparedStatement lState = _sqlConnection.prepareStatement("insert into ritdb1 (entityID, indexID, name, value, value2) values (?,?,?,?,?) ");

            // Every EXPIRATION_DTTM row in narrow is read, whatever entity it belongs to, and its
            // value and value2 select one of three outcomes: a non-empty date writes the date,
            // LICENSE_EXP_TYPE TERM and a status; else a value2 of MISSING in any case writes only
            // status MISSING; otherwise VALID and PERM are written. For example an empty date with
            // value2 missing yields one LICENSE_STATUS row, MISSING.
            results = sqlStatement.executeQuery("select entityID, name, value, value2 from narrow where name = 'EXPIRATION_DTTM'");
            while (results.next()) {
                //license with an expiration date
                if (results.getString(3) != null && !results.getString(3).isEmpty()) {
                    // lState is reused for each row, so all five parameters are set before every
                    // executeUpdate; every derived row sits on the license's entity with indexID 0
                    // and a NULL value2.
                    lState.setLong(1, results.getLong(1));
                    lState.setLong(2, 0);
                    lState.setString(3, "EXPIRATION_DTTM");
                    lState.setString(4, results.getString(3));
                    lState.setNull(5, java.sql.Types.CHAR);
                    lState.executeUpdate();

                    lState.setLong(1, results.getLong(1));
                    lState.setLong(2, 0);
                    lState.setString(3, "LICENSE_EXP_TYPE");
                    lState.setString(4, "TERM");
                    lState.setNull(5, java.sql.Types.CHAR);
                    lState.executeUpdate();

                    lState.setLong(1, results.getLong(1));
                    lState.setLong(2, 0);
                    lState.setString(3, "LICENSE_STATUS");
                    // With a date present, only a value2 equal to EXPIRED, ignoring case, marks
                    // the license expired; any other or null value2 gives VALID.
                    if (results.getString(4) != null && results.getString(4).equalsIgnoreCase("EXPIRED")) {
                        lState.setString(4, "EXPIRED");
                    } else {
                        lState.setString(4, "VALID");
                    }
                    lState.setNull(5, java.sql.Types.CHAR);
                    lState.executeUpdate();
                }
                //missing license
                else if (results.getString(4) != null && results.getString(4).equalsIgnoreCase("MISSING")) {
                    lState.setLong(1, results.getLong(1));
                    lState.setLong(2, 0);
                    lState.setString(3, "LICENSE_STATUS");
                    lState.setString(4, "MISSING");
                    lState.setNull(5, java.sql.Types.CHAR);
                    lState.executeUpdate();
                }
                //cannot tell license status. default to valid.
                else {
                    lState.setLong(1, results.getLong(1));
                    lState.setLong(2, 0);
                    lState.setString(3, "LICENSE_STATUS");
                    lState.setString(4, "VALID");
                    lState.setNull(5, java.sql.Types.CHAR);
                    lState.executeUpdate();

                    lState.setLong(1, results.getLong(1));
                    lState.setLong(2, 0);
                    lState.setString(3, "LICENSE_EXP_TYPE");
                    lState.setString(4, "PERM");
                    lState.setNull(5, java.sql.Types.CHAR);
                    lState.executeUpdate();
                }
            }
            lState.close();
            results.close();
        }


        //add CONNECTION_ID (from SLOT_UNIQUE_ID) to resource connections and empty slots
        PreparedStatement iState = _sqlConnection.prepareStatement("insert into ritdb1 (entityID, indexID, name, value, value2) values (?,?,?,?,?)");
        // Reads each RESOURCE_CONNECTION and EMPTY_SLOT entity in ritdb1 with its SLOT_UNIQUE_ID
        // in column 4; the left join returns NULL there for an entity without one, and the
        // CONNECTION_ID row is then written with a NULL value.
        String query = "select distinct r0.entityID, r2.value, r3.value, r4.value from ritdb1 r0 " +
                "join ritdb1 r1 on r0.entityID = r1.entityID " +
                "left join ritdb1 r2 on r0.entityID = r2.entityID and r2.name= 'RESOURCE_EID' " +
                "left join ritdb1 r3 on r0.entityID = r3.entityID and r3.name= 'CONNECTION_ID' " +
                "left join ritdb1 r4 on r0.entityID = r4.entityID and r4.name= 'SLOT_UNIQUE_ID' " +
                "where r0.name = 'ENTITY_TYPE' and r0.value in('RESOURCE_CONNECTION', 'EMPTY_SLOT') ";
        // Any exception in this block is caught and translate goes on to the final cleanup, so a
        // failure here leaves CONNECTION_ID rows out without stopping translation.
        try {
            results = sqlStatement.executeQuery(query);

            while (results.next()) {
                iState.setLong(1, results.getLong(1));
                iState.setLong(2, 0);
                iState.setString(3, "CONNECTION_ID");
                iState.setString(4, results.getString(4));
                iState.setNull(5, java.sql.Types.CHAR);
                // Inserts are queued and run together after the result set is closed, so the
                // ritdb1 rows being read are not changed during the scan.
                iState.addBatch();
            }
            results.close();
            iState.executeBatch();
            iState.close();

        } catch (Exception e) {
        }

        // drop the source table unless running with test=true, which leaves it in place
        if (!model.getArgs().containsKey("test") || !model.getArgs().get("test").equals("true")) {
            // Once narrow is dropped, ritdb1 is the only source for getUUID and getTesterType.
            // SQLite cannot VACUUM inside a transaction, so this step needs the connection in
            // auto-commit mode.
            sqlStatement.executeUpdate("drop table narrow");
            //Try to shrink the db file
            sqlStatement.executeUpdate("VACUUM");
        }
        sqlStatement.close();
        // Returns true whenever no exception escapes, including when _valid was cleared; the
        // invalid state is reported only through updateGuruKeys.
        return true;
    }

    /**
     * Returns the first TI_GUID_PGM value, reading ritdb1 when it exists and narrow otherwise; any
     * error is printed and yields null, as does a table with no such row.
     */
    public String getUUID(Connection conn, ModelInterface model) {
        ResultSet results = null;
        String pguid = null;
        try {
            if (RITdbUtilities.getTableNames(conn).contains("ritdb1")) {
                // table already exists: FAST.
                results = conn.createStatement().executeQuery(
                        "select value from ritdb1 where name='TI_GUID_PGM'");
            } else {
                results = conn.createStatement().executeQuery(
                        "select value from narrow where name='TI_GUID_PGM'");
            }
            if (results.next()) 
                pguid = results.getString(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // The statement was created inline, so it is closed through the result set, which
            // under JDBC also closes that result set.
            try { if (results != null) results.getStatement().close(); } catch (Exception e) {};
        }
        
        return pguid;
    }

    /**
     * Same lookup as getUUID but for TESTER_TYPE; translate calls it before ritdb1 is recreated,
     * so from there it always reads narrow.
     */
    private String getTesterType(Connection conn, ModelInterface model){
        ResultSet results = null;
        String pguid = null;
        try {
            if (RITdbUtilities.getTableNames(conn).contains("ritdb1")) {
                // table already exists: FAST.
                results = conn.createStatement().executeQuery(
                        "select value from ritdb1 where name='TESTER_TYPE'");
            } else {
                results = conn.createStatement().executeQuery(
                        "select value from narrow where name='TESTER_TYPE'");
            }
            if (results.next())
                pguid = results.getString(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try { if (results != null) results.getStatement().close(); } catch (Exception e) {};
        }

        return pguid;
    }

    /** Eigenschaften */
    public void updateGuruKeys(HashMap<String, String> guruKeys) {
        // Fixed classification keys are written first and overwrite any caller values for the same
        // keys; IsChange starts as unknown and is replaced by invalid when translate found no PIN
        // entity.
        guruKeys.put("ri.sys.ObjClass",            "RITdb.equipmentlog.tester");
        guruKeys.put("ri.sys.ObjClassVer",         "P010");
        guruKeys.put("ri.sys.ObjFormat",           "ritdb");
        guruKeys.put("ri.sys.ObjFormatVer",        "1.0");
        guruKeys.put("ti.equip.IsChange",          "unknown");
        if ( !_valid ){
           guruKeys.put("ti.equip.IsChange", "invalid");
        }
        // Both Facility keys come from the portal only when the caller supplied no Facility key;
        // otherwise ri.sys.Facility is not touched.
        if (!guruKeys.containsKey("Facility")) {
            // that's a close guess ...
            guruKeys.put("ri.sys.Facility",   _portal.getFacility());
            guruKeys.put("Facility",   _portal.getFacility());
        }

        guruKeys.put("ri.sys.Translator",          "ti.ritdbAnalysis.equipmentLogs.TranslateETS364");
        guruKeys.put("ri.sys.TranslatorVer",       getVersion());


        ResultSet results = null;
        ResultSet results2 = null;
        try {

            // Reads every ritdb1 row with one of the listed names; the loop tests each row by
            // name, and a name found on several rows overwrites its key each time, so the last row
            // returned wins.
            results =  _sqlConnection.createStatement().executeQuery( "Select r1.name,r1.value, r1.indexID from ritdb1 r1 " +
                    "where r1.name in ( 'CELL_ID','RUN_START_DTTM_UTC','RUN_START_DTTM','PGM_LOAD_MARKER','PRODUCT_ID','TEST_FACILITY_ID' " +
                    ",'ti.CONFIG_STATUS' , 'CELL_INVENTORY_CONFIGURATION' , 'CELL_SW_VERSION')" );

            while (results.next()) {
                if (results.getString(1).equals("CELL_ID")) {
                    // CELL_ID already holds the lowercased part before the first '-', so splitting
                    // again leaves it unchanged: xy stays xy and fills both SystemID and TestCell.
                    String systemId = results.getString(2).split("-")[0].toLowerCase();
                    guruKeys.put( "ri.sys.SystemID", systemId );
                    guruKeys.put( "TestCell", systemId );
                }
                if (results.getString(1).equals("CELL_SW_VERSION")) {
                    // indexID picks the key: 2 fills the tester OS version, 3 the USP version, and
                    // other indexIDs are ignored.
                    if (results.getInt(3) == 2){
                        guruKeys.put("ti.equip.TesterOsVer", results.getString(2));
                    }
                    if (results.getInt(3) == 3){
                        guruKeys.put("ti.equip.UspVer", results.getString(2));
                    }
                }
                if (results.getString(1).equals("CELL_INVENTORY_CONFIGURATION")) {
                    guruKeys.put("ti.equip.Configuration", results.getString(2));
                }
                if (results.getString(1).equals("ti.CONFIG_STATUS")) {
                    guruKeys.put("ti.equip.ConfigStatus", results.getString(2));
                }
                // PGM_LOAD_MARKER fills three keys with the same value: Title, ri.sys.Title and
                // ri.sys.PgmLoadMarker.
                if (results.getString(1).equals("PGM_LOAD_MARKER")) {
                    guruKeys.put("Title", results.getString(2));
                }
                if (results.getString(1).equals("PGM_LOAD_MARKER")) {
                    guruKeys.put("ri.sys.Title", results.getString(2));
                }
                if (results.getString(1).equals("PGM_LOAD_MARKER")) {
                    guruKeys.put("ri.sys.PgmLoadMarker", results.getString(2));
                }
                if (results.getString(1).equals("PRODUCT_ID")) {
                    guruKeys.put("ri.mes.DeviceID", results.getString(2));
                }
                // The UTC start time fills the start and creation keys; the local time below does
                // the same for the keys without UTC.
                if (results.getString(1).equals("RUN_START_DTTM_UTC")) {
                    guruKeys.put("ri.sys.StartTimeUTC", results.getString(2));
                    guruKeys.put("ri.sys.CreationDateUTC", results.getString(2));
                    guruKeys.put("CreationDateUTC", results.getString(2));
                }
                if (results.getString(1).equals("RUN_START_DTTM")) {
                    guruKeys.put("ri.sys.StartTime", results.getString(2));
                    guruKeys.put("ri.sys.CreationDate", results.getString(2));
                    guruKeys.put("Creation", results.getString(2));
                }
            }
            // The tester type is looked up only when the caller has not set it, and comes from the
            // CELL_INVENTORY_TYPE row written by translate.
            if(!guruKeys.containsKey("ri.equip.TesterType")) {
                results2 = _sqlConnection.createStatement().executeQuery("select value from ritdb1 where ritdb1.name = 'CELL_INVENTORY_TYPE'");
                guruKeys.put("ri.equip.TesterType", results2.getString(1));
            }
        } catch (SQLException e1) {
            // Something is wrong with the connection
            e1.printStackTrace();
            // A SQL failure is printed and logged through the portal, and insertMetadata still
            // runs with the keys gathered so far.
            _portal.logError(e1);
        }
        finally {
            try {
                // Both statements were created inline, so they are closed through their result
                // sets; a failure while closing is ignored.
                if (results != null) results.getStatement().close();
                if (results2 != null) results2.getStatement().close();
            } catch (Exception e) {};
        }

        // write the guru keys into the file's metadata
         RITdbUtilities.insertMetadata( _sqlConnection, guruKeys );
    }
}
