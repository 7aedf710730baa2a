/*
 * Builds a slot-by-slot history of the boards installed in testers of one platform and facility
 * over a time window, and hands it to CreateEquipChangeDb to write an equipment-change database.
 * launch parses the window, queries RITdb for equipment logs, and sorts them by tester and then by
 * time. It then walks the testers in sorted order: processCurInitListTester turns entries from
 * slotChangeHistInit into SlotInit records at the window start, and processCurChangeListTester
 * loads each log and passes it to an EquipChangeTracker. Both write into the shared
 * slotChangeHistory, slotIndexMap and slot-end lists. When the walk is done, one SlotEnd record
 * per tester slot is appended and the database is written.
 */
package ti.churn;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import rtalk.portal.RtalkAppPortal;
import rtalk.ritdb.RitdbEvent;
import rtalk.sm.SmArray;
import rtalk.sm.SmOmap;
import rtalk.sm.SystemMessage;
import rtalk.util.GuruUtilities;

public class BoardChurnNoGuiMain extends RtalkAppPortal {
	/**
	 * Printed at launch so the run output shows which jar produced it.
	 */
	String jarVersion = "BoardChurnNew.0.0.9.jar";
	/**
	 * Marks the run as standalone and runs the whole job inside the constructor. The process then
	 * exits with status 0 whatever returnValue ends up as.
	 */
	public static void main(String[] args) {
		HashMap<String, String> startupArgs = parseArgs(args);
		startupArgs.put("standalone", "true");
		new BoardChurnNoGuiMain(null, startupArgs);
		System.exit(0);
	}
	public String getVersion() { return "200521"; };

	/**
	 * Orders logs by tester id and then by file time. Both are plain string comparisons, so times
	 * sort in time order only when they share one fixed-width format.
	 */
	public class CompareEquipFile implements Comparator<EquipLogParms> {
		@Override
		public int compare(EquipLogParms f1, EquipLogParms f2) { 
			if (f1.testerId.equals(f2.testerId))
				return f1.fileTime.compareTo(f2.fileTime);
	        return f1.testerId.compareTo(f2.testerId);
	    }
	}
	/**
	 * Runs the full job and then closes the portal connection, so the object is finished once
	 * construction returns.
	 */
	public BoardChurnNoGuiMain(SystemMessage sm, HashMap<String, String> args) {
		super();
		launch(sm, args);
		this.close();
	}

	/**
	 * Runs the same job as the other constructor but leaves the connection open.
	 */
	public BoardChurnNoGuiMain(HashMap<String, String> args) {
		super();
		launch(null, args);
	}
	// argument "standalone" to indicate its a standalone main,
	// not part of an app server
	//
	String _platform		    = null;
	String _facility  			= null;
	boolean useHistory			= false;
	boolean useLocalDb			= false;
	boolean verbose             = false;
	String _dataHome		    = null;
	String _startTimeUtc        = null;
	String _stopTimeUtc			= null;
	boolean _createViews		= false;
    String  _dbOutEndUtc        = null;
    String  RevisionOf			= null;
	/**
	 * Stays 10 on any early return from launch and becomes 0 only when launch reaches its end.
	 */
	Integer returnValue         = 10;
	String  _startOfRunDb		= null;
	boolean _pauseRun			= false;
	String  curTesterId			= null;

	HashMap<String, String> _args;
	EquipLogLoader _loader;
	int totalEqChgLogs 			= 0;
	int processedCnt       	    = 0;
	EquipLogInfo dbStartTimeEqLog;
	/**
	 * Window length in hours when no start time is given: 720*7 = 5040 hours, which is 210 days.
	 */
	int _swpRange				= 720*7;
	/**
	 * One row of the equipment-log query reply, kept so the rows can be sorted before any log is
	 * loaded.
	 */
	private class EquipLogParms {
		String testerId;
		String fileTime;
		String pathName;
		String fileName;
		String facility;
	}
	List <EquipLogParms> equipLogList;
    EquipLogParms equipFile;

	public ArrayList <SlotInfo> slotChangeHistory;
	public ArrayList <SlotInfo> slotChangeHistInit;
	/**
	 * Passed to each EquipChangeTracker, and written to slotToIndex.txt when outSlotArray is set.
	 */
	public HashMap <String,Integer> lastSlotInsert;
	public ArrayList <SlotInfo> slotEndHistory;
	/**
	 * Keys are tester id + "_" + slot unique id; values are positions in slotEndHistory, so each
	 * tester slot keeps exactly one SlotEnd entry.
	 */
	public HashMap <String,Integer> slotEndMapIndex;
	// keep trying to reuse the slotInfo entries in slotChangeHistory, but will keep track
	// of them in the hash - slotId to index in  slotChangeHistory full list
	HashMap <String,Integer> slotIndexMap;
	//////////////////////////////////////////////////////////////////////////////
	EquipLogInfo mostRecentEquipLog = null;
	/**
	 * The equipment log that findChanges treats as the previous one. It is set to the start-time
	 * clone made by setSlotInitRecords or to the latest init-list entry at or after the start.
	 */
	EquipLogInfo useAsPreviousEqLog = null;
	
	private void launch(SystemMessage sm, HashMap<String, String> args) {
		_args = args;
		boolean haveMoreInitListTesters = false;
		boolean haveMoreEqLogTesters = false;
		System.out.println("BoardChurnNoGuiMain: jar version is: "+jarVersion);
		// connect to server
		//
		initConnection(args);
		// The node name must be set before createConnection, which registers it.
		_connection._nodeName = "BdChurn";
		createConnection(null);
		_platform 			= args.get("platform");
		if (_platform == null) {
			System.err.println("BoardChurnNoGuiMain: arguments must include platform");
			logError("Arguments must include platform");
			return;		// exit this method
		}
		System.out.println("platform = "+_platform);
		_facility 			= args.get("facility");
		if (_facility == null) {
			System.err.println("BoardChurnNoGuiMain: arguments must include facility");
			logError("Arguments must include facility");
			return;		// exit this method
		}
		System.out.println("facility = "+_facility);

		if (args.containsKey("verbose"))
			verbose = true;

		if (args.containsKey("createViews"))
			_createViews = true;
		if (args.containsKey("swpRange")) {
			_swpRange = Integer.parseInt(args.get("swpRange"));
		}
		_startTimeUtc		= args.get("startTimeUtc");
		_stopTimeUtc        = args.get("stopTimeUtc");
		// With no stop time the window ends now.
		if  (_stopTimeUtc == null)
			_stopTimeUtc = GuruUtilities.getDateForGuruSecs(GuruUtilities.guruTime());
		// Example: a stop time with the default range gives a start 5040*3600 = 18,144,000 seconds
		// earlier.
		if (_startTimeUtc == null) {
			_startTimeUtc = GuruUtilities.getDateForGuruSecs(GuruUtilities.getGuruSecondsFromGuruPattern(_stopTimeUtc) - _swpRange*3600);
		}
		System.out.println("stop "+_stopTimeUtc);
		System.out.println("start "+_startTimeUtc);

		slotChangeHistory = new ArrayList<SlotInfo>();
		slotChangeHistInit = new ArrayList<SlotInfo>();
		slotEndHistory = new ArrayList<SlotInfo>();
		slotEndMapIndex = new HashMap <String,Integer>();
		lastSlotInsert = new HashMap<String,Integer>();

		if (_stopTimeUtc == null) {		// assume 1 year max
			long stopTimeMs = RitdbEvent.eventTimeOfPattern(_startTimeUtc, "UTC", "yyyy-MM-dd'T'HH:mm:ss") + 365*24*60*60*1000L;
			_stopTimeUtc = RitdbEvent.eventTimeToPattern(stopTimeMs, "UTC", "yyyy-MM-dd'T'HH:mm:ss");
		}
		if  (_startTimeUtc == null)
			_startTimeUtc = GuruUtilities.getDateForGuruSecs(GuruUtilities.getGuruSecondsFromGuruPattern(_stopTimeUtc) - _swpRange*3600);
		// The times are compared as strings, which relies on both having the same format.
		if ((_stopTimeUtc.compareTo(_startTimeUtc)) < 0) {
			System.err.println("BoardChurnNoGuiMain: endTime for reading EquipmentLogs < startTime - this is illegal");
			return;
		}
		// read equipment logs from Ritdb, keeping list when have time, tester and file name, then read and process
		ArrayList<String> keys = new ArrayList<String>();
		keys.add("ri.sys.SystemID");
		keys.add("ri.sys.StartTimeUTC");
		keys.add("objPath");
		keys.add("ri.sys.Facility");

		// The between~date~start~stop value restricts the query to logs whose start time falls
		// inside the window.
		HashMap<String,String> query = new HashMap<String,String>();
		query.put("ri.sys.ObjClass", "RITdb.equipmentlog.tester");
		query.put("ri.equip.TesterType", _platform);
		query.put("ri.sys.Facility", _facility);  
		query.put("ri.sys.StartTimeUTC", "{between~date~" + _startTimeUtc + "~" + _stopTimeUtc + "}");	
		SmOmap smQuery = new SmOmap();
		smQuery.add("ObjClass", "ritdb.equipmentlog.tester");
		smQuery.add("ritdb.equip.TesterType", _platform);
		smQuery.add("ri.sys.Facility", _facility);
		smQuery.add("ri.sys.StartTimeUTC", "{between~date~" + _startTimeUtc + "~" + _stopTimeUtc + "}");
		smQuery.add("ti.equip.IsChange", new String[] {"true", "unknown"});
		// The reply maps each requested key to a column, and all columns are parallel, so index i
		// in every list refers to the same log.
		HashMap<String, SmArray> reply = GuruUtilities.guruKeyValues(query, keys,		// first two columns need to be cid and time
				"ri.sys.SystemID", this);				// tells jserve to output data sorted by cid, then table content 			
		if ((reply == null) || (reply.isEmpty())) {
			System.err.println("   \n  Query found no EquipmentLogs to be processed; CHECK that input controls are correct; continuing, but there is likely a setup problem\n");
			return;
		}
		//	end find Equipment Logs
		//
		ArrayList<String> cids = reply.get("ri.sys.SystemID").toList();
		ArrayList<String> startTimes = reply.get("ri.sys.StartTimeUTC").toList();
		ArrayList<String> objPaths = reply.get("objPath").toList();
		ArrayList<String> facilities = reply.get("ri.sys.Facility").toList();

		// create list of equipmentLogs sorted by tester, then time
		System.out.println("BoardChurnNoGui: Found EquipmentLogs to be processd: numLogs="+cids.size());
		if (cids.size() == 0) {
			System.err.println("   \n  Query found no EquipmentLogs to be processed; CHECK that input controls are correct; continuing, but there is likely a setup problem\n");
		}
		// equipLogList stays null when the reply has no rows, and haveMoreEqLogTesters then stays
		// false, so no log-processing loop runs.
		int listSize = startTimes.size();
		if (listSize > 0) {
			equipLogList = new ArrayList<EquipLogParms>(listSize);
			for (int i = 0; i < listSize; i++) {
				equipFile = new EquipLogParms();
				equipLogList.add(equipFile);
				equipFile.testerId = cids.get(i);
				equipFile.fileTime = startTimes.get(i);
				equipFile.pathName = objPaths.get(i);
				equipFile.facility = facilities.get(i);
			}
			// Sorting groups each tester's logs together in time order; processCurChangeListTester
			// depends on this grouping to stop at the first log of another tester.
			Collections.sort(equipLogList, new CompareEquipFile());
			haveMoreEqLogTesters = true;
		}
		String initListTester = null;
		String eqLogListTester = null;
		int initListIndex = 0;
		int eqLogListIndex = 0;

		_loader = new EquipLogLoader(_args, this);
		long buildLogsStartMsec = System.currentTimeMillis();
		System.out.println("BoardChurnNoGui: Starting to read and compare EquipmentLogs: 100 logs per *");
		if (haveMoreInitListTesters)
			initListTester = slotChangeHistInit.get(initListIndex).cellId;
		if (haveMoreEqLogTesters)
			eqLogListTester = equipLogList.get(eqLogListIndex).testerId;
		try {
		// Merges the two tester-sorted lists: the tester id that sorts first is processed next,
		// and on equal ids the init entries are processed first so their slotIndexMap is ready for
		// that tester's logs. Each process call returns the index of the next tester's first
		// entry, or -1 when its list is used up.
		while (haveMoreInitListTesters && haveMoreEqLogTesters) {
			int s = initListTester.compareTo(eqLogListTester);
			// Cleared on every pass so that a tester with only equipment logs hands findChanges a
			// null map rather than the map of an earlier tester.
			slotIndexMap = null;
			if (s < 0) {		// initList first
				initListIndex = processCurInitListTester(initListTester, initListIndex);
				if (initListIndex < 0) {
					haveMoreInitListTesters = false;
					continue;
				} 
				initListTester = slotChangeHistInit.get(initListIndex).cellId;
				continue;
			} else if (s > 0) {
				eqLogListIndex = processCurChangeListTester(eqLogListTester, eqLogListIndex);
				if (eqLogListIndex < 0) {
					haveMoreEqLogTesters = false;
					continue;
				}
				eqLogListTester = equipLogList.get(eqLogListIndex).testerId;
				continue;
			} else {			// (initListTester == eqLogListTester)
				initListIndex = processCurInitListTester(initListTester, initListIndex);
				if (initListIndex < 0) {
					haveMoreInitListTesters = false;
				} else {
					initListTester = slotChangeHistInit.get(initListIndex).cellId;
				}
				eqLogListIndex = processCurChangeListTester(eqLogListTester, eqLogListIndex);
				if (eqLogListIndex < 0) {
					haveMoreEqLogTesters = false;
					continue;
				}
				eqLogListTester = equipLogList.get(eqLogListIndex).testerId;
			}
		}
		// if have remaining members in either list, handle them
		if (haveMoreInitListTesters) {
			// Drains whichever list still has testers once the other is exhausted.
			while ((initListIndex = processCurInitListTester(initListTester, initListIndex)) > 0) {
				initListTester = slotChangeHistInit.get(initListIndex).cellId;
			}
		} else if (haveMoreEqLogTesters) {
			slotIndexMap = null;
			while ((eqLogListIndex = processCurChangeListTester(eqLogListTester, eqLogListIndex)) > 0) {
				eqLogListTester = equipLogList.get(eqLogListIndex).testerId;
			}
		}
		} catch (Exception e) {
			System.err.println("BoardChurnNoGui: initListIndex="+initListIndex+" eqLogListIndex="+eqLogListIndex+" initListTester="+initListTester+" eqLogListTester="+eqLogListTester
					+ "Exception: "+e);
			e.printStackTrace();
			return;
		}

		// Integer division, so any time under one second reports as 0.
		long totalTimeSec = (System.currentTimeMillis() - buildLogsStartMsec) / 1000;
		System.out.println("\nBoardChurnNoGui.processEquipLogs: EquipLogs processed="+processedCnt+" changeLogsCreated="+totalEqChgLogs+" totaltime="+totalTimeSec+" seconds");
		log("BoardChurnNoGui.processEquipLogs: EquipLogs processed="+processedCnt+" changeLogsCreated="+totalEqChgLogs+" totaltime="+totalTimeSec+" seconds");

		SlotInfo info = new SlotInfo();
		if  (args.containsKey("outSlotArray")) {
			info.showSlotArray(slotChangeHistory, args);
			// A missing dataHome gives the text "null", which then forms the path
			// "null/slotToIndex.txt".
			String fileName = args.get("dataHome") + "/slotToIndex.txt";
			showLastSlotList( lastSlotInsert, fileName);
		}
		// set insertDate for slotEndHistory
		slotChangeHistory.forEach(curSlot -> {
			if (curSlot.eventName.equals("SlotInit") || curSlot.eventName.equals("SlotUpdate")) {
				String testerSlot = curSlot.cellId + "_" + curSlot.slotUniqueId;
				Integer slotEndIndex = slotEndMapIndex.get(testerSlot);
				if (slotEndIndex == null) {
					System.err.println("BoardChurnNoGuiMain: No record in slotEndMap for testerSlotId="+testerSlot+" - shouldn't happen");
					return;
				} else {
					SlotInfo endSlot = slotEndHistory.get(slotEndIndex);
					// insert date of the board ending in this slot
					endSlot.slotEndBdInsertDate = curSlot.curBdOrigEqLogInfo.runStartDttmUtc;
				}
			}
		});
		// append all slot ends to the slot change set
		for (int i=0; i< slotEndHistory.size(); i++) {
			slotChangeHistory.add(slotEndHistory.get(i));
		}

		try {
			CreateEquipChangeDb eqChgDb = new CreateEquipChangeDb(args, _startTimeUtc, _stopTimeUtc, this);
			// A false result ends launch early, leaving returnValue at 10.
			if  (!eqChgDb.outEquipChangeDb(slotChangeHistory, RevisionOf))
				return;
		} catch (Exception e) {
			System.err.println("BoardChurnNoGui: output database generation failed; Exception: "+e);
			e.printStackTrace();
		}
		
		returnValue = 0;
		return;

	}
	//////////////////////////////////////////////////////////////////////////////

	int testerCnt = 0;
	boolean haveDefinedSlotInitRecords = false;
	/**
	 * Handles one tester's run of slotChangeHistInit entries from index onward. Entries before the
	 * window start are collapsed to the latest one per slot, with SoftwareUpdate events skipped.
	 * The first entry at or after the start, or the switch to a new tester, triggers
	 * setSlotInitRecords once. Later entries are appended as they come. Returns the index of the
	 * first entry for another tester, or -1 at the end of the list.
	 */
	private int processCurInitListTester(String curTesterId, int index) {
		testerCnt++;
		// A fresh map for each tester, which maps slot unique id to the position of that slot's
		// current entry in slotChangeHistory.
		slotIndexMap = new HashMap <String,Integer>();
		// New entries are appended, so their positions start at the current list size.
		int curSlotIndex = slotChangeHistory.size();
		haveDefinedSlotInitRecords = false;
		mostRecentEquipLog = null;
		while (index < slotChangeHistInit.size()) {
			SlotInfo slot = slotChangeHistInit.get(index);
			if (!slot.cellId.equals(curTesterId)) {
				if (!haveDefinedSlotInitRecords)
					setSlotInitRecords();
				return index;
			}
			String curSlotTime = slot.curEqLogInfo.runStartDttmUtc;
			String slotId = slot.slotUniqueId;
			if (curSlotTime.compareTo(_startTimeUtc) < 0) {
				mostRecentEquipLog = slot.curEqLogInfo;
				if (!slot.eventName.equals("SoftwareUpdate")) {
					// A repeat of the same slot overwrites its earlier pre-start entry in place,
					// so only the latest state before the window is kept.
					if (slotIndexMap.containsKey(slotId)){
						int arrayIndex = slotIndexMap.get(slotId);	// replace existing entry with this next one
						slotChangeHistory.set(arrayIndex, slot);
					} else {
						slotIndexMap.put(slotId, curSlotIndex);
						slotChangeHistory.add(slot);
						curSlotIndex++;
					}
				} 
			} else if (curSlotTime.compareTo(_startTimeUtc) >= 0) {
				if (!haveDefinedSlotInitRecords)
					setSlotInitRecords();
				useAsPreviousEqLog = slot.curEqLogInfo;
				// When the board's original log predates the window, origSlotInfo is pointed at
				// the entry slotIndexMap currently holds for this slot. That entry is the SlotInit
				// clone or a later entry for the same slot.
				if ((slot.origSlotInfo	!= null) && 
					(slot.origSlotInfo.curBdOrigEqLogInfo.runStartDttmUtc.compareTo(_startTimeUtc) < 0)) {	// compare runStartDttmUtc time of curBdOrigEqLog must be < _startTimeUtc
					SlotInfo initSlot = slotChangeHistory.get(slotIndexMap.get(slotId));  // use last version of inserted board
					slot.origSlotInfo = initSlot;
				}
				// SoftwareUpdate entries are still appended but do not become the slot's current
				// entry.
				if (!slot.eventName.equals("SoftwareUpdate")) {
					slotIndexMap.put(slotId, curSlotIndex);
				}
				slotChangeHistory.add(slot);
				curSlotIndex++;
			}
			index++;
		}														// reached end of slotChangeHistInit list
		return -1;
	}
	/**
	 * Replaces each slot's latest pre-start entry with a SlotInit record dated at the window
	 * start, which gives the database an initial state. With no pre-start log or no slots, it only
	 * marks the work as done.
	 */
	private void setSlotInitRecords() {
		if ((mostRecentEquipLog == null) ||  (slotIndexMap.size() == 0)) {
			haveDefinedSlotInitRecords = true;
			return;
		}
		EquipChangeTracker tracker = new EquipChangeTracker();
		ArrayList<SlotInfo> tmpSlots = mostRecentEquipLog.slots;
		// The slot list is detached while cloning, so the start-time log is made without it, and
		// is then restored on the original.
		mostRecentEquipLog.slots = null;
		dbStartTimeEqLog = mostRecentEquipLog.makeClone();
		useAsPreviousEqLog = dbStartTimeEqLog;
		mostRecentEquipLog.slots = tmpSlots;
		// The clone stands for the log at the window start and becomes the previous log for the
		// tester's first change.
		dbStartTimeEqLog.runStartDttmUtc = _startTimeUtc;
		// set list of slots that have all equipment log info set, and create the entries that
		// represent the state in the equipment change db
		//
		slotIndexMap.forEach((slId, indx) -> {
			SlotInfo curSlot = slotChangeHistory.get(indx);
			SlotInfo saveOrigSlotInfo = curSlot.origSlotInfo;
			EquipLogInfo saveCurEquipLogInfo = curSlot.curEqLogInfo;
			EquipLogInfo savePrevEquipLogInfo = curSlot.prevEqLogInfo;
			EquipLogInfo saveCurBdOrigEquipLogInfo = curSlot.curBdOrigEqLogInfo;
			EquipLogInfo savePrevBdOrigEquipLogInfo = curSlot.prevBdOrigEqLogInfo;
			// The links to other objects are nulled before makeClone and restored just after, so
			// the clone is made without them while the original keeps its links.
			curSlot.origSlotInfo = null;
			curSlot.curEqLogInfo = null;
			curSlot.prevEqLogInfo = null;
			curSlot.curBdOrigEqLogInfo = null;
			curSlot.prevBdOrigEqLogInfo = null;
			SlotInfo newSlot = curSlot.makeClone();
			curSlot.origSlotInfo = saveOrigSlotInfo;
			curSlot.curEqLogInfo = saveCurEquipLogInfo;
			curSlot.prevEqLogInfo = savePrevEquipLogInfo;
			curSlot.curBdOrigEqLogInfo = saveCurBdOrigEquipLogInfo;
			curSlot.prevBdOrigEqLogInfo = savePrevBdOrigEquipLogInfo;
			// replace the last slot entry with the init record
			slotChangeHistory.set(indx, newSlot);
			newSlot.eventName = "SlotInit";
			newSlot.curEqLogInfo = dbStartTimeEqLog;
			// The clone keeps the board's original-insert logs, so time in slot still counts from
			// when the board first appeared.
			newSlot.curBdOrigEqLogInfo = curSlot.curBdOrigEqLogInfo;
			newSlot.prevBdOrigEqLogInfo = curSlot.prevBdOrigEqLogInfo;
			newSlot.eventDttmUtc = _startTimeUtc;
			// Time in slot is computed with the event time already set to the window start.
			newSlot.timeInSlot = tracker.setTimeInSlot(newSlot);
			});
		haveDefinedSlotInitRecords = true;
	}
	///////////////////////////////////////////////////////////////////

	private int processCurChangeListTester(String curTesterId, int index){
		EquipLogInfo curEquipLog = null;
		boolean _createDb = true;  // always create database
		EquipChangeTracker eqChgTracker = new EquipChangeTracker(_args, curTesterId, (_createViews || _createDb), slotChangeHistory, lastSlotInsert);
		while (index < equipLogList.size()) {
			EquipLogParms eqFileInfo = equipLogList.get(index);
			if (!eqFileInfo.testerId.equals(curTesterId)) {
				return index;
			}
	try {
			// A log that fails to load is skipped without changing the counters or the end time.
			if ((curEquipLog = _loader.loadEquipLog(eqFileInfo.pathName, curTesterId)) == null) {
				System.err.println("BoardChurnNoGui.processCurChangeListTester: load failed for file="+eqFileInfo.pathName+"\n  May be due to empty EquipmentLog file or file not containing a ritdb1 table - skip file and continue");
				index++;
				continue; 
			}

			// create slotInfo entries for slot end
			for (int i=0; i<curEquipLog.slots.size(); i++) {
				SlotInfo curSl = curEquipLog.slots.get(i);
				// Only slots numbered 100 or below get a SlotEnd record.
				if (curSl.slotNumber <=100) {
					SlotInfo newSl = new SlotInfo();
					String tId = newSl.cellId = curEquipLog.cellId;
					newSl.curEqLogInfo = curEquipLog;
					newSl.eventName = "SlotEnd";
					newSl.slotUniqueId = curSl.slotUniqueId;
					newSl.slotNumber = curSl.slotNumber;
					newSl.slotState = curSl.slotState;
					newSl.resourceId = curSl.resourceId;
					newSl.boardId = curSl.boardId;
					newSl.boardType = curSl.boardType;
					newSl.boardSerialNumber = curSl.boardSerialNumber;
					newSl.boardPartNumber = curSl.boardPartNumber;
					newSl.boardPcbRev = curSl.boardPcbRev;
					newSl.boardAssemblyRev = curSl.boardAssemblyRev;
					newSl.boardEid = curSl.boardEid;
					// keep one slot end per tester slot, indexed into slotEndHistory
					// slot end time will be taken from start of curEqLog	
					String testerSlotId = tId + "_" + curSl.slotUniqueId;
					// A later log overwrites the earlier record for the same tester slot. Since
					// logs come in time order, the record left holds the slot's state in the
					// newest log.
					if (slotEndMapIndex.containsKey(testerSlotId)) {
						Integer slotEndHistIndex = slotEndMapIndex.get(testerSlotId);
						slotEndHistory.set(slotEndHistIndex, newSl);
					} else {
						slotEndMapIndex.put(testerSlotId,  slotEndHistory.size());
						slotEndHistory.add(newSl);
					}
				}
			}
			curEquipLog.testFacilityId = eqFileInfo.facility;
			} catch (Exception e) {
				System.err.println("BoardChurnNoGui:processCurChangeListTester: Exception: "+e);
				e.printStackTrace();
				// A log that throws is skipped the same way and is not counted as processed.
				index++;	// skip this log, like one that fails to load
				continue;
			}
			// track the latest equipment log start time
			if ((_dbOutEndUtc == null) || (_dbOutEndUtc.compareTo(curEquipLog.runStartDttmUtc) < 0)) {
				_dbOutEndUtc = curEquipLog.runStartDttmUtc;
			}
			// A non-null result counts as one change log created.
			if (eqChgTracker.findChanges(curEquipLog, slotIndexMap, useAsPreviousEqLog) != null) {
				totalEqChgLogs++;
			}
			processedCnt++;
			// Prints one star per 100 logs and a newline before every 5000th, so full lines hold
			// 50 stars.
			if ((processedCnt % 100) == 0) {
				if ((processedCnt % 5000) == 0)
					System.out.print("\n");
				System.out.print("*");
			}
			index++;
		}
		return -1;
	}

	
	public void pause() {
		_pauseRun = true;
	}
	
	public void resume() {
		_pauseRun = false;
	}
	/**
	 * Prints at most the first 41 rows, for indexes 0 to 40.
	 */
	private void displayReply(HashMap <String, SmArray> reply) {
		ArrayList <String> myTimes = reply.get("ri.sys.StartTimeUTC").toList();
		ArrayList <String> myCids = reply.get("ri.sys.SystemID").toList();
		ArrayList <String> myObjPaths = reply.get("objPath").toList();
		System.out.println("\nBoardChurnNoGui:displayReply - num entries in ArrayList = "+myTimes.size());
		for (int i=0; i<myTimes.size() && i<=40; i++) {
			System.out.println("  "+i+"  "+myTimes.get(i)+" "+myCids.get(i)+"  "+myObjPaths.get(i));
		}
	}
	String s = null;
	/**
	 * Writes one line of the form key/index per map entry. The first value given to s is
	 * overwritten before anything is written.
	 */
	private void showLastSlotList (HashMap <String,Integer> slotMap, String streamName) {
		try {
			System.out.println("BoardChurn: writing map from slotId index of lastBoardInserted into Slot to file = "+ streamName);
			FileOutputStream outStr = new FileOutputStream(streamName);
			s = "testerId / index in arraylist of lastInsertForSlot";
			slotMap.forEach((k, v) -> { 
				s = k+"/"+v+"\n";
				try {
					outStr.write(s.getBytes());
				} catch (IOException e1) {
					e1.printStackTrace();
				}}); 
			outStr.close();
		} catch (IOException e) {
			System.err.println("BoardChurnNoGui:showLastSlotList: "+e);
			e.printStackTrace();
		}		
	}
	private void showMemorySize() {
		long mb = 1024L*1024L;
		Runtime runtime = Runtime.getRuntime();
		// Used memory is shown in megabytes, while free memory is shown in bytes.
		long usedMemory =  (runtime.totalMemory() - runtime.freeMemory())/mb; 
		System.out.println("UsedMemory="+(usedMemory)+" freeMemory="+runtime.freeMemory());
	}
	/**
	 * Splits each argument at its first '=', so "a=b=c" gives key "a" and value "b=c". A repeated
	 * key keeps its last value.
	 */
	public static HashMap<String, String> parseArgs(String[] args) {
		HashMap<String, String> startupArgs = new HashMap<String,String>();
		int len = args.length;
		int i, pos;

		// parse args forms of key=value; a bare argument is set to "true"
		for (i=0; i<len; i++) {
			pos = args[i].indexOf('=');
			if (pos < 0)
				startupArgs.put(args[i], "true");
			else {
				startupArgs.put(args[i].substring(0, pos), args[i].substring(pos+1));
			}
		}
		return startupArgs;
	}
	public void passSmToApp(SystemMessage msg) {
	}
}
