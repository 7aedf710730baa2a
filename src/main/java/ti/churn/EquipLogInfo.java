/*
 * Holds what one equipment log says about a run: run and file identifiers, tester software
 * versions, one SlotInfo per slot, and a map from board id to slot unique id. EquipLogLoader fills
 * the public fields directly, and its slots and boardMap fields refer to the same list and map as
 * these.
 */
package ti.churn;

import java.util.ArrayList;
import java.util.HashMap;

/* *************************************************************/
/**
 * This class is used keep track of all of the information collected at
 * the Cell Inventory Level of the EquipmentLog.
 */
/* *************************************************************/


public class EquipLogInfo implements Cloneable
{
    public String pgmLoadMarker;
    public String eventName;
    public String testFacilityId;
    public String testerPlatform;
    public String testPassName;
    public String cellId;
    public String jobName;
    public String testPgm;
    public String productId;
    public String lotId;
    public String runStartDttmUtc;
    public String runEndDttmUtc;
    public String osVersion;
    public String uspVersion;
    public String sector;
    public String runUuid;
    public String fileUuid;
    /**
     * RITdb sequence of the RUN_INFO entity; 0 until a RUN_INFO entity is read.
     */
    public long equipLogStartSeq;
    /**
     * The sequence with its lowest six digits dropped, times 1000.
     */
    public Long fileCreateTime;


    public ArrayList<SlotInfo> slots;
    public int numSlots;
    /**
     * Board id to the slotUniqueId of the slot holding that board.
     */
    public HashMap<String,String> boardMap;



    public EquipLogInfo()
    {
        pgmLoadMarker = null;
        eventName = null;
        testFacilityId = null;
        testerPlatform = null;
        testPassName = null;
        cellId = null;
        jobName = null;
        testPgm = null;
        productId = null;
        lotId = null;
        runStartDttmUtc = null;
        runEndDttmUtc = null;
        osVersion = null;
        uspVersion = null;
        // The only field given a non-null text default; no loader line shown sets it.
        sector = "1";
        slots = new  ArrayList<SlotInfo>();
        numSlots = 0;
        equipLogStartSeq = 0;
        boardMap = new HashMap<String,String>();
    }


    /* *************************************************************/
/**
 * Make a clone of the current EquipLogInfo instance
 */
/* **************************************************************/


    public EquipLogInfo makeClone() 
    {
	try 
	{
	    // Object.clone copies the fields shallowly, so the clone shares the slots list and
	    // boardMap with this instance.
	    return (EquipLogInfo)clone();
	}	    
	catch (Exception e) 
	{
	    System.err.println("EquipLogInfo: cloning of Object failed : " + e);
	    e.printStackTrace();
	    return null;
	}
    }

    /* *************************************************************/
/**
 * Show the attributes of the current EquipLogInfo instance
 */
/* **************************************************************/


    public String showEqLogInfo(EquipLogInfo eqInfo)
    {
        // Formats the argument, not this instance, and only some of its fields.
        return "  eventName=" + eqInfo.eventName +
            " testFacilityId=" + eqInfo.testFacilityId + " testerPlatform=" + eqInfo.testerPlatform +
            " testPassName=" + eqInfo.testPassName + " cellId=" + eqInfo.cellId + " jobName=" + eqInfo.jobName +
            " testPgm=" + eqInfo.testPgm + " productId=" + eqInfo.productId + " lotId=" + eqInfo.lotId +
            " runStartDttmUtc=" + eqInfo.runStartDttmUtc + " pgmLoadMarker=" + eqInfo.pgmLoadMarker + "\n";
    }
}
