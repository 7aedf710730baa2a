/*
 * Writes a slot change history into a RITdb container as numbered entities, then either uploads it
 * through the portal to guru or leaves it as a local .ritdb file. The four-argument constructor
 * fixes the file path, the run window and the flags from the argument map. outEquipChangeDb then
 * opens the container and writes a RUN_INFO entity, one entity per distinct slot and one per
 * distinct equipment log that a slot refers to, and finally saves. Entity ids are handed out per
 * call from 2 upward, while the row sequence counter seq lives on the instance and keeps growing
 * across calls.
 */
package ti.churn;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import rtalk.ritdb.RITdbContainer;
import rtalk.ritdb.RitdbException;
import rtalk.sm.SystemMessage;
import rtalk.util.GuruObject;
import rtalk.util.GuruUtilities;

public class CreateEquipChangeDb
{
	boolean 	verbose = false;
	boolean		verboseDb = false;
	String 		equipChangeDbName = null;
	String 		dbPath;
	boolean 	saveToGuru = true;
	String 		targetGuru = "guru";
	RITdbContainer	cont;
	boolean		dbIsOpen = false;
	String		startTimeUtc;
	String		endTimeUtc;
	HashMap<String, String> guruKeys;
	BoardChurnNoGuiMain _portal;

	public CreateEquipChangeDb(HashMap<String, String> args) throws SQLException, FileNotFoundException, IOException, Exception
	{
		System.err.println("CreateEquipChangeDb: called wrong constructor");
		
	}

	
	/**
	 * Only this constructor sets up the object, and outEquipChangeDb relies on the fields it
	 * fills, above all dbPath, _portal and the start and end times. The portal must be non-null,
	 * since it is used for logging here.
	 */
	public CreateEquipChangeDb(HashMap<String, String> args, String dbStartTimeUtc, String dbEndTimeUtc, BoardChurnNoGuiMain portal) throws SQLException, FileNotFoundException, IOException, Exception
	{
		_portal = portal;
		// Flags are tested by key presence only, so "verbose=false" still turns verbose output on.
		if (args.containsKey("verbose"))
		{
			verbose = true;
		}
		if (args.containsKey("verboseDb"))
		{
			verboseDb = true;
		}
	// write to a local database instead of guru
		if (args.containsKey("useLocalDb"))
		{
			// A local run builds the name from the time window with the colons removed, so a start
			// of 01:02:03 and an end of 04:05:06 give EquipChangeDb_010203_To_040506; both time
			// strings must be non-null here.
			saveToGuru = false;
			equipChangeDbName = "EquipChangeDb_" + dbStartTimeUtc.replace(":", "") + "_To_" + dbEndTimeUtc.replace(":", "");
		}
		else	// default case
		{
			// Otherwise the name comes from equipChgDb and may be null, which the default below
			// catches.
			equipChangeDbName = args.get("equipChgDb");
		}
		
		GuruObject.createTmpDirectory(args);
	
		// This default also applies to a guru run without equipChgDb, and the name becomes the
		// guru Title when saving.
		if (equipChangeDbName == null) equipChangeDbName = "boardChurnEquipDb";
		dbPath = GuruObject.tmpDir() + File.separator + equipChangeDbName + ".ritdb";
		System.out.println("CreateEquipChangeDb: dbPath=" + dbPath);
		_portal.log("Message before creating RtalkLogger");
		startTimeUtc = dbStartTimeUtc;
		endTimeUtc = dbEndTimeUtc;
/*
 * initialize sqlite access
 */
		Class.forName("org.sqlite.JDBC");
	}
	/**
	 * Row sequence number passed to every insertObject call, both here and in outEquipLogEntity;
	 * it is never reset, so a second call on the same instance continues where the first stopped.
	 */
	long  seq = 1;
	/**
	 * Returns false only when the container cannot be opened; otherwise it writes every entry,
	 * saves and returns true. Equal SlotInfo or EquipLogInfo objects, as judged by their equals
	 * and hashCode in the two HashMaps, share one entity id. A non-null lastRevisionOf is stored
	 * as ri.sys.RevisionOf in the guru keys.
	 */
	public boolean outEquipChangeDb(ArrayList<SlotInfo> slotChangeHistory, String lastRevisionOf)
	{
		// Each distinct object is mapped to its entity id, so repeated references become links
		// instead of duplicated entities.
		HashMap<EquipLogInfo, Long>	equipMap = new HashMap<EquipLogInfo, Long>();
		HashMap<SlotInfo, Long>		slotMap = new HashMap<SlotInfo, Long>();
		Long						curEquipEid = null;
		Long						prevEquipEid = null;
		Long						curBdOrigEquipEid = null;
		Long						prevBdOrigEquipEid = null;
		Long						origSlotEid = null;
		boolean						doOutputCurEqEntity = false;
		boolean						doOutputPrevEqEntity = false;
		boolean						doOutputCurBdOrigEqEntity = false;
		boolean						doOutputPrevBdOrigEqEntity = false;
		EquipLogInfo 				eqLog;
		long						slotEid;
		SlotInfo					curSl;
		SlotInfo					origSl;
		SlotInfo.ModuleInfo			module;
		
	System.out.println("CreateEquipChangeDb.outEquipChangeDb: dbPath=" + dbPath);
// open sqlite
		try {
			cont = new RITdbContainer(_portal);
			cont._clearOnOpen = true;
			cont._srcFile = new File(dbPath);
			cont.openDb();
			dbIsOpen = true;
		} catch (RitdbException e)
		{
			System.err.println("CreateEquipChangeDb: RitdbExcepton - creating EquipmentChange database: ");
			e.printStackTrace();
			return false;
		}
/*
 * write out the slotChangeHistory with each of its entities an entity id
 */
		long eid = 1;
		
	// write RunInfo as E1
		cont.beginInsert();
		// Inserts run between beginInsert and endInsert. Entity 1 holds the run window, and row
		// index 0 marks a plain attribute.
		cont.insertObject(seq++, eid, 0, "ENTITY_TYPE", "RUN_INFO", null); 
		cont.insertObject(seq++, eid, 0, "StartTimeUtc", startTimeUtc, null); 
		cont.insertObject(seq++, eid, 0, "EndTimeUtc", endTimeUtc, null); 
		
		eid = 2;	// remaining entities start at E2
		
		for (int i=0; i < slotChangeHistory.size(); i++)
		{
			String curSlEid = "New";
			String curEqInfoEid = "New";
			String prevEqInfoEid = "New";
			String curBdOrigEqInfoEid = "New";
			String prevBdOrigEqInfoEid = "New";
			String origSlEid = "New";

			curSl = slotChangeHistory.get(i);
			// A slot that already has an id, given earlier in the history or as another slot's
			// origSlotInfo, reuses it, so its attributes are written again under the same entity.
			if (slotMap.containsKey(curSl))
			{
				slotEid = slotMap.get(curSl);
				curSlEid = "Exists";
			}
			else
			{
				// For example, the first slot gets 2; if it has distinct current and previous
				// equipment logs they get 3 and 4, and the next new slot gets 5.
				slotEid = eid++;
				slotMap.put(curSl, slotEid);
			}
			cont.insertObject(seq++, slotEid, 0, "ENTITY_TYPE", "EVENT", null);  
			cont.insertObject(seq++, slotEid, 0, "CLASS", "CELL_SETUP", null);  
			cont.insertObject(seq++, slotEid, 0, "ACTIVITY", "hardware", null);  
			cont.insertObject(seq++, slotEid, 0, "ACTION", curSl.eventName, null);  
			cont.insertObject(seq++, slotEid, 0, "SRC_TYPE", "tester", null);  
			cont.insertObject(seq++, slotEid, 0, "eventName", curSl.eventName, null);

			// The four equipment references follow one pattern. Each reuses the mapped id or takes
			// the next one, always writes a link attribute on the slot, and flags a new id so its
			// entity is written once, after the slot's own rows.
			doOutputCurEqEntity = false;
			curEqInfoEid = "NullRef";
			if ((eqLog = curSl.curEqLogInfo) != null)
			{
				if ((curEquipEid = equipMap.get(eqLog)) == null)
				{
					curEquipEid = eid++;
					equipMap.put(eqLog, curEquipEid);
					doOutputCurEqEntity = true;
					curEqInfoEid = "New";
				}
				else
				{
					curEqInfoEid = "Exists";
				}
				cont.insertObject(seq++, slotEid, 0, "curEqLogInfoEid", curEquipEid, null);
			}
			
			doOutputPrevEqEntity = false;
			prevEqInfoEid = "NullRef";
			if ((eqLog = curSl.prevEqLogInfo) != null)
			{
				if ((prevEquipEid = equipMap.get(eqLog)) == null)
				{
					prevEquipEid = eid++;
					equipMap.put(eqLog, prevEquipEid);
					doOutputPrevEqEntity = true;
					prevEqInfoEid = "New";
				}
				else
				{
					prevEqInfoEid = "Exists";
				}
				cont.insertObject(seq++, slotEid, 0, "prevEqLogInfoEid", prevEquipEid, null);
			}
			
			doOutputCurBdOrigEqEntity = false;
			curBdOrigEqInfoEid = "NullRef";
			if ((eqLog = curSl.curBdOrigEqLogInfo) != null)
			{
				if ((curBdOrigEquipEid = equipMap.get(eqLog)) == null)
				{
					curBdOrigEquipEid = eid++;
					equipMap.put(eqLog, curBdOrigEquipEid);
					doOutputCurBdOrigEqEntity = true;
					curBdOrigEqInfoEid = "New";
				}
				else
				{
					curBdOrigEqInfoEid = "Exists";
				}
				cont.insertObject(seq++, slotEid, 0, "curBdOrigEqLogInfoEid", curBdOrigEquipEid, null);
			}
			
			doOutputPrevBdOrigEqEntity = false;
			prevBdOrigEqInfoEid = "NullRef";
			if ((eqLog = curSl.prevBdOrigEqLogInfo) != null)
			{
				if ((prevBdOrigEquipEid = equipMap.get(eqLog)) == null)
				{
					prevBdOrigEquipEid = eid++;
					equipMap.put(eqLog, prevBdOrigEquipEid);
					doOutputPrevBdOrigEqEntity = true;
					prevBdOrigEqInfoEid = "New";
				}
				else
				{
					prevBdOrigEqInfoEid = "Exists";
				}
				cont.insertObject(seq++, slotEid, 0, "prevBdOrigEqLogInfoEid", prevBdOrigEquipEid, null);
			}
			
			origSlEid = "NullRef";
			if ((origSl = curSl.origSlotInfo) != null)
			{
				// An original slot first met here gets an id, but it has no rows of its own unless
				// it also appears later in the history.
				if ((origSlotEid = slotMap.get(origSl)) == null)
				{
					origSlotEid = eid++;
					slotMap.put(origSl, origSlotEid);
					origSlEid = "New";
				}
				else
				{
					origSlEid = "Exists";
				}
				cont.insertObject(seq++, slotEid, 0, "origSlotEid", origSlotEid, null);
			}
			
			// Debugging attributes show the history index and, for each link, whether its target
			// was new, existing or absent.
			if (verboseDb)
			{
				cont.insertObject(seq++, slotEid, 0, "SlotHistIndx", i, null);
				cont.insertObject(seq++, slotEid, 0, "CurSlotEid", curSlEid, null);
				cont.insertObject(seq++, slotEid, 0, "CurEqInfoEid", curEqInfoEid, null);
				cont.insertObject(seq++, slotEid, 0, "PrevEqInfoEid", prevEqInfoEid, null);
				cont.insertObject(seq++, slotEid, 0, "CurBdOrigEqInfoEid", curBdOrigEqInfoEid, null);
				cont.insertObject(seq++, slotEid, 0, "PrevBdOrigEqInfoEid", prevBdOrigEqInfoEid, null);
				cont.insertObject(seq++, slotEid, 0, "OrigSlotEid", origSlEid, null);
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
			cont.insertObject(seq++, slotEid, 0, "boardType", curSl.boardType, null);
			cont.insertObject(seq++, slotEid, 0, "boardSerialNum", curSl.boardSerialNumber, null);
			cont.insertObject(seq++, slotEid, 0, "boardPartNum", curSl.boardPartNumber, null);
			cont.insertObject(seq++, slotEid, 0, "boardPcbRev", curSl.boardPcbRev, null);
			cont.insertObject(seq++, slotEid, 0, "boardAssemblyRev", curSl.boardAssemblyRev, null);
			cont.insertObject(seq++, slotEid, 0, "slotUpdDttmUtc", curSl.slotUpdDttmUtc, null);
			cont.insertObject(seq++, slotEid, 0, "timeInSlot", curSl.timeInSlot, null);
			cont.insertObject(seq++, slotEid, 0, "slotEndBdInsertDate", curSl.slotEndBdInsertDate, null);
			
			// Module rows use index 1, 2, … so that several moduleId values can sit under one
			// entity, unlike the index-0 attributes.
			long indxId = 1;
			
			for (int j=0; j < curSl.modules.size(); j++)
			{
				module = curSl.modules.get(j);
				cont.insertObject(seq++, slotEid, indxId++, "moduleId", module.moduleId, null);
			}
			
			// Each new equipment entity is written here, once, on its first reference; later slots
			// only link to its id.
			if (doOutputCurEqEntity)
			{
				outEquipLogEntity(curEquipEid, curSl.curEqLogInfo);
			}
			if (doOutputPrevEqEntity)
			{
				outEquipLogEntity(prevEquipEid, curSl.prevEqLogInfo);
			}
			if (doOutputCurBdOrigEqEntity)
			{
				outEquipLogEntity(curBdOrigEquipEid, curSl.curBdOrigEqLogInfo);
			}
			if (doOutputPrevBdOrigEqEntity)
			{
				outEquipLogEntity(prevBdOrigEquipEid, curSl.prevBdOrigEqLogInfo);
			}
			
		}
		// At this point eid is the next unused id, one more than the highest entity written.
		System.out.println("CreateEquipChangeDb: completed writing slotChangeHistory" + " - num Entities=" + eid + " saveToGuru=" + saveToGuru);
		// The insert batch must be ended before the file is copied or closed below.
		cont.endInsert();
/*
 * now save to guru
*/
		if (saveToGuru == true)
		{
			// first send database to portal
			SystemMessage dbsend = new SystemMessage("spotfire", "action", null, null);
			// The payload is an omap named convertToWide holding the facility, the platform and
			// whichever connection arguments are present in the portal's args; end() closes it
			// before the file is appended.
			dbsend.getPayload().startOmap("convertToWide");
			dbsend.getPayload().put("facility", _portal._facility);
			dbsend.getPayload().put("platform", _portal._platform);
			if (_portal._args.containsKey("driver"))
			{
				dbsend.getPayload().put("driver", _portal._args.get("driver"));
			}
		    if (_portal._args.containsKey("connect")) {
		    	dbsend.getPayload().put("connect", _portal._args.get("connect")); }
		    if (_portal._args.containsKey("user")) {
		        dbsend.getPayload().put("user", _portal._args.get("user")); }
		    if (_portal._args.containsKey("password")) {
		    	dbsend.getPayload().put("password", _portal._args.get("password")); }
			if (_portal._args.containsKey("oracle")) {
		    	dbsend.getPayload().put("oracle", _portal._args.get("oracle")); }
			dbsend.getPayload().end();

			cont.prepareToCopy();
			dbsend.getPayload().put(GuruUtilities.getFile(cont._dbFile));
			_portal.sendSmToCell(dbsend);
			// then send database metadata to guru
			Date curDate = new Date();
			// No time zone is set, so the creation date uses the JVM's default zone and has no
			// zone suffix.
			DateFormat ritDbFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			String strCurDate = ritDbFormat.format(curDate);
			// guruKeys is the same map object as the container's _saveAttr, so these puts become
			// the metadata that saveToGuru uses below.
			guruKeys = cont._saveAttr;
			guruKeys.put("CreationDate",strCurDate);
			// The object class, tester type and Title set here are the keys that
			// CreateViewsFromEquipChgDb searches on to find this database again.
			guruKeys.put("ri.sys.ObjClass","RITdb." + "equipmentlogChange.tester");
			guruKeys.put("ObjClass","RITdb." + "equipmentlogChange.tester");
			guruKeys.put("ritdb.equip.TesterType",_portal._platform);
			guruKeys.put("ri.sys.Facility",_portal.getFacility());
			guruKeys.put("ri.sys.StartTimeUTC",startTimeUtc);
			guruKeys.put("ri.sys.EndTimeUTC",endTimeUtc);
			guruKeys.put("Title", equipChangeDbName);
			
			if (lastRevisionOf != null)
			{
				guruKeys.put("ri.sys.RevisionOf", lastRevisionOf);
			}
			
			cont.saveToGuru(_portal, "guru");

			System.out.println("CreateEquipChangeDb: EquipChangeDb saved to guru: Title=" + equipChangeDbName);
			_portal.log("Saved EquipChangeDb to guru: CreationDate=" + strCurDate + " - Title=" 
							+ equipChangeDbName);
		}
/*
 * save to local database
 */
		else
		{
			// A local run only closes the container and leaves the file at dbPath.
			cont.close();
			System.out.println("CreateEquipChangeDb: EquipChangeDb generation successful: name=" + dbPath);
			_portal.log("EquipChangeDb generation successful: name=" + dbPath);
		}
		dbIsOpen = false;
		return true;
		
	}
	/**
	 * Writes one equipment log as an EVENT entity under the given id. It shares seq with the
	 * caller, must run inside the open insert batch, and needs a non-null eqInfo, which the caller
	 * passes only for logs it found non-null.
	 */
	private void outEquipLogEntity(Long entityId, EquipLogInfo eqInfo)
	{
		cont.insertObject(seq++, entityId, 0, "ENTITY_TYPE", "EVENT", null);  
		cont.insertObject(seq++, entityId, 0, "CLASS", "cellSetup", null);  
		cont.insertObject(seq++, entityId, 0, "ACTIVITY", "hardware", null);   
		cont.insertObject(seq++, entityId, 0, "ACTION", "equipLogInfo", null);  
		cont.insertObject(seq++, entityId, 0, "SRC_TYPE", "tester", null);  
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
