// Stand-in for the missing framework, written from the project's calls: a sink for errors and verbose lines.
package rtalk.util;

public interface RtalkLoggerInterface
{
	void logError(Exception e);

	void logVerbose(String line);
}
