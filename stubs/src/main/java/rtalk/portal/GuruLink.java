// Stand-in for the missing framework: the stand-in's own way to the guru (sync requests and saves) for its helpers in other packages.
package rtalk.portal;

import java.util.HashMap;

import rtalk.sm.SystemMessage;

public class GuruLink
{
	public static SystemMessage request(RtalkAppPortal portal, SystemMessage sm)
	{
		return portal.sendSyncSmToCell(sm, null);
	}

	/** a save: api "action" to channel guruName, an omap "OS" {attributes: keys}, then the bytes */
	public static void save(String guruName, HashMap<String, String> keys, byte[] data, RtalkAppPortal portal)
	{
		SystemMessage sm = new SystemMessage(guruName, "action", null, null);
		sm.getPayload().startOmap("OS");
		sm.getPayload().put("attributes");
		sm.add(keys);
		sm.getPayload().end();
		sm.getPayload().put(data);
		portal.sendSmToCell(sm);
	}
}
