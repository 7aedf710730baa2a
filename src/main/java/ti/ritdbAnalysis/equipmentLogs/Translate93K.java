/*
 * Rebuilds a tester log database in place. The incoming ritdb1 table is renamed to narrow and a
 * fresh ritdb1 is created. A long series of insert-select statements then copies and renames rows
 * from narrow into new entities for run, file, slot, resource, connection, inventory, software and
 * license data. New entity ids come from a running counter that starts at the largest id in narrow
 * and is resynced from ritdb1 after the steps whose ids come from a formula. translate must run
 * before updateGuruKeys, since it sets the connection, portal and version fields that the key
 * methods read. A database already marked with version P010 is not converted, and its keys come
 * from updateGuruKeysNative.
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
 * A translator for 93K tester log files.
 * <p>
 * Conversion done using many correlated queries in SQL.  Makes use of a narrowed data table first and then converts to a new
 * ritdbN form
 *
 */
public class Translate93K implements TranslatorInterface {

	/**
	 * Portal taken from the model in translate; it supplies the facility and the error log used by
	 * the key methods.
	 */
	RtalkAppPortalInterface _portal;
	/**
	 * Scratch database connection set by translate and reused by updateGuruKeys and
	 * updateGuruKeysNative, so those must be called after translate.
	 */
	private Connection _sqlConnection;
	/**
	 * Entity id of the FILE_INFO entity; it stays 0 until translate finds one in narrow or creates
	 * one.
	 */
	private long _fileEID=0;
	/**
	 * When false, updateGuruKeys and updateGuruKeysNative report ti.equip.IsChange as invalid
	 * instead of unknown.
	 */
	private boolean _valid=true;
	/**
	 * RITDB_VERSION read from ritdb1 at the start of translate; the value P010 selects the native
	 * path in both translate and updateGuruKeys.
	 */
	private String _ritdbVersion=null;
	/**
	 * Local inteface for file version
	 * @return a String based file version
	 */
	public String getVersion() {
		// Written to ritdb1 as RITDB_GENERATOR_VERSION and into the key map as
		// ri.sys.TranslatorVer.
		return "200915";
	}
	
	/**
	 * Main interface to the translate all.
	 * This task is to convert a standard wide format into a more fully normalized version 
	 * to gear for future processes.
	 * @param scratchDb db connection that will be created to ritdbx format.
	 */
	public boolean translate(Connection scratchDb, ModelInterface model) throws SQLException {

		
		_sqlConnection=scratchDb;
		_portal = model.getPortal();
		Statement sqlStatement = _sqlConnection.createStatement();
		String type=null;
		ResultSet results;
		long eid=0;
		
		// This check runs before any table is renamed. A database whose ritdb1 already says P010
		// goes to translateNative and is not converted again. That includes a database this method
		// has already produced, because it writes P010 further down.
		_ritdbVersion = RITdbUtilities.getStringValForQuery(_sqlConnection,"select value from ritdb1 where name = 'RITDB_VERSION'");
		if( _ritdbVersion != null &&  _ritdbVersion.equalsIgnoreCase("P010")) return(translateNative(scratchDb,model));
		
		
		// The source rows move to narrow so that ritdb1 can be rebuilt from scratch; every later
		// select reads narrow and writes ritdb1. If ritdb1 is absent, narrow must already exist or
		// the next query fails.
		if ( RITdbUtilities.getTableNames(_sqlConnection).contains("ritdb1")) sqlStatement.executeUpdate("alter table ritdb1 rename to narrow");
		
		results = sqlStatement.executeQuery("select value from narrow where name = 'RITDB_VERSION'"); 
		if(  results.next() ) type =  results.getString(1);
		results.close();
		if( type == null ){
			results = sqlStatement.executeQuery("select value from narrow where name = 'NAMESPACE_VERSION'");
			if(  results.next() ) type =  results.getString(1);
			results.close();
		}		
		
		// Largest source entity id; new entities are numbered above it so they never clash with
		// ids copied unchanged from narrow.
		results = sqlStatement.executeQuery("select max(entityID) from narrow ");
		long  entityId  = results.getLong(1);
		results.close();
		
		// An existing FILE_INFO entity is reused; when none is found _fileEID stays 0 and a new
		// one is made below.
		results = sqlStatement.executeQuery("select entityID from narrow where value = 'FILE_INFO'");
		if( results.next() )_fileEID =  results.getLong(1);
		results.close();
		String startDate = null;
		results = sqlStatement.executeQuery("select value from narrow where name = 'RUN_DTTM_UTC'");
		if( results.next() ) startDate =  results.getString(1);	
		
		// sequence autoincrements, so row order follows insert order. The NONE column affinity
		// lets value keep whatever type each insert gives it, text or integer.
		String action = "create table if not exists ritdb1 (sequence INTEGER PRIMARY KEY AUTOINCREMENT," +
				"entityID INTEGER,indexID INTEGER,name TEXT,value NONE,value2 TEXT);" ;
		sqlStatement.executeUpdate(action);
		 
		// RUN_DTTM_UTC, for example 2020-01-02T054917, is parsed as UTC with the compact time
		// pattern. The millisecond result, multiplied by 1000, seeds the sequence counter: 1000 ms
		// becomes 1000000.
		long startMs = RitdbEvent.eventTimeOfPattern( startDate , "UTC" , "yyyy-MM-dd'T'HHmmss");
		RITdbUtilities.setStartSequence(startMs*1000, _sqlConnection,_portal);
		
		//  Creates an outer entity for tester information.
		if( _fileEID == 0) {
			// Only reached when narrow had no FILE_INFO entity. The counter is bumped, so with a
			// largest source id of 120 the file entity becomes 121.
			entityId=entityId+1;
			//  put file data into a an outer entity
			_fileEID=entityId;
			// The new file entity gets only its ENTITY_TYPE row here; its version, UUID and
			// generator tags are added by later steps.
			sqlStatement.executeUpdate("insert into ritdb1 ( entityID, indexID, name, value, value2) values ("+Long.toString(_fileEID)+" , 0 , 'ENTITY_TYPE',"+"'FILE_INFO' , NULL )");
		}
		
		// Copies the listed RUN_INFO tags onto their own entity, renaming some of them.
		// NAMESPACE_SCOPE becomes USECASE with the value equipmentlog.tester. JOB_REVISION becomes
		// SEQUENCE_REFERENCE with a fixed epoch value, so the revision value itself is carried
		// only by the product configuration entity below. Tags not in the list are left for the
		// later inventory steps.
		action = "insert into ritdb1 "
				+ "(entityID, indexID, name, value, value2) "
				+ "Select  r1.entityID ,r1.indexID,"
				+ "case  r1.name when 'NAMESPACE_SCOPE' then 'USECASE' when 'PGM_LOAD_DTTM_UTC' then 'RUN_START_DTTM_UTC' when 'PGM_LOAD_DTTM' then 'RUN_START_DTTM' "
				+ "when 'PGM_UUID' then 'PGM_LOAD_MARKER' when 'LOT_UUID' then 'LOT_START_MARKER' "
				+ "when 'TI_GUID_PGM' then 'ti.GUID_PGM' when 'TI_GUID_LOT' then 'ti.GUID_LOT' "
				+ "when 'TI_GUID_SEG' then 'ti.GUID_SEG' when 'OPERATOR_ID' then 'ti.OPERATOR_ID' "
				+ "when 'JOB_REVISION' then 'SEQUENCE_REFERENCE' else r1.name END  name ,"
				+ "case r1.name when 'NAMESPACE_SCOPE' then 'equipmentlog.tester' when 'JOB_REVISION' then '1970-01-01T00:00:00'  else r1.value  END  value ,"
				+ "r1.value2 "
				+ "from narrow r0 join narrow r1 on r0.entityID = r1.entityID "
				+ "where r0.name = 'ENTITY_TYPE' and r0.value = 'RUN_INFO' "
				+ "and r1.name in ('ENTITY_TYPE','RUN_UUID','NAMESPACE_SCOPE', 'PGM_UUID', 'TI_GUID_PGM','LOT_UUID','TI_GUID_LOT','TI_GUID_SEG', "
				+ "'PGM_LOAD_DTTM_UTC','PGM_LOAD_DTTM','TEST_FACILITY_ID', "
				+ "'TEST_PASS_NAME','PRODUCT_ID','PRODUCT_ID_PREV', 'JOB_REVISION', 'MIN_CONFIGURATION','OPERATOR_ID','LOT_ID','INVENTORY_DATA_POPULATED',"
				+ "'USER_COMMENT','POST_PROC')";
		sqlStatement.executeUpdate(action);
		
		// Only the first HOSTID row is read. Its value is cut at the first hyphen and lowercased,
		// so ABC12-03 gives abc12. Quotes are doubled because the id is spliced into SQL text,
		// here and in the cell inventory insert below.
		results = sqlStatement.executeQuery("select entityID, value from narrow where narrow.name = 'HOSTID'");
		// escaped for use inside SQL string literals
		String cellID = results.getString(2).split("-")[0].toLowerCase().replace("'", "''");
		sqlStatement.executeUpdate("insert into ritdb1 ( entityID, indexID, name, value, value2) values ("+
												Long.toString(results.getLong(1))+" , 0 , 'CELL_ID',"+"'"+cellID+"' , NULL )");
		results.close();
		
		//
		// Handle all RunInfo tags
		//
		action = "insert into ritdb1 "
				+ "(entityID, indexID, name, value, value2)"
				+ "select "+Long.toString(_fileEID)+","
				+ "r1.indexID,"
				+ "case r1.name "
				+ "when 'RITDB_VER' then 'ti.RITDB_VERSION' "
				+ "when 'RITDB_GENERATOR_REVISION' then 'SOURCE_GENERATOR_VERSION' "
				+ "when 'RUN_UUID' then 'FILE_UUID' "
				+ "else r1.name END  name "
				+ ",r1.value,r1.value2 "
				+ "from narrow r0 "
				+ "join narrow r1 on r0.entityID = r1.entityID "
				+ "where r0.name = 'ENTITY_TYPE' and r0.value = 'RUN_INFO' "
				+ "and r1.name in ('RUN_UUID','RITDB_GENERATOR_REVISION', 'RITDB_VER') ";
		sqlStatement.executeUpdate(action);
		
		//
		//Handle all the slot information
		//
		action = "insert into ritdb1 "
				+ "(entityID, indexID, name, value, value2)"
				+ "Select  r1.entityID,r1.indexID,case  when r1.name = 'SERIAL_NUMBER' THEN 'SERIAL_ID' else r1.name end name,"
				+ "case  when r1.value = 'TI_TESTER_CONFIG_INFO' then 'ti.TESTER_CONFIG_INFO' else r1.value end value, "
				+ "r1.value2 from narrow r0 "
				+ "join narrow r1 on r0.entityID = r1.entityID "
				+ "where r0.name = 'ENTITY_TYPE' and (( r0.value in "
				+ "('MODULE','CHANNEL',"
				+ "'CHANNEL_CLASS',"
				+ "'COMPONENT',"
				+ "'PIN_CLASS',"
				+ "'CABLE' ,"
				+ "'DISABLED_SLOT', "
				+ "'DEFECTIVE_SLOT', "
				+ "'UNKNOWN_SLOT' , "
				+ "'TI_TESTER_CONFIG_INFO')"
				
				+ "and r1.name != 'BOARD_ID') or r0.value = 'BOARD') order by r1.sequence";
		sqlStatement.executeUpdate(action);
				
		// Stamps the file entity with the version tag checked at the top of translate, so a second
		// run on this database takes the native path.
		sqlStatement.executeUpdate("insert into ritdb1 ( entityID, indexID, name, value, value2) values ("+
				Long.toString(_fileEID)+" , 0 , 'RITDB_VERSION',"+"'P010' , NULL )"
				+",("+Long.toString(_fileEID)+" , 0 , 'IS_TRANSLATED',"+"'TRUE' , NULL )"
				+",("+Long.toString(_fileEID)+" , 0 , 'RITDB_GENERATOR_NAME',"+"'Translate93K' , NULL )"
				+",("+Long.toString(_fileEID)+" , 0 , 'RITDB_GENERATOR_VERSION',"+"'"+getVersion()+"' , NULL )");
		results.close();
		

		//
		// Handle all hardware resources
		//
		action = "insert into ritdb1 "
				+ "(entityID, indexID, name, value, value2) "
				+ "Select r1.entityID,r1.indexID "
				+ ",case r1.name  when 'HW_GROUP' then 'RESOURCE_TYPE'  when 'HW_INFO_ID' then 'RESOURCE_ID'  when 'DUT_INTERFACE' then 'ti.DUT_INTERFACE' "
				+ " when 'SECTOR' then 'SECTOR_ID'  else r1.name end name "
				+ ",case r1.value when 'HW_INFO' then 'RESOURCE' else r1.value end value,r1.value2 "
				+ "from narrow r0 "
				+ "join narrow r1 on r0.entityID = r1.entityID "
				+ "where r0.name = 'ENTITY_TYPE' and r0.value in ( 'HW_INFO') "
				+ "order by r1.sequence";
		sqlStatement.executeUpdate(action);
		
		//
		// Generate a relationalship handler 
		//
		action = "insert into ritdb1 "
				+ "(entityID, indexID, name, value, value2) "
				+ "select distinct r2.indexID * 14 +"+Long.toString(++entityId)+"+r3.value entityID "
				+ ",case when r1.name in ('HW_INFO_ID','SLOT_NUMBER','SLOT_UNIQUE_ID','BOARD_ID','CHANNEL_ID','MODULE_ID') "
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
				+ "where r0.name = 'ENTITY_TYPE' and r0.value in ( 'PIN' ) "
				+ "and r1.name in ('ENTITY_TYPE','HW_INFO_ID','BOARD_ID','MODULE_ID','SLOT_NUMBER','SLOT_UNIQUE_ID') "
				+ "order by r1.sequence ";
		sqlStatement.executeUpdate(action);	
		// The formula ids can pass the counter, so it is resynced to the largest id now in ritdb1
		// before any more ids are handed out.
		results = sqlStatement.executeQuery("select max(entityID) from ritdb1 ;");
		entityId=results.getLong(1);
		results.close();
	
		//									  
		// Generate a connection handler event 
		//
		action = "insert into ritdb1 "
				+ "(entityID, indexID, name, value, value2) "
				+ "select distinct r0.entityID"
				+ ",case when r1.name in ('HW_INFO_ID','SLOT_NUMBER','SLOT_UNIQUE_ID','BOARD_ID','CHANNEL_ID','MODULE_ID' ,'CONNECTION_ID') "
				+ " then 0 else r1.indexID end indexID "
				+ " ,case r1.name  when 'HW_INFO_ID' then 'RESOURCE_EID' "
				+ " when 'BOARD_ID' then 'BOARD_EID' "
				+ " when 'MODULE_ID' then 'MODULE_EID'" 
				+ " else r1.name end name "
				+ ",case when r1.name = 'HW_INFO_ID' then r2.indexID "
				+ "when r1.name ='ENTITY_TYPE' then 'RESOURCE_CONNECTION' "
				+ "when r1.name ='BOARD_ID' then r1.indexID "
				+ "when r1.name ='MODULE_ID' then r1.indexID "
				+ "else r1.value end value,r1.value2 "
				+ "from narrow r0 "
				+ "join narrow r1 on r0.entityID = r1.entityID "
				+ "left join narrow r2 on r0.entityID = r2.entityID and r2.name= 'HW_INFO_ID' "
				+ "left join narrow r3 on r0.entityID = r3.entityID and r3.name= 'SLOT_NUMBER' "
				+ "where r0.name = 'ENTITY_TYPE' and r0.value in ( 'RESOURCE_CONNECTION' ) "
				+ "and r1.name in ('ENTITY_TYPE','HW_INFO_ID','BOARD_ID','MODULE_ID','SLOT_NUMBER','SLOT_UNIQUE_ID', 'CONNECTION_ID') "
			    + "order by r1.sequence ";
		sqlStatement.executeUpdate(action);	
		
		// Resynced so the inventory entities below get ids above every connection entity.
		results = sqlStatement.executeQuery("select max(entityID) from ritdb1 ;");
		entityId=results.getLong(1);
		results.close();
		eid=1;
		long eidDx=0;
		// The update matches by rowid, so each MODULE_EID row gets its own number even when
		// several share an entity.
		PreparedStatement pState = _sqlConnection.prepareStatement("update ritdb1 set indexID = ? where rowid = ?");
		//
		// renumber the module ids within each entity, starting at 1.
		//
		results = sqlStatement.executeQuery("select rowid, entityID from ritdb1 where name = 'MODULE_EID' order by entityID, rowid");
		while( results.next() ) {
			if ( results.getLong(2) != eidDx ) {
				eid=1;
				eidDx=results.getLong(2);
			}
			pState.setLong(2, results.getLong(1));
			pState.setLong(1,eid++);
			pState.executeUpdate();
		}
		results.close();
		pState.close();
		
		//
		// create resources and build resources information tables for all pin entities.
		//
		action = "insert into ritdb1 "
				+ "(entityID, indexID, name, value, value2) "
				+ "select r1.entityID "
				+ ",case when r1.name in ( 'MODULE_PIN','PIN_CLASS_ID','HW_INFO_ID','CHANNEL_ID') then 0 else r1.indexID end indexID "
				+ " ,case r1.name  when 'HW_INFO_ID' then 'RESOURCE_CONNECTION_EID' "
				+ " when 'PIN_CLASS_ID' then 'PIN_CLASS_EID' "
				+ " when 'CHANNEL_ID' then 'CHANNEL_EID' "
				+ " when 'MODULE_PIN' then 'MODULE_PIN_NUMBER' "
				+ " else r1.name end name "
				+ ",case when r1.name = 'HW_INFO_ID' then (select ritdb1.entityID from ritdb1 where ritdb1.name = "
				+ "'SLOT_UNIQUE_ID' and ritdb1.value = r4.value) when r1.name ='PIN_CLASS_ID' then r1.indexID "
				+ "when r1.name ='CHANNEL_ID' then r1.indexID "
				+ "         else r1.value end value,r1.value2 "
				+ "from narrow r0 "
				+ "join narrow r1 on r0.entityID = r1.entityID "
				+ "join narrow r2 on r0.entityID = r2.entityID and r2.name= 'HW_INFO_ID' "
				+ "join narrow r3 on r0.entityID = r3.entityID and r3.name= 'SLOT_NUMBER' "
				+ "join narrow r4 on r0.entityID = r4.entityID and r4.name= 'SLOT_UNIQUE_ID' "
				+ "where r0.name = 'ENTITY_TYPE' and r0.value in ( 'PIN') "
				+ "and r1.name not in ('BOARD_ID','MODULE_ID','SLOT_NUMBER','SLOT_UNIQUE_ID') "
				+ "order by r1.sequence";
		sqlStatement.executeUpdate(action);	
		
		//
		// Updates information about the cell hardware and assigns a new EID
		//
		entityId=entityId+1;
		// Starts a new CELL_INVENTORY entity built from RUN_INFO tags, renamed to CELL_INVENTORY_
		// fields. CONFIGURATION becomes CELL_INVENTORY_CLASS with the value TESTER.
		long cellInvEid = entityId;
		action = "insert into ritdb1 "
				+ "(entityID, indexID, name, value, value2) "
				+ "select "+Long.toString(cellInvEid)+" entityID  "
				+ ", r1.indexID "
				+ ",case r1.name  when 'TESTER_UNIQUE_ID' then 'CELL_INVENTORY_ID' "
				+ "when 'TESTER_SERIAL_NUMBER' then 'CELL_INVENTORY_SERIAL_ID' "
				+ "when 'HOSTNAME'  then 'CELL_INVENTORY_HOSTNAME' "
				+ "when 'TI_CONFIGURATION'  then 'CELL_INVENTORY_CONFIGURATION' "
				+ "when 'TI_TESTER_TYPE'  then 'CELL_INVENTORY_TYPE' "
				+ "when 'CONFIGURATION'  then 'CELL_INVENTORY_CLASS' "
				+ "when 'TI_CONFIG_STATUS'  then 'ti.CONFIG_STATUS' "
				+ "else r1.name end name "
				+ ",case  when r1.name = 'ENTITY_TYPE' then 'CELL_INVENTORY' "
				+ " when r1.name = 'CONFIGURATION' then 'TESTER' "
				+ " when r1.name = 'HOSTID' then '"+cellID+"' "
				+ "else r1.value end value "
				+ ",r1.value2 "
				+ "from narrow r0 "
				+ "join narrow r1 on r0.entityID = r1.entityID "
				+ "where r0.name = 'ENTITY_TYPE' and r0.value = 'RUN_INFO' "
				+ "and r1.name in ('ENTITY_TYPE', 'CONFIGURATION','TI_CONFIGURATON','TI_CONFIG_STATUS',"
				+ "'TESTER_UNIQUE_ID','TESTER_SERIAL_NUMBER','HOSTNAME', "
				+ " 'TI_TESTER_TYPE' ,"
				+ "'TI_CONFIGURATION') "
				+ "order by r1.sequence ";
		sqlStatement.executeUpdate(action);
		
		//
		// Updates information about the cell configuration and assigns a new EID
		//
		action = "insert into ritdb1 "
				+ "(entityID, indexID, name, value, value2) "
				+ "select "+Long.toString(++entityId)+",r1.indexID, case r1.name "
				+ "when 'JOB_REVISION' then 'JOB_VERSION' "
				+ "else r1.name end name,"
				+ "case r1.name when 'ENTITY_TYPE'  then 'PRODUCT_CELL_CONFIGURATION' else r1.value end value,r1.value2 "
				+ "from narrow r0 "
				+ "join narrow r1 on r0.entityID = r1.entityID "
				+ "where r0.name = 'ENTITY_TYPE' and r0.value = 'RUN_INFO' "
				+ "and r1.name in ('ENTITY_TYPE', 'JOB_NAME','JOB_REVISION') ";
		sqlStatement.executeUpdate(action);
		
		//
		// Updates Hardware information
		//
		action = "insert into ritdb1 "
				+ "(entityID, indexID, name, value, value2) "
				+ "select "+Long.toString(++entityId)+" entityID  "
				+ ",case  r1.name  when 'MAC_ADDRESS' then 1 "
				+ "when 'IP_ADDRESS' then 1  "
				+ "when 'CPU_TYPE' then 1  "
				+ "when 'CPU_SPEED' then 1  "
				+ "when 'CPU_RAM' then 1  "
				+ "when 'CPU_VIRTUAL_MEMORY' then 1  "
				+ "when 'NUM_OF_CPU_CORES' then 1  "
				+ "else r1.indexID end indexID "
				+ ",case r1.name  when 'TESTER_UNIQUE_ID' then 'CELL_INVENTORY_ID' "
				+ "when 'TESTER_SERIAL_NUMBER' then 'CELL_INVENTORY_SERIAL_ID' "
				+ "else r1.name end name "
				+ ",case  when r1.name = 'ENTITY_TYPE' then 'HW_INVENTORY' "
				+ "else r1.value end value "
				+ ",r1.value2 "
				+ "from narrow r0 "
				+ "join narrow r1 on r0.entityID = r1.entityID "
				+ "where r0.name = 'ENTITY_TYPE' and r0.value = 'RUN_INFO' "
				+ "and r1.name in ('ENTITY_TYPE','MAC_ADDRESS','IP_ADDRESS','CPU_TYPE','CPU_SPEED','CPU_RAM' ,"
				+ "'CPU_VIRTUAL_MEMORY','NUM_OF_CPU_CORES') "
				+ "order by r1.sequence ";
		sqlStatement.executeUpdate(action);
		
		//
		// Build the static PC information fields
		//
		
		sqlStatement.executeUpdate("insert into ritdb1 ( entityID, indexID, name, value, value2) values ("+
				Long.toString(entityId)+" , 0 , 'HW_TYPE',"+"'CPU' , NULL )"
				+",("+Long.toString(entityId)+" , 0 , 'HW_CLASS',"+"'PRIMARY_CONTROLLER' , NULL )"
				+",("+Long.toString(entityId)+" , 0 , 'HW_ID',"+"'main_cpu' , NULL )");
		
		//
		// Add software related information.
		//
		long swInvEid = ++entityId;
		sqlStatement.executeUpdate("insert into ritdb1 ( entityID, indexID, name, value, value2) values ("+
				Long.toString(swInvEid)+" , 0 , 'ENTITY_TYPE',"+"'SW_INVENTORY' , NULL )"
				+",("+Long.toString(swInvEid)+" , 0 , 'SW_STATUS',"+"'ACTIVE' , NULL )"
				+",("+Long.toString(swInvEid)+" , 0 , 'SW_TYPE',"+"'CORE' , NULL )"
				+",("+Long.toString(swInvEid)+" , 0 , 'SW_CLASS',"+"'OS' , NULL )"
				+",("+Long.toString(swInvEid)+" , 0 , 'SW_ID',"+"'OS' , NULL )");
		
		action = "insert into ritdb1 "
				+ "(entityID, indexID, name, value, value2) "
				+ "select distinct "+Long.toString(swInvEid)+" entityID "
				+ ", r1.indexID "
				+ ",case r1.name  when 'OS_VERSION'  then 'SW_VERSION'"
				+ "when 'OS_PLATFORM' then 'SW_NAME' "
				+ "else r1.name end name, r1.value, r1.value2 from narrow r0  "
				+ "join narrow r1 on r0.entityID = r1.entityID "
				+ "where r0.name = 'ENTITY_TYPE' and r0.value = 'RUN_INFO' "
				+ "and r1.name in ('OS_VERSION','OS_PLATFORM') "
				+ "order by r1.sequence ";
		sqlStatement.executeUpdate(action);
		
		// Tester software entity; its SW_ID comes from TESTER_EXEC_SW_TYPE rather than from a
		// fixed row.
		swInvEid = ++entityId;
		sqlStatement.executeUpdate("insert into ritdb1 ( entityID, indexID, name, value, value2) values ("+
				Long.toString(swInvEid)+" , 0 , 'ENTITY_TYPE',"+"'SW_INVENTORY' , NULL )"
				+",("+Long.toString(swInvEid)+" , 0 , 'SW_STATUS',"+"'ACTIVE' , NULL )"
				+",("+Long.toString(swInvEid)+" , 0 , 'SW_TYPE',"+"'CORE' , NULL )"
				+",("+Long.toString(swInvEid)+" , 0 , 'SW_CLASS',"+"'TESTER_OS' , NULL )");
		
		action = "insert into ritdb1 "
				+ "(entityID, indexID, name, value, value2) "
				+ "select distinct "+Long.toString(swInvEid)+" entityID "
				+ ", r1.indexID "
				+ ",case r1.name  when 'TESTER_EXEC_SW_VER' then 'SW_VERSION'"
				+ "when 'TESTER_EXEC_SW_TYPE' then 'SW_ID' "
				+ "else r1.name end name, r1.value, r1.value2 from narrow r0  "
				+ "join narrow r1 on r0.entityID = r1.entityID "
				+ "where r0.name = 'ENTITY_TYPE' and r0.value = 'RUN_INFO' "
				+ "and r1.name in ('TESTER_EXEC_SW_TYPE','TESTER_EXEC_SW_VER') "
				+ "order by r1.sequence ";
		sqlStatement.executeUpdate(action);
		
		// Entity with the fixed SW_ID USP, whose version comes from TI_USP_VERSION.
		swInvEid = ++entityId;
		sqlStatement.executeUpdate("insert into ritdb1 ( entityID, indexID, name, value, value2) values ("+
				Long.toString(swInvEid)+" , 0 , 'ENTITY_TYPE',"+"'SW_INVENTORY' , NULL )"
				+",("+Long.toString(swInvEid)+" , 0 , 'SW_STATUS',"+"'ACTIVE' , NULL )"
				+",("+Long.toString(swInvEid)+" , 0 , 'SW_TYPE',"+"'CORE' , NULL )"
				+",("+Long.toString(swInvEid)+" , 0 , 'SW_CLASS',"+"'TESTER_OS' , NULL )"
				+",("+Long.toString(swInvEid)+" , 0 , 'SW_ID',"+"'USP' , NULL )");
		
		action = "insert into ritdb1 "
				+ "(entityID, indexID, name, value, value2) "
				+ "select distinct "+Long.toString(swInvEid)+" entityID "
				+ ", r1.indexID "
				+ ",case r1.name  when 'TI_USP_VERSION' then 'SW_VERSION'"
				+ "else r1.name end name, r1.value, r1.value2 from narrow r0  "
				+ "join narrow r1 on r0.entityID = r1.entityID "
				+ "where r0.name = 'ENTITY_TYPE' and r0.value = 'RUN_INFO' "
				+ "and r1.name in ('TI_USP_VERSION') "
				+ "order by r1.sequence ";
		sqlStatement.executeUpdate(action);
		
		// Product program entity; TEST_PROGRAM supplies its SW_ID.
		swInvEid = ++entityId;
		sqlStatement.executeUpdate("insert into ritdb1 ( entityID, indexID, name, value, value2) values ("+
				Long.toString(swInvEid)+" , 0 , 'ENTITY_TYPE',"+"'SW_INVENTORY' , NULL )"
				+",("+Long.toString(swInvEid)+" , 0 , 'SW_STATUS',"+"'ACTIVE' , NULL )"
				+",("+Long.toString(swInvEid)+" , 0 , 'SW_TYPE',"+"'CORE' , NULL )"
				+",("+Long.toString(swInvEid)+" , 0 , 'SW_CLASS',"+"'PRODUCT_PROGRAM' , NULL )");
		
		action = "insert into ritdb1 "
				+ "(entityID, indexID, name, value, value2) "
				+ "select distinct "+Long.toString(swInvEid)+" entityID "
				+ ", r1.indexID "
				+ ",case r1.name  when 'TEST_PROGRAM' then 'SW_ID'"
				+ "else r1.name end name, r1.value, r1.value2 from narrow r0  "
				+ "join narrow r1 on r0.entityID = r1.entityID "
				+ "where r0.name = 'ENTITY_TYPE' and r0.value = 'RUN_INFO' "
				+ "and r1.name in ('TEST_PROGRAM') "
				+ "order by r1.sequence ";
		sqlStatement.executeUpdate(action);
		
		
		// EMPTY_SLOT entities keep their ids. The hw table maps each HW_INFO_ID value to the
		// HW_INFO entity that owns it. The slot's HW_INFO_ID therefore becomes a RESOURCE_EID
		// pointing at that entity, or NULL when none matches. All rows take the indexID of the
		// entity's ENTITY_TYPE row.
		action = "insert into ritdb1 "
				+ "(entityID, indexID, name, value, value2)"
				+ "with hw as ( select r1.value hwid, r1.entityID as resource_eid "
				+ "from  narrow r0 "
				+ "join narrow r1 on r0.entityID = r1.entityID "
				+ "where r0.name = 'ENTITY_TYPE' and r0.value = 'HW_INFO' "
				+ "and r1.name= 'HW_INFO_ID' )  "
				+ "Select  r1.entityID,r0.indexID,"
				+ "case when r1.name = 'HW_INFO_ID' then 'RESOURCE_EID' else r1.name end name, "
				+ "case when r1.name = 'HW_INFO_ID' then resource_eid else r1.value end value, "
				+ "r1.value2 "
				+ "from narrow r0 "
				+ "join narrow r1 on r0.entityID = r1.entityID "
				+ "left join hw on hwid = r1.value and r1.name = 'HW_INFO_ID' "
				+ "where r0.name = 'ENTITY_TYPE' and r0.value = 'EMPTY_SLOT' "
				+ "order by r1.sequence";
		sqlStatement.executeUpdate(action);
		
		// LICENSE_INFO rows are copied unchanged, except EXPIRATION_DTTM, which the loop below
		// rewrites.
		action = "insert into ritdb1 "
				+ "(entityID, indexID, name, value, value2) "
				+ "select "
				+ " r1.entityID,r1.indexID,r1.name, "
				+ " r1.value,r1.value2 "
				+ "from narrow r0  "
				+ " join narrow r1 on r0.entityID = r1.entityID  "
				+ " where r0.name = 'ENTITY_TYPE' and r0.value = 'LICENSE_INFO' AND r1.name != 'EXPIRATION_DTTM'  "
				+ "order by r1.sequence ";
		sqlStatement.executeUpdate(action);
		
		// Adds a LICENSE_ID row holding the same value as each LICENSE_NAME row.
		action =  "insert into ritdb1 "
				+ "(entityID, indexID, name, value, value2) "
				+ "select "
				+ " r1.entityID,r1.indexID, 'LICENSE_ID',  "
				+ " r1.value,r1.value2 "
				+ "from narrow r0  "
				+ " join narrow r1 on r0.entityID = r1.entityID  "
				+ " where r0.name = 'ENTITY_TYPE' and r0.value = 'LICENSE_INFO' AND r1.name = 'LICENSE_NAME'  "
				+ "order by r1.sequence ";
		sqlStatement.executeUpdate(action);
		
		// One prepared insert is reused for every license row; indexID is always 0 and value2
		// always NULL.
		PreparedStatement lState = _sqlConnection.prepareStatement("insert into ritdb1 "
                     +"(entityID, indexID, name, value, value2) "
                     +"values "
                     +"(?,?,?,?,?) ");
		// Reads every EXPIRATION_DTTM row in narrow, whatever its entity type. A non-empty date
		// gives the normalized date, type TERM, and status EXPIRED or ACTIVE taken from value2. An
		// empty or null date with value2 MISSING gives only status MISSING. Any other row gives
		// ACTIVE and PERM.
		results = sqlStatement.executeQuery("select entityID, name, value, value2 from narrow where name = 'EXPIRATION_DTTM'");
		while( results.next() ) {
			if ( results.getString(3) != null && ! results.getString(3).isEmpty() ) {
				lState.setLong(1, results.getLong(1));
				lState.setLong(2, 0);
				lState.setString(3, "EXPIRATION_DTTM");
				// fixDate needs a 'T' followed by six time digits, unless the value already
				// contains colons.
				lState.setString(4, fixDate(results.getString(3)));
				lState.setNull(5, java.sql.Types.CHAR);
				lState.executeUpdate();
				
				lState.setLong(1, results.getLong(1));
				lState.setLong(2, 0);
				lState.setString(3, "LICENSE_EXP_TYPE");
				lState.setString(4, "TERM");
				lState.setNull(5,  java.sql.Types.CHAR);
				lState.executeUpdate();
				
				lState.setLong(1, results.getLong(1));
				lState.setLong(2, 0);
				lState.setString(3, "LICENSE_STATUS");
				if( results.getString(4) != null && results.getString(4).equalsIgnoreCase("EXPIRED")) lState.setString(4,"EXPIRED");
				else lState.setString(4,"ACTIVE");
				lState.setNull(5,  java.sql.Types.CHAR);
				lState.executeUpdate();
				
			}else if( results.getString(4) != null && results.getString(4).equalsIgnoreCase("MISSING") ){
				lState.setLong(1, results.getLong(1));
				lState.setLong(2, 0);
				lState.setString(3, "LICENSE_STATUS");
				lState.setString(4, "MISSING");
				lState.setNull(5, java.sql.Types.CHAR);
				lState.executeUpdate();
				
			}else {
				lState.setLong(1, results.getLong(1));
				lState.setLong(2, 0);
				lState.setString(3, "LICENSE_STATUS");
				lState.setString(4, "ACTIVE");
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
		
		// Fix the RUN_START_DTTM_UTC format
		
		lState = _sqlConnection.prepareStatement("update ritdb1 set value = ? where name = ?");
		// Rewrites every RUN_START_DTTM_UTC value to the colon form, for example 2020-01-02T054917
		// to 2020-01-02T05:49:17. The update matches by name only, so with several such rows each
		// pass rewrites all of them and the last row's value wins. Any failure here, such as a
		// date fixDate cannot split, is dropped and translation goes on.
		try {
			results = sqlStatement.executeQuery("select name, value from ritdb1 where name='RUN_START_DTTM_UTC'");
			while ( results.next()) {
				lState.setString(2, results.getString(1));
				lState.setString(1, fixDate(results.getString(2)));
				lState.executeUpdate();
			}
			
			results.close();
			lState.close();
		}catch( Exception e){}
		
		
		PreparedStatement uState = _sqlConnection.prepareStatement("update ritdb1 set value = ? where name = 'CONNECTION_ID' and entityID = ?");
		PreparedStatement iState = _sqlConnection.prepareStatement("insert into ritdb1 (entityID, indexID, name, value, value2) "
					            			      + "values (?,?,?,?,?)");
		// Fixes CONNECTION_ID on connection and empty-slot entities. SLOT_UNIQUE_ID wins when
		// present. Otherwise the id is split on '_' and needs at least three parts: "A_B_C"
		// becomes "A_C" when RESOURCE_EID is present, or "TH1_C" when it is absent; a shorter id
		// is kept as it is. An entity with no CONNECTION_ID gets one inserted from SLOT_UNIQUE_ID,
		// which may be NULL.
		String query="select distinct r0.entityID, r2.value, r3.value, r4.value "
				+ "from ritdb1 r0  "
				+ "join ritdb1 r1 on r0.entityID = r1.entityID  "
				+ "left join ritdb1 r2 on r0.entityID = r2.entityID and r2.name= 'RESOURCE_EID' "
				+ "left join ritdb1 r3 on r0.entityID = r3.entityID and r3.name= 'CONNECTION_ID' "
				+ "left join ritdb1 r4 on r0.entityID = r4.entityID and r4.name= 'SLOT_UNIQUE_ID' "
				+ "where r0.name = 'ENTITY_TYPE' and r0.value in('RESOURCE_CONNECTION', 'EMPTY_SLOT')";
		// Updates and inserts are only queued while the rows are read. They run after the whole
		// result has been read, so the query never sees its own changes. On an exception both
		// statements are closed, and queued work not yet executed is dropped.
		try {
			results = sqlStatement.executeQuery(query);
			while( results.next()) {
				if( results.getString(3) != null) {
					String update=null;
					if( results.getString(4) != null) update = results.getString(4);
					else {
						String[] tokens = results.getString(3).split("_");
						if( tokens.length < 3) continue;
                        if( results.getString(2) != null ) update = tokens[0]+"_"+tokens[2];
                        else update = "TH1_"+tokens[2];
					}
					uState.setLong(2,results.getLong(1));
					uState.setString(1, update);
					uState.addBatch();
				}else {
					iState.setLong(1, results.getLong(1));
					iState.setLong(2,0);
					iState.setString(3, "CONNECTION_ID");
					iState.setString(4, results.getString(4));
					iState.setNull(5, java.sql.Types.CHAR);
					iState.addBatch();
				}
			}
			results.close();
			uState.executeBatch();
			uState.close();
			iState.executeBatch();
			iState.close();
		}catch( Exception e) {
			// the statements are closed; results closes with sqlStatement below
			uState.close();
			iState.close();
		}
		
		
		// Unless the model args carry test=true, narrow is dropped and the file is compacted with
		// VACUUM; in test mode narrow is kept alongside ritdb1.
		if(!model.getArgs().containsKey("test") || !model.getArgs().get("test").equals("true")) {
			sqlStatement.executeUpdate("drop table narrow");
			sqlStatement.executeUpdate("VACUUM");
		}
		sqlStatement.close();
		return(true);
	}
	/**
	 * Returns the program UUID, or null if none is found.
	 */
	@Override
	public String getUUID(Connection conn,ModelInterface model) {
		// Looks for PGM_UUID in ritdb1 when that table exists, otherwise for TI_GUID_PGM in
		// narrow. Only the first row counts, and any error gives null.
		ResultSet results;
		String pguid=null;
		try {
			if ( RITdbUtilities.getTableNames(conn).contains("ritdb1") ) {
				results = conn.createStatement().executeQuery("select value from ritdb1 where name='PGM_UUID'");
			}else {
				results = conn.createStatement().executeQuery("select value from narrow where name='TI_GUID_PGM'");
			}
			if ( results.next() ) pguid = results.getString(1);
			results.close();
		}catch (Exception e) {
		}
		return (pguid);
	}
	@Override
	public void updateGuruKeys(HashMap<String, String> guruKeys) {
		
		// A P010 source uses the native key builder and skips everything below.
		if(_ritdbVersion != null ) {
			if (  _ritdbVersion.equalsIgnoreCase("P010") ) {
				updateGuruKeysNative(guruKeys);
				return;
			}
		}
		// Fixed class and format keys; IsChange starts as unknown and is replaced by invalid when
		// _valid is false.
		guruKeys.put("ri.sys.ObjClass","RITdb.equipmentlog.tester");
		guruKeys.put("ri.sys.ObjClassVer", "P010");
		guruKeys.put("ri.sys.ObjFormat", "ritdb");
		guruKeys.put("ri.sys.ObjFormatVer", "1.0");
		guruKeys.put("ti.equip.IsChange", "unknown");
		
		if( ! _valid) {
			guruKeys.put("ti.equip.IsChange", "invalid");
        }
 		
 		// The facility is taken from the portal only when the caller has not supplied one.
 		if(! guruKeys.containsKey("Facility") ) {
 			guruKeys.put("ri.sys.Facility",_portal.getFacility());
 			guruKeys.put("Facility",_portal.getFacility());
 		}
 		guruKeys.put("ri.sys.Translator","ti.ritdbAnalysis.equipmentLogs.Translate93K");
 		guruKeys.put("ri.sys.TranslatorVer",getVersion());
 		
 		try {
 			// One pass over the selected ritdb1 rows. Each name sets its own keys, and a name that
 			// occurs in several rows leaves the last row's value.
 			ResultSet results = _sqlConnection.createStatement().executeQuery("Select r1.name,r1.value, r1.indexID from ritdb1 r1 where r1.name in ( 'CELL_ID','RUN_START_DTTM_UTC','RUN_START_DTTM','PGM_LOAD_MARKER','PRODUCT_ID','TEST_FACILITY_ID' ,'ti.CONFIG_STATUS' , 'CELL_INVENTORY_CONFIGURATION' , 'CELL_SW_VERSION')");
 			while ( results.next() ) {
 				if( results.getString(1).equals("CELL_ID")) {
 					// CELL_ID was already cut at the hyphen and lowercased by translate, so
 					// splitting again leaves such a value unchanged.
 					String systemId = results.getString(2).split("-")[0].toLowerCase();
	 				guruKeys.put("ri.sys.SystemID",systemId);
	 				guruKeys.put("ri.sys.CellID",systemId);
	 				guruKeys.put("TestCell",systemId );
 				}
 				if( results.getString(1).equals("CELL_SW_VERSION")) {
 					// indexID 2 selects the tester OS version and indexID 3 the USP version; other
 					// indexes are ignored.
 					if( results.getInt(3) == 2) guruKeys.put("ti.equip.TesterOsVer",results.getString(2));
 					if( results.getInt(3) == 3) guruKeys.put("ti.equip.UspVer",results.getString(2));
 				}
 				if( results.getString(1).equals("CELL_INVENTORY_CONFIGURATION")) {
 					guruKeys.put("ti.equip.Configuration", results.getString(2));
 				}
 				if( results.getString(1).equals("ti.CONFIG_STATUS")) {
 					guruKeys.put("ti.equip.ConfigStatus", results.getString(2));
 				}
 				if( results.getString(1).equals("PGM_LOAD_MARKER")) {
 					guruKeys.put("Title", results.getString(2));
	 			}
 				if( results.getString(1).equals("PGM_LOAD_MARKER")) {
 					guruKeys.put("ri.sys.Title", results.getString(2));
	 			}
 				if( results.getString(1).equals("PGM_LOAD_MARKER")) {
 					guruKeys.put("ri.sys.PgmLoadMarker", results.getString(2));
	 			}
 				if( results.getString(1).equals("PRODUCT_ID")) {
 					guruKeys.put("ri.mes.DeviceID", results.getString(2));
 				}
 				// Dates pass through fixDate, so both the compact form and the colon form end up
 				// as HH:mm:ss.
 				if( results.getString(1).equals("RUN_START_DTTM_UTC") ) {
 					guruKeys.put("ri.sys.StartTimeUTC", fixDate(results.getString(2)));
 					guruKeys.put("ri.sys.CreationDateUTC", fixDate(results.getString(2)));
 					guruKeys.put("CreationDateUTC", fixDate(results.getString(2)));
 				}
 				if( results.getString(1).equals("RUN_START_DTTM") ) {
 					guruKeys.put("ri.sys.StartTime", fixDate(results.getString(2)));
 					guruKeys.put("ri.sys.CreationDate", fixDate(results.getString(2)));
 					guruKeys.put("Creation", fixDate(results.getString(2)));
 				}
 					
 			}
 			results.close();
 			// The tester type is set only when the caller has not set it; the value comes from the
 			// first CELL_INVENTORY_TYPE row.
 			if(! guruKeys.containsKey("ri.equip.TesterType") ) {
 				results = _sqlConnection.createStatement().executeQuery("select value from ritdb1 where ritdb1.name = 'CELL_INVENTORY_TYPE'");
				guruKeys.put("ri.equip.TesterType",results.getString(1));
				results.close();
			}
 		}catch (SQLException e) {
			_portal.logError(e);
		}
 		// Writes the finished key map back into the database, after any SQL error above has been
 		// logged.
 		RITdbUtilities.insertMetadata(_sqlConnection,guruKeys);
	}
	
	/**
	 * Copies metadata already stored in the database when an entity with the value METADATA
	 * exists. Otherwise it builds the keys from inventory rows, as updateGuruKeys does, but takes
	 * the cell id from CELL_INVENTORY_HOSTNAME and the serial from CELL_INVENTORY_SERIAL_ID.
	 */
	public void updateGuruKeysNative(HashMap<String, String> guruKeys) {
				
		Long metaeid = RITdbUtilities.getLongValForQuery(_sqlConnection,"select entityID from ritdb1 where value = 'METADATA'");
		if ( metaeid == null) {
			guruKeys.put("ri.sys.ObjClass","RITdb.equipmentlog.tester");
			guruKeys.put("ri.sys.ObjClassVer", "P010");
			guruKeys.put("ri.sys.ObjFormat", "ritdb");
			guruKeys.put("ri.sys.ObjFormatVer", "1.0");
			guruKeys.put("ti.equip.IsChange", "unknown");
			
			if( ! _valid) {
				guruKeys.put("ti.equip.IsChange", "invalid");
	        }
	 		
	 		if(! guruKeys.containsKey("Facility") ) {
	 			guruKeys.put("ri.sys.Facility",_portal.getFacility());
	 			guruKeys.put("Facility",_portal.getFacility());
	 		}
	 		
	 		try {
	 			ResultSet results = _sqlConnection.createStatement().executeQuery("Select r1.name,r1.value, r1.indexID from ritdb1 r1 where r1.name in ('CELL_INVENTORY_SERIAL_ID','PGM_LOAD_MARKER', 'CELL_ID','RUN_START_DTTM_UTC','RUN_START_DTTM', 'CELL_INVENTORY_HOSTNAME')");
	 			while ( results.next() ) {
	 				if( results.getString(1).equals("CELL_INVENTORY_HOSTNAME")) {
	 					// The hostname is only lowercased; unlike CELL_ID it is not cut at a
	 					// hyphen.
	 					String systemId = results.getString(2).toLowerCase();
		 				guruKeys.put("ri.sys.SystemID",systemId);
		 				guruKeys.put("ri.sys.CellID",systemId);
		 				guruKeys.put("TestCell",systemId );
	 				}
	 				if( results.getString(1).equals("CELL_INVENTORY_SERIAL_ID")) {
	 					guruKeys.put("ri.hw.Esn", results.getString(2));
	 				}
	 				if( results.getString(1).equals("PGM_LOAD_MARKER")) {
	 					guruKeys.put("ri.sys.PgmLoadMarker", results.getString(2));
		 			}
	 				if( results.getString(1).equals("RUN_START_DTTM_UTC") ) {
	 					guruKeys.put("ri.sys.StartTimeUTC", fixDate(results.getString(2)));
	 					guruKeys.put("ri.sys.CreationDateUTC", fixDate(results.getString(2)));
	 					guruKeys.put("CreationDateUTC", fixDate(results.getString(2)));
	 				}
	 				if( results.getString(1).equals("RUN_START_DTTM") ) {
	 					guruKeys.put("ri.sys.StartTime", fixDate(results.getString(2)));
	 					guruKeys.put("ri.sys.CreationDate", fixDate(results.getString(2)));
	 					guruKeys.put("Creation", fixDate(results.getString(2)));
	 				}
	 					
	 			}
	 			results.close();
	 			if(! guruKeys.containsKey("ri.equip.TesterType") ) {
	 				results = _sqlConnection.createStatement().executeQuery("select value from ritdb1 where ritdb1.name = 'CELL_INVENTORY_TYPE'");
					guruKeys.put("ri.equip.TesterType",results.getString(1));
					results.close();
				}
	 		}catch (SQLException e) {
				_portal.logError(e);
			}
	 		// The title joins the cell id and the UTC creation date with '_', for example
	 		// abc12_2020-01-02T05:49:17; a missing key appears as the text null.
	 		guruKeys.put("Title",guruKeys.get("TestCell")+"_"+guruKeys.get("CreationDateUTC"));
 			guruKeys.put("ri.sys.Title",guruKeys.get("TestCell")+"_"+guruKeys.get("CreationDateUTC"));
		}else {
			// Stored metadata overwrites any key of the same name already in the map; keys it does
			// not contain are kept.
			HashMap<String, String> tmpKeys = RITdbUtilities.getMetadata(_sqlConnection);
			tmpKeys.forEach((k,v)->guruKeys.put(k, v));
		}
	}
	
	/**
	 * Puts colons into a compact time. The part after the first 'T' must start with six digits in
	 * HHmmss order, so 2020-01-02T054917 gives 2020-01-02T05:49:17. A value containing any ':' is
	 * returned as is. A null value, or one without 'T' and six time digits, throws.
	 */
	private static String fixDate( String olddate ) {
		
		String[] tmp;
		if( olddate.contains(":")) {
			return(olddate);
		}else {
			tmp = olddate.split("T");
			return(tmp[0]+"T"+tmp[1].substring(0, 2)+":"+tmp[1].substring(2,4)+":"+tmp[1].substring(4,6));
		}
	}
	
	/**
	 * Leaves a P010 database untouched and reports success.
	 */
	public boolean translateNative(Connection scratchDb, ModelInterface model) throws SQLException {
		return(true);
	}
	
	/**
	 * Prints fixDate results for a compact date and an already formatted one; both print
	 * 2020-01-02T05:49:17.
	 */
	public static void main(String[] args) throws Exception  {
		System.out.println(fixDate("2020-01-02T054917"));
		System.out.println(fixDate("2020-01-02T05:49:17"));
	}
}
