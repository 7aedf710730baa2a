/*
 * Watches one directory for a named input file being created or modified and, after a pause, sends
 * each line of that file as a profile message through a portal. The command line is parsed by
 * read_cmd into static fields, which also derives the duplicate-file path and builds the portal.
 * The watch loop in main and the file methods all read those static fields, so read_cmd must run
 * before move_file or copy_file. The watch loop calls move_file only when the type is
 * "testerprofile" (any case) and the event names the input file.
 */
package ti.ritdbEvents;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * files contain profile data, one profile per line.
 */
public class MarkWatchFile {
    /**
     * Name of the watched file relative to directory; it is compared with the watch event's
     * context, which is only the entry name within the registered directory.
     */
    static String infile=null;
    static String outfile=null;
    static String fileType=null;
    static String testerId=null;
    static String directory="."; // defaults to the startup directory
    static String oeefile=null;
    /**
     * Built by read_cmd as directory/outfile, or directory/infile + "_dup" when no out= is given;
     * e.g. dir=/data in=prof.txt gives /data/prof.txt_dup. move_file creates it if absent.
     */
    static String dupFile=null;
    /**
     * Set by read_cmd and used by move_file for every line read.
     */
    static TiTestwarePortal _portal;

    public void read_cmd(String[] parms) {
        int eIndex=0;
        for( String parm : parms) {
            // The argument is split at the first '=' only, so "dir=a=b" gives the value "a=b". An
            // argument without '=', or with '=' as its first character, is skipped. Names match
            // exactly and case-sensitively, and a repeated name keeps its last value.
            eIndex=parm.indexOf("=");
            if( eIndex > 0 ) {
                String name=parm.substring(0,eIndex);
                String value=parm.substring(eIndex+1).trim();
                if( name.equals("in") )
                    infile=value;
                if( name.equals("out") )
                   outfile=value;
                if( name.equals("dir") )
                    directory=value;
                if( name.equals("testerid") )
                    testerId=value;
                if( name.equals("type") )
                    fileType=value;
            }
        }

// Add the directory to dupfile also
        if (outfile == null)
            dupFile=directory.concat("/").concat(infile).concat("_dup");
        else 
            dupFile=directory.concat("/").concat(outfile);

// Connect to the broker
        HashMap<String,String> portalArgs = new HashMap<>();
        // The tester id fills all four identity entries of the portal.
        portalArgs.put("domain",testerId);
        portalArgs.put("nodeId",testerId);
        portalArgs.put("nodeName",testerId);
        portalArgs.put("cellId",testerId);
        portalArgs.put("brokerIp","tcp://0.0.1.190:1883");
        _portal = new TiTestwarePortal(portalArgs);
    }

    /**
     * Copies the input file to infile + "_copy" in the same directory, replacing any earlier copy;
     * any failure is printed rather than thrown.
     */
    public static void copy_file() {

        try {
            File inFile=new File(directory.concat("/").concat(infile));
            File outFile = new File(directory.concat("/").concat(infile).concat("_copy"));
            if(!outFile.exists()) {
                outFile.createNewFile();
            }
            Files.copy(inFile.toPath(),outFile.toPath(),StandardCopyOption.REPLACE_EXISTING);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
        }
    }
    public static void move_file() {

        File inFile=new File(directory.concat("/").concat(infile));
        boolean isCopy = false;
        int ctr = 0;
        try  {
            File outFile = new File(dupFile);
            if(!outFile.exists()) {
                outFile.createNewFile();
            }
            // Lines are read with the platform default charset, and every line, blank ones
            // included, is sent as one profile. An empty file prints "No data sent:0".
            try (FileInputStream fis = new FileInputStream(inFile.getAbsolutePath());
                 BufferedReader reader = new BufferedReader(new InputStreamReader(fis))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Send the line as a profile message
                    _portal.sendProfile(line);
                    isCopy=true;
                    ctr++;
                }
                if (!isCopy)
                    System.out.println("No data sent:" + ctr);
                else {
                    System.out.println("Data sent:" + ctr);
                    ctr=0;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    public static void main(String[] args) throws Exception {

        MarkWatchFile w= new MarkWatchFile();
        w.read_cmd(args);
        // Delete events are registered too, but the loop below acts only on create and modify.
        WatchService watcher = FileSystems.getDefault().newWatchService();
        Path dir = Paths.get(directory);
        dir.register(watcher,
                     StandardWatchEventKinds.ENTRY_CREATE,
                     StandardWatchEventKinds.ENTRY_DELETE,
                     StandardWatchEventKinds.ENTRY_MODIFY);

        System.out.println("testing this");
        for (;;) {

// wait for key to be signaled
            WatchKey key;
            try {
                // Blocks until a key is signaled; an interrupt or a closed watcher ends main.
                key=watcher.take();
            } catch( Exception ex ) {
                return;
            }

            for( WatchEvent<?> event: key.pollEvents()) {

                WatchEvent.Kind<?> kind=event.kind();
                @SuppressWarnings("unchecked")
                WatchEvent<Path> ev = (WatchEvent<Path>) event;
                Path fileName = ev.context();

                // Any other type value makes every event a no-op.
                if(fileType.equalsIgnoreCase("testerprofile")) {
                    System.out.println("Watching file " + directory + "/" + infile);
// detect event and send the file contents
                    if( kind == StandardWatchEventKinds.ENTRY_MODIFY && fileName.toString().equals(infile)) {
                        System.out.println(infile  + " has changed");
                        // The 5 second sleep runs on the watch thread, so later events queue until
                        // the send finishes. A single save can raise both create and modify, and
                        // each one triggers a full send.
                        TimeUnit.SECONDS.sleep(5);
                        move_file();
                    }
                    if (kind == StandardWatchEventKinds.ENTRY_CREATE && fileName.toString().equals(infile)) {
                        System.out.println(new Date().toString() + infile + " has created");
                        TimeUnit.SECONDS.sleep(5);
                        move_file();
                    }

                }
            }
            // Reset re-arms the key for further events; false means the key is no longer valid, so
            // the loop stops and main returns.
            boolean valid = key.reset();
            if (!valid) {
                 break;
            }
        }
    }
}
