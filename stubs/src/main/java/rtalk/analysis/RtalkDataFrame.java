// Stand-in for the missing framework, written from the project's calls: a data frame workspace, a scratch SQLite database.
package rtalk.analysis;

import java.sql.Connection;
import java.util.HashMap;

import rtalk.portal.RtalkAppPortal;
import rtalk.ritdb.RITdbUtilities;
import rtalk.util.GuruObject;

public class RtalkDataFrame
{
	private Connection _conn;

	/** a new SQLite file in the tmp directory */
	public RtalkDataFrame(RtalkAppPortal portal, HashMap<String, String> args)
	{
		try
		{
			_conn = RITdbUtilities.openDb(GuruObject.generateTmpFile("dataFrame", ".sqlite"), portal);
		}
		catch(Exception e)
		{
			portal.logError(e);
		}
	}

	public Connection getConnection()
	{
		return _conn;
	}
}
