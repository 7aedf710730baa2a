/*
 * A model for the rtalk portal that keeps its startup arguments, a time zone read from "tz" (UTC
 * by default) and a sequence offset. Only the constructor stores state; all the overridden hooks
 * have empty bodies, and getVersion returns null.
 */
package ti.ritdbEvents;

import java.util.HashMap;

import rtalk.models.BaseModel;
import rtalk.models.ModelInterface;
import rtalk.portal.RtalkAppPortal;
import rtalk.ritdb.RitdbEvent;
import rtalk.sm.SmCborBuffer;
import rtalk.sm.SystemMessage;

public class Reflect93kEvents extends BaseModel
{
  HashMap<String,String> _genPara=new HashMap<>();
  private long           _seqOffset;
  private String         _timeZone="UTC";
  private String         _lastType;
  private String         _lastActivity;
  private HashMap<String,Long> _lastEventTime=new HashMap<>();
  public Reflect93kEvents(RtalkAppPortal portal,SystemMessage sm, HashMap<String,String> initialArgs)
  {
    _portal=portal;
    _genPara=initialArgs;
    
    // parameters to generate events.
    if( initialArgs.containsKey("tz") )
      _timeZone=initialArgs.get("tz");
    // Taken once at construction from RitdbEvent's event time reference, in milliseconds.
    _seqOffset=RitdbEvent.getEventTimeReferenceMs();
  }
  @Override
  public void modelInit() {
  }

  @Override
  public void modelReceiveSmFromCell(SystemMessage sm) {
    // messages arrive here as a custom api; no need for a channel
    if(sm.getApi().equals("93kEvent")) {
    }
  }

  @Override
  public void modelSendSmToCell(SystemMessage sm) {
  }

  @Override
  public void modelSendSmToCellSync(SystemMessage sm) {
  }

  @Override
  public void modelUpdate(ModelInterface oldModel) {
  }
  
  @Override
  public void modelClose() {
  }
  
  @Override
  public void modelExtendPing(SmCborBuffer reply) {
  }

  @Override
  public void modelHandleAdminSet(SystemMessage sm, HashMap<String, String> setCmds) {
  }

  @Override
  public String getVersion() {
    return null;
  }

}
