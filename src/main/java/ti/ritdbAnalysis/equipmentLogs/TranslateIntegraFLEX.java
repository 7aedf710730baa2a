/*
 * Converts a scratch database of equipment-log rows (entityID, indexID, name, value, value2) into
 * a new ritdb1 table, then builds the metadata key map for that output. translate renames the
 * incoming ritdb1 table to narrow, reads a few run-level values, and creates an empty ritdb1. It
 * then copies each entity type from narrow into ritdb1 with renamed names and values, and adds new
 * entities for resource connections, cell, hardware and software inventory, license fields and
 * connection IDs. New entity IDs come from a local counter that starts at the input's highest
 * entity ID. updateGuruKeys reads the translated rows through the connection and portal that
 * translate stores in fields, so translate must run first on the same instance.
 */
package ti.ritdbAnalysis.equipmentLogs;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;

import ritdbReflector.TranslatorInterface;

import rtalk.models.ModelInterface;
import rtalk.portal.RtalkAppPortalInterface;
import rtalk.ritdb.RITdbUtilities;
import rtalk.ritdb.RitdbEvent;

public class TranslateIntegraFLEX implements TranslatorInterface{
	/** The script interface */
	RtalkAppPortalInterface _portal;
	/**
	 * Set by translate and reused by updateGuruKeys, which has no connection parameter of its own.
	 */
	private Connection _sqlConnection;
	/**
	 * Entity ID of the FILE_INFO entity. It stays 0 when narrow has no FILE_INFO row, and
	 * translate then allocates one.
	 */
	private long _fileEID = 0L;
	/**
	 * Starts true. When false, updateGuruKeys reports ti.equip.IsChange as invalid instead of
	 * unknown.
	 */
	private boolean _valid = true;


	/** Version control */
	public String getVersion(){
		// The same string is written into the output as RITDB_GENERATOR_VERSION and into the
		// metadata as ri.sys.TranslatorVer, so both follow any change here.
		return "210106";
	}

	
	/**
	 * Translate this file.
	 * 
	 * @param scratchDb A SQL jdbc connection for the temporary RITdb database.
	 * @param model The model providing the portal and arguments.
	 * @return True after a successful translation.
	 */
	public boolean translate(Connection scratchDb, ModelInterface model)throws SQLException  {
		// Both fields are kept for updateGuruKeys, which runs after this method and reads the
		// translated table through them.
		_sqlConnection = scratchDb;
		_portal = model.getPortal();
		// Timing is printed only while this flag is true. Each logTime call returns the new
		// reference time, so every printout covers only the step since the previous one.
		boolean logtime = false;
		Statement sqlStatement = _sqlConnection.createStatement();	
		String type = null;
		long time = 0;
		
		if(logtime){time = System.nanoTime();}

		// The input arrives as ritdb1. Renaming it frees that name for the output table created
		// below, and every later read of source rows goes to narrow. If ritdb1 is absent, narrow
		// must already exist or the next query fails.
		if( RITdbUtilities.getTableNames(_sqlConnection).contains("ritdb1") ){
			sqlStatement.executeUpdate("alter table ritdb1 rename to narrow");
		}
		if(logtime){time = logTime("trans renamed ", time);}
		ResultSet results = sqlStatement.executeQuery("select value from narrow where name = 'RITDB_VERSION'");
		if(results.next()){
			type = results.getString(1);
		}
		results.close();
		
		// NAMESPACE_VERSION is read only when there is no RITDB_VERSION row or its value is null.
		if(type == null ){
			results = sqlStatement.executeQuery("select value from narrow where name = 'NAMESPACE_VERSION'");
			if(results.next()){
				type = results.getString(1);
			}
			results.close();
		}	
		// Highest input entity ID. New entities take pre-incremented values of it, so they sit
		// above every copied input ID. For example, a maximum of 500 gives a new file entity the
		// ID 501.
		results = sqlStatement.executeQuery("select max(entityID) from narrow ");
		long entityId = results.getLong(1);
		results.close();
		// If narrow already has a FILE_INFO entity, its ID is reused. When several rows match, the
		// first one returned wins.
		results = sqlStatement.executeQuery("select entityID from narrow where value = 'FILE_INFO'");
		if(results.next())_fileEID = results.getLong(1);
		results.close();
		String startDate = null;
		results = sqlStatement.executeQuery("select value from narrow where name = 'RUN_DTTM_UTC'");
		if(results.next()){
			startDate = results.getString(1);
		}
		results.close();
		
		// The output table. The AUTOINCREMENT sequence records insertion order, and the inserts
		// below are grouped to keep related rows together.
		sqlStatement.executeUpdate(""
			+"create table if not exists ritdb1 "
			+"(sequence INTEGER PRIMARY KEY AUTOINCREMENT,"
			+"entityID INTEGER,"
			+"indexID INTEGER,"
			+"name TEXT,"
			+"value NONE,"
			+"value2 TEXT"
			+");"
		);

		// The run start time is parsed as UTC with the given pattern and multiplied by 1000 before
		// it is passed to setStartSequence, along with the output connection and portal.
		long startMs = RitdbEvent.eventTimeOfPattern(startDate, "UTC", "yyyy-MM-dd'T'HH:mm:ss");
		RITdbUtilities.setStartSequence(startMs*1000, _sqlConnection, _portal);
		if(logtime){time = logTime("trans got start values ", time);}
        StringBuilder action = new StringBuilder();
		
        // add in the file info
        if(_fileEID == 0){
        	// Without an input FILE_INFO entity, only an ENTITY_TYPE row is written here. The
        	// file-info copy further down then adds only the run's FILE_UUID, moved onto this ID.
        	_fileEID = ++entityId;
        	sqlStatement.executeUpdate( ""
        		+"insert into ritdb1 "
        		+"( entityID, indexID, name, value, value2) "
        		+"values ("
        		+Long.toString(_fileEID)
        		+" , 0 , 'ENTITY_TYPE',"
        		+"'FILE_INFO' , NULL )"
        	);
        } 
        if(logtime){time = logTime("trans add fileID ", time);}
        // insert run info
        action = new StringBuilder();
        // Copies only the listed RUN_INFO names, renaming several of them. NAMESPACE_SCOPE and
        // JOB_REVISION also get constant values. The other RUN_INFO fields, such as host, OS and
        // CPU data, are spread over the inventory entities built later.
        action.append(""
			+"insert into ritdb1 (entityID, indexID, name, value, value2) "
			+"Select r1.entityID "
			+",r1.indexID,"
			+"case  r1.name "
			+"when 'NAMESPACE_SCOPE' then 'USECASE' "
			+"when 'PGM_LOAD_DTTM_UTC' then 'RUN_START_DTTM_UTC' "
			+"when 'PGM_LOAD_DTTM' then 'RUN_START_DTTM' "
			+"when 'PGM_UUID' then 'PGM_LOAD_MARKER' "
			+"when 'LOT_UUID' then 'LOT_START_MARKER' "
			+"when 'TI_GUID_PGM' then 'ti.GUID_PGM' "
			+"when 'TI_GUID_LOT' then 'ti.GUID_LOT' "
			+"when 'TI_GUID_SEG' then 'ti.GUID_SEG' "
			+"when 'OPERATOR_ID' then 'ti.OPERATOR_ID' "
			+"when 'JOB_REVISION' then 'SEQUENCE_REFERENCE' "
			+"else r1.name END "
			+" name "
			+",case r1.name "
			+"when 'NAMESPACE_SCOPE' then 'equipmentlog.tester' "
			+"when 'JOB_REVISION' then '1970-01-01T00:00:00' "
			+" else r1.value "
			+" END "
			+" value "
			+",r1.value2 "
			+"from narrow r0 "
			+"join narrow r1 on r0.entityID = r1.entityID "
			+"where r0.name = 'ENTITY_TYPE' and r0.value = 'RUN_INFO' "
			+"and r1.name in ('ENTITY_TYPE','RUN_UUID','NAMESPACE_SCOPE', 'PGM_UUID', 'TI_GUID_PGM',"
			+"'LOT_UUID','TI_GUID_LOT','TI_GUID_SEG', 'PGM_LOAD_DTTM_UTC','PGM_LOAD_DTTM',"
			+"'TEST_FACILITY_ID', 'TEST_PASS_NAME','JOB_REVISION','PRODUCT_ID','PRODUCT_ID_PREV', "
			+"'MIN_CONFIGURATION','LOT_ID','USER_COMMENT','POST_PROC')"
		);

        sqlStatement.executeUpdate(action.toString());

        if(logtime){time = logTime("trans run info ", time);}
		// The cell ID is the HOSTID value up to its first hyphen, in lower case. For example,
		// "ABC12-TH3" gives "abc12". A value with no hyphen is kept whole, only lower-cased.
		results = sqlStatement.executeQuery("select sequence, entityID, value from narrow where narrow.name = 'HOSTID'");
		//get cell ID
		String cellID = results.getString(3).split("-")[0].toLowerCase();
		
        // CELL_ID goes onto the entity that holds HOSTID. Single quotes are doubled so the SQL
        // literal stays well formed.
        sqlStatement.executeUpdate( ""
        	+"insert into ritdb1 "
        	+"( entityID, indexID, name, value, value2) "
        	+"values ("
        	+Long.toString(results.getLong(2))
        	+" , 0 , 'CELL_ID',"
        	+"'"+cellID.replace("'", "''")+"'"
        	+" , NULL )"
        );
		results.close();
		
        if(logtime){time = logTime("trans cellid ", time);}
		action = new StringBuilder();
        // CHANNEL_CLASS entities are copied before the other hardware types, so their rows get the
        // lower sequence numbers. A value of TI_TESTER_CONFIG_INFO is changed to
        // ti.TESTER_CONFIG_INFO whatever the row's name.
        action.append(""
			+"insert into ritdb1 (entityID, indexID, name, value, value2) "
			+"Select r1.entityID,r1.indexID, "
			+"case  r1.name "
			+"when 'SERIAL_NUMBER' then 'SERIAL_ID' "
			+" when 'PIN_CLASS' then 'PIN_CLASS_NAME' "
			+" when 'CHANNEL_CLASS' then 'CHANNEL_DESCRIPTION' "
        	+"else r1.name end "
			+"name, "
			+" case  when r1.value = 'TI_TESTER_CONFIG_INFO' then 'ti.TESTER_CONFIG_INFO' "
	    	+"else r1.value end value, "
			+"r1.value2 "
			+"from narrow r0 "
			+"join narrow r1 on r0.entityID = r1.entityID "
			+"where r0.name = 'ENTITY_TYPE' and r0.value in ( 'CHANNEL_CLASS') "
			+"order by r1.sequence"
		);
        sqlStatement.executeUpdate(action.toString());

        action = new StringBuilder();
        // Uses the same name and value mapping as the channel-class copy for the remaining
        // hardware and slot entity types, and keeps their source row order.
        action.append(""
			+"insert into ritdb1 (entityID, indexID, name, value, value2) "
			+"Select r1.entityID,r1.indexID, "
			+"case  r1.name "
			+"when 'SERIAL_NUMBER' then 'SERIAL_ID' "
			+" when 'PIN_CLASS' then 'PIN_CLASS_NAME' "
			+" when 'CHANNEL_CLASS' then 'CHANNEL_DESCRIPTION' "
        	+"else r1.name end "
			+"name, "
			+" case  when r1.value = 'TI_TESTER_CONFIG_INFO' then 'ti.TESTER_CONFIG_INFO' "
	    	+"else r1.value end value, "
			+"r1.value2 "
			+"from narrow r0 "
			+"join narrow r1 on r0.entityID = r1.entityID "
			+"where r0.name = 'ENTITY_TYPE' and r0.value in ( 'BOARD','MODULE','CHANNEL','COMPONENT','PIN_CLASS','CABLE' "
			+",'DISABLED_SLOT', 'DEFECTIVE_SLOT', 'UNKNOWN_SLOT' ) "
			+"order by r1.sequence"
		);
        sqlStatement.executeUpdate(action.toString());
        if(logtime){time = logTime("trans copy ", time);}
        action = new StringBuilder();
        // The first branch copies FILE_INFO rows, renaming the source-file and version names and
        // forcing IS_TRANSLATED to TRUE. The UNION ALL branch moves the run's FILE_UUID rows onto
        // _fileEID, so that value ends up under the file entity.
        action.append(""
			+"insert into ritdb1 (entityID, indexID, name, value, value2) "
			+"Select entityID,indexID,name,value,value2 "
			+"from   "
			+"(select r1.entityID ,r1.indexID,case  "
			+"r1.name "
			+"when 'RITDB_VERSION' then 'ti.RITDB_VERSION' "
			+"when 'SOURCE_FILE' then 'SOURCE_FILE_PATH' "
			+"when 'SOURCE_FILE_DTTM_UTC' then 'SOURCE_FILE_DATE' "
			+"when 'SOURCE_FILE_CONTENT' then 'SOURCE_FILE_RAW' "
			+"else r1.name END  name ,  "
			+"case r1.name "
			+"when 'IS_TRANSLATED' then 'TRUE' "
	        +"else r1.value end value ,r1.value2 "
			+"from narrow r0 "
			+"join narrow r1 on r0.entityID = r1.entityID "
			+"where r0.name = 'ENTITY_TYPE' and r0.value = 'FILE_INFO' order by r1.sequence)  "
			+"UNION ALL "
			+"select case when r1.name = 'FILE_UUID' then "
			+Long.toString(_fileEID)
			+" else r1.entityID end entityID"
			+",r1.indexID,r1.name,r1.value,r1.value2 "
			+"from narrow r0 "
			+"join narrow r1 on r0.entityID = r1.entityID "
			+"where r0.name = 'ENTITY_TYPE' and r0.value = 'RUN_INFO' "
			+"and r1.name in ('FILE_UUID') "
		);
        sqlStatement.executeUpdate(action.toString());
        if(logtime){time = logTime("trans fileinfo ", time);}
        
		// Affects only CUSTOM_PREFIX rows already copied from FILE_INFO. It must run after that
		// copy.
		sqlStatement.executeUpdate("update ritdb1 set indexID = 1 , value = 'ti.' where name = 'CUSTOM_PREFIX'");
        if(logtime){time = logTime("trans custom prefix ", time);}

        // The input's own RITDB_VERSION was renamed to ti.RITDB_VERSION in the file-info copy, so
        // this fixed RITDB_VERSION row does not clash with it on the file entity.
        sqlStatement.executeUpdate( ""
        	+"insert into ritdb1 "
        	+"( entityID, indexID, name, value, value2) "
        	+"values ("
        	+Long.toString(_fileEID)
        	+" , 0 , 'RITDB_VERSION',"
        	+"'P010' , NULL )"
        	+",("
        	+Long.toString(_fileEID)
        	+" , 0 , 'RITDB_GENERATOR_NAME',"
        	+"'TranslateIntegraFLEX' , NULL )"
        	+",("
        	+Long.toString(_fileEID)
        	+" , 0 , 'RITDB_GENERATOR_VERSION',"
        	+"'"+getVersion()+"' , NULL )"
        	
        	
        );

        action = new StringBuilder();
        // Copies HW_INFO entities under their own IDs, with hardware names mapped to resource
        // names and the ENTITY_TYPE value HW_INFO becoming RESOURCE.
        action.append(""
			+"insert into ritdb1 (entityID, indexID, name, value, value2) "
			+"Select r1.entityID,r1.indexID "
			+",case "
			+"r1.name  "
			+"when 'HW_GROUP' then 'ti.HW_GROUP' "
			+" when 'HW_INFO_ID' then 'RESOURCE_ID' "
			+" when 'BACKPLANE_TYPE' then 'RESOURCE_TYPE' "
			+" when 'BACKPLANE_PCB_REV' then 'PCB_REV' "
			+" when 'BACKPLANE_PART_NUMBER' then 'PART_NUMBER' "
			+" when 'BACKPLANE_ASSEMBLY_REV' then 'ASSEMBLY_REV' "
			+" when 'BACKPLANE_SERIAL_ID' then 'SERIAL_ID' "
			+" when 'DUT_INTERFACE' then 'ti.DUT_INTERFACE' "
			+" when 'SECTOR' then 'SECTOR_ID' "
        	+"else r1.name end "
			+"name "
			+",case r1.value "
			+"when 'HW_INFO' then 'RESOURCE' "
			+"else r1.value "
			+"end "
			+"value"
			+",r1.value2 "
			+"from narrow r0 "
			+"join narrow r1 on r0.entityID = r1.entityID "
			+"where r0.name = 'ENTITY_TYPE' and r0.value in ( 'HW_INFO') "
			+"order by r1.sequence"
		);
        sqlStatement.executeUpdate(action.toString());
        if(logtime){time = logTime("trans hw info ", time);}
		action = new StringBuilder();
        // Each resource connection gets entityID = (++entityId) + the rank of its HW_INFO_ID index
        // and SLOT_NUMBER pair, so each pair has its own ID. For example, with base 501 the first
        // pair gets 502. DISTINCT merges PIN and RESOURCE_CONNECTION rows that produce the same ID,
        // name and value.
        action.append(( "insert into ritdb1 (entityID, indexID, name, value, value2) "
			+"select distinct dense_rank() over (order by r2.indexID, r3.value)+"
			+Long.toString(++entityId)
			+" entityID "
			+",case when r1.name in ('HW_INFO_ID','SLOT_NUMBER','SLOT_UNIQUE_ID','BOARD_ID','CHANNEL_ID','MODULE_ID') "
			+" then 0 else r1.indexID end indexID "
			+" ,case r1.name  when 'HW_INFO_ID' then 'RESOURCE_EID' "
			+" when 'BOARD_ID' then 'BOARD_EID' "
			+" when 'MODULE_ID' then 'MODULE_EID' "
			+" else r1.name end name "
			+",case when r1.name = 'HW_INFO_ID' then r2.indexID "
			+"when r1.name ='ENTITY_TYPE' then 'RESOURCE_CONNECTION' "
			+"when r1.name ='BOARD_ID' then r1.indexID "
			+"when r1.name ='MODULE_ID' then r1.indexID "
			+"else r1.value end value,r1.value2 "
			+"from narrow r0 "
			+"join narrow r1 on r0.entityID = r1.entityID "
			+"join narrow r2 on r0.entityID = r2.entityID and r2.name= 'HW_INFO_ID' "
			+"join narrow r3 on r0.entityID = r3.entityID and r3.name= 'SLOT_NUMBER' "
			+"where r0.name = 'ENTITY_TYPE' and r0.value in ( 'PIN', 'RESOURCE_CONNECTION') "
			+"and r1.name in ('ENTITY_TYPE','HW_INFO_ID','BOARD_ID','MODULE_ID','SLOT_NUMBER','SLOT_UNIQUE_ID') "
			+"order by r1.sequence "
        ));
        // ID-like rows get indexID 0. RESOURCE_EID takes the HW_INFO_ID row's indexID, and
        // BOARD_EID and MODULE_EID take their own row's indexID rather than the value. The inner
        // joins drop any PIN or RESOURCE_CONNECTION entity that lacks a HW_INFO_ID or SLOT_NUMBER
        // row.
        sqlStatement.executeUpdate(action.toString());
		
        // The resource connection IDs run past the counter, so the counter is reset from the
        // output. For example, if the highest output ID is now 505, the next new entity gets 506.
        results = sqlStatement.executeQuery("select max(entityID) from ritdb1 ;");
        entityId = results.getLong(1);
		results.close();
        if(logtime){time = logTime("trans resource conn ", time);}
        
        // index MODULES: number the MODULE_EID rows of each entity starting at 1
        long newIndex=1;
        long currentEID=0L;
        PreparedStatement pState = _sqlConnection.prepareStatement("update ritdb1 set indexID = ? where rowid = ?");
        // Rows are ordered by entity and then by insertion order. The index restarts at 1 whenever
        // the entity changes, so an entity with three MODULE_EID rows gets 1, 2 and 3, and the
        // next entity starts again at 1. Starting currentEID at 0 relies on no entity having ID 0.
        results = sqlStatement.executeQuery("select rowid, entityID from ritdb1 where name = 'MODULE_EID' order by entityID, rowid");
        while(results.next()){ 
        	if(results.getLong(2) != currentEID) {
        		newIndex = 1;
        		currentEID = results.getLong(2);
        	}
   	       	pState.setLong(2, results.getLong(1));
   	       	pState.setLong(1, newIndex++); 
   	       	pState.executeUpdate();
        }
		results.close();
		pState.close();
        if(logtime){time = logTime("trans modules ", time);}

        
		// insert pins
        
		action = new StringBuilder();
        // PIN entities keep their input IDs. HW_INFO_ID becomes RESOURCE_CONNECTION_EID, found by
        // matching the pin's SLOT_UNIQUE_ID against the resource connection rows already in
        // ritdb1, so this must run after that insert. A pin with no match gets a NULL value, and a
        // pin lacking any of the three joined rows is skipped.
        action.append(( "insert into ritdb1 (entityID, indexID, name, value, value2) "
			+"select "
			+"r1.entityID "
			+",case when r1.name in ('PIN_CLASS_ID', 'HW_INFO_ID', 'MODULE_PIN_NUMBER', 'BOARD_PIN_NUMBER')"
			+" then 0 "
			+" when r1.name = 'CHANNEL_ID' then 1 "
			+" else r1.indexID end indexID "
			+" ,case r1.name "
			+" when 'HW_INFO_ID' then 'RESOURCE_CONNECTION_EID' "
			+" when 'PIN_CLASS_ID' then 'PIN_CLASS_EID' "
			+" when 'CHANNEL_ID' then 'CHANNEL_EID' "
			+" else r1.name end name "
			+",case when r1.name = 'HW_INFO_ID' then"
			+" (select ritdb1.entityID from ritdb1 where ritdb1.name = 'SLOT_UNIQUE_ID' and ritdb1.value = r4.value) "
			+" when r1.name ='PIN_CLASS_ID' then r1.indexID "
			+" when r1.name ='CHANNEL_ID' then r1.indexID "
			+"          else r1.value end value,r1.value2  "
			+"from narrow r0 "
			+"join narrow r1 on r0.entityID = r1.entityID "
			+"join narrow r2 on r0.entityID = r2.entityID and r2.name= 'HW_INFO_ID' "
			+"join narrow r3 on r0.entityID = r3.entityID and r3.name= 'SLOT_NUMBER' "
			+"join narrow r4 on r0.entityID = r4.entityID and r4.name= 'SLOT_UNIQUE_ID' "
			+"where r0.name = 'ENTITY_TYPE' and r0.value in ( 'PIN') "
			+"and r1.name not in ('BOARD_ID','MODULE_ID','SLOT_NUMBER','SLOT_UNIQUE_ID') "
			+"order by r1.sequence"
        ));
        sqlStatement.executeUpdate(action.toString());
        if(logtime){time = logTime("trans pins ", time);}
        // add cell inventory
        
		long cellInvEid = ++entityId;
        action = new StringBuilder();
        action.append(( "insert into ritdb1 (entityID, indexID, name, value, value2) "
			+"select " + Long.toString(cellInvEid) + " entityID "
			+ " , r1.indexID "
			+",case r1.name "
			+" when 'TESTER_UNIQUE_ID' then 'CELL_INVENTORY_ID' "
			+"when 'TESTER_SERIAL_NUMBER' then 'CELL_INVENTORY_SERIAL_ID' "
			+"when 'HOSTNAME'  then 'CELL_INVENTORY_HOSTNAME' "
			+"when 'TI_CONFIGURATION'  then 'CELL_INVENTORY_CONFIGURATION' "
			+"when 'TI_TESTER_TYPE'  then 'CELL_INVENTORY_TYPE' "
			+"when 'CONFIGURATION'  then 'CELL_INVENTORY_CLASS' "
			+"when 'HOSTID'  then 'CELL_INVENTORY_NAME' "
			+"when 'TI_CONFIG_STATUS'  then 'ti.CONFIG_STATUS' "
			+"else r1.name end name "
			+",case "
			+" when r1.name = 'ENTITY_TYPE' then 'CELL_INVENTORY' "
			+" when r1.name = 'CONFIGURATION' then 'TESTER' "
			+" when r1.name = 'HOSTID' then '"+cellID.replace("'", "''")+"' "
	        +"else r1.value end value "
			+",r1.value2 "
			+"from narrow r0 "
			+"join narrow r1 on r0.entityID = r1.entityID "
			+"where r0.name = 'ENTITY_TYPE' and r0.value = 'RUN_INFO' "
			+"and r1.name in ('ENTITY_TYPE', 'CONFIGURATION','TI_CONFIGURATON','TI_CONFIG_STATUS','TESTER_UNIQUE_ID','TESTER_SERIAL_NUMBER','HOSTNAME', "
			+" 'TI_TESTER_TYPE' , 'HOSTID' ,"
			+"'TI_CONFIGURATION') "
			+"order by r1.sequence "
		));
        sqlStatement.executeUpdate(action.toString());

        action = new StringBuilder();
        // The hardware inventory gets the next ID. Since the name filter never contains 'foo',
        // every copied CPU and network row gets indexID 1.
        action.append(( "insert into ritdb1 (entityID, indexID, name, value, value2) "
			+"select " + Long.toString(++entityId) + " entityID "
			+",case " 
			+" when r1.name  in('foo') then r1.indexID "
			+"else 1 end indexID "
			+",case r1.name "
			+" when 'TESTER_UNIQUE_ID' then 'CELL_INVENTORY_ID' "
			+"when 'TESTER_SERIAL_NUMBER' then 'CELL_INVENTORY_SERIAL_ID' "
			+"when 'OS_VERSION'  then 'SW_VERSION' "
			+"when 'OS_PLATFORM' then 'SW_NAME' "
			+"else r1.name end name "
			+",case "
			+" when r1.name = 'ENTITY_TYPE' then 'HW_INVENTORY' "
	        +"else r1.value end value "
			+",r1.value2 "
			+"from narrow r0 "
			+"join narrow r1 on r0.entityID = r1.entityID "
			+"where r0.name = 'ENTITY_TYPE' and r0.value = 'RUN_INFO' "
			+"and r1.name in ('ENTITY_TYPE','MAC_ADDRESS','IP_ADDRESS','CPU_TYPE','CPU_SPEED','CPU_RAM' ,"
			+"'CPU_VIRTUAL_MEMORY','NUM_OF_CPU_CORES') "
			+"order by r1.sequence "
		));
        sqlStatement.executeUpdate(action.toString());
        //update hw inv
        sqlStatement.executeUpdate( "insert into ritdb1 ( entityID, indexID, name, value, value2) "
        		+"values ("
        		+ Long.toString(entityId)
        		+" , 0 , 'HW_TYPE',"
        		+"'CPU' , NULL )"
        		+",("
        		+ Long.toString(entityId)
        		+" , 0 , 'HW_CLASS',"
        		+"'PRIMARY_CONTROLLER' , NULL )"
        		+",("
        		+ Long.toString(entityId)
        		+" , 0 , 'HW_ID',"
        		+"'main_cpu' , NULL )"
        	);
        
		// The first of four software inventory entities, for the OS. Each one gets fixed status,
		// type and class rows, followed by selected RUN_INFO values copied onto the same ID.
		long swInvEid = ++entityId;


		sqlStatement.executeUpdate( 
				"insert into ritdb1 ( entityID, indexID, name, value, value2) "
				+"values ("
				+ Long.toString(swInvEid)
				+" , 0 , 'ENTITY_TYPE',"
				+"'SW_INVENTORY' , NULL )"
				+",("
				+ Long.toString(swInvEid)
				+" , 0 , 'SW_STATUS',"
				+"'ACTIVE' , NULL )"
				+",("
				+ Long.toString(swInvEid)
				+" , 0 , 'SW_TYPE',"
				+"'CORE' , NULL )"
				+",("
				+ Long.toString(swInvEid)
				+" , 0 , 'SW_CLASS',"
				+"'OS' , NULL )"
				+",("
				+ Long.toString(swInvEid)
				+" , 0 , 'SW_ID',"
				+"'OS' , NULL )"
		);			
		action = new StringBuilder();
		// DISTINCT drops RUN_INFO rows that come out identical after the entity ID is replaced,
		// for example the same OS row repeated across run entities.
		action.append(
			"insert into ritdb1 (entityID, indexID, name, value, value2) "
			+"select distinct "
			+ Long.toString(swInvEid)
			+" entityID "
			+ " , r1.indexID "
			+",case r1.name "
			+" when 'OS_VERSION'  then 'SW_VERSION'"
			+"when 'OS_PLATFORM' then 'SW_NAME' "
			+"else r1.name end name, r1.value, r1.value2 from narrow r0  " // entityID placeholder is SW_INVENTORY
			+"join narrow r1 on r0.entityID = r1.entityID "
			+"where r0.name = 'ENTITY_TYPE' and r0.value = 'RUN_INFO' "
			+"and r1.name in ('OS_VERSION','OS_PLATFORM') "
			+"order by r1.sequence "
		);
        sqlStatement.executeUpdate(action.toString());
        
        //machine info
		swInvEid = ++entityId;
		sqlStatement.executeUpdate( 
				"insert into ritdb1 ( entityID, indexID, name, value, value2) "
				+"values ("
				+ Long.toString(swInvEid)
				+" , 0 , 'ENTITY_TYPE',"
				+"'SW_INVENTORY' , NULL )"
				+",("
				+ Long.toString(swInvEid)
				+" , 0 , 'SW_STATUS',"
				+"'ACTIVE' , NULL )"
				+",("
				+ Long.toString(swInvEid)
				+" , 0 , 'SW_TYPE',"
				+"'CORE' , NULL )"
				+",("
				+ Long.toString(swInvEid)
				+" , 0 , 'SW_CLASS',"
				+"'TESTER_OS' , NULL )"
		);			
		action = new StringBuilder();
		action.append(""
			+"insert into ritdb1 (entityID, indexID, name, value, value2) "
			+"select distinct "
			+ Long.toString(swInvEid)
			+" entityID "
			+ " , r1.indexID "
			+",case r1.name "
			+" when 'TESTER_EXEC_SW_VER' then 'SW_VERSION'"
			+"when 'TESTER_EXEC_SW_TYPE' then 'SW_ID' "
			+"else r1.name end name, r1.value, r1.value2 from narrow r0  " // entityID placeholder is SW_INVENTORY
			+"join narrow r1 on r0.entityID = r1.entityID "
			+"where r0.name = 'ENTITY_TYPE' and r0.value = 'RUN_INFO' "
			+"and r1.name in ('TESTER_EXEC_SW_TYPE','TESTER_EXEC_SW_VER') "
			+"order by r1.sequence "
		);
        sqlStatement.executeUpdate(action.toString());
        
        //USP info
		swInvEid = ++entityId;
		sqlStatement.executeUpdate( 
				"insert into ritdb1 ( entityID, indexID, name, value, value2) "
				+"values ("
				+ Long.toString(swInvEid)
				+" , 0 , 'ENTITY_TYPE',"
				+"'SW_INVENTORY' , NULL )"
				+",("
				+ Long.toString(swInvEid)
				+" , 0 , 'SW_STATUS',"
				+"'ACTIVE' , NULL )"
				+",("
				+ Long.toString(swInvEid)
				+" , 0 , 'SW_TYPE',"
				+"'CORE' , NULL )"
				+",("
				+ Long.toString(swInvEid)
				+" , 0 , 'SW_CLASS',"
				+"'TESTER_OS' , NULL )"
				+",("
				+ Long.toString(swInvEid)
				+" , 0 , 'SW_ID',"
				+"'USP' , NULL )"
		);			
		action = new StringBuilder();
		action.append(""
			+"insert into ritdb1 (entityID, indexID, name, value, value2) "
			+"select distinct "
			+ Long.toString(swInvEid)
			+" entityID "
			+ " , r1.indexID "
			+",case r1.name "
			+" when 'TI_USP_VERSION' then 'SW_VERSION'"
			+"else r1.name end name, r1.value, r1.value2 from narrow r0  " // entityID placeholder is SW_INVENTORY
			+"join narrow r1 on r0.entityID = r1.entityID "
			+"where r0.name = 'ENTITY_TYPE' and r0.value = 'RUN_INFO' "
			+"and r1.name in ('TI_USP_VERSION') "
			+"order by r1.sequence "
		);
        sqlStatement.executeUpdate(action.toString());
        
        //product program info
		swInvEid = ++entityId;
		sqlStatement.executeUpdate( 
				"insert into ritdb1 ( entityID, indexID, name, value, value2) "
				+"values ("
				+ Long.toString(swInvEid)
				+" , 0 , 'ENTITY_TYPE',"
				+"'SW_INVENTORY' , NULL )"
				+",("
				+ Long.toString(swInvEid)
				+" , 0 , 'SW_STATUS',"
				+"'ACTIVE' , NULL )"
				+",("
				+ Long.toString(swInvEid)
				+" , 0 , 'SW_TYPE',"
				+"'CORE' , NULL )"
				+",("
				+ Long.toString(swInvEid)
				+" , 0 , 'SW_CLASS',"
				+"'PRODUCT_PROGRAM' , NULL )"
		);			
		action = new StringBuilder();
		action.append(""
			+"insert into ritdb1 (entityID, indexID, name, value, value2) "
			+"select distinct "
			+ Long.toString(swInvEid)
			+" entityID "
			+ " , r1.indexID "
			+",case r1.name "
			+" when 'TEST_PROGRAM' then 'SW_ID'"
			+"else r1.name end name, r1.value, r1.value2 from narrow r0  " // entityID placeholder is SW_INVENTORY
			+"join narrow r1 on r0.entityID = r1.entityID "
			+"where r0.name = 'ENTITY_TYPE' and r0.value = 'RUN_INFO' "
			+"and r1.name in ('TEST_PROGRAM') "
			+"order by r1.sequence "
		);
        sqlStatement.executeUpdate(action.toString());

        if(logtime){time = logTime("trans more cell ", time);}
		action = new StringBuilder();
        // The CTE maps each HW_INFO_ID value to the ID of its HW_INFO entity, and an EMPTY_SLOT's
        // HW_INFO_ID row becomes RESOURCE_EID pointing at that entity. Because of the left join,
        // other rows pass through unchanged and an unmatched ID gives NULL. If two HW_INFO
        // entities share an ID value, the row is duplicated.
        action.append(""
			+"insert into ritdb1 (entityID, indexID, name, value, value2) "
			+"with hw as "
			+"( "
			+"select r1.value hwid, r1.entityID as resource_eid "
			+"from  "
			+"narrow r0 "
			+"join narrow r1 on r0.entityID = r1.entityID "
			+"where r0.name = 'ENTITY_TYPE' and r0.value = 'HW_INFO' and r1.name= 'HW_INFO_ID' "
			+") "
			+"Select r1.entityID "
			+",r1.indexID "
			+",case when r1.name = 'HW_INFO_ID' then 'RESOURCE_EID' else r1.name end name "
			+", case when r1.name = 'HW_INFO_ID' then resource_eid else r1.value end value, r1.value2 "
			+"from narrow r0 "
			+"join narrow r1 on r0.entityID = r1.entityID "
			+"left join hw on hwid = r1.value and r1.name = 'HW_INFO_ID' "
			+"where r0.name = 'ENTITY_TYPE' and r0.value = 'EMPTY_SLOT' "
			+"order by r1.sequence"
		);
        sqlStatement.executeUpdate(action.toString());
        if(logtime){time = logTime("trans empties ", time);}
        action = new StringBuilder();
        // EXPIRATION_DTTM is excluded here because the loop below rebuilds it together with the
        // status rows.
        action.append(""
			+"insert into ritdb1 (entityID, indexID, name, value, value2) "
			+ " select  r1.entityID,r1.indexID,r1.name, "
			+" r1.value,r1.value2 from narrow r0 "
			+ "  join narrow r1 on r0.entityID = r1.entityID "
			+ "  where r0.name = 'ENTITY_TYPE' and r0.value = 'LICENSE_INFO' AND r1.name != 'EXPIRATION_DTTM' "
			+ " order by r1.sequence "
        );
        sqlStatement.executeUpdate(action.toString());
        if(logtime){time = logTime("trans lic ", time);}
        PreparedStatement lState = _sqlConnection.prepareStatement("insert into ritdb1 (entityID, indexID, name, value, value2) values (?,?,?,?,?) ");
		// Reads every EXPIRATION_DTTM row, not only those on LICENSE_INFO entities. An empty value
		// with value2 MISSING gives only LICENSE_STATUS=MISSING. Any other empty value gives
		// ACTIVE and PERM. A dated value is kept and gets TERM, plus EXPIRED when value2 is
		// EXPIRED (in any case) and ACTIVE otherwise.
		results = sqlStatement.executeQuery("select entityID, name, value, value2 from narrow where name = 'EXPIRATION_DTTM'");
        while (results.next()){
            if(results.getString(3) == null || results.getString(3).isEmpty()) {
            	if(results.getString(4) != null && results.getString(4).equalsIgnoreCase("MISSING")) {
        	        lState.setLong(1, results.getLong(1)); 
        	        lState.setLong(2, 0); 
        	        lState.setString(3, "LICENSE_STATUS");
        	        lState.setString(4, "MISSING");
        	        lState.setNull(5, Types.CHAR);
        	        lState.executeUpdate();
            	}else {
        	        lState.setLong(1, results.getLong(1)); 
        	        lState.setLong(2, 0); 
        	        lState.setString(3, "LICENSE_STATUS");
        	        lState.setString(4, "ACTIVE");
        	        lState.setNull(5, Types.CHAR);
        	        lState.executeUpdate();
                    lState.setLong(1, results.getLong(1)); 
                    lState.setLong(2, 0); 
                    lState.setString(3, "LICENSE_EXP_TYPE");
                    lState.setString(4, "PERM");
                    lState.setNull(5, Types.CHAR);
                    lState.executeUpdate(); 
            		
            	}
        	} else {
                // add license expiration fields
                lState.setLong(1, results.getLong(1)); 
                lState.setLong(2, 0); 
                lState.setString(3, "EXPIRATION_DTTM");
                lState.setString(4, results.getString(3));
                lState.setNull(5, Types.CHAR);
                lState.executeUpdate(); 
                lState.setLong(1, results.getLong(1)); 
                lState.setLong(2, 0); 
                lState.setString(3, "LICENSE_EXP_TYPE");
                lState.setString(4, "TERM");
                lState.setNull(5, Types.CHAR);
                lState.executeUpdate(); 
                //add status
                lState.setLong(1, results.getLong(1)); 
                lState.setLong(2, 0); 
                lState.setString(3, "LICENSE_STATUS");
                if(results.getString(4) != null && results.getString(4).equalsIgnoreCase("EXPIRED")){
                    lState.setString(4, "EXPIRED");
                }else{
                    lState.setString(4, "ACTIVE");
                }
                lState.setNull(5, Types.CHAR);
                lState.executeUpdate(); 
        	}
        }
        lState.close();
		results.close();
        if(logtime){time = logTime("trans lic2 ", time);}
		

        // add CONNECTION_ID entries for resource connections and empty slots
		PreparedStatement iState = _sqlConnection.prepareStatement("insert into ritdb1 (entityID, indexID, name, value, value2) values (?,?,?,?,?)");
        // Adds one CONNECTION_ID row per RESOURCE_CONNECTION or EMPTY_SLOT entity, holding that
        // entity's SLOT_UNIQUE_ID value, or NULL when it has none. DISTINCT collapses the
        // duplicates produced by the self-join on each entity's rows.
        String query = "select distinct r0.entityID, r2.value, r3.value, r4.value "
        		+"from ritdb1 r0 join ritdb1 r1 on r0.entityID = r1.entityID "
        		+"left join ritdb1 r2 on r0.entityID = r2.entityID and r2.name= 'RESOURCE_EID' "
        		+"left join ritdb1 r3 on r0.entityID = r3.entityID and r3.name= 'CONNECTION_ID' "
        		+"left join ritdb1 r4 on r0.entityID = r4.entityID and r4.name= 'SLOT_UNIQUE_ID' "
        		+"where r0.name = 'ENTITY_TYPE' and r0.value in('RESOURCE_CONNECTION', 'EMPTY_SLOT') ";
        // Any exception in this step is caught and ignored, so the method still reaches the
        // cleanup and returns true.
        try {
            results = sqlStatement.executeQuery(query);
            while (results.next()){
                iState.setLong(1, results.getLong(1)); 
                iState.setLong(2, 0); 
                iState.setString(3, "CONNECTION_ID");
                iState.setString(4, results.getString(4));
                iState.setNull(5, Types.CHAR);
                iState.addBatch();
            }
            results.close();
            iState.executeBatch();
            iState.close();
        } catch (Exception e) { }
        // clean up
        if(!model.getArgs().containsKey("test") || !model.getArgs().get("test").equals("true")){
        	sqlStatement.executeUpdate("drop table narrow");
        	sqlStatement.executeUpdate("VACUUM");
        }
    	sqlStatement.close();
        if(logtime){ time = logTime("trans done ", time);}
       
		// Reached only on completion. A SQL failure outside the connection-ID block propagates as
		// SQLException instead.
		return true;
	}
	
	
	/**
	 * Get the UUID/GUID for this file.
	 * 
	 * @param conn A SQL jdbc connection for the temporary RITdb database.
	 * @param model The model in use.
	 * @return The ID for this file.
	 */
	public String getUUID(Connection conn, ModelInterface model){
		// Reads PGM_UUID when a ritdb1 table exists, otherwise TI_GUID_PGM from narrow, and
		// returns the first value found. Returns null when no row matches or any exception occurs.
		String pguid = null;
		try {
			ResultSet results;
			if(RITdbUtilities.getTableNames(conn).contains("ritdb1")){
				results = conn.createStatement().executeQuery("select value from ritdb1 where name='PGM_UUID'");
			} else {
				results = conn.createStatement().executeQuery("select value from narrow where name='TI_GUID_PGM'");
			}
			if(results.next()){
				pguid = results.getString(1);
			}
			results.close();
		} catch (Exception e) { }
		return pguid;
	}

	
	/**
	 * Add any translator specific keys to the guruKeys HashMap.
	 * 
	 * @param guruKeys The HashMap to add to.
	 */
	public void updateGuruKeys(HashMap<String, String> guruKeys){
		// add default keys
		guruKeys.put("ri.sys.ObjClass",  "RITdb.equipmentlog.tester");
		// Fixed class and format keys. The class version matches the RITDB_VERSION row written by
		// translate.
		guruKeys.put("ri.sys.ObjClassVer", "P010");
		guruKeys.put("ri.sys.ObjFormat",  "ritdb");
		guruKeys.put("ri.sys.ObjFormatVer", "1.0");
		guruKeys.put("ti.equip.IsChange", "unknown");
		if(!_valid){
			guruKeys.put("ti.equip.IsChange", "invalid");
		}
		
		// add custom meta keys
		if(!guruKeys.containsKey("Facility")) {
			guruKeys.put("ri.sys.Facility", _portal.getFacility());
			guruKeys.put("Facility", _portal.getFacility());
		}
		// add translator keys
		guruKeys.put("ri.sys.Translator",  "ti.ritdbAnalysis.equipmentLogs.TranslateIntegraFLEX");
		guruKeys.put("ri.sys.TranslatorVer", getVersion());

		// read key values from the translated data
		try{
			
			// Row order is not fixed, so when a name appears more than once, the last row read
			// sets the key.
			ResultSet results = _sqlConnection.createStatement().executeQuery(
					"Select r1.name,r1.value, r1.indexID from ritdb1 r1 where "
					+"r1.name in ( 'CELL_ID','RUN_START_DTTM_UTC','RUN_START_DTTM','PGM_LOAD_MARKER','PRODUCT_ID' "
					+",'TEST_FACILITY_ID' "
					+",'ti.CONFIG_STATUS' "
					+", 'CELL_INVENTORY_CONFIGURATION' "
					+", 'CELL_SW_VERSION' "
					+")");
			while(results.next()){
				if(results.getString(1).equals("CELL_ID")){
					// Uses the same rule as the cell ID in translate: text before the first
					// hyphen, in lower case.
					String systemId = results.getString(2).split("-")[0].toLowerCase();
					guruKeys.put("ri.sys.SystemID", systemId);
					guruKeys.put("TestCell", systemId);
				}
				if(results.getString(1).equals("CELL_SW_VERSION")){
					// The indexID picks the key: 2 sets the tester OS version and 3 sets the USP
					// version. Other indexes are ignored.
					if(results.getInt(3) == 2)
						guruKeys.put("ri.equip.TesterOsVer", results.getString(2));
					if(results.getInt(3) == 3)
						guruKeys.put("ti.equip.UspVer", results.getString(2));
				}
				if(results.getString(1).equals("CELL_INVENTORY_CONFIGURATION")){
					guruKeys.put("ti.equip.Configuration", results.getString(2));
				}
				
				if(results.getString(1).equals("ti.CONFIG_STATUS")){
					guruKeys.put("ti.equip.ConfigStatus", results.getString(2));
				}
				
				if(results.getString(1).equals("PGM_LOAD_MARKER")){
					guruKeys.put("Title", results.getString(2));}
				if(results.getString(1).equals("PGM_LOAD_MARKER")){
					guruKeys.put("ri.sys.Title", results.getString(2));}
				if(results.getString(1).equals("PGM_LOAD_MARKER")){
						guruKeys.put("ri.sys.PgmLoadMarker", results.getString(2));}
				if(results.getString(1).equals("PRODUCT_ID")){
						guruKeys.put("ri.mes.DeviceID", results.getString(2));}
				if(results.getString(1).equals("RUN_START_DTTM_UTC")){
					guruKeys.put("ri.sys.StartTimeUTC", results.getString(2));
					guruKeys.put("ri.sys.CreationDateUTC", results.getString(2));
					guruKeys.put("CreationDateUTC", results.getString(2));
				}
				if(results.getString(1).equals("RUN_START_DTTM")){
					guruKeys.put("ri.sys.StartTime", results.getString(2));
					guruKeys.put("ri.sys.CreationDate", results.getString(2));
					guruKeys.put("Creation", results.getString(2));
				}
			}
			results.close();
			// The tester type is read from the translated CELL_INVENTORY_TYPE row only if the
			// caller has not already set it.
			if(!guruKeys.containsKey("ri.equip.TesterType")){
				results =  _sqlConnection.createStatement().executeQuery( "select value from ritdb1 where ritdb1.name = 'CELL_INVENTORY_TYPE'");
				guruKeys.put("ri.equip.TesterType", results.getString(1));
				results.close();
			}
		}catch (SQLException e1){
			// SQL errors are printed and logged through the portal, and the method continues, so
			// the map is written with whatever keys were gathered.
			e1.printStackTrace();
			_portal.logError(e1);
		}
		// The whole map, including keys supplied by the caller, is written into the translated
		// database.
		RITdbUtilities.insertMetadata(_sqlConnection, guruKeys);
	}
	
	/**
	 * Prints the time since startTime in milliseconds (nanoseconds × 1e-6) and returns the current
	 * time, which becomes the start of the next measurement.
	 */
	private long logTime(String text, long startTime){
		long ctime = System.nanoTime();
		System.out.println(text + ((ctime - startTime)*1e-6) + " mS");
		return ctime;
	}
}
