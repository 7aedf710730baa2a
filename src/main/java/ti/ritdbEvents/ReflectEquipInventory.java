/*
 * Receives equipment-log messages that carry a SQLite RITdb file, writes the file to a temporary
 * file, rewrites its rows into a new ritdb1 table with renamed keys and fresh entity IDs, and
 * sends the converted file back toward the Guru along with identification attributes.
 * modelReceiveSmFromCell passes matching messages to updateAndArchive. That method rejects a
 * program-load marker the Guru already holds, then calls translate and then getGuruKeys. The steps
 * share the _dbFile and _sqlConnection fields. translate must run before getGuruKeys, because
 * getGuruKeys queries the renamed keys, and getGuruKeys closes the connection before the file
 * bytes are copied into the reply.
 */
package ti.ritdbEvents;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;

import rtalk.models.BaseModel;
import rtalk.models.ModelInterface;
import rtalk.portal.RtalkAppPortal;
import rtalk.ritdb.RITdbUtilities;
import rtalk.sm.SmCborBuffer;
import rtalk.sm.SystemMessage;
import rtalk.util.GuruObject;
import rtalk.util.GuruUtilities;

/**
 * Portal model for equipment logs; most BaseModel hooks below are empty, and the work happens in
 * the receive path.
 */
public class ReflectEquipInventory    extends BaseModel {
	/**
	 * Replaced in the constructor by the caller's initial argument map; the empty map only exists
	 * until then.
	 */
	HashMap<String, String> _genPara = new HashMap<String, String>();
	RtalkAppPortal _portal;
	/**
	 * Temporary database for the message being handled; it is set in updateAndArchive and deleted
	 * on each return path that follows the SQLite open.
	 */
	File _dbFile;
	/**
	 * Opened in updateAndArchive, reassigned by translate to its argument, and closed by
	 * getGuruKeys.
	 */
	private Connection _sqlConnection;
	/**
	 * Entity ID of the FILE_INFO entity in the log; 0 means no such entity was found, and
	 * translate then creates one.
	 */
	long _fileEID = 0;

	
	/**
	 * Keeps only the portal and the argument map; the SystemMessage parameter is not stored.
	 */
	public ReflectEquipInventory(RtalkAppPortal portal, SystemMessage sm, HashMap<String, String> initialArgs) {
			_portal = portal;
			_genPara  = initialArgs;
	}
	
	
	/**
	 * This is the primary communications put into the portal to get an update
	 * from the cell. The reply is returned (modified). Return true if there is
	 * something worth saving and updating in the Guru.
	 */
	public boolean updateAndArchive(SystemMessage input, SystemMessage reply,
			HashMap<String, String> guruKeys) {

		// OPEN INPUT FILE
		FileOutputStream dout = null;
		try {
			// A new randomly named file in the default temp directory is made for each message, so
			// one message cannot overwrite another's file by name.
			_dbFile = File.createTempFile("equipLogTmp",".ritdb");
			dout = new FileOutputStream(_dbFile);
			// The message's next byte item is written unchanged and becomes the SQLite database
			// file.
			dout.write(input.nextBytes());
		} catch (Exception e) {
			e.printStackTrace();
			_portal.logError(e);
		} finally { // Make sure we always close DOUT
			// If the FileOutputStream constructor threw, dout is still null; the resulting
			// exception from close is swallowed by the empty catch.
			try {
				dout.close();
			} catch (Exception e) {
			}
		}
		// Reaching here with a null file means createTempFile itself failed, so there is nothing
		// to open.
		if (_dbFile == null) // Exception on create
			return false;


		RITdbUtilities.sqliteConnected();

		// OPEN _dbFile as SQL database
		String pguid=null;
		try {
			String connectTo = "jdbc:sqlite:" + _dbFile;
			_sqlConnection = DriverManager.getConnection(connectTo);
			// Files with a ritdb1 table keep the program GUID under PGM_UUID; otherwise it is read
			// from the narrow table under TI_GUID_PGM. pguid stays null when neither row exists.
			ResultSet results;
			// cover version 0 case and version 1
			if (RITdbUtilities.getTableNames(_sqlConnection).contains("ritdb1"))
				results = _sqlConnection.createStatement().executeQuery("select value from ritdb1 where name='PGM_UUID'");
			else
				results = _sqlConnection.createStatement().executeQuery("select value from narrow where name='TI_GUID_PGM'");
			// Only the first matching row is used.
			if (results.next()) 
				pguid=results.getString(1);
			results.close();
		} catch (Exception e) {
			_portal.logError(e);
			// The connection is closed before the file is deleted so SQLite no longer holds it
			// open.
			try { if (_sqlConnection != null) _sqlConnection.close(); } catch (Exception e2) { }
			_dbFile.delete();
			return false;
		}

		
		// Check against duplicates:
		HashMap<String, String> tMap = new HashMap<String, String>();          
		// The Guru is searched by the program GUID read above; a load marker already on record
		// means this log was archived before.
		tMap.put("ri.sys.PgmLoadMarker", pguid);
		GuruObject test = GuruUtilities.guruObjectKeys(tMap, _portal); 
		
		// No existing object with this marker, so the log is new and gets translated.
		if(test.isNull())  {
			_portal.logVerbose("updating equipmentLog" + pguid);
			Long transStart=System.currentTimeMillis(); 
			try {
				// translate rewrites the temporary database in place through the open connection.
				translate(_sqlConnection);
				_portal.logVerbose("translation time (ms) = " + (System.currentTimeMillis() - transStart));
			} catch (Exception e) {
				_portal.logError(e);
				e.printStackTrace();
				_dbFile.delete();
				return false;
			}	
		

			//We need to get the identification keys
			getGuruKeys(guruKeys);
			
			// The reply keeps the input's topic extension, and the payload is an "OS" map whose
			// "attributes" entry holds the keys. The database bytes are appended after the map is
			// ended, so a reader finds the attributes first.
			reply.setTopicExtension(input.getTopicExtension());
			reply.getPayload().startOmap("OS");
			reply.getPayload().put("attributes");
			reply.add(guruKeys);
			reply.getPayload().end();

			// Copy database into output SM
			InputStream din = null;
			try {
				// Closing before reading lets SQLite finish with the file before its bytes are
				// taken.
				_sqlConnection.close();
				int flen = (int) _dbFile.length();
				din = new FileInputStream(_dbFile);
				byte[] bytes = new byte[flen];
				// A single read fills the buffer; a short count is only printed, and the
				// full-length buffer is sent anyway.
				int cnt = din.read(bytes);
				if (cnt != flen)
					System.out.println("Warning: read " + cnt
							+ " bytes but expected " + flen);
				reply._payload.put(bytes);
				_dbFile.delete();
			} catch (Exception e) {
				_portal.logError(e);
				_dbFile.delete();
				return false;
			} finally {
				try {
					din.close();
				} catch (Exception e) {
				}
			}
			// True tells modelReceiveSmFromCell that the reply is worth sending.
			return true;
			
		} else {
			// Duplicate branch: the error is logged with the sender, then the connection is
			// closed, the file is deleted and false means no reply goes out.
			_portal.logError("Reflecting duplicate PGM_GUID " + pguid + " from " + input.getSource());
		
		try {
			_sqlConnection.close();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		
		_dbFile.delete();
		return false;
		}	
	}
	

	/**
	 * Fills the caller's map and returns that same map. It first adds fixed class, format and
	 * translator values, then adds attributes read from the translated ritdb1 table. It therefore
	 * only finds data after translate has renamed keys such as CELL_ID and PGM_LOAD_MARKER, and it
	 * closes the shared connection when done.
	 */
	public HashMap<String, String> getGuruKeys(HashMap<String, String> guruKeys) {  
		
		
		//Identification key attributes
		
			guruKeys.put("ri.sys.ObjClass", "RITdb.equipmentlog.tester");
			guruKeys.put("ri.sys.ObjClassVer", "P010");
			guruKeys.put("ri.sys.ObjFormat", "ritdb");
			guruKeys.put("ri.sys.ObjFormatVer", "1.0");
			guruKeys.put("ti.equip.IsChange", "unknown"); 
		
		//ensure the facility is included in the state object
		if(!guruKeys.containsKey("Facility")) {
			guruKeys.put("ri.sys.Facility", 	_portal.getFacility());
			guruKeys.put("Facility", 	_portal.getFacility());
		}
		guruKeys.put("ri.sys.Translator", "ti.ritdbEvents.ReflectEquipInventory");
		guruKeys.put("ri.sys.TranslatorVer",  "2");

		
		//Attributes that describe the tester

		try {
			// One query picks up all attribute rows; a later row with the same name overwrites
			// keys set by an earlier one.
			ResultSet results = _sqlConnection.createStatement().executeQuery("Select r1.name,r1.value, r1.indexID from ritdb1 r1 where r1.name in ( 'CELL_ID','RUN_START_DTTM_UTC','RUN_START_DTTM','PGM_LOAD_MARKER','PRODUCT_ID','TEST_FACILITY_ID' ,'ti.CONFIG_STATUS' , 'CELL_INVENTORY_CONFIGURATION' , 'CELL_SW_VERSION')");
			String systemId;
			while (results.next()) {
				if (results.getString(1).equals("CELL_ID")) {
					// The cell name is the text before the first hyphen, in lowercase: "ABC12-03"
					// gives "abc12", and a value without a hyphen is kept whole.
					systemId = results.getString(2).split("-")[0].toLowerCase();
					guruKeys.put("ri.sys.SystemID", systemId);
					guruKeys.put("TestCell", systemId);
					guruKeys.put("ri.sys.Owner", systemId);
					guruKeys.put("ri.sys.Creator", systemId);
				}
				if (results.getString(1).equals("CELL_SW_VERSION")) {
					// Several rows share the name CELL_SW_VERSION, and translate tells them apart
					// by indexID: index 2 comes from TESTER_EXEC_SW_VER and index 3 from
					// TI_USP_VERSION. Indexes 1 (OS) and 4 (diagnostics) are ignored here.
					if (results.getInt(3) == 2)guruKeys.put("ritdb.equip.TesterOsVer", results.getString(2));
					if (results.getInt(3) == 3)guruKeys.put("ti.equip.UspVer", results.getString(2));
				}
				if (results.getString(1).equals("CELL_INVENTORY_CONFIGURATION")) {
					guruKeys.put("ti.equip.Configuration", results.getString(2));
				}
				
				if (results.getString(1).equals("ti.CONFIG_STATUS")) {
					guruKeys.put("ti.equip.ConfigStatus", results.getString(2));
				}
				if (results.getString(1).equals("PGM_LOAD_MARKER")) {
					// The program-load marker fills three keys: Title, ri.sys.Title and
					// ri.sys.PgmLoadMarker.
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
				if (results.getString(1).equals("RUN_START_DTTM_UTC")) {
					// The UTC start time doubles as the creation date under three keys; the local
					// start time below is handled the same way.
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
			results.close();
			// TesterType is only looked up when not already present.
			if(guruKeys.containsKey("ri.equip.TesterType")) {
				// Do not waste time searching for the values.
			} else {
				// read the tester type from the equipment log.
				results = _sqlConnection.createStatement().executeQuery("select value from ritdb1 where ritdb1.name = 'CELL_INVENTORY_TYPE'");
				// The tester type is read only when the caller has not already supplied
				// ri.equip.TesterType.
				guruKeys.put("ri.equip.TesterType", results.getString(1));
				results.close();
			}
			// close the database so it can be copied
			_sqlConnection.close();
		}  catch (SQLException e1) {
			// On SQL failure the error is logged, and the map is returned with whatever was filled
			// before the failure.
			e1.printStackTrace();
			_portal.logError(e1);
		}
		return guruKeys;
	}


/**
 * Converts the log into the ritdb1 layout. The source rows sit in a table called narrow; an older
 * file's ritdb1 table is renamed to narrow first. A fresh ritdb1 is then built block by block from
 * narrow, after which narrow is dropped and the file is compacted. An SQLException from any step
 * leaves the database partly converted, and the caller discards it.
 */
public void translate(Connection scratchDb) throws SQLException {
	
		_sqlConnection = scratchDb;
		// The FILE_INFO entity is looked up fresh for each file, so a previous file's value cannot
		// carry over.
		_fileEID = 0;
		Statement sqlStatement = _sqlConnection.createStatement();
		String sql = null;
		
		ResultSet results;
		String type = null;

	
		/*
		 * update the file format to support internal translators retrieve values
		 * from TI floor equipment logs
		 */
		if (RITdbUtilities.getTableNames(_sqlConnection).contains("ritdb1")) { // cover version 0 case
			sql = "alter table ritdb1 rename to narrow";
			sqlStatement.executeUpdate(sql);
		}
		// RITDB_VERSION is tried first, with NAMESPACE_VERSION as the fallback.
		sql = "select value from narrow where name = 'RITDB_VERSION'";
		results = (sqlStatement.executeQuery(sql));
		if (results.next()) type = results.getString(1);
		results.close();
		if (type == null) {
			sql = "select value from narrow where name = 'NAMESPACE_VERSION'";
			results = (sqlStatement.executeQuery(sql));
			if (results.next()) type = results.getString(1);
			results.close();
		}

		
		/*
		 * Determine the last used sequence, entity and indexIDs to make sure the
		 * new IDs are unique.
		 */
		sql = "select max(entityID) from narrow ";
		results = sqlStatement.executeQuery(sql);
		// entityId and maxSeq start at the highest entity ID and sequence in the source, and new
		// rows take pre-incremented values above them. For example, a maximum entityID of 40 makes
		// a created FILE_INFO entity 41.
		long entityId = results.getLong(1);
		results.close();

		sql = "select entityID from narrow where value = 'FILE_INFO'";
		results = sqlStatement.executeQuery(sql);
		if (results.next()) _fileEID = results.getLong(1);	
		results.close();
		
		sql = "select max(sequence) from narrow ";
		results = sqlStatement.executeQuery(sql);
		long maxSeq = results.getLong(1);
		results.close();


		
		// The value column is declared NONE, so numbers and text keep their own types when copied.
		sql = "create table if not exists ritdb1 (sequence INTEGER ,entityID INTEGER,indexID INTEGER,name TEXT,value NONE,value2 TEXT);";
		sqlStatement.executeUpdate(sql);

		// When the log has no FILE_INFO entity, one is created with the next entity ID and
		// sequence, so the file-level rows below have an owner.
		if (_fileEID == 0) {
			//nothing to copy from file
			//create similar information from the run
			_fileEID = ++entityId;
			sql = "insert into ritdb1 (sequence, entityID, indexID, name, value, value2) values (" +
					Long.toString(++maxSeq) + "," + Long.toString(_fileEID) + " , 0 , 'ENTITY_TYPE'," + "'FILE_INFO' , NULL )";
			sqlStatement.executeUpdate(sql);
		}		
		// move over good data from the RUN_INFO block with a consistent TI namespace
		// note version 0 and 1 use PGM_UUID and LOT_UUID any version 2 uses TI_GUID_PGM and TI_GUID_LOT:
		sql = "insert into ritdb1 "
				+ "Select r1.sequence, r1.entityID ,r1.indexID,"
				+ "case  r1.name when 'NAMESPACE_SCOPE' then 'USECASE' "
				+ "when 'PGM_LOAD_DTTM_UTC' then 'RUN_START_DTTM_UTC' "
				+ "when 'PGM_LOAD_DTTM' then 'RUN_START_DTTM' "
                + "when 'PGM_UUID' then 'PGM_LOAD_MARKER' " 
                + "when 'LOT_UUID' then 'LOT_START_MARKER' "
                + "when 'TI_GUID_PGM' then 'ti.GUID_PGM' "
                + "when 'TI_GUID_LOT' then 'ti.GUID_LOT' "
                + "when 'TI_GUID_SEG' then 'ti.GUID_SEG' "
                + "else r1.name END  name "
				+ ",case when r1.name = 'NAMESPACE_SCOPE' then 'equipmentlog.tester'  else r1.value  END  value "
				+ ",r1.value2 from narrow r0 "
				+ "join narrow r1 on r0.entityID = r1.entityID where r0.name = "
				+ "'ENTITY_TYPE' and r0.value = 'RUN_INFO' and "
				+ "r1.name in ('ENTITY_TYPE','RUN_UUID','NAMESPACE_SCOPE', 'PGM_UUID', 'TI_GUID_PGM','LOT_UUID','TI_GUID_LOT','TI_GUID_SEG', 'PGM_LOAD_DTTM_UTC',"
				+ "'PGM_LOAD_DTTM','TEST_FACILITY_ID', 'TEST_PASS_NAME'," + "'JOB_NAME','JOB_REVISION','PRODUCT_ID','PRODUCT_ID_PREV', 'MIN_CONFIGURATION'," + "'OPERATOR_ID','LOT_ID','INVENTORY_DATA_POPULATED','USER_COMMENT','POST_PROC')";
		// The chosen RUN_INFO rows stay in their entity with RITdb-style names. NAMESPACE_SCOPE
		// becomes USECASE with the value equipmentlog.tester, and both the old PGM_UUID and the
		// newer TI_GUID_* keys are mapped.
		sqlStatement.executeUpdate(sql);

		sql = "select sequence, entityID, value from narrow where narrow.name = 'HOSTID'";
		results = sqlStatement.executeQuery(sql);
		// The first HOSTID row gives the cell ID, shortened like "ABC12-03" to "abc12". It is
		// stored as CELL_ID with that row's own sequence and entity, and the value is bound as a
		// parameter.
		String cellID = results.getString(3).split("-")[0].toLowerCase();
		sql = "insert into ritdb1 (sequence, entityID, indexID, name, value, value2) values (" + Long.toString(results.getLong(1)) + "," + Long.toString(results.getLong(2)) + " , 0 , 'CELL_ID', ? , NULL )";
		PreparedStatement cellState = _sqlConnection.prepareStatement(sql);
		cellState.setString(1, cellID);
		cellState.executeUpdate();
		cellState.close();
		results.close();

		// move over file info data
		// giving it a common namespace
		// giving it a file entity ID.
		sql = "insert into ritdb1 "
				+ "Select sequence,entityID,indexID,name,value,value2 from  " 
                + " (select r1.sequence, r1.entityID ,r1.indexID,"
				+ "case  r1.name when 'RITDB_VERSION' then 'ti.RITDB_VERSION' else r1.name END  name " 
				+ ",  r1.value ,r1.value2 from narrow r0 "
				+ "join narrow r1 on r0.entityID = r1.entityID where r0.name = 'ENTITY_TYPE' and " 
				+ "r0.value = 'FILE_INFO' order by r1.sequence) " 
				+ " UNION ALL "
				+ "select r1.sequence,"
				+ "case when r1.name = 'FILE_UUID' then " 
                + Long.toString(_fileEID) + " else r1.entityID end entityID"
				+ ",r1.indexID,r1.name,r1.value,r1.value2 " 
                + "from narrow r0 "
				+ "join narrow r1 on r0.entityID = r1.entityID " 
                + "where r0.name = 'ENTITY_TYPE' and r0.value = 'RUN_INFO' "
				+ "and r1.name in ('FILE_UUID') ";
		// FILE_INFO rows are copied with RITDB_VERSION renamed to ti.RITDB_VERSION. RUN_INFO's
		// FILE_UUID is moved onto the file entity by replacing its entityID with _fileEID.
		sqlStatement.executeUpdate(sql);

		// CUSTOM_PREFIX rows get index 1 and the prefix value 'ti.'.
		sql = "update ritdb1 set indexID = 1 , value = 'ti.' where name = 'CUSTOM_PREFIX'";
		sqlStatement.executeUpdate(sql);

		// The file's own RITDB_VERSION is set to P010 on the file entity with a new sequence.
		sql = "insert into ritdb1 (sequence, entityID, indexID, name, value, value2) values (" +
				Long.toString(++maxSeq) + "," + Long.toString(_fileEID) + " , 0 , 'RITDB_VERSION',"
				+ "'P010' , NULL )";
		sqlStatement.executeUpdate(sql);
		results.close();

		//
		// Move the HW_INFO block
		//
		// HW_INFO_ID and SLOT_ID fixed up in the longer PIN section below.
		sql = "insert into ritdb1 "
			+ "Select r1.sequence, r1.entityID,r1.indexID ,"
			+ "case r1.name "
				+ " when 'HW_GROUP' then 'ti.HW_GROUP' "
                + " when 'HW_INFO_ID' then 'RESOURCE_ID' "
                + " when 'BACKPLANE_TYPE' then 'RESOURCE_TYPE' "
                + " when 'BACKPLANE_PCB_REV' then 'PCB_REV' "
                + " when 'BACKPLANE_PART_NUMBER' then 'PART_NUMBER' "
                + " when 'BACKPLANE_ASSEMBLY_REV' then 'ASSEMBLY_REV' "
                + " when 'BACKPLANE_SERIAL_ID' then 'SERIAL_ID' "
                + " when 'DUT_INTERFACE' then 'ti.DUT_INTERFACE' "
                + " when 'SECTOR' then 'SECTOR_ID' "
                + " else r1.name "
			+ "end name "
			+ ",case r1.value when 'HW_INFO' then 'RESOURCE' else r1.value end value"
			+ ",r1.value2 from narrow r0 "
			+ "join narrow r1 on r0.entityID = r1.entityID where r0.name = "
			+ "'ENTITY_TYPE' and r0.value in ( 'HW_INFO') order by r1.sequence";
		// HW_INFO entities are copied under resource names. Any row whose value is HW_INFO, which
		// includes the ENTITY_TYPE row, gets the value RESOURCE.
		sqlStatement.executeUpdate(sql);

		//
		// Assign unique entityID to all the entries below
		//   keeping old entity IDs in name = entity_eid
		sql = "insert into ritdb1 "
				+ "select distinct "
				+ Long.toString(++maxSeq) + " sequence, "
				+ "r2.indexID+" + Long.toString(++entityId) + "+r3.value entityID "
				+ ",case when r1.name in ('HW_INFO_ID','SLOT_NUMBER','SLOT_UNIQUE_ID','BOARD_ID','CHANNEL_ID','MODULE_ID') "
                + " then 0 else r1.indexID end indexID "
                + " ,case r1.name "
                + " when 'HW_INFO_ID' then 'RESOURCE_EID' "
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
				+ "where r0.name = 'ENTITY_TYPE' and r0.value in ( 'PIN') " 
                + "and r1.name in ('ENTITY_TYPE','HW_INFO_ID','BOARD_ID','MODULE_ID','SLOT_NUMBER','SLOT_UNIQUE_ID') "
                + "order by r1.sequence ";
		// Each PIN entity yields one resource-connection entity. Its entityID is the HW_INFO_ID
		// index + (entityId+1) + SLOT_NUMBER; with entityId 41, index 3 and slot 5, that gives
		// 3+42+5 = 50. All rows share one new sequence, and distinct merges rows that come out
		// identical from pins in the same slot. HW_INFO_ID, BOARD_ID and MODULE_ID become *_EID
		// rows with index 0 whose value is an index.
		sqlStatement.executeUpdate(sql);

		// correct module EIDs:
		results = sqlStatement.executeQuery("select max(entityID) from ritdb1 ;");
		// entityId is raised to the largest ID now in ritdb1, so the cell-inventory entity created
		// later cannot collide with the connection entities above.
		entityId = results.getLong(1);
		results.close();
		long newIndex = 1; 
		long currentEID = 0;
		
		
		// Rows are updated by SQLite rowid because the MODULE_EID rows have no other unique key.
		PreparedStatement pState = _sqlConnection.prepareStatement("update ritdb1 set indexID = ? where rowid = ?");
		// MODULE_EID indexIDs are renumbered from 1 within each entity. The counter restarts
		// whenever entityID changes, so the rows come ordered by entity: entities 55,56,55 get
		// 1,1,2.
		results = sqlStatement.executeQuery("select rowid, entityID from ritdb1 where name = 'MODULE_EID' order by entityID, rowid");
		while (results.next()) {
			if (results.getLong(2) != currentEID) {
				newIndex = 1;
				currentEID = results.getLong(2);
			}
			pState.setLong(2, results.getLong(1));
			pState.setLong(1, newIndex++);
			pState.executeUpdate();
		}
		results.close();
		pState.close();

		//
		// move the remaining pins in the PIN block
		// and rename the RESOURCE_ID to RESOURCE_EID
		sql = "insert into ritdb1 "
				+ "select r1.sequence,r1.entityID "
				+ ",case when r1.name in ( 'PIN_CLASS_ID','HW_INFO_ID','CHANNEL_ID') then 0 "
                + "else r1.indexID end indexID "
                + ",case r1.name  when 'HW_INFO_ID' then 'RESOURCE_CONNECTION_EID' "
                + "when 'PIN_CLASS_ID' then 'PIN_CLASS_EID' "
                + "when 'CHANNEL_ID' then 'CHANNEL_EID' "
                + "else r1.name end name "
                + ",case when r1.name = 'HW_INFO_ID' then (select ritdb1.entityID from ritdb1 where ritdb1.name = 'SLOT_UNIQUE_ID' and ritdb1.value = r4.value)" 
                + " when r1.name ='PIN_CLASS_ID' then r1.indexID "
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
		// The remaining PIN rows are copied. HW_INFO_ID becomes RESOURCE_CONNECTION_EID, whose
		// value is the entityID of the ritdb1 row holding the same SLOT_UNIQUE_ID. This depends on
		// the connection entities inserted above, so the order of these two inserts matters.
		// PIN_CLASS_ID and CHANNEL_ID become *_EID rows that carry their index as the value.
		sqlStatement.executeUpdate(sql);

		//
		// Move the RUN_INFO block
		//    (testerinfo in version 0) 
		long cellInvEid = ++entityId;
		// All chosen RUN_INFO rows move into one new cell-inventory entity. Software versions
		// share the name CELL_SW_VERSION and are separated by indexID: OS 1, exec 2, USP 3,
		// diagnostics 4 and test program 6. Host and CPU rows get 5. OS_VERSION also appears in
		// the group-5 list, but its earlier WHEN clause wins, so it gets 1. HOSTID's value is
		// replaced by the bound cell ID.
		sql = "insert into ritdb1 "
				+ "select r1.sequence,"
				+ Long.toString(cellInvEid) + " entityID  "
				+ ",case when r1.name ='OS_VERSION' then 1 "
                + "when r1.name ='OS_PLATFORM' then 1 "
                + "when r1.name ='TESTER_EXEC_SW_TYPE' then 2 "
                + "when r1.name ='TESTER_EXEC_SW_VER' then 2 " 
                + "when r1.name ='TI_USP_VERSION' then 3 "
                + "when r1.name ='DIAG_OS_VERSION' then 4 "
                + "when r1.name ='TEST_PROGRAM' then 6 "
				+ "when r1.name in ('MAC_ADDRESS','IP_ADDRESS','OS_VERSION','OS_PLATFORM','CPU_TYPE','CPU_SPEED','CPU_RAM','CPU_VIRTUAL_MEMORY','NUM_OF_CPU_CORES') then 5 else "
				+ "r1.indexID end indexID "
                + ",case r1.name  when 'TESTER_UNIQUE_ID' then 'CELL_INVENTORY_ID' "
                + "when 'TESTER_SERIAL_NUMBER' then 'CELL_INVENTORY_SERIAL_ID'  "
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
                + ",case " 
                + " when r1.name = 'ENTITY_TYPE' then 'CELL_INVENTORY' "
                + " when r1.name = 'CONFIGURATION' then 'TESTER' "
                + " when r1.name = 'HOSTID' then ? "
                + "else r1.value end value ,r1.value2 from narrow r0 " 
                + "join narrow r1 on r0.entityID = r1.entityID "
				+ "where r0.name = 'ENTITY_TYPE' and r0.value = 'RUN_INFO' "
				+ "and r1.name in ('ENTITY_TYPE', 'CONFIGURATION','TI_CONFIGURATON','TI_CONFIG_STATUS','TESTER_UNIQUE_ID','TESTER_SERIAL_NUMBER','HOSTNAME', 'HOSTID', " 
                + "'MAC_ADDRESS','IP_ADDRESS','OS_VERSION','OS_PLATFORM','CPU_TYPE','CPU_SPEED','CPU_RAM', 'TI_TESTER_TYPE' , 'TEST_PROGRAM' ," 
                + "'CPU_VIRTUAL_MEMORY','NUM_OF_CPU_CORES','TESTER_EXEC_SW_TYPE','TESTER_EXEC_SW_VER','DIAG_OS_VERSION', 'TI_USP_VERSION' ," 
                + "'TI_CONFIGURATION') "
				+ "order by r1.sequence ";
		PreparedStatement invState = _sqlConnection.prepareStatement(sql);
		invState.setString(1, cellID);
		invState.executeUpdate();
		invState.close();

		// A second pass adds one class row at each of the same indexes, naming what the version
		// row holds. For example, index 3 gets CELL_SW_CLASS 'USP' beside the USP CELL_SW_VERSION,
		// and index 5 gets CELL_HW_CLASS 'CPU'.
		sql = "insert into ritdb1 "
				+ "select distinct r1.sequence, "
				+ Long.toString(cellInvEid) + " entityID "
				+ ",case when r1.name ='OS_VERSION' then 1 " 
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
                + "else r1.value end value ,r1.value2 " 
                + "from narrow r0 "
				+ "join narrow r1 on r0.entityID = r1.entityID " 
                + "where r0.name = 'ENTITY_TYPE' and r0.value = 'RUN_INFO' "
				+ "and r1.name in ('OS_VERSION','TESTER_EXEC_SW_TYPE','DIAG_OS_VERSION','MAC_ADDRESS','TI_USP_VERSION', 'TEST_PROGRAM') "
				+ "order by r1.sequence ";
		sqlStatement.executeUpdate(sql);

		//
		// move over the board, module, channel and related data
		sql = "insert into ritdb1 "
				+ "Select r1.sequence, r1.entityID,r1.indexID,r1.name, " 
				+ "case  when r1.value = 'TI_TESTER_CONFIG_INFO' then 'ti.TESTER_CONFIG_INFO' else r1.value end value, "
				+ "r1.value2 "
				+ "from narrow r0 "
				+ "join narrow r1 on r0.entityID = r1.entityID where r0.name = " 
                + "'ENTITY_TYPE' and r0.value in ( 'BOARD','MODULE','CHANNEL','CHANNEL_CLASS','COMPONENT','PIN_CLASS','CABLE' " 
                + ",'EMPTY_SLOT', 'DISABLED_SLOT', 'DEFECTIVE_SLOT', 'UNKNOWN_SLOT' , 'TI_TESTER_CONFIG_INFO') order by r1.sequence";
		// Board, module, channel, slot and similar entities are copied unchanged, except that the
		// value TI_TESTER_CONFIG_INFO becomes ti.TESTER_CONFIG_INFO.
		sqlStatement.executeUpdate(sql);

		//
		// move over the license info
		sql = "insert into ritdb1 "
				+ "select r1.sequence, r1.entityID,r1.indexID,r1.name, " 
				+ " r1.value,r1.value2 " 
				+ "from narrow r0 "
				+ "  join narrow r1 on r0.entityID = r1.entityID "
				+ "  where r0.name = 'ENTITY_TYPE' and r0.value = 'LICENSE_INFO' AND r1.name != 'EXPIRATION_DTTM' "
				+ " order by r1.sequence ";
		// License rows are copied without EXPIRATION_DTTM, which the loop below rewrites.
		sqlStatement.executeUpdate(sql);

		//
		// Process expiration times
		//     map to EXPIRATION_DTTM, LICENSE_EXP_TYPE and LICENSE_STATUS
		//     type is PERM when no expiration is given, TERM otherwise
		//     value2 may flag the license as EXPIRED or MISSING
		PreparedStatement lState = _sqlConnection.prepareStatement("insert into ritdb1 values (?,?,?,?,?,?) ");

		results = sqlStatement.executeQuery("select entityID, name, value, value2 from narrow where name = 'EXPIRATION_DTTM'");
		// Each expiration row follows one of three cases. A non-empty date adds the date, TERM,
		// and EXPIRED or VALID status depending on value2. An empty or null date with value2
		// MISSING adds only the status MISSING. Anything else, for example an empty date with null
		// value2, adds VALID and PERM. The query takes every EXPIRATION_DTTM row in narrow,
		// whatever its entity type.
		while (results.next()) {
			if (results.getString(3) != null && !results.getString(3).isEmpty()) {
				lState.setLong(1, ++maxSeq);
				lState.setLong(2, results.getLong(1));
				lState.setLong(3, 0);
				lState.setString(4, "EXPIRATION_DTTM");
				lState.setString(5, results.getString(3));
				// value2 is always null on these generated rows.
				lState.setNull(6, Types.CHAR);
				lState.executeUpdate();
				lState.setLong(1, ++maxSeq);
				lState.setLong(2, results.getLong(1));
				lState.setLong(3, 0);
				lState.setString(4, "LICENSE_EXP_TYPE");
				lState.setString(5, "TERM");
				lState.setNull(6, Types.CHAR);
				lState.executeUpdate();
				lState.setLong(1, ++maxSeq);
				lState.setLong(2, results.getLong(1));
				lState.setLong(3, 0);
				lState.setString(4, "LICENSE_STATUS");
				if (results.getString(4) != null && results.getString(4).equalsIgnoreCase("EXPIRED"))
					lState.setString(5, "EXPIRED");
				else
					lState.setString(5, "VALID");
				lState.setNull(6, Types.CHAR);
				lState.executeUpdate();

			} else if (results.getString(4) != null && results.getString(4).equalsIgnoreCase("MISSING")) {
				lState.setLong(1, ++maxSeq);
				lState.setLong(2, results.getLong(1));
				lState.setLong(3, 0);
				lState.setString(4, "LICENSE_STATUS");
				lState.setString(5, "MISSING");
				lState.setNull(6, Types.CHAR);
				lState.executeUpdate();
			} else {
				lState.setLong(1, ++maxSeq);
				lState.setLong(2, results.getLong(1));
				lState.setLong(3, 0);
				lState.setString(4, "LICENSE_STATUS");
				lState.setString(5, "VALID");
				lState.setNull(6, Types.CHAR);
				lState.executeUpdate();
				lState.setLong(1, ++maxSeq);
				lState.setLong(2, results.getLong(1));
				lState.setLong(3, 0);
				lState.setString(4, "LICENSE_EXP_TYPE");
				lState.setString(5, "PERM");
				lState.setNull(6, Types.CHAR);
				lState.executeUpdate();
			}
		}
		lState.close();
		results.close();

		// narrow can be dropped only now, since every copy above reads from it.
		sqlStatement.executeUpdate("drop table narrow");

		// compact the database file
		sqlStatement.executeUpdate("VACUUM");

		// The file has been shrunk by VACUUM, so updateAndArchive reads the compacted size.
		sqlStatement.close();

	}



	@Override
	public void modelReceiveSmFromCell(SystemMessage sm) {
		// Equipment logs come bearing on:   */tiEquiplog/#
		if (sm.getApi().equals("tiEquiplog")) {
			// The reply is addressed to "guru" with action "action" on the portal's channel, and
			// it is sent only when updateAndArchive reports something new.
			SystemMessage reply = new SystemMessage("guru",
					"action", null, _portal._channel);
			HashMap<String, String> guruKeys = new HashMap<String, String>();
			if (updateAndArchive(sm, reply, guruKeys))
				modelSendSmToCell(reply);
		}
	}


	@Override
	public void modelSendSmToCell(SystemMessage sm) {
		_portal.sendSmToCell(sm);
	}


	/**
	 * Synchronous sends do nothing, so this model never sends a message through this path.
	 */
	@Override
	public void modelSendSmToCellSync(SystemMessage sm) {
		// no reply requested
	}	
	
	
	@Override
	public void modelInit() {
		// Registered once at init; the topic pattern names tiEquiplog, the same api that
		// modelReceiveSmFromCell accepts.
		_portal.getConnection().subscribeBasic("+/+/+/tiEquiplog/#", 2);
	}


	@Override
	public void modelUpdate(ModelInterface oldModel) {
		// (Continuing to run on portal)
	}


	@Override
	public void modelClose() {
		// no handle to close
	}

	@Override
	public void modelExtendPing(SmCborBuffer reply){
		// Nothing to add.	
	}
	
	@Override
	public void modelHandleAdminSet(SystemMessage sm,
			HashMap<String, String> setCmds) {
		// no custom admin.
	}


	


	@Override
	public String getVersion() {
		return "191015";
	}
	
}
