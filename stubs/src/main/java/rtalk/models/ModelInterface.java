// Stand-in for the missing framework, written from the project's calls: what translators and comparers ask of the model that runs them.
package rtalk.models;

import java.util.HashMap;

import rtalk.portal.RtalkAppPortalInterface;

public interface ModelInterface
{
	RtalkAppPortalInterface getPortal();

	/** the model's startup keys */
	HashMap<String, String> getArgs();
}
