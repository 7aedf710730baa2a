package ti.ritdbAnalysis.boardChurn;

import java.util.ArrayList;
import java.util.HashMap;

// This object contains the equipment log information that is stored in each slot item
// Two equipment log objects are stored, 
// one for the latest log event for this slot/board 
// and one for the latest log event for this slot prior to loading this board.

public class EquipLogInfo implements Cloneable {
	public String pgmLoadMarker = null;
	public String eventName = null;
	public String testFacilityId = null;
	public String testerPlatform = null;
	public String testPassName = null;	
	public String cellId = null;
	public String jobName = null;
	public String testPgm = null;
	public String productId = null;
	public String lotId = null;
	public String runStartDttmUtc = null;
	public String runEndDttmUtc = null;
	public String osVersion = null;
	public String uspVersion = null;			
	public String sector = "1";
	public ArrayList<SlotInfo> slots = new ArrayList<SlotInfo>();
	public int numSlots = 0;
	public String runUuid;
	public String fileUuid;
	public long equipLogStartSeq = 0;
	public Long fileCreateTime;
	public HashMap<String, String> boardMap = new HashMap<String, String>();

	/**
	 * No equals/hashCode override, so hash maps key instances by identity.
	 */
	public EquipLogInfo(){
	}

	/**
	 * Object.clone makes a shallow copy: the slots list and boardMap are shared with the original.
	 * Returns null if cloning fails.
	 */
	public EquipLogInfo makeClone() {
		try {
			return (EquipLogInfo) this.clone();
		}
		catch (Exception e) {
			System.err.println("EquipLogInfo: cloning of Object failed : " + e);
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Formats the argument, not this object. Null fields print as "null".
	 */
	public String showEqLogInfo(EquipLogInfo eqInfo) {
		String s = "";
		s  += "  eventName="+eqInfo.eventName+" testFacilityId="+eqInfo.testFacilityId+" testerPlatform="+eqInfo.testerPlatform+" testPassName="+eqInfo.testPassName + " cellId="+eqInfo.cellId + " jobName="+eqInfo.jobName + " testPgm="+eqInfo.testPgm+" productId="+eqInfo.productId +" lotId="+eqInfo.lotId +" runStartDttmUtc="+eqInfo.runStartDttmUtc +" pgmLoadMarker="+eqInfo.pgmLoadMarker+"\n";
		return s;
	}

}
