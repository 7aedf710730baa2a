/*
 * Connects to a cell network as a portal on a fixed channel, answers "action" messages from that
 * network, and offers synchronous and asynchronous send helpers to an outside caller. Incoming
 * messages enter through passSmToApp, which dispatches on the name of the first omap. The actions
 * are turning an uploaded narrow database into by-tester and by-board views plus a wide table,
 * saving received data frames, running queries, and inserting events. _lastReply holds the most
 * recent reply or incoming message; it is shared by the send methods and the readLastReply
 * readers, so a read only reflects whatever arrived last. The constructors resolve the file
 * directories before opening the connection, and generated files are written under _fromRtalkDir.
 */
package ti.ritdbAnalysis.boardChurn;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import rlinda.MakeQuery;
import rlinda.RlindaParseException;

import rtalk.analysis.RtalkDataFrame;
import rtalk.portal.RtalkAppPortal;
import rtalk.ritdb.RITdbUtilities;
import rtalk.sm.RiriUtilities;
import rtalk.sm.SmArray;
import rtalk.sm.SmCborBuffer;
import rtalk.sm.SmOmap;
import rtalk.sm.SystemMessage;
import rtalk.util.GuruObject;
import rtalk.util.GuruUtilities;

public class RinterfacePortal extends RtalkAppPortal
{
	
	/**
	 * Directory for outbound files; after setupDirectories it is never null and may be the same
	 * object as _fromRtalkDir.
	 */
	private File _toRtalkDir;
	/**
	 * Directory that receives saved data frames, read files, the temporary narrow database, the
	 * wide copy and the view databases.
	 */
	private File _fromRtalkDir;
	/**
	 * Latest reply or incoming message on this channel; sync sends clear it first, so a missing
	 * reply leaves it null rather than stale.
	 */
	private SystemMessage _lastReply;
	/**
	 * Numbers default names for received data frames; incrementAndGet gives 1 on the first call,
	 * so names start at rtdfReceived_1.
	 */
	private AtomicInteger _rtdfCount = new AtomicInteger(0);

	public RinterfacePortal(SystemMessage sm, HashMap<String, String> map)	
	{
		// Directories are set before the connection is created, and the node name is assigned
		// between initConnection and createConnection so it is in place when the connection opens.
		super();
		_args = map;
		_channel = "spotfire";
		setupDirectories(map);

		initConnection(map);
		_connection._nodeName = "spotfire";
		createConnection(null);
	}
	/** called from outside like main
	 * @param args		normal java args with - parameters
	 */
	public RinterfacePortal(String args)	
	{
		super();
		// Splits on runs of whitespace, so "-home  /h -topic x" becomes four tokens for parseArgs.
		HashMap<String, String> startupArgs = parseArgs(args.split("\\s+"));
		_args = startupArgs;
		setupDirectories(_args);
		_channel = "extAnalPortal";
		
		initConnection(_args);
		_connection._nodeName = "extAnalPortal";
		createConnection(null);
	}
	/* (non-Javadoc)
	 * @see rtalk.portal.RtalkAppPortal#passSmToApp(rtalk.sm.SystemMessage)
	 */
	@Override
	public void passSmToApp(SystemMessage sm)
	{
		// Messages for other channels are dropped before _lastReply is touched.
		if( ! myChannel(sm.getChannel())) return;

		_lastReply = sm;
		// The name checks below are independent ifs, but each compares the same name, so at most
		// one branch runs.
		if( sm.getApi().equals("action") )
		{
			SmOmap mdata = sm.nextOmap();
			if( mdata.getName().equals("convertToWide"))
			{
				// The payload is read in order: the omap first, then the bytes of the narrow
				// database.
				createWideTables(mdata, sm.nextBytes());
				
				// Export runs only after the wide tables exist, because generateOracle copies the
				// files that createWideTables writes; either a startup argument or a message key
				// named "oracle" enables it.
				if(_args.containsKey("oracle") || mdata.containsKey("oracle"))
				{
					generateOracle(mdata);
				}
			}
			if( mdata.getName().equals("saveRtDF"))
			{
				String name = "rtdfReceived_" + _rtdfCount.incrementAndGet();
				
				if( mdata.containsKey("name"))
				{
					name = new File((String)mdata.get("name")).getName();	// kept inside _fromRtalkDir
				}
				// The payload carries the metadata bytes and then the sqlite bytes, in that order.
				// Both files share one base name, so a name of "a/b/run7" yields run7.metadata and
				// run7.sqlite.
				File metaFile = new File(_fromRtalkDir.getAbsolutePath() + File.separator + name + ".metadata");
				GuruUtilities.saveFile(metaFile, sm.nextBytes());
				
				File saveFile = new File(_fromRtalkDir.getAbsolutePath() + File.separator + name + ".sqlite");
				GuruUtilities.saveFile(saveFile, sm.nextBytes());
			}
			// These two handlers build and send their own reply messages.
			if( mdata.getName().equals("query")) parseQueryCommand(sm, mdata);
			if( mdata.getName().equals("insertEvent"))parseInsertEventCommand(sm,mdata);
		}
	}
	/**for spotFire
	 * @param topic 	usually backwards cell name
	 * @param msg		as a RIRI string
	 * @return	as a Riri string
	 */
	public String sendRiriGetRiriSync(String topic, String msg)	
	{
		_lastReply = null;
		SystemMessage sm =	SystemMessage.fromRiriString(topic, msg, _channel);
		SystemMessage reply  = sendSyncSmToCell(sm, null);

		_lastReply = reply;
		if(_lastReply == null) return null;
		// The whole reply payload is converted back to RIRI text, not just its first item.
		return RiriUtilities.cborAsRiriString(_lastReply._payload);
	}
	/**sync version
	 * @param topic 	usually backwards cell name
	 * @param msg		as a RIRI string
	 * @return		what ever is in _lastReply as an array of strings, just data
	 */
	public String[] sendRiriGetArraySync(String topic, String msg)	
	{
		_lastReply = null;
		SystemMessage sm =	SystemMessage.fromRiriString(topic, msg, _channel);
		SystemMessage reply  = sendSyncSmToCell(sm, null);

		_lastReply = reply;

		if(_lastReply == null) return null;
		// An error reply prints its next item and returns null, the same result as no reply at
		// all.
		if( _lastReply.isError()) 
		{
System.out.println(_lastReply.printNextCbor());
			return null;
		}

		return readLastReplyAsStringArray();
	}
	/**
	 * Sends a topic-only message whose payload is replaced by the caller's buffer, and returns the
	 * reply payload, or null when no reply arrives.
	 */
	public SmCborBuffer sendCborSync(String topic, SmCborBuffer msg)	
	{
		_lastReply = null;
		SystemMessage sm =	SystemMessage.fromRiriString(topic, null, _channel);
		sm._payload = msg;
		SystemMessage reply  = sendSyncSmToCell(sm, null);

		_lastReply = reply;
		if(_lastReply == null) return null;
		return _lastReply._payload;
	}
	/**
	 * @param topic to send to via remote
	 * @param msg	riri as a string to send to remote
	 * @param fileName	file name to write data to
	 * @return	status text of the read
	 */
	public String guruReadSync(String topic, String msg,String fileName)
	{
		SystemMessage sm =	SystemMessage.fromRiriString(topic, msg, _channel);
		SystemMessage reply  = sendSyncSmToCell(sm, sm.getMessageId());

		// Returns status text instead of throwing. On success the reply's next bytes item is
		// written to fileName under _fromRtalkDir; _lastReply is not changed here.
		if(reply == null || reply.isError()) return "file read error ";
		
		File f = new File(_fromRtalkDir.getAbsolutePath() + File.separator + fileName);
		GuruUtilities.saveFile(f, reply.nextBytes());
		return "file read";
	}
	public boolean sendRiriAsync(String topic, String msg)	
	{
		_lastReply = null;
		// Returns the send result; any reply arrives later through passSmToApp, which stores it in
		// _lastReply.
		return sendSmToCell(SystemMessage.fromRiriString(topic, msg, _channel));
	}
	public boolean sendCborAsync(String topic, SmCborBuffer msg)	
	{
		_lastReply = null;
		SystemMessage sm =	SystemMessage.fromRiriString(topic, null, _channel);
		sm._payload = msg;
		return sendSmToCell(sm);
	}
	public SystemMessage readLastReply()	{return _lastReply;}
	public SmCborBuffer readLastReplyAsCbor()	
	{
		return _lastReply._payload;
	}
	public String readLastReplyAsString()	
	{
		if(_lastReply == null) return "";
		SmCborBuffer buffer = _lastReply._payload;
		// Rewinding makes repeated calls produce the same text from the start of the payload.
		buffer.rewind();
		Object item = buffer.getObject();
		StringBuffer text = new StringBuffer();
		boolean handled = false;
		// Loops until getObject yields null; each pass consumes exactly one item.
		while(item != null)
		{
			if( item.getClass() == SmOmap.class)
			{
				((SmOmap)item).printToBuffer(text, 50, 2);
				// item now holds the next object. The handled flag keeps that new item from being
				// tested by the later branches in the same pass, which would skip an item or call
				// getClass on a null.
				item = buffer.getObject();
				handled = true;
			}
			if( ! handled && item.getClass() == SmArray.class)
			{
				((SmArray)item).printToBuffer(text, 50, 2);
				item = buffer.getObject();
				handled = true;
			}
			if( ! handled && item.getClass() == byte[].class)
			{
				// byte data is skipped
				item = buffer.getObject();
				handled = true;
			}
			if( ! handled)
			{
				text.append(item.toString());
				item = buffer.getObject();
			}
			// Reset for the next item.
			handled = false;
		}

		return text.toString();
	}
	/**reads the first item of the payload in _lastReply
	 * @return 	an array of strings of the information in payload
	 */
	public String[] readLastReplyAsStringArray()	
	{
		// Only the first payload item is converted; later items are ignored, and an empty payload
		// gives null.
		if(_lastReply == null) return null;
		SmCborBuffer buffer = _lastReply._payload;
		buffer.rewind();
		ArrayList<String> rtn = new ArrayList<>();

		if(buffer.atEnd()) return null;
		String type = buffer.type();

		if(type.equals("String")) rtn.add(buffer.getString());
		if(type.equals("Bytes")) rtn.add(buffer.getByteArray().toString());
		if(type.equals("Integer")) rtn.add(Long.toString(buffer.getLong()));
		if(type.equals("Float")) rtn.add(Double.toString(buffer.getDouble()));
		if(type.equals("Array")) rtn.addAll(buffer.getArray().toList());
		if(type.equals("Boolean")) rtn.add(Boolean.toString(buffer.getBoolean()));
		if(type.equals("Omap"))
		{
			SmOmap omap = buffer.getOmap();
			// An omap is flattened to the "d3" marker, then its name, then alternating keys and
			// values. For example, an omap "cfg" holding a=1 gives ["d3","cfg","a","1"].
			rtn.add("d3");	//for spot Fire
			rtn.add(omap.getName());
			HashMap<String, String> text = omap.toMap();	// numbers, maps and arrays as text
			omap.forEach((k, v) -> {
				rtn.add(k);
				rtn.add(text.get(k));
			});
		}

		// A first item of any type not listed above yields an empty array.
		if(type.equals("Null")) rtn.add("");
		return rtn.toArray(new String[0]);
	}
	/**
	 * An existing directory path is used as given; otherwise the name is resolved under "home", so
	 * toRtalk="in" with home=/h gives /h/in. If neither key is present, both fields share
	 * home/toFromRtalk. If only one is present, the other points to the same directory. mkdir
	 * creates only the last level and its result is ignored.
	 */
	private void setupDirectories(HashMap<String, String> map)	
	{
		RITdbUtilities.sqliteConnected();
		if(map.containsKey("toRtalk"))
		{
			File tmp = new File(map.get("toRtalk"));
			if(tmp.isDirectory())
			{
				_toRtalkDir = tmp;
				_toRtalkDir.mkdir();
			}
			else
			{
				_toRtalkDir = new File(map.get("home") + File.separator + map.get("toRtalk"));
				_toRtalkDir.mkdir();
			}
		}
		if(map.containsKey("fromRtalk"))
		{
			File tmp = new File(map.get("fromRtalk"));
			if(tmp.isDirectory())
			{
				_fromRtalkDir = tmp;
				_fromRtalkDir.mkdir();
			}
			else
			{
				_fromRtalkDir = new File(map.get("home") + File.separator + map.get("fromRtalk"));
				_fromRtalkDir.mkdir();
			}
		}
		if(_fromRtalkDir == null && _toRtalkDir == null)
		{
			_fromRtalkDir = new File(map.get("home") + File.separator + "toFromRtalk");
			_fromRtalkDir.mkdir();
			_toRtalkDir = _fromRtalkDir;
		}
		else
		{
			if(_fromRtalkDir == null) _fromRtalkDir = _toRtalkDir;
			if(_toRtalkDir == null) _toRtalkDir = _fromRtalkDir;
		}
	}
	/**
	 * Loads the uploaded bytes into a temporary narrow database while collecting slot change and
	 * slot end history. It then builds the by-tester and by-board view databases from the combined
	 * history, and finally writes a wide copy of the narrow database.
	 */
	private void createWideTables(SmOmap metadata, byte[] db)
	{
		ArrayList<SlotInfo> slotChangeHistory = new ArrayList<>();
		ArrayList<SlotInfo> slotEndHistory = new ArrayList<>();
		
		//create database names
		String tableName = metadata.get("facility") + "_" + metadata.get("platform") + "_";
		// Names come from facility and platform, so facility F1 and platform P2 give
		// F1_P2_BoardChurnByTester.sqlite. Startup arguments can replace either name.
		String byTesterFile = tableName + "BoardChurnByTester.sqlite";
		String byBoardFile = tableName + "BoardChurnByBoard.sqlite";
		if(_args.containsKey("byTesterDb")) byTesterFile = _args.get("byTesterDb"); 
		if(_args.containsKey("byBoardDb")) byBoardFile = _args.get("byBoardDb");
		
		try
		{
			// The tmpNarrow file is reused by narrowToWide below and copied by generateOracle as
			// the NARROW table, so those paths must keep this name.
			LoadEquipChangeDb ldDb = new LoadEquipChangeDb(new File(_fromRtalkDir.getAbsolutePath() + File.separator + tableName + "tmpNarrow"));
			ldDb.loadDb(this, db, slotChangeHistory, slotEndHistory);
		}
		catch (Exception e)
		{
			System.err.println("CreateViewsFromEquipChgDb: error loading Initial EquipChangeDb: " + e);
			e.printStackTrace();
			// A load failure aborts before any view or wide table is written.
			return;
		}
System.out.println("CreateViewsFromEquipChgDb: slotChangeHistory size = " + slotChangeHistory.size());

		// End entries are appended after all change entries, and both view builders receive that
		// combined list.
		for (int i = 0; i < slotEndHistory.size(); i++)
		{
			slotChangeHistory.add(slotEndHistory.get(i));
		}
		
		// Call CreateByTesterView
		File byTesterViewDbName = new File(_fromRtalkDir.getAbsolutePath() + File.separator + byTesterFile);
		File byBoardViewDbName = new File(_fromRtalkDir.getAbsolutePath() + File.separator + byBoardFile);
		
		CreateByTesterView byTester = new CreateByTesterView();
		byTester.createView(byTesterViewDbName, slotChangeHistory, this);
		
		CreateByBoardView byBoard = new CreateByBoardView();
		byBoard.createView(byBoardViewDbName, slotChangeHistory, this);
		
		DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
		System.out.println(dtf.format(LocalDateTime.now()));
		
		// Runs after both views are built, copying tmpNarrow to newWide and adding the wide table
		// there.
		narrowToWide(					//also save the wide data frame
		new File(
				_fromRtalkDir.getAbsolutePath() + File.separator + tableName + "tmpNarrow"), 
		new File(
				_fromRtalkDir.getAbsolutePath() + File.separator + tableName + "newWide")
			);
	}

	/**copies a narrow database into a data frame workspace and converts it to wide
	 * @param in
	 * @param metadata
	 */
	public void narrowToRtDF(File in, SmOmap metadata)
	{
		HashMap<String, String> args = new HashMap<>();
		// The data frame is created with an empty argument map; the narrow file is copied into its
		// table "narrow" and pivoted into "slotInit" over the listed columns.
		RtalkDataFrame workspace = new RtalkDataFrame(this, args);
		
		RITdbUtilities.copyFileToRITdb(workspace.getConnection(), in, "narrow", true);
		String[] cols = new String[] {
			"ENTITY_TYPE" , "EndTimeUtc" , "eventName" , "curEqLogInfoEid" , "curBdOrigEqLogInfoEid" , "slotUniqueId" , "testerId" , "slotState" , "slotNumber" , "changeFlag" , "sourceFlag" , "destinationFlag" , "resourceId" , "boardId" , "boardType" , "boardSerialNum" , "boardPartNum" , "boardPcbRev" , "boardAssemblyRev" , "slotUpdDttmUtc" , "timeInSlot" , "slotEndBdInsertDate" , "pgmLoadMarker" , "facilityId" , "platform" , "testPassName" , "cellId" , "jobName" , "testPgm" , "productId" , "lotId" , "runStartDttmUtc" , "osVersion" , "uspVersion" , "sector" , "prevEqLogInfoEid" , "prevBdOrigEqLogInfoEid" , "origSlotEid"
		};
		RITdbUtilities.ritdbToWide(workspace.getConnection(), "narrow", "slotInit", Arrays.asList(cols));
	}
	/**copies the narrow database to out and fills a wide table in it from the narrow data
	 * @param in
	 * @param out
	 */
	public void narrowToWide(File in, File out)
	{
		String wide = "wide";

		RITdbUtilities.sqliteConnected();
		long t0 = System.nanoTime();
		// Works on a copy, so the input narrow file is left unchanged and the wide table is added
		// to out.
		GuruUtilities.copyFile(in, out);

		Connection workspace = RITdbUtilities.openDb(out, this);
		
		String[] cols = new String[] {
				"ENTITY_TYPE" , "EndTimeUtc" , "eventName" , "curEqLogInfoEid" , "curBdOrigEqLogInfoEid" , "slotUniqueId" , "testerId" , "slotState" , "slotNumber" , "changeFlag" , "sourceFlag" , "destinationFlag" , "resourceId" , "boardId" , "boardType" , "boardSerialNum" , "boardPartNum" , "boardPcbRev" , "boardAssemblyRev" , "slotUpdDttmUtc" , "timeInSlot" , "slotEndBdInsertDate" , "pgmLoadMarker" , "facilityId" , "platform" , "testPassName" , "cellId" , "jobName" , "testPgm" , "productId" , "lotId" , "runStartDttmUtc" , "osVersion" , "uspVersion" , "sector" , "prevEqLogInfoEid" , "prevBdOrigEqLogInfoEid" , "origSlotEid"
			};
		List<String> colList = Arrays.asList(cols);
		RITdbUtilities.createTable(workspace, wide, false, colList);
		RITdbUtilities.createEntityIndex(workspace);
		MakeQuery query = new MakeQuery();
		// The query reads table "ritdb1" with the same column list, and its result columns must
		// follow cols order because the insert below binds them by position.
		RITdbUtilities.narrowToWide(query, "ritdb1", null, colList);
		try
		{
			String getSql = query.toSql();
			ResultSet results = RITdbUtilities.executeSqlQuery(workspace, getSql);
			PreparedStatement prep = RITdbUtilities.getPrepInsert(workspace,  wide, cols.length);
			while( results.next() )
			{
				for(int i = 1; i <= cols.length; i++)
				{
					String tmp = results.getString(i);
					// SQL nulls are stored as empty strings.
					if(tmp == null)	prep.setString(i, ""); 
					else prep.setString(i,  tmp);
				}
				prep.addBatch();
			}
			// All rows go to the database in one batch.
			prep.executeBatch();
			prep.close();
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}
		try
		{
			workspace.close();
		}
		catch (SQLException e)
		{
		}
// Nanoseconds scaled by 1e-6 print milliseconds, so 2.5e9 ns prints 2500.0.
System.out.println("generated generic wide table " + 1.e-6 * (System.nanoTime() - t0));
	}

	/**
	 * Writes a watermark event to the destination database, then copies the by-tester, by-board
	 * and narrow tables to it under names prefixed with facility and platform.
	 */
	private void generateOracle(SmOmap metadata)
	{
		DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
System.out.println("generating Oracle tables " + dtf.format(LocalDateTime.now()));

		GenerateOracleTables gen = new GenerateOracleTables(this);
		HashMap<String, String> options = new HashMap<>();
		// Every copy gets "close"="src"; a timeout is added only when the message supplies one.
		options.put("close", "src");
		if(metadata.containsKey("timeout"))
		{
			options.put("timeout", (String) metadata.get("timeout"));
		}
		//add version & event
		Connection dst = null;
		String tableName = metadata.get("facility") + "_" + metadata.get("platform") + "_";
		try
		{
			HashMap<String, String> args = metadata.toMap();
			// The message must carry a "driver" key; if it is absent the exception is caught below
			// and logged as a connection failure.
			if(args.get("driver").equals("sqlite"))	gen._dstType = "sqlite";
			else gen._dstType = "oracle";

			dst = RITdbUtilities.openDatabase(args, this);
			if(dst != null)
			{
				HashMap<String, String> event = new HashMap<>();
				event.put("EVENT_CLASS", "WATERMARK");
				event.put("EVENT_ACTIVITY", "snapshot");
				event.put("EVENT_ACTION", "create");
				event.put("EVENT_STATE", "end");
				event.put("EVENT_TIME_DTTM_UTC", GuruUtilities.getDateForGuruSecs(GuruUtilities.guruTime()));
				gen.insertEvent(dst,  event,  this);
				
				// These source paths must match the naming, including the startup overrides, used
				// in createWideTables.
				gen.copyTable("main", gen.connectSqlite(_fromRtalkDir.getAbsolutePath() + File.separator + (_args.containsKey("byTesterDb") ? _args.get("byTesterDb") : tableName + "BoardChurnByTester.sqlite")), tableName + "BYTESTER", dst, null, null, options);
				gen.copyTable("main", gen.connectSqlite(_fromRtalkDir.getAbsolutePath() + File.separator + (_args.containsKey("byBoardDb") ? _args.get("byBoardDb") : tableName + "BoardChurnByBoard.sqlite")), tableName + "BYBOARD", dst, null, null, options);
				gen.copyTable("ritdb1", gen.connectSqlite(_fromRtalkDir.getAbsolutePath() + File.separator + tableName + "tmpNarrow"), tableName + "NARROW", dst, null, null, options);
			}
		}
		catch ( Exception e)
		{
			logError("Remote database not connected");
			e.printStackTrace();
		}
		finally
		{

			// dst is closed whether or not the copies succeed.
			if (dst != null)
			{
				try
				{
					System.out.println("disconnecting Oracle");
					dst.close();
				System.out.println("disconnected from Oracle " + dtf.format(LocalDateTime.now()));
				}
				catch (SQLException e)
				{
					e.printStackTrace();
				}
			}
		}
System.out.println("finished generating Oracle tables");
	}
	
	/**
	 * Takes SQL either from a parsed "rLinda" omap or from the "sql" option; a parse failure is
	 * logged and leaves sql null.
	 */
	private void parseQueryCommand(SystemMessage sm, SmOmap omap)
	{
		HashMap<String, String> options = omap.toMap();
			
		String sql = null;
		if( options.containsKey("rLinda"))
		{
			try
			{
				MakeQuery query = MakeQuery.parse((SmOmap) omap.get("rLinda"));
				sql = query.toSql();
			}
			catch (RlindaParseException e1)
			{
				logError(e1.getMessage());
				e1.printStackTrace();
			}
		}
		else sql = options.get("sql");

		SystemMessage reply;
		// A sync request is answered on the sync reply; for an async request, a null response
		// means nothing is run or sent.
		if(sm.isSync())
		{
			reply = sm.syncReplyFrom(_channel, "sync");
		}
		else 
		{
			reply = createAsyncResponse(sm, omap, null);
			if(reply == null) return;
			reply._payload.end();
		}
		Connection connection = null;
		try
		{
			connection = RITdbUtilities.openDatabase(options, this);
	
			if(connection != null) 
			{
				// Query results are written straight into the reply payload.
				RITdbUtilities.insertResultsOfQuery(connection, sql, reply.getPayload(), this);
			}
			else
			{
				reply.setError("query failure sql= " + sql);
			}
		}
		catch ( Exception e)
		{
			logError(e);
			// Failures are reported in the reply rather than thrown, and the reply is still sent.
			reply.setError("query failure " + e + " sql= " + sql);
		}
		finally
		{

			if (connection != null)
			{
				try
				{
					connection.close();
				}
				catch (SQLException e)
				{
				}
			}
		}
		sendSmToCell(reply);
	
	}
	/**
	 * Inserts one row per name/value pair of the "event" omap into the table named by the "table"
	 * option, then replies as parseQueryCommand does.
	 */
	private void parseInsertEventCommand(SystemMessage sm, SmOmap omap)
	{
		HashMap<String, String> event = ((SmOmap)omap.get("event")).toMap();
		HashMap<String, String> options = omap.toMap();
		SystemMessage reply;
		if(sm.isSync())
		{
			reply = sm.syncReplyFrom(_channel, "sync");
		}
		else 
		{
			reply = createAsyncResponse(sm, omap, null);
			if(reply == null) return;
			reply._payload.end();
		}
		Connection connection = null;
		try
		{
			connection = RITdbUtilities.openDatabase(options, this);
			PreparedStatement insert;
			String sql = "insert into " + options.get("table") + " (sequence, entityID, indexID, name, value) ";
			if(connection != null) 
			{
				insert = RITdbUtilities.getInsert(connection, sql, 5);
				// Every row of one event shares this sequence, the same entity id and index 0;
				// milliseconds times 1000 means 1000 ms gives 1000000.
				insert.setLong(1, (System.currentTimeMillis() * 1000l));
				insert.setLong(2, getNextEid());
				insert.setLong(3, 0l);
				// one row per event name/value pair
				event.forEach( (k,  v) -> {
				    try
					{
						insert.setString(4, k);
						insert.setString(5, v);
						insert.addBatch();
					}
					catch (Exception e1)
					{}
				});
				insert.executeBatch();
				
			}
			else
			{
				reply.setError("insert event failure ");
			}
		}
		catch ( Exception e)
		{
			logError(e);
			reply.setError("insert event failure " + e);
		}
		finally
		{

			if (connection != null)
			{
				try
				{
					connection.close();
				}
				catch (SQLException e)
				{
				}
			}
		}
		sendSmToCell(reply);
	
	}	
	/**
	 * @param args		normal java args with - parameters
	 */
	public static void main(String[] args)
	{
		// Marks the run as standalone and creates the temporary directory before the portal
		// starts, optionally sends one startup message from "topic" and "msg", then hands control
		// to monitorInput.
		HashMap<String, String> startupMap = RtalkAppPortal.parseArgs(args);
		startupMap.put("standalone",  "true");
		GuruObject.createTmpDirectory(startupMap);

		RinterfacePortal _client = new RinterfacePortal(null, startupMap);
		if( startupMap.containsKey("topic") ) _client.sendRiriAsync(startupMap.get("topic"), startupMap.get("msg"));
		
		_client.monitorInput();
	}
}
