package ti.watcherSim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;

import rtalk.ritdb.RitdbEvent;

import ti.ritdbEvents.ReflectTiEvents;
import ti.ritdbEvents.TiTestwarePortal;

/**
 * TiOeeStreamGen processes a gzipped ASCII OEE stream file, reads
 * it in as file lines and sends them to the portal. Time handling 
 * is performed by skipping the events before the start time and using it as a start time.
 * A simulation "virtual time" is then started using that start time and running with 
 * a time scale to perform various scheduling functions. 
 *  
 *  public ways to run code
 *  
 *  new TiOeeStreamGen(argHashMap, portal, controller)
 */

public class TiOeeStreamGen {
	HashMap<String, String> _genPara = new HashMap<String, String>();
	TiTestwarePortal _portal;
	TiTestFloorSim _controller;
	TiOeeStreamGen _streamGen;
	private int eventFileLineNum = 0;
	private BufferedReader br;
	private String oeeSourceFilePath;
	private String _eventFileLine;
	private RitdbEvent _nextEvent;
	private String _pendingFileLine;
	private long _virtualTimeOffset;
	private Long _startTimeMs;
	private long _systemTimeRef;
	private long _virtualTime = 0;
	private long _stopVirtualTime = 0;
	public long _pendingEventMs = 0;
	private boolean _atEnd = false;
	private Timer _timer;
	public int _eventCount = 0;
	private int _maxEvents = 0;
	private int _timeStep = 8;
	private int _timeScale = 200;
	private long _maxTime = 0;
	private int _sendInterval = 0;
	private boolean _closing = false;

	ReflectTiEvents _trans;

	public TiOeeStreamGen(HashMap<String, String> initialArgs,
			TiTestwarePortal portal, TiTestFloorSim controller){
		_portal = portal;
		_controller = controller;
		_genPara = initialArgs;
		_streamGen = this;
		_trans = new ReflectTiEvents(portal, null, initialArgs);
		if(initialArgs.containsKey("timeStep"))
			_timeStep = Integer.parseInt(initialArgs.get("timeStep"));
		if(initialArgs.containsKey("timeScale"))
			_timeScale = Integer.parseInt(initialArgs.get("timeScale"));
		if(initialArgs.containsKey("maxEvents"))
			_maxEvents = Integer.parseInt(initialArgs.get("maxEvents"));
		if(initialArgs.containsKey("maxTime"))
			_maxTime = Integer.parseInt((initialArgs.get("maxTime")));
		if(initialArgs.containsKey("startTime"))
			_startTimeMs = RitdbEvent.eventTimeOfPattern(initialArgs.get("startTime"), 
					initialArgs.get("tz"), "yyyy-MM-dd'T'HH:mm:ss");
		if(initialArgs.containsKey("sendInterval"))
			_sendInterval = Integer.parseInt(initialArgs.get("sendInterval"));
		// Opens the gzip file and advances past every event at or before the start time.
		initReader();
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
	private boolean initReader(){
		oeeSourceFilePath = _genPara.get("inputFile");
		try {
			// The input must be gzip compressed. Otherwise GZIPInputStream throws, the error is
			// logged and br stays null.
			InputStream fileStream = new FileInputStream(oeeSourceFilePath);
			InputStream gzipStream = new GZIPInputStream(fileStream);
			Reader decoder = new InputStreamReader(gzipStream, "UTF-8");
			br = new BufferedReader(decoder);
		} catch (Exception e) {
			_portal.logError("AsciiEventProcessor exception in input file = "
					+ oeeSourceFilePath + " Exception: " + e);
			return false;
		}
		_portal.logVerbose("Ascii events input file opened: "
				+ oeeSourceFilePath);

		// On the first pass _pendingEventMs is 0, so a line is always read. The loop stops at the
		// first event strictly after the start and leaves it in _eventFileLine. startTime is
		// required, because the comparison unboxes _startTimeMs.
		do{// initialize the event time/line pump
			if (_pendingEventMs > _startTimeMs)
				return true;
		}while (getNextEvent());	
		return false;
	}
	/**	
	 * gets the next event line from the file and stores in _eventFileLine
	 * also loads the time of that event in _pendingEventMs
	 * @return false if there are no more events
	 */
	private boolean getNextEvent(){
		String line = null;
		try {
			if ((line = br.readLine()) == null)
				return false;
		} catch (Exception e) {
			_portal.logError("AsciiEventProcessor:getNextEvent: line="
					+ eventFileLineNum + "; Exception = " + e);
			return false;

		}
		// The line count is used only to locate read errors in the log.
		eventFileLineNum++;// record how many lines were processed before
		_nextEvent = _trans.convertToEvent(line, _genPara.get("cellId"));
		if (_nextEvent == null) return getNextEvent();	// a line that is no event is skipped
		_pendingEventMs = _nextEvent.getEventTimeMs();
		_eventFileLine = line;
		return true;
	}
	/**
	 * creates the event timer task with the given hold-off time
	 * @param offset hold-off time in milliseconds
	 */
	public void startTimer(long offset){
		// The virtual clock starts when the timer starts. Time spent between construction and this
		// call is not counted.
		setStartTime(_startTimeMs);
		_timer = new Timer();
		if(_sendInterval == 0)
			_timer.scheduleAtFixedRate(new GetEventTask(), offset, _timeStep);
		else
			_timer.scheduleAtFixedRate(new SendNextEvent(), offset, _sendInterval);
	}
	/**
	 * cancels the timer and closes the portal
	 */
	public void shutdown(){
		if (_closing)
			return;
		_closing = true;
		if (_timer != null){
			_timer.cancel();
			_timer.purge();
		}
		_controller.watcherFinished(this);  //send Watcher finished
		_portal.close();
		try { if (br != null) br.close(); } catch (Exception e) { }
	}
	/**
	 * method defining the timer task needed for TimerTask base class
	 */
	private class GetEventTask extends TimerTask {

		@Override
		public void run() {
			if (_virtualTime != 0){
				// For example, 5 s of real time at scale 200 gives the offset plus 1,000,000 ms.
				_virtualTime = _virtualTimeOffset +
						(System.currentTimeMillis()-_systemTimeRef)* _timeScale;
				if(_stopVirtualTime != 0 && _virtualTime > _stopVirtualTime){
					_portal.log(" event generation completed due to max time limit. count = " + _eventCount);
					shutdown(); //stop timer in case was started
					return;
				}
			}
			// Two-stage pump. A due line waits in _pendingFileLine until sendProfile accepts it.
			// While a line is held, no later line moves forward, so order is kept.
			if(_pendingFileLine != null) {
				if (!_portal.sendProfile(_pendingFileLine))
					return; // retry the pending line on the next run
				_pendingFileLine = null;
				_eventCount++;
				// A maxEvents of 0 means no limit. Only accepted sends are counted.
				if(_maxEvents != 0 && _eventCount != 0 && _eventCount >= _maxEvents){
					_portal.log(" event generation completed due to max event limit. count = " + _eventCount);
					shutdown(); //stop timer in case was started
					return;
				}
			}
			// A new line is read only after the current one has been handed off.
			if(_eventFileLine == null)
				_atEnd = !getNextEvent();
			if(_atEnd){
				_portal.log(" event generation completed due to end of file. count = " + _eventCount);
				shutdown(); //stop timer after no more events
				return;
			}
			// A line is due when its time is at or before the virtual time.
			if(_pendingEventMs <= _virtualTime){
				_pendingFileLine = _eventFileLine;
				_eventFileLine = null;
			}

		}

	}
	//timer task sending one event per interval
	private class SendNextEvent extends TimerTask {

		@Override
		public void run() {
			// Each run sends the line left in _eventFileLine (by initReader at first), or reads a
			// new one.
			if(_eventFileLine == null && !getNextEvent()){
				_portal.log(" event generation completed due to end of file. count = " + _eventCount);
				shutdown();
				return;
			}
			_portal.sendProfile(_eventFileLine);
			_eventFileLine = null;
		}

	}

}
