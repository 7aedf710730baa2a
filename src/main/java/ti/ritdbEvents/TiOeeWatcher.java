/*
 * Once a minute a timer task hands work to the inherited executor. The task first reads new lines
 * from the files flagged on the previous pass, and then walks the "src" directory tree to flag
 * files whose length has changed. The walk looks only at leaf directories. In each one it keeps
 * the files whose names contain "testerprofile" and do not end in "gz", sorts them with
 * SortbyDate, and tracks the newest in _inputMarkers by absolute path. A flagged file is reopened
 * past its saved byte offset, and each line goes through ReflectTiEvents.convertToEvent and is
 * sent as an event. Because flagging and reading happen in separate steps, a change seen in one
 * tick is read in the next tick.
 */
package ti.ritdbEvents;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import rtalk.portal.RtalkAppPortal;
import rtalk.ritdb.RitdbEvent;
import rtalk.sm.SystemMessage;

public class TiOeeWatcher extends RtalkAppPortal  {


    /**
     * Orders files by comparing the third dot-separated part of the name as a string, so "p.q.10"
     * sorts before "p.q.9". A name with fewer than three parts makes split(...)[2] throw.
     */
    class SortbyDate implements Comparator<File>
    {
        // Used for sorting in ascending order of the
        // third dot-separated part of the file name
        public int compare(File a, File b)
        {

            String fileADate = a.getName().split("\\.")[2];
            String fileBDate = b.getName().split("\\.")[2];

            return fileADate.compareTo(fileBDate);
        }
    }

    // if true, show time in logs for monitoring peformance
    private boolean _logtime = false;

    private String _timeZone = "UTC";
    /**
     * This is the System.nanoTime() baseline that logTime measures from, and processFiles resets
     * it at the start of every directory walk.
     */
    private Long _lastTime = new Long(0);
    private Timer _timer;

    /**
     * The translator and connection are set up before the timer starts, because the first tick
     * runs at once and uses both.
     */
    public TiOeeWatcher(SystemMessage sm, HashMap<String, String> args) {
        super();
        _args = args;

        _trans = new ReflectTiEvents(this, null, args);

        if (args.containsKey("logTimes")) {
            _logtime = true;
        }

        if (args.containsKey("tz")) {
            _timeZone = args.get("tz");
        }

        initConnection(args);
        // The node name is set after initConnection has built _connection and before
        // createConnection opens it.
        _connection._nodeName = "tiProfImport";
        createConnection(null);


        _timer = new Timer();
        _timer.scheduleAtFixedRate(
                new TimerTask() {
                    public void run() {


                        // Running changes before the walk means this tick reads the files flagged
                        // by the previous walk.
                        _exec.execute(()  -> {

                            processChangedFiles();

                            processFiles(_args);


                            });
                    }
                },
                0,           // run first occurrence immediatetly
                1 * 60 * 1000); // run once a minute

    }

    public String getVersion() {
        return "200615";
    }

    /**
     * _lastProcessFileSize is the byte offset already read. _eventCount provides message IDs
     * starting at 1 and only ever grows while the file is tracked.
     */
    private class InputFileInfo {
        public InputFileInfo() {
        }

        public String _path;
        public  boolean _inProcessFlag = false;
        public Long _priorFileSize = new Long(0);
        public Long _currentFileSize = new Long(0);
        public Long _lastProcessFileSize = new Long(0);
        public Long _lastTimeStamp = new Long(0);
        public Long _eventCount = new Long(1);
        public Long _entityId = new Long(1);

    }




    /**
     * Normally holds one entry per leaf directory, for its newest file, because checkFiles drops
     * the entry for the second-newest file once a newer one shows up.
     */
    private HashMap<String, InputFileInfo> _inputMarkers =
        new HashMap<String, InputFileInfo>();

    ReflectTiEvents _trans;




    // list of changed files to process by timer
    private ArrayList<InputFileInfo> _changedFiles = new ArrayList<InputFileInfo>();

    /**
     * Runs on the executor thread, and only this method empties _changedFiles, which checkFiles
     * fills.
     */
    private void processChangedFiles() {
        if ( _logtime) logTime("processing changes ", _lastTime);

        for (int x = 0; x < _changedFiles.size(); x++) {
            InputFileInfo fileInfo = _changedFiles.get(x);
            File todayFile = new File(fileInfo._path);
            // The cell ID is the text before the first "-" in the first dot part of the name, so
            // "c7-testerprofile.x.10" gives "c7".
            String cellID = todayFile.getName().split("\\.")[0].split("-")[0];

             if ( _logtime) logTime("processing cell " + cellID + " file " + fileInfo._path, _lastTime);

            BufferedReader todayInput = null;
            InputStream fStream = null;
            Reader decoder = null;

            try {
                fStream = new FileInputStream(todayFile);
                decoder = new InputStreamReader(fStream, "UTF-8");
                todayInput = new BufferedReader(decoder);
                // Skips the bytes already read, so only text appended since the last pass is
                // decoded.
                fStream.skip(fileInfo._lastProcessFileSize);
                // Reads only while the reader reports that data is available, which stops the loop
                // at the current end of the file.
                while (todayInput.ready()) {
                    String nLine = todayInput.readLine();
                    System.out.println(nLine);
                    try {
                    RitdbEvent ev = _trans.convertToEvent(nLine, cellID);
                    if (ev != null) {
                        sendEvent(ev, cellID, Long.toString(fileInfo._eventCount++));
                    }
                    } catch (Exception e) {  // this line is lost, the following ones are still sent
                        e.printStackTrace();
                    }
                }

                // The next pass for this file starts after the last byte read here; lines
                // written meanwhile are read then.
                fileInfo._lastProcessFileSize = ((FileInputStream) fStream).getChannel().position();
                fileInfo._inProcessFlag = false; // done processing



            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    fStream.close();
                    decoder.close();
                    todayInput.close();
                } catch (Exception e2) {};
            }
        }

        // If a read failed, the offset was not moved forward, so the next walk sees the length
        // mismatch and flags the file again.
        _changedFiles.clear();

        if ( _logtime)  logTime("done processing changes ", _lastTime);
    }

    /**
     * The "src" argument is the root of the directory walk and must be present.
     */
    private void processFiles(HashMap<String, String> args) {

        _lastTime = System.nanoTime();
        File src = new File(args.get("src"));
        System.out.println("start profile watcher version " + getVersion());
        System.out.println("src " +
            src.getAbsolutePath());
        checkDirectory(src);

        System.out.println("finished watcher ");
        if ( _logtime) logTime("watcher directory walk finished in ", _lastTime);


    }



    /**
     * A directory that has subdirectories is only recursed into, and files sitting directly in it
     * are ignored.
     */
    private void checkDirectory(File dir) {

        if (! dir.isDirectory()) {  // if it is not a directory exit
            return;
        }


        File[] dirlist = dir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return new File(dir.getAbsolutePath()
                    + File.separator
                    + name).isDirectory();
            }
        });

        if (dirlist.length != 0) { // directory  has sub-directories
            for (int x = 0; x < dirlist.length; x++) {
                File token = dirlist[x];
                checkDirectory(token);
            }
            return;
        }

        File[] list = dir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // Keeps files whose names contain "testerprofile" but skips compressed ".gz"
                // copies.
                if ((name.contains("testerprofile")) && (!name.endsWith("gz"))) {

                    return true;
                } else {
                    return false;
                }
            }
        });

        if (list.length == 0) {  // no files in directory
            return;
        }

        // now sort the files
        Arrays.sort(list, new SortbyDate());





        try {

            // checks last two files in directory
            checkFiles(dir, list);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return;
    }


    /**
     * fileList is sorted, so its last element is the newest file. A known newest file is flagged
     * whenever its length differs from the offset already read. An unknown one gets an entry with
     * offset 0 but is not flagged until the next walk. If the second-newest file was tracked, its
     * entry is removed and flagged one last time when unread bytes remain. For example, with A
     * tracked at offset 500, new file B, and A now 620 bytes long, A is queued and its last 120
     * bytes are read next tick.
     */
    private void checkFiles (File dir, File[] fileList) {
        File netFile = fileList[fileList.length - 1];

        InputFileInfo fileInfo = _inputMarkers.get(netFile.getAbsolutePath());
        if (fileInfo != null) {  // there is an entry for it

            Long flen = netFile.length();

            if (!fileInfo._lastProcessFileSize.equals(flen)) {
                fileInfo._currentFileSize = flen;
                fileInfo._inProcessFlag = true; // indicate that we have detected a change
                fileInfo._path = netFile.getAbsolutePath();
                _changedFiles.add(fileInfo);
                if ( _logtime) {
                    _lastTime = logTime("changes in " + netFile.getAbsolutePath(), _lastTime);
                }

            }

        } else {
            fileInfo = new InputFileInfo();
            fileInfo._path = netFile.getAbsolutePath();
            _inputMarkers.put(netFile.getAbsolutePath(), fileInfo);

            if ((fileList.length > 1) &&
                _inputMarkers.containsKey(fileList[fileList.length - 2].getAbsolutePath())) {
                // remove the prior file entry because there should be a new one now

                File priorFile = fileList[fileList.length - 2];
                Long priorLen = priorFile.length();

                if ( _logtime) logTime("removing " + priorFile.getAbsolutePath(), _lastTime);
                fileInfo = _inputMarkers.remove(priorFile.getAbsolutePath());
                if (!fileInfo._lastProcessFileSize.equals(priorLen)) {
                    fileInfo._currentFileSize = priorLen;
                    fileInfo._inProcessFlag = true; // indicate that we have detected a change
                    _changedFiles.add(fileInfo);
                    if ( _logtime) logTime("changes in " + priorFile.getAbsolutePath(), _lastTime);
                }




            }
            return;
        }

    }

    /**
     * Prints the elapsed time in milliseconds and returns the new timestamp so callers can chain
     * measurements. For example, 2,500,000 ns prints "2.5 mS".
     */
    private long logTime(String msg, long wtime) {
        long ctime = System.nanoTime();
        System.out.println(msg + " " + (ctime - wtime) * 1e-6 + " mS");
        return ctime;
    }




    /**
     * Channel and domain are both _channel, and the topic ends in "detail/<cell>". msgId is the
     * per-file event counter.
     */
    private void sendEvent(RitdbEvent ev, String sensorName, String msgId) {
        SystemMessage sm = new SystemMessage("", "", null, null);
        ev.copyToMessage(sm.getPayload());
        sm.setChannel(_channel);
        sm.setDomain(_channel);
        sm.setApi("events");
        sm.setMessageId(msgId);
        sm.setTopicExtension("detail/" + sensorName);
        sendSmToCell(sm);
    }

    /**
     * Incoming messages are ignored.
     */
    public void passSmToApp(SystemMessage msg) {

        return;
    }


    /**
     * Marks the run as standalone, and the constructor starts the timer before monitorInput runs.
     */
    public static void main(String[] args) {



        HashMap<String, String> startupArgs = RtalkAppPortal.parseArgs(args);
        startupArgs.put("standalone", "true");

        TiOeeWatcher _client = new TiOeeWatcher(null, startupArgs);
        _client.monitorInput();

    }
}
