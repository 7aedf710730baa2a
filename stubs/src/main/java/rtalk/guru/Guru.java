// Stand-in for the cell's archive node ("guru"), written from the project's calls: a program that prints every message on the broker.
package rtalk.guru;

import java.util.HashMap;

import rtalk.portal.RtalkAppPortal;
import rtalk.sm.RiriUtilities;
import rtalk.sm.SystemMessage;

/**
 * java ... rtalk.guru.Guru [guruHome=DIR] [brokerIp=..] [channel=..]: listens on channel guru (and
 * on the one named by channel=) and prints one line per message it sees: topic, api, payload.
 */
public class Guru extends RtalkAppPortal
{
	public Guru(HashMap<String, String> args)
	{
		args.putIfAbsent("nodeName", "guru");
		_channel = "guru";
		initConnection(args);
		createConnection(null);
		getConnection().subscribeBasic("#", 2);
	}

	@Override
	public void passSmToApp(SystemMessage sm)
	{
		System.out.println(sm.getTopic() + " " + sm.getApi() + " " + RiriUtilities.cborAsRiriString(sm.getPayload()));
	}

	public static void main(String[] args)
	{
		new Guru(parseArgs(args)).monitorInput();
	}
}
