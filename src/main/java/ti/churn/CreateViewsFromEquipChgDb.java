/*
 * Finds one equipment-change database, loads its slot change history and end-of-slot history, and
 * builds per-tester and per-board view databases from the combined list. main turns command-line
 * tokens into a map and hands it to the constructor, which does all the work and returns at the
 * first missing argument or failed step, so later steps are left undone. Unless useLocalDb points
 * to a file under dataHome, the input path comes from a guru lookup by object class, tester type
 * and Title.
 */
package ti.churn;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import rtalk.portal.RtalkAppPortal;
import rtalk.sm.SmArray;
import rtalk.sm.SystemMessage;
import rtalk.util.GuruUtilities;

public class CreateViewsFromEquipChgDb extends RtalkAppPortal
{
	String 		_dataHome = null;
	String 		_platform = null;
	String		_equipChgDb = null;
	boolean		useLocalDb = false;
	String		dbInStartUtc = null;
	String		dbInEndUtc = null;
	boolean 	_readFromGuru = true;
	boolean		_verbose = false;
	String		inputDbName = null;
	String		dbInPath;
	public ArrayList<SlotInfo>		slotChangeHistory;
	public ArrayList<SlotInfo>		slotEndHistory;
	String		dbInMsg;
	String		revisionOf = null;

	CreateViewsFromEquipChgDb(HashMap<String, String> args)
	{

		if (args.containsKey("verbose"))
		{
			_verbose = true;
		}

		if ((_platform = args.get("platform")) == null)
		{
			System.err.println("CreateViewsFromEquipChgDb: arguments must include platform");
			return;
		}
		if (args.containsKey("useLocalDb"))
		{
			_readFromGuru = false;
		}

		
		// The portal connection is set up here because the guru query below passes this object as
		// its portal.
		initConnection(args);
		
		createConnection(args);
		
		if ((inputDbName = args.get("equipChgDb")) == null)
		{
			System.err.println("CreateViewsFromEquipChgDb: arguments passed to program must specify equipChgDb");
			return;
		}
		if (args.containsKey("useLocalDb"))
		{
			_readFromGuru = false;
			if ((_dataHome = args.get("dataHome")) == null)
			{
				System.err.println("CreateViewsFromEquipChgDb: arguments passed to program must specify dataHome directory");
				return;
			}
			dbInPath = _dataHome + File.separator + inputDbName;
			dbInMsg = "EquipLogChangeDb input from local file = " + dbInPath;
		}
		else
		{
			ArrayList<String> keys = new ArrayList<String>();
			keys.add("objPath");

			HashMap<String, String> query = new HashMap<String, String>();
			query.put("ri.sys.ObjClass", "RITdb."+"equipmentlogChange.tester");
			query.put("ritdb.equip.TesterType", _platform);
			query.put("Title",inputDbName);

			// These are the keys CreateEquipChangeDb stores when saving, so the database must have
			// been saved under exactly this Title and platform; only objPath is asked for.
			HashMap<String, SmArray> reply = GuruUtilities.guruKeyValues(query, keys, null, this);
			if (reply==null||reply.isEmpty())
			{
				System.err.println("CreateViewsFromEquipChgDb: no database found in Guru for platform=" + _platform);
				return;
			}
			ArrayList<String> objPaths = reply.get("objPath").toList();
			int numFiles = objPaths.size();
			if (numFiles < 1)
			{
				System.err.println("CreateViewsFromEquipChgDb: no database found in Guru for platform=" + _platform);
				return;
			}
			// Exactly one match is accepted; several databases with the same Title stop the run
			// rather than one being picked.
			if (numFiles > 1)
			{
				System.err.println("CreateViewsFromEquipChgDb: found " + numFiles + " files matching equipChgDb - should only find 1");
				return;
			}
			dbInPath = objPaths.get(0);
			dbInMsg = "EquipLogChangeDb input from guru = " + dbInPath;
		}

		System.out.println("CreateViewsFromEquipChgDb: " + dbInMsg);

		slotChangeHistory = new ArrayList<SlotInfo>();
		slotEndHistory = new ArrayList<SlotInfo>();
		try 
		{
			LoadEquipChangeDb ldDb = new LoadEquipChangeDb(args, dbInPath);
			// A failed load is reported and ends the run.
			if (!ldDb.loadDb(slotChangeHistory, slotEndHistory))
			{
				System.err.println("CreateViewsFromEquipChgDb: load of slotChangeHistory failed: fileName=" + dbInPath);
				return;
			}
			this.dbInStartUtc = ldDb.dbInStartUtc;
			this.dbInEndUtc = ldDb.dbInEndUtc;
			
		} catch (Exception e)
		{
			System.err.println("CreateViewsFromEquipChgDb: error loading Initial EquipChangeDb: " + e);
			e.printStackTrace();
			return;
		}
		System.out.println("CreateViewsFromEquipChgDb: slotChangeHistory size = " + slotChangeHistory.size());
/*
 * add the slotEndHistory to slotChangeHistory so that it is included in the views
 */
		for (int i=0; i < slotEndHistory.size(); i++)
		{
			// End-of-slot entries are appended after the change entries, so both views see them.
			slotChangeHistory.add(slotEndHistory.get(i));
		}
/*
 * if I get here, then I have the slotChangeHistory - apply this to required views or db
 */

		if (args.containsKey("createViews"))
		{
			String	byTesterViewDbName = "BoardChurnByTester.sqlite";
			String	byBoardViewDbName = "BoardChurnByBoard.sqlite";
			if (args.containsKey("byTesterDb"))
			{
				byTesterViewDbName = args.get("byTesterDb");
			}
			if (args.containsKey("byBoardDb"))
			{
				byBoardViewDbName = args.get("byBoardDb");
			}
			CreateByTesterView	byTester = new CreateByTesterView(args);
			// The views are built in order, and a failed tester view skips the board view.
			if (!byTester.createView(byTesterViewDbName, slotChangeHistory, this, dbInStartUtc, dbInEndUtc))
			{
				return;
			}
			CreateByBoardView byBoard = new CreateByBoardView(args);
			if (!byBoard.createView(byBoardViewDbName, slotChangeHistory, this, dbInStartUtc, dbInEndUtc))
			{
				return;
			}
		}

		if (args.containsKey("createDb"))
		{
			// createDb is only reported, and nothing is written.
			System.err.println("CreateFiewsFromDb: don't currently support createDb - as current args don't allow reading from guru and writingto localDb");
			return;
		}

	}
	
	public static void main(String[] args)
	{
        // use parse args function to convert 
        // main(String[] args) to startupArgs
        HashMap<String,String> startupArgs = parseArgs(args);

        // construct class - the constructor does all the work
        new CreateViewsFromEquipChgDb(startupArgs);

		// Ends the process once the constructor returns, with status 0 whether or not it stopped
		// early.
		System.exit(0);
	}
	// create startupArgs from main(String[]
    public static HashMap<String,String> parseArgs(String [] args)
    {
        HashMap<String,String> startupArgs = new HashMap<String,String>();
        int len = args.length;
        for (int i=0;i<len;i++)
        {
            // The split is at the first '=', so "equipChgDb=a=b" gives the key equipChgDb with the
            // value "a=b". A bare "verbose" maps to "true", and a repeated key keeps its last
            // value.
            int pos = args[i].indexOf('=');
            if (pos < 0) startupArgs.put(args[i], "true");
            else startupArgs.put(args[i].substring(0, pos), args[i].substring(pos+1));
        }
        return startupArgs;
    }

	/**
	 * Incoming system messages are ignored.
	 */
	@Override
	public void passSmToApp(SystemMessage msg) {
	}

}
