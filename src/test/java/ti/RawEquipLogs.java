/*
 * Produces raw tester equipment logs as pipe-separated strings and writes them into a SQLite
 * ritdb1 table. rows builds one fixed log: run entity 1, hardware entity 3, boards 4 and 5, pin
 * entities 6 and 7 for slots S1 and S2, and empty slot 8. A pin's BOARD_ID row carries the board's
 * entity id as its indexID, and its HW_INFO_ID row uses index 3 to point at the hardware entity.
 * withModules extends such a list before write stores it.
 */
package ti;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: raw tester equipment logs (before translation), one ritdb1 row per
 * "entityID|indexID|name|value" line.
 */
public class RawEquipLogs
{
	/** a log of cell TST12: two boards in slots 1 and 2 (swapped when swapped), slot 3 empty */
	public static List<String> rows(String pgmUuid, String runUtc, String testerType, boolean swapped, boolean withFileInfo)
	{
		// pgmUuid fills PGM_UUID and TI_GUID_PGM and, prefixed "fu-", FILE_UUID; runUtc fills both
		// load and run time. With swapped false, pin 6 (S1) points at board 4 (B1) and pin 7 (S2)
		// at board 5 (B2); with swapped true, S1 gets B2 and S2 gets B1.
		ArrayList<String> rows = new ArrayList<>(List.of(
				"1|0|ENTITY_TYPE|RUN_INFO", "1|0|PGM_UUID|" + pgmUuid, "1|0|TI_GUID_PGM|" + pgmUuid, "1|0|PGM_LOAD_DTTM_UTC|" + runUtc,
				"1|0|RUN_DTTM_UTC|" + runUtc, "1|0|HOSTID|TST12-A", "1|0|TI_TESTER_TYPE|" + testerType, "1|0|OS_VERSION|7",
				"1|0|TESTER_EXEC_SW_TYPE|IGXL", "1|0|TESTER_EXEC_SW_VER|10.1", "1|0|TI_USP_VERSION|3.1", "1|0|TEST_PROGRAM|prog1",
				"1|0|PRODUCT_ID|dev1", "1|0|LOT_ID|lot1", "1|0|FILE_UUID|fu-" + pgmUuid,
				"3|0|ENTITY_TYPE|HW_INFO", "3|0|HW_INFO_ID|1", "3|0|BACKPLANE_SERIAL_ID|BP1",
				"4|0|ENTITY_TYPE|BOARD", "4|0|BOARD_ID|B1", "4|0|BOARD_TYPE|DIGITAL", "4|0|SERIAL_ID|SN1", "4|0|PART_NUMBER|PN1",
				"5|0|ENTITY_TYPE|BOARD", "5|0|BOARD_ID|B2", "5|0|BOARD_TYPE|DIGITAL", "5|0|SERIAL_ID|SN2", "5|0|PART_NUMBER|PN1",
				"6|0|ENTITY_TYPE|PIN", "6|3|HW_INFO_ID|1", "6|0|SLOT_NUMBER|1", "6|0|SLOT_UNIQUE_ID|S1", "6|" + (swapped ? 5 : 4) + "|BOARD_ID|1",
				"7|0|ENTITY_TYPE|PIN", "7|3|HW_INFO_ID|1", "7|0|SLOT_NUMBER|2", "7|0|SLOT_UNIQUE_ID|S2", "7|" + (swapped ? 4 : 5) + "|BOARD_ID|1",
				"8|0|ENTITY_TYPE|EMPTY_SLOT", "8|0|SLOT_NUMBER|3", "8|0|SLOT_UNIQUE_ID|S3"));
		// FILE_INFO entity 2 is appended after all the other rows, so the file's row order is not
		// entity order.
		if(withFileInfo) rows.addAll(List.of("2|0|ENTITY_TYPE|FILE_INFO", "2|0|RITDB_VERSION|1"));
		return rows;
	}

	/** modules on the pins of S1 and S2, and one on a second pin of S1 */
	public static List<String> withModules(List<String> log)
	{
		// Copies the input, so the caller's list is left unchanged, and it may be immutable.
		ArrayList<String> rows = new ArrayList<>(log);
		// Modules sit on pins 6, 7 and 11 under indexes 21, 22 and 23; pin 11 is a second pin of
		// slot S1 and has no BOARD_ID row.
		rows.addAll(List.of("6|21|MODULE_ID|1", "7|22|MODULE_ID|1",
				"11|0|ENTITY_TYPE|PIN", "11|3|HW_INFO_ID|1", "11|0|SLOT_NUMBER|1", "11|0|SLOT_UNIQUE_ID|S1", "11|23|MODULE_ID|1"));
		return rows;
	}

	/** how many indexes the module rows of S1's connection have */
	public static final String S1_MODULE_INDEXES = "select count(distinct indexID) from ritdb1 where name='MODULE_EID' and entityID=(select entityID from ritdb1 where name='SLOT_UNIQUE_ID' and value='S1')";

	public static File write(File file, List<String> rows) throws Exception
	{
		file.delete();
		try(Connection c = DriverManager.getConnection("jdbc:sqlite:" + file))
		{
			c.createStatement().executeUpdate("create table ritdb1 (sequence INTEGER PRIMARY KEY AUTOINCREMENT, entityID INTEGER, indexID INTEGER, name TEXT, value NONE, value2 TEXT)");
			PreparedStatement insert = c.prepareStatement("insert into ritdb1 (entityID, indexID, name, value) values (?,?,?,?)");
			for(String row : rows)
			{
				// The limit of 4 keeps any '|' inside the value: "6|5|BOARD_ID|1" gives entity 6,
				// index 5, name BOARD_ID, value "1".
				String[] f = row.split("\\|", 4);
				// Entity and index must parse as long; a bad line throws and leaves the file
				// partly written.
				insert.setLong(1, Long.parseLong(f[0]));
				insert.setLong(2, Long.parseLong(f[1]));
				insert.setString(3, f[2]);
				// Every value is bound as a string, unlike EquipLogFiles, which binds Java
				// integers for numeric fields.
				insert.setString(4, f[3]);
				insert.executeUpdate();
			}
		}
		return file;
	}
}
