/*
 * Validator that accepts every input, returning true without reading the connection, keys or
 * model; its version is null.
 */
package ti.ritdbAnalysis.equipmentLogs;

import java.sql.Connection;
import java.util.HashMap;

import ritdbReflector.ValidatorInterface;

import rtalk.models.ModelInterface;

public class ValidateEagle implements ValidatorInterface
{
	
	public boolean validate(Connection conn,HashMap<String,String> guruKeys, ModelInterface model)
	{
		return true;
	}

	public String getVersion() {
		return null;
	}

}
