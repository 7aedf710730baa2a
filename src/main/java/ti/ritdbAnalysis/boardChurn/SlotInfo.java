/*
 * Holds one slot's state at an event (cell, slot identity and state, the board and resource in it,
 * its modules and timing), plus links to equipment log records and to an earlier snapshot in
 * origSlotInfo. The display methods print history entries to a file or to standard output.
 * curCellId is per-instance state shared by showSlotArray and the indexed showSlotInfo, so an
 * entry's current equipment log is printed only when its cell id differs from the last one printed
 * through the same instance. makeClone gives a shallow copy, so modules and the linked records
 * stay shared with the source.
 */
package ti.ritdbAnalysis.boardChurn;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class SlotInfo implements Cloneable {
	public String eventName;
	public String cellId;
	public String eventDttmUtc;
	public EquipLogInfo curEqLogInfo;
	public EquipLogInfo prevEqLogInfo;
	public EquipLogInfo curBdOrigEqLogInfo;
	public EquipLogInfo prevBdOrigEqLogInfo;
	
	public String slotUniqueId;
	public String slotState;
	public long slotNumber;
	public String changeFlag;
	public String sourceFlag;
	public String destinationFlag;
	
	public int resourceEid;
	public String resourceId;
	public int boardEid;
	public String boardId;
	public String boardType;
	public String boardSerialNumber;
	public String boardPartNumber;
	public String boardPcbRev;
	public String boardAssemblyRev;
	
	public class ModuleInfo {
		int moduleEid;
		String moduleId;
	}
	
	public ArrayList<ModuleInfo> modules;
	
	public String slotUpdDttmUtc;
	public String lastRemoveDate;
	public String timeInSlot;
	public SlotInfo origSlotInfo;
	
	public String slotEndBdInsertDate;
	
	public SlotInfo() {
		eventName = null;
		cellId = null;
		eventDttmUtc = null;
		curEqLogInfo = null;
		prevEqLogInfo = null;
		curBdOrigEqLogInfo = null;
		prevBdOrigEqLogInfo = null;
		slotUniqueId = null;
		// Slot state and the three flags start as placeholder strings rather than null, unlike the
		// other text fields.
		slotState = "UNKNOWN_SLOT";
		slotNumber = 0;
		changeFlag = "unknown";
		sourceFlag = "unknown";
		destinationFlag = "unknown";
		
		resourceEid = 0;
		resourceId = null;
		boardEid = 0;
		boardId = null;
		boardType = null;
		boardSerialNumber = null;
		boardPartNumber = null;
		boardPcbRev = null;
		boardAssemblyRev = null;
		// Starts empty so modules can be appended without a null check; a clone made by makeClone
		// shares this same list.
		modules = new ArrayList<ModuleInfo>();
		
		slotUpdDttmUtc = null;
		lastRemoveDate = null;
		timeInSlot = null;
		origSlotInfo = null;
		slotEndBdInsertDate = null;
	}

	
	/**
	 * Last cell id whose equipment log was printed. It is kept between calls, so for entries whose
	 * cell ids run A, A, B only the first and third logs are printed, and a later call on this
	 * instance whose first entry is also B skips that log.
	 */
	private String curCellId = null;
	public void showSlotArray(ArrayList<SlotInfo> slotChangeHistory, 
							  HashMap<String, String> args ) {
		
		if (args.containsKey("outSlotArray")) {
			// The path is dataHome, a slash, then outSlotArray; a missing dataHome yields the text
			// null as the first part.
			String outSlotArray = args.get("dataHome") + "/" + args.get("outSlotArray");
			System.out.println("SlotInfo:showSlotArray: outSlotArray=" + outSlotArray);
			try (FileOutputStream outStr = new FileOutputStream(outSlotArray)) {
				String s = "\nSlotInfo.showSlotArray: Displaying all entries in " + 
						   "slotChangeHistory ArrayList: numEntries=" + 
						   slotChangeHistory.size() + "\n";
				outStr.write(s.getBytes());
		
				for (int i = 0; i < slotChangeHistory.size(); i++) {
					SlotInfo slot = slotChangeHistory.get(i);
					s = "  i=" + i + " cellId=" + slot.cellId + " slotId=" + 
						slot.slotUniqueId + " slotState=" + slot.slotState + 
						" slotNum=" + slot.slotNumber + " resourceId=" + slot.resourceId + 
						" boardId=" + slot.boardId + 
						" recordType=" + slot.eventName + "\n";
					outStr.write(s.getBytes());
					
					// Objects.equals lets a null cell id compare without error; the previous log
					// and the original snapshot below are written for every entry with no such
					// filter.
					if (slot.curEqLogInfo != null && !Objects.equals(slot.curEqLogInfo.cellId, curCellId)) {
						curCellId = slot.curEqLogInfo.cellId;
						s = "curEqLogInfo: " + slot.curEqLogInfo.showEqLogInfo(slot.curEqLogInfo);
						outStr.write(s.getBytes());
					} 
					
					if (slot.prevEqLogInfo != null) {
						s = "prevEqLogInfo: " + slot.prevEqLogInfo.showEqLogInfo(slot.prevEqLogInfo);
						outStr.write(s.getBytes());
					} 
					
					if (slot.origSlotInfo != null) {
						SlotInfo sl = slot.origSlotInfo;
						s = "origSlotInfo: " + " slotUniqueId=" + sl.slotUniqueId +
							" slotState=" + sl.slotState + 
							" slotNum=" + sl.slotNumber + " resourceId=" + sl.resourceId + 
							" boardId=" + sl.boardId + "\n";
						outStr.write(s.getBytes());
					}
				}
	
				outStr.close();
			} catch (IOException e) {
				// Write failures are reported and swallowed, so the caller gets no signal and the
				// file may be partly written.
				System.err.println("SlotInfo:showSlotArray: " + e);
				e.printStackTrace();
			} 
		}
		
		return;
	}
	
	public SlotInfo makeClone() {
		
		// have to deal with exceptions
		try {
			// Object.clone copies the fields one for one; null is returned on failure, so callers
			// must check for it.
			return(SlotInfo)clone();
		} catch (Exception e) {
			System.err.println("SlotInfo: cloning of Object failed : " + e);
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Throws IndexOutOfBoundsException when i is outside the list; the cell filter uses this
	 * instance's curCellId, not the printed slot's.
	 */
	public void showSlotInfo(ArrayList<SlotInfo> slotHistArray, int i) {
		SlotInfo slot = slotHistArray.get(i);
		
		System.out.println("  i=" + i + " cellId=" + slot.cellId + 
							" slotUniqueId=" + slot.slotUniqueId + " slotState=" + slot.slotState + 
							" slotNum=" + slot.slotNumber + " resourceId=" + slot.resourceId + 
							" boardId=" + slot.boardId);
		
		if (slot.curEqLogInfo != null && !Objects.equals(slot.curEqLogInfo.cellId, curCellId)) {
			curCellId = slot.curEqLogInfo.cellId;
			slot.curEqLogInfo.showEqLogInfo(slot.curEqLogInfo);
		} 
	}
	
	public void showSlotInfo(SlotInfo slot) {
		System.out.println("  slotUniqueId=" + slot.slotUniqueId +
							" slotState=" + slot.slotState + 
							" slotNum=" + slot.slotNumber + " resourceId=" + slot.resourceId + 
							" boardId=" + slot.boardId);
		
		// Unlike the indexed form, this prints the log every time and leaves curCellId unchanged.
		if (slot.curEqLogInfo != null) {
			slot.curEqLogInfo.showEqLogInfo(slot.curEqLogInfo);
		} 
	}
	
}
