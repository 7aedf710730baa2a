/*
 * Builds a per-tester SQLite view of board slot change history. The constructor sets up the portal
 * connection from the argument map. createView then deletes any existing output file, creates a
 * 49-column table and inserts one row per slot change record, skipping SoftwareUpdate events. Each
 * row joins the current slot record and its run info with the original board's slot and run info
 * and the previous run's info, writing nulls where these are absent. After the database closes,
 * the file bytes are saved to guru with descriptive keys when the "saveToGuru" argument is
 * present; incoming system messages are ignored.
 */
package ti.churn;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import rtalk.portal.RtalkAppPortal;
import rtalk.ritdb.RITdbUtilities;
import rtalk.sm.SystemMessage;
import rtalk.util.GuruUtilities;
import rtalk.util.RtalkLoggerInterface;

public class CreateByTesterView extends RtalkAppPortal {

	/**
	 * Set to true whenever the argument map has a "verbose" key, whatever its value.
	 */
	boolean verbose = false;
	
	/**
	 * initConnection runs first because the next line writes into this._connection, so the node
	 * name is in place before createConnection is called.
	 */
	public CreateByTesterView(HashMap<String,String> args) {
		
		if (args.containsKey("verbose")) {
			verbose = true;
		}
				
		initConnection(args);
		this._connection._nodeName = "CreateByTesterView";
		createConnection(args);
		
	}
	
	
	/**
	 * Returns false if opening the database, any row insert, closing, or reading the file back for
	 * the guru upload fails; otherwise true. viewDbStartUtc and viewDbEndUtc are used only in the
	 * guru keys and title.
	 */
	public boolean createView(String byTesterDbName, ArrayList<SlotInfo> slotChangeHistory, RtalkLoggerInterface portal, String viewDbStartUtc, String viewDbEndUtc) {

		// A null name falls back to the default file name, so callers may pass null.
		if (byTesterDbName == null) {
			byTesterDbName = "BoardChurnByTester.sqlite";
		}
		// The output file sits directly under the directory given by the "dataHome" argument.
		String dbOutPath = this._args.get("dataHome") + File.separator + byTesterDbName;
		File byTesterDbFile = new File(dbOutPath);

		Connection outDb = null;
		String tableName = "main";
		// The numbered trailing comments give each column's 1-based position, which is the
		// parameter index used in the insert loop; adding or moving a column means updating the
		// placeholders and the fixed j resets at 27, 34 and 42.
		String createTblStmt = "create table if not exists "+tableName+" ("
				+ "sequence INTEGER PRIMARY KEY,"               // 1
				+ "Tester TEXT,"                                // 2
				+ "Platform TEXT,"                              // 3
				+ "Resource TEXT,"                              // 4
				+ "Sector TEXT,"                                // 5
				+ "EventName TEXT,"                             // 6
				+ "ChangeType TEXT,"                            // 7
				+ "Slot TEXT,"                                  // 8
				+ "SlotNum INTEGER,"                            // 9
				+ "SlotState TEXT,"                             // 10
				+ "DaysInSlot TEXT,"                            // 11
				+ "NewBoardSrc TEXT,"                           // 12
				+ "NewBoardId TEXT,"                            // 13
				+ "NewBoardPartNum TEXT,"                       // 14
				+ "NewBoardPcbRev TEXT,"                        // 15
				+ "NewBoardAssbmblyRev TEXT,"                   // 16
				+ "NewBoardSerialNum TEXT,"                     // 17
				+ "NewBoardType TEXT,"                          // 18
				+ "NewDate DATE,"                               // 19
				+ "NewDevice TEXT,"                             // 20
				+ "NewLotId TEXT,"                              // 21
				+ "NewOSVersion TEXT,"                          // 22
				+ "NewPgmLoadMarker TEXT,"                      // 23
				+ "NewTestArea TEXT,"                           // 24
				+ "NewTestPgm TEXT,"                            // 25
				+ "NewUSPVersion TEXT,"                         // 26
				+ "OrigBoardDest,"                              // 27
				+ "OrigBoardId TEXT,"                           // 28
				+ "OrigBoardPartNum TEXT,"                      // 29
				+ "OrigBoardPcbRev TEXT,"                       // 30
				+ "OrigBoardAssbmblyRev TEXT,"                  // 31
				+ "OrigBoardSerialNum TEXT,"                    // 32
				+ "OrigBoardType TEXT,"                         // 33
				+ "OrigDate DATE,"                              // 34
				+ "OrigDevice TEXT,"                            // 35
				+ "OrigLotId TEXT,"                             // 36
				+ "OrigOSVersion TEXT,"                         // 37
				+ "OrigPgmLoadMarker TEXT,"                     // 38
				+ "OrigTestArea TEXT,"                          // 39
				+ "OrigTestPgm TEXT,"                           // 40
				+ "OrigUSPVersion TEXT,"                        // 41
				+ "PrevDate DATE,"                              // 42
				+ "PrevDevice TEXT,"                            // 43
				+ "PrevLotId TEXT,"                             // 44
				+ "PrevOSVersion TEXT,"                         // 45
				+ "PrevPgmLoadMarker TEXT,"                     // 46
				+ "PrevTestArea TEXT,"                          // 47
				+ "PrevTestPgm TEXT,"                           // 48
				+ "PrevUSPVersion TEXT);";                      // 49

		// The insert has no column list, so its 49 placeholders bind by position and must match
		// the table definition in count and order.
		String insertStmt = "insert into "+tableName+" values (?,?,?,?,?,?,?,?,?,?,?,"
				+ " ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,"
				+ " ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,"
				+ " ?,?,?,?,?,?,?,?);";
		
		PreparedStatement insertCol;
		int i, j;
		// sequence counts only inserted rows, so skipped SoftwareUpdate records leave no gaps; the
		// first inserted row gets 1.
		int sequence = 1;
		
        SlotInfo curSl;
        EquipLogInfo curEv;
        EquipLogInfo origEv;
        EquipLogInfo prevEv;
        SlotInfo origSl;

        System.out.println("CreateByTesterView: byTesterDbFile="+byTesterDbFile);
		try {
			// The old file is removed so each run starts from an empty table; with "create table
			// if not exists" alone, new rows would be added to the previous run's rows.
			if(byTesterDbFile.exists()) {
				byTesterDbFile.delete();
			}
			outDb = RITdbUtilities.openDb(byTesterDbFile, portal);
			outDb.createStatement().executeUpdate(createTblStmt);
	        insertCol = outDb.prepareStatement(insertStmt);
		} catch (Exception e) {
			portal.logError(e);
			try { if (outDb != null) outDb.close(); } catch (Exception e2) { }
			return false;
		}

		for (i=0; i<slotChangeHistory.size(); i++) {
			
			curSl = slotChangeHistory.get(i);
			// Skipped records consume no sequence number and produce no row.
			if (curSl.eventName.equals("SoftwareUpdate")) {  // exclude from the view
				continue;
			}
			curEv = curSl.curEqLogInfo;
			
			// j holds the next parameter index and is also reported in the error message if a set
			// or the batch fails.
			j = 1;
			try {
				insertCol.setInt(j++, sequence);           // "sequence,"                    // 1 seq
				insertCol.setString(j++, curEv.cellId);    // "Tester TEXT,"                 // 2
				insertCol.setString(j++, curEv.testerPlatform);// "Platform TEXT,"               // 3
				insertCol.setString(j++, curSl.resourceId);// "Resource TEXT,"               // 4
				insertCol.setString(j++, curEv.sector);    // "Sector TEXT,"                 // 5
				insertCol.setString(j++, curSl.eventName); // "EventName TEXT,"              // 6
				insertCol.setString(j++, curSl.changeFlag);// "ChangeType TEXT,"             // 7
				insertCol.setString(j++, curSl.slotUniqueId);// "Slot TEXT,"                 // 8
				// slotNumber is bound as a long to match the INTEGER SlotNum column.
				insertCol.setLong(j++, curSl.slotNumber);  // "SlotNum INTEGER,"             // 9
				insertCol.setString(j++, curSl.slotState); // "SlotState TEXT,"               // 10
				insertCol.setString(j++, curSl.timeInSlot);// "DaysInSlot TEXT,"               // 11
				insertCol.setString(j++, curSl.sourceFlag);// "NewBoardSrc TEXT,"           // 12
				insertCol.setString(j++, curSl.boardId);   // "NewBoardId TEXT,"             // 13
				insertCol.setString(j++, curSl.boardPartNumber);// "NewBoardPartNum TEXT,"   // 14
				insertCol.setString(j++, curSl.boardPcbRev);// "NewBoardPcbRev TEXT,"      // 15
				insertCol.setString(j++, curSl.boardAssemblyRev);// "NewBoardAssbmblyRev TEXT,"// 16
				insertCol.setString(j++, curSl.boardSerialNumber);// "NewBoardSerialNum TEXT,"// 17
				insertCol.setString(j++, curSl.boardType);  // "NewBoardType TEXT,"      // 18
				insertCol.setString(j++, curEv.runStartDttmUtc);// "NewDate DATE,"          // 19
				insertCol.setString(j++, curEv.productId); // "NewDevice TEXT,"           // 20
				insertCol.setString(j++, curEv.lotId);     // "NewLotId TEXT,"            // 21
				insertCol.setString(j++, curEv.osVersion);  // "NewOSVersion TEXT,"        // 22
				insertCol.setString(j++, curEv.pgmLoadMarker);// "NewPgmLoadMarker TEXT,"  // 23
				insertCol.setString(j++, curEv.testPassName);// "NewTestArea TEXT,"        // 24
				insertCol.setString(j++, curEv.testPgm);   // "NewTestPgm TEXT,"          // 25
				insertCol.setString(j++, curEv.uspVersion);// "NewUSPVersion TEXT,"       // 26

				// Each block resets j to its fixed starting column, so a block always lands on its
				// own columns whichever branch the previous block took.
				j = 27;
				// With an original slot record, the destination flag comes from the current record
				// and the board fields from the original one; without it, columns 27 to 33 are all
				// null.
				if ((origSl = curSl.origSlotInfo) != null) {
					insertCol.setString(j++, curSl.destinationFlag); // "OrigBoardDest TEXT,"   // 27
					insertCol.setString(j++, origSl.boardId); // "OrigBoardId TEXT,"   // 28
					insertCol.setString(j++, origSl.boardPartNumber); // "OrigBoardPartNum TEXT,"   // 29
					insertCol.setString(j++, origSl.boardPcbRev); // "OrigBoardPcbRev TEXT,"   // 30
					insertCol.setString(j++, origSl.boardAssemblyRev); // "OrigBoardAssbmblyRev TEXT,// 31
					insertCol.setString(j++, origSl.boardSerialNumber); // "OrigBoardSerialNum TEXT,"   // 32 
					insertCol.setString(j++, origSl.boardType);   // "OrigBoardType TEXT,"     // 33
				} else { // no "OrigSlot" event
					insertCol.setNull(j++, Types.CHAR);     // 27 : "OrigBoardDest TEXT," 
					insertCol.setNull(j++, Types.CHAR);     // 28 : "OrigBoardId TEXT,"   
					insertCol.setNull(j++, Types.CHAR);     // 29 : "OrigBoardPartNum TEXT,"
					insertCol.setNull(j++, Types.CHAR);     // 30 : "OrigBoardPcbRev TEXT,"
					insertCol.setNull(j++, Types.CHAR);     // 31 : "OrigBoardAssbmblyRev TEXT,
					insertCol.setNull(j++, Types.CHAR);     // 32 : "OrigBoardSerialNum TEXT,"
					insertCol.setNull(j++, Types.CHAR);     // 33 : "OrigBoardType TEXT,"     
				}
				
				
				// get the snap shot of the board's 'orig' info (since it remains constant over it's time in the tester)
				// or the last 'SlotEnd' to get the current programming info (in case tester programming has been replaced)
				origEv = null;
				// For a SlotInit record the board's original run info is read from the record
				// itself; for other events it comes through the original slot record, and without
				// one origEv stays null.
				if (curSl.eventName.equals("SlotInit")) {
					origEv = curSl.curBdOrigEqLogInfo;
				} else if (curSl.origSlotInfo != null) {
					origEv = curSl.origSlotInfo.curBdOrigEqLogInfo;
				} 
						
				j = 34;
				// For example, a SlotEnd record with no original slot record leaves origEv null,
				// so OrigDate takes slotEndBdInsertDate and columns 35 to 41 are null; any other
				// event in that case gets null in all of 34 to 41.
				if (origEv != null) {
					insertCol.setString(j++, origEv.runStartDttmUtc); // "OrigDate DATE,"              // 34
					insertCol.setString(j++, origEv.productId); // "OrigDevice TEXT,"            // 35
					insertCol.setString(j++, origEv.lotId);   // "OrigLotId TEXT,"             // 36 
					insertCol.setString(j++, origEv.osVersion);// "OrigOSVersion TEXT,"         // 37
					insertCol.setString(j++, origEv.pgmLoadMarker);// "OrigPgmLoadMarker TEXT,"         // 38
					insertCol.setString(j++, origEv.testPassName); // "OrigTestArea TEXT,"          // 39 
					insertCol.setString(j++, origEv.testPgm); // "OrigTestPgm TEXT,"           // 40 
					insertCol.setString(j++, origEv.uspVersion);// "OrigUSPVersion TEXT,"        // 41
				} else {
					if (curSl.eventName.equals("SlotEnd")) {
						insertCol.setString(j++, curSl.slotEndBdInsertDate); // "OrigDate DATE,"   // 34
					} else {
						insertCol.setNull(j++, Types.CHAR);       // "OrigDate DATE,"              // 34
					}
					insertCol.setNull(j++, Types.CHAR);       // "OrigDevice TEXT,"            // 35
					insertCol.setNull(j++, Types.CHAR);       // "OrigLotId TEXT,"             // 36
					insertCol.setNull(j++, Types.CHAR);       // "OrigOSVersion TEXT,"         // 37
					insertCol.setNull(j++, Types.CHAR);       // "OrigPgmLoadMarker TEXT,"     // 38
					insertCol.setNull(j++, Types.CHAR);       // "OrigTestArea TEXT,"          // 39
					insertCol.setNull(j++, Types.CHAR);       // "OrigTestPgm TEXT,"           // 40
					insertCol.setNull(j++, Types.CHAR);       // "OrigUSPVersion TEXT,"        // 41
				}
				
				j = 42;
				// Columns 42 to 49 hold the previous run's info for the slot, or all nulls when
				// the record has none.
				if ((prevEv = curSl.prevEqLogInfo) != null) {
					insertCol.setString(j++, prevEv.runStartDttmUtc); // "PrevDate DATE,"              // 42
					insertCol.setString(j++, prevEv.productId); // "PrevDevice TEXT,"            // 43
					insertCol.setString(j++, prevEv.lotId);     // "PrevLotId TEXT,"             // 44
					insertCol.setString(j++, prevEv.osVersion);  // "PrevOSVersion TEXT,"         // 45
					insertCol.setString(j++, prevEv.pgmLoadMarker);// "PrevPgmLoadMarker TEXT,"         // 46
					insertCol.setString(j++, prevEv.testPassName); // "PrevTestArea TEXT,"          // 47
					insertCol.setString(j++, prevEv.testPgm);   // "PrevTestPgm TEXT,"           // 48
					insertCol.setString(j++, prevEv.uspVersion);// "PrevUSPVersion TEXT);        // 49
				} else { // no previous event
					insertCol.setNull(j++, Types.CHAR);     // "PrevDate DATE,"              // 42
					insertCol.setNull(j++, Types.CHAR);     // "PrevDevice TEXT,"            // 43
					insertCol.setNull(j++, Types.CHAR);     // "PrevLotId TEXT,"             // 44 
					insertCol.setNull(j++, Types.CHAR);    // "PrevOSVersion TEXT,"         // 45 
					insertCol.setNull(j++, Types.CHAR);    // "PrevPgmLoadMarker TEXT,"     // 46      
					insertCol.setNull(j++, Types.CHAR);    // "PrevTestArea TEXT,"          // 47 
					insertCol.setNull(j++, Types.CHAR);    // "PrevTestPgm TEXT,"           // 48
					insertCol.setNull(j++, Types.CHAR);    // "PrevUSPVersion TEXT,"        // 49
				}
				
				// Each row is sent on its own, so if a later row fails, the earlier rows are
				// already in the file even though the method returns false.
				insertCol.addBatch(); // must add(enqueue) the collected input prepared statement before writing a new one
				insertCol.executeBatch();
				// The counter is advanced only after the row has been written.
				sequence++;
				
			} catch (Exception e) {
				// Because j++ advances before each setter runs, the reported colNum is one past
				// the failing column: a failure binding column 20 reports 21, and a failure in
				// addBatch or executeBatch reports 50.
				System.err.println("CreateByBoardView: insertFailed - colNum=" +
						j + " - Exception: " + e);
				// The connection is closed on a failed row; the partly filled file stays on disk.
				try { outDb.close(); } catch (Exception e2) { }
				return false;
			}
				
			
		}
        

		try {
			// The database is closed before the file is read back as bytes for the upload below.
			outDb.close();
			System.out.println("CreateByTesterView: View generation successful: name="+dbOutPath);
		} catch (Exception e) {
			System.err.println("CreateByTesterView: database close failed - Exception: " + e);
			e.printStackTrace();
			return false;
		}
		
		// The upload runs only when "saveToGuru" is among the constructor arguments, and only
		// after the file is complete and closed.
		if (this._args.containsKey("saveToGuru")) {
			
			Date curDate = new Date();
			// SimpleDateFormat uses the JVM's default time zone, so CreationDate is local time to
			// the second, with no zone suffix.
			DateFormat ritDbFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			String strCurDate = ritDbFormat.format(curDate);
			// The title is the fixed prefix joined with the view's start and end UTC values, in
			// the form byTesterView_start_To_end.
			String title = "byTesterView"+"_"+viewDbStartUtc+"_To_"+viewDbEndUtc;
	
			HashMap<String,String> guruKeys = new HashMap<String,String>();
			guruKeys.put( "CreationDate", strCurDate);
			guruKeys.put( "ri.sys.ObjClass", "boardChurnByTester");
			// The object class is stored under two keys with the same value.
			guruKeys.put( "ObjClass","boardChurnByTester"); // equivalent
			guruKeys.put( "ritdb.equip.TesterType", "INTEGRAFLEX");
			guruKeys.put( "ri.sys.Facility","TITL");
			guruKeys.put( "ri.sys.StartTimeUTC", viewDbStartUtc); 
			guruKeys.put( "ri.sys.EndTimeUTC", viewDbEndUtc);
			guruKeys.put( "Title", title);
			
			File dbFile = new File(dbOutPath);
			// If the file cannot be turned into bytes, the method returns false and nothing is
			// sent, though the database file remains on disk.
			byte[] guruObject = GuruUtilities.getFile(dbFile);
			if (guruObject == null) {
				System.out.println("CreateByTester: mapping ByTesterView database to bytes failed");
				return false;
			}
			
			// The save runs with this portal passed in, and a console line and a log entry record
			// the creation date and title used.
			GuruUtilities.guruObjectSave(guruKeys,guruObject, this);		
			System.out.println("CreateByTesterView - byTesterView saved to guru" + " - CreationDate="+strCurDate+" - Title="+title);
			log("Saved byTesterView to guru: CreationDate="+strCurDate+" - Title="+title);
		}
		
		// Also reached when no guru save was requested.
		return true;
	}


	/* (non-Javadoc)
	 * @see rtalk.portal.RtalkAppPortal#passSmToApp(rtalk.sm.SystemMessage)
	 */
	@Override
	public void passSmToApp(SystemMessage msg) {
		// ignore all RTalk messages
		return;
	}


	
	
}
