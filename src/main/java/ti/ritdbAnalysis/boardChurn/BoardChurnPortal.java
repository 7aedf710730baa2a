package ti.ritdbAnalysis.boardChurn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rtalk.portal.RtalkAppPortal;
import rtalk.sm.SmArray;
import rtalk.sm.SmOmap;
import rtalk.sm.SystemMessage;
import rtalk.util.GuruObject;
import rtalk.util.GuruUtilities;

/**
 * BoardChurnPortal
 * Command-line tool to produce a report on slot/board state-changes from EquipmentLogs
 */
public class BoardChurnPortal extends RtalkAppPortal {
	String	_startTimeUtc = null;
	String	_stopTimeUtc  = null;
	String  _dbOutStartUtc= null;
	String  _dbOutEndUtc  = null;
	String	_platform     = null;
	String  _startOfRunDb = null;
	String  _dataHome     = null;
	String curTesterId    = null; // tester id currently processing
	
	EquipLogLoader  _loader; // loads EquipmentLogs to analyze

	int	totalEqChgLogs  = 0;
	int processedCnt    = 0; // number of EquipmentLogs processed
	EquipLogInfo dbStartTimeEqLog;
	
	public ArrayList<SlotInfo> slotEndHistory;
	public HashMap<String,Integer> slotEndMapIndex;

	/**
	 * local class for information extracted from the query reply
	 * and required to process these files
	 */
	private class EquipLogParms {
		String testerId;
		String pathName;
		String cid;
		String changeFlag;
	}
	EquipLogParms      equipFile;
	List<EquipLogParms> equipLogList;
	EquipLogInfo mostRecentEquipLog = null;
	private ArrayList<SlotInfo> slotChangeHistory; // results of all processing
	HashMap<String,Integer> slotIndexMap; // index location of testerSlot in current EqLog
	HashMap<String,Integer> lastSlotInsert = new HashMap<String,Integer>();
	
	/**
	 * command line invocation
	 */
	public static void main(String[] args) {
		HashMap<String, String> startupArgs=parseArgs(args);
		GuruObject.createTmpDirectory(startupArgs);
		new BoardChurnPortal(SystemMessage.fromRiriString(startupArgs.get("topic"), startupArgs.get("msg"), null),startupArgs);	
		System.exit(0);			      // always calls exit(0) at end
	}
	
	/**
	 * constructor
	 */
	@SuppressWarnings("unchecked")
	public BoardChurnPortal(SystemMessage sm, HashMap<String,String>args) {
		_args=args;

		// creates connection with its own node name
		initConnection(args);
		// The node name is set after initConnection and before createConnection, so it is in place
		// when the connection is made.
		_connection._nodeName = "BoardChurn";
		createConnection(args);
		System.out.println("starting board churn");
		
		ArrayList<String> keys = new ArrayList<String>();
 		keys.add("ti.equip.IsChange");
		keys.add("ri.sys.SystemID"); // maps to testerId
		keys.add("ri.sys.StartTimeUTC");
		keys.add("objPath");
		keys.add("ri.sys.Cid");

		// The task message must carry a "query" omap and may carry a "sort" key, which is handed
		// to the query as given.
		SmOmap task = sm.nextOmap();
		String sort = (String)task.get("sort");
		HashMap<String,SmArray> reply = GuruUtilities.guruKeyValues((SmOmap)task.get("query"), keys, sort, this);
		if(reply == null || reply.isEmpty()) {
			log("no EquipmentLogs found");
			close();
			return;
		}
		// store all file info into queue and drive logic 
		// by changeList per file=>tester
		// changeList is assumed to be in tester/date-time order by sort
		// read out all testerIds in order
		ArrayList<String> testers = reply.get("ri.sys.SystemID").toList();
		// read out all startTimeUtc, in order
		ArrayList<String> startTimes = reply.get("ri.sys.StartTimeUTC").toList();
		ArrayList<String> objPaths = reply.get("objPath").toList();
		ArrayList<String> cids = reply.get("ri.sys.Cid").toList();
		ArrayList<String> changeFlags = reply.get("ti.equip.IsChange").toList();
		
		log("BoardChurnNoGui: EquipmentLogs found - numLogs = " + cids.size());
		// The reply lists are parallel: index i of each list describes the same EquipmentLog. The
		// count comes from startTimes, so every other list must be at least that long.
		int listSize = startTimes.size();
		if(listSize > 0) {
			equipLogList = new ArrayList<EquipLogParms>(listSize);
			for(int i = 0; i < listSize; i++) {
				equipFile = new EquipLogParms();
				equipLogList.add(equipFile);
				equipFile.testerId = testers.get(i);
				equipFile.cid   = cids.get(i);
				equipFile.changeFlag = changeFlags.get(i);
				equipFile.pathName = objPaths.get(i);
				// first time through set both values
				String time = startTimes.get(i);
				// The first entry seeds both bounds. After the loop they hold the earliest and
				// latest run start, e.g. "2020-01-03T..." and "2020-02-10T...".
				if(_startTimeUtc == null) _startTimeUtc = time;
				if(_stopTimeUtc == null)  _stopTimeUtc = time;
				// ISO8601 format works with string check
				if(time.compareTo(_stopTimeUtc) > 0) {
					_stopTimeUtc = time;
				}
				if(time.compareTo(_startTimeUtc) < 0) {
					_startTimeUtc = time;
				}
			}

			// initialize containers used for keeping change state across files and testers
			slotChangeHistory = new ArrayList<SlotInfo>();
			slotEndHistory = new ArrayList<SlotInfo>();
			slotEndMapIndex = new HashMap<String,Integer>();
			
			String eqLogListTester = null;
			int eqLogListIndex = 0;
			// loader pulls EquipmentLogs for processing
			_loader = new EquipLogLoader(this);

			long buildLogsStartMsec = System.currentTimeMillis();
			// Safe because listSize > 0 means equipLogList has at least one entry.
			eqLogListTester = equipLogList.get(eqLogListIndex).testerId;
			try {
				slotIndexMap = null;
				// Each call handles one tester's run of entries and returns where the next tester
				// starts, or -1 when the list is used up. A tester whose entries are not
				// contiguous gets a fresh tracker for each run. A log whose processing throws is
				// skipped.
				while((eqLogListIndex = processCurChangeListTester(eqLogListTester, eqLogListIndex)) > 0) {
					eqLogListTester = equipLogList.get(eqLogListIndex).testerId;
					// repeat if more than a single change tracker needs to be run
				}	
			}
			catch(Exception e) {
				logError(e);
				close();
				return;
			}
			
			long totalTimeSec = (System.currentTimeMillis() - buildLogsStartMsec)/1000;
			log("EquipLogs processed="+ processedCnt+" changeLogsCreated="+totalEqChgLogs+" totaltime="+ totalTimeSec+" seconds");		

			// need to process before adding slotEndHistory
			// update BoardEndBDInsertDate for SlotInit and SlotUpdate events
			slotChangeHistory.forEach(curSlot -> {
				if(curSlot.eventName.equals("SlotInit") ||curSlot.eventName.equals("SlotUpdate")) {
					// This key must match the one built in processCurChangeListTester (cellId +
					// "_" + slotUniqueId, e.g. "T12_S3"), or the lookup below misses.
					String testerSlot = curSlot.cellId + "_" + curSlot.slotUniqueId;
					Integer slotEndIndex = slotEndMapIndex.get(testerSlot);
					if(slotEndIndex == null) {
						System.err.println("BoardChurnNoGuiMain: No record in slotEndMap for testerSlotId=" + testerSlot + " - shouldn't happen");
					}
					else {
						SlotInfo endSlot = slotEndHistory.get(slotEndIndex);
						// When several SlotInit/SlotUpdate events share a slot, each one
						// overwrites this, so the last one in list order sets the date.
						endSlot.slotEndBdInsertDate = curSlot.curBdOrigEqLogInfo.runStartDttmUtc;
					}
				}
			});
			
			// add SlotEnd history to master list at end - to avoid slotEnd mixed order in output
			for(int i=0;i<slotEndHistory.size();i++) {
				slotChangeHistory.add(slotEndHistory.get(i));
			}
			
			// once all equipLogs processed - write slotChangeHistory to the EquipChangeDb
			try {
				CreateEquipChangeDb eqChgDb = new CreateEquipChangeDb(this,_startTimeUtc,_stopTimeUtc);
				// A false result ends the run here: no response is sent.
				if(!eqChgDb.outEquipChangeDb(slotChangeHistory)) {
					close();
					return;
				}
				
				log("BoardChurn: completed successfully");

				// send SystemMessage to cell with the resulting db
				SystemMessage dbsend = createAsyncResponse(sm, task, _channel);
				if(dbsend == null) {
					close();
					return; // no response could be created
				}
					
				// add ritdb to response after opening and closing dbFile
				dbsend.getPayload().end();
				eqChgDb.getDb().prepareToCopy();
				dbsend.getPayload().put(GuruUtilities.getFile(eqChgDb.getDb()._dbFile));
				eqChgDb.getDb().close();		
				sendSmToCell(dbsend);
			}
			catch(Exception e) {
				logError(e);
			}
			System.out.println("board churn done");
			close();
			return;
		} // end of normal path with input in guru

		logVerbose("no EquipmentLogs found");
		close();
		return;
	}
	
	/**
	 * process a single chunk of the equipLog queue, one tester 
	 * at a time - assumes all eqLogs for a given testerId are grouped together in the queue
	 * @param curTesterId
	 * @param index
	 * @return index of the first entry of the next tester, or -1 when done
	 */
	private int processCurChangeListTester(String curTesterId, int index) {
		EquipLogInfo curEquipLog = null;
		EquipChangeTracker eqChgTracker = new EquipChangeTracker(_args, curTesterId,_startTimeUtc,slotChangeHistory,
		   lastSlotInsert, this);
		
		while(index < equipLogList.size()) {
		   EquipLogParms eqFileInfo = equipLogList.get(index);
		   // The chunk ends at the first entry for a different tester. Its index is returned so
		   // the caller can start the next tracker there.
		   if(!eqFileInfo.testerId.equals(curTesterId)) return index;
			
			try {
				if((curEquipLog = _loader.loadEquipLog(eqFileInfo.pathName,curTesterId)) == null) {
					System.err.println("BoardChurnNoGui.processCurChangeListTester: load failed for file="+eqFileInfo.pathName +
					"\n  May be due to empty EquipmentLog file or file not containing a ritdb1 table - skip file and continue");
					// Skipped files are not counted in processedCnt.
					index++; // allow run to continue without fatal error
					continue;
				}

				// update slotEndHistory containing EndOfRun extract for each slotId/curBoardId 
				// used to update finalState for remaining slotChangeHistory entries (supplies BdInsertDT)
				for(int i = 0; i < curEquipLog.slots.size(); i++) {
					SlotInfo curSl = curEquipLog.slots.get(i);
					// Slots numbered above 100 never get a SlotEnd record.
					if(curSl.slotNumber > 100) continue; // ignore slots numbered above 100
					SlotInfo newSl = new SlotInfo();
					String tId = newSl.cellId = curEquipLog.cellId;
					newSl.curEqLogInfo = curEquipLog;
					newSl.eventName = "SlotEnd";
					// copy slot-fields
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
					
					// update index in slot end history using last instance in ended file
					String testerSlotId = tId + "_" + curSl.slotUniqueId;
					// Replacing in place keeps each slot at the position where it was first seen.
					// Its content comes from the latest log loaded, so SlotEnd output keeps
					// first-seen order but reflects the final state.
					if(slotEndMapIndex.containsKey(testerSlotId)) {
						Integer slotEndHistIndex = slotEndMapIndex.get(testerSlotId);
						slotEndHistory.set(slotEndHistIndex, newSl);
					}
					else {
						slotEndMapIndex.put(testerSlotId, slotEndHistory.size());
						slotEndHistory.add(newSl);
					}
				}
			}
			catch(Exception e) {
				System.err.println("BoardChurnNoGui:processCurChangeListTester: Exception: " + e);
				e.printStackTrace();
				index++; // skip this log, like one that fails to load
				continue;
			}

			if(curEquipLog != null) {
				// process changes and populate slotHistory into container
				if(eqChgTracker.findChanges(curEquipLog, slotIndexMap,dbStartTimeEqLog)) 
					totalEqChgLogs++;
				processedCnt++;
			}
			index++;
		}
	
		// Reaching the end of the list means every tester is done.
		return -1;
	}

	/**
	 * override of function from RtalkAppPortal, but not used here
	 */
	public void passSmToApp(SystemMessage msg) {};

	/**
	 * return current version
	 */
	public String getVersion() {
		return "200523";
	}
	
}
