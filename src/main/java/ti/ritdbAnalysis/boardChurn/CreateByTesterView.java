/*
 * Builds a per-tester table of board slot changes in a new database file, one row for each slot
 * change that is not a SoftwareUpdate event. createView deletes any old file, creates table main,
 * prepares a single 49-parameter insert, fills it row by row from each SlotInfo and its linked
 * equipment logs, and then closes the statement and connection. Each row has five parts: slot and
 * tester fields, the new board and current log, the original board, the original board's log, and
 * the previous log.
 */
package ti.ritdbAnalysis.boardChurn;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;

import rtalk.ritdb.RITdbUtilities;
import rtalk.util.RtalkLoggerInterface;

public class CreateByTesterView {

	//Local variables
	boolean verbose = false; 

	public CreateByTesterView() { 
	}
	
	/**
	 * The columns are written in a fixed order: parameters 1–11 hold tester and slot fields, 12–26
	 * the new board and current log, 27–33 the original board, 34–41 the original board log, and
	 * 42–49 the previous log. This gives 11+15+15+8 = 49 placeholders, which matches the 49
	 * columns of the create statement.
	 */
	public void createView(File byTesterDbName, 
						ArrayList<SlotInfo> slotChangeHistory, 
						RtalkLoggerInterface portal) { 
		 
		// Create the database - table and insert statements
		Connection outDb = null;
		// Define the table and statements
		String tableName = "main";
		//
		String createTblStmt = new StringBuilder()
			.append("create table if not exists ").append(tableName).append(" (")
			.append("sequence INTEGER PRIMARY KEY,")
			// From EquipLogInfo
			.append("Tester TEXT,")
			.append("Platform TEXT,")
			.append("ATE_Resource TEXT,")
			.append("Sector TEXT,")		
			// From SlotInfo
			.append("EventName TEXT,")
			.append("ChangeType TEXT,")
			.append("Slot TEXT,")
			.append("SlotNum INTEGER,")
			.append("SlotState TEXT,")
			.append("DaysInSlot TEXT,")
			//
			.append("NewBoardSrc TEXT,")
			.append("NewBoardId TEXT,")
			.append("NewBoardPartNum TEXT,")
			.append("NewBoardPcbRev TEXT,")		
			.append("NewBoardAssbmblyRev TEXT,")		
			.append("NewBoardSerialNum TEXT,")
			.append("NewBoardType TEXT,")
			//
			.append("NewDate_DTTM DATE,")
			.append("NewDevice TEXT,")
			.append("NewLotId TEXT,")
			.append("NewOSVersion TEXT,")
			.append("NewPgmLoadMarker TEXT,")
			.append("NewTestArea TEXT,")		
			.append("NewTestPgm TEXT,")
			.append("NewUSPVersion TEXT,")		
			//
			.append("OrigBoardDest,")
			.append("OrigBoardId TEXT,")
			.append("OrigBoardPartNum TEXT,")
			.append("OrigBoardPcbRev TEXT,")		
			.append("OrigBoardAssbmblyRev TEXT,")		
			.append("OrigBoardSerialNum TEXT,")
			.append("OrigBoardType TEXT,")
			//
			.append("OrigDate_DTTM DATE,")
			.append("OrigDevice TEXT,")
			.append("OrigLotId TEXT,")
			.append("OrigOSVersion TEXT,")
			.append("OrigPgmLoadMarker TEXT,")
			.append("OrigTestArea TEXT,")		
			.append("OrigTestPgm TEXT,")
			.append("OrigUSPVersion TEXT,")		
			//
			.append("PrevDate_DTTM DATE,")
			.append("PrevDevice TEXT,")
			.append("PrevLotId TEXT,")
			.append("PrevOSVersion TEXT,")
			.append("PrevPgmLoadMarker TEXT,")
			.append("PrevTestArea TEXT,")		
			.append("PrevTestPgm TEXT,")
			.append("PrevUSPVersion TEXT")		
			.append(");").toString();
		//
		String insertStmt = new StringBuilder()
			.append("insert into ").append(tableName).append(" values (")
			.append("?,?,?,?,?,?,?,?,?,?,?, ")
			.append("?,?,?,?,?,?,?,?,?,?,?,?,?,?,?, ")
			.append("?,?,?,?,?,?,?,?,?,?,?,?,?,?,?, ")
			.append("?,?,?,?,?,?,?,?")
			.append(");").toString();

		
		// Create the database and loop through the Slot Change History list
		// Each item is one row
		int sequence = 0;
		// j is the 1-based index of the next statement parameter. i walks the history list.
		int i,j;
		PreparedStatement insertCol = null;
		SlotInfo curSl;
		EquipLogInfo curEv;
		SlotInfo origSl;

		try	{ 
			// Prepare (create) the output database
			// Delete the first if it exists
			if (byTesterDbName.exists()) {
				// Removing the old file means every run starts with an empty table. Because the
				// create statement uses "if not exists", rows from earlier runs would otherwise
				// remain.
				byTesterDbName.delete();
			}
			outDb = RITdbUtilities.openDb(byTesterDbName, portal);
			outDb.createStatement().executeUpdate(createTblStmt);
			insertCol = outDb.prepareStatement(insertStmt);
		}
		catch (Exception ee) { 
			// If opening the file, creating the table or preparing the insert fails, the method
			// logs the error and returns before any row is written.
			portal.logError(ee);
			return;
		}
		
		// Sequence numbers the rows from 1 in list order and only counts non-SoftwareUpdate
		// entries. A failed insert still uses up its number, so the list Init, SoftwareUpdate, End
		// gives rows 1 and 2.
		sequence = 1;
		for (i=0; i<slotChangeHistory.size(); i++) {
			curSl = slotChangeHistory.get(i);
			// The whole row reads curSl.curEqLogInfo. If that is null, the NullPointerException is
			// caught by the per-row handler, and that row is skipped.
			if (!curSl.eventName.equals("SoftwareUpdate")) {
				curEv = curSl.curEqLogInfo;
	
				try { 
					j = 1;
					insertCol.setInt(j++, sequence);
					insertCol.setString(j++, curEv.cellId);
					insertCol.setString(j++, curEv.testerPlatform);
					insertCol.setString(j++, curSl.resourceId);
					insertCol.setString(j++, curEv.sector);
					insertCol.setString(j++, curSl.eventName);
					insertCol.setString(j++, curSl.changeFlag);
					insertCol.setString(j++, curSl.slotUniqueId);
					insertCol.setLong(j++, curSl.slotNumber);
					insertCol.setString(j++, curSl.slotState);
					insertCol.setString(j++, curSl.timeInSlot);

					// After the eleven setters, j is already 12. Each block resets j to its first
					// column so the blocks stay aligned if one of them changes length.
					j = 12;
					insertCol.setString(j++, curSl.sourceFlag);
					insertCol.setString(j++, curSl.boardId);
					insertCol.setString(j++, curSl.boardPartNumber);
					insertCol.setString(j++, curSl.boardPcbRev);
					insertCol.setString(j++, curSl.boardAssemblyRev);
					insertCol.setString(j++, curSl.boardSerialNumber);
					insertCol.setString(j++, curSl.boardType);
					
					insertCol.setString(j++, curEv.runStartDttmUtc);
					insertCol.setString(j++, curEv.productId);
					insertCol.setString(j++, curEv.lotId);
					insertCol.setString(j++, curEv.osVersion);
					insertCol.setString(j++, curEv.pgmLoadMarker);
					insertCol.setString(j++, curEv.testPassName);
					insertCol.setString(j++, curEv.testPgm);
					insertCol.setString(j++, curEv.uspVersion);
			
					j = 27;
					// Without an original slot, all seven OrigBoard columns are set to null,
					// CHAR-typed as the note below explains.
					if ((origSl = curSl.origSlotInfo) != null) {
						insertCol.setString(j++, curSl.destinationFlag);
						insertCol.setString(j++, origSl.boardId);
						insertCol.setString(j++, origSl.boardPartNumber);
						insertCol.setString(j++, origSl.boardPcbRev);
						insertCol.setString(j++, origSl.boardAssemblyRev);
						insertCol.setString(j++, origSl.boardSerialNumber);
						insertCol.setString(j++, origSl.boardType);
					} else {
			            // NULL can falsely trigger type. So we supply it explicitly.
						insertCol.setNull(j++, java.sql.Types.CHAR);
						insertCol.setNull(j++, java.sql.Types.CHAR);
						insertCol.setNull(j++, java.sql.Types.CHAR);
						insertCol.setNull(j++, java.sql.Types.CHAR);
						insertCol.setNull(j++, java.sql.Types.CHAR);
						insertCol.setNull(j++, java.sql.Types.CHAR);
						insertCol.setNull(j++, java.sql.Types.CHAR);
					}							
	
					// This is the Board Original Equipment Log for the board being removed
					EquipLogInfo origEv = null;
					// A SlotInit takes the original board log from the current slot itself. Other
					// events take it from the original slot. If neither applies, origEv stays
					// null.
					if (curSl.eventName.equals("SlotInit")) {
						origEv = curSl.curBdOrigEqLogInfo;
					} else if (curSl.origSlotInfo != null) {
						origEv = curSl.origSlotInfo.curBdOrigEqLogInfo;
					}
					j = 34;
					if (origEv != null) {
						insertCol.setString(j++, origEv.runStartDttmUtc);
						insertCol.setString(j++, origEv.productId);
						insertCol.setString(j++, origEv.lotId);
						insertCol.setString(j++, origEv.osVersion);
						insertCol.setString(j++, origEv.pgmLoadMarker);
						insertCol.setString(j++, origEv.testPassName);
						insertCol.setString(j++, origEv.testPgm);
						insertCol.setString(j++, origEv.uspVersion);
					} else {
						// A SlotEnd with no original log still fills OrigDate_DTTM, using the
						// board insert date. The other seven Orig columns stay null.
						if (curSl.eventName.equals("SlotEnd")) {
							insertCol.setString(j++, curSl.slotEndBdInsertDate);
						} else {
							insertCol.setNull(j++, java.sql.Types.CHAR);
						}
						insertCol.setNull(j++, java.sql.Types.CHAR);
						insertCol.setNull(j++, java.sql.Types.CHAR);
						insertCol.setNull(j++, java.sql.Types.CHAR);
						insertCol.setNull(j++, java.sql.Types.CHAR);
						insertCol.setNull(j++, java.sql.Types.CHAR);
						insertCol.setNull(j++, java.sql.Types.CHAR);
						insertCol.setNull(j++, java.sql.Types.CHAR);
					}
	
					// Previous equipment log info fields
					EquipLogInfo prevEv;
					j = 42;
					// A slot change with no previous equipment log gets null in columns 42–49.
					if ((prevEv = curSl.prevEqLogInfo) != null) {
						insertCol.setString(j++, prevEv.runStartDttmUtc);
						insertCol.setString(j++, prevEv.productId);
						insertCol.setString(j++, prevEv.lotId);
						insertCol.setString(j++, prevEv.osVersion);
						insertCol.setString(j++, prevEv.pgmLoadMarker);
						insertCol.setString(j++, prevEv.testPassName);
						insertCol.setString(j++, prevEv.testPgm);
						insertCol.setString(j++, prevEv.uspVersion);
					} else {
						insertCol.setNull(j++, java.sql.Types.CHAR);
						insertCol.setNull(j++, java.sql.Types.CHAR);
						insertCol.setNull(j++, java.sql.Types.CHAR);
						insertCol.setNull(j++, java.sql.Types.CHAR);
						insertCol.setNull(j++, java.sql.Types.CHAR);
						insertCol.setNull(j++, java.sql.Types.CHAR);
						insertCol.setNull(j++, java.sql.Types.CHAR);
						insertCol.setNull(j++, java.sql.Types.CHAR);
					}
					// Each batch holds one row and runs at once, so a failure loses only that row
					// and the loop continues.
					insertCol.addBatch();
					insertCol.executeBatch();
				} catch (Exception e) {
					System.err.println("CreateByTesterView: insertFailed - Exception: " + e);
					e.printStackTrace();
				}
				// Sequence advances here even when the insert threw, so the numbering stays tied
				// to the position in the list.
				sequence++;
			}
		}
		try {
			// Both resources are closed in one try. If insertCol.close throws, outDb.close is not
			// reached, and the error is logged.
			insertCol.close();
			outDb.close();
		}
		catch (Exception ee) { 
			portal.logError(ee);
			ee.printStackTrace();
		}
		return;
	}
}
