/*
 * Copies an equipment log SQLite database, kept as name/value rows in the table narrow, into a new
 * table ritdb1. On the way it renames attributes, remaps values, creates new entities and vacuums
 * the database. translate does all the work on the connection it stores in _sqlConnection; runTest
 * and runTestInMemory open a connection, call translate and close it. The steps must run in the
 * order written, because later inserts read ritdb1 rows and the entity counter left by earlier
 * ones. When _logTimes is set, each step prints its time measured from _startTime, then resets it;
 * main runs each mode ten times and logs only the last run.
 */
package ti.ritdbAnalysis.equipmentLogs;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;

import rtalk.portal.RtalkAppPortal;
import rtalk.ritdb.RITdbUtilities;
import rtalk.ritdb.RitdbEvent;

/**
 * Translates an ETS364 equipment log database (table "narrow") into the
 * ritdb1 table layout and times the individual steps.
 */

public class TranslateETS364Test
{
	/**
	 * Connection used by translate; both run methods assign it, and translate overwrites it with
	 * its argument.
	 */
	private Connection _sqlConnection;
	/**
	 * EntityID of the file-info entity in ritdb1; 0 means none found yet, and translate resets it
	 * on every call.
	 */
	private long _fileEID = 0;
	/**
	 * When true, translate and the run methods print a timing line after each step.
	 */
	public boolean _logTimes = false;
	/**
	 * System.nanoTime reference for the next timed step; callers set it before translate, and
	 * every timed step moves it forward.
	 */
	public long _startTime = 0;

	/**
	 * Returns true once every step has run; any SQL failure propagates as SQLException, leaving
	 * ritdb1 partly filled, while narrow is only read.
	 */
	public boolean translate(Connection scratchDb) throws SQLException
	{
		_sqlConnection = scratchDb;
		_fileEID = 0;
		Statement sqlStatement = _sqlConnection.createStatement();
		String type = null;

		// Dropping first lets repeated runs on the same file (main translates it ten times) start
		// from an empty output table.
		sqlStatement.executeUpdate("drop table if exists ritdb1");
		if (_logTimes)
		{
			System.out.println(" drop old table = " + ((System.nanoTime() - _startTime) * 1e-6) + " mS");
			_startTime = System.nanoTime();
		}
		if (RITdbUtilities.getTableNames(_sqlConnection).contains("ritdb1"))
			sqlStatement.executeUpdate("alter table ritdb1 rename to narrow");
		long entityId;
		
		RITdbUtilities.getTableNames(_sqlConnection);
		String test = null; 
		ResultSet results = sqlStatement.executeQuery("select entityID from narrow where name = 'ENTITY_TYPE' and value = 'PIN'");
		if (results.next())
			test = results.getString(1);
		results.close();
		
		results = sqlStatement.executeQuery("select value from narrow where name = 'RITDB_VERSION'");
		if (results.next())
			type = results.getString(1);
		results.close();

		// NAMESPACE_VERSION is read only when narrow has no RITDB_VERSION row.
		if (type == null)
		{
			results = sqlStatement.executeQuery("select value from narrow where name = 'NAMESPACE_VERSION'");
			if (results.next())
				type = results.getString(1);
			results.close();
		}    
		
		// The highest entityID in narrow is the base from which new entities are numbered with
		// ++entityId, so they never reuse an ID copied from narrow.
		results = sqlStatement.executeQuery("select max(entityID) from narrow ");
		entityId = results.getLong(1);
		results.close();
		
		// Reuses an existing FILE_INFO entity when narrow has one; only the first matching row is
		// taken.
		results = sqlStatement.executeQuery("select entityID from narrow where value = 'FILE_INFO'");
		if (results.next())
			_fileEID = results.getLong(1);
		results.close();
		
		results = sqlStatement.executeQuery("select max(sequence) from narrow ");
		results.getLong(1);
		results.close();
		String startDate = null;
		results = sqlStatement.executeQuery("select value from narrow where name = 'RUN_DTTM_UTC'");
		if (results.next())
			startDate = results.getString(1);
		results.close();
		if (_logTimes)
		{
			System.out.println(" get init values = " + ((System.nanoTime() - _startTime) * 1e-6) + " mS");
			_startTime = System.nanoTime();
		}
		// create the translated table
		sqlStatement.executeUpdate("create table if not exists ritdb1 (sequence INTEGER PRIMARY KEY AUTOINCREMENT," 
				+ "entityID INTEGER,indexID INTEGER,name TEXT,value NONE,value2 TEXT);");
		if (_logTimes)
		{
			System.out.println(" create table = " + ((System.nanoTime() - _startTime) * 1e-6) + " mS");
			_startTime = System.nanoTime();
		}
		
		// Parses the run start as UTC with the shown pattern into milliseconds; times 1000 gives
		// microseconds, which are handed to setStartSequence for ritdb1.
		long startMs = RitdbEvent.eventTimeOfPattern(startDate, "UTC", "yyyy-MM-dd'T'HH:mm:ss");
		RITdbUtilities.setStartSequence(startMs * 1000L, _sqlConnection, null);

		// With no FILE_INFO entity in narrow, one is created with the next free ID and only an
		// ENTITY_TYPE row; FILE_UUID and CUSTOM_PREFIX rows are moved onto it by the insert at
		// 158.
		if (_fileEID == 0)
		{
			_fileEID = ++entityId;
			sqlStatement.executeUpdate("insert into ritdb1 (entityID, indexID, name, value, value2) values ("
						+ Long.toString(_fileEID)+" , 0 , 'ENTITY_TYPE',"+"'FILE_INFO' , NULL )");
		}
		
		if (_logTimes)
		{
			System.out.println(" create file info = " + ((System.nanoTime() - _startTime) * 1e-6) + " mS");
			_startTime = System.nanoTime();
		}
		
		// The self-join picks every row of any entity whose ENTITY_TYPE is RUN_INFO, then keeps
		// only the listed names. Some names are renamed, e.g. PGM_LOAD_DTTM_UTC becomes
		// RUN_START_DTTM_UTC and TI_GUID_PGM becomes ti.GUID_PGM; NAMESPACE_SCOPE becomes USECASE
		// with its value replaced by 'equipmentlog.tester'.
		String action = "insert into ritdb1 (entityID, indexID, name, value, value2) Select r1.entityID ,r1.indexID,"
				+ "case  r1.name when 'NAMESPACE_SCOPE' then 'USECASE' when 'PGM_LOAD_DTTM_UTC' then 'RUN_START_DTTM_UTC' when 'PGM_LOAD_DTTM' then 'RUN_START_DTTM' when 'LOT_UUID' then 'LOT_START_MARKER'"
				+ " when 'TI_GUID_PGM' then 'ti.GUID_PGM' when 'TI_GUID_LOT' then 'ti.GUID_LOT' when 'TI_GUID_SEG' then  "
				+ "'ti.GUID_SEG' else r1.name END "
				+ " name ," 
				+ "case when r1.name = 'NAMESPACE_SCOPE' then 'equipmentlog.tester' "
				+ " else r1.value  END "
				+ " value "
				+ ",r1.value2 from narrow r0 "
				+ "join narrow r1 on r0.entityID = r1.entityID "
				+ "where r0.name = 'ENTITY_TYPE' and r0.value = 'RUN_INFO' and r1.name in ('ENTITY_TYPE','RUN_UUID','NAMESPACE_SCOPE', "
				+ "'TI_GUID_PGM','LOT_UUID','TI_GUID_LOT','TI_GUID_SEG', "
				+ "'PGM_LOAD_DTTM_UTC','PGM_LOAD_DTTM','TEST_FACILITY_ID', "
				+ "'TEST_PASS_NAME','JOB_NAME','JOB_REVISION','PRODUCT_ID','PRODUCT_ID_PREV', "
				+ "'MIN_CONFIGURATION','OPERATOR_ID','LOT_ID','INVENTORY_DATA_POPULATED','USER_COMMENT','POST_PROC')";
	
		sqlStatement.executeUpdate(action);
		
		if (_logTimes)
		{
			System.out.println(" insert runinfo = " + ((System.nanoTime() - _startTime) * 1e-6) + " mS");
			_startTime = System.nanoTime();
		}
		
		// Adds a second copy of TI_GUID_PGM under the name PGM_LOAD_MARKER, so the value appears
		// twice in ritdb1.
		action = "insert into ritdb1 (entityID, indexID, name, value, value2) Select r1.entityID ,r1.indexID,"
				+ "case  r1.name when 'TI_GUID_PGM' then 'PGM_LOAD_MARKER' else r1.name END "
				+ " name  ,r1.value ,r1.value2 from narrow r0 "
				+ "join narrow r1 on r0.entityID = r1.entityID "
				+ "where r0.name = 'ENTITY_TYPE' and r0.value = 'RUN_INFO' and r1.name in ('TI_GUID_PGM')"; 
		sqlStatement.executeUpdate(action);
		
		// The cell ID is the part of the first HOSTID value before its first hyphen, lower-cased,
		// e.g. "ABC-12" gives "abc". It becomes a CELL_ID row on the entity holding HOSTID, and it
		// is reused as the CELL_INVENTORY_NAME value at 340.
		results = sqlStatement.executeQuery("select  entityID, value from narrow where narrow.name = 'HOSTID'");
		// quotes doubled because the id is placed inside SQL string literals
		String cellID = results.getString(2).split("-")[0].toLowerCase().replace("'", "''");
		sqlStatement.executeUpdate("insert into ritdb1 ( entityID, indexID, name, value, value2) values ("
				+ Long.toString(results.getLong(1))+" , 0 , 'CELL_ID'" + ",'" + cellID + "' , NULL )");
		results.close();
		
		if (_logTimes)
		{
			System.out.println(" insert mkr = " + ((System.nanoTime() - _startTime) * 1e-6) + " mS");
			_startTime = System.nanoTime();
		}
	
		// FILE_INFO rows are copied with RITDB_VERSION renamed ti.RITDB_VERSION. The UNION ALL
		// appends FILE_UUID and CUSTOM_PREFIX from RUN_INFO, re-pointed to _fileEID so they belong
		// to the file entity; _fileEID is embedded in the SQL text, so it must be settled before
		// this string is built.
		action = "insert into ritdb1 (entityID, indexID, name, value, value2) Select "
				+ "entityID,indexID,name,value,value2 from  " 
				+ " (select  r1.entityID ,r1.indexID,"
				+ "case  r1.name when 'RITDB_VERSION' then 'ti.RITDB_VERSION' else r1.name END "
				+ " name , "
				+ " r1.value ,r1.value2 from narrow r0 "
				+ "join narrow r1 on r0.entityID = r1.entityID "
				+ "where r0.name = 'ENTITY_TYPE' and r0.value = 'FILE_INFO' order by r1.entityID) "
				+ " UNION ALL "
				+ "select case when r1.name in ('FILE_UUID','CUSTOM_PREFIX') then " + Long.toString(_fileEID) + " else r1.entityID end entityID"
				+ ",r1.indexID,r1.name,r1.value,r1.value2 "
				+ "from narrow r0 "
				+ "join narrow r1 on r0.entityID = r1.entityID "
				+ "where r0.name = 'ENTITY_TYPE' and r0.value = 'RUN_INFO' "
				+ "and r1.name in ('FILE_UUID','CUSTOM_PREFIX') "; 
		sqlStatement.executeUpdate(action);

		if (_logTimes)
		{
			System.out.println(" insert fileinfo = " + ((System.nanoTime() - _startTime) * 1e-6) + " mS");
			_startTime = System.nanoTime();
		}
		
		// Every CUSTOM_PREFIX row is forced to index 1 and value 'ti.', and the file entity gets a
		// RITDB_VERSION row with the literal P010; the version read from narrow stays under
		// ti.RITDB_VERSION.
		sqlStatement.executeUpdate("update ritdb1 set indexID = 1 , value = 'ti.' where name = 'CUSTOM_PREFIX'");
		sqlStatement.executeUpdate("insert into ritdb1 (entityID, indexID, name, value, value2) values ("										   
				+ Long.toString(_fileEID)+" , 0 , 'RITDB_VERSION'" + ",'" + "P010"
				+ "' , NULL )");
		
		results.close();

		if (_logTimes)
		{
			System.out.println(" fix up file info = " + ((System.nanoTime() - _startTime) * 1e-6) + " mS");
			_startTime = System.nanoTime();
		}
		
		// HW_INFO entities keep their IDs and sequence order, with attribute names mapped, e.g.
		// BACKPLANE_SERIAL_ID to SERIAL_ID and SECTOR to SECTOR_ID; the ENTITY_TYPE value HW_INFO
		// becomes RESOURCE.
		action = "insert into ritdb1 (entityID, indexID, name, value, value2) "
				+ "Select r1.entityID,r1.indexID ,"
				+ "case r1.name  "
				+ "when 'HW_GROUP' then 'ti.HW_GROUP' " 
				+ " when 'HW_INFO_ID' then 'RESOURCE_ID' "
				+ " when 'BACKPLANE_TYPE' then 'RESOURCE_TYPE' "
				+ " when 'BACKPLANE_PCB_REV' then 'PCB_REV' "
				+ " when 'BACKPLANE_PART_NUMBER' then 'PART_NUMBER' "
				+ " when 'BACKPLANE_ASSEMBLY_REV' then 'ASSEMBLY_REV' "
				+ " when 'BACKPLANE_SERIAL_ID' then 'SERIAL_ID' "
				+ " when 'DUT_INTERFACE' then 'ti.DUT_INTERFACE' "
				+ " when 'SECTOR' then 'SECTOR_ID' "
				+ " else r1.name end name "
				+ ",case r1.value when 'HW_INFO' then 'RESOURCE' else r1.value end value"
				+ ",r1.value2 from narrow r0 "
				+ "join narrow r1 on r0.entityID = r1.entityID "
				+ "where r0.name = 'ENTITY_TYPE' and r0.value in ( 'HW_INFO') order by r1.sequence";
		sqlStatement.executeUpdate(action);

		if (_logTimes)
		{
			System.out.println(" insert hwinfo = " + ((System.nanoTime() - _startTime) * 1e-6) + " mS");
			_startTime = System.nanoTime();
		}

		// Each resource-connection entity gets its ID from the offset + the rank of its HW_INFO_ID
		// index and SLOT_NUMBER pair, and the offset is one above the highest entityID in narrow.
		// The ++ runs while the string is built. For example, a max entityID of 41 gives an offset
		// of 42, so the first pair gets 43. DISTINCT folds pins that give identical rows into one entity.
		action = "insert into ritdb1 (entityID, indexID, name, value, value2) "
				+ "select distinct dense_rank() over (order by r2.indexID, r3.value)+" + Long.toString(++entityId)+" entityID "
				+ " ,case when r1.name in ('HW_INFO_ID','SLOT_NUMBER','SLOT_UNIQUE_ID','BOARD_ID','CHANNEL_ID','MODULE_ID') "
				+ " then 0 else r1.indexID end indexID "
				+ " ,case r1.name  when 'HW_INFO_ID' then 'RESOURCE_EID' "
				+ " when 'BOARD_ID' then 'BOARD_EID' "
				+ " when 'MODULE_ID' then 'MODULE_EID' "
				+ " else r1.name end name "
				+ ",case when r1.name = 'HW_INFO_ID' then r2.indexID "
				+ "when r1.name ='ENTITY_TYPE' then 'RESOURCE_CONNECTION' "
				+ "when r1.name ='BOARD_ID' then r1.indexID "
				+ "when r1.name ='MODULE_ID' then r1.indexID "
				+ "else r1.value end value,r1.value2 "
				+ "from narrow r0 "
				+ "join narrow r1 on r0.entityID = r1.entityID "
				+ "join narrow r2 on r0.entityID = r2.entityID and r2.name= 'HW_INFO_ID' "
				+ "join narrow r3 on r0.entityID = r3.entityID and r3.name= 'SLOT_NUMBER' "
				+ "where r0.name = 'ENTITY_TYPE' and r0.value in ('PIN') "
				+ "and r1.name in ('ENTITY_TYPE','HW_INFO_ID','BOARD_ID','MODULE_ID','SLOT_NUMBER','SLOT_UNIQUE_ID') "
				+ "order by r1.sequence ";
		// In each new entity the ID rows get indexID 0. The HW_INFO_ID row becomes RESOURCE_EID
		// holding that row's indexID, and BOARD_ID and MODULE_ID become BOARD_EID and MODULE_EID
		// holding their own indexID. The ENTITY_TYPE row gets the value RESOURCE_CONNECTION.
		sqlStatement.executeUpdate(action);
		
		if (_logTimes)
		{
			System.out.println(" insert resource conn = " + ((System.nanoTime() - _startTime) * 1e-6) + " mS");
			_startTime = System.nanoTime();
		}
		
		// Re-reads the highest ID in ritdb1, so the next block numbers above the resource
		// connections just created.
		results = sqlStatement.executeQuery("select max(entityID) from ritdb1 ;");
		entityId = results.getLong(1);
		results.close();
		
		// RESOURCE_CONNECTION entities already in narrow are mapped the same way as pins. Their
		// new ID is their own entityID plus one above the current maximum; e.g. a maximum of 60
		// and narrow entity 7 give 7 + 61 = 68.
		action = "insert into ritdb1 (entityID, indexID, name, value, value2) "
				+ "select distinct r2.entityID+" + Long.toString(++entityId)+" "
				+ " ,case when r1.name in ('HW_INFO_ID','SLOT_NUMBER','SLOT_UNIQUE_ID','BOARD_ID','CHANNEL_ID','MODULE_ID') "
				+ " then 0 else r1.indexID end indexID "
				+ " ,case r1.name  when 'HW_INFO_ID' then 'RESOURCE_EID' "
				+ " when 'BOARD_ID' then 'BOARD_EID' "
				+ " when 'MODULE_ID' then 'MODULE_EID' "
				+ " else r1.name end name "
				+ ",case when r1.name = 'HW_INFO_ID' then r2.indexID "
				+ "when r1.name ='ENTITY_TYPE' then 'RESOURCE_CONNECTION' "
				+ "when r1.name ='BOARD_ID' then r1.indexID "
				+ "when r1.name ='MODULE_ID' then r1.indexID "
				+ "else r1.value end value,r1.value2 "
				+ "from narrow r0 "
				+ "join narrow r1 on r0.entityID = r1.entityID "
				+ "join narrow r2 on r0.entityID = r2.entityID and r2.name= 'HW_INFO_ID' "
				+ "join narrow r3 on r0.entityID = r3.entityID and r3.name= 'SLOT_NUMBER' "
				+ "where r0.name = 'ENTITY_TYPE' and r0.value in ('RESOURCE_CONNECTION') "
				+ "and r1.name in ('ENTITY_TYPE','HW_INFO_ID','BOARD_ID','MODULE_ID','SLOT_NUMBER','SLOT_UNIQUE_ID') "
				+ "order by r1.sequence ";
		sqlStatement.executeUpdate(action);
		
		// Taken again so that the cell inventory ID made at 338 lies above every entity inserted
		// so far.
		results = sqlStatement.executeQuery("select max(entityID) from ritdb1 ;");
		entityId = results.getLong(1);
		results.close();
		
		if (_logTimes)
		{
			System.out.println(" update resources = " + ((System.nanoTime() - _startTime) * 1e-6) + " mS");
			_startTime = System.nanoTime();
		}
		
		// Renumbers MODULE_EID rows: within each entity they get indexID 1, 2, 3… in rowid order,
		// restarting at 1 when entityID changes. Ordering by entityID keeps each entity's rows
		// together, which the reset depends on; e.g. entity 43 with three rows gets 1, 2, 3, and
		// entity 44 starts again at 1.
		long newIndex = 1;
		long currentEID = 0;
		PreparedStatement pState = _sqlConnection.prepareStatement("update ritdb1 set indexID = ? where rowid = ?");

		results = sqlStatement.executeQuery("select rowid, entityID from ritdb1 where name = 'MODULE_EID' order by entityID, rowid");
		while (results.next())
		{
			if (results.getLong(2) != currentEID)
			{
				newIndex = 1;
				currentEID = results.getLong(2);
			}
			// Parameter 2 is the rowid to update and parameter 1 the new index.
			pState.setLong(2, results.getLong(1));
			pState.setLong(1, newIndex++);
			pState.executeUpdate();
		}
		results.close();
		pState.close();
		
		if (_logTimes)
		{
			System.out.println(" insert modules = " + ((System.nanoTime() - _startTime) * 1e-6) + " mS");
			_startTime = System.nanoTime();
		}

		// PIN entities keep their own IDs, minus the slot, board and module rows already moved
		// into resource connections. HW_INFO_ID becomes RESOURCE_CONNECTION_EID, whose value is
		// the ritdb1 entity holding the same SLOT_UNIQUE_ID, so this must run after the resource
		// connection inserts. Pins missing HW_INFO_ID, SLOT_NUMBER or SLOT_UNIQUE_ID drop out
		// through the inner joins.
		action = "insert into ritdb1 (entityID, indexID, name, value, value2) "
				+ "select r1.entityID "
				+ ",case when r1.name in ( 'PIN_CLASS_ID','HW_INFO_ID','CHANNEL_ID') then 0 else r1.indexID end indexID "
				+ ",case r1.name  when 'HW_INFO_ID' then 'RESOURCE_CONNECTION_EID'  when 'PIN_CLASS_ID' then 'PIN_CLASS_EID'  when 'CHANNEL_ID' then 'CHANNEL_EID'  else r1.name end name "
				+ ",case when r1.name = 'HW_INFO_ID' then (select ritdb1.entityID from ritdb1 where ritdb1.name = 'SLOT_UNIQUE_ID' and ritdb1.value = r4.value) "   
				+ "when r1.name ='PIN_CLASS_ID' then r1.indexID "
				+ "when r1.name ='CHANNEL_ID' then r1.indexID "
				+ "         else r1.value end value,r1.value2 "
				+ "from narrow r0 "
				+ "join narrow r1 on r0.entityID = r1.entityID "
				+ "join narrow r2 on "
				+ "r0.entityID = r2.entityID and r2.name= 'HW_INFO_ID' "
				+ "join narrow r3 on "
				+ "r0.entityID = r3.entityID and r3.name= 'SLOT_NUMBER' "
				+ "join narrow r4 on "
				+ "r0.entityID = r4.entityID and r4.name= 'SLOT_UNIQUE_ID' "
				+ "where r0.name = 'ENTITY_TYPE' and r0.value in ( 'PIN') and r1.name not in ('BOARD_ID','MODULE_ID','SLOT_NUMBER','SLOT_UNIQUE_ID') "
				+ "order by r1.sequence";
		sqlStatement.executeUpdate(action);
		
		if (_logTimes)
		{
			System.out.println(" insert pins = " + ((System.nanoTime() - _startTime) * 1e-6) + " mS");
			_startTime = System.nanoTime();
		}
	
		// One new CELL_INVENTORY entity, numbered one above the current maximum.
		long cellInvEid = ++entityId;
	
		// Gathers host attributes from RUN_INFO into the cell inventory entity and renames them.
		// The indexID groups software entries, e.g. TESTER_EXEC_SW_TYPE and TESTER_EXEC_SW_VER
		// both get 2; OS_VERSION and OS_PLATFORM get 1 because their earlier WHEN arms win over
		// the index-5 list. The HOSTID value is replaced by the cell ID, and the CONFIGURATION
		// value by TESTER.
		action = "insert into ritdb1 (entityID, indexID, name, value, value2) "
				+ "select " 
				+ Long.toString(cellInvEid) + " entityID  "
				+ ",case when r1.name ='OS_VERSION' then 1 "
				+ "when r1.name ='OS_PLATFORM' then 1 "
				+ "when r1.name ='TESTER_EXEC_SW_TYPE' then 2 "
				+ "when r1.name ='TESTER_EXEC_SW_VER' then 2 "
				+ "when r1.name ='TI_USP_VERSION' then 3 "
				+ "when r1.name ='DIAG_OS_VERSION' then 4 "
				+ "when r1.name ='TEST_PROGRAM' then 6 "
				+ "when r1.name in ('MAC_ADDRESS','IP_ADDRESS','OS_VERSION','OS_PLATFORM','CPU_TYPE','CPU_SPEED','CPU_RAM','CPU_VIRTUAL_MEMORY','NUM_OF_CPU_CORES') then 5 "
				+ "else r1.indexID end indexID "
				+ ",case r1.name "
				+ " when 'TESTER_UNIQUE_ID' then 'CELL_INVENTORY_ID' "
				+ "when 'TESTER_SERIAL_NUMBER' then 'CELL_INVENTORY_SERIAL_ID' "
				+ "when 'OS_VERSION'  then 'CELL_SW_VERSION' "
				+ "when 'OS_PLATFORM' then 'CELL_SW_PLATFORM' "
				+ "when 'TESTER_EXEC_SW_TYPE' then 'CELL_SW_TYPE' "
				+ "when 'TESTER_EXEC_SW_VER'  then 'CELL_SW_VERSION' "
				+ "when 'TEST_PROGRAM' then 'CELL_SW_NAME' "
				+ "when 'TI_USP_VERSION'  then 'CELL_SW_VERSION' "
				+ "when 'DIAG_OS_VERSION'  then 'CELL_SW_VERSION' "
				+ "when 'HOSTNAME'  then 'CELL_INVENTORY_HOSTNAME' "
				+ "when 'TI_CONFIGURATION'  then 'CELL_INVENTORY_CONFIGURATION' "
				+ "when 'TI_TESTER_TYPE'  then 'CELL_INVENTORY_TYPE' "
				+ "when 'CONFIGURATION'  then 'CELL_INVENTORY_CLASS' "
				+ "when 'HOSTID'  then 'CELL_INVENTORY_NAME' "
				+ "when 'TI_CONFIG_STATUS'  then 'ti.CONFIG_STATUS' "
				+ "else r1.name end name "
				+ ",case  when r1.name = 'ENTITY_TYPE' then 'CELL_INVENTORY' "
				+ " when r1.name = 'CONFIGURATION' then 'TESTER' "
				+ " when r1.name = 'HOSTID' then '" + cellID +"' "
				+ "else r1.value end value "
				+ ",r1.value2 from narrow r0 "
				+ "join narrow r1 on r0.entityID = r1.entityID "
				+ "where r0.name = 'ENTITY_TYPE' and r0.value = 'RUN_INFO' "
				+ "and r1.name in ('ENTITY_TYPE', 'CONFIGURATION','TI_CONFIGURATON','TI_CONFIG_STATUS','TESTER_UNIQUE_ID','TESTER_SERIAL_NUMBER','HOSTNAME', 'HOSTID', "
				+ "'MAC_ADDRESS','IP_ADDRESS','OS_VERSION','OS_PLATFORM','CPU_TYPE','CPU_SPEED','CPU_RAM', 'TI_TESTER_TYPE' , 'TEST_PROGRAM' ,"
				+ "'CPU_VIRTUAL_MEMORY','NUM_OF_CPU_CORES','TESTER_EXEC_SW_TYPE','TESTER_EXEC_SW_VER','DIAG_OS_VERSION', 'TI_USP_VERSION' ,'TI_CONFIGURATION') "
				+ "order by r1.sequence ";
		sqlStatement.executeUpdate(action);
		
		// Adds a class row for each indexed group of the cell inventory, e.g. index 1 gets
		// CELL_SW_CLASS = OS and index 5 gets CELL_HW_CLASS = CPU. DISTINCT keeps one copy when
		// several source rows yield identical output rows.
		action = "insert into ritdb1 (entityID, indexID, name, value, value2) "
				+ "select distinct " 
				+ Long.toString(cellInvEid) + " entityID "
				+ ",case when r1.name ='OS_VERSION' then 1  "
				+ "when r1.name ='TESTER_EXEC_SW_TYPE' then 2 "
				+ "when r1.name ='TI_USP_VERSION' then 3 "
				+ "when r1.name ='DIAG_OS_VERSION' then 4 "
				+ "when r1.name = 'MAC_ADDRESS' then 5 "
				+ "when r1.name = 'TEST_PROGRAM' then 6 "
				+ "else r1.indexID end indexID "
				+ ",case r1.name  when 'OS_VERSION'  then 'CELL_SW_CLASS'"
				+ "when 'TESTER_EXEC_SW_TYPE' then 'CELL_SW_CLASS' "
				+ "when 'TI_USP_VERSION'  then 'CELL_SW_CLASS' "
				+ "when 'DIAG_OS_VERSION'  then 'CELL_SW_CLASS' "
				+ "when 'MAC_ADDRESS'  then 'CELL_HW_CLASS' "
				+ "when 'TEST_PROGRAM'  then 'CELL_SW_CLASS' "
				+ "else r1.name end name "
				
				+ ",case  when r1.name = 'OS_VERSION' then 'OS' "
				+ "when r1.name = 'TESTER_EXEC_SW_TYPE' then 'TESTER_EXEC' "
				+ "when r1.name = 'TI_USP_VERSION' then 'USP' "
				+ "when r1.name = 'DIAG_OS_VERSION' then 'TESTER_DIAG' "
				+ "when  r1.name = 'MAC_ADDRESS'  then 'CPU' "
				+ "when  r1.name = 'TEST_PROGRAM'  then 'PRODUCT_PROGRAM' "
				+ "else r1.value end value "
				+ ",r1.value2 from narrow r0 "
				+ "join narrow r1 on r0.entityID = r1.entityID "
				+ "where r0.name = 'ENTITY_TYPE' and r0.value = 'RUN_INFO' "
				+ "and r1.name in ('OS_VERSION','TESTER_EXEC_SW_TYPE','DIAG_OS_VERSION','MAC_ADDRESS','TI_USP_VERSION', 'TEST_PROGRAM') "
				+ "order by r1.sequence ";
		sqlStatement.executeUpdate(action);
			
		if (_logTimes)
		{
			System.out.println(" insert cellinfo = " + ((System.nanoTime() - _startTime) * 1e-6) + " mS");
			_startTime = System.nanoTime();
		}

		// The hw CTE maps each HW_INFO_ID value to the HW_INFO entity that owns it. For EMPTY_SLOT
		// entities, the HW_INFO_ID row becomes RESOURCE_EID pointing at that entity, or at null
		// when no HW_INFO matches, since the join is a left join. Other rows fail the r1.name
		// condition of the join and pass through unchanged.
		action = "insert into ritdb1 (entityID, indexID, name, value, value2) "
				+ "with hw as (" 
				+ " select r1.value hwid, r1.entityID as resource_eid from  "
				+ "narrow r0 join narrow r1 on r0.entityID = r1.entityID "
				+ "where r0.name = 'ENTITY_TYPE' and r0.value = 'HW_INFO' and r1.name= 'HW_INFO_ID' "
				+ ") "
				+ "Select r1.entityID,r1.indexID,"
				+ "case when r1.name = 'HW_INFO_ID' then 'RESOURCE_EID' else r1.name end name, "
				+ "case when r1.name = 'HW_INFO_ID' then resource_eid else r1.value end value, "
				+ "r1.value2 from narrow r0 "
				+ "join narrow r1 on r0.entityID = r1.entityID "
				+ "left join hw on hwid = r1.value and r1.name = 'HW_INFO_ID' "
				+ "where r0.name = 'ENTITY_TYPE' and r0.value = 'EMPTY_SLOT' order by r1.sequence";
		sqlStatement.executeUpdate(action);
			
		if (_logTimes)
		{
			System.out.println(" insert empty slots = " + ((System.nanoTime() - _startTime) * 1e-6) + " mS");
			_startTime = System.nanoTime();
		}
		// These entity types are copied as they are, except that the value TI_TESTER_CONFIG_INFO
		// becomes ti.TESTER_CONFIG_INFO.
		action =		 "insert into ritdb1 (entityID, indexID, name, value, value2) "
				+ "Select "
				+ " r1.entityID,r1.indexID,r1.name, case "
				+ " when r1.value = 'TI_TESTER_CONFIG_INFO'"
				+ " then 'ti.TESTER_CONFIG_INFO' "
				+ "else r1.value end value"
				+ ", r1.value2 from narrow r0 "
				+ "join narrow r1 on r0.entityID = r1.entityID "
				+ "where r0.name = 'ENTITY_TYPE' and r0.value in ( 'BOARD','MODULE','CHANNEL','CHANNEL_CLASS','COMPONENT','PIN_CLASS','CABLE' , 'DISABLED_SLOT', 'DEFECTIVE_SLOT', 'UNKNOWN_SLOT' , "
				+ "'TI_TESTER_CONFIG_INFO' ) "
				+ "order by r1.sequence";
		sqlStatement.executeUpdate(action);
		
		if (_logTimes)
		{
			System.out.println(" insert no change = " + ((System.nanoTime() - _startTime) * 1e-6) + " mS");
			_startTime = System.nanoTime();
		}
		
		// License handling runs only when the query finds a row whose value is LICENSE_ID.
		// LICENSE_INFO rows are copied directly except EXPIRATION_DTTM, which the loop below
		// rebuilds.
		if (RITdbUtilities.getStringValForQuery(_sqlConnection, "select entityID from narrow where value = "  
				+ "'LICENSE_ID'" ) != null)
		{
		action = "insert into ritdb1 (entityID, indexID, name, value, value2) "
				+ " select  r1.entityID,r1.indexID,r1.name, "
				+ " r1.value,r1.value2 from narrow r0 "
			    + "  join narrow r1 on r0.entityID = r1.entityID "
			    + "  where r0.name = 'ENTITY_TYPE' and r0.value = 'LICENSE_INFO' "
			    + "AND r1.name != 'EXPIRATION_DTTM' "
			    + " order by r1.sequence ";
		
		sqlStatement.executeUpdate(action);
		PreparedStatement lState = _sqlConnection.prepareStatement("insert into ritdb1 "
			  		+ "(entityID, indexID, name, value, value2) values (?,?,?,?,?) ");
		// For each EXPIRATION_DTTM row of any entity, a non-empty date yields three rows: the
		// date, LICENSE_EXP_TYPE TERM, and LICENSE_STATUS, which is EXPIRED if value2 equals
		// EXPIRED ignoring case, else VALID. Every row written here has indexID 0 and a null
		// value2.
		results = sqlStatement.executeQuery("select entityID, name, value, value2 from narrow where name = 'EXPIRATION_DTTM'");
		while (results.next())
		{
			if (results.getString(3) != null && ! results.getString(3).isEmpty())
			{
	      			// All five parameters are set again before each insert, in column order
	      			// entity, index, name, value, value2.
	      			lState.setLong(1,results.getLong(1));
	      			lState.setLong(2,0);
	      			lState.setString(3, "EXPIRATION_DTTM");
	      			lState.setString(4, results.getString(3));
	      			lState.setNull(5, Types.CHAR); ;
	      			lState.executeUpdate();
	      			lState.setLong(1,results.getLong(1));
	      			lState.setLong(2,0);
	      			lState.setString(3, "LICENSE_EXP_TYPE");
	      			lState.setString(4, "TERM");
	      			lState.setNull(5, Types.CHAR); ;
	      			lState.executeUpdate();
	     			lState.setLong(1,results.getLong(1));
	      			lState.setLong(2,0);
	      			lState.setString(3, "LICENSE_STATUS");
	      			if (results.getString(4) != null && results.getString(4).equalsIgnoreCase("EXPIRED"))
	      				lState.setString(4, "EXPIRED");
	      			else
	      				lState.setString(4, "VALID");
	      			lState.setNull(5, Types.CHAR); ;
	      			lState.executeUpdate();
			}
			else
			{
				// With no date, a value2 of e.g. "missing" gives a single LICENSE_STATUS MISSING
				// row; any other value2, null included, gives VALID plus LICENSE_EXP_TYPE PERM.
				if (results.getString(4) != null && results.getString(4).equalsIgnoreCase("MISSING"))
				{
					lState.setLong(1,results.getLong(1));
					lState.setLong(2,0);
					lState.setString(3, "LICENSE_STATUS");
					lState.setString(4, "MISSING");
					lState.setNull(5, Types.CHAR); ;
					lState.executeUpdate();					
				}
				else
				{
					lState.setLong(1,results.getLong(1));
					lState.setLong(2,0);
					lState.setString(3, "LICENSE_STATUS");
					lState.setString(4, "VALID");
					lState.setNull(5, Types.CHAR); ;
					lState.executeUpdate();
					lState.setLong(1,results.getLong(1));
					lState.setLong(2,0);
					lState.setString(3, "LICENSE_EXP_TYPE");
					lState.setString(4, "PERM");
					lState.setNull(5, Types.CHAR); ;
					lState.executeUpdate();
				}
			}
		}
		lState.close();
		results.close();
		}

		if (_logTimes)
		{
			System.out.println(" lic/sql done = " + ((System.nanoTime() - _startTime) * 1e-6) + " mS");
			_startTime = System.nanoTime();
		}

		// VACUUM rebuilds the database file, giving back the space left by the dropped table.
		sqlStatement.executeUpdate("VACUUM");
		sqlStatement.close();
		if (_logTimes)
		{
			System.out.println(" vacuumed = " + ((System.nanoTime() - _startTime) * 1e-6) + " mS");
			_startTime = System.nanoTime();
		}
		return true;
	}
	
	
	/**
	 * Reads TI_GUID_PGM from ritdb1 when that table exists, otherwise from narrow, and returns the
	 * first value. It returns null when no row matches, and also after any error, whose stack
	 * trace is printed.
	 */
	public String getUUID(Connection conn)
	{
		String pguid = null;
		try
		{
			ResultSet results;
			if (RITdbUtilities.getTableNames(conn).contains("ritdb1"))
				results = conn.createStatement().executeQuery("select value from ritdb1 where name='TI_GUID_PGM'");
			else
				results = conn.createStatement().executeQuery("select value from narrow where name='TI_GUID_PGM'");
			
			if (results.next())
			{
				pguid = results.getString(1);
			}
			results.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return pguid;	
	}

	
	/**
	 * Opens the file as a database, translates it in place and closes the connection. A null name
	 * makes new File throw NullPointerException, which is printed before returning.
	 */
	public void runTest (String fileName)
	{
		_startTime = System.nanoTime();
		File _dbFile = null;
		try
		{
			_dbFile = new File(fileName);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (_dbFile == null)
		{
			return;
		}

		// A null result from openDb is treated as a failed connection below.
		_sqlConnection = RITdbUtilities.openDb(_dbFile, null);

		if (_sqlConnection == null)
		{
			System.out.println("database connect failed to " + _dbFile);
			return;
		}
		if (_logTimes)
		{
			System.out.println("database connected to file = " + ((System.nanoTime() - _startTime) * 1e-6) + " mS");
			_startTime = System.nanoTime();
		}
		
		// A separate timer is kept because translate keeps resetting _startTime for its own steps.
		long stepStart = System.nanoTime();
		try
		{
			translate(_sqlConnection);
			if (_logTimes)
			{
				System.out.println("translated = " + ((System.nanoTime() - stepStart) * 1e-6) + " mS");
				stepStart = System.nanoTime();
			}
			if (_logTimes)
			{
				System.out.println("translation finished = " + ((System.nanoTime() - stepStart) * 1e-6) + " mS");
				stepStart = System.nanoTime();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Close errors are ignored; the connection is closed even when translate failed, since the
		// catch above absorbs its exceptions.
		try { _sqlConnection.close(); } catch (SQLException e) { }
	}

	/**
	 * Restores the file into an empty in-memory SQLite database, translates it there and writes
	 * the result to the file name plus "2", leaving the source file unchanged.
	 */
	public void runTestInMemory (String fileName )
	{
		_startTime = System.nanoTime();
		File _dbFile = null;
		try
		{
			_dbFile = new File(fileName);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (_dbFile == null)
		{
			return;
		}
		try {
			_sqlConnection = DriverManager.getConnection("jdbc:sqlite::memory:");
			Statement statement = _sqlConnection.createStatement();
			// Single quotes in the path are doubled because it sits inside an SQL string literal.
			statement.execute("restore from '"+fileName.replace("'", "''")+"'");
			statement.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
			if (_logTimes)
		{
			System.out.println("got in memory db = " + ((System.nanoTime() - _startTime) * 1e-6) + " mS");
			_startTime = System.nanoTime();
		}

		if (_sqlConnection == null)
		{
			System.out.println("database connect failed to " + _dbFile);
			return;
		}
		if (_logTimes)
		{
			System.out.println("database connected to file = " + ((System.nanoTime() - _startTime) * 1e-6) + " mS");
			_startTime = System.nanoTime();
		}
		
		long stepStart = System.nanoTime();
		try
		{
			translate(_sqlConnection);
 			if (_logTimes)
			{
				System.out.println("translation finished = " + ((System.nanoTime() - stepStart) * 1e-6) + " mS");
				stepStart = System.nanoTime();
			}
 			
			Statement statement = _sqlConnection.createStatement();
			// The output path is the input name with "2" appended, e.g. log.db becomes log.db2. An
			// old copy is deleted first because VACUUM INTO will not write over an existing
			// non-empty file.
			File save = new File(fileName+"2");
			if (save.exists())
				save.delete();
			statement.execute("vacuum into '"+fileName.replace("'", "''")+"2'");
			statement.close();
			
			if (_logTimes)
			{
				System.out.println("copied to disk = " + ((System.nanoTime() - stepStart) * 1e-6) + " mS");
				stepStart = System.nanoTime();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		try { _sqlConnection.close(); } catch (SQLException e) { }
	}
	
	/**
	 * The file path comes from the argument parsed under the key src. Each mode runs ten times,
	 * printing the total time of every pass, and only the last pass of each mode logs step times.
	 */
	public static void main(String[] args)
	{
		HashMap<String, String> startupArgs = RtalkAppPortal.parseArgs(args);
		TranslateETS364Test _client = new TranslateETS364Test();
		RITdbUtilities.sqliteConnected();
		long time;
		int repeat = 10;
		for (int i = 0; i < repeat; i++)
		{
			if (i == repeat - 1)
				_client._logTimes = true;
			time = System.nanoTime();
			_client.runTest(startupArgs.get("src"));
			System.out.println("total  = " + ((System.nanoTime() - time) * 1e-6) + " mS");
		}
		System.out.println("start in memory version");
		// Reset so that only the last in-memory pass logs its steps.
		_client._logTimes = false;
		
		for (int i = 0; i < repeat; i++)
		{
			if (i == repeat - 1)
				_client._logTimes = true;
			time = System.nanoTime();
			_client.runTestInMemory(startupArgs.get("src"));
			System.out.println("total in memory = " + ((System.nanoTime() - time) * 1e-6) + " mS");
		}
	}

}
