package ti;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.net.Socket;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;

import rtalk.guru.Guru;
import rtalk.portal.RtalkAppPortal;
import rtalk.sm.SystemMessage;

/**
 * Test helper: a private mosquitto on a free port for the whole run (rtalk.broker points every
 * portal at it), and a listener that collects every message on the broker.
 */
public class TestCell extends RtalkAppPortal
{
	private static Process _broker;
	private final LinkedBlockingQueue<SystemMessage> _seen = new LinkedBlockingQueue<>();

	public static synchronized void startBroker() throws Exception
	{
		if(_broker != null) return;
		int port;
		try(ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		File conf = File.createTempFile("mosquitto", ".conf");
		conf.deleteOnExit();
		Files.writeString(conf.toPath(), Files.readString(Path.of("stubs/mosquitto.conf")).replace("listener 1883", "listener " + port));
		_broker = new ProcessBuilder("mosquitto", "-c", conf.getPath()).redirectErrorStream(true)
				.redirectOutput(new File(System.getProperty("java.io.tmpdir"), "test-mosquitto.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> _broker.destroy()));
		for(int i = 0; ; i++)
		{
			try(Socket s = new Socket("127.0.0.1", port)) { break; }
			catch(Exception e) { if(i > 100) throw e; Thread.sleep(100); }
		}
		System.setProperty("rtalk.broker", "tcp://127.0.0.1:" + port);
	}

	public TestCell() throws Exception
	{
		startBroker();
		HashMap<String, String> args = new HashMap<>();
		args.put("nodeName", "testCell");
		createConnection(args);
		getConnection().subscribeBasic("#", 2);
	}

	/** a guru stand-in that stores under dir/guru */
	public static Guru guru(Path dir) throws Exception
	{
		HashMap<String, String> args = new HashMap<>();
		args.put("guruHome", dir.resolve("guru").toString());
		return new Guru(args);
	}

	/** the first column of the first row of the query, or null */
	public static String value(Connection c, String sql) throws Exception
	{
		try(Statement statement = c.createStatement(); ResultSet rs = statement.executeQuery(sql))
		{
			return rs.next() ? rs.getString(1) : null;
		}
	}

	public interface Action
	{
		void run() throws Exception;
	}

	/** what the action prints on standard output */
	public static String printed(Action action) throws Exception
	{
		return captured(action, System.out, System::setOut);
	}

	/** what the action prints on standard error */
	public static String errors(Action action) throws Exception
	{
		return captured(action, System.err, System::setErr);
	}

	private static String captured(Action action, PrintStream stream, Consumer<PrintStream> set) throws Exception
	{
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		set.accept(new PrintStream(printed, true));
		try
		{
			action.run();
		}
		finally
		{
			set.accept(stream);
		}
		return printed.toString();
	}

	@Override
	public void passSmToApp(SystemMessage sm)
	{
		_seen.add(sm);
	}

	/** the next message that matches, or null after the wait */
	public SystemMessage next(Predicate<SystemMessage> match, long seconds) throws InterruptedException
	{
		long end = System.currentTimeMillis() + seconds * 1000;
		for(long left; (left = end - System.currentTimeMillis()) > 0;)
		{
			SystemMessage sm = _seen.poll(left, TimeUnit.MILLISECONDS);
			if(sm != null && match.test(sm)) return sm;
		}
		return null;
	}

	public SystemMessage next(String api, long seconds) throws InterruptedException
	{
		return next(sm -> api.equals(sm.getApi()), seconds);
	}
}
