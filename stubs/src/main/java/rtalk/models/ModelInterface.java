// Stand-in for the missing framework, written from the project's calls: what translators and comparers ask of the model that runs them.
package rtalk.models;

import rtalk.portal.RtalkAppPortalInterface;

public interface ModelInterface
{
	RtalkAppPortalInterface getPortal();
}
