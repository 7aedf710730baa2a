// Stand-in for the missing framework, written from the project's calls: the base of every program that talks to the cell.
package rtalk.portal;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import rtalk.sm.SmCodec;
import rtalk.sm.SmOmap;
import rtalk.sm.SystemMessage;
import rtalk.util.RtalkLoggerInterface;

/**
 * Startup keys (key=value words): nodeName, cellId, domain, channel, facility, tz,
 * brokerIp, tmpDir, verbose. Incoming messages reach passSmToApp on the worker thread _exec.
 */
public abstract class RtalkAppPortal implements RtalkAppPortalInterface, RtalkLoggerInterface
{
	private static final AtomicLong SYNC_IDS = new AtomicLong();
	private static final AtomicLong EIDS = new AtomicLong(1000000L);

	public HashMap<String, String> _args;
	public String _channel;
	protected RtalkConnection _connection;
	protected final ExecutorService _exec = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "portal-worker");
		t.setDaemon(true);
		return t;
	});
	protected DateFormat _dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	public RtalkAppPortal() {}

	/** each word key=value (split at the first '='); a bare word maps to "true" */
	public static HashMap<String, String> parseArgs(String[] args)
	{
		HashMap<String, String> map = new HashMap<>();
		for(String arg : args)
		{
			int eq = arg.indexOf('=');
			if(eq < 0) map.put(arg, "true");
			else map.put(arg.substring(0, eq), arg.substring(eq + 1));
		}
		return map;
	}

	public static HashMap<String, String> copyArgs(HashMap<String, String> args)
	{
		return new HashMap<>(args);
	}

	/** creates the connection from the startup keys, without connecting */
	protected void initConnection(HashMap<String, String> args)
	{
		_args = args;
		if(args.containsKey("channel")) _channel = args.get("channel");
		_connection = new RtalkConnection(this, args);
	}

	/** connects; without initConnection before, a map first creates the connection from its keys */
	protected void createConnection(HashMap<String, String> args)
	{
		if(args != null && _connection == null) initConnection(args);
		_connection.connect();
	}

	public RtalkConnection getConnection()
	{
		return _connection;
	}

	public void close()
	{
		if(_connection != null) _connection.close();
	}

	/** serves until "q" on standard input, or until the process is stopped when input ends */
	protected void monitorInput()
	{
		try
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			String line;
			while((line = in.readLine()) != null)
			{
				if(line.trim().equals("q"))
				{
					close();
					System.exit(0);
				}
			}
			Thread.currentThread().join();
		}
		catch(Exception e)
		{
			logError(e);
		}
	}

	public boolean sendSmToCell(SystemMessage sm)
	{
		return _connection != null && _connection.publish(sm);
	}

	/** publishes with a reply address and waits up to 30 s for the reply; null if none came */
	protected SystemMessage sendSyncSmToCell(SystemMessage sm, String messageId)
	{
		if(_connection == null) return null;
		String id = messageId != null ? messageId : "sync-" + SYNC_IDS.incrementAndGet();
		sm.setMessageId(id);
		SmCodec.setReplyTo(sm, _connection._replyChannel);
		CompletableFuture<SystemMessage> reply = new CompletableFuture<>();
		_connection._pending.put(id, reply);
		try
		{
			if(_connection.publish(sm)) return reply.get(30, TimeUnit.SECONDS);
		}
		catch(Exception e)
		{
			logError("no reply to " + sm.getApi() + " from " + sm.getChannel());
		}
		finally
		{
			_connection._pending.remove(id);
		}
		return null;
	}

	/**
	 * a message with api "async" back to the request's source, from channel, whose payload starts
	 * with an open omap named like omap; null when the request names no source
	 */
	protected SystemMessage createAsyncResponse(SystemMessage request, SmOmap omap, String channel)
	{
		if(request.getSource() == null) return null;
		SystemMessage response = new SystemMessage(request.getSource(), "async", request.getMessageId(), channel);
		response.setDomain(request.getDomain());
		response.getPayload().startOmap(omap.getName());
		return response;
	}

	/** true if a message on this channel is for this portal */
	protected boolean myChannel(String channel)
	{
		return channel != null && (channel.equals(_channel) || channel.equals(getNodeName()));
	}

	public void log(String line)
	{
		System.out.println(line);
	}

	public void logError(String error)
	{
		System.err.println("ERROR " + error);
	}

	public void logError(Exception e)
	{
		e.printStackTrace();
	}

	public void logVerbose(String line)
	{
		if(_args != null && _args.containsKey("verbose")) System.out.println(line);
	}

	public long getNextEid()
	{
		return EIDS.getAndIncrement();
	}

	protected String getCellId()
	{
		return _connection._cellId;
	}

	protected String getNodeName()
	{
		return _connection._nodeName;
	}

	protected String getDomain()
	{
		return _connection._domain;
	}

	public String getFacility()
	{
		return _connection == null ? null : _connection._cellFacility;
	}

	public abstract void passSmToApp(SystemMessage sm);
}
