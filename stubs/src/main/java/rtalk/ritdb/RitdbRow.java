// Stand-in for the missing framework, written from the project's calls: one name/value row of a RITdb entity.
package rtalk.ritdb;

public class RitdbRow
{
	public long _sequence;
	public long _entityId;
	public long _indexId;
	public String _name;
	public Object _value;

	RitdbRow(long sequence, long entityId, long indexId, String name, Object value)
	{
		_sequence = sequence;
		_entityId = entityId;
		_indexId = indexId;
		_name = name;
		_value = value;
	}
}
