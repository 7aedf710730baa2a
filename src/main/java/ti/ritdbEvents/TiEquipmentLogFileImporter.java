/*
 * Imports equipment log files (.ritdb or .gz) from a directory tree into one reflector model per
 * tester platform. The constructor connects to the cell, builds a ReflectorModel for each
 * translator, then walks the "src" tree. In each leaf directory, the name gives the facility and
 * platform, which choose the model, the message API and the cell time zone. Each file is then
 * loaded into one reused SystemMessage and handed to that model. One guru key map is shared by a
 * directory's files, and import counters build up until a ping reply reports and resets them.
 */
package ti.ritdbEvents;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.Connection;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import ritdbReflector.ReflectorModel;

import rtalk.portal.RtalkAppPortal;
import rtalk.ritdb.RITdbUtilities;
import rtalk.sm.SmCborBuffer;
import rtalk.sm.SystemMessage;
import rtalk.util.GuruObject;
import rtalk.util.GuruUtilities;

public class TiEquipmentLogFileImporter extends RtalkAppPortal {
	private Connection	 				_sqlConnection;
	
	/**
	 * Orders files by the fifth underscore-separated field of their names, compared as plain
	 * strings, so fields of different widths sort lexically ("9" after "10"). Names with fewer
	 * than five fields throw ArrayIndexOutOfBoundsException.
	 */
	class SortbyDate implements Comparator<File> { 
	    public int compare(File a, File b) 
	    { 
	        String[] as = a.getName().split("_"); 
	        String[] bs = b.getName().split("_"); 
	        
	        String ad = as[4];
	        String bd = bs[4];
	        
	        return ad.compareTo(bd); 
	    } 
	} 

	/**
	 * Like SortbyDate, but joins fields five through ten before comparing, so every name needs at
	 * least ten underscore-separated fields.
	 */
	class SortbyDate93K implements Comparator<File> { 
	    public int compare(File a, File b) 
	    { 
	        String[] as = a.getName().split("_"); 
	        String[] bs = b.getName().split("_"); 
	        
	        String ad = as[4] + as[5] + as[6] + as[7] + as[8] + as[9] ; 
	        String bd = bs[4] + bs[5] + bs[6] + bs[7] + bs[8] + bs[9] ; 
	        
	        return ad.compareTo(bd); 
	    } 
	} 

	/**
	 * Orders by the text after the last underscore; a name with no underscore is compared by its
	 * whole name.
	 */
	class SortbyDirDate implements Comparator<File> { 
	    public int compare(File a, File b) 
	    { 
	        String[] as = a.getName().split("_"); 
	        String[] bs = b.getName().split("_"); 
	        
	        String ad = as[as.length-1]; 
	        String bd = bs[bs.length-1]; 
	        
	        return ad.compareTo(bd); 
	    } 
	} 


	private String _targetGuru = "guru";
	private String _currentFile;
	
	/**
	 * One model per translator, keyed "iflex", "ets" and "93k"; filled by initReflectors and
	 * looked up once per directory by platform.
	 */
	private HashMap<String,ReflectorModel> _reflectors = new HashMap<String,ReflectorModel>();
	
	/**
	 * Totals for the non-test import path since the last ping; extendPingResponse reports them and
	 * sets them back to zero.
	 */
	private long _importTimeNs = 0;
	private long _importCount = 0;
	/**
	 * Set by the "logTimes" argument, or switched on for the last file of a directory under
	 * "speedTest"; nothing turns it off again.
	 */
	private boolean _logTimes = false;
	
	public TiEquipmentLogFileImporter(HashMap<String,String> args) {
		System.out.println("Equipment Log Importer version " + getVersion());
		
		_args = args;
		
		if(args.containsKey("archiveChannel")) {
			_targetGuru = args.get("archiveChannel");
		}
		
		if(args.containsKey("logTimes")) {
			_logTimes = true;
		}
		
		initConnection(args);
		_connection._nodeName = "tiEqLog";
		createConnection(null);
		
		initReflectors(args);
		
		// Any exception from the walk is printed and logged, and close() still runs afterwards.
		try {
			processFiles(args);
		} catch(Exception e) {
			e.printStackTrace();
			logError(e);
		}
		close();
	}
	
	private void initReflectors(HashMap<String,String> args) {
		// startupArgs is the same map object as args and _args, so the keys written here stay in
		// _args. Each ReflectorModel is built right after its "translate" and "monitor" values are
		// written, so the order of these puts matters; "test" is normalised to "true" or "false".
		HashMap<String,String> startupArgs = args;
		
		if(_args.containsKey("test") && _args.get("test").equals("true")) {
			startupArgs.put("test", "true");
		} else {
			startupArgs.put("test", "false");
		}
		
		startupArgs.put("model", "ritdbReflector.ReflectorModel");
		startupArgs.put("archive","ritdbReflector.ArchiverDefault");
		startupArgs.put("translate","ti.ritdbAnalysis.equipmentLogs.TranslateIntegraFLEX");
		startupArgs.put("monitor", "tiEquip_iflex");
		_reflectors.put("iflex", new ReflectorModel(this,null,startupArgs));
		
		startupArgs.put("translate","ti.ritdbAnalysis.equipmentLogs.TranslateETS364");
		startupArgs.put("monitor", "tiEquip_eagle");
		_reflectors.put("ets", new ReflectorModel(this,null,startupArgs));
		
		startupArgs.put("translate","ti.ritdbAnalysis.equipmentLogs.Translate93K");
		startupArgs.put("monitor", "tiEquip_93k");
		_reflectors.put("93k", new ReflectorModel(this,null,startupArgs));
		
	}

	private void processFiles(HashMap<String,String> args) throws Exception {
		RITdbUtilities.sqliteConnected();	// connected to RITDB extensions

		// A missing "src" argument makes new File(null) throw NullPointerException, which the
		// constructor's catch logs.
		File srcDir = new File(args.get("src")); 
		System.out.println("src " + srcDir.getAbsolutePath());
		
		processDirectory(srcDir);
		
		System.out.println("finished importing ");	

	}
	
	/**
	 * Recurses depth first. A directory that has any subdirectory only passes on to those
	 * subdirectories and its own files are ignored, so only leaf directories are imported; a path
	 * that is not a directory is skipped.
	 */
	private void processDirectory( File dir)
	{
		if(!dir.isDirectory()) {
			return;
		}
		
		File[] dirlist = dir.listFiles(new FilenameFilter() {
			@Override
		    public boolean accept(File dir, String name) {
				return (new File(dir.getAbsolutePath() + File.separator + name)).isDirectory();
		    }
		});

		if(dirlist.length != 0) {
			for(int i=0; i < dirlist.length ; i++)
			{
				processDirectory(dirlist[i]);
			}
		}
		else
		{
			// The extension match ignores case, so "X.GZ" passes too.
			File[] list = dir.listFiles(new FilenameFilter() {
				@Override
			    public boolean accept(File dir, String name) {
					if(!name.toLowerCase().endsWith(".ritdb") && !name.toLowerCase().endsWith(".gz")) {
						    return false;
					} else { 
						return true;
					}
				}
			});

			processFiles(dir, list);
		}
	}

	private void processFiles( File dir, File[] list) 
	{			
			System.out.println("processing " + dir.getAbsolutePath());
			
			// The leaf name must be facility_platform[_...]; for example "TITL_ets364_A" gives
			// facility "TITL" and platform "ETS364". A name without an underscore throws
			// ArrayIndexOutOfBoundsException.
			String[] dirArray = dir.getName().split("_");
			String facility = dirArray[0];
			String platform = dirArray[1].toUpperCase();
			Boolean nosort = true;
			int len = list.length;
			
			ReflectorModel model = null;

			// Reused for every file in this directory and handed to the model each time; only
			// ri.sys.ImportFile changes from file to file.
			HashMap<String,String> guruKeys = new HashMap<String,String>();
			guruKeys.put("ri.equip.TesterType",platform);
			
			// One message serves all files; its payload is cleared before each file is written
			// into it.
			SystemMessage toModel = new SystemMessage(null,null,null,null);
			
			// ETS88, ETS800 and ETS364 share the "ets" model and the tiEquip_eagle API. A platform
			// that matches no branch leaves model null, and the directory is skipped.
			if(platform.equals("ETS88")) {
				model = _reflectors.get("ets");
				toModel.setApi("tiEquip_eagle");
				if (!nosort) {Arrays.sort(list,new SortbyDate());}
			}
			if(platform.equals("ETS800")) {
				model = _reflectors.get("ets");
				toModel.setApi("tiEquip_eagle");
				if (!nosort) {Arrays.sort(list,new SortbyDate());}
			}
			if(platform.equals("ETS364")) {
				model = _reflectors.get("ets");
				toModel.setApi("tiEquip_eagle");
				if (!nosort) {Arrays.sort(list,new SortbyDate());}
			}

			if(platform.equals("INTEGRAFLEX")) {
				model = _reflectors.get("iflex");
				toModel.setApi("tiEquip_iflex");
				if (!nosort) {Arrays.sort(list,new SortbyDate());}
			}

			if(platform.equals("93K")) {
				model = _reflectors.get("93k");
				toModel.setApi("tiEquip_93k");
				if (!nosort) {Arrays.sort(list,new SortbyDate93K());}
			} 
			if(model == null) {
				System.err.println("no translator for platform " + platform + ", skipped " + dir.getAbsolutePath());
				return;
			}

			// For facilities not listed, _cellTimeZone keeps whatever an earlier directory set,
			// because the connection is shared by all directories.
			if(facility.equals("TITL")) {
				getConnection()._cellTimeZone = "Asia/Taipei";
			}
			
			if(facility.equals("CLARK-FT")) {
				getConnection()._cellTimeZone = "Asia/Manila";
			}
			
			if(facility.equals("TIPI")) {
				getConnection()._cellTimeZone = "Asia/Manila";
			}
			
			if(facility.equals("CLAB")) {
				getConnection()._cellTimeZone = "America/Chicago";
			}			

			// Test mode imports at most the first file of each directory.
			if(_args.containsKey("test") && _args.get("test").equals("true")) {
				len = Math.min(len, 1); 
			}
			
			System.out.println("importing " + len);
			
			guruKeys.put("ri.sys.ImporterVer", getVersion());
			guruKeys.put("ri.sys.Importer", "TiEquipmentLogFileImporter");
			guruKeys.put("ri.sys.Facility",facility);
			guruKeys.put("Facility",facility);

			long time = System.nanoTime();
			long start = System.nanoTime();
			long startTime = System.nanoTime();

			for(int i = 0; i < len; i++) 
			{	
				// Every 100 files a rate is printed: 100 files over the elapsed ns is
				// 1/(ns*1e-11). For example, 2e9 ns (2 s) gives 1/0.02 = 50 files/sec.
				if(i%100 == 0) {
					if(i != 0) { System.out.println("imported " + i + " files/sec = " + 1.0/((System.nanoTime() - time)* (1E-11))); }
					time = System.nanoTime();

				}
				
				// Under speedTest, timing output is switched on for the directory's last file,
				// both here and in the model.
				if(i == len-1 && _args.containsKey("speedTest")) {
					_logTimes = true;
					model._logTimes = true;
				}
				
				if(_logTimes) System.out.println("time since last import " + ((System.nanoTime() - startTime) * 1e-6) + " mS");
				startTime = System.nanoTime();
				
				_currentFile = list[i].getAbsolutePath();
				guruKeys.put("ri.sys.ImportFile", list[i].getName());
				
				if(_logTimes) System.out.println(_currentFile);
				toModel.getPayload().clear();

				// The text after the last dot decides whether the file is gz-decompressed,
				// ignoring case; anything else is read raw.
				String[] name = _currentFile.split("\\.");
				if(name[name.length-1].equalsIgnoreCase("gz"))
					toModel.getPayload().put(GuruUtilities.getGzFile(new File(_currentFile)));
				else
					toModel.getPayload().put(GuruUtilities.getFile(new File(_currentFile)));

				if(_logTimes) System.out.println("read and decompress input " + ((System.nanoTime() - startTime) * 1e-6) + " mS");
				
				model.setGuruKeys(guruKeys);
				
				// Test mode calls updateAndArchiveTest and prints the keys instead of taking the
				// normal receive path, and it does not add to the ping counters.
				if(_args.containsKey("test") && _args.get("test").equals("true")) {
						System.out.println("testing file " + (new File(_currentFile)).getName());
						Long transStart = System.nanoTime();
						model.updateAndArchiveTest(toModel,guruKeys);
						System.out.println("translation time (ms) = " + ((System.nanoTime() - transStart)/1e6));
						System.out.println("guru keys");
						guruKeys.forEach(
						        (k1, v) -> System.out.println(k1 + " -> " + v));
					}
					else {
						// A failing file is logged with its path, and the loop goes on to the next
						// file.
						try {
							model.modelReceiveSmFromCell(toModel);
						} catch(Exception e) { 
							System.out.println("Error importing file " + _currentFile);
							logError("Error importing file " + _currentFile);
							logError(e);
						}
					_importTimeNs= _importTimeNs + System.nanoTime() - startTime;
					_importCount++;
					if(_logTimes) {
						System.out.println("imported = " + ((System.nanoTime() - startTime) * 1e-6) + " mS");
					}
					// startTime is reset after each import, so the next "time since last import"
					// measures only the gap between files.
					startTime = System.nanoTime();
					
				}
			}
			System.out.println("finished importing " + len + " from " + dir.getAbsolutePath());
			// Average over the whole directory: 50 files in 10 s gives 1/(10/50) = 5 files/sec.
			// With no files, the division by zero gives Infinity, and 1/Infinity prints 0.0.
			System.out.println("files/sec = " + 1.0/(((System.nanoTime() - start) * (1e-9))/len));
			
			// Re-reads the last imported file and times 10 test translations of it. It then times
			// synchronous "reflect" round trips to guru/nodeAdmin, first at the default QoS and
			// then at QoS 0, each set after 1000 untimed sends. timeNs is fixed when each message
			// is built, not on every send.
			if(_args.containsKey("speedTest")) {
				System.out.println("starting speed test");
				model._logTimes=false;
				toModel.getPayload().clear();
				
				String[] name = _currentFile.split("\\.");
				if(name[name.length-1].equalsIgnoreCase("gz"))
					toModel.getPayload().put(GuruUtilities.getGzFile(new File(_currentFile)));
				else
					toModel.getPayload().put(GuruUtilities.getFile(new File(_currentFile)));
				
				for(int c = 0; c< 10; c++) {
					Long transStart = System.nanoTime();
					model.updateAndArchiveTest(toModel,guruKeys);
					System.out.println("translation speed test time (ms) = " + ((System.nanoTime() - transStart)/1e6));
				}
					
				SystemMessage sm = new SystemMessage("guru","nodeAdmin",null,null);
				sm.getPayload().startOmap("reflect");
				sm.getPayload().put("timeNs");
				sm.getPayload().put(System.nanoTime());
				sm.getPayload().end();
				
				for(int c = 0; c< 1000; c++) {
					sendSyncSmToCell(sm, null);
				}
				
				for(int c = 0; c< 10; c++) {
					Long transStart = System.nanoTime();
					sendSyncSmToCell(sm, null);
					System.out.println("sync msg round trip (us) = " + ((System.nanoTime() - transStart)/1e3));
				}
				
				sm = new SystemMessage("guru","nodeAdmin",null,null);
				sm.getPayload().startOmap("reflect");
				sm.getPayload().put("timeNs");
				sm.getPayload().put(System.nanoTime());
				sm.getPayload().end();
				sm.setQos(0);
				
				for(int c = 0; c< 1000; c++) {
					sendSyncSmToCell(sm, null);
				}
				
				for(int c = 0; c< 10; c++) {
					Long transStart = System.nanoTime();
					sendSyncSmToCell(sm, null);
					System.out.println("qos 0 sync msg round trip (us) = " + ((System.nanoTime() - transStart)/1e3));
				}
			}
			
			return;
	}
	
	@Override
	public void logError(String error) {
		// Appends the current file to the error text and, when connected, also sends a CBOR error
		// event through logBasic.
		super.logError(error + " file " + _currentFile);
		
		if(_connection == null) {
			System.err.println(error + " file " + _currentFile );
			return;
		}
		
		// build a system error message
		SmCborBuffer buffer = new SmCborBuffer();
		buffer.startOmap(null);
		buffer.put("EVENT_DATE",_dateFormat.format(new Date()));
		buffer.put("EVENT_TEXT",error);
		buffer.put("EVENT_SRC_ID", getNodeName());
		buffer.put("srcFile", _currentFile);
		// With more than three underscore fields, cellId is the fourth field up to its first
		// hyphen, lowercased ("a_b_c_T12-x_y.gz" gives "t12"); otherwise it is the first field,
		// lowercased.
		String[] tmp = (new File(_currentFile)).getName().split("_");
		if(tmp.length > 3) {
			buffer.put("cellId", tmp[3].split("-")[0].toLowerCase());
		} else {
			buffer.put("cellId", tmp[0].toLowerCase());

		}
		buffer.end();
		_connection.logBasic(buffer, "error");
	}

	/**
	 * extend the ping reply to return collected performance statistics
	 */
	public void extendPingResponse(SmCborBuffer reply) {
		// Counters are added as decimal strings, and reply.end() closes the map before the
		// zeroing, so each ping reports only the imports since the previous one.
		reply.put("importCount",Long.toString(_importCount));
		reply.put("importTimeNs",Long.toString(_importTimeNs));
		reply.end();
		
		// reset for next ping
		_importCount = 0;
		_importTimeNs = 0;
	}

	public void passSmToApp(SystemMessage msg) {
	}

	/**
	 * Fixed version string, printed at startup and stored under ri.sys.ImporterVer for every file.
	 */
	public String getVersion() {
		return "200516";
	}

	/**
	 * Prints the start time, prepares the temp directory and builds the importer, whose
	 * constructor does the whole import.
	 */
	public static void main(String[] args) {
		
		HashMap<String,String> startupArgs = RtalkAppPortal.parseArgs(args);
		GuruObject.createTmpDirectory(startupArgs);
		DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
		System.out.println(dtf.format(LocalDateTime.now()));
		
		new TiEquipmentLogFileImporter(startupArgs);
	}
}
