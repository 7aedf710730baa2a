// Stand-in for the missing framework, written from the project's calls: a model run by RtalkModelPortal.
package rtalk.models;

import java.util.HashMap;

import rtalk.portal.RtalkAppPortal;
import rtalk.portal.RtalkAppPortalInterface;
import rtalk.sm.SmCborBuffer;
import rtalk.sm.SystemMessage;

/**
 * A model declares a public (RtalkAppPortal, SystemMessage, HashMap) constructor; the host calls
 * modelInit() after building it and hands it every incoming message.
 */
public abstract class BaseModel
{
	protected RtalkAppPortal _portal;

	public BaseModel() {}

	public RtalkAppPortalInterface getPortal()
	{
		return _portal;
	}

	public abstract void modelInit();

	public abstract void modelReceiveSmFromCell(SystemMessage sm);

	public abstract void modelSendSmToCell(SystemMessage sm);

	public abstract void modelSendSmToCellSync(SystemMessage sm);

	public abstract void modelUpdate(ModelInterface oldModel);

	public abstract void modelClose();

	public abstract void modelExtendPing(SmCborBuffer reply);

	public abstract void modelHandleAdminSet(SystemMessage sm, HashMap<String, String> setCmds);

	public abstract String getVersion();
}
