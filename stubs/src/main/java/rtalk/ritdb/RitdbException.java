// Stand-in for the missing framework, written from the project's calls: a failure of a RITdb file.
package rtalk.ritdb;

public class RitdbException extends Exception
{
	private static final long serialVersionUID = 1L;

	public RitdbException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
