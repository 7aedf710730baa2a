// Stand-in for the missing framework, written from the project's calls: a portal's link to the cell's MQTT broker (Paho client).
package rtalk.portal;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.SocketFactory;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import rtalk.sm.SmCborBuffer;
import rtalk.sm.SmCodec;
import rtalk.sm.SystemMessage;

/**
 * Identity from the startup keys nodeName, cellId, domain, facility, tz; broker from the
 * system property rtalk.broker, else brokerIp, else tcp://127.0.0.1:1883. Subscribes +/name/#
 * for its node name and the portal's channel, and a reply channel of its own for sync requests.
 */
public class RtalkConnection implements MqttCallbackExtended
{
	private static final AtomicInteger CONNECTIONS = new AtomicInteger();

	public String _nodeName;
	public String _cellId;
	String _domain;
	public String _cellFacility;
	public String _cellTimeZone;

	final String _brokerUri;
	String _replyChannel;
	private final RtalkAppPortal _portal;
	private MqttClient _client;
	private final LinkedHashSet<String> _filters = new LinkedHashSet<>();
	final ConcurrentHashMap<String, CompletableFuture<SystemMessage>> _pending = new ConcurrentHashMap<>();

	RtalkConnection(RtalkAppPortal portal, HashMap<String, String> args)
	{
		_portal = portal;
		_nodeName = args.get("nodeName");
		_cellId = args.get("cellId");
		_domain = args.get("domain");
		_cellFacility = args.get("facility");
		_cellTimeZone = args.getOrDefault("tz", TimeZone.getDefault().getID());
		String broker = System.getProperty("rtalk.broker", args.get("brokerIp"));
		if(broker == null) broker = "tcp://127.0.0.1:1883";
		else if(!broker.contains("://")) broker = "tcp://" + broker + (broker.contains(":") ? "" : ":1883");
		_brokerUri = broker;
	}

	void connect()
	{
		String clientId = _nodeName + "-" + ProcessHandle.current().pid() + "-" + CONNECTIONS.incrementAndGet();
		_replyChannel = "reply-" + clientId;
		try
		{
			_client = new MqttClient(_brokerUri, clientId, new MemoryPersistence());
			MqttConnectOptions options = new MqttConnectOptions();
			options.setCleanSession(true);
			options.setAutomaticReconnect(true);
			options.setMaxInflight(1000);
			options.setSocketFactory(new NoDelaySocketFactory());
			_client.setCallback(this);
			_client.connect(options);
			if(_portal._channel != null) subscribeBasic("+/" + _portal._channel + "/#", 2);
			if(_nodeName != null) subscribeBasic("+/" + _nodeName + "/#", 2);
			subscribeBasic("+/" + _replyChannel + "/#", 2);
		}
		catch(Exception e)
		{
			_portal.logError("cannot connect to " + _brokerUri + ": " + e);
		}
	}

	boolean isConnected()
	{
		return _client != null && _client.isConnected();
	}

	/** subscribes a topic filter; "#" replaces every other filter, since it holds them all */
	public void subscribeBasic(String topicFilter, int qos)
	{
		try
		{
			if(topicFilter.equals("#"))
			{
				for(String filter : _filters) _client.unsubscribe(filter);
				_filters.clear();
			}
			else if(_filters.contains("#")) return;
			if(_filters.add(topicFilter)) _client.subscribe(topicFilter, qos);
		}
		catch(Exception e)
		{
			_portal.logError("cannot subscribe " + topicFilter + ": " + e);
		}
	}

	boolean publish(SystemMessage sm)
	{
		if(!isConnected()) return false;
		try
		{
			if(sm.getSource() == null) SmCodec.setSource(sm, _nodeName);
			MqttMessage message = new MqttMessage(SmCodec.encode(sm));
			message.setQos(SmCodec.qos(sm));
			_client.publish(sm.getTopic(), message);
			return true;
		}
		catch(Exception e)
		{
			_portal.logError("cannot send " + sm.getTopic() + ": " + e);
			return false;
		}
	}

	/** publishes a closed log map with api level on channel "log" */
	public void logBasic(SmCborBuffer buffer, String level)
	{
		SystemMessage sm = new SystemMessage("log", level, null, _nodeName);
		sm.setDomain(_domain);
		sm._payload = buffer;
		publish(sm);
	}

	void close()
	{
		try
		{
			if(_client != null)
			{
				if(_client.isConnected()) _client.disconnect();
				_client.close();
			}
		}
		catch(Exception e)
		{
			_portal.logError("close: " + e);
		}
	}

	@Override
	public void connectComplete(boolean reconnect, String serverURI)
	{
		if(!reconnect) return;
		try
		{
			for(String filter : _filters) _client.subscribe(filter, 2);
		}
		catch(Exception e)
		{
			_portal.logError("cannot subscribe again: " + e);
		}
	}

	@Override
	public void connectionLost(Throwable cause)
	{
		_portal.logError("connection lost: " + cause);
	}

	@Override
	public void messageArrived(String topic, MqttMessage message)
	{
		SystemMessage sm;
		try
		{
			sm = SmCodec.decode(message.getPayload());
		}
		catch(Exception e)
		{
			// not a message of this framework; an exception here would end the connection
			_portal.logError("unreadable message on " + topic + ": " + e);
			return;
		}
		CompletableFuture<SystemMessage> waiting = _replyChannel.equals(sm.getChannel()) ? _pending.remove(sm.getMessageId()) : null;
		if(waiting != null)
		{
			waiting.complete(sm);
			return;
		}
		_portal._exec.execute(() -> {
			try
			{
				_portal.passSmToApp(sm);
			}
			catch(Exception e)
			{
				_portal.logError(e);
			}
		});
	}

	/** sockets without Nagle's delay, so a sync request is not held back waiting for an ack */
	private static class NoDelaySocketFactory extends SocketFactory
	{
		private static Socket noDelay(Socket socket) throws IOException
		{
			socket.setTcpNoDelay(true);
			return socket;
		}

		@Override
		public Socket createSocket() throws IOException { return noDelay(new Socket()); }

		@Override
		public Socket createSocket(String host, int port) throws IOException { return noDelay(new Socket(host, port)); }

		@Override
		public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException { return noDelay(new Socket(host, port, local, localPort)); }

		@Override
		public Socket createSocket(InetAddress host, int port) throws IOException { return noDelay(new Socket(host, port)); }

		@Override
		public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException { return noDelay(new Socket(host, port, local, localPort)); }
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {}
}
