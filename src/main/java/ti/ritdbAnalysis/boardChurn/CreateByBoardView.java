/*
 * Builds a second SQLite output in which each board event from the slot change history becomes one
 * row of table "main". createView first drops SoftwareUpdate entries and entries with no board id,
 * recording a BoardOrder for each remaining entry. It then sorts these by board id and insertion
 * date, and writes one row per entry in that order. The BoardOrder list and the comparator only
 * fix the row order; every column value is read back from the SlotInfo at the stored index.
 */
package ti.ritdbAnalysis.boardChurn;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import rtalk.ritdb.RITdbUtilities;
import rtalk.util.RtalkLoggerInterface;

/**
 * CreateByBoardView
 * Prepare and create a second output ritdb (sqlite) view containing each
 * Board-event as a unique table row
 * Sort is in boardId(Ascending) and eventDateTime(Ascending)
 */
public class CreateByBoardView {
	
	/**
	 * compare class used to sort and order boardList
	 *
	 */
	public class CompareBoardOrder implements Comparator<BoardOrder> {
		  /**
		   * Orders by board id, then by insertion date, using plain string comparison. For
		   * example, boards "B1"/"2020-03-01" and "B1"/"2020-01-05" sort by date, so the January
		   * entry comes first, while "A9" sorts before both.
		   */
		  @Override
		  public int compare(BoardOrder f1, BoardOrder f2) {
			if(f1.boardId.equals(f2.boardId)) {
				   return (f1.dateInserted.compareTo(f2.dateInserted));
			}
			return (f1.boardId.compareTo(f2.boardId));
		  }
		}
	
	boolean verbose=false;
	/**
	 * Sort key for one history entry; slotArrayIndex points back into slotChangeHistory so the
	 * full SlotInfo can be fetched after sorting.
	 */
	private class BoardOrder {
		String boardId;
		String dateInserted;
		int slotArrayIndex;
	};
	private ArrayList<BoardOrder> boardList = new ArrayList<BoardOrder>();
		
	
	/**
	 * creates the by-board view database, replacing any existing file
	 * @param byBoardDbName
	 * @param slotChangeHistory
	 * @param portal
	 */
	public void createView(File byBoardDbName, ArrayList<SlotInfo> slotChangeHistory, RtalkLoggerInterface portal) {
		Connection outDb = null;
		String tableName="main";
		// 44 columns: sequence, six board fields, eighteen New* columns from Platform to
		// NewTestPgm, OrigBoardDest, twelve Orig* columns and six Prev* columns. Their order must
		// match the parameter indexes set in the write loop.
		String createTblStmt = 
		  "create table if not exists " + tableName + " (" +
		  "sequence INTEGER PRIMARY KEY," +
		  "BoardId TEXT,"       +
		  "BoardPartNum TEXT,"  +
		  "BoardPcbRev TEXT,"   +
		  "BoardAssemblyRev TEXT," +
		  "BoardSerialNum TEXT," +
		  "BoardType TEXT,"     +
		  "Platform TEXT,"      +
		  "EventName TEXT,"     +
		  "ChangeType TEXT,"    +
		  "DaysInSlot TEXT,"    +
		  "NewBoardSrc TEXT,"   +
		  "NewBoardId TEXT,"    +
		  "NewDate_DTTM DATE,"  +
		  "NewDevice TEXT,"     +
		  "NewLotId TEXT,"      +
		  "NewPgmLoadMarker TEXT," +
		  "NewResource TEXT,"   +
		  "NewSector TEXT,"     +
		  "NewSlot TEXT,"       +
		  "NewSlotNum TEXT,"    +
		  "NewSlotState TEXT,"  +
		  "NewTestArea TEXT,"   +
		  "NewTester TEXT,"     +
		  "NewTestPgm TEXT," +
		  "OrigBoardDest," +
		  "OrigDate_DTTM DATE," +
		  "OrigDevice TEXT," +
		  "OrigLotId TEXT," +
		  "OrigPgmLoadMarker TEXT," +
		  "OrigResource TEXT," +
		  "OrigSlot TEXT," +
		  "OrigSlotNum TEXT," +
		  "OrigSlotState TEXT," +
		  "OrigSector TEXT," +
		  "OrigTestArea TEXT," +
		  "OrigTester TEXT," +
		  "OrigTestPgm TEXT," +
		  "PrevDate_DTTM DATE," +
		  "PrevDevice TEXT," +
		  "PrevLotId TEXT," +
		  "PrevPgmLoadMarker TEXT," +
		  "PrevTestArea TEXT," +
		  "PrevTestPgm TEXT" +
		  ");" ;
		String insertStmt =
		  "insert into " + tableName + " values (" +
				"?,?,?,?,?,?,?,?,?,?,?, " +
				"?,?,?,?,?,?,?,?,?,?,?,?,?,?, " +
				"?,?,?,?,?,?,?,?,?,?,?,?,?, " +
				"?,?,?,?,?,?" +
				");" ;
		PreparedStatement insertCol;
		try {
			// Removing any old file means the table starts empty, so "if not exists" always
			// creates it fresh. If opening or preparing fails, the method logs the error and
			// writes nothing.
			if(byBoardDbName.exists())
				byBoardDbName.delete();
			outDb = RITdbUtilities.openDb(byBoardDbName,portal);
			Statement createTbl = outDb.createStatement();
			createTbl.executeUpdate(createTblStmt);
			insertCol = outDb.prepareStatement(insertStmt);
		}
		catch(Exception e) {
			portal.logError(e);
			return;
		}
		// Becomes the primary key and rises only after a row is written, so rows are numbered 1,
		// 2, 3… in board/date order.
		int sequence = 1; 
		// scan over entire slotChangeHistory and copy all slots that change boards
		int noOrigSlotInfoCnt = 0;
		int nullBoardIdCnt = 0;
		for(int i=0;i<slotChangeHistory.size();i++) {
			BoardOrder bd = new BoardOrder();
			SlotInfo curSl = slotChangeHistory.get(i);
			// SoftwareUpdate entries carry no board event and never reach the view.
			if(curSl.eventName.equals("SoftwareUpdate")) continue;
			// For SlotUpdate the entry's board was replaced, so the row is keyed on the board that
			// left, taken from origSlotInfo, with the date of the log that carried that slot.
			if(curSl.eventName.equals("SlotUpdate")) {
				bd.boardId = curSl.origSlotInfo.boardId;
				// A null board id normally means an empty slot; such entries are counted and
				// skipped, and only a non-empty slot without a board is reported.
				if(bd.boardId == null) {
					if(!curSl.origSlotInfo.slotState.equals("EMPTY_SLOT")) {
						System.err.println("Create ByBoardView: boardId is null and slot not empty: slotChgHistIndx="+i+
								" slotState="+curSl.origSlotInfo.slotState+" eventNam="+curSl.origSlotInfo.eventName);
					}
					nullBoardIdCnt++;
					continue;
				}
				bd.dateInserted = curSl.origSlotInfo.curEqLogInfo.runStartDttmUtc;
			}
			else	{
				// Counts every entry that is not a SlotUpdate, i.e. keyed on its own board rather
				// than an original slot.
				noOrigSlotInfoCnt++;
				bd.boardId = curSl.boardId;
				if(bd.boardId == null) {
					if(!curSl.slotState.equals("EMPTY_SLOT")) {
						System.err.println("Create ByBoardView: boardId is null and slot not empty: slotChgHistIndx="+i+
								" slotState="+curSl.slotState+" eventNam="+curSl.eventName);
					}
					nullBoardIdCnt++;
					continue;
				}
				bd.dateInserted = curSl.curEqLogInfo.runStartDttmUtc;
			}
			bd.slotArrayIndex = i;
			boardList.add(bd);
		}
		System.out.println("CreateByBoardView: noOrigSlotInfoCnt="+noOrigSlotInfoCnt+
				" nullBoardIdCnt(~slots w/o boards)="+nullBoardIdCnt);

		int colNum;
		Collections.sort(boardList, 
			new CompareBoardOrder());

		// boardIdx advances only at the bottom of the body, after a successful row.
		for(int boardIdx=0; boardIdx<boardList.size(); ) {
			SlotInfo curSl = slotChangeHistory.get(boardList.get(boardIdx).slotArrayIndex);
			EquipLogInfo curEv = curSl.curEqLogInfo;
			SlotInfo origSl = curSl.origSlotInfo;
			colNum=0;
			try {
				insertCol.setInt(1+colNum++, sequence);
				// The board columns describe the same board that was used as the sort key, so
				// SlotUpdate rows show the outgoing board.
				if(curSl.eventName.equals("SlotUpdate")){ // slot and board are changed in SlotUpdate
					insertCol.setString(1+colNum++, origSl.boardId);
					insertCol.setString(1+colNum++, origSl.boardPartNumber);
					insertCol.setString(1+colNum++, origSl.boardPcbRev);
					insertCol.setString(1+colNum++, origSl.boardAssemblyRev);
					insertCol.setString(1+colNum++, origSl.boardSerialNumber);
					insertCol.setString(1+colNum++, origSl.boardType);
				}
				else {
					insertCol.setString(1+colNum++, curSl.boardId);
					insertCol.setString(1+colNum++, curSl.boardPartNumber);
					insertCol.setString(1+colNum++, curSl.boardPcbRev);
					insertCol.setString(1+colNum++, curSl.boardAssemblyRev);
					insertCol.setString(1+colNum++, curSl.boardSerialNumber);
					insertCol.setString(1+colNum++, curSl.boardType);
				}
				insertCol.setString(1+colNum++, curEv.testerPlatform);
				insertCol.setString(1+colNum++, curSl.eventName);
				insertCol.setString(1+colNum++, curSl.changeFlag);
				insertCol.setString(1+colNum++, curSl.timeInSlot);
				insertCol.setString(1+colNum++, curSl.sourceFlag);
				// NewBoardId is always the entry's current board, so for SlotUpdate it differs
				// from BoardId and holds the incoming board.
				insertCol.setString(1+colNum++, curSl.boardId);
				insertCol.setString(1+colNum++, curEv.runStartDttmUtc);
				insertCol.setString(1+colNum++, curEv.productId);
				insertCol.setString(1+colNum++, curEv.lotId);
				insertCol.setString(1+colNum++, curEv.pgmLoadMarker);
				insertCol.setString(1+colNum++, curSl.resourceId);
				insertCol.setString(1+colNum++, curEv.sector);
				insertCol.setString(1+colNum++, curSl.slotUniqueId);
				insertCol.setLong(1 +colNum++, curSl.slotNumber);
				insertCol.setString(1+colNum++, curSl.slotState);
				insertCol.setString(1+colNum++, curEv.testPassName);
				insertCol.setString(1+colNum++, curEv.cellId);
				insertCol.setString(1+colNum++, curEv.testPgm);
				
				// Fixed resets keep each column group at its set index even when a branch writes
				// an extra value. Index 26 is OrigBoardDest.
				colNum = 25;
				if(origSl != null) {
					insertCol.setString(1+colNum++, curSl.destinationFlag);						
				}
				else insertCol.setNull(1+colNum++, java.sql.Types.CHAR);
				colNum = 26;
				
				// event of the original board insert if available
				EquipLogInfo origEv = null;
				// SlotInit takes the original-insert log from the entry itself; other events take
				// it from origSlotInfo when present.
				if(curSl.eventName.equals("SlotInit")) {
					origEv = curSl.curBdOrigEqLogInfo;
				}
				else if(curSl.origSlotInfo != null) origEv = curSl.origSlotInfo.curBdOrigEqLogInfo;
				if(origEv != null) { // null when no original slot/event info is available
					insertCol.setString(1+colNum++, origEv.runStartDttmUtc);
					insertCol.setString(1+colNum++, origEv.productId);
					insertCol.setString(1+colNum++, origEv.lotId);
					insertCol.setString(1+colNum++, origEv.pgmLoadMarker);						
				}
				else {
					// For SlotEnd rows, BoardChurnPortal may have filled slotEndBdInsertDate with
					// the run start of the log where that board was inserted. Here it goes into
					// index 27 (OrigDate_DTTM); the null that follows at index 31 is later
					// overwritten because colNum is reset to 30.
					if(curSl.eventName.equals("SlotEnd")) {
						insertCol.setString(1+colNum++, curSl.slotEndBdInsertDate);
					}
					insertCol.setNull(1+colNum++, java.sql.Types.CHAR);
					insertCol.setNull(1+colNum++, java.sql.Types.CHAR);
					insertCol.setNull(1+colNum++, java.sql.Types.CHAR);
					insertCol.setNull(1+colNum++, java.sql.Types.CHAR);
				}
				colNum = 30;
							
				// Indexes 31–34 describe the slot the board came from, or are null when there is
				// no original slot.
				if(origSl != null) {
					insertCol.setString(1+colNum++, origSl.resourceId);
					insertCol.setString(1+colNum++, origSl.slotUniqueId);
					insertCol.setLong(1+colNum++, origSl.slotNumber);
					insertCol.setString(1+colNum++, origSl.slotState);		
				}
				else {
					insertCol.setNull(1+colNum++, java.sql.Types.CHAR);
					insertCol.setNull(1+colNum++, java.sql.Types.CHAR);
					insertCol.setNull(1+colNum++, java.sql.Types.CHAR);
					insertCol.setNull(1+colNum++, java.sql.Types.CHAR);						
				}
				colNum=34;
				if(origEv != null) {
					insertCol.setString(1+colNum++, origEv.sector);
					insertCol.setString(1+colNum++, origEv.testPassName);
					insertCol.setString(1+colNum++, origEv.cellId);
					insertCol.setString(1+colNum++, origEv.testPgm);						
				}
				else {
					insertCol.setNull(1+colNum++, java.sql.Types.CHAR);
					insertCol.setNull(1+colNum++, java.sql.Types.CHAR);
					insertCol.setNull(1+colNum++, java.sql.Types.CHAR);
					insertCol.setNull(1+colNum++, java.sql.Types.CHAR);
				}
				colNum = 38;
				EquipLogInfo prevEv;
				// Indexes 39–44 come from the previous EquipmentLog, when the entry has one.
				if((prevEv = curSl.prevEqLogInfo) != null) {
					insertCol.setString(1+colNum++, prevEv.runStartDttmUtc);
					insertCol.setString(1+colNum++, prevEv.productId);
					insertCol.setString(1+colNum++, prevEv.lotId);
					insertCol.setString(1+colNum++, prevEv.pgmLoadMarker);
					insertCol.setString(1+colNum++, prevEv.testPassName);
					insertCol.setString(1+colNum++, prevEv.testPgm);					
				}
				else {
					insertCol.setNull(1+colNum++, java.sql.Types.CHAR);
					insertCol.setNull(1+colNum++, java.sql.Types.CHAR);
					insertCol.setNull(1+colNum++, java.sql.Types.CHAR);
					insertCol.setNull(1+colNum++, java.sql.Types.CHAR);
					insertCol.setNull(1+colNum++, java.sql.Types.CHAR);
					insertCol.setNull(1+colNum++, java.sql.Types.CHAR);					
				}
				// The batch holds one row and is executed straight away, so each row is written
				// before the next is built.
				insertCol.addBatch();
				insertCol.executeBatch();
			}
			catch(Exception e) {
				// A failure on any row ends the loop at that row, so later boards are not
				// written.
				System.err.println("CreateByBoardView: insertFailed - colNum="+colNum+" - Exception: " + e);
				break;
			}
			sequence++;
			boardIdx++;
		}
		// Closing errors are logged and printed; the rows already executed stay in the file.
		try {
			insertCol.close();
			outDb.close();
		}
		catch(Exception e) {
			portal.logError(e);
			e.printStackTrace();
			return;
		}
	}
}
