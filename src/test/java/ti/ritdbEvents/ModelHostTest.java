/*
 * Tests three model classes, each run inside an RtalkModelPortal host that is started after the
 * broker. In the first test, a TiTestwarePortal sends profile lines to ReflectTiEvents, and the
 * test reads back the events that come out. In the second, equipment logs are sent to
 * ReflectEquipInventory, and the Guru store is then queried for the keys each log was saved under.
 * In the third, Reflect93kEvents is expected to answer nothing. profileLine builds the
 * fixed-column lines that other tests share, and saved and keyOf find stored logs by their load
 * marker.
 */
package ti.ritdbEvents;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import rtalk.guru.Guru;
import rtalk.models.RtalkModelPortal;
import rtalk.sm.RiriUtilities;
import rtalk.sm.SmArray;
import rtalk.sm.SmCodec;
import rtalk.sm.SmOmap;
import rtalk.sm.SystemMessage;
import rtalk.util.GuruUtilities;
import ti.RawEquipLogs;
import ti.TestCell;

public class ModelHostTest
{
	@TempDir
	Path _dir;

	/** a profile line: id in columns 0-4, date at 6, time at 18, key=value pairs from 26 */
	public static String profileLine(int id, String date, String time, String rest)
	{
		// For id 19, date "5 Aug 19" and time "10:05:03", the format gives three spaces, 19, a
		// space, the date padded to 11 characters, a space, the time and a space. That makes 27
		// characters before the key=value pairs.
		return String.format("%5d %-11s %8s %s", id, date, time, rest);
	}

	static RtalkModelPortal host(String model) throws Exception
	{
		// The broker must run before the portal is created, since the portal connects on
		// construction; the model class is chosen by its full name alone.
		TestCell.startBroker();
		HashMap<String, String> args = new HashMap<>();
		args.put("model", model);
		return new RtalkModelPortal(null, args);
	}

	@Test
	public void reflectTiEventsTurnsProfileLinesIntoEvents() throws Exception
	{
		TestCell cell = new TestCell();
		RtalkModelPortal host = host("ti.ritdbEvents.ReflectTiEvents");
		HashMap<String, String> args = new HashMap<>();
		args.put("nodeName", "tst12");
		args.put("cellId", "tst12");
		TiTestwarePortal tester = new TiTestwarePortal(args);
		// no event from a short line or a date that does not parse; a count that is no number is left out
		assertTrue(tester.sendProfile(new String[] {profileLine(19, "5 Aug 19", "10:05:03", "HSTNM=TST12-A LOT=L1"), "too short",
				profileLine(19, "5 Xyz 19", "10:05:04", "LOT=L1"), profileLine(19, "5 Aug 19", "10:05:05", "HSTNM=TST12-A U=x GU=3")}));

		// Of the four lines, only the first and the last are expected to become events. The short
		// line and the line with the unreadable month "Xyz" give none, which is why the payload
		// holds two events.
		SystemMessage sm = cell.next("events", 10);
		assertNotNull(sm);
		List<Object> events = SmCodec.items(sm.getPayload());
		assertEquals(2, events.size());
		// Only the last two topic-extension entries are compared, so whatever comes before them is
		// left open.
		assertEquals(List.of("CELL_PROGRESS", "endWindow"), List.of(sm.getTopicExtension()).subList(sm.getTopicExtension().length - 2, sm.getTopicExtension().length));
		SmOmap event = (SmOmap)events.get(0);
		SmOmap metadata = (SmOmap)event.get("metadata");
		assertEquals("tst12", metadata.get("sourceID"));
		assertEquals("tst12", metadata.get("cellID"));
		assertEquals("1", metadata.get("msgID"));
		String rows = RiriUtilities.cborAsRiriString(sm.getPayload());
		// "5 Aug 19" at 10:05:03 is expected as 2019-08-05T10:05:03.0000, with a four-digit
		// fraction.
		assertTrue(rows.contains("[\"EVENT_DTTM_UTC\", \"2019-08-05T10:05:03.0000\""), rows);
		for(String name : new String[] {"EVENT_NAME", "EVENT_CLASS", "OEE_STATE"}) assertTrue(rows.contains("[\"" + name + "\", "), rows);
		assertTrue(rows.contains("[\"EVENT_CELL_ID\", \"tst12\""), rows);
		// GU=3 is expected as the number 3, not as text; the U=x pair is expected to be left out.
		assertTrue(rows.contains("[\"GOOD_COUNT\", 3"), rows);

		// a message without a topic extension is answered too
		SystemMessage bare = new SystemMessage("tst12", "tiEvent", null, null);
		// The line goes straight into the payload, with no node name in the topic, so sourceID is
		// expected to fall back to "unknown".
		bare.getPayload().put(profileLine(19, "5 Aug 19", "10:06:00", "LOT=L1"));
		cell.sendSmToCell(bare);
		sm = cell.next("events", 10);
		assertNotNull(sm);
		assertEquals("unknown", ((SmOmap)((SmOmap)SmCodec.items(sm.getPayload()).get(0)).get("metadata")).get("sourceID"));
		tester.close();
		host.close();
		cell.close();
	}

	/**
	 * Counts the Guru objects whose PgmLoadMarker equals marker by the objPath values returned; a
	 * null or empty answer counts as 0.
	 */
	private int saved(TestCell cell, String marker)
	{
		HashMap<String, String> query = new HashMap<>();
		query.put("ri.sys.PgmLoadMarker", marker);
		HashMap<String, SmArray> found = GuruUtilities.guruKeyValues(query, new ArrayList<>(List.of("objPath")), null, cell);
		return found == null || found.isEmpty() ? 0 : found.get("objPath").toList().size();
	}

	/**
	 * Polls up to 100 times, 100 ms apart, for a first save under the marker, then returns the
	 * first value of key. A match is assumed to exist by then.
	 */
	private String keyOf(TestCell cell, String marker, String key) throws Exception
	{
		HashMap<String, String> query = new HashMap<>();
		query.put("ri.sys.PgmLoadMarker", marker);
		for(int i = 0; i < 100 && saved(cell, marker) == 0; i++) Thread.sleep(100);
		return GuruUtilities.guruKeyValues(query, new ArrayList<>(List.of(key)), null, cell).get(key).toList().get(0);
	}

	@Test
	public void reflectEquipInventorySavesEachLogOnceWithItsKeys() throws Exception
	{
		TestCell cell = new TestCell();
		Guru guru = TestCell.guru(_dir);
		RtalkModelPortal host = host("ti.ritdbEvents.ReflectEquipInventory");
		HashMap<String, String> args = new HashMap<>();
		args.put("nodeName", "tst12");
		args.put("cellId", "tst12");
		TiTestwarePortal tester = new TiTestwarePortal(args);

		// The first argument of rows, g1, is the marker that keyOf and saved later search by.
		byte[] first = GuruUtilities.getFile(RawEquipLogs.write(_dir.resolve("a.db").toFile(), RawEquipLogs.rows("g1", "2020-01-02T05:49:17", "INTEGRAFLEX", false, true)));
		tester.sendRITdbFile("tiEquiplog", first);
		// The object class is fixed, the system id comes from the portal's node name tst12, and
		// the start time and tester type come from the log.
		assertEquals("RITdb.equipmentlog.tester", keyOf(cell, "g1", "ri.sys.ObjClass"));
		assertEquals("tst12", keyOf(cell, "g1", "ri.sys.SystemID"));
		assertEquals("2020-01-02T05:49:17", keyOf(cell, "g1", "ri.sys.StartTimeUTC"));
		assertEquals("INTEGRAFLEX", keyOf(cell, "g1", "ri.equip.TesterType"));

		// The same bytes are sent a second time; saved(cell, "g1") equal to 1 below shows that the
		// log is kept only once.
		tester.sendRITdbFile("tiEquiplog", first);
		// a later log without FILE_INFO gets a FILE_INFO entity of its own; S1's modules come from two pins
		tester.sendRITdbFile("tiEquiplog", GuruUtilities.getFile(RawEquipLogs.write(_dir.resolve("b.db").toFile(), RawEquipLogs.withModules(RawEquipLogs.rows("g2", "2020-01-03T05:49:17", "INTEGRAFLEX", true, false)))));
		// keyOf waits until the g2 log is stored and returns the path of its saved SQLite file,
		// which is opened below.
		File second = new File(keyOf(cell, "g2", "objPath"));
		assertEquals(1, saved(cell, "g1"));
		try(Connection c = DriverManager.getConnection("jdbc:sqlite:" + second))
		{
			// Finds the entity that holds RITDB_VERSION and reads that entity's ENTITY_TYPE.
			ResultSet rs = c.createStatement().executeQuery("select value from ritdb1 where name='ENTITY_TYPE' and entityID=(select entityID from ritdb1 where name='RITDB_VERSION')");
			assertTrue(rs.next());
			assertEquals("FILE_INFO", rs.getString(1));
			assertEquals("2", TestCell.value(c, RawEquipLogs.S1_MODULE_INDEXES));
		}
		tester.close();
		host.close();
		guru.close();
		cell.close();
	}

	@Test
	public void reflect93kEventsLoadsAndAnswersNothing() throws Exception
	{
		TestCell cell = new TestCell();
		RtalkModelPortal host = host("ti.ritdbEvents.Reflect93kEvents");
		// The host sends a 93kEvent; the cell sees that message itself, and then no message with
		// any other api within the wait.
		host.sendSmToCell(new SystemMessage("x", "93kEvent", null, null));
		assertNotNull(cell.next("93kEvent", 10));
		assertNull(cell.next(sm -> !"93kEvent".equals(sm.getApi()), 2));
		host.close();
		cell.close();
	}
}
