/*
 * Builds small SQLite equipment logs for tests and files them in the guru. write creates a ritdb1
 * table and fills it with a fixed run entity (1) and cell-inventory entity (2), then gives each
 * slot two entity ids: one for the slot and one for the board that the slot points at through
 * BOARD_EID. save attaches the guru keys for class, tester type, facility, tester and start time.
 * Tests call write and hand the returned File to save; the start time given to save is expected to
 * match the log's RUN_START_DTTM_UTC.
 */
package ti;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.HashMap;

import rtalk.portal.RtalkAppPortal;
import rtalk.util.GuruUtilities;

/**
 * Test helper: small P010 equipment logs (RITdb files) of one tester, and their save to the
 * guru with the keys the importers give them.
 */
public class EquipLogFiles
{
	/** slots: {slotUniqueId, slotNumber, boardId, serial}; boardId null gives an EMPTY_SLOT */
	public static File write(File file, String runStartUtc, String pgmMarker, String[][] slots) throws Exception
	{
		// Removes any earlier file so each call starts from an empty database; connecting then
		// creates a new one.
		file.delete();
		try(Connection c = DriverManager.getConnection("jdbc:sqlite:" + file))
		{
			// sequence is assigned by SQLite, so rows keep their insert order; value2 is never
			// bound and stays null.
			c.createStatement().executeUpdate("create table ritdb1 (sequence INTEGER PRIMARY KEY AUTOINCREMENT, entityID INTEGER, indexID INTEGER, name TEXT, value NONE, value2 TEXT)");
			PreparedStatement insert = c.prepareStatement("insert into ritdb1 (entityID, indexID, name, value) values (?,?,?,?)");
			// Indexes 1 to 3 of entity 2 each group the class, name and version of one software
			// item.
			Object[][] rows = {
					{1, 0, "ENTITY_TYPE", "RUN_INFO"}, {1, 0, "RUN_START_DTTM_UTC", runStartUtc}, {1, 0, "TI_GUID_PGM", pgmMarker},
					{1, 0, "PRODUCT_ID", "P1"}, {1, 0, "LOT_ID", "L1"}, {1, 0, "JOB_NAME", "J1"},
					{2, 0, "ENTITY_TYPE", "CELL_INVENTORY"}, {2, 0, "CELL_INVENTORY_TYPE", "INTEGRAFLEX"},
					{2, 1, "CELL_SW_CLASS", "PRODUCT_PROGRAM"}, {2, 1, "CELL_SW_NAME", "prog1"}, {2, 1, "CELL_SW_VERSION", "1.0"},
					{2, 2, "CELL_SW_CLASS", "OS"}, {2, 2, "CELL_SW_NAME", "os"}, {2, 2, "CELL_SW_VERSION", "7"},
					{2, 3, "CELL_SW_CLASS", "USP"}, {2, 3, "CELL_SW_NAME", "usp"}, {2, 3, "CELL_SW_VERSION", "3.1"}};
			for(Object[] row : rows) insert(insert, row);
			// Slot ids start at 10 so they never clash with the fixed entities 1 and 2.
			int eid = 10;
			for(String[] slot : slots)
			{
				// Two ids are taken even for an empty slot, so three slots use ids 10 to 15: slots
				// 10, 12 and 14, boards 11, 13 and 15.
				int slotEid = eid++, boardEid = eid++;
				insert(insert, new Object[] {slotEid, 0, "ENTITY_TYPE", slot[2] == null ? "EMPTY_SLOT" : "RESOURCE_CONNECTION"});
				insert(insert, new Object[] {slotEid, 0, "SLOT_UNIQUE_ID", slot[0]});
				insert(insert, new Object[] {slotEid, 0, "SLOT_NUMBER", Integer.parseInt(slot[1])});
				// An empty slot gets only its three rows; its reserved board id is left unused.
				if(slot[2] == null) continue;
				insert(insert, new Object[] {slotEid, 0, "BOARD_EID", boardEid});
				insert(insert, new Object[] {boardEid, 0, "ENTITY_TYPE", "BOARD"});
				insert(insert, new Object[] {boardEid, 0, "BOARD_ID", slot[2]});
				insert(insert, new Object[] {boardEid, 0, "BOARD_TYPE", "DIGITAL"});
				insert(insert, new Object[] {boardEid, 0, "SERIAL_NUMBER", slot[3]});
			}
		}
		return file;
	}

	private static void insert(PreparedStatement insert, Object[] row) throws Exception
	{
		// Binds the first four elements in the order entityID, indexID, name, value; a shorter row
		// throws and later elements are ignored.
		for(int i = 0; i < 4; i++) insert.setObject(i + 1, row[i]);
		insert.executeUpdate();
	}

	/** saves the log to the guru as an importer would */
	public static void save(RtalkAppPortal portal, File log, String tester, String facility, String runStartUtc) throws Exception
	{
		HashMap<String, String> keys = new HashMap<>();
		keys.put("ri.sys.ObjClass", "RITdb.equipmentlog.tester");
		keys.put("ri.equip.TesterType", "INTEGRAFLEX");
		keys.put("ri.sys.Facility", facility);
		keys.put("ri.sys.SystemID", tester);
		keys.put("ri.sys.StartTimeUTC", runStartUtc);
		// The flag is stored as the string "true", like the other key values.
		keys.put("ti.equip.IsChange", "true");
		GuruUtilities.guruObjectSave(keys, GuruUtilities.getFile(log), portal);
	}
}
