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
		return GuruUtilities.getFile(RawEquipLogs.write(_dir.resolve(name).toFile(), rows));
	}

	/** the keys of the object saved with this PgmLoadMarker, waiting for it */
	private HashMap<String, String> saved(String marker, String... keys) throws Exception
	{
		HashMap<String, String> query = new HashMap<>();
		query.put("ri.sys.PgmLoadMarker", marker);
		HashMap<String, String> values = new HashMap<>();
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
		tester.sendRITdbFile("tiEquip_iflex", raw("b.db", RawEquipLogs.rows("g2", "2020-01-02T05:49:17", "INTEGRAFLEX", true, true)));
		HashMap<String, String> keys = saved("g2", "ti.equip.IsChange", "ri.sys.SystemID", "ri.equip.TesterType", "ri.sys.StartTimeUTC");
		assertEquals("true", keys.get("ti.equip.IsChange"));
		assertEquals("tst12", keys.get("ri.sys.SystemID"));
		assertEquals("INTEGRAFLEX", keys.get("ri.equip.TesterType"));
		assertEquals("2020-01-02T05:49:17", keys.get("ri.sys.StartTimeUTC"));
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
			sm.getPayload().put(raw(markers[i] + ".db", RawEquipLogs.rows(markers[i], "2020-01-0" + (i + 1) + "T05:49:17", "INTEGRAFLEX", i > 0, true)));
			model.modelReceiveSmFromCell(sm);
			assertEquals(expected[i], saved(markers[i], "ti.equip.IsChange").get("ti.equip.IsChange"));
		}
	}

	private Path logDirs() throws Exception
	{
		Path src = _dir.resolve("src");
		Files.createDirectories(src.resolve("TITL_INTEGRAFLEX"));
		Files.createDirectories(src.resolve("CLAB_ETS364"));
		Files.createDirectories(src.resolve("TITL_93K"));
		RawEquipLogs.write(src.resolve("TITL_INTEGRAFLEX/a.ritdb").toFile(), RawEquipLogs.rows("i1", "2020-01-01T05:49:17", "INTEGRAFLEX", false, true));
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
			assertEquals(log[3], keys.get("ri.sys.ImportFile"), log[0]);
			assertEquals("tst12", keys.get("ri.sys.SystemID"), log[0]);
			try(Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(keys.get("objPath"))))
			{
				assertFalse(c.createStatement().executeQuery("select 1 from sqlite_master where name='narrow'").next(), log[0]);
				assertTrue(c.createStatement().executeQuery("select 1 from ritdb1 where name='SLOT_UNIQUE_ID'").next(), log[0]);
			}
		}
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
		File src = RawEquipLogs.write(_dir.resolve("ets.db").toFile(), RawEquipLogs.rows("t1", "2020-01-01T05:49:17", "ETS364", false, false));
		try(Connection c = DriverManager.getConnection("jdbc:sqlite:" + src))
		{
			c.createStatement().executeUpdate("alter table ritdb1 rename to narrow");
		}
		TranslateETS364Test.main(new String[] {"src=" + src});
		try(Connection c = DriverManager.getConnection("jdbc:sqlite:" + src + "2"))
		{
			assertTrue(c.createStatement().executeQuery("select 1 from ritdb1 where name='PGM_LOAD_MARKER' or name='ti.GUID_PGM'").next());
			// the log has no FILE_INFO entity: every run, the last too, adds one
			assertEquals("FILE_INFO", TestCell.value(c, "select value from ritdb1 where name='ENTITY_TYPE' and value='FILE_INFO'"));
		}
	}

	@Test
	public void translate93KMainPrintsBothDateForms() throws Exception
	{
		String printed = TestCell.printed(() -> Translate93K.main(new String[0]));
		assertEquals("2020-01-02T05:49:17\n2020-01-02T05:49:17\n", printed);
	}
}
