// Stand-in for the missing framework, written from the project's calls: one message between a portal and the cell.
package rtalk.sm;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Travels on topic domain/channel/source/api/extension... (empty levels for null parts); the
 * header and the payload items go as CBOR (see SmCodec).
 */
public class SystemMessage
{
	String _channel;
	String _api;
	String _messageId;
	String _source;
	String _domain;
	String[] _topicExtension;
	int _qos = 1;
	String _replyTo;
	String _error;
	public SmCborBuffer _payload = new SmCborBuffer();

	public SystemMessage(String channel, String api, String messageId, String source)
	{
		_channel = channel;
		_api = api;
		_messageId = messageId;
		_source = source;
	}

	public SmCborBuffer getPayload() { return _payload; }

	public SmOmap nextOmap()
	{
		return (SmOmap)_payload.next();
	}

	public byte[] nextBytes()
	{
		return (byte[])_payload.next();
	}

	public String getChannel() { return _channel; }

	public String getApi() { return _api; }

	public String getMessageId() { return _messageId; }

	public String getSource() { return _source; }

	public String getDomain() { return _domain; }

	public String[] getTopicExtension() { return _topicExtension; }

	public void setChannel(String channel) { _channel = channel; }

	public void setApi(String api) { _api = api; }

	public void setMessageId(String messageId) { _messageId = messageId; }

	public void setDomain(String domain) { _domain = domain; }

	public void setQos(int qos) { _qos = qos; }

	public void setTopicExtension(String extension)
	{
		_topicExtension = extension == null ? null : extension.split("/");
	}

	public void setTopicExtension(String[] extension) { _topicExtension = extension; }

	/** appends the map to the payload, as the value of the key just put */
	public void add(HashMap<String, String> map)
	{
		SmOmap omap = new SmOmap();
		map.forEach(omap::put);
		_payload.append(omap);
	}

	/** marks a reply as failed */
	public void setError(String error)
	{
		_error = error;
	}

	public boolean isError()
	{
		return _error != null;
	}

	/** true for a request that wants a reply */
	public boolean isSync()
	{
		return _replyTo != null;
	}

	/** the reply to this request, sent from channel */
	public SystemMessage syncReplyFrom(String channel, String api)
	{
		SystemMessage reply = new SystemMessage(_replyTo, api, _messageId, channel);
		reply._domain = _domain;
		return reply;
	}

	/** the next payload item as RIRI text, with the error text of a failed reply first */
	public String printNextCbor()
	{
		StringBuilder text = new StringBuilder(_error == null ? "" : "error " + _error + " ");
		RiriUtilities.print(_payload.next(), text);
		return text.toString();
	}

	/**
	 * a message to topic "channel[/api[/extension...]]" from channel (the sender), with the
	 * payload given as RIRI text (null for none)
	 */
	public static SystemMessage fromRiriString(String topic, String riri, String channel)
	{
		String[] levels = topic == null ? new String[0] : topic.split("/");
		SystemMessage sm = new SystemMessage(levels.length > 0 ? levels[0] : null, levels.length > 1 ? levels[1] : null, null, channel);
		if(levels.length > 2) sm._topicExtension = Arrays.copyOfRange(levels, 2, levels.length);
		if(riri != null) sm._payload._items.addAll(RiriUtilities.parse(riri));
		return sm;
	}

	public String getTopic()
	{
		StringBuilder topic = new StringBuilder(_domain == null ? "" : _domain);
		for(String level : new String[] {_channel, _source, _api}) topic.append('/').append(level == null ? "" : level);
		if(_topicExtension != null) for(String level : _topicExtension) topic.append('/').append(level);
		return topic.toString();
	}
}
