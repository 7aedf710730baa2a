// Stand-in for the missing framework, written from the project's calls: the host program that runs one model.
package rtalk.models;

import java.util.HashMap;

import rtalk.portal.RtalkAppPortal;
import rtalk.sm.SystemMessage;

/**
 * java ... rtalk.models.RtalkModelPortal model=CLASS [monitor=API] [nodeName=..] ...: builds the
 * model through its (RtalkAppPortal, SystemMessage, HashMap) constructor, calls modelInit(),
 * subscribes +/+/+/API/# when monitor is given and hands each message to modelReceiveSmFromCell.
 */
public class RtalkModelPortal extends RtalkAppPortal
{
	private BaseModel _model;

	public RtalkModelPortal(SystemMessage sm, HashMap<String, String> args)
	{
		String modelClass = args.get("model");
		args.putIfAbsent("nodeName", modelClass.substring(modelClass.lastIndexOf('.') + 1));
		initConnection(args);
		try
		{
			_model = (BaseModel)Class.forName(modelClass).getConstructor(RtalkAppPortal.class, SystemMessage.class, HashMap.class).newInstance(this, sm, args);
		}
		catch(Exception e)
		{
			throw new IllegalArgumentException("cannot build model " + modelClass, e);
		}
		if(_model._portal == null) _model._portal = this;
		createConnection(null);
		_model.modelInit();
		if(args.containsKey("monitor")) getConnection().subscribeBasic("+/+/+/" + args.get("monitor") + "/#", 2);
	}

	@Override
	public void passSmToApp(SystemMessage sm)
	{
		_model.modelReceiveSmFromCell(sm);
	}

	@Override
	public void monitorInput()
	{
		super.monitorInput();
	}

	public static void main(String[] args)
	{
		new RtalkModelPortal(null, parseArgs(args)).monitorInput();
	}
}
