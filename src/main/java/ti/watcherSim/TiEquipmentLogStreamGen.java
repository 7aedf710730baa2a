package ti.watcherSim;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import rtalk.ritdb.RitdbEvent;
import rtalk.util.GuruUtilities;

import ti.ritdbEvents.TiTestwarePortal;

/**
 * TiEquipmentLogStreamGen processes a list of equipment logs and sends them
 * to the portal. Time handling 
 * is performed by skipping the logs before the start time and using it as a start time.
 * A simulation "virtual time" is then started using that start time and running in the simulation.
 * Simulation time is scaled by a scaling factor and compared with the time in the log file
 * names for any further scheduling functions. 
 */
public class TiEquipmentLogStreamGen {
	//Comparator method to sort files by the date in the name of the file
	class SortbyDate implements Comparator<File> 
	{ 
		// Used for sorting in ascending order of the fifth underscore separated field
		public int compare(File a, File b) 
		{ 
			// The key is the fifth underscore-separated field, a yyyyMMddHHmmss stamp. Because it
			// is fixed width, string order equals time order. A name with fewer than five fields
			// throws ArrayIndexOutOfBoundsException.
			String date1 = a.getName().split("_")[4];
			String date2 = b.getName().split("_")[4];

			return date1.compareTo(date2);
		} 
	}

	HashMap<String, String> _genPara = new HashMap<String, String>();
	TiTestwarePortal _portal;
	TiTestFloorSim _controller;
	TiEquipmentLogStreamGen _streamGen;

	private RitdbEvent _nextEvent;
	private long _virtualTimeOffset;
	private Long _startTimeMs;
	private long _systemTimeRef;
	private long _virtualTime = 0;
	private long _stopVirtualTime = 0;
	private boolean _atEnd = false;
	private Timer _timer;
	private int _eventCount = 0;
	private int _maxEvents = 0;
	/**
	 * Real-time period in ms between GetEventTask runs.
	 */
	private int _timeStep = 8;
	private int _timeScale = 200;
	private long _maxTime = 0;
	private boolean _closing = false;
	private long _nextEquipmentLogMsUtc = 0;
	private ArrayList<File> _inventoryList;
	/**
	 * When nonzero, logs go out one per interval, regardless of virtual time or maxTime.
	 */
	private int _sendInterval = 0;

	public TiEquipmentLogStreamGen(HashMap<String, String> initialArgs,
			TiTestwarePortal portal, TiTestFloorSim controller){
		_portal = portal;
		_controller = controller;
		_genPara = initialArgs;
		_streamGen = this;

		if(initialArgs.containsKey("timeStep"))
			_timeStep = Integer.parseInt(initialArgs.get("timeStep"));
		if(initialArgs.containsKey("timeScale"))
			_timeScale = Integer.parseInt(initialArgs.get("timeScale"));
		if(initialArgs.containsKey("maxTime"))
			_maxTime = Integer.parseInt((initialArgs.get("maxTime")));
		if(initialArgs.containsKey("sendInterval"))
			_sendInterval = Integer.parseInt(initialArgs.get("sendInterval"));
		if(initialArgs.containsKey("startTime"))
			_startTimeMs = RitdbEvent.eventTimeOfPattern(initialArgs.get("startTime"), 
					initialArgs.get("tz"), "yyyy-MM-dd'T'HH:mm:ss");

		// An empty match leaves _inventoryList null. The constructor then reports completion, and
		// startTimer returns without scheduling.
		initEquipInventoryList();
		// startTime is required. Unboxing a null _startTimeMs throws NullPointerException.
		setStartTime(_startTimeMs);
		if (_inventoryList == null){
			_controller.equiplogsFinished(this);
			_portal.close();
		}
		else
			getNextEvent();
	}  
	//* set the start time for the simulation
	public void setStartTime(long time){
		_virtualTimeOffset = time;
		_systemTimeRef = System.currentTimeMillis();
		_virtualTime = _virtualTimeOffset;
		if(_maxTime != 0)
			_stopVirtualTime = _virtualTime + (60L*60L*1000L*_maxTime);
	}

	public boolean atEnd(){
		return _atEnd;
	}

	/**
	 * Convenience routine to get a List of all the files in the source equipment log directory
	 * Uses a filter to only get the log files with the cellID from the source equipment directory
	 */
	private void initEquipInventoryList(){
		File srcDir = new File(_genPara.get("equipDir"));
		//List only the Equipment Logs
		File[] list = srcDir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.contains(_genPara.get("cellId"));
			}
		});
		if (list.length == 0)
			return; //if list is empty
		//Sort the files by date
		Arrays.sort(list, new SortbyDate());
		_inventoryList = new ArrayList<File>(Arrays.asList(list));

		_nextEquipmentLogMsUtc = getTimeForEquipFile(_inventoryList.get(0));

		//remove files that are before start time
		while(_nextEquipmentLogMsUtc < _startTimeMs){
			_inventoryList.remove(0);
			if (_inventoryList.isEmpty()) {
				_inventoryList = null;	// all are before the start: nothing to send
				return;
			}
			_nextEquipmentLogMsUtc = getTimeForEquipFile(_inventoryList.get(0));

		}
		return;

	}
	/**
	 * Convenience routine to create a RITdb date format for an equipment log
	 * Splits the name assuming the date and time (yyyyMMddHHmmss) are in position 4.
	 * Uses the RitdbEvent method eventTimeOfPattern to create the time value.
	 * @param file log file whose start time is needed
	 * @return A long value of the UTC time of the file in milliseconds
	 */
	private Long getTimeForEquipFile(File file){
		// Only names with five or six fields set the time. Any other count leaves it null, and the
		// substring calls throw NullPointerException.
		String[] fields = file.getName().split("_");

		String time = null;
		if(fields.length==6)
			time = fields[4];
		if(fields.length==5)
			time = fields[4];

		// Turns the yyyyMMddHHmmss field into yyyy-MM-ddTHH:mm:ss.
		String pat = time.substring(0, 4)
				+ "-" + time.substring(4, 6)
				+ "-" + time.substring(6, 8)
				+ "T" + time.substring(8, 10)
				+ ":" + time.substring(10, 12)
				+ ":" + time.substring(12, 14);
		return RitdbEvent.eventTimeOfPattern(pat, null, null);
	}

	/**	
	 * 
	 * @return Boolean true if there are more equipment logs in the inventory list
	 */
	private boolean getNextEvent(){
		//if using historical data and time
		if(_virtualTime != 0){
			// At most one log is sent per call, so a backlog of overdue logs drains one per timer
			// tick.
			if (_nextEquipmentLogMsUtc < _virtualTime
					&& !_inventoryList.isEmpty()){ //make sure not to past end of list
				sendEquiplog(_inventoryList.remove(0));
				//If the equipment list is not empty
				if (!_inventoryList.isEmpty())
				_nextEquipmentLogMsUtc = getTimeForEquipFile(_inventoryList.get(0));
			}
		}
		// returns if there are more event logs
		return !_inventoryList.isEmpty();
	}

	/**
	 * creates the event timer task with the given hold-off time
	 * @param offset hold-off time in milliseconds
	 */
	public void startTimer(long offset){
		if (_inventoryList == null)
			return;

		// java.util.Timer runs its tasks on one background thread. With a fixed rate, late runs
		// are caught up in quick succession.
		_timer = new Timer();
		//Without a send interval the logs follow virtual time,
		//otherwise a log is sent each interval
		if(_sendInterval == 0)
			_timer.scheduleAtFixedRate(new GetEventTask(), offset, _timeStep);
		else
			_timer.scheduleAtFixedRate(new SendNextLog(), offset, _sendInterval);
	}

	/**
	 * cancels the timer and closes the portal
	 */
	public void shutdown(){
		if (_closing)
			return;
		// Set before cancelling, so a run already in progress cannot notify the controller a
		// second time.
		_closing = true;
		if (_timer != null){
			_timer.cancel();
			_timer.purge();
		}
		_controller.equiplogsFinished(this);
			_portal.close();
	}

	/**
	 * method defining the timer task needed for TimerTask base class
	 */
	private class GetEventTask extends TimerTask {

		@Override
		public void run() {
			if (_virtualTime != 0){
				// For example, 10 s of real time at scale 200 advances the clock by 2,000,000 ms
				// past the offset.
				_virtualTime = _virtualTimeOffset +
						(System.currentTimeMillis()-_systemTimeRef)* _timeScale;
				// The time limit is checked before sending, so no log past the limit goes out.
				if(_stopVirtualTime != 0 && _virtualTime > _stopVirtualTime){
					_portal.log(" event generation completed due to max time limit. count = " + _eventCount);
					shutdown(); //stop timer in case was started
					return;
				}
			}

			_atEnd = !getNextEvent();
			if(_atEnd){
				_portal.log(" event generation completed due to end of file. count = " + _eventCount);
				shutdown(); //stop timer after no more events
				return;
			}

		}

	}
	//timer task sending one log per interval
	private class SendNextLog extends TimerTask {

		@Override
		public void run() {
			// This mode ignores virtual time and maxTime and stops only when the list is empty.
			if(_inventoryList.isEmpty()){
				_portal.log(" event generation completed due to end of file. count = " + _eventCount);
				shutdown();
				return;
			}
			sendEquiplog(_inventoryList.remove(0));

		}

	}
	/**
	 * Takes a file object and determines what type of equipment file it is from its path.
	 * If the file is gzip compressed the compressed file is sent,
	 * otherwise the plain file is sent.
	 */		
	private void sendEquiplog(File srcFile){
		// A file that no longer exists is skipped silently. It has already been removed from the
		// list.
		if (!srcFile.exists())
			return;

		//Look at path to see which type of log
		String type = "log";
		String currentFile = srcFile.getAbsolutePath();

		// The whole path is matched in upper case, so directory names count too. Later checks
		// override earlier ones, so IFLEX wins over EAGLE or E364.
		if (currentFile.toUpperCase().contains("EAGLE"))
			type = "tiEquip_eagle";
		//Eagle compressed log
		if (currentFile.toUpperCase().contains("E364"))
			type = "tiEquip_eagle";
		if (currentFile.toUpperCase().contains("IFLEX"))
			type = "tiEquip_iflex";


		// The extension is the text after the last dot, compared without regard to case.
		String[] name = srcFile.getName().split("\\.");
		//check if the file is compressed, if it is then send compressed version
		if (name[name.length - 1].equalsIgnoreCase("gz"))
			_portal.sendRITdbFile(type, GuruUtilities.getGzFile(srcFile));
		else _portal.sendRITdbFile(type, GuruUtilities.getFile(srcFile));

	}
}
