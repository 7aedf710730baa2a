/*
 * Starts the reflector as a standalone process. main parses the command-line arguments, then
 * overrides the monitor, model, archiver, translator and event generator settings, naming
 * CompareLogs as the comparer, before handing them to a model portal.
 */
package ti.ritdbAnalysis.equipmentLogs;

import java.util.HashMap;

import ritdbReflector.ReflectorModel;

import rtalk.models.RtalkModelPortal;
import rtalk.portal.RtalkAppPortal;
import rtalk.sm.SystemMessage;

public class Reflector extends ReflectorModel {
	
	public Reflector(RtalkAppPortal portal, SystemMessage sm, HashMap<String, String> initialArgs) {
		super(portal, sm, initialArgs);
	}
	
	/** Main program for the reflector.  Starts the model portal and then
	 *  waits for incoming messages.
	 */
	public static void main(String args[]) {
		HashMap<String,String> startupArgs = RtalkAppPortal.parseArgs(args);

		// These puts come after parsing, so they replace any same-named values given on the
		// command line.
		startupArgs.put("standalone", "true");
		startupArgs.put("monitor", "tiEquip_iflex");
		startupArgs.put("model", "ritdbReflector.ReflectorModel");
		startupArgs.put("archive", "ritdbReflector.ArchiverDefault");
		startupArgs.put("translate", "ti.ritdbAnalysis.equipmentLogs.TranslateIntegraFLEX");
		startupArgs.put("eventGen", "ti.ritdbAnalysis.equipmentLogs.CompareLogs");
		RtalkModelPortal _client = new RtalkModelPortal(null,startupArgs);
		_client.monitorInput();
		return;
	}
}
