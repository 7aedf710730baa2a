/*
 * Builds a SQLite "by board" view of a slot change history and can upload the finished file to
 * Guru. createView drops SoftwareUpdate entries and entries with no board ID, then sorts the rest
 * by board ID and then by run start. It writes one row per kept entry into table main, with
 * current, original and previous run details. The output path comes from dataHome in the portal's
 * _args, and the Guru upload runs only when _args has a saveToGuru key. The boardList field is
 * cleared and refilled on each call, so it holds only the latest call's entries.
 */
package ti.churn;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import rtalk.portal.RtalkAppPortal;
import rtalk.ritdb.RITdbUtilities;
import rtalk.sm.SystemMessage;
import rtalk.util.GuruUtilities;

public class CreateByBoardView extends RtalkAppPortal 
{
  /**
   * Set when the argument map has a "verbose" key, whatever its value.
   */
  boolean verbose = false;
  
  /**
   * Sort key for one kept history entry; slotArrayIndex points back into slotChangeHistory so the
   * full SlotInfo can be fetched after sorting.
   */
  private class BoardOrder 
  {
    String boardId;
    /**
     * Run start UTC of the equipment log that placed the board; for SlotUpdate entries it is taken
     * from the original slot info, because that is where the board was.
     */
    String dateInserted;
    int  slotArrayIndex;
  }
  
  private ArrayList<BoardOrder> boardList = new ArrayList<BoardOrder>();
  
  /**
   * The node name is set after initConnection and before createConnection, so the connection is
   * opened under that name.
   */
  public CreateByBoardView(HashMap<String,String> args) 
  {
    if(args.containsKey("verbose") ) verbose=true;
    
    initConnection(args);
    _connection._nodeName = "CreateByTesterView" ;
    createConnection(args);
  }
  
  public void passSmToApp(SystemMessage msg)
  {
    //System messages are ignored
  }
    
  
  public class CompareBoardOrder implements Comparator<BoardOrder>
  {  
    /**
     * Orders by board ID, then by dateInserted as plain strings. For example, entries for "A7"
     * come before "B2", and two "A7" entries follow the string order of their run starts. Null IDs
     * never reach here because createView skips them.
     */
    public int compare(BoardOrder f1, BoardOrder f2)       
    {    
      if(f1.boardId.equals(f2.boardId))
      {
        return f1.dateInserted.compareTo(f2.dateInserted);
      }
      else
      {
        return f1.boardId.compareTo(f2.boardId);    
      }              
    }
  }
  
  /**
   * Returns true once the database is written and closed and, if requested, uploaded to Guru. It
   * returns false as soon as an open, insert, close or file read fails, and a failed insert leaves
   * a partly written file. viewDbStartUtc and viewDbEndUtc are used only in the Guru title and
   * keys.
   */
  public boolean createView(
        String                   byBoardDbName,
        ArrayList<SlotInfo>      slotChangeHistory,
        RtalkAppPortal           portal,
        String                   viewDbStartUtc,
        String                   viewDbEndUtc)
  {

    // turn into database
    String dbOutPath = _args.get("dataHome") + File.separator + byBoardDbName;
    File byBoardDbFile = new File(dbOutPath);

    // Kept null until the open succeeds, so the catch below closes only a connection that exists.
    Connection outDb = null;
    
    // table name
    String tableName = "main";
  
    // creat table statement
    String createTblStmt = "create table if not exists " + tableName + " (" +
        
        // sequence number key
        "sequence INTEGER PRIMARY KEY," +
        
        // Board info for 'current' record
        // orig record for SlotUpdate events
        "BoardId TEXT," +
        "BoardPartNum TEXT," +
        "BoardPcbRev TEXT," +
        "BoardAssemblyRev TEXT," +
        "BoardSerialNum TEXT," +
        "BoardType TEXT," +
        "Platform TEXT," +

        // Event type (e.g. 'SlotInit', 'SlotEnd', 'SlotUpdate')
        "EventName TEXT," +
        
        // Type of slot change event
        "ChangeType TEXT," +
        
        // Time the board spent in the slot
        "DaysInSlot TEXT," +
        
        // New (current) board and slot information, including source flag
        "NewBoardSrc TEXT," +
        "NewBoardId TEXT," +
        "NewDate DATE," +
        "NewDevice TEXT," +
        "NewLotId TEXT," +
        "NewPgmLoadMarker TEXT," +
        "NewResource TEXT," +
        "NewSector TEXT," +
        "NewSlot TEXT," +
        "NewSlotNum TEXT," +
        "NewSlotState TEXT," +
        "NewTestArea TEXT," +
        "NewTester TEXT," +
        "NewTestPgm TEXT," +
        
        // Original board and slot information, including destination flag
        "OrigBoardDest," +
        "OrigDate DATE," +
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
  
        // Previous equip log information
        "PrevDate DATE," +
        "PrevDevice TEXT," +
        "PrevLotId TEXT," +
        "PrevPgmLoadMarker TEXT," +
        "PrevTestArea TEXT," +
        "PrevTestPgm TEXT" +
        ");";
  
    // insert Statement    
    String insertStmt = "insert into "  + tableName + " values (" +
        "?,?,?,?,?,?,?,?,?,?,?, "+  //sequence, board info, tester platform, event name, change flag, slot time 
        "?,?,?,?,?,?,?,?,?,?,?,?,?,?, "+  //source flag, board_id, rundate, device, lotid, pgm load marker, resource id, sector, slotId, slotnum, slotState, test area, testerid, test pgm name
        "?,?,?,?,?,?,?,?,?,?,?,?,?, "+  //destinationFlag, origRundate, origDevice, origLotID, origPgrmLoadMarker, origResource, origSlotId, origSlotNum, origSlotState, origSector, origTestArea, origTesterId, origTestPgmName
        "?,?,?,?,?,?);"            ;// prevRunDate, prevDevice, prevlot, prevPgrmLoadMarker, prevTestArea, previous pgm name
  
    // Row keys start at 1 and increase in sorted output order.
    int sequence=1;
    int colNum;
    
    System.out.println("CreateByBoardView: byBoardDbFile="+byBoardDbFile);
    
    PreparedStatement insertCol;
    // Deleting the old file first means "create table if not exists" always builds a fresh, empty
    // table rather than appending to an old one.
    try
    {
      // delete existing
      if(byBoardDbFile.exists())
        byBoardDbFile.delete();
      
      // open SQLite database
      outDb = RITdbUtilities.openDb(byBoardDbFile, portal);
      
      // create statement
      Statement st = outDb.createStatement();

      // create table
      st.executeUpdate(createTblStmt);

      // create insert statement
      insertCol = outDb.prepareStatement(insertStmt);
    } 
    catch (Exception e) 
    { 
      // Setup failure: the error goes to the portal log, any open connection is closed, and no
      // rows are written.
      portal.logError(e);
      try { if(outDb!=null) outDb.close(); } catch (Exception e2) { }
      return false;
    }
      
    int i;
    // Counts every non-SlotUpdate entry, including ones later dropped for a null board ID.
    int noOrigSlotInfoCnt=0;
    int nullBoardIdCnt=0;
    SlotInfo curSl, origSl;
    EquipLogInfo ev;
    
    // build sorted board id list
    boardList.clear();
    for(i=0;i<slotChangeHistory.size();i++)
    {
      BoardOrder bd = new BoardOrder();
      curSl = slotChangeHistory.get(i);
      
      // exclude software update events
      if(curSl.eventName.equals("SoftwareUpdate"))
        continue;
      
      // A SlotUpdate is filed under the board that was originally in the slot. This assumes
      // origSlotInfo is non-null, or the next line throws.
      if(curSl.eventName.equals("SlotUpdate"))
      {
        if(curSl.origSlotInfo.boardId==null)
        {
          // print some information about this position in the list
          System.out.println("CreateByBoardView: testerId="+curSl.cellId+
                                     " curSl.slotId="+curSl.slotUniqueId+
                                     " curSl.eventName =" +curSl.eventName+
                                     " origSlot.slotState="+curSl.origSlotInfo.slotState);
          
          // empty slot is not an error
          if(!curSl.origSlotInfo.slotState.equals("EMPTY_SLOT"))
          {
          System.err.println("Create ByBoardView: boardId is null and slot not empty: "+
                             "slotChgHistIndx="+i+
                             " slotState="+curSl.origSlotInfo.slotState+
                             " eventNam="+curSl.origSlotInfo.eventName);
          }
            
          // Every null-ID entry is counted and skipped; only non-empty slots also print a warning.
          nullBoardIdCnt++;

          continue;
        }
        bd.boardId=curSl.origSlotInfo.boardId;
        bd.dateInserted=curSl.origSlotInfo.curEqLogInfo.runStartDttmUtc;
      }
      else
      {
        noOrigSlotInfoCnt++;
        
        bd.boardId=curSl.boardId;
        
        if(bd.boardId==null)
        {
          // empty slot is not an error
          if(!curSl.slotState.equals("EMPTY_SLOT"))
          {
            System.err.println("Create ByBoardView: boardId is null and slot not empty: "+
                               "slotChgHistIndx="+i+
                               " slotState="+curSl.slotState+
                               " eventNam="+curSl.eventName);
          }
          
          nullBoardIdCnt++;
          
          continue;
        }

        bd.dateInserted=curSl.curEqLogInfo.runStartDttmUtc;
      }
      
      // Stored so the sorted order can be mapped back to the original history entry.
      bd.slotArrayIndex=i;
      
      boardList.add(bd);
    }
    
    System.out.println("CreateByBoardView: noOrigSlotInfoCnt="+noOrigSlotInfoCnt+
                                     " nullBoardIdCnt(~slots w/o boards)="+nullBoardIdCnt);
    
    // sort board ID list
    Collections.sort(boardList, new CompareBoardOrder());
    
    // Second pass writes one row per kept entry in sorted order; the 44 bound parameters match the
    // 44 table columns.
    for(i=0;i<boardList.size();i++)
    {
      BoardOrder bd = boardList.get(i);
      
      // ev is the current equipment log; its fields fill columns 8 and 12 to 25.
      curSl = slotChangeHistory.get(bd.slotArrayIndex);
      ev = curSl.curEqLogInfo;
      origSl = curSl.origSlotInfo;
      
      // A colNum of 0 in the failure message means the error came from columns 1 to 11, which are
      // bound by fixed number.
      colNum=0;

      // insert record 
      try
      {
        insertCol.setInt    (1,sequence);

        // current board information ( orig for SlotUpdate)
        if(curSl.eventName.equals("SlotUpdate"))
        {
          // SlotUpdate rows describe the board in the original slot, matching the key used for
          // sorting.
          insertCol.setString (2,origSl.boardId);
          insertCol.setString (3,origSl.boardPartNumber);
          insertCol.setString (4,origSl.boardPcbRev);
          insertCol.setString (5,origSl.boardAssemblyRev);
          insertCol.setString (6,origSl.boardSerialNumber);
          insertCol.setString (7,origSl.boardType);
        }
        else
        {
          insertCol.setString (2,curSl.boardId);
          insertCol.setString (3,curSl.boardPartNumber);
          insertCol.setString (4,curSl.boardPcbRev);
          insertCol.setString (5,curSl.boardAssemblyRev);
          insertCol.setString (6,curSl.boardSerialNumber);
          insertCol.setString (7,curSl.boardType);
        }
        
        insertCol.setString (8,ev.testerPlatform);
        
        // event information
        insertCol.setString (9,curSl.eventName);
        insertCol.setString (10,curSl.changeFlag);
        insertCol.setString (11,curSl.timeInSlot); //daysInSlot
        
        // Columns 12 to 25 are the New* fields, bound in table order.
        colNum = 12;
        
        // source
        insertCol.setString (colNum++,curSl.sourceFlag);
        insertCol.setString (colNum++, curSl.boardId);
        insertCol.setString (colNum++, ev.runStartDttmUtc);
        insertCol.setString (colNum++, ev.productId);
        insertCol.setString (colNum++, ev.lotId);
        insertCol.setString (colNum++, ev.pgmLoadMarker);
        insertCol.setString (colNum++, curSl.resourceId);
        insertCol.setString (colNum++, ev.sector);
        insertCol.setString (colNum++, curSl.slotUniqueId);
        insertCol.setLong   (colNum++, curSl.slotNumber);
        insertCol.setString (colNum++, curSl.slotState);
        insertCol.setString (colNum++, ev.testPassName);
        insertCol.setString (colNum++, ev.cellId);
        insertCol.setString (colNum++, ev.testPgm);

        // Each block restarts at a fixed column, so a shorter or longer branch above cannot shift
        // the blocks after it.
        colNum = 26;
        
        // board moved to flag
        if(origSl!=null)
          insertCol.setString (colNum++,curSl.destinationFlag);
        else
          insertCol.setNull (colNum++,Types.CHAR); //destination
                 
        colNum = 27;
        
        EquipLogInfo origEv=null;
        
        // SlotInit events take the original run from the current slot record,
        // other events from the original slot record
        if(curSl.eventName.equals("SlotInit")) 
          origEv=curSl.curBdOrigEqLogInfo;
        else if (curSl.origSlotInfo!=null) 
          origEv=curSl.origSlotInfo.curBdOrigEqLogInfo;

        if (origEv!=null)
        {
          insertCol.setString (colNum++,origEv.runStartDttmUtc);
          insertCol.setString (colNum++,origEv.productId);
          insertCol.setString (colNum++,origEv.lotId);
          insertCol.setString (colNum++,origEv.pgmLoadMarker);
        }
        else
        {
          // For SlotEnd without an original run, OrigDate gets slotEndBdInsertDate and the four
          // nulls fill columns 28 to 31. The fixed reset to 31 below then rebinds column 31.
          if(curSl.eventName.equals("SlotEnd"))
            insertCol.setString (colNum++, curSl.slotEndBdInsertDate);
          
          // no original run information
          insertCol.setNull (colNum++,Types.CHAR);
          insertCol.setNull (colNum++,Types.CHAR);
          insertCol.setNull (colNum++,Types.CHAR);
          insertCol.setNull (colNum++,Types.CHAR);
        }
        
        // Columns 31 to 34 hold the original resource, slot ID, slot number and slot state.
        colNum = 31;
        if(origSl!=null)
        {
          insertCol.setString (colNum++,origSl.resourceId);
          insertCol.setString (colNum++,origSl.slotUniqueId);
          insertCol.setLong   (colNum++,origSl.slotNumber);
          insertCol.setString (colNum++,origSl.slotState);
          
        }
        else
        {
          insertCol.setNull (colNum++,Types.CHAR); //orig resource
          insertCol.setNull (colNum++,Types.CHAR); //orig slot
          insertCol.setNull (colNum++,Types.CHAR); //orig slot number
          insertCol.setNull (colNum++,Types.CHAR); //orig slot state
        }
        
        // Columns 35 to 38 take sector, test area, tester and program from the same original run
        // as columns 27 to 30.
        colNum     = 35;
        if(origEv!=null)
        {
          insertCol.setString (colNum++,origEv.sector);
          insertCol.setString (colNum++,origEv.testPassName);
          insertCol.setString (colNum++,origEv.cellId);
          insertCol.setString (colNum++,origEv.testPgm);
        }
        else 
        {
          insertCol.setNull (colNum++,Types.CHAR); //orig sector
          insertCol.setNull (colNum++,Types.CHAR); //orig testArea
          insertCol.setNull (colNum++,Types.CHAR); //orig tester
          insertCol.setNull (colNum++,Types.CHAR); //orig pgm
        }
        
        // previous equipment event ( NULL if none exists)
        colNum     = 39;
        // ev is reassigned here to the previous equipment log and no longer holds the current one.
        if((ev=curSl.prevEqLogInfo)!=null)
        {
          insertCol.setString (colNum++,ev.runStartDttmUtc);
          insertCol.setString (colNum++,ev.productId);
          insertCol.setString (colNum++,ev.lotId);
          insertCol.setString (colNum++,ev.pgmLoadMarker);
          insertCol.setString (colNum++,ev.testPassName);
          insertCol.setString (colNum++,ev.testPgm);
        }
        else
        {
          insertCol.setNull (colNum++,Types.CHAR); //prevDate
          insertCol.setNull (colNum++,Types.CHAR); // device
          insertCol.setNull (colNum++,Types.CHAR); //lot
          insertCol.setNull (colNum++,Types.CHAR); //pgm_load_marker 
          insertCol.setNull (colNum++,Types.CHAR); //testArea
          insertCol.setNull (colNum++,Types.CHAR); //testPgm
        }
        
        // add records
        insertCol.addBatch();
        // Each row is its own one-item batch, so a failure stops at that row; sequence advances
        // only after a successful execute.
        insertCol.executeBatch();
        sequence++;
      }
      catch (Exception e) 
      {
        System.err.println("CreateByBoardView: insertFailed - colNum="+colNum+" - Exception: "+e);
        // Closes the database and stops; rows already executed stay in the file.
        try { outDb.close(); } catch (Exception e2) { }
      	return false;
      }
    }

    // close database
    try 
    {
    	// Closing completes the file on disk before it is read back for Guru below.
    	outDb.close();

    	System.out.println("CreateByBoardView: View generation successful: name="+dbOutPath);
    } 
    catch (Exception e) 
    {
    	System.err.println("CreateByBoardView: ByBoardView database close failed - Exception: "+e);
    	e.printStackTrace();
    	return false;
    }
    
    // copy byBoardView database to Guru
    if(_args.containsKey("saveToGuru"))
    {
      // save to guru
      Date curDate = new Date();
      // Formats the current time in the JVM's default time zone with no zone suffix.
      DateFormat ritDbFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
      String strCurDate = ritDbFormat.format(curDate);
      
      // For a start of "S" and an end of "E", the title is "byBoardView_S_To_E".
      String title = "byBoardView_"   + viewDbStartUtc +
                     "_To_" + viewDbEndUtc ;

       HashMap<String,String> guruKeys = new HashMap<String,String> ();
       guruKeys.put("CreationDate",     strCurDate);
       guruKeys.put("ri.sys.ObjClass", "boardChurnByBoard");
       guruKeys.put("ObjClass",        "boardChurnByBoard");
       guruKeys.put("ritdb.equip.TesterType", "INTEGRAFLEX");
       guruKeys.put("ri.sys.Facility", "TITL");
       guruKeys.put("ri.sys.StartTimeUTC", viewDbStartUtc);
       guruKeys.put("ri.sys.EndTimeUTC", viewDbEndUtc);	
       guruKeys.put("Title", title);   
       
       // read the database file for guru
       File dbFile = new File(dbOutPath);
       // Reads the closed database file into bytes; a null result ends the method with false.
       byte[] guruObject = GuruUtilities.getFile(dbFile);

       if(guruObject==null)
       {
         System.out.println("CreateByBoardView: mapping ByBoardView database to bytes failed");
         return false;
       }

       // Uploads the bytes with the keys above; the method then returns true without inspecting
       // this call's outcome.
       GuruUtilities.guruObjectSave(guruKeys,guruObject,this);
       
       System.out.println("CreateByBoardView - byBoardView saved to guru"+
                          " - CreationDate="+strCurDate+
                          " - Title="+title);
       
       log("Saved byBoardView to guru: CreationDate="+strCurDate+
             " - Title="+title);
    }
    
    return true;
  }  
}
