// Stand-in for the missing framework, written from the project's calls: one name/value row of a RITdb entity.
package rtalk.ritdb;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class RitdbRow
{
	long _sequence;
	public long _entityId;
	long _indexId;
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

	/** inserts the row with an insert of (sequence, entityID, indexID, name, value, value2) */
	public void insert(PreparedStatement statement)
	{
		try
		{
			RITdbContainer.insertRow(statement, _sequence, _entityId, _indexId, _name, _value, null);
		}
		catch(SQLException e)
		{
			throw new IllegalStateException("cannot insert " + _name, e);
		}
	}
}
