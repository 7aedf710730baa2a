// Stand-in for the missing framework, written from the project's calls: one message between a portal and the cell.
package rtalk.sm;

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

	public String getTopic()
	{
		StringBuilder topic = new StringBuilder(_domain == null ? "" : _domain);
		for(String level : new String[] {_channel, _source, _api}) topic.append('/').append(level == null ? "" : level);
		if(_topicExtension != null) for(String level : _topicExtension) topic.append('/').append(level);
		return topic.toString();
	}
}
