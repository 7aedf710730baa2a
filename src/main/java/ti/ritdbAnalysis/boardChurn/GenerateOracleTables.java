/*
 * Copies tables between two JDBC connections by recreating the destination table for Oracle or
 * SQLite, as `_dstType` selects. It then streams every source row into that table through batched
 * prepared inserts. `copyTable` builds a generic all-text schema, while `copyRITdbTable` builds a
 * fixed six-column RITdb layout read by column position. `insertEvent` writes one event's
 * name/value pairs under a single new entity id. `connectOracle` and `connectSqlite` open the
 * connections the other methods take, and `main` only opens and tests an Oracle connection.
 */
package ti.ritdbAnalysis.boardChurn;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import rtalk.portal.RtalkAppPortal;
import rtalk.ritdb.RITdbUtilities;
import rtalk.util.RtalkLoggerInterface;

public class GenerateOracleTables {
		
	public RtalkLoggerInterface _portal;
	
	/**
	 * Picks the schema branch in both copy methods; a value other than "oracle" or "sqlite"
	 * creates no table, so inserts go into whatever table already exists.
	 */
	public String _dstType = "oracle";
	public GenerateOracleTables(RtalkLoggerInterface portal)
	{
		_portal = portal;
	}
		
	/**
	 * Errors are caught and printed, so the caller gets no failure signal, and `options` must be
	 * non-null because it is read after the copy. With `nameMap` null, each source column keeps
	 * its position under its uppercased name.
	 */
	public void copyTable(String srcTable, Connection src,
			String dstTable, Connection dst, 
			HashMap<String,String> nameMap, // map a new index to src table index 
			HashMap<String,String> constants,  // these values are added to the dst table
			HashMap<String,String> options)
	{
		System.out.println("copy table "+srcTable+" to "+dstTable);
		ArrayList<String> srcCols = RITdbUtilities.getColumnNames(src, srcTable);
		ArrayList<Integer> mapInput = new ArrayList<Integer>();
		ArrayList<String> dstCols = new ArrayList<String>();
		// Example: source columns lotId, dttm become LOTID, DTTM, with `mapInput` [0, 1].
		if (nameMap == null) {
			for (int i=0; i<srcCols.size(); i++) {
				dstCols.add(srcCols.get(i).toUpperCase());
				mapInput.add(i);  // pass thru mapping
			}
		}
		StringBuffer sb = null;
		try {
			Statement dstStatement = dst.createStatement();
			if (_dstType.equals("oracle"))
			{
				sb=new StringBuffer("CREATE TABLE "+dstTable+" (");
				for (int i=0; i<dstCols.size(); i++) {
					sb.append(dstCols.get(i));
					// create a decent schema for oracle
					if (dstCols.get(i).contains("DTTM")) {
						// Both branches give VARCHAR2(60), so every Oracle column ends up as text
						// of at most 60 characters.
						sb.append(" VARCHAR2(60)");
					} else {
						sb.append(" VARCHAR2(60)");
					}
					// A comma goes after every column but the last.
					if (i<dstCols.size()-1) sb.append(",");
				}
				sb.append(")");
				// The drop runs first and its failure is ignored, so a missing table does not stop
				// the create; CASCADE CONSTRAINTS also drops constraints that refer to the table.
				try { dstStatement.execute("drop table " + dstTable + " CASCADE CONSTRAINTS" ); }
				catch (Exception e) {	}
				dstStatement.execute(sb.toString());
			}
			if (_dstType.equals("sqlite"))
			{
				// SQLite columns are quoted names with no declared type; an empty column list
				// throws here and lands in the catch.
				sb=new StringBuffer("CREATE TABLE "+dstTable+" ('"+dstCols.get(0));
				for (int i=1; i<dstCols.size(); i++) {
					sb.append("','"+dstCols.get(i));
				}
				sb.append("')");
				dstStatement.execute("drop table if exists "+dstTable);
				dstStatement.execute(sb.toString());
			}
			
			PreparedStatement insert = RITdbUtilities.getPrepInsert(dst, dstTable, dstCols.size());

			long start = System.nanoTime();
			// Autocommit is off so the batches form one transaction; turning it back on later
			// commits what is pending.
			dst.setAutoCommit(false);
			
			Statement srcStatement = src.createStatement();
			ResultSet inputSet=srcStatement.executeQuery("select * from "+ srcTable);	
			
			int count = 0;
			while (inputSet.next()) {
				for (int j=1; j<=srcCols.size(); j++)
					insert.setString(mapInput.get(j-1)+1, inputSet.getString(j));
				insert.addBatch();
				count++;
				// Flushing every 5000 rows bounds the batch size; for 12000 rows this flushes at
				// 5000 and 10000, and the last 2000 go in the final `executeBatch`.
				if (count % 5000 == 0) {
					insert.executeBatch();
				}
			}
			insert.executeBatch();

				dst.setAutoCommit(true);

			long end = System.nanoTime();
			System.out.println(" total mS "+((end - start) / 1000000.0)+" rows "+count+ " cols "+srcCols.size());
			
			insert.close();
			inputSet.close();
			dstStatement.close();
			srcStatement.close();
			// An options key "close" set to "src", "dst" or "all" closes those connections;
			// otherwise the caller still owns them.
			if (options.containsKey("close")) {
				if (options.get("close").equals("src")|| options.get("close").equals("all"))
					src.close();
				if (options.get("close").equals("dst")|| options.get("close").equals("all"))
					dst.close();
			}
			end = System.nanoTime();
			// This time runs from `start`, so it includes the copy as well as the closes.
			System.out.println(" table statments closed "+((end - start) / 1000000.0));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * The source table must hold sequence, entityID, indexID, name, value and value2 as its first
	 * six columns, because rows are read by position. Like `copyTable`, it prints errors instead
	 * of throwing.
	 */
	public void copyRITdbTable(String srcTable, Connection src,
			String dstTable, Connection dst, 
			HashMap<String,String> options)
	{
		System.out.println("copy RITdb table "+srcTable+" to "+dstTable);
		ArrayList<String> srcCols = RITdbUtilities.getColumnNames(src, srcTable);
		try {
			Statement dstStatement = dst.createStatement();
			if (_dstType.equals("oracle"))
			{
				// create a special table for RITDB data since it is so generic
				String create = "CREATE TABLE "+dstTable+" ("
						+"sequence NUMBER(38),"
						+"entityID NUMBER(38),"
						+"indexID NUMBER(38),"
						+"name VARCHAR2(60),"
						+"value VARCHAR2(60),"
						+"value2 VARCHAR2(60))";
						
				try { dstStatement.execute("drop table " + dstTable + " CASCADE CONSTRAINTS" ); }
				catch (Exception e) {	}
				dstStatement.execute(create);
			}
			if (_dstType.equals("sqlite"))
			{
				// create a special table for RITDB data since it is so generic
				String create = "CREATE TABLE "+dstTable+" ("
						+"sequence INTEGER,"
						+"entityID INTEGER,"
						+"indexID INTEGER,"
						+"name TEXT,"
						+"value NONE,"
						+"value2 TEXT)";
				dstStatement.execute("drop table if exists "+dstTable);
				dstStatement.execute(create);
			}
			
			// six columns: sequence, entityID, indexID, name, value, value2
			PreparedStatement insert = RITdbUtilities.getPrepInsert(dst, dstTable, 6);

			long start = System.nanoTime();
			dst.setAutoCommit(false);
			
			Statement srcStatement = src.createStatement();
			ResultSet inputSet=srcStatement.executeQuery("select * from "+ srcTable);	
			
			int count = 0;
			while (inputSet.next()) {
				// JDBC `getLong` returns 0 for SQL NULL, so a null id is copied as 0.
				insert.setLong(1, inputSet.getLong(1));     // sequence
				insert.setLong(2, inputSet.getLong(2));     // entityID
				insert.setLong(3, inputSet.getLong(3));     // indexID
				insert.setString(4, inputSet.getString(4)); // name
				// getObject(...) as text keeps value whatever its stored type; a null value stays null.
				insert.setString(5, Objects.toString(inputSet.getObject(5), null)); // value
				insert.setString(6, inputSet.getString(6)); // value2
				insert.addBatch();
				count++;
				if (count % 5000 == 0) {
					insert.executeBatch();
				}
			}
			insert.executeBatch();

				dst.setAutoCommit(true);

			long end = System.nanoTime();
			// `srcCols` serves only this log line, since the insert always binds six columns.
			System.out.println(" total mS "+((end - start) / 1000000.0)+" rows "+count+ " cols "+srcCols.size());
			
			insert.close();
			inputSet.close();
			dstStatement.close();
			srcStatement.close();
			if (options.containsKey("close")) {
				if (options.get("close").equals("src")|| options.get("close").equals("all"))
					src.close();
				if (options.get("close").equals("dst")|| options.get("close").equals("all"))
					dst.close();
			}
			end = System.nanoTime();
			System.out.println(" table statments closed "+((end - start) / 1000000.0));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Inserts an event (one record per name/value pair) into RITDB_LOG,
	 * using a new entity id from the portal.
	 * @param connection Result Connection Object. 
	 * @param event Row data "PLATFORM","HOSTNAME".
	 * @param portal Client Portal.
	 * @throws SQLException 
	 */
	public  void insertEvent(Connection connection, HashMap<String,String> event, 
			RtalkAppPortal portal) throws SQLException {
		
		// All rows of the event share one sequence, one entity id and index 0; only name and value
		// change per row.
		String createL = "insert into RITDB_LOG (sequence, entityID, indexID, name, value) ";
		System.out.println("event insert into RITDB_LOG (sequence, entityID, indexID, name, value) ");

		PreparedStatement insertL = RITdbUtilities.getInsert(connection, createL, 5);

		// Milliseconds times 1000 gives a microsecond-scaled timestamp.
		insertL.setLong(1,System.currentTimeMillis() * 1000);
		long nextEid = portal.getNextEid();  // get a new entity id
		insertL.setLong(2, nextEid);
		insertL.setLong(3, 0);
		// Parameters 1–3 keep their values across `addBatch`, so each map entry adds one row. A
		// pair whose binding throws is left out of the batch, and an empty map executes an empty
		// batch.
		event.forEach((k,v) -> {
			try {
				insertL.setString(4, k);
				insertL.setString(5, v);
				insertL.addBatch();
			} catch (Exception e) {
			}
		});
		// Batch errors reach the caller, and the statement is closed either way.
		try {
			insertL.executeBatch();
		} catch (Exception e) {
			throw e; 
		} finally {
			insertL.close();
		}
	}
	 /**
	  * Returns null on any failure, after printing the stack trace, so callers must check for
	  * null.
	  */
	 public Connection connectOracle(String login, String pwd, String connect) {
		 

			// If an Oracle-specific driver is used == oci,
			// you must use a fully qualified name:
			String driver = "oracle.jdbc.driver.OracleDriver";
			// jdbc:oracle:oci:@<tns_name> Uses Oracle's OCI8 interface.
			// jdbc:oracle:thin://@<database> Uses a thin Type 4 driver
			// requires no client installation


			try {
				//load the Driver Class
				Class.forName(driver);

				// Credentials are passed only when at least one is non-empty; otherwise the
				// connect string alone must carry them.
				boolean hasLogin = (login != null && login.length() > 0);
				boolean hasPwd   = (pwd != null && pwd.length() > 0);

				//try to get a connect
				if (_portal != null) {
					// The log is skipped when no portal was given, as in `main`.
					_portal.logVerbose("Connect using: '"+connect+"' (driver="+driver+")");
				}
				if (hasLogin || hasPwd) {
					return 
							DriverManager.getConnection(connect, login, pwd);
				} else {
					return 
							DriverManager.getConnection(connect);

				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

		}

	 public Connection connectSqlite(String fileName) {


		 return RITdbUtilities.openDb(new File(fileName), _portal);
	 }
	 /**
	  * @param args the command line arguments
	  */
	 public static void main(String[] args) {

		 // Reads the keys user, password and connect from the parsed arguments; `isValid(10)`
		 // waits at most 10 seconds for the check.
		 HashMap<String,String> startupMap = RtalkAppPortal.parseArgs(args);
		 GenerateOracleTables client = new GenerateOracleTables(null);

		 Connection con = client.connectOracle(
				 startupMap.get("user"), startupMap.get("password"), startupMap.get("connect") ) ;
		 try {
			 if (con != null) {
				 System.out.println("connected "+con.isValid(10));
				 con.close();
			 }
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
	 }
   
}
