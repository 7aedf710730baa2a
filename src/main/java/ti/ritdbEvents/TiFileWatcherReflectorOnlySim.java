/*
 * Sends every .ritdb and .gz file of one directory to a TiTestwarePortal, half a second apart,
 * tagging each with an equipment message type. "home" defaults to the working directory and
 * "equipType" to "mix"; in mix mode the type is taken from the file path. When "standalone" is
 * "true", close() exits the JVM after sending, which is how main runs it.
 */
package ti.ritdbEvents;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;

import rtalk.portal.RtalkAppPortal;
import rtalk.sm.SystemMessage;
import rtalk.util.GuruUtilities;

import ti.watcherSim.TiEquipmentLogStreamGen;
import ti.watcherSim.TiOeeStreamGen;

public class TiFileWatcherReflectorOnlySim {
	
	private ArrayList<TiOeeStreamGen> _watchers = new ArrayList<TiOeeStreamGen>();
	private ArrayList<TiEquipmentLogStreamGen> _equipLogWatchers = new ArrayList<TiEquipmentLogStreamGen>();
	private HashMap<String,String> _args;
	
	public TiFileWatcherReflectorOnlySim(HashMap<String,String> args) throws InterruptedException  {
			
		_args = args;
		
		//Server Defaults
		if(!args.containsKey("home"))  {
			_args.put("home", System.getProperty("user.dir"));
		}
		System.out.println("arg home = " + _args.get("home"));

		
		if(!args.containsKey("equipType")) {
		//    Equipment Types set to mix unless specified otherwise
			_args.put("equipType", "mix");
		}
		System.out.println("arg equipType = " + _args.get("equipType"));
		
		startEquipWatchers(_args);
		
		// close() always runs here, but it only exits the JVM when "standalone" is "true".
		close();
	}
	
	/**
	 * Unlike the map constructor, this one closes only when "standalone" is "true", so an
	 * embedding caller keeps running.
	 */
	public TiFileWatcherReflectorOnlySim(SystemMessage sm, HashMap<String,String> map) throws InterruptedException {
		
		_args = map;	
		_args.putIfAbsent("home", System.getProperty("user.dir"));
		_args.putIfAbsent("equipType", "mix");
		
		startEquipWatchers(map);

		
		if(_args.containsKey("standalone")) {
			if(_args.get("standalone").equalsIgnoreCase("true")) close();
		}
	}
	
	public void close() {
		_watchers.forEach( (w) -> {w.shutdown();});
		if(_args.containsKey("standalone")) {
			if(_args.get("standalone").equalsIgnoreCase("true")) {
				System.exit(0);
			}
		}
	}
	
	private void startEquipWatchers(HashMap<String,String> args) throws InterruptedException {
			// Without "equipPath" no files are sent; "equipPath" is joined onto "home".
			if(args.containsKey("equipPath")) {
				File equipDir = new File(args.get("home") + File.separator +  args.get("equipPath"));
				System.out.println("equipPath = " + equipDir.getAbsolutePath());
			// A relative result is resolved to its real path. If that fails, the stack trace is
			// printed and the unresolved path is kept.
			if(!equipDir.isAbsolute()) {
				try {
					equipDir = Paths.get(args.get("home") + File.separator +  args.get("equipPath")).toRealPath().toFile();
					} catch (IOException e) {
						e.printStackTrace();
						}
			}  
			File[] list = equipDir.listFiles(new FilenameFilter() {
				@Override
			    public boolean accept(File dir, String name) {
					if(!name.toLowerCase().endsWith(".ritdb") && !name.toLowerCase().endsWith(".gz"))
						    return false;
					else
						return true;
			    }
			});
			// listFiles returns null when the path is not a readable directory. Both that case and
			// an empty listing return early, before any watcher timers start.
			int len = list == null ? 0 : list.length;
			if(len == 0) {
				return;
			}

			HashMap<String, String> portalArgs =  RtalkAppPortal.copyArgs(args);	
			TiTestwarePortal	portal = new TiTestwarePortal(portalArgs);
			
			for(File f : list) {
				String type;
				// Mix mode checks the uppercased full path, and later checks win: a path
				// containing both EAGLE and IFLEX becomes tiEquip_iflex, and one matching none
				// stays "log".
				if(args.get("equipType").equals("mix")) {
					type = "log";
					String currentFile = f.getAbsolutePath();
					if((currentFile.toUpperCase()).contains("EAGLE"))  {
						type = "tiEquip_eagle";
					}
					if((currentFile.toUpperCase()).contains("E364"))  {
						type = "tiEquip_eagle";
					}
					if((currentFile.toUpperCase()).contains("IFLEX"))  {
						type = "tiEquip_iflex";
					} 
				}else
    				type = args.get("equipType");
			
				String[] name = (f.getName()).split("\\.");
			
				if(name[name.length-1].equalsIgnoreCase("gz")) {
					portal.sendRITdbFile(type, GuruUtilities.getGzFile(f));
				} else {
					portal.sendRITdbFile(type, GuruUtilities.getFile(f));
				}
				// Pauses 500 ms after each file, so 20 files take at least 10 s.
				Thread.sleep(500);
			}	
		}
		// Each watcher's timer start is staggered by its index times 10.
		for(int i=0; i < _equipLogWatchers.size(); i++) {
			_equipLogWatchers.get(i).startTimer(i*10);
		}
	}

	public static void main(String[] args) throws InterruptedException {
		HashMap<String,String> startupArgs = RtalkAppPortal.parseArgs(args);
		startupArgs.put("standalone", "true");// terminates after loading and sending the files
		new TiFileWatcherReflectorOnlySim(startupArgs);
	}

}
