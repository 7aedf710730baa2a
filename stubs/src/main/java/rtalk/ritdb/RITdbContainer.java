// Stand-in for the missing framework, written from the project's calls: one SQLite RITdb file (table ritdb1).
package rtalk.ritdb;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.sqlite.SQLiteConfig;

import rtalk.portal.GuruLink;
import rtalk.portal.RtalkAppPortal;
import rtalk.portal.RtalkAppPortalInterface;
import rtalk.util.GuruObject;
import rtalk.util.GuruUtilities;
import rtalk.util.RtalkLoggerInterface;

/**
 * Fields are set between construction and openDb(). Without _srcFile a temporary file named
 * with _tmpPrefix is made in the tmp directory. Inserts between beginInsert and endInsert share
 * one transaction.
 */
public class RITdbContainer
{
	static final String INSERT = "insert into ritdb1 (sequence, entityID, indexID, name, value, value2) values (?,?,?,?,?,?)";
	static final String CREATE = "create table if not exists ritdb1 (sequence INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "entityID INTEGER, indexID INTEGER, name TEXT, value NONE, value2 TEXT)";

	public File _srcFile;
	public File _dbFile;
	public boolean _readOnly = false;
	public boolean _clearOnOpen = false;
	public boolean _guruViaFileCopy = false;
	public long _beginTime = 0;
	public long _endTime = 0;
	public String _tmpPrefix = "ritdb";
	public HashMap<String, String> _saveAttr = new HashMap<>();
	public PreparedStatement _prepStatement;

	private final Object _logger;
	private Connection _conn;
	private ResultSet _rs;
	/** null until getNextEvent first reads the query */
	private Boolean _rsHasRow;
	private final ReentrantLock _lock = new ReentrantLock();

	public RITdbContainer(RtalkAppPortal portal) throws RitdbException { _logger = portal; }

	public RITdbContainer(RtalkLoggerInterface logger) throws RitdbException { _logger = logger; }

	public RITdbContainer(RtalkAppPortalInterface portal) throws RitdbException { _logger = portal; }

	private void logError(Exception e)
	{
		if(_logger instanceof RtalkLoggerInterface) ((RtalkLoggerInterface)_logger).logError(e);
		else if(_logger instanceof RtalkAppPortalInterface) ((RtalkAppPortalInterface)_logger).logError(e);
		else e.printStackTrace();
	}

	public void openDb() throws RitdbException
	{
		try
		{
			_dbFile = _srcFile != null ? _srcFile : GuruObject.generateTmpFile(_tmpPrefix, ".ritdb");
			if(_clearOnOpen) _dbFile.delete();
			RITdbUtilities.sqliteConnected();
			SQLiteConfig config = new SQLiteConfig();
			config.setReadOnly(_readOnly);
			_conn = DriverManager.getConnection("jdbc:sqlite:" + _dbFile.getAbsolutePath(), config.toProperties());
			if(!_readOnly) _conn.createStatement().executeUpdate(CREATE);
		}
		catch(Exception e)
		{
			throw new RitdbException("cannot open " + _dbFile, e);
		}
	}

	public void openDb(Connection conn)
	{
		_conn = conn;
	}

	public ResultSet startQuery(String sql) throws RitdbException
	{
		try
		{
			_rs = _conn.createStatement().executeQuery(sql);
			_rsHasRow = null;
			return _rs;
		}
		catch(SQLException e)
		{
			throw new RitdbException("query failed: " + sql, e);
		}
	}

	/** the next entity of the query (its consecutive rows), or null at the end */
	public RitdbEvent getNextEvent()
	{
		try
		{
			if(_rsHasRow == null) _rsHasRow = _rs.next();
			if(!_rsHasRow) return null;
			RitdbEvent event = new RitdbEvent(_rs.getLong("sequence"), _rs.getLong("entityID"));
			do
			{
				event._rows.add(new RitdbRow(_rs.getLong("sequence"), event._entityId, _rs.getLong("indexID"), _rs.getString("name"), valueOf(_rs.getObject("value"))));
			}
			while((_rsHasRow = _rs.next()) && _rs.getLong("entityID") == event._entityId);
			return event;
		}
		catch(SQLException e)
		{
			logError(e);
			return null;
		}
	}

	/** binds and runs one row of INSERT; a null sequence takes the next free one */
	static void insertRow(PreparedStatement insert, Long sequence, long entityId, long indexId, String name, Object value, String value2) throws SQLException
	{
		insert.setObject(1, sequence);
		insert.setLong(2, entityId);
		insert.setLong(3, indexId);
		insert.setString(4, name);
		insert.setObject(5, valueOf(value));
		insert.setString(6, value2);
		insert.executeUpdate();
	}

	/** whole numbers as Long */
	static Object valueOf(Object value)
	{
		return value instanceof Integer || value instanceof Short ? Long.valueOf(((Number)value).longValue()) : value;
	}

	public void queryDone() throws Exception
	{
		if(_rs != null)
		{
			Statement statement = _rs.getStatement();
			_rs.close();
			statement.close();
			_rs = null;
		}
	}

	public void close()
	{
		try
		{
			endInsert();
			queryDone();
			if(_conn != null) _conn.close();
		}
		catch(Exception e)
		{
			logError(e);
		}
		_conn = null;
	}

	public void beginInsert()
	{
		try
		{
			if(_prepStatement != null) return;
			_conn.setAutoCommit(false);
			_prepStatement = _conn.prepareStatement(INSERT);
		}
		catch(SQLException e)
		{
			logError(e);
		}
	}

	public void endInsert()
	{
		try
		{
			if(_prepStatement == null) return;
			_prepStatement.close();
			_prepStatement = null;
			_conn.commit();
			_conn.setAutoCommit(true);
		}
		catch(SQLException e)
		{
			logError(e);
		}
	}

	/** one ritdb1 row */
	public void insertObject(long sequence, long entityId, long indexId, String name, Object value, String value2)
	{
		boolean single = _prepStatement == null;
		if(single) beginInsert();
		try
		{
			insertRow(_prepStatement, sequence, entityId, indexId, name, value, value2);
		}
		catch(SQLException e)
		{
			logError(e);
		}
		if(single) endInsert();
	}

	/** commits what is inserted so far, so that _dbFile is complete */
	public void prepareToCopy()
	{
		try
		{
			if(_prepStatement != null) _conn.commit();
		}
		catch(SQLException e)
		{
			logError(e);
		}
	}

	public void saveToGuru(RtalkAppPortal portal, String guruName)
	{
		prepareToCopy();
		GuruLink.save(guruName, _saveAttr, GuruUtilities.getFile(_dbFile), portal);
	}

	/** sends the current window to the target guru, then starts the next window empty */
	public void snapshot(RtalkAppPortal portal, String target)
	{
		saveToGuru(portal, target);
		try
		{
			_conn.createStatement().executeUpdate("delete from ritdb1");
			prepareToCopy();
		}
		catch(SQLException e)
		{
			logError(e);
		}
	}

	public void getLock()
	{
		_lock.lock();
	}

	public void releaseLock()
	{
		_lock.unlock();
	}
}
