/*
 * Holds one slot's state from the equipment change records: board and slot attributes, links to
 * equipment log entries and to an origin slot, and a list of modules. It also offers a shallow
 * copy and methods that print or write a history built from these objects. LoadEquipChangeDb fills
 * the public fields directly. showSlotArray and the list-based showSlotInfo share the private
 * curCellId, so current equipment info is shown only when the cell changes.
 */
package ti.churn;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

//   Need an object to hold slot specific data about object being replaced or removed

public class SlotInfo  implements Cloneable
{
    public String eventName;
    public String cellId;       public String eventDttmUtc;

    /**
     * These links are set by the loader's reference rows, which go through one map per file, so
     * several slots may point to the same EquipLogInfo instance.
     */
    public EquipLogInfo curEqLogInfo;
    public EquipLogInfo prevEqLogInfo;
    public EquipLogInfo curBdOrigEqLogInfo;
    public EquipLogInfo prevBdOrigEqLogInfo;
    // slot attrs
    public String slotUniqueId;
    public String slotState;
    /**
     * Defaults to 0, so 0 also means no slotNumber row was read.
     */
    public long  slotNumber;
    public String changeFlag;             public String sourceFlag;     public String destinationFlag;
    public int resourceEid;
    public String resourceId;
    public int boardEid;
    public String boardId;
    public String boardType;

// moduleInfo container if already there to add additional attributes
    public class ModuleInfo { int moduleEid; String moduleId; }

    public String boardSerialNumber;
    public String boardPartNumber;
    public String boardPcbRev; public String boardAssemblyRev;
    /**
     * Must be non-null because the loader adds to it directly; the constructor creates it empty.
     */
    public ArrayList<ModuleInfo> modules;

    public String slotUpdDttmUtc;
    public String lastRemoveDate;
    public String timeInSlot;
    /**
     * May point to a placeholder whose fields are filled only if its own rows appear later in the
     * file.
     */
    public SlotInfo origSlotInfo;
    public String slotEndBdInsertDate;

    /**
     * The explicit nulls and zeros equal Java's defaults; creating the modules list is the step
     * that matters.
     */
    public SlotInfo()
    {
        eventName= null;
        cellId = null; eventDttmUtc = null; 
        curEqLogInfo = null; prevEqLogInfo = null; curBdOrigEqLogInfo = null; prevBdOrigEqLogInfo = null;

        slotUniqueId = null;
        slotState = null;
        slotNumber = 0;
        changeFlag = null;    sourceFlag = null;     destinationFlag = null;
        resourceEid = 0;
        resourceId = null;
        boardEid = 0;
        boardId = null;
        boardType = null;

        boardSerialNumber = null;
        boardPartNumber = null;
        boardPcbRev = null; boardAssemblyRev = null;
        modules = new ArrayList<ModuleInfo>();

        slotUpdDttmUtc = null;

        lastRemoveDate = null;

        timeInSlot = null;
        origSlotInfo = null;
        slotEndBdInsertDate= null;
    }
    /**
     * Per-instance memory of the last cell whose equipment info was shown; it is never reset, so
     * it carries over between calls on the same instance.
     */
    private String curCellId = null;
    /**
     * Writes nothing unless args has "outSlotArray"; the file is created or overwritten at
     * dataHome + "/" + outSlotArray, and a missing dataHome key makes the path start with "null".
     * An IOException is logged, not thrown.
     */
    public void showSlotArray(ArrayList<SlotInfo>  slotChangeHistory, HashMap<String, String> args)
    {
        if ( args.containsKey("outSlotArray"))
        {
            int i;   String text;
            SlotInfo slot; String filename;
            filename = args.get("dataHome")+ "/" +args.get("outSlotArray");
            System.out.println("SlotInfo:showSlotArray: outSlotArray="+filename);
            try 
            {   
                FileOutputStream outStr = new FileOutputStream(filename);
                text = "\nSlotInfo.showSlotArray: Displaying all entries in slotChangeHistory ArrayList: numEntries="+slotChangeHistory.size()+"\n";
                outStr.write(text.getBytes());
                for ( i = 0;  i < slotChangeHistory.size(); i++)
                {
                    slot = slotChangeHistory.get(i);
                    text = "  i="+i+" cellId="+slot.cellId+" slotId="+slot.slotUniqueId+" slotState="+slot.slotState+" slotNum="+slot.slotNumber+" resourceId="+slot.resourceId+" boardId="+slot.boardId+" recordType="+slot.eventName+"\n";
                    outStr.write(text.getBytes());
                    // With slots in cells A, A, B, the current equipment block is written for the
                    // first and third slots only, while prevEqLogInfo is written for every slot
                    // that has one.
                    if ( slot.curEqLogInfo != null )
                    if (!Objects.equals(slot.curEqLogInfo.cellId, curCellId))
                    {   curCellId =slot.curEqLogInfo.cellId;
                        text = "curEqLogInfo: " + slot.curEqLogInfo.showEqLogInfo(slot.curEqLogInfo );
                        outStr.write(text.getBytes());
                    }
                    if ( slot.prevEqLogInfo != null)
                    {
                        text = "prevEqLogInfo: " + slot.prevEqLogInfo.showEqLogInfo(slot.prevEqLogInfo);
                        outStr.write(text.getBytes());
                    }
                    if ( slot.origSlotInfo != null)
                    {
                        SlotInfo sl  = slot.origSlotInfo;
                        text = "origSlotInfo:  slotUniqueId="+sl.slotUniqueId+" slotState="+sl.slotState+" slotNum="+sl.slotNumber+" resourceId="+sl.resourceId+" boardId="+sl.boardId+"\n";
                        outStr.write(text.getBytes());
                    }
                    
                }
                outStr.close();
            }
            catch (IOException e) 
            {    System.err.println("SlotInfo:showSlotArray: "+e);
                 e.printStackTrace();
            }
        }
    }
    /**
     * Object.clone makes a shallow copy, so the clone shares the modules list and all linked
     * objects with this slot; null is returned if cloning fails.
     */
    public SlotInfo makeClone() 
    {
        try 
        {   return (SlotInfo) clone();
        } catch (Exception e) 
        {   System.err.println("SlotInfo: cloning of Object failed : "+e); e.printStackTrace(); return (null);
        }
    }

    // print one entry of the slot history, and its equipment info when the cell changes
    public void showSlotInfo(ArrayList<SlotInfo>  slotHistArray, int i) 
    {
        // i must be a valid index into slotHistArray, or get throws IndexOutOfBoundsException.
        SlotInfo slot  = slotHistArray.get(i);
        System.out.println("  i="+i+" cellId="+slot.cellId+" slotUniqueId="+slot.slotUniqueId+" slotState="+slot.slotState+" slotNum="+slot.slotNumber+" resourceId="+slot.resourceId+" boardId="+slot.boardId);

        if ( slot.curEqLogInfo != null )
        if (!Objects.equals(slot.curEqLogInfo.cellId, curCellId))
        {   curCellId =slot.curEqLogInfo.cellId;
            slot.curEqLogInfo.showEqLogInfo(slot.curEqLogInfo );
        }
    }

    /**
     * Unlike the list version, this one ignores curCellId and calls showEqLogInfo whenever current
     * equipment info is present.
     */
    public void showSlotInfo(SlotInfo slot) 
    {
        System.out.println("  slotUniqueId="+slot.slotUniqueId+" slotState="+slot.slotState+" slotNum="+slot.slotNumber+" resourceId="+slot.resourceId+" boardId="+slot.boardId);

        if ( slot.curEqLogInfo != null )
            slot.curEqLogInfo.showEqLogInfo(slot.curEqLogInfo );
    }
}
