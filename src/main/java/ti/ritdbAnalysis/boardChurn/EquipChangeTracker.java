/*
 * Compares successive equipment log snapshots of one test cell and records slot-level changes in a
 * slot history list shared with the caller. The first log seen becomes the baseline, or history
 * restored through the three-argument findChanges does. Each later log is compared slot by slot
 * with the one before, matched by slotUniqueId. The board-to-slot maps of both logs show where a
 * board came from and where a slot's old board went. Changed slots, new slots and software version
 * changes are appended to the shared list, and RitdbEvent rows go into a SystemMessage payload
 * when the matching output flag is set. Logs must be passed in order, since each call turns the
 * current log and slot maps into the previous ones.
 */
package ti.ritdbAnalysis.boardChurn;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import rtalk.ritdb.RitdbEvent;
import rtalk.sm.SystemMessage;

public class EquipChangeTracker {    
    public boolean fatalErrorOccurred = false;
    /**
     * Set once a baseline exists, either from the first log or from restored history, and chooses
     * between the init and update paths of findChanges.
     */
    private boolean havePreviousHistory = false;
    BoardChurnPortal _logger = null;
    
    /**
     * softwareUpdated and isSlotChange are reset at the start of every findChanges call, so they
     * describe only the most recent log.
     */
    public boolean softwareUpdated = false; 
    public boolean isSlotChange = false;
    public boolean lookForPreviousChangeFile = true; 
    /**
     * Running sequence counter handed to each new RitdbEvent; it advances as header and data rows
     * are added, so each event starts from the count the one before left behind.
     */
    private long seq;
    /**
     * Output switches: an event message is built only when its flag is set, and the constructor
     * clears all of them.
     */
    private boolean outEquipEvents;
    private boolean outEqChgEvents;
    private boolean outEqInitEvents;
    private boolean outSlotInitEvents;
    private boolean outSlotUpdEvents;
    private boolean outSwChgEvents;
    
    String _equipmentFile;
    
    boolean verbose = false;
    
    SystemMessage sm;
    RitdbEvent evMsg;
    
    private HashMap<String, String> prevBoardMap;  // curBoardMap of prevLog
    /**
     * Maps boardId to the slotUniqueId that holds it in the current log; prevBoardMap holds the
     * same mapping for the log before, so a board found in both has stayed on this tester.
     */
    private HashMap<String, String> curBoardMap;    
    
    public Long fileCreateTime; 
    public String testerUpdDttmUtc;

    private String _runStartTime;

    public String testFacilityId = "undefined";    
    public String testerPlatform = "undefined";    
    public String testPassName = "undefined";
    public String cellId = "undefined";	
    public String jobName = "undefined";   
    public String testPgm = "undefined"; 
    public String osVersion = "undefined";
    public String uspVersion = "undefined";
    public String productId = "undefined";
    public String lotId = "undefined";
    
    
    public String runStartDttmUtc;
    public String pgmLoadMarker = "undefined";
    public String runUuid;
    public String fileUuid;
    
    /**
     * Caller-owned history list that this class only appends to; slot index maps and
     * _lastSlotInsert refer to entries by position, so removing or reordering entries would break
     * those lookups.
     */
    private ArrayList<SlotInfo> _slotChangeHistory;
    /**
     * Keyed by cellId + "_" + slotUniqueId, holds the history index of the latest slot that
     * appeared with no record in the previous log.
     */
    private HashMap<String, Integer> _lastSlotInsert;
    private EquipLogInfo curEqLogInfo = null;
    private EquipLogInfo prevEqLogInfo;
    /**
     * Slots of the log being processed, keyed by slotUniqueId; it becomes prevSlotMap on the next
     * call.
     */
    private HashMap<String, SlotInfo> curSlotMap;
    /**
     * Per slotUniqueId, the SlotInfo of the last recorded init or change for that slot, replaced
     * whenever a slot update is recorded; time in slot and destination lookups measure from this
     * entry.
     */
    private HashMap<String, SlotInfo> origSlotMap; // Original SlotInfo hashMap with the key = slotUniqueId
    
    /**
     * Leaves the history list and maps unset, so findChanges needs an object built with the other
     * constructor.
     */
    public EquipChangeTracker() { 
    }  
    
    /**
     * Keeps references to the caller's history list and last-insert map rather than building new
     * ones, so the additions made here are seen by the caller.
     */
    public EquipChangeTracker(HashMap<String, String> args, String curTesterId, String startTime, 
        ArrayList<SlotInfo> slotChangeHistory, HashMap<String, Integer> lastSlotInsert, BoardChurnPortal portal) {
        outSwChgEvents = false;
        outSlotUpdEvents = false;
        outSlotInitEvents = false;
        outEqChgEvents = false;
        outEquipEvents = false;
        this._logger = portal;
        this._slotChangeHistory = slotChangeHistory;
        this._lastSlotInsert = lastSlotInsert;
        this.curSlotMap = new HashMap<String, SlotInfo>();
        this.origSlotMap = new HashMap<String, SlotInfo>();
        _runStartTime = startTime;
    } 
    
    /**
     * Restores baseline state from earlier history on the first call only: slotIndexMap gives, per
     * slotUniqueId, the index in the shared history of that slot's latest record, and
     * mostRecentTimeEqLog becomes the log the next comparison uses. Once a baseline exists, or
     * when the index map is null or empty, the call is a plain single-log findChanges.
     */
    public boolean findChanges(EquipLogInfo curLog, HashMap<String, Integer> slotIndexMap, EquipLogInfo mostRecentTimeEqLog) { 
        if (this.havePreviousHistory) {
            return (findChanges(curLog));        
        } else if (slotIndexMap == null) {
            return (findChanges(curLog));
        } else if (slotIndexMap.isEmpty()) {
            return (findChanges(curLog));
        }
        // Rebuilding both maps from history makes the restored records stand in as the previous
        // log, so the following call takes the update path. Example: an entry S3 -> 7 puts history
        // entry 7 into curSlotMap and origSlotMap under S3 and maps its boardId to S3.
        this.curSlotMap = new HashMap<String, SlotInfo>();
        this.curBoardMap = new HashMap<String, String>(); // boardId : slotUniqueId
        slotIndexMap.forEach((slotId, index) -> {
             SlotInfo slot = _slotChangeHistory.get(index);
             this.curSlotMap.put(slotId, slot);
             this.curBoardMap.put(slot.boardId, slot.slotUniqueId);
             this.origSlotMap.put(slotId, slot); 
         });       
        // The one-argument call shifts this into prevEqLogInfo, so the version checks compare with
        // the restored log.
        this.curEqLogInfo = mostRecentTimeEqLog; 
        this.havePreviousHistory = true;
        return (findChanges(curLog));  
    } 
    
    /**
     * On a first log it returns true only when an init event output is on; later it returns true
     * when tester event output is on or a slot or software change was found. The first steps must
     * run in this order: the current log, slot map and board map become the previous ones before
     * the new log replaces them. curSlotMap is rebuilt from scratch, so slots missing from the new
     * log drop out.
     */
    public boolean findChanges(EquipLogInfo newEquipLogInfo) {
        this.isSlotChange = false;
        boolean slotsUpdated = false;
        this.softwareUpdated = false; 
        this.prevEqLogInfo = this.curEqLogInfo;
        this.curEqLogInfo = newEquipLogInfo;
        EquipLogInfo curLog = newEquipLogInfo;
        HashMap<String, SlotInfo> prevSlotMap = this.curSlotMap;
        this.curSlotMap = new HashMap<String, SlotInfo>();
        this.prevBoardMap = this.curBoardMap;
        this.curBoardMap =  this.curEqLogInfo.boardMap;
        
        // Header fields are copied from the new log before any event is built, so the update-path
        // version checks compare these new values against prevEqLogInfo.
        this.pgmLoadMarker = this.curEqLogInfo.pgmLoadMarker;
        this.testFacilityId = this.curEqLogInfo.testFacilityId;
        this.testerPlatform = this.curEqLogInfo.testerPlatform;
        this.testPassName = this.curEqLogInfo.testPassName;
        this.cellId = this.curEqLogInfo.cellId;
        this.jobName = this.curEqLogInfo.jobName;
        this.testPgm = this.curEqLogInfo.testPgm;
        this.productId = this.curEqLogInfo.productId;
        this.lotId = curEqLogInfo.lotId;
        this.runStartDttmUtc = curEqLogInfo.runStartDttmUtc;
        this.osVersion = curEqLogInfo.osVersion;
        this.uspVersion = curEqLogInfo.uspVersion;
        this.runUuid = curEqLogInfo.runUuid;  
        this.fileUuid = curEqLogInfo.fileUuid;
        // A fresh message is made for each log on the cellId channel, and every event of this call
        // is copied into its payload.
        this.sm = new SystemMessage(this.cellId, "equipEvents", null, "");
        // Baseline path: no earlier log exists, so every real slot is recorded as SlotInit with no
        // previous log.
        if (!this.havePreviousHistory) {
            curEqLogInfo.eventName = "TesterLogInit";
            this.testerUpdDttmUtc = curLog.runStartDttmUtc;
            if (outEquipEvents || outEqInitEvents) {
                startEvent("hardware", "TesterLogInit", curLog);
                evMsg.addRow("FILE_CREATE_TIME", curLog.fileCreateTime);
                evMsg.addRow("RUN_UUID", curLog.runUuid);
                evMsg.addRow("FILE_UUID", curLog.fileUuid);
                evMsg.addRow("TEST_FACILITY_ID", curLog.testFacilityId);
                evMsg.addRow("TESTER_PLATFORM", curLog.testerPlatform);
                evMsg.addRow("TEST_PASS_NAME", curLog.testPassName);
                evMsg.addRow("CELL_ID", curLog.cellId);     
                evMsg.addRow("JOB_NAME", curLog.jobName); 
                evMsg.addRow("LOT_ID", curLog.lotId);  
                evMsg.addRow("CELL_SW_NAME", curLog.testPgm);
                evMsg.addRow("PRODUCT_ID", curLog.productId);
                evMsg.addRow("OS_VERSION", curLog.osVersion);   
                evMsg.addRow("USP_VERSION", curLog.uspVersion);
                this.seq += 18L;
                evMsg.copyToMessage(sm.getPayload());
            }
            SlotInfo slotCurInfo;
            for (int i = 0; i < curLog.slots.size(); i++) {
                slotCurInfo = curLog.slots.get(i); 
                // Slot numbers above 100 are dummy slots and are skipped, as in the update loop.
                if (slotCurInfo.slotNumber <= 100L) {
                    String slotId = slotCurInfo.slotUniqueId;
                    slotCurInfo.curEqLogInfo = this.curEqLogInfo;
                    slotCurInfo.prevEqLogInfo = null;
                    slotCurInfo.eventName = "SlotInit";
                    // timeInSlot is taken from whatever curBdOrigEqLogInfo the slot carries on
                    // arrival, since it is set to this log only afterwards; with none,
                    // setTimeInSlot returns null.
                    slotCurInfo.timeInSlot = setTimeInSlot(slotCurInfo);
                    this.curSlotMap.put(slotId, slotCurInfo);
                    this.origSlotMap.put(slotId, slotCurInfo);
                    slotCurInfo.curBdOrigEqLogInfo = this.curEqLogInfo; 
                    // Every baseline slot is appended to the shared history whether or not event
                    // output is on.
                    this._slotChangeHistory.add(slotCurInfo);
                    if (outSlotInitEvents) {
                        startEvent("hardware", "SlotInit", curLog);
                        evMsg.addRow("SLOT_UNIQUE_ID", slotId);
                        evMsg.addRow("SLOT_STATE", slotCurInfo.slotState);
                        evMsg.addRow("SLOT_NUMBER", slotCurInfo.slotNumber);
                        evMsg.addRow("RESOURCE_ID", slotCurInfo.resourceId);
                        if (slotCurInfo.slotState.equals("RESOURCE_CONNECTION")) {
                            evMsg.addRow("BOARD_ID", slotCurInfo.boardId);
                            evMsg.addRow("BOARD_TYPE", slotCurInfo.boardType);
                            evMsg.addRow("SERIAL_NUMBER", slotCurInfo.boardSerialNumber);
                            evMsg.addRow("PART_NUMBER", slotCurInfo.boardPartNumber);
                            evMsg.addRow("PCB_REV", slotCurInfo.boardPcbRev);
                            evMsg.addRow("ASSEMBLY_REV", slotCurInfo.boardAssemblyRev);
                            for (int j = 0; j < slotCurInfo.modules.size(); j++) {
                                String moduleId = slotCurInfo.modules.get(j).moduleId;
                                evMsg.addRow("MODULE_ID", moduleId);
                                this.seq += 1L;
                            }
                        }                    
                        if (!outEquipEvents) {
                            evMsg.addRow("RUN_START_DTTM_UTC", curLog.runStartDttmUtc);
                            evMsg.addRow("CELL_ID", curLog.cellId);
                        }
                        this.seq += 10L; 
                        this.sm.setChannel(this.cellId);
                        evMsg.copyToMessage(this.sm.getPayload());                     
                    } 
                }
            }
            this.havePreviousHistory = true;
            // The slot list is dropped once recorded; the SlotInfo objects live on in the maps and
            // history.
            curLog.slots = null;
            if (outEquipEvents || outEqInitEvents || outSlotInitEvents) return (true);
            return (false);
        }
        curEqLogInfo.eventName = "TesterLogUpdate";
        // this is not an initial history, provide tester-level diffs
        if (this.outEquipEvents || outEqChgEvents) {
            startEvent("hardware", "TesterLogUpdate", curLog);
            // do equip event row update and message buffer population here
            evMsg.addRow("FILE_CREATE_TIME", curLog.fileCreateTime);
            evMsg.addRow("RUN_UUID", curLog.runUuid);
            evMsg.addRow("FILE_UUID", curLog.fileUuid);
            evMsg.addRow("TEST_FACILITY_ID", curLog.testFacilityId);
            evMsg.addRow("TESTER_PLATFORM", curLog.testerPlatform);
            evMsg.addRow("TEST_PASS_NAME", curLog.testPassName);
            evMsg.addRow("CELL_ID", curLog.cellId);     
            evMsg.addRow("JOB_NAME", curLog.jobName); 
            evMsg.addRow("LOT_ID", curLog.lotId);  
            evMsg.addRow("CELL_SW_NAME", curLog.testPgm);
            evMsg.addRow("PRODUCT_ID", curLog.productId);
            evMsg.addRow("OS_VERSION", curLog.osVersion);   
            evMsg.addRow("USP_VESION", curLog.uspVersion);
            this.seq += 18L;   
            evMsg.copyToMessage(this.sm.getPayload());        
        }
        // swEventStarted lets an OS and a USP version change share one SoftwareUpdate event: the
        // second check adds its rows to the event the first one began.
        boolean swEventStarted = false;
        // this.osVersion already holds the new log's value, so this compares new against previous;
        // equals is called on the new value, so a null version there would throw
        // NullPointerException.
        if (!this.osVersion.equals(this.prevEqLogInfo.osVersion)) {
            this.softwareUpdated = true;
            if (outSwChgEvents) { 
                if (!swEventStarted) {
                    startEvent("software", "SoftwareUpdate", curLog);
                }
                evMsg.addRow("OS_VERSION", curLog.osVersion);
                evMsg.addRow("PREVIOUS_OS_VERSION", this.prevEqLogInfo.osVersion);
                swEventStarted = true;
                this.seq += 2L;
            } 
        }
        if (!this.uspVersion.equals(this.prevEqLogInfo.uspVersion)) {
            this.softwareUpdated = true;
            if (outSwChgEvents) { 
                if (!swEventStarted) {
                    startEvent("software", "SoftwareUpdate", curLog);
                }
                evMsg.addRow("USP_VESION", curLog.uspVersion);
                evMsg.addRow("PREVIOUS_USP_VERSION", this.prevEqLogInfo.uspVersion);
                swEventStarted = true;
                this.seq += 2L;
            } 
        }
        // A software change goes into the history as a synthetic SlotInfo with no slot fields,
        // carrying the cell, the time and both logs.
        if (this.softwareUpdated) {
            if (outSwChgEvents) { 
                evMsg.copyToMessage(this.sm.getPayload());
            }
            SlotInfo swSlot = new SlotInfo();
            swSlot.eventName = "SoftwareUpdate";
            swSlot.cellId = this.cellId;
            swSlot.slotUpdDttmUtc = this.curEqLogInfo.runStartDttmUtc;
            swSlot.curEqLogInfo = this.curEqLogInfo;
            swSlot.prevEqLogInfo = this.prevEqLogInfo;
            this._slotChangeHistory.add(swSlot);
        }
        boolean slotUpdate;
        int numSlotChanges = 0;
        SlotInfo slotPrevInfo;
        // Each real slot is matched to the previous log by slotUniqueId and classified by its
        // current and previous slotState; slotUpdate starts true, so any transition not explicitly
        // marked unchanged is recorded.
        for (int i = 0; i < curLog.slots.size(); i++) {
            slotUpdate = true;
            SlotInfo slotCurInfo = curLog.slots.get(i); 
            if (slotCurInfo.slotNumber <= 100L) { // ignore dummy slots
                // Results start as UNKNOWN with no source or destination; a transition that sets
                // no flag keeps UNKNOWN, so EMPTY_SLOT after DISABLED_SLOT is recorded as an
                // UNKNOWN change.
                slotCurInfo.changeFlag = "UNKNOWN";
                slotCurInfo.sourceFlag = null;
                slotCurInfo.destinationFlag = null;
                slotCurInfo.curEqLogInfo = this.curEqLogInfo;
                slotCurInfo.prevEqLogInfo = this.prevEqLogInfo;
                slotCurInfo.eventName = null;
                String slotId = slotCurInfo.slotUniqueId;
                // Every real slot enters curSlotMap, including ones skipped below, so the next
                // call compares against it.
                this.curSlotMap.put(slotId, slotCurInfo);
                slotPrevInfo = prevSlotMap.get(slotId);
                // A slot absent from the previous log is recorded as a new SlotInit rather than as
                // a change.
                if (slotPrevInfo == null) { 
                    if (slotCurInfo.slotNumber > 100L) {
                        System.out.println("EquipChangeTrecker.findChangesC: slotNumber=" + slotCurInfo.slotNumber + 
                            " - dummy slot ignore curSlot record; cur pgmLoadMarker=" + this.pgmLoadMarker);
                    } else {
                        System.out.println("EquipChangeTracker.findChanges: prevSlotMap has no key matching requested slotId: shouldn't happen: slotUniqueId=" + 
                            slotId + " cur pgmLoadMarker=" + this.pgmLoadMarker + " prev pgmLoadMarker=" + this.prevEqLogInfo.pgmLoadMarker +
                            " - adding slot for future analysis");
                        slotCurInfo.eventName = "SlotInit";
                        slotCurInfo.prevEqLogInfo = null;
                        // origSlotMap is set here only when the slot carries no earlier original
                        // record.
                        if (slotCurInfo.origSlotInfo == null) {
                            this.origSlotMap.put(slotId, slotCurInfo);
                        }  
                        // The value is the history size before the add, which is the index the
                        // slot lands at: with 12 entries, key C1_S3 maps to 12 and the slot
                        // becomes entry 12.
                        this._lastSlotInsert.put(this.cellId+"_"+slotId, this._slotChangeHistory.size());
                        if (slotCurInfo.origSlotInfo != null) {
                            slotCurInfo.prevBdOrigEqLogInfo = slotCurInfo.origSlotInfo.curBdOrigEqLogInfo; 
                        }
                        slotCurInfo.curBdOrigEqLogInfo = slotCurInfo.curEqLogInfo; 
                        this._slotChangeHistory.add(slotCurInfo);
                    }
                } else { 
                    // setDestFlagAndAddChange reads this slot's origSlotMap entry without a null
                    // check, so a missing entry skips classification entirely; the slot still
                    // stays in curSlotMap.
                    slotCurInfo.origSlotInfo = this.origSlotMap.get(slotId);
                    if (slotCurInfo.origSlotInfo == null) {
                        System.out.println("EquipChangeTracker.findChanges: origSlotMap has no key matching requested slotId: shouldn't happen: slotUniqueId=" + 
                            slotId + " cur pgmLoadMarker=" + this.pgmLoadMarker + " - Ignore slot");                     
                    } else {          
                        switch (slotCurInfo.slotState) { 
                            case "RESOURCE_CONNECTION":
                                // Board present now: the same board in both logs is no change, a
                                // different board is a REPLACE with both source and destination, a
                                // board after EMPTY_SLOT is an ADD, and the other earlier states
                                // give REPLACE with a source.
                                switch(slotPrevInfo.slotState) {
                                    case "RESOURCE_CONNECTION":
                                        if (slotCurInfo.boardId.equals(slotPrevInfo.boardId)) { 
                                            slotUpdate = false; 
                                        } else {
                                            slotCurInfo.changeFlag = "REPLACE"; 
                                            setSourceFlagAndAddChange(slotCurInfo);
                                            setDestFlagAndAddChange(slotCurInfo);
                                            this._logger.logVerbose("EquipChangeTracker:findChanges: RESOURCE_CONNECTIONs: slot=" + slotCurInfo.slotUniqueId + 
                                                "; curSlotBd=" + slotCurInfo.boardId + "; prevSlot=" + slotId + "; prevSlotBd=" + slotPrevInfo.boardId);
                                        }
                                        break;
                                    case "DISABLED_SLOT":
                                        slotCurInfo.changeFlag = "REPLACE"; 
                                        setSourceFlagAndAddChange(slotCurInfo);
                                        break;
                                    case "UNKNOWN_SLOT":
                                        slotCurInfo.changeFlag = "REPLACE"; 
                                        setSourceFlagAndAddChange(slotCurInfo);
                                        break;
                                    case "DEFECTIVE_SLOT":
                                        slotCurInfo.changeFlag = "REPLACE"; 
                                        if (slotCurInfo.boardId.equals(slotPrevInfo.boardId)) { // could be cleared from DEFECTIVE_SLOT, or just reinstalled
                                            slotCurInfo.sourceFlag = "sameBoard";
                                        } else {
                                            setSourceFlagAndAddChange(slotCurInfo);
                                        }
                                        break; 
                                    case "EMPTY_SLOT":
                                        slotCurInfo.changeFlag = "ADD";
                                        setSourceFlagAndAddChange(slotCurInfo);
                                        break;
                                    // An unlisted previous state is logged, but slotUpdate stays
                                    // true, so the slot is still recorded with changeFlag UNKNOWN.
                                    default:
                                        this._logger.logError("EquipChangeTracker.findChanges: unhandled condition: current Slot = resourceConnection); previous Slot = " + 
                                            slotPrevInfo.slotState);
                                }
                                break;
                            case "DEFECTIVE_SLOT":
                                slotCurInfo.changeFlag = "DEFECTIVE"; 
                                switch (slotPrevInfo.slotState) {
                                    case "DISABLED_SLOT":
                                        break;
                                    case "UNKNOWN_SLOT":
                                        break;
                                    case "DEFECTIVE_SLOT":
                                        slotUpdate = false; 
                                        break;
                                    case "EMPTY_SLOT":
                                        break;
                                    // A connected slot now marked defective: sourceFlag tells
                                    // whether the reported board is the same one, another board
                                    // that was on this tester in the previous log, or neither; a
                                    // set destination turns DEFECTIVE into MOVE.
                                    case "RESOURCE_CONNECTION":
                                        if (slotCurInfo.boardId.equals(slotPrevInfo.boardId)) { // could be cleared from DEFECTIVE_SLOT, or just reinstalled
                                            slotCurInfo.sourceFlag = "sameBoard";
                                        } else if (this.prevBoardMap.containsKey(slotCurInfo.boardId)) {
                                            slotCurInfo.sourceFlag = "thisTester";
                                        } else {
                                            slotCurInfo.sourceFlag = "notThisTester";
                                        }
                                        if (setDestFlagAndAddChange(slotCurInfo)) {
                                            slotCurInfo.changeFlag = "MOVE";
                                        }
                                        break;
                                    default:
                                        this._logger.logError("EquipChangeTracker.findChanges: unhandled condition: current Slot = emptySlot previous Slot = " + 
                                            slotPrevInfo.slotState);
                                }
                                break;
                            case "EMPTY_SLOT":
                                switch (slotPrevInfo.slotState) { 
                                    case "DISABLED_SLOT":
                                        break;
                                    case "UNKNOWN_SLOT":
                                        break;
                                    case "DEFECTIVE_SLOT":
                                        break;
                                    case "EMPTY_SLOT":
                                        slotUpdate = false; 
                                        break;
                                    // Board removed: REMOVE, with the destination telling where
                                    // the slot's last recorded board is now.
                                    case "RESOURCE_CONNECTION":  
                                        slotCurInfo.changeFlag = "REMOVE"; 
                                        setDestFlagAndAddChange(slotCurInfo);
                                        break;
                                    default:
                                        this._logger.logError("EquipChangeTracker.findChanges: unhandled condition: current Slot = emptySlot previous Slot = " + 
                                            slotPrevInfo.slotState);
                                } 
                                break;
                            case "DISABLED_SLOT":
                                switch (slotPrevInfo.slotState) {
                                    case "DISABLED_SLOT":
                                        slotUpdate = false; 
                                        break;
                                    case "UNKNOWN_SLOT":
                                        break;
                                    case "DEFECTIVE_SLOT":
                                        break;
                                    case "EMPTY_SLOT":
                                        break;
                                    // A board leaving a slot that is now DISABLED_SLOT is a MOVE
                                    // only when the slot's last recorded board has an id;
                                    // otherwise changeFlag stays UNKNOWN.
                                    case "RESOURCE_CONNECTION":
                                        if (setDestFlagAndAddChange(slotCurInfo)) {
                                            slotCurInfo.changeFlag = "MOVE";
                                        }
                                        break;
                                    default:
                                        this._logger.logError("EquipChangeTracker.findChanges: unhandled condition: current Slot = emptySlot previous Slot = " + 
                                            slotPrevInfo.slotState);
                                }
                                break;
                            case "UNKNOWN_SLOT":
                                switch (slotPrevInfo.slotState) {
                                    case "DISABLED_SLOT":
                                        break;
                                    case "UNKNOWN_SLOT":
                                        slotUpdate = false; // ignore unchanged unknown slots
                                        break;
                                    case "DEFECTIVE_SLOT":
                                        break;
                                    case "EMPTY_SLOT":
                                        break;
                                    case "RESOURCE_CONNECTION":
                                        // Same rule as for DISABLED_SLOT: MOVE only when the last
                                        // recorded board of this slot has an id.
                                        if (setDestFlagAndAddChange(slotCurInfo)) {
                                            slotCurInfo.changeFlag = "MOVE";
                                        }
                                        break;
                                    default:
                                        this._logger.logError("EquipChangeTracker.findChanges: unhandled condition: current Slot = emptySlot previous Slot = " + 
                                            slotPrevInfo.slotState);
                                }
                                break;
                            default:
                                this._logger.logError("EquipChangeTracker.findChanges: unhandled condition: currentSlot=" + 
                                    slotCurInfo.slotState + " previousSlot=" + slotPrevInfo.slotState);
                        } 
                        // Recording a change: the slot's update time is this log's run start, and
                        // the slot becomes the new origSlotMap entry.
                        if (slotUpdate) { 
                            this.isSlotChange = true;
                            slotCurInfo.eventName = "SlotUpdate";
                            slotsUpdated = true;
                            numSlotChanges++;
                            slotCurInfo.slotUpdDttmUtc = curLog.runStartDttmUtc;
                            if (outSlotUpdEvents) {
                                startEvent("hardware", "SlotUpdate", curLog);
                                evMsg.addRow("SLOT_UNIQUE_ID", slotCurInfo.slotUniqueId);
                                evMsg.addRow("SLOT_STATE", slotCurInfo.slotState);
                                evMsg.addRow("SLOT_NUMBER", slotCurInfo.slotNumber);
                                evMsg.addRow("RESOURCE_ID", slotCurInfo.resourceId);
                                this.seq += 6L;
                                if (slotCurInfo.slotState.equals("RESOURCE_CONNECTION")) {
                                    evMsg.addRow("BOARD_ID", slotCurInfo.boardId);
                                    evMsg.addRow("SERIAL_NUMBER", slotCurInfo.boardSerialNumber);
                                    evMsg.addRow("BOARD_TYPE", slotCurInfo.boardType);
                                    evMsg.addRow("PART_NUMBER", slotCurInfo.boardPartNumber);
                                    evMsg.addRow("PCB_REV", slotCurInfo.boardPcbRev);
                                    evMsg.addRow("ASSEMBLY_REV", slotCurInfo.boardAssemblyRev);
                                    this.seq += 6L;
                                    for (int j = 0; j < slotCurInfo.modules.size(); j++) {
                                        evMsg.addRow("MODULE_ID", slotCurInfo.modules.get(j).moduleId);
                                        this.seq += 1L;
                                    }
                                }
                                evMsg.addRow("CHANGE_FLAG", slotCurInfo.changeFlag); 
                                evMsg.addRow("SOURCE_FLAG", slotCurInfo.sourceFlag); 
                                this.seq += 4L;
                                // Previous board and modules are listed only when the previous
                                // state was a connection.
                                if (slotPrevInfo.slotState.equals("RESOURCE_CONNECTION")) { 
                                    evMsg.addRow("PREVIOUS_BOARD_ID", slotPrevInfo.boardId);      
                                    for (int j = 0; j < slotPrevInfo.modules.size(); j++) {
                                        evMsg.addRow("PREVIOUS_MODULE_ID", slotPrevInfo.modules.get(j).moduleId);
                                        this.seq += 1L;
                                    }
                                }
                                evMsg.copyToMessage(this.sm.getPayload());                            
                            } 
                            // Order matters: the previous original is read before the put replaces
                            // it, and setTimeInSlot then measures from that record's
                            // curBdOrigEqLogInfo run start to this log's. curBdOrigEqLogInfo is
                            // set to this log only afterwards, so the next change measures from
                            // here.
                            slotCurInfo.origSlotInfo = this.origSlotMap.get(slotId);
                            this.origSlotMap.put(slotId, slotCurInfo);
                            slotCurInfo.timeInSlot = setTimeInSlot(slotCurInfo);
                            // prevBdOrigEqLogInfo keeps the log in which the slot's previous
                            // recorded state began, linking each record to the one before.
                            if (slotCurInfo.origSlotInfo != null) {
                                slotCurInfo.prevBdOrigEqLogInfo = slotCurInfo.origSlotInfo.curBdOrigEqLogInfo; 
                            }
                            slotCurInfo.curBdOrigEqLogInfo = slotCurInfo.curEqLogInfo; 
                            this._slotChangeHistory.add(slotCurInfo);
                        }
                    }
                }
            }
        }        
        // Leaves prevBoardMap describing the log just processed.
        this.prevBoardMap = curLog.boardMap;        
        if (slotsUpdated) { 
            // testerUpdDttmUtc moves only on slot changes; a software-only change leaves it at the
            // earlier time.
            this.testerUpdDttmUtc = curLog.runStartDttmUtc;
            sm.setChannel(this.cellId);  
            if (numSlotChanges > 0) {
                this._logger.logVerbose(" EquipChangeTracker.findChanges: numSlotUpdates for " + 
                this.cellId + "=" + numSlotChanges);
            }
        }
        curLog.slots = null; // release the slot list once processed
        if (this.outEquipEvents || slotsUpdated || this.softwareUpdated) return (true);
        return (false);
    } 

    /**
     * Begins a new event: the message gets the current seq and the next event id from the portal,
     * eight header rows are added, and seq advances by 10. The caller adds body rows to evMsg and
     * copies it into the payload; evMsg is replaced on each call, so an event must be copied
     * before the next startEvent.
     */
    private void startEvent(String activity, String action, EquipLogInfo curLog) {
        this.evMsg = new RitdbEvent(this.seq, this._logger.getNextEid());
        this.evMsg.addRow("ENTITY_TYPE", "EVENT");
        this.evMsg.addRow("CLASS", "cellSetup");
        this.evMsg.addRow("ACTIVITY", activity);
        this.evMsg.addRow("ACTION", action);
        this.evMsg.addRow("SRC_TYPE", "tester");
        this.evMsg.addRow("EVENT_NAME", action);
        this.evMsg.addRow("RUN_START_DTTM_UTC", curLog.runStartDttmUtc);
        this.evMsg.addRow("PGM_LOAD_MARKER", curLog.pgmLoadMarker); 
        this.seq += 10L;   
    }
    
    /**
     * Returns the days since the slot's current state began, as a string with two decimals. It
     * returns null when there is no start record, the event is neither SlotUpdate nor SlotInit, or
     * the span is not positive. For SlotUpdate the start is the run start of the log where the
     * previous recorded state began; for SlotInit it is the slot's own curBdOrigEqLogInfo.
     */
    public String setTimeInSlot(SlotInfo slotCurInfo) {
        String zone="UTC"; String dttmfmt = "yyyy-MM-dd'T'HH:mm:ss";
        long origEvTimeMsec = 0L;
        // Run start strings are parsed as UTC with the given pattern, and both results are treated
        // as milliseconds.
        long curEvTimeMsec = RitdbEvent.eventTimeOfPattern(slotCurInfo.curEqLogInfo.runStartDttmUtc, zone, dttmfmt);
        if (slotCurInfo.eventName.equals("SlotUpdate")) {
            if (slotCurInfo.origSlotInfo == null) return (null);
            origEvTimeMsec = RitdbEvent.eventTimeOfPattern(slotCurInfo.origSlotInfo.curBdOrigEqLogInfo.runStartDttmUtc, zone, dttmfmt);
        } else if (slotCurInfo.eventName.equals("SlotInit")) {
            if (slotCurInfo.curBdOrigEqLogInfo == null) return (null);
            origEvTimeMsec = RitdbEvent.eventTimeOfPattern(slotCurInfo.curBdOrigEqLogInfo.runStartDttmUtc, zone, dttmfmt);
        } else {
            return (null);
        }
        double timeInSlot = curEvTimeMsec - origEvTimeMsec;
        // Equal or reversed times give null rather than a zero or negative duration.
        if (timeInSlot <= 0) return (null);  
        // There are 86,400,000 ms per day, so a span of 129,600,000 ms gives 1.5 days.
        double days = timeInSlot/(1000*60*60*24); 
        // The pattern #.00 prints no leading zero, so 1.5 gives "1.50" and 0.5 gives ".50".
        DecimalFormat df = new DecimalFormat("#.00");
        return df.format(days);
    }
    
    /**
     * Sets sourceFlag to the slotUniqueId that held this slot's current board in the previous log,
     * or to notThisTester when the board was not on this tester then. Example: board B7 sat in S2
     * before and is now in S5, so S5's sourceFlag becomes S2.
     */
    private void setSourceFlagAndAddChange(SlotInfo curLogSlot) {
        if (this.prevBoardMap.containsKey(curLogSlot.boardId)) {
            curLogSlot.sourceFlag = this.prevBoardMap.get(curLogSlot.boardId); // slot the board previously occupied
        } else {
            curLogSlot.sourceFlag = "notThisTester";
        }       
    }
    
    /**
     * Sets destinationFlag to where the slot's last recorded board sits now: origSlotMap gives
     * that board, and curBoardMap gives the slot now holding it, or notThisTester when it is gone.
     * It returns false only when the recorded board has no id; callers use the result to decide on
     * MOVE. Example: S3's recorded board B4 is now in S8, so the flag is S8. origSlotMap must
     * contain the slot, which findChanges checks before every call.
     */
    private boolean setDestFlagAndAddChange(SlotInfo curLogSlot) {
        String slotId = curLogSlot.slotUniqueId;
        String origBoardId = this.origSlotMap.get(slotId).boardId;
        if (origBoardId == null) {
            curLogSlot.destinationFlag = null; 
            return (false);             
        }
        if (this.curBoardMap.containsKey(origBoardId)) {
            curLogSlot.destinationFlag = this.curBoardMap.get(origBoardId);
        } else {
            curLogSlot.destinationFlag = "notThisTester";
        }     
        return (true);
    }  
}
