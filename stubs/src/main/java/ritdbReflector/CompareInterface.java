// Stand-in for the missing framework, written from the project's calls: compares a translated log with the tester's previous one.
package ritdbReflector;

import java.io.File;
import java.sql.Connection;
import java.util.HashMap;

import rtalk.models.ModelInterface;
import rtalk.sm.SmCborBuffer;
import rtalk.sm.SmOmap;

public interface CompareInterface
{
	/** sets ti.equip.IsChange in guruKeys and appends change events to events */
	boolean compare(Connection current, File history, HashMap<String, String> guruKeys, SmCborBuffer events, ModelInterface model);

	/** the guru query for the earlier logs of the same tester */
	SmOmap getReferenceQuery(HashMap<String, String> guruKeys);

	String getVersion();
}
