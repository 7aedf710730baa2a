package ti.watcherSim;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import rtalk.ritdb.RITdbContainer;
import rtalk.ritdb.RitdbEvent;
import rtalk.ritdb.RitdbException;
import rtalk.util.GuruObject;

import ti.ritdbEvents.TiStdf4ToRITdbWindowGen;
import ti.ritdbEvents.TiTestwarePortal;

/**
 * TiDatalogStreamGen processes a Testware generated datalog directory
 * and sends snapshots of an RITdb container for the datalog windows.
 * Timer and methods for time handling are facilities to be able to
 * convert from a historical time to virtual time and back to system time
 * 
 *  public ways to run code
 *  
 *  new TiDatalogStreamGen(argHashMap, portal, controller)
 */
public class TiDatalogStreamGen {

	//Comparator method to sort files by the date at the end of the file name
	class SortbyDate implements Comparator<File> 
	{ 
		// Used for sorting in ascending order of the last 21 characters of the name
		public int compare(File a, File b) 
		{ 
			// The sort key is the last 21 characters of the name, compared as a string. This
			// orders files by date only when that suffix has a fixed width with the most
			// significant field first. A name shorter than 21 characters throws
			// StringIndexOutOfBoundsException.
			String date1 = a.getName().substring(a.getName().length()-21);
			String date2 = b.getName().substring(b.getName().length()-21);

			return date1.compareTo(date2);
		} 
	}
	/**
	 * Virtual milliseconds that pass per real millisecond. The default of 200 turns 3 s of real
	 * time into 10 min of virtual time.
	 */
	private int _timeScale = 200;
	private long _maxTime = 0;
	TiTestwarePortal _portal;
	TiTestFloorSim _controller;
	TiDatalogStreamGen _streamGen;
	HashMap<String, String> _genPara = new HashMap<String, String>();
	private long _nextDatalogWindowMsUtc = 0;
	private ArrayList<File> _datalogList;
	private Long _startTimeMs;
	private long _virtualTimeOffset;
	private long _systemTimeRef;
	private long _virtualTime = 0;
	private long _stopVirtualTime = 0;
	public long _pendingEventMs = 0;
	private boolean _closing = false;
	private boolean _atEnd = false;
	private boolean _firstPart = true;
	private RITdbContainer _currentContainer;


	public TiDatalogStreamGen(HashMap<String, String> initialArgs,
			TiTestwarePortal portal, TiTestFloorSim controller){
		_portal = portal;
		_controller = controller;
		_genPara = initialArgs;
		_streamGen = this;
		if(initialArgs.containsKey("timeScale"))
			_timeScale = Integer.parseInt(initialArgs.get("timeScale"));
		if(initialArgs.containsKey("maxTime"))
			_maxTime = Integer.parseInt((initialArgs.get("maxTime")));
		// startTime is required. Without it _startTimeMs stays null, and unboxing it in
		// setStartTime or in the file trimming loop throws NullPointerException.
		if(initialArgs.containsKey("startTime"))
			_startTimeMs = RitdbEvent.eventTimeOfPattern(initialArgs.get("startTime"), 
					initialArgs.get("tz"), "yyyy-MM-dd'T'HH:mm:ss");


		// An empty match leaves _datalogList null. That means there is nothing to stream, so the
		// controller is told at once and the portal is closed.
		initDatalogList();
		setStartTime(_startTimeMs);
		if (_datalogList == null){
			_controller.datalogsFinished(this);
			_portal.close();
		}
		else {
			try{
				getNextDatalog();
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}

	}

	/**
	 * set the start time for the simulation
	 * @param time time in milliseconds
	 */
	public void setStartTime(long time){
		_virtualTimeOffset = time;
		_systemTimeRef = System.currentTimeMillis();
		_virtualTime = _virtualTimeOffset;
		// maxTime is in hours. For example, maxTime 2 puts the stop 7,200,000 ms after the start.
		if(_maxTime != 0)
			_stopVirtualTime = _virtualTime + (60L*60L*1000L*_maxTime);
	}

	public void startTimer(long offset){
		Thread t = new Thread() {
			public void run() {
				try{
					getNextDatalog();
				}
				catch (Exception e){
					e.printStackTrace();
				}
			}   
		};
		t.start();
	}
	public void shutdown(){
		// Makes repeated calls harmless, so the controller is notified and the portal closed only
		// once.
		if (_closing)
			return;
		_closing = true;
		_controller.datalogsFinished(this);
		_portal.close();
	}

	private void initDatalogList(){
		File srcDir = new File(_genPara.get("dataDir"));
		//List only the datalogs of this cell
		File[] list = srcDir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.contains(_genPara.get("cellId"));
			}
		});
		// Leaving _datalogList null here is the signal the constructor checks.
		if (list.length == 0)
			return; //if list is empty
		//Sort the files by date
		Arrays.sort(list, new SortbyDate());
		_datalogList = new ArrayList<File>(Arrays.asList(list));

		_nextDatalogWindowMsUtc = getTimeForDatalogFile(_datalogList.get(0));

		//remove files that are before start time
		while(_nextDatalogWindowMsUtc < _startTimeMs){
			_datalogList.remove(0);
			if (_datalogList.isEmpty()) {
				_datalogList = null;	// all are before the start: nothing to stream
				return;
			}
			_nextDatalogWindowMsUtc = getTimeForDatalogFile(_datalogList.get(0));

		}
	}

	/**
	 * function to extract the time of a datalog from the date and time
	 * fields of its comma separated file name
	 * @param file
	 * @return
	 */
	private Long getTimeForDatalogFile(File file){
		// The name is split on commas. Field 18 holds the date as yyMMdd, and field 19 up to its
		// first dot holds the time as HHmmss. A name with fewer than 20 fields throws
		// ArrayIndexOutOfBoundsException.
		String[] fields = file.getName().split(",");
		String date = fields[18];
		String time = fields[19].split("\\.")[0];
		if(fields.length==6)
			time = fields[4];
		if(fields.length==5)
			time = fields[4];

		// The century is fixed, so the parsed pattern is "20yy-MM-ddTHH:mm:ss".
		String pat = "20"
				+ date.substring(0, 2)
				+ "-" + date.substring(2, 4)
				+ "-" + date.substring(4, 6)
				+ "T" +  time.substring(0, 2)
				+ ":" + time.substring(2, 4)
				+ ":" + time.substring(4, 6);
		return RitdbEvent.eventTimeOfPattern(pat, null, null);
	}

	/**
	 * Get the current virtual time
	 * @param windowTime
	 * @return
	 */
	private Long getVirtualTime(Long windowTime){
		 // Virtual time is the offset plus elapsed real time times the scale. The result is also
		 // stored in _virtualTime.
		 return _virtualTime = _virtualTimeOffset +
		 ((System.currentTimeMillis()-_systemTimeRef)* _timeScale);
	}

	/**
	 * opens a new RITdb container for the next datalog and sends its snapshot
	 * 
	 */
	private boolean getNextDatalog() throws 
	FileNotFoundException, SQLException, IOException, ParseException, RitdbException {
		if(_atEnd) {
			_portal.log(" event generation completed due to end of file");
			shutdown();
			return false;
		}
		_nextDatalogWindowMsUtc = getTimeForDatalogFile(_datalogList.remove(0));
		_atEnd = _datalogList.isEmpty();
		// Each datalog gets a new container backed by its own temporary file.
		_currentContainer = new RITdbContainer(_portal);
		_currentContainer._clearOnOpen = true;
		_currentContainer._srcFile = GuruObject.generateTmpFile("datalog", ".ritdb");
		_currentContainer.openDb();
		HashMap<String, String> guruKeys = _currentContainer._saveAttr;
		guruKeys.put("ri.sys.ObjClass", "RITdb.datalog.");
		guruKeys.put("ri.sys.ObjClassVer", "P008");
		guruKeys.put("ri.sys.ObjFormat", "ritdb");
		guruKeys.put("ri.sys.ObjFormatVer", "1.0");
		guruKeys.put("ri.sys.Facility", _portal.getFacility());
		guruKeys.put("Facility", _portal.getFacility());
		// The snapshot is sent after the attributes are set, so they travel with it.
		datalogFinished();
		return true;
	}	
	
	public void mirFinished(TiStdf4ToRITdbWindowGen trans){
		//When the MIR is finished, send a snapshot
		_firstPart = true;
		saveSnapshot("guru");
	}
	
	/**
	 * Sends a snapshot after a group of parts and waits for the
	 * scaled window time.
	 * 
	 * @param trans
	 * @param partCount
	 * @param regionCount
	 * @param spanMs
	 */
	
	public void partGroupFinished(TiStdf4ToRITdbWindowGen trans,
			int partCount, int regionCount, double spanMs){
		_firstPart = false;
		saveSnapshot("guru");
		long windowTime = (long)(partCount * regionCount * spanMs * 1000);
		
		try {
			Thread.sleep(windowTime/_timeScale);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void datalogFinished(){
		//After each datalog send a snapshot
		saveSnapshot("guru");
		
	}
	
	/**
	 * The snapshot is taken while the container lock is held. _currentContainer must already
	 * exist, which means getNextDatalog has run.
	 */
	public void saveSnapshot(String targetGuru) {
		_currentContainer.getLock();
		_currentContainer.snapshot(_portal, targetGuru);
		_currentContainer.releaseLock();
	}			
}
