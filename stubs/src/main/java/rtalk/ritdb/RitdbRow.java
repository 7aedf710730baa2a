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
			statement.setLong(1, _sequence);
			statement.setLong(2, _entityId);
			statement.setLong(3, _indexId);
			statement.setString(4, _name);
			statement.setObject(5, RITdbContainer.valueOf(_value));
			statement.setString(6, null);
			statement.executeUpdate();
		}
		catch(SQLException e)
		{
			throw new IllegalStateException("cannot insert " + _name, e);
		}
	}
}
