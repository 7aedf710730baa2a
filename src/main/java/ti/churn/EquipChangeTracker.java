/*
 * Compares successive equipment-log snapshots of one tester and reports what changed between them:
 * software and version fields, and the state and board of each slot numbered 100 or lower. The
 * first log processed, or history seeded through the three-argument findChanges, becomes the
 * baseline. Each later log is matched slot by slot against the previous one by slotUniqueId and
 * classified (ADD, REMOVE, REPLACE, DEFECTIVE, MOVE), with source and destination slots taken from
 * board maps. Depending on the constructor, results go to RitdbEvent rows in a SystemMessage, to
 * change triples in changeList, or to a shared SlotInfo history list. State such as slot maps,
 * board maps, seq and the event id carries over between calls, so logs must be passed in order,
 * each only once.
 */
package ti.churn;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import rtalk.ritdb.RitdbEvent;
import rtalk.sm.SystemMessage;

public class EquipChangeTracker
{

  public boolean                       fatalErrorOccurred     = false;
  /**
   * Selects the branch in findChanges: false until the first log is processed or history is
   * seeded, after which every log is handled as an update.
   */
  private boolean                      havePreviousHistory    = false;
  private String                       _dataHome;
  private boolean                      createdByRule          = false;

  public boolean                       softwareUpdated        = false;
  public boolean                       isSlotChange           = false;
  public boolean                       lookForPreviousChangeFile = true;
  /**
   * When true, slot records are appended to _slotChangeHistory and indexed in _lastSlotInsert, so
   * both must be non-null; only the five-argument constructor can set it.
   */
  private boolean                      _createViews;
  /**
   * seq is reset to the log's equipLogStartSeq on each findChanges call and then advanced by fixed
   * amounts per event and row; startEvent uses its current value as the new event's sequence.
   */
  private long                         initialSeq;
  private long                         seq;
  private boolean                      outEquipEvents         = false;
  private boolean                      outEqChgEvents         = false;
  private boolean                      outEqInitEvents        = false;
  private boolean                      outSlotInitEvents      = false;
  private boolean                      outSlotUpdEvents       = false;
  private boolean                      outSwChgEvents         = false;
  private String                       _equipLogEventsDir     = null;
  String                               _equipmentFile;
  boolean                              verbose                = false;
  SystemMessage                        sm;
  RitdbEvent                           evMsg;
  /**
   * Event id counter starting at 1; startEvent takes the current value and increments it, and it
   * is never reset between logs.
   */
  long                                 chgEventEid            = 1;
  /**
   * Both map a board id to a slot id: the seeding path stores boardId to slotUniqueId, and the
   * lookups treat the values as the slot that holds the board, previous log versus current log.
   */
  private HashMap<String, String>      prevBoardMap;
  private HashMap<String, String>      curBoardMap;
  public Long                          fileCreateTime;
  public String                        testerUpdDttmUtc;

  /**
   * Rebuilt empty at the start of each findChanges call; holds (parameter, value, value2) triples,
   * filled only when createdByRule is true.
   */
  private ArrayList<String[]>          changeList;
  public String                        testFacilityId         = "undefined";
  public String                        testerPlatform         = "undefined";
  public String                        testPassName           = "undefined";
  public String                        cellId                 = "undefined";
  public String                        jobName                = "undefined";
  public String                        testPgm                = "undefined";
  public String                        osVersion              = "undefined";
  public String                        uspVersion             = "undefined";
  public String                        productId              = "undefined";
  public String                        lotId                  = "undefined";
  public String                        runStartDttmUtc;
  public String                        pgmLoadMarker          = "undefined";
  public String                        runUuid;
  public String                        fileUuid;

  /**
   * Shared with the caller: seeding reads entries by index, and with _createViews on, SlotInit,
   * SlotUpdate and SoftwareUpdate records are appended.
   */
  private ArrayList<SlotInfo>          _slotChangeHistory;
  /**
   * Keyed by cellId + "_" + slotId; the value is the list size taken just before the append, which
   * equals the index of that slot's newest history entry.
   */
  private HashMap<String, Integer>     _lastSlotInsert;
  private EquipLogInfo                 curEqLogInfo           = null;
  private EquipLogInfo                 prevEqLogInfo;
  /**
   * Slots of the most recent log by slotUniqueId, replaced on every call; at the next call it
   * becomes the previous-slot map the new log is compared with.
   */
  private HashMap<String, SlotInfo>    curSlotMap;
  /**
   * Last recorded state of each slot (its initial record or its latest SlotUpdate), replaced only
   * when a change is recorded, so it can lag behind curSlotMap and still names the board a slot
   * held before a change.
   */
  private HashMap<String, SlotInfo>    origSlotMap;

  /**
   * Leaves every field at its declared default, so both slot maps stay null.
   */
  public EquipChangeTracker ()
  {
  }

  /**
   * Turns on SlotInit and SlotUpdate event output. Only the presence of the "verbose" key is
   * checked, not its value. No history list is kept, so views are off.
   */
  public EquipChangeTracker (HashMap<String, String> args)
  {
    outSlotUpdEvents = true;
    outSlotInitEvents = true;
    createdByRule = false;
    if (args.containsKey("verbose"))
   {
      verbose = true;
    }
    _createViews = false;
    this._slotChangeHistory = null;
    this._lastSlotInsert = null;
    this.curSlotMap = new HashMap<String, SlotInfo>();
    this.origSlotMap = new HashMap<String, SlotInfo>();
  }

  /**
   * Tracker used by rules: all event output is off and changes go to changeList through addChange;
   * the history list is kept only so the three-argument findChanges can seed from it by index.
   */
  public EquipChangeTracker (String curTesterId, ArrayList<SlotInfo> slotChangeHist)
  {
    outSwChgEvents = false;
    outSlotUpdEvents = false;
    outSlotInitEvents = false;
    outEqChgEvents = false;
    outEquipEvents = false;
    createdByRule = true;
    _createViews = false;
    this._slotChangeHistory = slotChangeHist;
    this._lastSlotInsert = null;
    this.curSlotMap = new HashMap<String, SlotInfo>();
    this.origSlotMap = new HashMap<String, SlotInfo>();
    
  }

  /**
   * All event output is off. The history list and lastSlotInsert map are the caller's own objects
   * and are modified in place when createViews is true.
   */
  public EquipChangeTracker (HashMap<String, String> args, String curTesterId, boolean createViews,
      ArrayList<SlotInfo> slotChangeHistory, HashMap<String, Integer> lastSlotInsert)
  {
    outSwChgEvents = false;
    outSlotUpdEvents = false;
    outSlotInitEvents = false;
    outEqChgEvents = false;
    outEquipEvents = false;
    createdByRule = false;
    if (args.containsKey("verbose"))
    {
      verbose = true;
    }
    _createViews = createViews;
    this._slotChangeHistory = slotChangeHistory;
    this._lastSlotInsert = lastSlotInsert;
    this.curSlotMap = new HashMap<String, SlotInfo>();
    this.origSlotMap = new HashMap<String, SlotInfo>();
  }

  /**
   * Seeds the previous state from the shared history before the first log, so that log is compared
   * as an update instead of becoming a new baseline. Seeding happens only once and only with a
   * non-empty index map; otherwise it simply delegates. Example: {"S1"->4} makes history entry 4
   * the previous and recorded state of S1, and maps that entry's boardId to its slotUniqueId.
   */
  public SystemMessage findChanges(EquipLogInfo curLog, HashMap<String, Integer> slotIndexMap, EquipLogInfo mostRecentTimeEqLog)
  {
    if (havePreviousHistory)
    {
      return findChanges (curLog);
    }
    if (slotIndexMap == null)
    {
      return findChanges (curLog);
    }
    if (slotIndexMap.isEmpty())
    {
      return findChanges (curLog);
    }
    this.curSlotMap = new HashMap<String, SlotInfo>();
    this.curBoardMap = new HashMap<String, String>();
    slotIndexMap.forEach((slotId, index) ->
    {
      // Requires _slotChangeHistory to be non-null and each index to be within it.
      SlotInfo slot = this._slotChangeHistory.get(index);
      this.curSlotMap.put(slotId, slot);
      this.curBoardMap.put(slot.boardId, slot.slotUniqueId);
      
      this.origSlotMap.put(slotId, slot);
    });
    // mostRecentTimeEqLog becomes prevEqLogInfo in the delegated call, so the software comparisons
    // run against it.
    curEqLogInfo = mostRecentTimeEqLog;
    havePreviousHistory = true;
    return findChanges (curLog);
  }

  /**
   * Processes one log, using the init branch on the first call and the comparison branch
   * afterwards. On return, isSlotChange, softwareUpdated and getEquipChanges describe this log
   * only, and the log's slot list has been set to null.
   */
  public SystemMessage findChanges (EquipLogInfo newEquipLogInfo)
  {
    isSlotChange = false;
    boolean slotsUpdated = false;
    softwareUpdated = false;
    changeList = new ArrayList<String[]> ();
    // Shifts the stored log one step so the comparisons below read the log from the previous call.
    prevEqLogInfo = curEqLogInfo;
    curEqLogInfo = newEquipLogInfo;
    EquipLogInfo curLog = newEquipLogInfo; // retain name for logic below
    // Keeps the previous log's slots for lookup, then rebuilds the current map from this log's
    // slots below.
    HashMap<String, SlotInfo> prevSlotMap = this.curSlotMap;
    curSlotMap = new HashMap<String, SlotInfo> ();
    // The previous call's board map becomes the source for sourceFlag lookups; this log's boardMap
    // serves destination lookups.
    prevBoardMap = curBoardMap;
    curBoardMap = curEqLogInfo.boardMap;
    // Copies the log's identifiers into public fields so callers can read the context of the last
    // processed log.
    pgmLoadMarker = curEqLogInfo.pgmLoadMarker;
    testFacilityId = curEqLogInfo.testFacilityId;
    testerPlatform = curEqLogInfo.testerPlatform;
    testPassName = curEqLogInfo.testPassName;
    cellId = curEqLogInfo.cellId;
    jobName = curEqLogInfo.jobName;
    testPgm = curEqLogInfo.testPgm;
    productId = curEqLogInfo.productId;
    lotId = curEqLogInfo.lotId;
    runStartDttmUtc = curEqLogInfo.runStartDttmUtc;
    osVersion = curEqLogInfo.osVersion;
    uspVersion = curEqLogInfo.uspVersion;
    runUuid = curEqLogInfo.runUuid;
    fileUuid = curEqLogInfo.fileUuid;
    // A new message each call; every finished event is appended to its payload, and the caller
    // gets it back only under the return conditions at the end.
    sm = new SystemMessage (cellId, "equipEvents", null, "");

    // seq will be initialized to the log's event start sequence number.
    seq = initialSeq = curEqLogInfo.equipLogStartSeq;

    if (!havePreviousHistory)
    {
      // false only for the first data set.

      curEqLogInfo.eventName = "TesterLogInit";
      // On the baseline log the last tester update time is the run start.
      testerUpdDttmUtc = curLog.runStartDttmUtc;
      if (outEquipEvents || outEqInitEvents)
      {
        startEvent ("hardware", "TesterLogInit", curLog);
        evMsg.addRow ("FILE_CREATE_TIME", curLog.fileCreateTime);
        evMsg.addRow ("RUN_UUID", curLog.runUuid);
        evMsg.addRow ("FILE_UUID", curLog.fileUuid);
        evMsg.addRow ("TEST_FACILITY_ID", curLog.testFacilityId);
        evMsg.addRow ("TESTER_PLATFORM", curLog.testerPlatform);
        evMsg.addRow ("TEST_PASS_NAME", curLog.testPassName);
        evMsg.addRow ("CELL_ID", curLog.cellId);
        evMsg.addRow ("JOB_NAME", curLog.jobName);
        evMsg.addRow ("LOT_ID", curLog.lotId);
        evMsg.addRow ("CELL_SW_NAME", curLog.testPgm);
        evMsg.addRow ("PRODUCT_ID", curLog.productId);
        evMsg.addRow ("OS_VERSION", curLog.osVersion);
        evMsg.addRow ("USP_VERSION", curLog.uspVersion);

        // Advances seq by a fixed 18 after the header rows, so the next event starts at a higher
        // sequence.
        seq += 18L;

        evMsg.copyToMessage (sm.getPayload ());

      }

      // Only slots numbered 100 or lower are recorded; higher numbers are skipped with no map
      // entry or event.
      for (int i = 0; i < curLog.slots.size (); i++)
      {
        SlotInfo slotCurInfo = curLog.slots.get (i);
        if (slotCurInfo.slotNumber <= 100)
        {
          String slotId = slotCurInfo.slotUniqueId;
          slotCurInfo.curEqLogInfo = this.curEqLogInfo;
          // A baseline slot has no earlier log to compare with.
          slotCurInfo.prevEqLogInfo = null;
          slotCurInfo.eventName = "SlotInit";
          this.curSlotMap.put (slotId, slotCurInfo);
          // The baseline becomes the slot's recorded state, which setDestFlagAndAddChange and
          // later SlotUpdate records refer to.
          this.origSlotMap.put (slotId, slotCurInfo);
          if (this._createViews)
          {
            // Example: with 7 history entries the key maps to 7, and the slot is then added at
            // index 7.
            this._lastSlotInsert.put (this.cellId + "_" + slotId, this._slotChangeHistory.size ());
            // Marks this log as the one where the slot's current occupant was first recorded;
            // setTimeInSlot measures from it.
            slotCurInfo.curBdOrigEqLogInfo = this.curEqLogInfo;
            this._slotChangeHistory.add (slotCurInfo);
          }
          if (outSlotInitEvents)
          {
            startEvent ("hardware", "SlotInit", curLog);
            evMsg.addRow ("SLOT_UNIQUE_ID", slotId);
            evMsg.addRow ("SLOT_STATE", slotCurInfo.slotState);
            evMsg.addRow ("SLOT_NUMBER", slotCurInfo.slotNumber);
            evMsg.addRow ("RESOURCE_ID", slotCurInfo.resourceId);
            // Board and module rows are written only when the slot holds a board.
            if (slotCurInfo.slotState.equals ("RESOURCE_CONNECTION"))
            {
              evMsg.addRow ("BOARD_ID", slotCurInfo.boardId);
              evMsg.addRow ("BOARD_TYPE", slotCurInfo.boardType);
              evMsg.addRow ("SERIAL_NUMBER", slotCurInfo.boardSerialNumber);
              evMsg.addRow ("PART_NUMBER", slotCurInfo.boardPartNumber);
              evMsg.addRow ("PCB_REV", slotCurInfo.boardPcbRev);
              evMsg.addRow ("ASSEMBLY_REV", slotCurInfo.boardAssemblyRev);
              for (int j = 0; j < slotCurInfo.modules.size (); j++)
              {
                String moduleId = slotCurInfo.modules.get (j).moduleId;
                evMsg.addRow ("MODULE_ID", moduleId);
                seq += 1L;
              }
            }
            // added only when equipment events are not written
            if (!outEquipEvents)
            {
              evMsg.addRow ("RUN_START_DTTM_UTC", curLog.runStartDttmUtc);
              evMsg.addRow ("CELL_ID", curLog.cellId);
            }
            // Fixed seq step for the slot rows.
            seq += 10;
            sm.setChannel (cellId);
            evMsg.copyToMessage (sm.getPayload ());
          }
        }
      }
      havePreviousHistory = true;
      // The log's slot list is dropped once processed, so the same log object cannot be processed
      // again.
      curLog.slots = null;
      // The message is returned only when some init output is enabled; otherwise null, although
      // the maps and history were still updated.
      if (outEquipEvents || outEqInitEvents || outSlotInitEvents)
      {
        return sm;
      }
      else
      {
        return null;
      }
    }

    // From here on each log is compared with prevEqLogInfo, which must be non-null.
    curEqLogInfo.eventName = "TesterLogUpdate";
    if (outEquipEvents || outEqChgEvents)
    {
      startEvent ("hardware", "TesterLogUpdate", curLog);
      evMsg.addRow ("FILE_CREATE_TIME", curLog.fileCreateTime);
      evMsg.addRow ("RUN_UUID", curLog.runUuid);
      evMsg.addRow ("FILE_UUID", curLog.fileUuid);
      evMsg.addRow ("TEST_FACILITY_ID", curLog.testFacilityId);
      evMsg.addRow ("TESTER_PLATFORM", curLog.testerPlatform);
      evMsg.addRow ("TEST_PASS_NAME", curLog.testPassName);
      evMsg.addRow ("CELL_ID", curLog.cellId);
      evMsg.addRow ("JOB_NAME", curLog.jobName);
      evMsg.addRow ("LOT_ID", curLog.lotId);
      evMsg.addRow ("CELL_SW_NAME", curLog.testPgm);
      evMsg.addRow ("PRODUCT_ID", curLog.productId);
      evMsg.addRow ("OS_VERSION", curLog.osVersion);
      evMsg.addRow ("USP_VESION", curLog.uspVersion);

      seq += 18L;

      evMsg.copyToMessage (sm.getPayload ());

    }

    boolean swEventStarted = false;
    // Any differing software field sets softwareUpdated, even when no event output is enabled.
    if (!testPgm.equals (prevEqLogInfo.testPgm))
    {
      softwareUpdated = true;
      if (createdByRule)
      {
        // Rule trackers record the field name and its new value, with a null third element.
        addChange("CELL_SW_NAME", curLog.testPgm, null);
      }

      if (outSwChgEvents)
      {
        if (!swEventStarted)
        {
          startEvent ("software", "SoftwareUpdate", curLog);
        }
        startEvent ("software", "SoftwareUpdate", curLog);

        evMsg.addRow ("CELL_SW_NAME", curLog.testPgm);
        evMsg.addRow ("PREVIOUS_CELL_SW_NAME", prevEqLogInfo.testPgm);
        seq += 2L;
      }
    }

    // productId is checked for null before comparing, unlike the other three fields.
    if (productId != null && prevEqLogInfo != null && prevEqLogInfo != null && !productId.equals (prevEqLogInfo.productId))
    {
      softwareUpdated = true;
      if (createdByRule)
      {
        addChange("PRODUCT_ID", curLog.productId, null);
      }
      if (outSwChgEvents)
      {
        if (!swEventStarted)
        {
          startEvent ("software", "SoftwareUpdate", curLog);
        }
        evMsg.addRow ("PRODUCT_ID", curLog.productId);
        evMsg.addRow ("PREVIOUS_PRODUCT_ID", prevEqLogInfo.productId);
        // Once set, later version differences add their rows to the same SoftwareUpdate event
        // instead of starting another.
        swEventStarted = true;
        seq += 2L;
      }
    }
    
    if (!osVersion.equals (prevEqLogInfo.osVersion))
    {
      softwareUpdated = true;
      if (createdByRule)
      {
        addChange("OS_VERSION", curLog.osVersion, null);
      }
      if (outSwChgEvents)
      {
        if (!swEventStarted)
        {
          startEvent ("software", "SoftwareUpdate", curLog);
        }
        evMsg.addRow ("OS_VERSION", curLog.osVersion);
        evMsg.addRow ("PREVIOUS_OS_VERSION", prevEqLogInfo.osVersion);
        swEventStarted = true;
        seq += 2L;
      }
    }
    
    
    if (!uspVersion.equals(prevEqLogInfo.uspVersion))
    {
      softwareUpdated = true;
      if(createdByRule)
      {
        addChange("USP_VERSION", curLog.uspVersion, null);
      }
      if (outSwChgEvents)
      {
        if (!swEventStarted)
        {
          startEvent ("software", "SoftwareUpdate", curLog);
        }
        evMsg.addRow ("USP_VESION", curLog.uspVersion);
        evMsg.addRow ("PREVIOUS_USP_VERSION", prevEqLogInfo.uspVersion);
        swEventStarted = true;
        seq += 2L;
      }
    }

    

    // The software event is appended to the payload once, after all four comparisons.
    if (softwareUpdated)
    {
      if (outSwChgEvents)
      {
        evMsg.copyToMessage (sm.getPayload ());
        if (_createViews)
        {
          // The history entry for a software change has no slot identity; it carries only the
          // cell, the run start time and both logs.
          SlotInfo swSlot = new SlotInfo();
          swSlot.eventName = "SoftwareUpdate";
          swSlot.cellId = this.cellId;
          swSlot.slotUpdDttmUtc = this.curEqLogInfo.runStartDttmUtc;
          swSlot.curEqLogInfo = this.curEqLogInfo;
          swSlot.prevEqLogInfo = this.prevEqLogInfo;
          this._slotChangeHistory.add(swSlot);
        }
      }
    }

    // Counts slots whose state changed in this log; it is reported only in verbose output.
    int numSlotChanges = 0;
    for (int i = 0; i < curLog.slots.size (); i++)
    {
      // Defaults to true; the switch below sets false only where the previous and current states
      // match.
      boolean slotUpdate = true;
      SlotInfo slotCurInfo = curLog.slots.get (i);
      if (slotCurInfo.slotNumber <= 100)
      {
      // Resets the per-log flags; changeFlag stays UNKNOWN unless a case below sets it.
      slotCurInfo.changeFlag = "UNKNOWN";
      slotCurInfo.sourceFlag = null;
      slotCurInfo.destinationFlag = null;
      slotCurInfo.curEqLogInfo = this.curEqLogInfo;
      slotCurInfo.prevEqLogInfo = this.prevEqLogInfo;
      slotCurInfo.eventName = null;
      String slotId = slotCurInfo.slotUniqueId;
      // Every slot of this log, new or known, goes into the current map and becomes the previous
      // state for the next log.
      this.curSlotMap.put (slotId, slotCurInfo);

      // Matching is by slotUniqueId, not by slot number.
      SlotInfo slotPrevInfo = prevSlotMap.get (slotId);
      if (slotPrevInfo == null)
      {
        if (slotCurInfo.slotNumber > 100)
        {
          System.out.println ("EquipChangeTrecker.findChangesC: slotNumber=" + slotCurInfo.slotNumber
              + " - dummy slot ignore curSlot record; cur pgmLoadMarker=" + pgmLoadMarker);
        }
        else
        {
          System.out.println ("EquipChangeTracker.findChanges: prevSlotMap has no key matching requested slotId: shouldn't happen: slotUniqueId=" +
              slotId + " cur pgmLoadMarker=" + pgmLoadMarker + " prev pgmLoadMarker=" + this.prevEqLogInfo.pgmLoadMarker +
              " - adding slot for future analysis");
          // A slot missing from the previous log is recorded as a SlotInit. The continue below
          // means it produces no SlotUpdate event and does not set isSlotChange.
          slotCurInfo.eventName = "SlotInit";
          slotCurInfo.prevEqLogInfo = null;
          // A slot already linked to an earlier record leaves origSlotMap unchanged.
          if (slotCurInfo.origSlotInfo == null)
          {
            this.origSlotMap.put(slotId, slotCurInfo); // a new slot seen after initialization is treated as an initialization event
          }
          if (this._createViews)
          {
            this._lastSlotInsert.put (this.cellId + "_" + slotId, this._slotChangeHistory.size());
            if (slotCurInfo.origSlotInfo != null)
            {
              slotCurInfo.prevBdOrigEqLogInfo = slotCurInfo.origSlotInfo.curBdOrigEqLogInfo;
            }
            slotCurInfo.curBdOrigEqLogInfo = slotCurInfo.curEqLogInfo;
            this._slotChangeHistory.add (slotCurInfo);
          }
        }
        continue;
      }
      else
      {
        // Links the slot to its last recorded state. Without one the slot is skipped entirely: no
        // event, no history entry and no map update beyond curSlotMap.
        slotCurInfo.origSlotInfo = this.origSlotMap.get(slotId);
        if (slotCurInfo.origSlotInfo == null)
        {
          System.out.println ("EquipChangeTracker.findChanges: origSlotMap has no key matching requested slotId: shouldn't happen: slotUniqueId=" +
              slotId + " cur pgmLoadMarker=" + pgmLoadMarker +
              " - Ignore slot");
          continue;
        }
      }
      // Transition matrix of current state versus previous state. Pairs with the same state are
      // not updates. Every other pair, including the unhandled defaults, counts as an update, with
      // changeFlag left UNKNOWN where no case sets it.
      switch (slotCurInfo.slotState)
      {
      case "DISABLED_SLOT":
        switch (slotPrevInfo.slotState)
        {
        case "DISABLED_SLOT":
          slotUpdate = false; // we already knew the slot was disabled.
          break;
        case "EMPTY_SLOT":
          if (createdByRule)
          {
            addChange(slotCurInfo.slotUniqueId, "DISABLED", slotCurInfo.sourceFlag);
          }
          break;
        case "DEFECTIVE_SLOT":
          if (createdByRule)
          {
            addChange(slotCurInfo.slotUniqueId, "DISABLED", slotCurInfo.sourceFlag);
          }
          break;
        case "RESOURCE_CONNECTION":
          if (createdByRule)
          {
            addChange(slotCurInfo.slotUniqueId, "DISABLED", slotCurInfo.sourceFlag);
          }
          // Example: slot S3 held board B7 and is now disabled; if the current board map maps B7
          // to S9, destinationFlag becomes S9 and changeFlag becomes MOVE.
          if(setDestFlagAndAddChange(slotCurInfo))
          {
            slotCurInfo.changeFlag = "MOVE";
          }
          
          break;
        case "UNKNOWN_SLOT":
          if (createdByRule)
          {
            addChange(slotCurInfo.slotUniqueId, "DISABLED", slotCurInfo.sourceFlag);
          }
          break;
          default:
            System.err.println("EquipChangeTracker.findChanges: unhandled condition: current Slot = emptySlot previous Slot = " + slotPrevInfo.slotState);
            break;
        }
        break; // end DISABLED_SLOT

      case "EMPTY_SLOT":
        switch (slotPrevInfo.slotState)
        {
        case "EMPTY_SLOT":
          slotUpdate = false; // we already knew the slot was empty.
          break;
        case "RESOURCE_CONNECTION":
          // The board left the slot. The destination flag is set whether or not a recorded board
          // is found, and changeFlag stays REMOVE.
          slotCurInfo.changeFlag = "REMOVE";
          setDestFlagAndAddChange(slotCurInfo);
          break;
        case "DISABLED_SLOT":
        case "DEFECTIVE_SLOT":
        case "UNKNOWN_SLOT":
          if (createdByRule)
          {
            // Recovering from a disabled, defective or unknown state is recorded as AVAILABLE.
            addChange(slotCurInfo.slotUniqueId, "AVAILABLE", slotCurInfo.sourceFlag);
          }
          break;
        default:
          System.err.println ("EquipChangeTracker.findChanges: unhandled condition: current Slot = emptySlot previous Slot = " +
              slotPrevInfo.slotState);
          break;
        }
        break; // end EMPTY_SLOT

      case "DEFECTIVE_SLOT":
        // Set before the inner switch; it is ignored when the slot was already defective, because
        // no update is recorded then.
        slotCurInfo.changeFlag = "DEFECTIVE";
        switch (slotPrevInfo.slotState)
        {
        case "DEFECTIVE_SLOT":
          slotUpdate = false; // we already knew the slot was defective.
          break;
        case "RESOURCE_CONNECTION":
          // sourceFlag here is a category rather than a slot id: sameBoard, thisTester when the
          // board appears anywhere in the previous log's board map, or notThisTester.
          if (slotCurInfo.boardId.equals (slotPrevInfo.boardId))
          {
            slotCurInfo.sourceFlag = "sameBoard";
          }
          else 
          {
            if(prevBoardMap.containsKey(slotCurInfo.boardId))
            {
              slotCurInfo.sourceFlag = "thisTester";
            }
            else
            {
              slotCurInfo.sourceFlag = "notThisTester";
            }
          }
          if (createdByRule)
          {
            addChange(slotCurInfo.slotUniqueId, "DEFECTIVE", slotCurInfo.sourceFlag);
          }
          // If the previously recorded board is located in this log, MOVE replaces DEFECTIVE.
          if (setDestFlagAndAddChange(slotCurInfo))
          {
            slotCurInfo.changeFlag = "MOVE";
          }
          break;
        case "DISABLED_SLOT":
        case "EMPTY_SLOT":
        case "UNKNOWN_SLOT":
          if (createdByRule)
          {
            addChange(slotCurInfo.slotUniqueId, "DEFECTIVE", slotCurInfo.sourceFlag);
          }
          break;
        default:
          System.err.println ("EquipChangeTracker.findChanges: unhandled condition: current Slot = emptySlot previous Slot = " +
              slotPrevInfo.slotState);
          break;
        }
        break; // end DEFECTIVE_SLOT

      case "RESOURCE_CONNECTION":
        switch (slotPrevInfo.slotState)
        {
        case "EMPTY_SLOT":
          // A board appearing in an empty slot is an ADD; sourceFlag becomes the slot that held
          // that board in the previous log, or notThisTester.
          slotCurInfo.changeFlag = "ADD";
          setSourceFlagAndAddChange(slotCurInfo);
          break;
        case "DEFECTIVE_SLOT":
          slotCurInfo.changeFlag = "REPLACE";
          // A defective board that is still the same board keeps sameBoard; a different board gets
          // its source from the previous board map.
          if (slotCurInfo.boardId.equals (slotPrevInfo.boardId))
          {
            slotCurInfo.sourceFlag = "sameBoard";
            if (createdByRule)
            {
              addChange(slotCurInfo.slotUniqueId, "REPLACE", slotCurInfo.sourceFlag);
            }
          }
          else
          {
            setSourceFlagAndAddChange(slotCurInfo);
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
        case "RESOURCE_CONNECTION":
          if (slotCurInfo.boardId.equals (slotPrevInfo.boardId))
          { // no board event for source or destination tracking
            slotUpdate = false; // board in slot not changed since
            break;
          }
          else
          {
            // Both sides are tracked. Example: S2 held B1 and now holds B5; if prevBoardMap maps
            // B5 to S4 and curBoardMap maps B1 to S8, then sourceFlag is S4, destinationFlag is S8
            // and changeFlag is REPLACE.
            slotCurInfo.changeFlag = "REPLACE";
            setSourceFlagAndAddChange(slotCurInfo);
            setDestFlagAndAddChange(slotCurInfo);
            if (verbose)
            {
              System.err.println ("EquipChangeTracker:findChanges: RESOURCE_CONNECTIONs: slot=" + slotCurInfo.slotUniqueId + "; curSlotBd=" +
                  slotCurInfo.boardId
                  + "; prevSlot=" +
                  slotId + "; prevSlotBd=" + slotPrevInfo.boardId);
            }
            break;
          }
          default:
          System.err.println ("EquipChangeTracker.findChanges: unhandled condition: current Slot = resourceConnection); previous Slot = " +
              slotPrevInfo.slotState);
          break;
        }
        break;
      case "UNKNOWN_SLOT":
        switch (slotPrevInfo.slotState)
        {
        case "UNKNOWN_SLOT":
          slotUpdate = false; // we already knew the slot was unknown.
          break;
        case "RESOURCE_CONNECTION":
          // If the recorded board is found elsewhere the change is a MOVE; otherwise changeFlag
          // stays UNKNOWN.
          if(setDestFlagAndAddChange(slotCurInfo))
          {
            slotCurInfo.changeFlag = "MOVE";
          }
          break;
        case "EMPTY_SLOT":
        case "DEFECTIVE_SLOT":
        case "DISABLED_SLOT":
          if (createdByRule)
          {
            addChange(slotCurInfo.slotUniqueId, "UNKNOWN", slotCurInfo.sourceFlag);
          }
          break;
        default:
          System.err.println ("EquipChangeTracker.findChanges: unhandled condition: current Slot = emptySlot previous Slot = " +
              slotPrevInfo.slotState);
          break;
        }
        break; // end UNKNOWN_SLOT
      // An unrecognised current state still counts as an update with changeFlag UNKNOWN.
      default:
        System.err.println ("EquipChangeTracker.findChanges: unhandled condition: currentSlot=" + slotCurInfo.slotState + " previousSlot=" +
            slotPrevInfo.slotState);
        break;
      } // end SwitchState

      // Every recorded change marks the log as a slot change and stamps the slot with this run's
      // start time, whether or not events are written.
      if (slotUpdate)
      {
        isSlotChange = true;
        slotCurInfo.eventName = "SlotUpdate";
        slotsUpdated = true;
        numSlotChanges++;
        slotCurInfo.slotUpdDttmUtc = curLog.runStartDttmUtc;
        if (this.outSlotUpdEvents)
        {
          startEvent ("hardware", "SlotUpdate", curLog);

          evMsg.addRow ("SLOT_UNIQUE_ID", slotCurInfo.slotUniqueId);
          evMsg.addRow ("SLOT_STATE", slotCurInfo.slotState);
          evMsg.addRow ("SLOT_NUMBER", slotCurInfo.slotNumber);
          evMsg.addRow ("RESOURCE_ID", slotCurInfo.resourceId);
          seq += 6L;
          // presently this logic works on the assumption that if the key is different, then the values are different.
          // If values can be forced that match ones that were previously changed, then the change would not be reported.
          if (slotCurInfo.slotState.equals ("RESOURCE_CONNECTION"))
          {
            evMsg.addRow ("BOARD_ID", slotCurInfo.boardId);
            evMsg.addRow ("SERIAL_NUMBER", slotCurInfo.boardSerialNumber);
            evMsg.addRow ("BOARD_TYPE", slotCurInfo.boardType);
            evMsg.addRow ("PART_NUMBER", slotCurInfo.boardPartNumber);
            evMsg.addRow ("PCB_REV", slotCurInfo.boardPcbRev);
            evMsg.addRow ("ASSEMBLY_REV", slotCurInfo.boardAssemblyRev);
            seq += 6L;
            for (int j = 0; j < slotCurInfo.modules.size (); j++)
            {
              evMsg.addRow ("MODULE_ID", slotCurInfo.modules.get (j).moduleId);
              seq += 1L;
            }
          }
          // destinationFlag is not written to the event; it is kept only on the SlotInfo, which
          // goes to history when views are on.
          evMsg.addRow ("CHANGE_FLAG", slotCurInfo.changeFlag);
          evMsg.addRow ("SOURCE_FLAG", slotCurInfo.sourceFlag);
          seq += 4L;
          // The previous board and its modules are listed only when the earlier state held a
          // board.
          if (slotPrevInfo.slotState.equals ("RESOURCE_CONNECTION"))
          {
            evMsg.addRow ("PREVIOUS_BOARD_ID", slotPrevInfo.boardId);
            for (int j = 0; j < slotPrevInfo.modules.size (); j++)
            {
              evMsg.addRow ("PREVIOUS_MODULE_ID", slotPrevInfo.modules.get (j).moduleId);
              seq += 1L;
            }
          }
          evMsg.copyToMessage (sm.getPayload ());
        }
        // The previous record must be read before the put, or origSlotInfo would point at this
        // slot itself. Together the two lines form a chain of records per slot.
        slotCurInfo.origSlotInfo = this.origSlotMap.get(slotId);
        this.origSlotMap.put(slotId, slotCurInfo);
        if (this._createViews)
        {
          // Measures from the log where the previous record's occupant was first recorded up to
          // this log.
          slotCurInfo.timeInSlot = setTimeInSlot(slotCurInfo);
          this._lastSlotInsert.put (this.cellId + "_" + slotId, this._slotChangeHistory.size());
          if (slotCurInfo.origSlotInfo != null)
          {
            // Keeps the start log of the previous occupant, so a history entry can describe both
            // old and new boards.
            slotCurInfo.prevBdOrigEqLogInfo = slotCurInfo.origSlotInfo.curBdOrigEqLogInfo;
          }
          slotCurInfo.curBdOrigEqLogInfo = slotCurInfo.curEqLogInfo;
          this._slotChangeHistory.add (slotCurInfo);
        }
      } // end if(slotUpdate)
      }
    } // end for each slot

    // Set to this log's boardMap, the same map curBoardMap already holds; the next call reassigns
    // it from curBoardMap before any lookup.
    this.prevBoardMap = curLog.boardMap;
    if (slotsUpdated)
    {
      // The tester update time advances only when a slot changed, not on software-only changes.
      this.testerUpdDttmUtc = curLog.runStartDttmUtc;
      sm.setChannel (cellId);
      if (verbose && numSlotChanges > 0)
      {
        System.err.println (" EquipChangeTracker.findChanges: numSlotUpdates for " + cellId + "=" + numSlotChanges);
      }
    }
    curLog.slots = null;
    // A non-null return signals that something changed even when all event output is off; its
    // payload may then hold no events.
    if (outEquipEvents || slotsUpdated || softwareUpdated)
    {
      return sm;
    }
    else
    {
      return null;
    }
    } // end findChanges

  /**
   * Starts a new event and overwrites evMsg, so the previous event must already have been copied
   * to the payload or its rows are lost. It writes eight common header rows and advances seq by a
   * fixed 10.
   */
  private void startEvent (String activity, String action, EquipLogInfo curLog)
  {
    evMsg = new RitdbEvent (seq, chgEventEid++);
    evMsg.addRow ("ENTITY_TYPE", "EVENT");
    evMsg.addRow ("CLASS", "cellSetup");
    evMsg.addRow ("ACTIVITY", activity);
    evMsg.addRow ("ACTION", action);
    evMsg.addRow ("SRC_TYPE", "tester");
    evMsg.addRow ("EVENT_NAME", action);
    evMsg.addRow ("RUN_START_DTTM_UTC", curLog.runStartDttmUtc);
    evMsg.addRow ("PGM_LOAD_MARKER", curLog.pgmLoadMarker);
    seq += 10L;
  }

  /**
   * Returns the days between the run start of the log where the previous record's occupant was
   * first recorded and the current run start, as text with two decimals. It returns null for an
   * event name other than SlotUpdate or SlotInit, a missing origin, or a non-positive span.
   * eventName must be non-null.
   */
  public String setTimeInSlot(SlotInfo slotCurInfo)
  {
    long origEvTimeMsec = 0;
    // Run start strings are parsed as UTC with the pattern shown; a value in another format would
    // not match.
    long curEvTimeMsec = RitdbEvent.eventTimeOfPattern (slotCurInfo.curEqLogInfo.runStartDttmUtc, "UTC", "yyyy-MM-dd'T'HH:mm:ss");
    if (slotCurInfo.eventName.equals("SlotUpdate"))
    {
      if (slotCurInfo.origSlotInfo == null)
      {
        return null;
      }
      else
      {
        origEvTimeMsec = RitdbEvent.eventTimeOfPattern (slotCurInfo.origSlotInfo.curBdOrigEqLogInfo.runStartDttmUtc, "UTC", "yyyy-MM-dd'T'HH:mm:ss");
      }
    }
    else if (slotCurInfo.eventName.equals("SlotInit"))
    {
      if (slotCurInfo.curBdOrigEqLogInfo == null)
      {
        return null;
      }
      else
      {
        origEvTimeMsec = RitdbEvent.eventTimeOfPattern (slotCurInfo.curBdOrigEqLogInfo.runStartDttmUtc, "UTC", "yyyy-MM-dd'T'HH:mm:ss");
      }
    }
    else
    {
      return null;
    }

    // Example: a span of 129,600,000 ms divided by 86,400,000 gives 1.5 days, formatted as "1.50";
    // the optional # digit formats half a day as ".50".
    double timeInSlot = curEvTimeMsec - origEvTimeMsec;
    if (timeInSlot <= 0.0)
    {
      return null;
    }
    double days = timeInSlot / 86400000.0;
    DecimalFormat df = new DecimalFormat ("#.00");
    return df.format (days);

  }

  /**
   * Looks up where this slot's new board sat in the previous log: the stored slot becomes
   * sourceFlag, or notThisTester when the board is absent. Rule trackers record this as REPLACE,
   * even for an ADD.
   */
  private void setSourceFlagAndAddChange(SlotInfo curLogSlot)
  {
    if (prevBoardMap.containsKey (curLogSlot.boardId))
    {
      curLogSlot.sourceFlag = prevBoardMap.get (curLogSlot.boardId);
    }
    else
    {
      curLogSlot.sourceFlag = "notThisTester";
    }
    if (createdByRule)
    {
      addChange(curLogSlot.slotUniqueId, "REPLACE", curLogSlot.sourceFlag);
    }
  }

  /**
   * Finds where the board this slot last held sits now. origSlotMap still holds the slot's last
   * recorded state here, because it is updated only after the state switch. The lookup never
   * misses, since slots absent from origSlotMap are skipped before the switch. Returns false, with
   * a null destination, when that state had no board; callers then leave changeFlag unchanged
   * instead of setting MOVE. A tracker created by a rule lists the board's removal as a change.
   */
  private boolean setDestFlagAndAddChange(SlotInfo curLogSlot)
  {
    String slotId = curLogSlot.slotUniqueId;
    String origBoardId = this.origSlotMap.get(slotId).boardId;
    if (origBoardId == null)
    {
      curLogSlot.destinationFlag = null;
      return false;
    }
    if (this.curBoardMap.containsKey(origBoardId))
    {
      curLogSlot.destinationFlag = this.curBoardMap.get(origBoardId);
    }
    else
    {
      // A recorded board missing from this log's board map is marked notThisTester.
      curLogSlot.destinationFlag = "notThisTester";
    }
    if (createdByRule)
    {
      addChange(slotId, "REMOVE", curLogSlot.destinationFlag);
    }
    return true;
  }
  /**
   * Requires changeList to exist, so it is only reached during findChanges, which creates the list
   * first.
   */
  private void addChange(String parameter, String value, String value2)
  {
    String[] s = new String[3];
    s[0]=parameter;
    s[1]=value;
    s[2]=value2;
    this.changeList.add(s);
  }
  /**
   * Returns the list built by the last findChanges call. The next call replaces the field with a
   * new list, so a list already returned keeps its old contents.
   */
  public ArrayList<String[]> getEquipChanges()
  {
    return this.changeList;  
  }


}
