// Stand-in for the missing framework, written from the project's calls: checks a translated equipment log.
package ritdbReflector;

import java.sql.Connection;
import java.util.HashMap;

import rtalk.models.ModelInterface;

public interface ValidatorInterface
{
	boolean validate(Connection conn, HashMap<String, String> guruKeys, ModelInterface model);

	String getVersion();
}
