/*
 * Polls a database opened by RITdbUtilities.openDatabase, either once during construction or every
 * "checkM" minutes, and turns each result row into a MES lot move/end event sent to the cell. The
 * "sql" argument may contain "@fence". getSql turns it into a bind parameter, so each poll asks
 * only for rows newer than the last event time sent. The first column of every row is treated as
 * the event time, and the other columns are copied as named fields. Each poll opens its own
 * connection, and doQuery closes it.
 */
package ti.ritdbEvents;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import rtalk.portal.RtalkAppPortal;
import rtalk.ritdb.RITdbUtilities;
import rtalk.ritdb.RitdbEvent;
import rtalk.sm.SystemMessage;

public class TiOracleWatcher extends RtalkAppPortal {

    private Timer _timer;
    /**
     * Holds the first-column text of the last row sent, kept in memory only. It stays null until
     * the first row arrives, so the "start" argument fences the first query.
     */
    private String _lastTimestamp;

    public TiOracleWatcher(SystemMessage sm, HashMap<String, String> args) {
        super();
        _args = args;


        initConnection(args);
        _connection._nodeName = "tiOracle";
        createConnection(null);


        // For example, checkM "5" gives 300 seconds, which is a period of 300000 ms.
        if (args.containsKey("checkM")) {
        int checkTime = 60 * Integer.parseInt(args.get("checkM")) ;  // minutes to seconds


        _timer = new Timer();
        _timer.scheduleAtFixedRate(
            new TimerTask() {
                public void run() {
                    checkDatabase();

                }
            },
            0,           // run first occurrence immediatetly
            checkTime * 1000);
        } else {
            // Without checkM there is a single poll, which runs on the constructor's thread before
            // the constructor returns.
            checkDatabase();
        }

    }

    public String getVersion() {
        return "210206";
    }




    private void checkDatabase() {
        System.out.println("probing MES");
        Connection db = connectToDatabase();
        if (db == null) {
            System.out.println("connection failed to MES");
        }
        if (db != null) {
            doQuery(db);
        }
    }


    /**
     * Any exception while opening the database is logged and null is returned, and checkDatabase
     * reports null as a failed connection.
     */
    private Connection connectToDatabase() {
        Connection thisCon = null;

        try {




            return RITdbUtilities.openDatabase(_args, this);


        } catch (Exception ex) {
            logError(ex);
            return null;
        } finally {
            if (thisCon != null) {
                try {
                    thisCon.close();
                } catch (SQLException e3) {}
            }

        }

    }


    private void doQuery(Connection db) {

        try {
            String query = getSql();
 
            // The query differs from the raw "sql" argument only when it contained "@fence", and
            // only then is there a parameter to bind.
            PreparedStatement statement = db.prepareStatement(query);
            // @fence in the sql stands for rows after the last event time sent, at first after start.
            if (!query.equals(_args.get("sql"))) statement.setString(1, _lastTimestamp != null ? _lastTimestamp : _args.getOrDefault("start", ""));
            // Gives up on the query after 25 seconds.
            statement.setQueryTimeout(25);
            if (statement.execute()) {
                ResultSet results = statement.getResultSet();
                ResultSetMetaData rsmd = results.getMetaData();
                int colCnt = rsmd.getColumnCount();
                ArrayList<String> colNames = new ArrayList<String>();
                // JDBC columns are numbered from 1, so index cc + 1 is used.
                for (int cc = 0; cc < colCnt; cc++) {
                    colNames.add(rsmd.getColumnName(cc + 1));
                }

                // rows

                while (results.next()) {
                    // process results one row at a time

                    RitdbEvent ev = new RitdbEvent(0,0);
                    ev.addRow("EVENT_CLASS", "MES");
                    ev.addRow("EVENT_ACTIVITY", "lot");
                    ev.addRow("EVENT_ACTION", "move");
                    ev.addRow("EVENT_STATE", "end");

                    for (int i = 1; i <= colCnt; i++) {
                        // Column 1 becomes EVENT_DTTM_UTC whatever its name, and it also sets the
                        // fence for the next poll, so rows must come in ascending time order.
                        if (i == 1) {  // event time
                            RitdbEvent.eventTimeOfPattern(results.getObject(i).toString(), null, "yyyy-MM-dd'T'HH:mm:ss.SSSS");
                            ev.addRow("EVENT_DTTM_UTC", results.getObject(i).toString());
                             _lastTimestamp = results.getObject(i).toString();
                            System.out.println("\n sending MES event " + _lastTimestamp);

                        } else {
                            // Objects.toString passes SQL NULL through as null instead of the text
                            // "null".
                            ev.addRow(rsmd.getColumnName(i), Objects.toString(results.getObject(i), null));
                            System.out.print(" " + results.getObject(i));
                        }
                    }
                    sendEvent(ev);

                }

            } else {
                // update case
            }


        } catch (Exception e1) {
            logError(e1);

        } finally {

            // The connection is closed after every query, whether it succeeded or failed, so each
            // poll needs a new one.
            if (db != null) {
                try {
                    db.close();
                } catch (SQLException e3) {}
            }
        }

    }

    private String getSql() {
        String sql = _args.get("sql");
        String fenceString = " > ? ";
        return sql.replace("@fence", fenceString);


    }

    private void sendEvent(RitdbEvent ev) {
        SystemMessage sm = new SystemMessage("", "", null, null);
        ev.copyToMessage(sm.getPayload());
        sm.setChannel(getDomain());
        sm.setApi("events");
        // The topic has the form "detail/<domain>/MES/lot/move/end", matching the fixed class,
        // activity, action and state rows.
        sm.setTopicExtension("detail/" + getDomain() + "/MES/lot/move/end");
        sendSmToCell(sm);
    }



    public void passSmToApp(SystemMessage msg) {

    }

    public static String sampleSql() {

return "select n4.value as EVENT_DTTM_UTC ,"
    + " n0.value  as EVENT_NUMBER,"
    + "  n1.VALUE as PART_TYPE, "
    + "n2.value as TEST_SPECIFICATION_NAME, "
    + "n3.value as SEG_UUID "
    + "from ritdb1 n0 "
    + "join ritdb1 n1 on n1.entityID = n0.entityID and n1.name = 'PART_TYPE' "
    + "join ritdb1 n2 on n2.entityID = n0.entityID and n2.name = 'TEST_SPECIFICATION_NAME' "
    + "join ritdb1 n3 on n3.entityID = n0.entityID and n3.name = 'SEG_UUID' "
    + "join ritdb1 n4 on n4.entityID = n0.entityID and n4.name = 'EVENT_DTTM_UTC' "
    + "where n0.name = 'EVENT_NUMBER' AND n0.value =74 order by n4.value asc ";


    }



    /**
     * Runs standalone against a SQLite file with the sample query. With no "checkM", one poll
     * happens during construction, and then monitorInput takes over.
     */
    public static void main(String[] args) {

        HashMap<String, String> startupArgs = RtalkAppPortal.parseArgs(args);
          startupArgs.put("standalone", "true");
          startupArgs.put("start", "2018-09-22T15:25:55");
          startupArgs.put("sql", sampleSql());
          startupArgs.put("driver", "sqlite");
          startupArgs.put("connect", "/Users/demo/TiDemo/dataSrcTest/exampleoee.sqlite");
          TiOracleWatcher _client = new TiOracleWatcher(null, startupArgs);
          _client.monitorInput();
       
    }

}
