// Stand-in for the missing framework, written from the project's calls: helpers for SQLite RITdb files and other databases.
package rtalk.ritdb;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import rtalk.portal.RtalkAppPortalInterface;
import rtalk.util.RtalkLoggerInterface;

public class RITdbUtilities
{
	/** loads the SQLite JDBC driver */
	public static void sqliteConnected()
	{
		try
		{
			Class.forName("org.sqlite.JDBC");
		}
		catch(ClassNotFoundException e)
		{
			throw new IllegalStateException("no SQLite JDBC driver", e);
		}
	}

	/** opens or creates a SQLite file; null on failure (reported to the logger when there is one) */
	public static Connection openDb(File file, RtalkLoggerInterface logger)
	{
		sqliteConnected();
		try
		{
			return DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
		}
		catch(Exception e)
		{
			if(logger != null) logger.logError(e);
			return null;
		}
	}

	/** the table names, lower case */
	public static Collection<String> getTableNames(Connection conn) throws SQLException
	{
		ArrayList<String> names = new ArrayList<>();
		try(ResultSet rs = conn.getMetaData().getTables(null, null, "%", null))
		{
			while(rs.next()) names.add(rs.getString("TABLE_NAME").toLowerCase());
		}
		return names;
	}

	/** the next ritdb1 rows get sequences just above startMicros */
	public static void setStartSequence(long startMicros, Connection conn, RtalkAppPortalInterface portal) throws SQLException
	{
		try(Statement statement = conn.createStatement())
		{
			statement.executeUpdate("delete from sqlite_sequence where name = 'ritdb1'");
		}
		try(PreparedStatement insert = conn.prepareStatement("insert into sqlite_sequence (name, seq) values ('ritdb1', ?)"))
		{
			insert.setLong(1, startMicros);
			insert.executeUpdate();
		}
	}

	/** stores the map as one entity with ENTITY_TYPE METADATA */
	public static void insertMetadata(Connection conn, HashMap<String, String> metadata)
	{
		try(PreparedStatement insert = conn.prepareStatement("insert into ritdb1 (entityID, indexID, name, value) values ((select coalesce(max(entityID), 0) + ? from ritdb1), 0, ?, ?)"))
		{
			insert.setLong(1, 1);
			insert.setString(2, "ENTITY_TYPE");
			insert.setString(3, "METADATA");
			insert.executeUpdate();
			for(String key : metadata.keySet())
			{
				insert.setLong(1, 0);
				insert.setString(2, key);
				insert.setString(3, metadata.get(key));
				insert.executeUpdate();
			}
		}
		catch(SQLException e)
		{
			System.err.println("ERROR cannot insert metadata: " + e);
		}
	}

	/** the rows of the newest METADATA entity */
	public static HashMap<String, String> getMetadata(Connection conn)
	{
		HashMap<String, String> metadata = new HashMap<>();
		String sql = "select name, value from ritdb1 where name != 'ENTITY_TYPE' and entityID = "
				+ "(select max(entityID) from ritdb1 where name = 'ENTITY_TYPE' and value = 'METADATA')";
		try(Statement statement = conn.createStatement(); ResultSet rs = statement.executeQuery(sql))
		{
			while(rs.next()) metadata.put(rs.getString(1), rs.getString(2));
		}
		catch(SQLException e)
		{
			System.err.println("ERROR cannot read metadata: " + e);
		}
		return metadata;
	}

	/** the first column of the first row, or null */
	public static String getStringValForQuery(Connection conn, String sql) throws SQLException
	{
		try(Statement statement = conn.createStatement(); ResultSet rs = statement.executeQuery(sql))
		{
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** the first column of the first row, or null (also on an error) */
	public static Long getLongValForQuery(Connection conn, String sql)
	{
		try(Statement statement = conn.createStatement(); ResultSet rs = statement.executeQuery(sql))
		{
			if(!rs.next()) return null;
			long value = rs.getLong(1);
			return rs.wasNull() ? null : value;
		}
		catch(SQLException e)
		{
			return null;
		}
	}

	public static void executeSql(Connection conn, String sql)
	{
		try(Statement statement = conn.createStatement())
		{
			statement.execute(sql);
		}
		catch(SQLException e)
		{
			System.err.println("ERROR " + e + " in: " + sql);
		}
	}

	/** the result of a query; the caller closes rs.getStatement(); null on an error */
	public static ResultSet executeSqlQuery(Connection conn, String sql)
	{
		try
		{
			return conn.createStatement().executeQuery(sql);
		}
		catch(SQLException e)
		{
			System.err.println("ERROR " + e + " in: " + sql);
			return null;
		}
	}

	/** appends the event's rows to ritdb1; an event at sequence 0 takes the next free sequences */
	public static void insert(RitdbEvent event, Connection conn)
	{
		try(PreparedStatement insert = conn.prepareStatement("insert into ritdb1 (sequence, entityID, indexID, name, value, value2) values (?,?,?,?,?,?)"))
		{
			for(RitdbRow row : event._rows)
			{
				if(event._sequence == 0) insert.setNull(1, Types.INTEGER);
				else insert.setLong(1, row._sequence);
				insert.setLong(2, row._entityId);
				insert.setLong(3, row._indexId);
				insert.setString(4, row._name);
				insert.setObject(5, RITdbContainer.valueOf(row._value));
				insert.setString(6, null);
				insert.executeUpdate();
			}
		}
		catch(SQLException e)
		{
			System.err.println("ERROR cannot insert event: " + e);
		}
	}
}
