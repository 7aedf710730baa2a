/*
 * Tests the equipment log pipeline: translating raw tester logs, comparing each with the tester's
 * previous log, and importing logs from directories. RawEquipLogs builds the raw logs, which are
 * handed to Reflector, a ReflectorModel, the file importer or a translator's main method. Each
 * saved object is found in the Guru by its PgmLoadMarker. A tester's first log gets
 * ti.equip.IsChange "unknown". Later logs get "true" or "false" depending on whether they differ
 * from the tester's log before them.
 */
package ti.ritdbAnalysis.equipmentLogs;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ritdbReflector.ReflectorModel;
import rtalk.guru.Guru;
import rtalk.sm.RiriUtilities;
import rtalk.sm.SmArray;
import rtalk.sm.SystemMessage;
import rtalk.util.GuruUtilities;
import ti.RawEquipLogs;
import ti.TestCell;
import ti.ritdbEvents.TiEquipmentLogFileImporter;
import ti.ritdbEvents.TiTestwarePortal;

public class EquipmentLogsTest
{
	/**
	 * JUnit makes a new temporary directory for each test, and startCell gives it a new cell and
	 * Guru.
	 */
	@TempDir
	Path _dir;
	TestCell _cell;
	Guru _guru;

	@BeforeEach
	public void startCell() throws Exception
	{
		_cell = new TestCell();
		_guru = TestCell.guru(_dir);
	}

	@AfterEach
	public void stopCell()
	{
		_guru.close();
		_cell.close();
	}

	private byte[] raw(String name, List<String> rows) throws Exception
	{
		// writes the rows as a raw log file in the temp directory and returns its bytes, which is
		// the payload the monitors expect.
		return GuruUtilities.getFile(RawEquipLogs.write(_dir.resolve(name).toFile(), rows));
	}

	/** the keys of the object saved with this PgmLoadMarker, waiting for it */
	private HashMap<String, String> saved(String marker, String... keys) throws Exception
	{
		HashMap<String, String> query = new HashMap<>();
		query.put("ri.sys.PgmLoadMarker", marker);
		HashMap<String, String> values = new HashMap<>();
		// polls up to 150 times 100 ms, about 15 s, and returns null if the object never appears.
		// Only the first value of each key is kept.
		for(int i = 0; i < 150; i++)
		{
			HashMap<String, SmArray> found = GuruUtilities.guruKeyValues(query, new ArrayList<>(List.of(keys)), null, _cell);
			if(found != null && !found.isEmpty())
			{
				for(String key : keys) values.put(key, found.get(key).toList().get(0));
				return values;
			}
			Thread.sleep(100);
		}
		return null;
	}

	@Test
	public void reflectorComparesEachLogWithTheTestersPreviousOne() throws Exception
	{
		// Reflector.main gets an empty standard input. It runs on a daemon thread, so it does not
		// keep the JVM alive, and the 2 s sleep gives it time to start.
		System.setIn(new ByteArrayInputStream(new byte[0]));
		Thread reflector = new Thread(() -> Reflector.main(new String[] {"verbose"}));
		reflector.setDaemon(true);
		reflector.start();
		Thread.sleep(2000);
		HashMap<String, String> args = new HashMap<>();
		args.put("nodeName", "tst12");
		args.put("cellId", "tst12");
		TiTestwarePortal tester = new TiTestwarePortal(args);

		tester.sendRITdbFile("tiEquip_iflex", raw("a.db", RawEquipLogs.rows("g1", "2020-01-01T05:49:17", "INTEGRAFLEX", false, true)));
		assertEquals("unknown", saved("g1", "ti.equip.IsChange").get("ti.equip.IsChange"));
		// g2 and g3 are built with the same flag, so g2 differs from g1 and gives "true", while g3
		// matches g2 and gives "false".
		tester.sendRITdbFile("tiEquip_iflex", raw("b.db", RawEquipLogs.rows("g2", "2020-01-02T05:49:17", "INTEGRAFLEX", true, true)));
		HashMap<String, String> keys = saved("g2", "ti.equip.IsChange", "ri.sys.SystemID", "ri.equip.TesterType", "ri.sys.StartTimeUTC");
		assertEquals("true", keys.get("ti.equip.IsChange"));
		assertEquals("tst12", keys.get("ri.sys.SystemID"));
		assertEquals("INTEGRAFLEX", keys.get("ri.equip.TesterType"));
		assertEquals("2020-01-02T05:49:17", keys.get("ri.sys.StartTimeUTC"));
		// the change also publishes an events message with an EQUIP_STATUS event class and the new
		// serial number SN2.
		SystemMessage events = _cell.next("events", 10);
		String text = RiriUtilities.cborAsRiriString(events.getPayload());
		assertTrue(text.contains("[\"EVENT_CLASS\", \"EQUIP_STATUS\""), text);
		assertTrue(text.contains("[\"SERIAL_NUMBER\", \"SN2\""), text);
		tester.sendRITdbFile("tiEquip_iflex", raw("c.db", RawEquipLogs.rows("g3", "2020-01-03T05:49:17", "INTEGRAFLEX", true, true)));
		assertEquals("false", saved("g3", "ti.equip.IsChange").get("ti.equip.IsChange"));
		tester.close();
	}

	@Test
	public void compareLogsSqlMarksAChangeBySql() throws Exception
	{
		HashMap<String, String> args = new HashMap<>();
		args.put("translate", "ti.ritdbAnalysis.equipmentLogs.TranslateIntegraFLEX");
		args.put("monitor", "tiEquip_iflex");
		args.put("eventGen", "ti.ritdbAnalysis.equipmentLogs.CompareLogsSql");
		ReflectorModel model = new ReflectorModel(_cell, null, args);
		String[] markers = {"s1", "s2", "s3"};
		String[] expected = {"unknown", "true", "false"};
		for(int i = 0; i < 3; i++)
		{
			SystemMessage sm = new SystemMessage(null, "tiEquip_iflex", null, null);
			// for i from 0 to 2, the dates are 2020-01-01 to 2020-01-03. The flag is false only
			// for s1, so the expected results are unknown, then true for the first changed log,
			// then false for the repeat.
			sm.getPayload().put(raw(markers[i] + ".db", RawEquipLogs.rows(markers[i], "2020-01-0" + (i + 1) + "T05:49:17", "INTEGRAFLEX", i > 0, true)));
			model.modelReceiveSmFromCell(sm);
			assertEquals(expected[i], saved(markers[i], "ti.equip.IsChange").get("ti.equip.IsChange"));
		}
	}

	/** hands each raw log to a model with this translator and eventGen, as the cell would */
	private void reflect(String translate, String eventGen, List<List<String>> logs) throws Exception
	{
		HashMap<String, String> args = new HashMap<>();
		args.put("translate", "ti.ritdbAnalysis.equipmentLogs." + translate);
		args.put("monitor", "tiEquip_log");
		// eventGen is optional. With null, the model only translates and saves each log.
		if(eventGen != null) args.put("eventGen", "ti.ritdbAnalysis.equipmentLogs." + eventGen);
		ReflectorModel model = new ReflectorModel(_cell, null, args);
		for(List<String> log : logs)
		{
			SystemMessage sm = new SystemMessage(null, "tiEquip_log", null, null);
			// every log is written to the same log.db. Its bytes are read into the message before
			// the next log overwrites the file.
			sm.getPayload().put(raw("log.db", log));
			model.modelReceiveSmFromCell(sm);
		}
	}

	private static String valueIn(String file, String sql) throws Exception
	{
		try(Connection c = DriverManager.getConnection("jdbc:sqlite:" + file))
		{
			return TestCell.value(c, sql);
		}
	}

	/** S4 (resource 1, slot 4) beside S2 (resource 3, slot 2), and a channel on S1's pin */
	private static List<String> withS4(List<String> log)
	{
		ArrayList<String> rows = new ArrayList<>(log);
		// each row is written as entity|index|name|value. Entity 10 is slot S4, and the last row
		// adds CHANNEL_ID 1 to entity 6 at index 5.
		rows.addAll(List.of("10|0|ENTITY_TYPE|PIN", "10|1|HW_INFO_ID|1", "10|0|SLOT_NUMBER|4", "10|0|SLOT_UNIQUE_ID|S4", "6|5|CHANNEL_ID|1"));
		return rows;
	}

	/**
	 * a result of 2 means S2 and S4 are kept as two separate slot entities.
	 */
	private static final String S2_S4 = "select count(distinct entityID) from ritdb1 where name='SLOT_UNIQUE_ID' and value in ('S2', 'S4')";

	@Test
	public void integraFlexLogsKeepEachSlotAndCompareSlotsWithoutBoards() throws Exception
	{
		List<String> first = withS4(RawEquipLogs.withModules(RawEquipLogs.rows("c1", "2020-01-01T05:49:17", "INTEGRAFLEX", false, true)));
		// then S1 keeps no board and S2 turns defective
		ArrayList<String> second = new ArrayList<>(RawEquipLogs.rows("c2", "2020-01-02T05:49:17", "INTEGRAFLEX", false, true));
		// removes entity 6's BOARD_ID at index 4 and all of entity 7. Entity 7 is then redefined
		// as S2, now a defective slot.
		second.removeIf(r -> r.startsWith("6|4|BOARD_ID") || r.startsWith("7|"));
		second.addAll(List.of("7|0|ENTITY_TYPE|DEFECTIVE_SLOT", "7|0|SLOT_NUMBER|2", "7|0|SLOT_UNIQUE_ID|S2"));
		reflect("TranslateIntegraFLEX", "CompareLogs", List.of(first, second));
		String log = saved("c1", "objPath").get("objPath");
		assertEquals("2", valueIn(log, S2_S4));
		// the first log, read back from its saved objPath, keeps the channel with index 1, both
		// slot entities, two module index rows for S1 and the tester name tst12.
		assertEquals("1", valueIn(log, "select indexID from ritdb1 where name='CHANNEL_EID'"));
		assertEquals("2", valueIn(log, RawEquipLogs.S1_MODULE_INDEXES));
		assertEquals("tst12", valueIn(log, "select value from ritdb1 where name='CELL_INVENTORY_NAME'"));
		// the second log counts as a change even though S1 lost its board and S2 became defective.
		assertEquals("true", saved("c2", "ti.equip.IsChange").get("ti.equip.IsChange"));
	}

	@Test
	public void ets364And93KLogsAreTranslated() throws Exception
	{
		ArrayList<String> noHost = new ArrayList<>(RawEquipLogs.rows("e2", "2020-01-02T05:49:17", "ETS364", false, true));
		// the second ETS364 log has no HOSTID rows and must still be saved.
		noHost.removeIf(r -> r.contains("|HOSTID|"));
		reflect("TranslateETS364", null, List.of(withS4(RawEquipLogs.rows("e1", "2020-01-01T05:49:17", "ETS364", false, true)), noHost));
		String e1 = saved("e1", "objPath").get("objPath");
		assertEquals("tst12", valueIn(e1, "select value from ritdb1 where name='CELL_INVENTORY_NAME'"));
		assertEquals("2", valueIn(e1, S2_S4));
		assertNotNull(saved("e2", "objPath"));

		// a connection id of two parts stays, one of three is shortened
		ArrayList<String> k1 = new ArrayList<>(RawEquipLogs.rows("k1", "2020-01-02T054917", "93K", false, true));
		k1.addAll(List.of("20|0|ENTITY_TYPE|RESOURCE_CONNECTION", "20|0|CONNECTION_ID|A_B", "21|0|ENTITY_TYPE|RESOURCE_CONNECTION", "21|0|CONNECTION_ID|X_Y_Z"));
		reflect("Translate93K", null, List.of(k1));
		String log = saved("k1", "objPath").get("objPath");
		assertEquals("A_B", valueIn(log, "select value from ritdb1 where name='CONNECTION_ID' and entityID=20"));
		// CONNECTION_ID A_B has two parts and is kept. X_Y_Z has three parts and becomes TH1_Z.
		assertEquals("TH1_Z", valueIn(log, "select value from ritdb1 where name='CONNECTION_ID' and entityID=21"));
	}

	private Path logDirs() throws Exception
	{
		// each leaf directory is named facility_platform, and the importer takes the facility and
		// the tester type from that name.
		Path src = _dir.resolve("src");
		Files.createDirectories(src.resolve("TITL_INTEGRAFLEX"));
		Files.createDirectories(src.resolve("CLAB_ETS364"));
		Files.createDirectories(src.resolve("TITL_93K"));
		RawEquipLogs.write(src.resolve("TITL_INTEGRAFLEX/a.ritdb").toFile(), RawEquipLogs.rows("i1", "2020-01-01T05:49:17", "INTEGRAFLEX", false, true));
		// b.ritdb.gz holds a gzipped raw log, so the importer must handle compressed input too.
		try(GZIPOutputStream gz = new GZIPOutputStream(new FileOutputStream(src.resolve("TITL_INTEGRAFLEX/b.ritdb.gz").toFile())))
		{
			gz.write(raw("b.db", RawEquipLogs.rows("i2", "2020-01-02T05:49:17", "INTEGRAFLEX", true, true)));
		}
		RawEquipLogs.write(src.resolve("CLAB_ETS364/c.ritdb").toFile(), RawEquipLogs.rows("e1", "2020-01-01T05:49:17", "ETS364", false, true));
		RawEquipLogs.write(src.resolve("TITL_93K/d.ritdb").toFile(), RawEquipLogs.rows("k1", "2020-01-02T054917", "93K", false, true));
		return src;
	}

	@Test
	public void importerTranslatesAndSavesEveryLogOfTheLeafDirectories() throws Exception
	{
		Path src = logDirs();
		new TiEquipmentLogFileImporter(TiEquipmentLogFileImporter.parseArgs(new String[] {"src=" + src, "tmpDir=" + _dir}));
		String[][] expected = {{"i1", "TITL", "INTEGRAFLEX", "a.ritdb"}, {"i2", "TITL", "INTEGRAFLEX", "b.ritdb.gz"},
				{"e1", "CLAB", "ETS364", "c.ritdb"}, {"k1", "TITL", "93K", "d.ritdb"}};
		for(String[] log : expected)
		{
			HashMap<String, String> keys = saved(log[0], "ri.sys.ObjClass", "ri.sys.Facility", "ri.equip.TesterType", "ri.sys.ImportFile", "ri.sys.SystemID", "objPath");
			assertNotNull(keys, log[0]);
			assertEquals("RITdb.equipmentlog.tester", keys.get("ri.sys.ObjClass"), log[0]);
			assertEquals(log[1], keys.get("ri.sys.Facility"), log[0]);
			assertEquals(log[2], keys.get("ri.equip.TesterType"), log[0]);
			// ri.sys.ImportFile is the file name as found, including .gz.
			assertEquals(log[3], keys.get("ri.sys.ImportFile"), log[0]);
			assertEquals("tst12", keys.get("ri.sys.SystemID"), log[0]);
			try(Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(keys.get("objPath"))))
			{
				// the saved object has no table named narrow, and its ritdb1 table holds the slot
				// ids.
				assertFalse(c.createStatement().executeQuery("select 1 from sqlite_master where name='narrow'").next(), log[0]);
				assertTrue(c.createStatement().executeQuery("select 1 from ritdb1 where name='SLOT_UNIQUE_ID'").next(), log[0]);
			}
		}
	}

	@Test
	public void importerSkipsAPlatformItHasNoTranslatorFor() throws Exception
	{
		// UFLEX has no translator in this package. The test only checks that the import still runs
		// to its finish message.
		Path src = Files.createDirectories(_dir.resolve("src/TITL_UFLEX"));
		RawEquipLogs.write(src.resolve("u.ritdb").toFile(), RawEquipLogs.rows("u1", "2020-01-01T05:49:17", "UFLEX", false, true));
		String text = TestCell.printed(() -> new TiEquipmentLogFileImporter(TiEquipmentLogFileImporter.parseArgs(new String[] {"src=" + src, "tmpDir=" + _dir})));
		assertTrue(text.contains("finished importing"), text);
	}

	@Test
	public void importerTestModeTranslatesTheFirstFileAndPrintsItsKeys() throws Exception
	{
		Path src = logDirs();
		String text = TestCell.printed(() -> new TiEquipmentLogFileImporter(TiEquipmentLogFileImporter.parseArgs(new String[] {"src=" + src, "test=true", "speedTest", "tmpDir=" + _dir})));
		// one file of the two in the INTEGRAFLEX directory, in listing order
		assertTrue(text.contains("ri.sys.PgmLoadMarker -> i1") != text.contains("ri.sys.PgmLoadMarker -> i2"), text);
		assertTrue(text.contains("ri.sys.PgmLoadMarker -> e1"), text);
		assertTrue(text.contains("sync msg round trip (us)"), text);
	}

	@Test
	public void translateEts364TestWritesTheTranslatedCopy() throws Exception
	{
		File src = RawEquipLogs.write(_dir.resolve("ets.db").toFile(), withS4(RawEquipLogs.rows("t1", "2020-01-01T05:49:17", "ETS364", false, false)));
		try(Connection c = DriverManager.getConnection("jdbc:sqlite:" + src))
		{
			// the test translator reads a table named narrow, so ritdb1 is renamed first. The
			// translated copy is written next to the source, with "2" appended to its name.
			c.createStatement().executeUpdate("alter table ritdb1 rename to narrow");
		}
		TranslateETS364Test.main(new String[] {"src=" + src});
		try(Connection c = DriverManager.getConnection("jdbc:sqlite:" + src + "2"))
		{
			assertTrue(c.createStatement().executeQuery("select 1 from ritdb1 where name='PGM_LOAD_MARKER' or name='ti.GUID_PGM'").next());
			// the log has no FILE_INFO entity: every run, the last too, adds one
			assertEquals("FILE_INFO", TestCell.value(c, "select value from ritdb1 where name='ENTITY_TYPE' and value='FILE_INFO'"));
			assertEquals("2", TestCell.value(c, S2_S4));
		}

		// a file with no log in it: both runs report the failed translation
		File empty = _dir.resolve("empty.db").toFile();
		empty.createNewFile();
		String errors = TestCell.errors(() -> {
			new TranslateETS364Test().runTest(empty.toString());
			new TranslateETS364Test().runTestInMemory(empty.toString());
		});
		// with limit -1, split keeps trailing empty parts, so the part count minus one is the
		// number of times the error text occurs. Here it must be 2, one for each run.
		assertEquals(2, errors.split("no such table: narrow", -1).length - 1, errors);
	}

	@Test
	public void translate93KMainPrintsBothDateForms() throws Exception
	{
		String printed = TestCell.printed(() -> Translate93K.main(new String[0]));
		// the two forms of the same start time, with and without colons, print as the same
		// normalized time.
		assertEquals("2020-01-02T05:49:17\n2020-01-02T05:49:17\n", printed);
	}
}
