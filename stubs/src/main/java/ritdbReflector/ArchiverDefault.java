// Stand-in for the missing framework, written from the project's calls: the default archiver of a ReflectorModel, a save to the guru.
package ritdbReflector;

import java.util.HashMap;

import rtalk.portal.GuruLink;
import rtalk.portal.RtalkAppPortal;

public class ArchiverDefault
{
	void archive(RtalkAppPortal portal, HashMap<String, String> guruKeys, byte[] data)
	{
		GuruLink.save("guru", guruKeys, data, portal);
	}
}
