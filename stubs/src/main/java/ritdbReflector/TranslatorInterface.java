// Stand-in for the missing framework, written from the project's calls: a translator from a raw equipment log to the P010 RITdb layout.
package ritdbReflector;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

import rtalk.models.ModelInterface;

public interface TranslatorInterface
{
	String getVersion();

	/** rewrites the log on the connection in place */
	boolean translate(Connection scratchDb, ModelInterface model) throws SQLException;

	/** the log's program load id, read before translate */
	String getUUID(Connection conn, ModelInterface model);

	/** adds the guru keys of the translated log */
	void updateGuruKeys(HashMap<String, String> guruKeys);
}
