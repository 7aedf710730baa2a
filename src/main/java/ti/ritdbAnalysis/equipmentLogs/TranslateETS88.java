/*
 * Translator that does no work: translate reports false without touching the database, getUUID
 * returns null and updateGuruKeys leaves the map unchanged; only the version string carries a
 * value.
 */
package ti.ritdbAnalysis.equipmentLogs;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

import ritdbReflector.TranslatorInterface;

import rtalk.models.ModelInterface;

public class TranslateETS88 implements TranslatorInterface {

	@Override
	public String getVersion() {
		return "191001";
	}

	@Override
	public boolean translate(Connection scratchDb, ModelInterface model) throws SQLException{
		return false;
	}

	@Override
	public String getUUID(Connection scratchDb, ModelInterface model) {
		return null;
	}

	@Override
	public void updateGuruKeys(HashMap<String, String> guruKeys) {
		
	}

}
