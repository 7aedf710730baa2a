/*
 * Imports every .gz or .stdf datalog file found directly in the "src" directory and sends its
 * content as RITdb windows to the archive channel. For each file the comma-separated fields of its
 * name give the cell id and job attributes. getFacility then sets the connection's facility and
 * time zone, and createContainer reads them. The attributes go into a fresh container that a
 * TiStdf4ToRITdbWindowGen translator fills; the translator calls partGroupFinished for each
 * window. _currentFile is shared with logError, so error events name the file that was being
 * processed.
 */
package ti.ritdbEvents;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Date;
import java.util.HashMap;

import rtalk.portal.RtalkAppPortal;
import rtalk.ritdb.RITdbContainer;
import rtalk.ritdb.RITdbUtilities;
import rtalk.ritdb.RitdbException;
import rtalk.sm.SmCborBuffer;
import rtalk.sm.SystemMessage;
import rtalk.util.GuruObject;

/**
 * load .stdf (or .gz) files from the source directory and export them as ritdb windows
 */

public class TiDatalogFileImporter extends RtalkAppPortal {
	private String _targetGuru = "guru";		//channel receiving the generated ritdb windows
	private String _currentFile;
	private int _logRangeHours = 24;
	/**
	 * Start of the run; processFiles divides _count by the seconds elapsed since this moment to
	 * print the window rate.
	 */
	long _startTime = System.nanoTime();
	boolean _logtime = false;
	long _lastTime = System.nanoTime();
	/**
	 * Starts at 1 and goes up by one on each partGroupFinished call, so the printed total is one
	 * more than the number of windows reported.
	 */
	int _count = 1;
	long _countTime = System.nanoTime();
	int _peakEventsPerWindow = 0;
	private RITdbContainer _currentContainer;
	
	/**
	 * connect, import all files of the "src" directory and close
	 * @param sm not used
	 * @param args startup arguments
	 */
	public TiDatalogFileImporter(SystemMessage sm,  HashMap<String,String> args) {
		_args = args;
		if (args.containsKey("logTimes")) _logtime = true;		//print elapsed times
		// Parsed outside the try below, so a non-numeric "maxTime" throws NumberFormatException
		// out of the constructor before any connection is made.
		if (args.containsKey("maxTime")) _logRangeHours = Integer.parseInt(args.get("maxTime"));
		if (args.containsKey("archiveChannel")) _targetGuru = args.get("archiveChannel");
		initConnection(args);
		// The node name is set between initConnection and createConnection; it needs the
		// _connection object that initConnection creates.
		_connection._nodeName = "tiDlogImport";
		createConnection(null);
		try {
			processFiles(args);
			// close is reached only when processFiles returns normally; an exception skips it and
			// is only printed.
			close();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	//report the error together with the file being processed
	@Override
	public void logError(String error) {
		// The message reaches standard error at least once; it is printed a second time when there
		// is no connection.
		System.err.println(error + " file " + _currentFile);	
		super.logError(error + " file " + _currentFile);
		if (_connection == null) {
			System.err.println(error + " file " + _currentFile);
		} else {
			SmCborBuffer buffer = new SmCborBuffer();
			buffer.startOmap(null);
			buffer.put("EVENT_DATE",_dateFormat.format(new Date()));
			buffer.put("EVENT_TEXT",error);
			buffer.put("EVENT_SRC_ID",getNodeName());
			buffer.put("srcFile", _currentFile);
			// The cell id is the file name up to its first '.', then cut at the first '-';
			// "ab-cd.ef.stdf" gives "ab-cd" and then "ab".
			buffer.put("cellId",(new File(_currentFile)).getName().split("\\.")[0].split("-")[0]);
			buffer.end();
			_connection.logBasic(buffer, "error");
		}
	}
	
	@Override
	public void logError(Exception e) {
		if (_connection != null) {
			StackTraceElement[] els = e.getStackTrace();
			StringBuffer buf = new StringBuffer();
			// Builds the stack trace with one frame per line so it can travel as a single
			// "stackTrace" string.
			for (int i=0; i < els.length; i++) { 
				buf.append(els[i]).append(System.lineSeparator());
			}
			SmCborBuffer buffer = new SmCborBuffer();
			buffer.startOmap(null);
			buffer.put("EVENT_DATE",_dateFormat.format(new Date()));
			buffer.put("EVENT_TEXT",e.toString());
			buffer.put("EVENT_SRC_ID",getNodeName());
			buffer.put("stackTrace",buf.toString());
			buffer.put("srcFile", _currentFile);
			buffer.put("cellId",(new File(_currentFile)).getName().split("\\.")[0].split("-")[0]);
			buffer.end();
			_connection.logBasic(buffer, "error");
		} else {
			e.printStackTrace();
		}
	}

	
	/**
	 * processFiles
	 * import all .gz and .stdf files of the "src" directory
	 *
	 * @param args
	 * @throws Exception
	 */
	private void processFiles(HashMap<String,String> args) throws Exception {
		RITdbUtilities.sqliteConnected();	
		// A missing "src" argument makes new File(null) throw NullPointerException; the
		// constructor catches it and prints it.
		File srcDir = new File(args.get("src"));
		System.out.println("profile importer version " + getVersion());
		System.out.println("src " + srcDir.getAbsolutePath());
		System.out.println("window parts " + 500);				
		processDirectory(srcDir);

		System.out.println("finished importing " + _count + " ,rate windows/S " + (_count/((System.nanoTime()-_startTime)*1e-9)));
	}

	
	/**
	 * Does not search subdirectories. A path that is not a directory, or a directory with no
	 * matching files, returns without any output.
	 */
	private void processDirectory(File dir) {
		if (!dir.isDirectory()) return;
		File[] list = dir.listFiles(new FilenameFilter() {
			@Override
	        public boolean accept(File dir, String name) {		            
	        	// The extension test ignores case, so ".STDF" and ".Gz" are accepted.
	        	if (name.toLowerCase().endsWith(".gz") || name.toLowerCase().endsWith(".stdf")) {
	        		return true;
	        	} else {
	        		return false;
	        	}
	        }
	    });
		if (list.length == 0) return;
		if (_logtime) System.out.println("Processing Directory = " + dir.getAbsolutePath());
		try {
			// The file loop has no per-file catch, so an exception in any file ends the remaining
			// files and is only printed here.
			processFiles(list);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Translator callback with no work to do in this importer.
	 */
	public void mirFinished() {}

	/**
	 * a window has been generated by the translator; count it
	 */
	public void partGroupFinished(TiStdf4ToRITdbWindowGen trans,int n, int sites, double eventTime) {
		_count++;
	}
	

	private void processFiles(File[] list) throws Exception {
		System.out.println("number files found = " + list.length);
		// With a non-empty list, the loop handles the files in the order listFiles returned them.
		int len = list == null ? 0 : list.length;
		if (len == 0) return;
		for(int i = 0; i < len; i++) {
			_currentFile = list[i].getAbsolutePath();
			System.out.println("prcesssing " + i + " path " + _currentFile);
			// The file name is split at commas. Fields 1 to 13 are read below, so a name with
			// fewer than 14 fields is skipped.
			String[] name = list[i].getName().split(",");
			if (name.length < 14) {
				System.err.println("skipped, fewer than 14 comma fields in the name: " + _currentFile);
				continue;
			}
			// logTime returns the current time, so each logged step shows the time since the
			// previous logged step.
			if (_logtime) _lastTime = logTime("file started " + _currentFile,_lastTime);
			_lastTime = System.nanoTime();
			if (_logtime) _lastTime = logTime("file accessed",_lastTime);
			// For a name such as "x,TAJ750-03,prog,...", field 1 up to its first '-', lowercased,
			// gives "taj750".
			String cellID = name[1].split("-")[0].toLowerCase();
			// Must run before createContainer: it sets the connection's facility and time zone
			// read below. For an unmatched cell those fields keep the values of the previous
			// file.
			getFacility(cellID);
			_currentContainer = createContainer();
			// The attributes are added to the container's own map, which the translator then
			// receives as _guruKeys. Name fields 0, 3, 8, 10 and 11 are not used.
			HashMap<String,String> guruKeys = _currentContainer._saveAttr;
			guruKeys.put("ri.sys.SystemID", cellID);
			guruKeys.put("ri.sys.CellID", cellID);
			guruKeys.put("ri.sm.Channel", cellID);
			guruKeys.put("TestCell", cellID);			
			guruKeys.put("ri.equip.TesterType",getPlatform(_connection._cellFacility,cellID));
			guruKeys.put("ri.sys.ImportFile", list[i].getName());
			guruKeys.put("ri.test.Program", name[2]);				
			guruKeys.put("ri.mes.JobID", name[4]);				
			guruKeys.put("ri.mes.DeviceFamily", name[5]);				
			guruKeys.put("ri.mes.DeviceID", name[6]);	
			guruKeys.put("ri.mes.Flow",name[7]);
			guruKeys.put("ri.mes.LotID",name[9]);
			guruKeys.put("ti.mes.SRC_FAB",name[12]);
			guruKeys.put("ri.sys.Location",name[13]);	
			_currentContainer._tmpPrefix = "dlogImportTmp";
			_currentContainer.openDb();
			if (_logtime) _lastTime = logTime("tmp db prepared", _lastTime);
			TiStdf4ToRITdbWindowGen trans = new TiStdf4ToRITdbWindowGen();
			guruKeys.put("ri.sys.TranslatorVer",trans.getVersion());
			trans._portal = this;
			trans._container = _currentContainer;
			trans._includeSummaries = false;
			trans._indexRequired = false;
			trans._targetGuru = _targetGuru;
			// Matches the "window parts 500" printed by processFiles.
			trans._windowSize = 500;
			trans._srcFile = new File(_currentFile);
			trans._container = _currentContainer;
			trans._timeZone =  _connection._cellTimeZone;		//time zone set by getFacility from the cell in the file name
			trans._guruKeys = guruKeys;	//attributes must be fixed before translator object is started (it shares common pointer)
			try {
				// Runs the whole translation of one file in this thread. The finally block closes
				// the temporary database even when the translation throws; the exception then
				// still ends the file loop.
				trans.start();
			} finally {
				_currentContainer.close();
			}
			if (_logtime) _lastTime = logTime("file finished ", _lastTime);
        }
	}
	
	/**
	 * Reads _connection._cellFacility, so it must be called after getFacility for the same file.
	 * If RitdbException is thrown, it is printed and null is returned.
	 */
	private RITdbContainer createContainer() {
		RITdbContainer tcont = null;
		try {
			tcont = new RITdbContainer(this);
			tcont._clearOnOpen = true;
			// Only the value "true", in any case, turns on file copying; any other value leaves
			// the default.
			if (_args.containsKey("sharedFiles") && _args.get("sharedFiles").equalsIgnoreCase("true")) {
				tcont._guruViaFileCopy = true;
			}
			//defaults for all containers
			HashMap<String,String> guruKeys = tcont._saveAttr;
			guruKeys.put("ri.sys.ObjClass", "RITdb.datalog");
			guruKeys.put("ObjClass", "RITdb.datalog");	
			guruKeys.put("ri.sys.ObjClassVer", "P010");
			guruKeys.put("ri.sys.ObjFormat", "ritdb");
			guruKeys.put("ri.sys.ObjFormatVer", "1.0");
			guruKeys.put("ri.sys.ImporterVer",getVersion());
			guruKeys.put("ri.sys.Importer", "TiDatalogFileImporter");
			guruKeys.put("ri.sys.Facility", _connection._cellFacility);
			guruKeys.put("ri.sys.StreamType", "window");
			guruKeys.put("Facility", _connection._cellFacility);
			guruKeys.put("ri.sys.Translator","TiStdf4ToRITdbWindowGen");
			tcont._tmpPrefix = "dlogImportTmp";
		}
		catch(RitdbException e) {
			e.printStackTrace();
		}
		return tcont;
	}
	public void passSmToApp(SystemMessage msg) { }
	
	
	/**
	 * Printed at startup and stored as ri.sys.ImporterVer in each container.
	 */
	public String getVersion() {
		return "200501";
	}
	
	/**
	 * display elapsed time in milliseconds
	 * @param text
	 * @param startTime
	 * @return ctime (new)
	 */
	private long logTime(String text, long startTime) {
		long ctime = System.nanoTime();
		// Nanoseconds times 1e-6 give milliseconds; a gap of 2,500,000 ns prints "2.5 mS".
		System.out.println(text + " " + ((ctime-startTime)*1e-6) + " mS");
		return ctime;
	}
	
	/**
	 * get facility from name of test cell
	 * @param cellID
	 * @return "TITL" "CLARK-FT" or "unknown"
	 */
	private String getFacility(String cellID) {
		// The caller ignores the returned string and relies only on the connection fields set
		// here; the prefix test ignores case.
		if (cellID.toLowerCase().startsWith("ta")) {
			getConnection()._cellTimeZone = "Asia/Taipei";
			getConnection()._cellFacility = "TITL";
			return "TITL";
		} else if (cellID.toLowerCase().startsWith("clft")) {
			getConnection()._cellTimeZone = "Asia/Manila";
			getConnection()._cellFacility = "CLARK-FT";
			return "CLARK-FT";
		}
		return "unknown";		
	}
	
	/**
	 * type is the lowercased cell id, matched by substring. With no match for the facility, the
	 * method falls through to the final "unknown".
	 */
	private String getPlatform(String facility, String type) {
		if (facility.equalsIgnoreCase("TITL")) {
			if (type.toLowerCase().contains("taiflex")) {
				return "INTEGRAFLEX";
			} else 	if (type.toLowerCase().contains("taj750")) {
				return "J750";
			} else 	if (type.toLowerCase().contains("taev93")) {
				return "93K";
			} else 	if (type.toLowerCase().contains("taeagle")) {
				// Index 7 is the character right after the 7-letter "taeagle". "taeagle8ab"
				// (length 10) gives the first tag, "taeagle8abc" gives the second, and "taeagle8a"
				// gives the third.
				if (type.charAt(7) == '8') {
					if (type.length() == 10) {
						return "ETS800";
					} else if (type.length() > 10) {
						return "ETS88";
					} else {
						return "ETS364";
					}
				} else {
					return "ETS364";
				}
			}
		} 
		if (facility.equalsIgnoreCase("CLARK-FT")) {
			if (type.toLowerCase().contains("taiflex")) {
				return "INTEGRAFLEX";
			} else 	if (type.toLowerCase().contains("taj750")) {
				return "J750";
			} else 	if (type.toLowerCase().contains("taev93")) {
				return "93K";
			} else 	if (type.toLowerCase().contains("clftea")) {
				// Same scheme with the 6-letter "clftea" prefix, so the checked index is 6 and the
				// limiting length is 9.
				if (type.charAt(6) == '8') {
					if (type.length() == 9) {
						return "ETS800";
					} else if (type.length() > 9) {
						return "ETS88";
					} else {
						return "ETS364";
					}
				} else {
					return "ETS364";
				}
			}
		}
		return "unknown";
	}

	public static void main(String[] args) {
		HashMap<String,String> startupArgs = parseArgs(args);
		// Creates the temporary directory before the importer opens its temporary databases.
		GuruObject.createTmpDirectory(startupArgs);		//directory for the temporary databases
		new TiDatalogFileImporter(null,startupArgs);
	}
}
