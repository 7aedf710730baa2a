// Stand-in for the missing framework, written from the project's calls: helpers for SQLite RITdb files and other databases.
package rtalk.ritdb;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;

import rlinda.MakeQuery;
import rlinda.Pivot;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import rtalk.portal.RtalkAppPortal;
import rtalk.portal.RtalkAppPortalInterface;
import rtalk.sm.SmArray;
import rtalk.sm.SmCborBuffer;
import rtalk.sm.SmCodec;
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
		try(PreparedStatement insert = conn.prepareStatement(RITdbContainer.INSERT))
		{
			for(RitdbRow row : event._rows)
				RITdbContainer.insertRow(insert, event._sequence == 0 ? null : row._sequence, row._entityId, row._indexId, row._name, row._value, null);
		}
		catch(SQLException e)
		{
			System.err.println("ERROR cannot insert event: " + e);
		}
	}

	/**
	 * keys driver, connect, user, password: driver sqlite (or none) opens the file named by
	 * connect; any other driver loads its JDBC class (oracle: oracle.jdbc.driver.OracleDriver) and
	 * connects to the JDBC URL connect
	 */
	public static Connection openDatabase(HashMap<String, String> args, RtalkAppPortal portal) throws Exception
	{
		String driver = args.get("driver");
		if(driver == null || driver.equals("sqlite")) return openDb(new File(args.get("connect")), portal);
		Class.forName(driver.equals("oracle") ? "oracle.jdbc.driver.OracleDriver" : driver);
		if(args.get("user") == null) return DriverManager.getConnection(args.get("connect"));
		return DriverManager.getConnection(args.get("connect"), args.get("user"), args.get("password"));
	}

	private static String identifier(String name)
	{
		return '"' + name.replace("\"", "\"\"") + '"';
	}

	/** copies table ritdb1 of the file into table of the connection; replace drops an existing table first */
	public static void copyFileToRITdb(Connection conn, File file, String table, boolean replace)
	{
		try(Statement statement = conn.createStatement(); PreparedStatement attach = conn.prepareStatement("attach database ? as copySource"))
		{
			attach.setString(1, file.getAbsolutePath());
			attach.execute();
			if(replace) statement.executeUpdate("drop table if exists " + identifier(table));
			statement.executeUpdate("create table " + identifier(table) + " as select * from copySource.ritdb1");
			statement.execute("detach database copySource");
		}
		catch(SQLException e)
		{
			System.err.println("ERROR cannot copy " + file + ": " + e);
		}
	}

	/** creates table name with one row per entity of the narrow table, one column per name */
	public static void ritdbToWide(Connection conn, String table, String name, List<String> columns)
	{
		MakeQuery query = new MakeQuery();
		narrowToWide(query, table, null, columns);
		try(Statement statement = conn.createStatement())
		{
			statement.executeUpdate("drop table if exists " + identifier(name));
			statement.executeUpdate("create table " + identifier(name) + " as " + query.toSql());
		}
		catch(Exception e)
		{
			System.err.println("ERROR cannot make wide table " + name + ": " + e);
		}
	}

	/** a table of exactly the columns; replace drops an existing one first */
	public static void createTable(Connection conn, String table, boolean replace, List<String> columns)
	{
		StringBuilder sql = new StringBuilder("create table if not exists ").append(identifier(table)).append(" (");
		for(int i = 0; i < columns.size(); i++) sql.append(i == 0 ? "" : ", ").append(identifier(columns.get(i)));
		try(Statement statement = conn.createStatement())
		{
			if(replace) statement.executeUpdate("drop table if exists " + identifier(table));
			statement.executeUpdate(sql.append(")").toString());
		}
		catch(SQLException e)
		{
			System.err.println("ERROR cannot create " + table + ": " + e);
		}
	}

	public static void createEntityIndex(Connection conn)
	{
		executeSql(conn, "create index if not exists ritdb1_entity on ritdb1 (entityID)");
	}

	/** fills the query so that it gives one row per entity of table, the columns in list order (where is not used) */
	public static void narrowToWide(MakeQuery query, String table, String where, List<String> columns)
	{
		Pivot.fill(query, table, columns);
	}

	/** insert into table values (?, ...) with n parameters */
	public static PreparedStatement getPrepInsert(Connection conn, String table, int n) throws SQLException
	{
		return getInsert(conn, "insert into " + table + " ", n);
	}

	/** the insert prefix (naming the columns) followed by values (?, ...) with n parameters */
	public static PreparedStatement getInsert(Connection conn, String insertPrefix, int n) throws SQLException
	{
		return conn.prepareStatement(insertPrefix + "values (" + "?,".repeat(n - 1) + "?)");
	}

	/** appends the result to the payload: an array of the column names, then an array per row */
	public static void insertResultsOfQuery(Connection conn, String sql, SmCborBuffer buffer, RtalkAppPortal portal) throws Exception
	{
		try(Statement statement = conn.createStatement(); ResultSet rs = statement.executeQuery(sql))
		{
			int n = rs.getMetaData().getColumnCount();
			SmArray names = new SmArray();
			for(int i = 1; i <= n; i++) SmCodec.add(names, rs.getMetaData().getColumnLabel(i));
			SmCodec.items(buffer).add(names);
			while(rs.next())
			{
				SmArray row = new SmArray();
				for(int i = 1; i <= n; i++) SmCodec.add(row, RITdbContainer.valueOf(rs.getObject(i)));
				SmCodec.items(buffer).add(row);
			}
		}
	}

	public static ArrayList<String> getColumnNames(Connection conn, String table)
	{
		ArrayList<String> names = new ArrayList<>();
		try(Statement statement = conn.createStatement(); ResultSet rs = statement.executeQuery("select * from " + identifier(table) + " where 1 = 0"))
		{
			for(int i = 1; i <= rs.getMetaData().getColumnCount(); i++) names.add(rs.getMetaData().getColumnName(i));
		}
		catch(SQLException e)
		{
			System.err.println("ERROR no table " + table + ": " + e);
		}
		return names;
	}
}
