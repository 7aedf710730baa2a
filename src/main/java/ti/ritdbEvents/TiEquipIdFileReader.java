package ti.ritdbEvents;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;

import rtalk.portal.RtalkAppPortal;
import rtalk.sm.SmOmap;
import rtalk.sm.SystemMessage;
import rtalk.util.GuruObject;

/**
 * read a tab delimited equipment id file and send a newCert request for each tester
 */

public class TiEquipIdFileReader extends RtalkAppPortal {
	
	/**
	 * connect, send the certificate requests of the "src" file and close
	 * @param args startup arguments
	 */
	public TiEquipIdFileReader(HashMap<String,String> args) {
		_args = args;
		initConnection(args);
		_connection._nodeName = "tiIdImport";
		createConnection(null);
		try {
			generateCerts(args);
			close();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	//read tab delimited file (first line holds the column names) and send as cert update
	private void generateCerts(HashMap<String,String> args) throws Exception {
		String[] nextLine = null;
		File		src = new File(args.get("src"));
		try (InputStream		fileStream = new FileInputStream(src)) {	// closed however reading ends
			Reader    decoder = new InputStreamReader(fileStream, "US-ASCII");
			BufferedReader		buffered = new BufferedReader(decoder);
			// The header row names the columns, uppercased so lookups ignore case. On an empty
			// file readLine returns null, and the exception is caught below with nothing sent.
			String[]			firstLine =  buffered.readLine().split("\t");
			HashMap<String,Integer>		indexMap = new HashMap<>();
			for (int i=0; i < firstLine.length; i++) {
				indexMap.put(firstLine[i].toUpperCase(),i);
				
			}
			while (buffered.ready()) {
				nextLine = buffered.readLine().split("\t", -1);				
				// Columns CELLID, TESTER_ID, SERIALNUMBER, SITE and SYSTEMTYPE are required. A
				// missing one unboxes null and throws, which ends reading so later lines are not
				// sent.
				String tester_id = nextLine[indexMap.get("CELLID")];
				SmOmap attrs = new SmOmap("newCert");
				attrs.add("certId",nextLine[indexMap.get("TESTER_ID")]);
				attrs.add("nodeType", "tester");
				attrs.add("testerSn", nextLine[indexMap.get("SERIALNUMBER")]);
				attrs.add("TITLE", tester_id);
				attrs.add("ri.sys.SystemID",tester_id);
				attrs.add("ri.sys.Facility",nextLine[indexMap.get("SITE")]);
				attrs.add("ti.hw.TesterID",nextLine[indexMap.get("TESTER_ID")]);
				attrs.add("ri.hw.TesterType", nextLine[indexMap.get("SYSTEMTYPE")]);
				// split keeps trailing empty fields, so a line with empty last columns is as long
				// as the header.
				for (int i=0; i < firstLine.length; i++) {			//insert all columns of the line
					attrs.add(firstLine[i].toUpperCase(),nextLine[i]);
				}
				SystemMessage sm = new SystemMessage("admin","request",null,null);				
				sm.setTopicExtension("newCert");
				sm.getPayload().put(attrs);
				sendSmToCell(sm);
			}
		} catch(Exception e) {
			e.printStackTrace();
			// nextLine holds the last line read, so its first field identifies where parsing
			// stopped.
			System.out.println("IIT parse error " + (nextLine == null || nextLine.length == 0 ? "" : nextLine[0]));
		}
	}

	
	
	public void passSmToApp(SystemMessage msg) {		
		
	}

	public static void main(String[] args) {
		HashMap<String,String> startupArgs = parseArgs(args);
		GuruObject.createTmpDirectory(startupArgs);
		new TiEquipIdFileReader(startupArgs);
	}
}
