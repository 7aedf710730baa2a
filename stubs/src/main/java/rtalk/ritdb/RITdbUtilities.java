// Stand-in for the missing framework, written from the project's calls: helpers for SQLite RITdb files and other databases.
package rtalk.ritdb;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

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
}
