// Stand-in for the missing framework, written from the project's calls: a query omap that cannot be read.
package rlinda;

public class RlindaParseException extends Exception
{
	private static final long serialVersionUID = 1L;

	public RlindaParseException(String message)
	{
		super(message);
	}
}
