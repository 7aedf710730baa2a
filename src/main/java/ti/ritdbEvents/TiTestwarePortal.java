/*
 * Sends a cell's testware output over the connection: profile batches, single events, RITdb files,
 * and datalog files or windows. Each is wrapped in a SystemMessage with an API name, a per-kind
 * counter as its message ID, and a topic extension of "detail/", "archive/" or "window/" plus the
 * cell ID. Only profile sends keep a failed message for retry.
 */
package ti.ritdbEvents;

import java.util.HashMap;

import rtalk.portal.RtalkAppPortal;
import rtalk.ritdb.RitdbEvent;
import rtalk.sm.SystemMessage;

public class TiTestwarePortal extends RtalkAppPortal
{
  private int 	 _eventCount=0;
  private int 	 _equiplogCount=0;
  private int 	 _datalogCount=0;
  private int    _profileCount=0;
  /**
   * A profile message whose send failed; it is retried at the start of the next sendProfile call.
   */
  private SystemMessage  _pendingSm=null;
  
  public TiTestwarePortal( HashMap<String, String> args) 
  {
    super();
    createConnection(args);
  }

  public TiTestwarePortal(SystemMessage sm,HashMap<String, String> args) 
  {
    super();
    _channel = args.get("cellId");
    createConnection(args);
  }

  public void passSmToApp(SystemMessage msg) {}
  
  public boolean sendProfile(String profile)
  {
	String[] profiles = new String[1];
	profiles[0] = profile;
	return sendProfile(profiles);
  }
  
  public boolean sendProfile(String[] profileList)	
  {
	    
	// When a message is pending, this call only retries it; the profiles passed in this call are
	// neither sent nor kept.
	if (_pendingSm != null)
	{
      if (sendSmToCell(_pendingSm)) {_pendingSm=null; return true;}
      return false;
	}
	    
    SystemMessage sm = new SystemMessage("","",null,null);
    for (int i=0;i < profileList.length;i++)  sm.getPayload().put(profileList[i]);
     
    // The counter is incremented before use, so profile message IDs start at "1".
    _profileCount++;
    sm.setChannel(_connection._nodeName);
    sm.setApi("tiEvent");
    sm.setMessageId(Integer.toString(_profileCount));
    sm.setTopicExtension("detail/"+getCellId()); 
	
    if (!sendSmToCell(sm))
    {
      _pendingSm=sm;
      return false;
    }
    return true;
  }
  
  
  
  public void sendEvent(HashMap<String,String> metadata,HashMap<String,String> data)
  {
    // The message ID is the count before incrementing, so event IDs start at "0".
    SystemMessage sm = new SystemMessage(_connection._nodeName,"events",Integer.toString(_eventCount), null);
    sm.setDomain(_channel);
    _eventCount++; 
    sm.setTopicExtension("detail/"+getCellId()); 
    RitdbEvent event = new RitdbEvent(0L, getNextEid());
    metadata.forEach((k,v)-> event.addMetadata(k,v));
    event.addMetadata("msgID", sm.getMessageId());
    event.addRow("ENTITY_TYPE", "EVENT");
    data.forEach((k,v) -> event.addRow(k,v));
    event.copyToMessage(sm.getPayload());
    sendSmToCell(sm); 
  } 
  
  public boolean sendRITdbFile(String api, byte[] fileData)  
  {
    SystemMessage sm = new SystemMessage("","",null,null);
    sm.getPayload().put(fileData);
    _equiplogCount++;
    sm.setDomain(_channel);
    sm.setChannel(_connection._nodeName);
    sm.setApi(api);
    // Incremented first, so RITdb file IDs start at "1"; a failed send is only reported, not kept
    // for retry.
    sm.setMessageId(Integer.toString(_equiplogCount));
    sm.setTopicExtension("archive/"+getCellId()); 
    return sendSmToCell(sm);
  } 
  
  public void sendDataLogFile(String api, byte[] rawLog)  
  {
    SystemMessage sm = new SystemMessage("","",null,null);
    sm.getPayload().put(rawLog);
    sm.setChannel(_connection._nodeName);
    sm.setApi(api);
    // The post-increment gives IDs from "0"; this counter is shared with sendDataLogWindow, so the
    // two kinds draw from one sequence.
    sm.setMessageId(Integer.toString(_datalogCount++));
    sm.setTopicExtension("archive/"+getCellId()); 
    sendSmToCell(sm);
  } 
  
  public void sendDataLogWindow(String api, byte[] tableData)
  {
    SystemMessage sm = new SystemMessage("","",null,null);
    sm.getPayload().put(tableData);
    sm.setChannel(_connection._nodeName);
    sm.setApi(api);
    sm.setMessageId(Integer.toString(_datalogCount++));
    sm.setTopicExtension("window/"+getCellId()); 
    sendSmToCell(sm);
  }
}
