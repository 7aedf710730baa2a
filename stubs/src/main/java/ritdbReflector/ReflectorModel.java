// Stand-in for the missing framework, written from the project's calls: a model that translates equipment logs, compares them with the previous log and archives them.
package ritdbReflector;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rtalk.models.BaseModel;
import rtalk.models.ModelInterface;
import rtalk.portal.RtalkAppPortal;
import rtalk.sm.SmArray;
import rtalk.sm.SmCborBuffer;
import rtalk.sm.SmCodec;
import rtalk.sm.SystemMessage;
import rtalk.util.GuruObject;
import rtalk.util.GuruUtilities;

/**
 * Startup keys, read when built: translate (translator class), archive (archiver class, default
 * ArchiverDefault), monitor (the api of the logs), eventGen (a CompareInterface), test. Each log
 * (the first byte string of a message of the monitor api) is written to a scratch SQLite file,
 * translated by a new translator, compared with the tester's newest earlier log in the guru when
 * eventGen is given (its events go out with api events), and archived with its keys.
 */
public class ReflectorModel extends BaseModel implements ModelInterface
{
	public boolean _logTimes = false;

	private final HashMap<String, String> _args;
	private final String _translate;
	private final String _archive;
	private final String _monitor;
	private final String _eventGen;
	private HashMap<String, String> _guruKeys = new HashMap<>();

	public ReflectorModel(RtalkAppPortal portal, SystemMessage sm, HashMap<String, String> initialArgs)
	{
		_portal = portal;
		_args = new HashMap<>(initialArgs);
		_translate = initialArgs.get("translate");
		_archive = initialArgs.get("archive");
		_monitor = initialArgs.get("monitor");
		_eventGen = initialArgs.get("eventGen");
	}

	public HashMap<String, String> getArgs()
	{
		return _args;
	}

	/** extra guru keys for the next logs */
	public void setGuruKeys(HashMap<String, String> guruKeys)
	{
		_guruKeys = guruKeys;
	}

	@Override
	public void modelReceiveSmFromCell(SystemMessage sm)
	{
		if(_monitor != null && _monitor.equals(sm.getApi())) updateAndArchive(sm, new HashMap<>(_guruKeys));
	}

	/** the same path with test=true, filling the given keys */
	public void updateAndArchiveTest(SystemMessage sm, HashMap<String, String> guruKeys)
	{
		String test = _args.put("test", "true");
		try
		{
			updateAndArchive(sm, guruKeys);
		}
		finally
		{
			_args.put("test", test);
		}
	}

	private void updateAndArchive(SystemMessage sm, HashMap<String, String> guruKeys)
	{
		File scratch = null;
		long start = System.nanoTime();
		try
		{
			byte[] log = null;
			for(Object item : SmCodec.items(sm.getPayload())) if(log == null && item instanceof byte[]) log = (byte[])item;
			if(log == null) throw new IllegalArgumentException("no equipment log in message " + sm.getApi());
			scratch = GuruObject.generateTmpFile("reflector", ".ritdb");
			Files.write(scratch.toPath(), log);
			SmCborBuffer events = new SmCborBuffer();
			try(Connection conn = DriverManager.getConnection("jdbc:sqlite:" + scratch.getAbsolutePath()))
			{
				TranslatorInterface translator = (TranslatorInterface)Class.forName(_translate).getDeclaredConstructor().newInstance();
				_portal.logVerbose("translating " + translator.getUUID(conn, this));
				translator.translate(conn, this);
				translator.updateGuruKeys(guruKeys);
				if(_logTimes) System.out.println("translated " + (System.nanoTime() - start) * 1e-6 + " mS");
				if(_eventGen != null) compare(conn, guruKeys, events);
			}
			if(!SmCodec.items(events).isEmpty())
			{
				SystemMessage out = new SystemMessage(_portal._channel, "events", null, null);
				out.setTopicExtension(sm.getTopicExtension());
				out._payload = events;
				modelSendSmToCell(out);
			}
			ArchiverDefault archiver = _archive == null ? new ArchiverDefault() : (ArchiverDefault)Class.forName(_archive).getDeclaredConstructor().newInstance();
			archiver.archive(_portal, guruKeys, Files.readAllBytes(scratch.toPath()));
			if(_logTimes) System.out.println("archived " + (System.nanoTime() - start) * 1e-6 + " mS");
		}
		catch(Exception e)
		{
			_portal.logError(e);
		}
		finally
		{
			if(scratch != null) scratch.delete();
		}
	}

	/** compares the log with the tester's newest earlier log in the guru */
	private void compare(Connection conn, HashMap<String, String> guruKeys, SmCborBuffer events) throws Exception
	{
		Object generator = Class.forName(_eventGen).getDeclaredConstructor().newInstance();
		if(!(generator instanceof CompareInterface)) return;
		CompareInterface comparer = (CompareInterface)generator;
		HashMap<String, SmArray> found = GuruUtilities.guruKeyValues(comparer.getReferenceQuery(guruKeys), new ArrayList<>(List.of("objPath")), "ri.sys.StartTimeUTC", _portal);
		if(found == null || found.isEmpty()) return;
		List<String> paths = found.get("objPath").toList();
		comparer.compare(conn, new File(paths.get(paths.size() - 1)), guruKeys, events, this);
	}

	@Override
	public void modelSendSmToCell(SystemMessage sm)
	{
		_portal.sendSmToCell(sm);
	}

	@Override
	public void modelInit() {}

	@Override
	public void modelSendSmToCellSync(SystemMessage sm) {}

	@Override
	public void modelUpdate(ModelInterface oldModel) {}

	@Override
	public void modelClose() {}

	@Override
	public void modelExtendPing(SmCborBuffer reply) {}

	@Override
	public void modelHandleAdminSet(SystemMessage sm, HashMap<String, String> setCmds) {}

	@Override
	public String getVersion()
	{
		return "standin";
	}
}
