// Stand-in for the missing framework, written from the project's calls: what a model or translator asks of its portal.
package rtalk.portal;

public interface RtalkAppPortalInterface
{
	String getFacility();

	void logError(String error);

	void logError(Exception e);

	long getNextEid();
}
