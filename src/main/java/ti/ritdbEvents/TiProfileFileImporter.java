/*
 * Walks a source directory tree to find tester-profile log files, which may be gzipped. It turns
 * each line into events through the shared translator and writes them into temporary container
 * databases, snapshotting them to the archive channel in time windows. The constructor reads the
 * options, opens the connection, runs the whole import and then closes. processDirectory recurses
 * until it reaches a directory whose third underscore-separated part is "oee", sets the facility
 * from the first part, and passes each cell's profile files to processFiles. Counters for windows,
 * cells and peak events per window are shared by all files and printed as progress.
 */
package ti.ritdbEvents;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import rtalk.portal.RtalkAppPortal;
import rtalk.ritdb.RITdbContainer;
import rtalk.ritdb.RITdbUtilities;
import rtalk.ritdb.RitdbEvent;
import rtalk.ritdb.RitdbException;
import rtalk.sm.SmCborBuffer;
import rtalk.sm.SystemMessage;
import rtalk.util.GuruObject;

public class TiProfileFileImporter extends RtalkAppPortal
{
  private String 		_timeZone="UTC";
  private String 		_targetGuru="guru";
  private String 		_currentFile;
  /**
   * Window length in hours, taken from "maxTime"; a window closes once whole elapsed hours reach
   * this value minus one.
   */
  private int    		_logRangeHours = 24; 
  ReflectTiEvents		_trans;
  long 		 		_startTime = System.nanoTime();
  boolean		  		_logtime = false;
  long 		 		_lastTime = System.nanoTime();
  /**
   * Starts at 1 and counts only windows closed inside a file; the final snapshot of each file does
   * not increment it.
   */
  int		 		    _count=1;
  long          		_countTime = System.nanoTime();
  /**
   * Largest event count seen in any window closed inside a file.
   */
  int			 		_peakEventsPerWindow=0;	
  private int    		_numberCellsProcessed=0;  

  class SortbyDate implements Comparator<File>
  { 
      // Sorts in ascending order of the third dot-separated part of the file name
      public int compare(File a, File b)
      {
    	  // Compares as strings, so the keys sort chronologically only when they have a fixed
    	  // width; a name with fewer than three dot-separated parts throws
    	  // ArrayIndexOutOfBoundsException.
    	  String tmpA = a.getName().split("\\.")[2];
    	  String tmpB = b.getName().split("\\.")[2];
    	  return tmpA.compareTo(tmpB);
      }
  }

  public TiProfileFileImporter(SystemMessage sm,HashMap<String, String> args)
  {
	 super();

	 _args = args;
	 
     // The mere presence of the key turns on timing output; its value is ignored.
     if (args.containsKey("logTimes")) _logtime = true;
     if (args.containsKey("tz")) _timeZone= args.get("tz");
     
     if (args.containsKey("maxTime")) _logRangeHours  = Integer.parseInt(args.get("maxTime"));
     if (args.containsKey("archiveChannel"))   _targetGuru  = args.get("archiveChannel");
     
     initConnection(args);
     _connection._nodeName="tiProfImport";
     // The connection must exist before the import starts, because container attributes and
     // getPlatform read _connection._cellFacility.
     createConnection(null);
     
     try 
     {
       // If the import throws, the stack trace is printed and close() is skipped.
       processFiles(args);
       close();
     } catch (Exception e)
     {
       e.printStackTrace();
     }
  }

  public void logError(String error)
  {  
    System.err.println(error+" file "+_currentFile );
    super.logError(error+" file "+_currentFile );
    if (_connection == null)  System.err.println(error+" file "+_currentFile );
    else
    {
   	  SmCborBuffer buffer = new SmCborBuffer();
	  buffer.startOmap(null);
	  buffer.put("EVENT_DATE",_dateFormat.format(new Date()));
      buffer.put("EVENT_TEXT",error);
      buffer.put("EVENT_SRC_ID",getNodeName());
      buffer.put("srcFile",_currentFile);
      // The cell ID is the file name up to the first dot, then up to the first hyphen, e.g.
      // "C12-a.testerprofile.x" gives "C12"; _currentFile must already be set, because new
      // File(null) throws NullPointerException.
      buffer.put("cellId",(new File(_currentFile)).getName().split("\\.")[0].split("-")[0]);
      buffer.end();
      _connection.logBasic(buffer, "error");
    }
  }
  
  public void logError(Exception e)
  {  
    if (_connection != null)
    {
      StackTraceElement [] els = e.getStackTrace();
      StringBuffer buf = new StringBuffer();
      // Joins the frames with the platform line separator so the whole trace travels as one text
      // field.
      for (int i=0;i< els.length;i++) buf.append(els[i]).append(System.lineSeparator());
   	  SmCborBuffer buffer = new SmCborBuffer();
	  buffer.startOmap(null);
	  buffer.put("EVENT_DATE",_dateFormat.format(new Date()));
      buffer.put("EVENT_TEXT",e.toString());
      buffer.put("EVENT_SRC_ID",getNodeName());
      buffer.put("stackTrace",buf.toString());
      buffer.put("srcFile",_currentFile);
      buffer.put("cellId",(new File(_currentFile)).getName().split("\\.")[0].split("-")[0]);
      buffer.end();
      _connection.logBasic(buffer, "error");
    }
    else e.printStackTrace();
  }
  
  
  private void processFiles(HashMap<String, String> args) throws Exception 
  {
    // set up the profile translator
    RITdbUtilities.sqliteConnected();
    // One translator is built here and reused for every file and line.
    _trans = new ReflectTiEvents(this,null,args);
    
    // The "src" option is required; without it the File constructor throws NullPointerException.
    File			  srcDir = new File(args.get("src"));
   
    System.out.println("profile importer version "+getVersion());
    System.out.println("src "+srcDir.getAbsolutePath());
    System.out.println("window hrs "+_logRangeHours);

    processDirectory(srcDir);
    
    // The rate divides the window count by the total elapsed seconds since construction.
    System.out.println("finished importing "+_count+" ,rate windows/S "+(_count/((System.nanoTime()-_startTime)*1e-9)));
    System.out.println("peak events / window  "+_peakEventsPerWindow);
  }
  
  private void processDirectory(File dir)
  {
    if (!dir.isDirectory()) return;
    
    // For example, "TITL_x_oee" splits into ["TITL","x","oee"], so the facility is TITL; any other
    // facility leaves the connection's time zone and facility unchanged.
    if ((dir.getName().split("_").length >= 3) && dir.getName().split("_")[2].equals("oee"))
    {
      String facility = dir.getName().split("_")[0];
             
      if (facility.equals("TITL"))      { getConnection()._cellTimeZone="Asia/Taipei"; getConnection()._cellFacility="TITL"; }
      if (facility.equals("CLARK-FT"))  { getConnection()._cellTimeZone="Asia/Manila"; getConnection()._cellFacility="CLARK-FT";  }

      File[] list = dir.listFiles(new FilenameFilter() 
  	  {
  	      public boolean accept(File dir, String name) 
  	      {
  	         return (new File(dir.getAbsolutePath()+File.separator+name).isDirectory());
  	      }
  	  });
     
  	  // With no subdirectories, the oee directory itself is treated as holding one cell's profile
  	  // files.
  	  if (list.length == 0)
  	  { 
        File[] dirlist = dir.listFiles(new FilenameFilter() 
	    {
	      public boolean accept(File dir, String name) 
	      {
	        // Files are matched on a name substring, whatever their extension.
	        return (name.contains("testerprofile"));
	      }
	    });
	    
	    if (dirlist.length == 0)   return;
        
	    try {
	      processFiles(dir,dirlist);
	    } catch (Exception e) {
	      e.printStackTrace();
	    }
	    return; 
	  }
  	  
  	  System.out.println(list.length+" cells to import");
      for (int i=0;i< list.length;i++)
      {
    	_numberCellsProcessed++;
    	  
        File[] dirlist = list[i].listFiles(new FilenameFilter() 
        {
          public boolean accept(File dir, String name) 
          {
             return (name.contains("testerprofile"));
          }
        });
    	    
        if (dirlist.length == 0)      continue;
    
        try {
    	  processFiles(list[i],dirlist);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      // Directories below an oee directory's cell level are never searched further.
      return;
    }

	// get the child directories one level down and process them
	File[] dirlist = dir.listFiles(new FilenameFilter() 
	{
	  public boolean accept(File dir, String name) 
	  {
	    return (new File(dir.getAbsolutePath()+File.separator+name).isDirectory());
	  }
	});
	    
	if (dirlist.length == 0) return;
	
	// Depth-first descent through all subdirectories until oee directories are found.
	for (int i=0;i< dirlist.length;i++)	processDirectory(dirlist[i]);
  } 
  
  private void processFiles(File dir, File[] list) throws Exception 
  {
    System.out.println("processing directory "+(dir.getAbsolutePath()));
    
    if (_logtime) System.out.println("number files found = "+list.length);

    int len = list==null? 0 : list.length;
    if (len == 0) return;
    
    // Sorting on the third name part makes events from several files reach the windows in that
    // order.
    Arrays.sort(list,new SortbyDate());
    
    long startTime= System.nanoTime();     
    
    for (int i=0; i < len; i++)
    {
      _currentFile 	= list[i].getAbsolutePath();
      if (_logtime) _lastTime=logTime("file started " + _currentFile,_lastTime);
      if (!_currentFile.contains("testerprofile")) continue;
      
      _lastTime=System.nanoTime();

      String[] name 			= _currentFile.split("\\.");
	  BufferedReader buffered 	= null;
      
	  InputStream			  fileStream=null;
	  Reader 				  decoder=null;
	  InputStream			  gzipStream=null;
      
      // Files whose last dot-part is "gz" are gunzipped. Both kinds are decoded as UTF-8. A file
      // that cannot be opened is skipped.
      try {
      // Only the last dot-separated part of the full path decides gunzipping, and the comparison
      // ignores case.
      if (name[name.length-1].equalsIgnoreCase("gz"))
 	  {
    	fileStream  = new FileInputStream(list[i]);
	    gzipStream  = new GZIPInputStream(fileStream);
	    decoder 	= new InputStreamReader(gzipStream, "UTF-8");
	    buffered 	= new BufferedReader(decoder);
 	  }
      else
      {
        fileStream 	= new FileInputStream(list[i]);
        decoder = new InputStreamReader(fileStream, "UTF-8");
        buffered 	= new BufferedReader(decoder);
      }
      } catch (IOException e) {e.printStackTrace(); logError("Error Importing file "+list[i]); continue;}
      if (_logtime) _lastTime=logTime("file accessed",_lastTime);
      
      String	fileID = list[i].getName().split("\\.")[0];
      String	cellID = null;
      
      RITdbContainer 		cont		=createContainer();
      // A null container means its construction threw RitdbException; closing the BufferedReader
      // also closes the streams it wraps.
      if (cont == null) { buffered.close(); continue; }
     
      cellID = fileID.split("-")[0];
      
      HashMap<String,String> guruKeys=(cont._saveAttr);
      
      guruKeys.put("ri.sys.SystemID",cellID);
      guruKeys.put("ri.sm.Channel",cellID);
      guruKeys.put("ri.sys.Domain",cellID);
      guruKeys.put("ri.sys.Owner",cellID);
                    
      guruKeys.put("ri.sys.Creator",cellID);
      guruKeys.put("TestCell",cellID);
 
      guruKeys.put("ri.equip.TesterType",getPlatform(_connection._cellFacility,cellID));
      
      guruKeys.put("ri.sys.ImportFile",list[i].getName());
     
      cont._tmpPrefix="oeeImportTmp";
   	  cont.openDb();
      
      // Resetting to zero makes the first converted event of every file start a new window.
      startTime=0;
      String line =""; 
      if (_logtime) _lastTime=logTime("tmp db prepared",_lastTime);
      
      int eventCount=0;
      while (buffered.ready())
      {
        try
        {
          line = buffered.readLine();
          
          // Lines the translator returns null for are skipped and are not counted as events.
          RitdbEvent event = _trans.convertToEvent(line,cellID);
          if (event != null) 
          {
            eventCount++;
            long eventTime = event.getEventTimeMs();
            if (startTime == 0L) 
            {
              startTime=eventTime;
              cont._beginTime = event.getEventTimeMs();
            }

            cont.beginInsert();
          	// Integer division truncates to whole hours. With 24, an event 23h after the window
          	// start gives 82800000/3600000 = 23 >= 23, so the window closes; with maxTime=1 the
          	// threshold is 0 and every event closes one.
          	if (( ((eventTime-startTime)/3600000))  >= (_logRangeHours-1))
          	{
              if (_logtime) _lastTime=logTime("window translated event count "+eventCount,_lastTime);
          	  if (eventCount > _peakEventsPerWindow)
          	  {
          	    _peakEventsPerWindow=eventCount;
          	    System.out.println("new peak events/window "+_peakEventsPerWindow+" file "+_currentFile);
          	  }
              _count++;
              eventCount=0;
          	                 
  	          if ((_count%100)==0) 
  	          {
  	            // The elapsed nanoseconds times 1e-11 equal seconds divided by 100, so the printed
  	            // figure is windows per second over the last 100 windows.
  	            System.out.println("imported "+_count+" windows from "+_numberCellsProcessed+" cells, windows/sec = "+ (1.0/((System.nanoTime()-_countTime)*1e-11)));
  	            _countTime=System.nanoTime();
  	          }
              // The window is flushed before this event's rows are inserted, so the event that
              // crosses the boundary becomes the first row of the next window.
              startTime=eventTime;
              cont.endInsert();
              cont._endTime=eventTime;
              cont.snapshot(this,_targetGuru);
              // The closing event opens the next window.
              cont._beginTime=eventTime;
              cont.beginInsert();
              if (_logtime) _lastTime=logTime("window saved",_lastTime);
            } 
            event.forEachRow(y -> y.insert(cont._prepStatement));
            cont._endTime=eventTime;
          }
        } catch (Exception e) {
          // Each failure logs both the exception and the offending line; non-IO failures skip only
          // that line.
          e.printStackTrace(); logError(e); logError("Error Importing event line "+line+" in file "+list[i]);
          if (e instanceof IOException) break;	// the rest of the file cannot be read
        }
      }
            
      // Events after the last boundary are snapshotted once per file, even when no window closed
      // inside it.
      cont.endInsert();
      cont.snapshot(this,_targetGuru);
   
      fileStream.close();
      if (gzipStream != null) gzipStream.close();
      decoder.close();
	  buffered.close(); 
	  cont.close();
	  if (_logtime) _lastTime=logTime("file finished ",_lastTime);
    }
  }
 
  private RITdbContainer createContainer()
  {
	RITdbContainer tcont=null;
    try
    {
      tcont = new RITdbContainer(this);
      tcont._clearOnOpen=true;
      
      // Matches "true" in any letter case; any other value leaves file copying off.
      if (_args.containsKey("sharedFiles") && (_args.get("sharedFiles").equalsIgnoreCase("true")))  tcont._guruViaFileCopy = true;

      // Attributes shared by every container; per-file and per-cell keys are added in
      // processFiles.
      HashMap<String,String> guruKeys=tcont._saveAttr;
      guruKeys.put("ri.sys.ObjClass","RITdb.event");
      guruKeys.put("ObjClass","RITdb.event");
      guruKeys.put("ri.sys.ObjClassVer","P010");
      guruKeys.put("ri.sys.ObjFormat","ritdb");
      guruKeys.put("ri.sys.ObjFormatVer","1.0");

      guruKeys.put("ri.sys.ImporterVer",getVersion());
      guruKeys.put("ri.sys.Importer","TiProfileFileImporter");

      guruKeys.put("ri.sys.Facility",_connection._cellFacility);
      guruKeys.put("ri.sys.StreamType","window"); 
      guruKeys.put("Facility",_connection._cellFacility);

      guruKeys.put("ri.sys.Translator", "ReflectTiEvents"); 
      guruKeys.put("ri.sys.TranslatorVer",_trans.getVersion());
 
      tcont._tmpPrefix="oeeImportTmp";
    } catch (RitdbException e) {e.printStackTrace(); }
    return tcont;
  }
  
  public void passSmToApp(SystemMessage msg) {}

  public String getVersion() { return "200501";  }

  /**
   * Prints the milliseconds since startTime and returns the current time, so callers chain calls
   * with _lastTime = logTime(...).
   */
  private long logTime(String text, long startTime)
  {
	long ctime = System.nanoTime();
    System.out.println(text +" "+((ctime-startTime)*1e-6)+" mS");
    return ctime;
  }
  
  /**
   * The type is the cell ID, matched by lower-cased substring; the character after the prefix and
   * the total length choose the model. For example, at TITL, "taeagel8ab" (length 10) gives
   * ETS800, "taeagel8abc" gives ETS88 and "taeagel8a" gives ETS364.
   */
  private String getPlatform(String facility,String type)
  {
    if (facility.equalsIgnoreCase("TITL"))
    {
      if (type.toLowerCase().contains("taiflex"))  return "INTEGRAFLEX";
      if (type.toLowerCase().contains("taj750"))   return "J750"; 
      if (type.toLowerCase().contains("taev93"))   return "93K"; 
      if (type.toLowerCase().contains("taeagel"))  
      {
        if (type.charAt(7) == '8')
        {
          if (type.length() == 10)  return "ETS800";
          if (type.length() > 10)   return "ETS88"; 
                                    return "ETS364"; 
        }
        else                                  return "ETS364"; 
      }
    }
     
    // The same scheme applies here with the six-letter "clftea" prefix, so the checked character
    // is at index 6 and the lengths are one shorter.
    if (facility.equalsIgnoreCase("CLARK-FT"))
    {
      if (type.toLowerCase().contains("taiflex")) return "INTEGRAFLEX";
      if (type.toLowerCase().contains("taj750"))  return "J750"; 
      if (type.toLowerCase().contains("taev93"))  return "93K"; 
      if (type.toLowerCase().contains("clftea"))  
      {
        if (type.charAt(6) == '8')
        {
          if (type.length() ==  9) return "ETS800";
          if (type.length() > 9)  return "ETS88"; 
          return "ETS364"; 
        }
        else return "ETS364"; 
      }
    } 
    
    return "unknown";
  }

  
  /**
   * Parses the command line into options and prepares the temp directory; the constructor then
   * performs the entire import.
   */
  public static void main(String[] args)
  {
    HashMap<String, String> startupArgs = parseArgs(args);
       
    GuruObject.createTmpDirectory(startupArgs);
    new TiProfileFileImporter(null, startupArgs);
  }
}
