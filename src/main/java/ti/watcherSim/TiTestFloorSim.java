/*
 * Simulates a test floor by replaying log files from disk through stream generators, each paired
 * with its own TiTestwarePortal. One TiOeeStreamGen is built per .gz file under oeePath, and one
 * TiEquipmentLogStreamGen per cell named in files under equipPath. Each generator is started with
 * a timer delay that grows with its position in the list. Generators report back through the
 * synchronized finished callbacks, which decrement shared counters and call close once all three
 * reach zero. In standalone mode the constructor blocks reading console commands until "q" is
 * typed.
 */
package ti.watcherSim;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Scanner;

import rtalk.portal.RtalkAppPortal;
import rtalk.sm.SystemMessage;

import ti.ritdbEvents.TiTestwarePortal;

public class TiTestFloorSim {
	
	
	/**
	 * Generators that are running, kept so close can shut every one down.
	 */
	private ArrayList<TiOeeStreamGen> _watchers = new ArrayList<TiOeeStreamGen>();
	private ArrayList<TiEquipmentLogStreamGen> _equipLogWatchers = new ArrayList<TiEquipmentLogStreamGen>();
	private ArrayList<TiDatalogStreamGen> _datalogWatchers = new ArrayList<TiDatalogStreamGen>();
	/**
	 * Outstanding generator counts. Callbacks decrement them, and close runs when all three are
	 * zero.
	 */
	private int _numWatchers = 0;
	private int _numEquipWatchers = 0;
	private int _numDatalogWatchers = 0;
	private HashMap<String,String> _args = null;
	/**
	 * Caps how many OEE files are replayed. A value of 0 means no cap.
	 */
	private int _maxTesters=50;
	/**
	 * Sum of the _eventCount of finished OEE generators, printed by close.
	 */
	private int _totalEvents = 0;

	
	public TiTestFloorSim(HashMap<String,String> args) {
		//watches file system for new oee logs
		
		_args = args;
		// Writing into _args also writes into the caller's map, since both names refer to the same
		// object.
		if (!args.containsKey("home")) {
			_args.put("home", System.getProperty("user.dir"));
		}
		if ( args.containsKey("maxTesters")) {
			_maxTesters=Integer.parseInt(args.get("maxTesters"));
		}
		System.out.println("arg home = " + _args.get("home"));

		startWatchers(_args);  //file watchers
		startEquipWatchers(_args);
		// The comparison ignores case, so "TRUE" also blocks the constructor in the console loop.
		if ( _args.containsKey("standalone") && _args.get("standalone").equalsIgnoreCase("true")) {
			monitorInput();
		}
	}
	
	public TiTestFloorSim(SystemMessage sm, HashMap<String,String> map) {
		//starts watchers for equip and oee logs
		
		_args = map;
		// The map is used as given, with no default added for home.
		if ( map.containsKey("maxTesters")) {
			_maxTesters=Integer.parseInt(map.get("maxTesters"));
		}
		
		startWatchers(map);
		startEquipWatchers(map);
		if ( _args.containsKey("standalone") && _args.get("standalone").equalsIgnoreCase("true")) {
			monitorInput();
		}
	
	}
	
	protected void monitorInput(){
		Scanner in = new Scanner(System.in);
		boolean done = false;
		String cmd = null;
		while (!done) {
			System.out.print("type q to quit>");
			// If standard input ends, nextLine throws NoSuchElementException and the loop exits
			// without reaching close.
			cmd = in.nextLine();
			System.out.println("Cmd=" + cmd);
			if (cmd.equals("q")) {
				done = true;
			}
		}
		close();
		in.close();
		
	}
	public void close() {
		//signal all watchers to shutdown...
		System.out.println("Total Oee events watched " + _totalEvents);
		_watchers.forEach(w -> { w.shutdown(); });
		_datalogWatchers.forEach(w -> { w.shutdown(); });
		_equipLogWatchers.forEach(w -> { w.shutdown(); });
		// Only a standalone run ends the JVM. An embedding caller keeps running after its
		// generators are shut down.
		if ( _args.containsKey("standalone") && _args.get("standalone").equalsIgnoreCase("true")) {
			System.exit(0);
		}
	}
	
	private void startWatchers(HashMap<String,String> args) {
		if (args.containsKey("oeePath")) {
			File srcDir = new File(args.get("oeePath"));
			if ( !srcDir.isAbsolute()) {
				try {
					// toRealPath needs the path to exist. On IOException, srcDir keeps the
					// relative File, which resolves against the working directory.
					srcDir = Paths.get(args.get("home") + File.separator + args.get("oeePath")).toRealPath().toFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			System.out.println("oeePath = " + srcDir.getAbsolutePath());
			
			//look for all zipped log files in path...
			File[] list = srcDir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
			         return name.toLowerCase().endsWith(".gz");
				}
		      });
			// listFiles returns null when srcDir is not a readable directory, so null is counted
			// as zero files.
			System.out.println("total oee files found " + (list==null?0:list.length));
			int len = list==null?0:list.length;
			if ( len == 0) {
				return;
			}
			//create a W.S. for each and instantiate with a filename of each file
			if ( _maxTesters != 0 && len > _maxTesters ) {
				len = _maxTesters;
			}
			for( int i = 0; i < len; i++ ) {
				if ( !list[i].isHidden()) {
					//make portal
					HashMap<String,String> portalArgs = RtalkAppPortal.copyArgs(args);
					portalArgs.put("standalone", "false");
					portalArgs.put("inputDir", srcDir.getAbsolutePath());
					portalArgs.put("inputFile", list[i].getPath());
					//create testware injection item
					String sourceName = list[i].getName().split("-")[0].toUpperCase();
					portalArgs.put("nodeId",sourceName);
					portalArgs.put("nodeName", sourceName);
					portalArgs.put("cellId", sourceName);
					TiTestwarePortal tmpPortal = new TiTestwarePortal(portalArgs);
				    TiOeeStreamGen watcher = new TiOeeStreamGen(portalArgs,tmpPortal,this);
					_watchers.add(watcher);
					_numWatchers++;
				}				
			}
			System.out.println("watching oee for " + _numWatchers);
			// The first generator's portal is used just to log how many files were taken out of
			// those available.
			if ( !_watchers.isEmpty()) _watchers.get(0)._portal.log("starting watcher sim processing " + len + " of avail " + list.length);
			//start each 10 ms later
			for ( int i = 0; i < _watchers.size(); i++) {
				// The delay is the watcher's index times 10, so index 3 gets 30.
				_watchers.get(i).startTimer(i*10);
			}
		}
	}
		
	private void startEquipWatchers(HashMap<String,String> args) {
		if (args.containsKey("equipPath")) {
			File equipDir = new File(args.get("equipPath"));
			if ( !equipDir.isAbsolute()) {
				try {
					equipDir = Paths.get(args.get("home") + File.separator + args.get("equipPath")).toRealPath().toFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			System.out.println("equipPath = " + equipDir.getAbsolutePath());
			
			//TI_log_<type>_titl_<cell>_x_logtbmt_<desc>_yymmdd_hhmmss.ritdb
			File[] list = equipDir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
			         if ( name.toLowerCase().endsWith(".ritdb") ||
			        	  name.toLowerCase().endsWith(".gz") ) {
			        	 return true;
			         } else { 
			        	 return false;
			         }
				}
		      });
			
			// Unlike the OEE path, there is no cap here, and generators are made per cell, not per
			// file.
			int len = list==null?0:list.length;
			if ( len == 0) {
				return;
			}
			System.out.println("total equip files found " + list.length);
			HashSet<String> cells = new HashSet<String>();
			for (int i = 0; i < len; i++) {
				if ( !list[i].isHidden()) {
					// If the third "_" token is "titl", the fourth is the cell, so
					// "A_B_titl_C1_x.ritdb" gives "C1". Names with fewer than three tokens name no
					// cell and are skipped.
					String[] tmp = list[i].getName().split("_");
					if ( tmp.length < 3) continue;
					if ( tmp[2].equalsIgnoreCase("titl")) {
						cells.add(tmp[3]); // cell name should be portion of file name
					} else {
						// Without "titl", the third token is the cell, so "TI_log_C2_x.gz" gives
						// "C2".
						cells.add(tmp[2]);
					}
				}
			};
			String equipDirPath = equipDir.getAbsolutePath();
		    // The HashSet removes duplicates, so several files of one cell share a single
		    // generator, which gets the directory and cellId rather than a file name.
		    cells.forEach((cell) -> {
				HashMap<String,String> portalArgs = RtalkAppPortal.copyArgs(args);
				portalArgs.put("standalone", "false");
				portalArgs.put("equipDir", equipDirPath);
				portalArgs.put("nodeId",cell);
				portalArgs.put("nodeName", cell);
				portalArgs.put("cellId", cell);
				// counted first: a generator with nothing to send reports its end while it is built
				_numEquipWatchers++;
				_equipLogWatchers.add(new TiEquipmentLogStreamGen(portalArgs,new TiTestwarePortal(portalArgs),this));
		    });
		 }
		 // This runs even when equipPath is absent, and the loop then has nothing to start.
		 System.out.println("watching equip logs for " + _numEquipWatchers);
		 //start each 10 ms later
		 for ( int i = 0; i < _equipLogWatchers.size(); i++) {
			_equipLogWatchers.get(i).startTimer(i*10);
		 }
	}
	
	/**
	 * Looks for .stdf.gz files under dataPath and groups them by cell with the same token rule as
	 * the equipment logs. It builds equipment-log generators that are given the data directory
	 * under the equipDir key.
	 */
	private void startDatalogWatchers(HashMap<String,String> args) {
		if (args.containsKey("dataPath")) {
			File dataDir = new File(args.get("dataPath"));
			if ( !dataDir.isAbsolute()) {
				try {
					dataDir = 
 Paths.get(args.get("home") + File.separator + args.get("dataPath")).toRealPath().toFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			System.out.println("dataPath = " + dataDir.getAbsolutePath());
			
			//look for all compressed stdf datalogs in path
			File[] list = dataDir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					// The suffix test ignores case, so ".STDF.GZ" also matches.
					if ( name.toLowerCase().endsWith(".stdf.gz")) {
						return true;
					} else {
						return false;
					}
			         
				}
		      });
			
			int len = list==null?0:list.length;
			if ( len == 0) {
				return;
			}
			System.out.println("total datalog files found " + list.length);
			
			HashSet<String> cells = new HashSet<String>();
			for (int i = 0; i < len; i++) {
				if ( !list[i].isHidden()) {
					String[] tmp = list[i].getName().split("_");
					if ( tmp.length < 3) continue;
					if ( tmp[2].equalsIgnoreCase("titl")) {
						cells.add(tmp[3]); // cell name should be portion of file name
					} else {
						cells.add(tmp[2]);
					}
				}
			};
			String dataDirPath = dataDir.getAbsolutePath();
		    cells.forEach((cell) -> {
				HashMap<String,String> portalArgs = RtalkAppPortal.copyArgs(args);
				portalArgs.put("standalone", "false");
				portalArgs.put("equipDir", dataDirPath);
				portalArgs.put("nodeId",cell);
				portalArgs.put("nodeName", cell);
				portalArgs.put("cellId", cell);
				_equipLogWatchers.add(new TiEquipmentLogStreamGen(portalArgs,new TiTestwarePortal(portalArgs), this));
				_numEquipWatchers++;
		    });
		 }
		
		 
		 
		 //start each 10 ms later
		 for ( int i = 0; i < _datalogWatchers.size(); i++) {
			_datalogWatchers.get(i).startTimer(i*10);
		 }
	}
	


	/**
	 * Called by an OEE generator when it finishes. Synchronized so that finishes arriving together
	 * do not lose a decrement, and the all-zero test sees consistent counts.
	 */
	public synchronized void watcherFinished(TiOeeStreamGen watcher) {
		 _numWatchers--;
		 // The event total is added before the check, so close prints a count that includes this
		 // generator.
		 _totalEvents+=watcher._eventCount;
		 //when all oee watchers and equip watchers finished then we can close
		if ( _numEquipWatchers == 0 && _numWatchers == 0 && _numDatalogWatchers == 0 ) {
			close();
		}
	}
	/**
	 * The same countdown as watcherFinished, for equipment-log generators. It adds no events to
	 * the total.
	 */
	public synchronized void equiplogsFinished(TiEquipmentLogStreamGen watcher) {
		_numEquipWatchers--;
		//when all oee watchers and equip watchers finished then we can close
		if ( _numEquipWatchers == 0 && _numWatchers == 0 && _numDatalogWatchers == 0 ) {
			close();
		}
	}

	
	/**
	 * The same countdown for datalog generators, using _numDatalogWatchers.
	 */
	public synchronized void datalogsFinished(TiDatalogStreamGen watcher) {
		_numDatalogWatchers--;
		//when all oee watchers and equip watchers finished then we can close
		if ( _numEquipWatchers == 0 && _numWatchers == 0 && _numDatalogWatchers == 0 ) {
			close();
		}
	}
	
	
	public static void main(String[] args) {
		// The command-line arguments are turned into a key-to-value map by parseArgs.
		HashMap<String,String> startupArgs = RtalkAppPortal.parseArgs(args);
		// Forcing standalone makes the constructor wait for console input, and makes close exit
		// the JVM.
		startupArgs.put("standalone", "true");
		new TiTestFloorSim(startupArgs);
	}
}
