package ti.ritdbEvents;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import rlinda2.RlindaSet;

import rtalk.portal.RtalkAppPortal;
import rtalk.ritdb.RITdbUtilities;
import rtalk.ritdb.RitdbEvent;
import rtalk.sm.SmOmap;
import rtalk.sm.SystemMessage;

/**
 * Runs checkDatabase on a fixed timer and publishes MES rows to the cell as RITdb events.
 */
public class OracleMesEventGenerator extends RtalkAppPortal
{
  Connection _sqlConnection;
  Long       _eventCount = 0L;
  ArrayList<String> _colNames = new ArrayList<>();
  ArrayList<String> _results = new ArrayList<>();
  // the last query command, run on every tick
  SmOmap _query;
  // _timer runs "checkDatabase" at a regular interval
  private Timer _timer;

  public OracleMesEventGenerator(SystemMessage sm,HashMap<String,String> args)
  {
    _args = args;
    // Defaults to 60 s. For example, checkM=2 gives 120 s. A non-numeric checkM throws here.
    int checkTime=60;
    // check interval in seconds; "checkM" is given in minutes
    if( args.containsKey("checkM") )
      checkTime = 60 * Integer.parseInt(args.get("checkM"));

    // initialize the connection to the broker
    initConnection(args);
    _connection._nodeName = "oracleWatcher";
    createConnection(null);
    
    _timer = new Timer();
    // The first run is immediate. The period is checkTime*1000 ms as an int, so checkM above 35791
    // overflows, and a period of zero or less throws.
    _timer.scheduleAtFixedRate(new TimerTask()
    {
      @Override
      public void run()
      {
        // run "checkDatabase" on the executor rather than on the timer thread
        _exec.execute(() -> checkDatabase());
      }
    }, 0, checkTime * 1000);
  }
  void checkDatabase()
  {
    if( _query == null )
      return;
    _sqlConnection = connectOracle(_query);
    query(_query);
    // one event per row of cols values
    int cols = _colNames.size();
    for(int i=0;cols > 0 && i+cols <= _results.size();i+=cols)
      sendMesEvent(new ArrayList<>(_results.subList(i,i+cols)));
  }

  public Connection connectSqlite(String fileName)
  {
    return RITdbUtilities.openDb(new File(fileName),this);
  }
  
  /**
   * User and password are optional. With both empty, the connect string alone is used. Any failure
   * prints the error and returns null.
   */
  public Connection connectOracle(SmOmap omap)
  {
    String login=(String)omap.get("user");
    String pwd=(String)omap.get("password");
		String connect=(String)omap.get("connect");
		String driver="oracle.jdbc.driver.OracleDriver";

		try {
			// Loading the driver class registers it with DriverManager before getConnection.
			Class.forName(driver);
			boolean hasLogin = ((login != null) && (login.length() > 0));
			boolean hasPwd = ((pwd != null) && (pwd.length() > 0));
			
			logVerbose("Connect using: '" + connect + "' (driver=" + driver + ")");
			if(hasLogin || hasPwd) {
				return DriverManager.getConnection(connect,login,pwd);
			} else {
				return DriverManager.getConnection(connect);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
  }
  
  /**
   * Requires an open _sqlConnection and a non-null _results. The connection is closed after every
   * call, including a failed one.
   */
  private void query(SmOmap omap)
  {
    if(_sqlConnection == null)
    {
      // TODO - connect to Oracle MES
      return;
    }
    Statement stmt = null;
    ResultSet resultSet = null;

    _results.clear();
    try
    {
      // query command goes as an omap with a RlindaSet having the Oracle statement
      SmOmap rlinda = (SmOmap)omap.get("rlinda");
      String sql=null;
      if( rlinda != null )
        sql = RlindaSet.parse(rlinda).toSql();
      else
        sql = (String)omap.get("sql");
      // With neither rlinda nor sql, this returns with _results already emptied.
      if( sql == null )
        return;
      stmt = _sqlConnection.createStatement(); 
      resultSet = stmt.executeQuery(sql);
      // Column names are fixed by the first run of a query command. Later runs read that many
      // columns per row, whatever they return.
      if(_colNames.isEmpty())
      {
        // first time we query, parse the result set and get all the columns
        ResultSetMetaData meta = resultSet.getMetaData();
        // The keys list replaces the names, and its length sets how many columns are read.
        if(omap.containsKey("keys"))
          // key names can be passed in the query
          _colNames = omap.getArray("keys").toList();
        else
          for(int i=0;i<meta.getColumnCount();i++)
            // column names can be found in the DB itself
            _colNames.add(meta.getColumnName(i+1));
      }
      int cols = _colNames.size();
      while(resultSet.next()) 
      {
        // For example, 3 columns and 2 rows give 6 strings, row after row.
        for(int i=0;i<cols;i++)
        {
          // results are stored as a 1D array of strings, cols values per row
          _results.add(resultSet.getString(i+1));
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      if(_sqlConnection != null) try
      {
        _sqlConnection.close();
      }
      catch (SQLException e)
      {
        e.printStackTrace();
      }
    }
  }
  
  // the event is sent directly to whoever is listening at the detail level
  // The topic is built as detail/<cellId>/<class>/<activity>/<action>/<state>
  public void sendMesEvent(ArrayList<String> values)
  {
    // The counter is incremented before use, so the first message id is "1".
    SystemMessage sm = new SystemMessage(_connection._cellId,"events",Long.toString(_eventCount=_eventCount+1),null);

    sm.setTopicExtension("detail/"+getCellId()+"/MESClass/mesActivity/mesaction/messtate");
    
    // create a RITdbEvent packet with the column values
    RitdbEvent event = new RitdbEvent(0,getNextEid());
    event.addRow("EVENT_CLASS","EVENT");
    event.addRow("EVENT_ACTIVITY","EVENT");
    event.addRow("EVENT_ACTION","EVENT");
    event.addRow("EVENT_STATE","EVENT");
    // values[i] is paired with _colNames[i] after the four fixed EVENT rows. More values than
    // names throws.
    for(int i=0;i<values.size();i++)
      event.addRow(_colNames.get(i),values.get(i));
    
    event.copyToMessage(sm.getPayload());
    sendSmToCell(sm);
  }
  
  public void passSmToApp(SystemMessage sm)
  {
    // Only messages on this portal's channel are handled.
    if(!sm.getChannel().equalsIgnoreCase(_channel))
      return; // ignore other channels for now
    
    SmOmap cmdAttrs = sm.nextOmap();
    if(cmdAttrs.getName().equals("query")) {
      _query = cmdAttrs;
      _colNames = new ArrayList<>();
    }
  }
  public static void main(String[] args)
  {
    HashMap<String,String> startupMap=RtalkAppPortal.parseArgs(args);

    // Runs without a triggering message, so sm is null.
    startupMap.put("standalone","true");
    OracleMesEventGenerator client=new OracleMesEventGenerator(null,startupMap);
    client.monitorInput();
  }
}
