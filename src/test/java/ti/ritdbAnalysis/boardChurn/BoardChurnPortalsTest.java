/*
 * Tests the board churn portals against a test cell and a Guru that each test starts fresh. Two
 * equipment logs are saved for tester T1 in facility F1 a day apart, and between them slots S1 and
 * S2 swap boards B1 and B2. Each test opens a RinterfacePortal on the temp directory, and stopCell
 * closes it, the Guru and the cell in the reverse of the order they were made. Replies and output
 * files arrive asynchronously, so the tests poll files under toFromRtalk and database tables with
 * bounded sleeps before asserting.
 */
package ti.ritdbAnalysis.boardChurn;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import rtalk.guru.Guru;
import rtalk.sm.SmCborBuffer;
import rtalk.sm.SmCodec;
import rtalk.sm.SmOmap;
import rtalk.sm.SystemMessage;
import rtalk.util.GuruObject;
import rtalk.util.GuruUtilities;
import ti.EquipLogFiles;
import ti.TestCell;
import ti.TestMariaDb;
import ti.churn.BoardChurnNoGuiMain;

public class BoardChurnPortalsTest
{
	/**
	 * JUnit makes a new temporary directory for each test, so every run starts with no logs,
	 * databases or output files.
	 */
	@TempDir
	Path _dir;
	TestCell _cell;
	Guru _guru;
	RinterfacePortal _spotfire;

	@BeforeEach
	public void startCell() throws Exception
	{
		_cell = new TestCell();
		_guru = TestCell.guru(_dir);
		// each row holds a slot id, a slot number, a board id and a serial number. The after rows
		// swap the boards, so the second log differs from the first in both slots.
		String[][] before = {{"S1", "1", "B1", "SN1"}, {"S2", "2", "B2", "SN2"}};
		String[][] after = {{"S1", "1", "B2", "SN2"}, {"S2", "2", "B1", "SN1"}};
		// the two logs are saved for the same tester and facility, with start times a day apart,
		// so that both fall inside the window that churnArgs uses.
		EquipLogFiles.save(_cell, EquipLogFiles.write(_dir.resolve("a.ritdb").toFile(), "2020-01-01T00:00:00", "g1", before), "T1", "F1", "2020-01-01T00:00:00");
		EquipLogFiles.save(_cell, EquipLogFiles.write(_dir.resolve("b.ritdb").toFile(), "2020-01-02T00:00:00", "g2", after), "T1", "F1", "2020-01-02T00:00:00");
		HashMap<String, String> home = RinterfacePortal.parseArgs(new String[] {"home=" + _dir});
		// the portal is made with no message, only the home argument, so it serves requests sent
		// to it through the cell.
		_spotfire = new RinterfacePortal(null, home);
	}

	@AfterEach
	public void stopCell()
	{
		_spotfire.close();
		_guru.close();
		_cell.close();
	}

	/**
	 * waits up to 150 times 100 ms, about 15 s, for the file to appear in toFromRtalk. The file is
	 * returned even if it never appeared, so a caller that reads it fails then. The file can exist
	 * before it is completely written.
	 */
	private File written(String name) throws Exception
	{
		File file = _dir.resolve("toFromRtalk").resolve(name).toFile();
		for(int i = 0; i < 150 && !file.exists(); i++) Thread.sleep(100);
		return file;
	}

	/**
	 * the window from 2019-12-31 to 2020-01-03 covers both saved logs. The extra arguments are
	 * parsed and put in last, so a key given in more replaces the default.
	 */
	private HashMap<String, String> churnArgs(String... more)
	{
		HashMap<String, String> args = BoardChurnNoGuiMain.parseArgs(new String[] {"platform=INTEGRAFLEX", "facility=F1",
				"startTimeUtc=2019-12-31T00:00:00", "stopTimeUtc=2020-01-03T00:00:00", "tmpDir=" + _dir});
		args.putAll(BoardChurnNoGuiMain.parseArgs(more));
		return args;
	}

	@Test
	public void convertToWideFromBoardChurnWritesTheViewsAndTheSqliteDestination() throws Exception
	{
		File dest = _dir.resolve("dest.sqlite").toFile();
		try(Connection c = DriverManager.getConnection("jdbc:sqlite:" + dest))
		{
			// RITDB_LOG must exist before the run, because the assertions below read the
			// EVENT_CLASS row written to it.
			c.createStatement().executeUpdate("create table RITDB_LOG (sequence INTEGER, entityID INTEGER, indexID INTEGER, name TEXT, value TEXT)");
		}
		new BoardChurnNoGuiMain(null, churnArgs("equipChgDb=chg1", "oracle=true", "driver=sqlite", "connect=" + dest));

		// the copy of the narrow table to the destination comes last
		try(Connection c = DriverManager.getConnection("jdbc:sqlite:" + dest))
		{
			// waits up to about 15 s for the narrow table, then 500 ms more so that its rows are
			// in before they are counted. Table names are the facility and the platform joined
			// with underscores, followed by a suffix.
			for(int i = 0; i < 150 && TestCell.value(c, "select count(*) from sqlite_master where name='F1_INTEGRAFLEX_NARROW'").equals("0"); i++) Thread.sleep(100);
			Thread.sleep(500);
			assertEquals("WATERMARK", TestCell.value(c, "select value from RITDB_LOG where name='EVENT_CLASS'"));
			for(String table : new String[] {"F1_INTEGRAFLEX_BYTESTER", "F1_INTEGRAFLEX_BYBOARD", "F1_INTEGRAFLEX_NARROW"})
				assertTrue(Integer.parseInt(TestCell.value(c, "select count(*) from " + table)) > 0, table);
		}
		// the by-tester and by-board outputs are separate sqlite files with a main table, found
		// through written().
		for(String name : new String[] {"F1_INTEGRAFLEX_BoardChurnByTester.sqlite", "F1_INTEGRAFLEX_BoardChurnByBoard.sqlite"})
			try(Connection c = DriverManager.getConnection("jdbc:sqlite:" + written(name)))
			{
				assertTrue(Integer.parseInt(TestCell.value(c, "select count(*) from main")) > 0, name);
			}
		try(Connection c = DriverManager.getConnection("jdbc:sqlite:" + written("F1_INTEGRAFLEX_newWide")))
		{
			// B2 moved into S1 between the two logs, so the wide output has a SlotUpdate event for
			// B2.
			assertEquals("SlotUpdate", TestCell.value(c, "select eventName from wide where boardId='B2' and eventName='SlotUpdate'"));
		}
	}

	@Test
	public void convertToWideCopiesTheViewsToAnOracleModeDatabase() throws Exception
	{
		String connect = TestMariaDb.connect();
		try(Connection c = DriverManager.getConnection(connect, "u", "p"))
		{
			// the table is dropped first because the MariaDB database can outlive one test run.
			// The Oracle-style column types are accepted in Oracle mode.
			c.createStatement().executeUpdate("drop table if exists RITDB_LOG");
			c.createStatement().executeUpdate("create table RITDB_LOG (sequence NUMBER, entityID NUMBER, indexID NUMBER, name VARCHAR2(200), value VARCHAR2(200))");
		}
		// useLocalDb writes the change db to tmpDir, named after the window with the colons
		// removed from its times, as the next line expects.
		new BoardChurnNoGuiMain(null, churnArgs("useLocalDb"));
		File db = _dir.resolve("EquipChangeDb_2019-12-31T000000_To_2020-01-03T000000.ritdb").toFile();
		// the convertToWide omap carries the facility, the platform, the connection and the Oracle
		// flag. The db file's bytes follow as the second payload item. With facility F2 and
		// platform IFLEX, the tables become F2_IFLEX_*.
		SystemMessage sm = new SystemMessage("spotfire", "action", null, null);
		sm.getPayload().startOmap("convertToWide");
		sm.getPayload().put("facility", "F2");
		sm.getPayload().put("platform", "IFLEX");
		sm.getPayload().put("driver", "oracle");
		sm.getPayload().put("connect", connect);
		sm.getPayload().put("user", "u");
		sm.getPayload().put("password", "p");
		sm.getPayload().put("oracle", "true");
		sm.getPayload().end();
		sm.getPayload().put(GuruUtilities.getFile(db));
		_cell.sendSmToCell(sm);
		try(Connection c = DriverManager.getConnection(connect, "u", "p"))
		{
			// MariaDB lists tables in information_schema rather than sqlite_master. The same wait
			// of about 15 s and then 500 ms applies.
			for(int i = 0; i < 150 && TestCell.value(c, "select count(*) from information_schema.tables where table_name='F2_IFLEX_NARROW'").equals("0"); i++) Thread.sleep(100);
			Thread.sleep(500);
			assertEquals("WATERMARK", TestCell.value(c, "select value from RITDB_LOG where name='EVENT_CLASS'"));
			for(String table : new String[] {"F2_IFLEX_BYTESTER", "F2_IFLEX_BYBOARD", "F2_IFLEX_NARROW"})
				assertTrue(Integer.parseInt(TestCell.value(c, "select count(*) from " + table)) > 0, table);
		}
	}

	@Test
	public void saveRtDFWritesMetadataAndData() throws Exception
	{
		SystemMessage sm = new SystemMessage("spotfire", "action", null, null);
		// a saveRtDF message is the omap with the name, then the metadata bytes, then the sqlite
		// bytes, in that order.
		sm.getPayload().startOmap("saveRtDF");
		sm.getPayload().put("name", "df1");
		sm.getPayload().end();
		sm.getPayload().put(new byte[] {1});
		sm.getPayload().put(new byte[] {2, 3});
		_cell.sendSmToCell(sm);
		// written() can return as soon as the file exists. This loop also waits, up to 5 s, until
		// all 2 data bytes are in.
		for(int i = 0; i < 50 && written("df1.sqlite").length() < 2; i++) Thread.sleep(100);
		assertArrayEquals(new byte[] {1}, GuruUtilities.getFile(written("df1.metadata")));
		assertArrayEquals(new byte[] {2, 3}, GuruUtilities.getFile(written("df1.sqlite")));

		// a name with folders is saved under its last part, in toFromRtalk
		sm = new SystemMessage("spotfire", "action", null, null);
		sm.getPayload().startOmap("saveRtDF");
		// the name runs/df2 is saved as df2.sqlite directly in toFromRtalk.
		sm.getPayload().put("name", "runs/df2");
		sm.getPayload().end();
		sm.getPayload().put(new byte[] {4});
		sm.getPayload().put(new byte[] {5});
		_cell.sendSmToCell(sm);
		for(int i = 0; i < 50 && written("df2.sqlite").length() < 1; i++) Thread.sleep(100);
		assertArrayEquals(new byte[] {5}, GuruUtilities.getFile(written("df2.sqlite")));
	}

	@Test
	public void loadEquipChangeDbKeepsASlotNamedBeforeItsAction() throws Exception
	{
		File db = _dir.resolve("chg.ritdb").toFile();
		try(Connection c = DriverManager.getConnection("jdbc:sqlite:" + db))
		{
			// the value column has no type affinity, so origSlotEid keeps the integer 2000002
			// rather than a text form of it.
			c.createStatement().executeUpdate("create table ritdb1 (sequence INTEGER, entityID INTEGER, indexID INTEGER, name TEXT, value NONE)");
			// origSlotEid at sequence 2 points to entity 2000002 before that entity's ACTION row
			// at sequence 3. The SlotEnd entity is loaded into ends rather than changes.
			c.createStatement().executeUpdate("insert into ritdb1 values (1, 2000001, 0, 'ACTION', 'SlotUpdate'), (2, 2000001, 0, 'origSlotEid', 2000002),"
					+ " (3, 2000002, 0, 'ACTION', 'SlotInit'), (4, 2000002, 0, 'boardId', 'B1'), (5, 2000003, 0, 'ACTION', 'SlotEnd')");
		}
		java.util.ArrayList<SlotInfo> changes = new java.util.ArrayList<>(), ends = new java.util.ArrayList<>();
		assertTrue(new LoadEquipChangeDb(_dir.resolve("tmp.ritdb").toFile()).loadDb(_spotfire, GuruUtilities.getFile(db), changes, ends));
		assertEquals(2, changes.size());
		// the SlotUpdate's origSlotInfo must be the same object as the SlotInit entry loaded for
		// 2000002, not a copy of it.
		assertSame(changes.get(0).origSlotInfo, changes.get(1));
		assertEquals("B1", changes.get(1).boardId);
		assertEquals(1, ends.size());
	}

	@Test
	public void copyRITdbTableKeepsANullValue() throws Exception
	{
		try(Connection src = DriverManager.getConnection("jdbc:sqlite:" + _dir.resolve("src.ritdb"));
				Connection dst = DriverManager.getConnection("jdbc:sqlite:" + _dir.resolve("dst.ritdb")))
		{
			// row A has null in value and in value2, and row B has 5 in value. The copy must keep
			// both rows and must not turn the null into text.
			src.createStatement().executeUpdate("create table ritdb1 (sequence INTEGER, entityID INTEGER, indexID INTEGER, name TEXT, value NONE, value2 TEXT)");
			src.createStatement().executeUpdate("insert into ritdb1 values (1, 7, 0, 'A', null, null), (2, 7, 0, 'B', 5, null)");
			GenerateOracleTables gen = new GenerateOracleTables(_spotfire);
			// the destination type is set to sqlite, so the copy targets the sqlite dst
			// connection.
			gen._dstType = "sqlite";
			gen.copyRITdbTable("ritdb1", src, "NARROW", dst, new HashMap<>());
			assertEquals("2", TestCell.value(dst, "select count(*) from NARROW"));
			assertNull(TestCell.value(dst, "select value from NARROW where name='A'"));
			assertEquals("5", TestCell.value(dst, "select value from NARROW where name='B'"));
		}
	}

	@Test
	public void queriesAndEventsAnswerAnotherPortal() throws Exception
	{
		File db = _dir.resolve("q.sqlite").toFile();
		try(Connection c = DriverManager.getConnection("jdbc:sqlite:" + db))
		{
			c.createStatement().executeUpdate("create table ritdb1 (sequence INTEGER, entityID INTEGER, indexID INTEGER, name TEXT, value NONE)");
			c.createStatement().executeUpdate("insert into ritdb1 values (1, 7, 0, 'A', 'a7'), (2, 7, 0, 'B', 5), (3, 8, 0, 'A', 'a8')");
		}
		// a second portal with fromRtalk=tool acts as a client. It sends requests to the spotfire
		// portal and reads the replies.
		RinterfacePortal tool = new RinterfacePortal("home=" + _dir + " fromRtalk=tool");
		String where = "driver: \"sqlite\", connect: \"" + db + "\"";

		String[] header = tool.sendRiriGetArraySync("spotfire/action", "@query{" + where + ", sql: \"select name, value from ritdb1 order by sequence\"}");
		assertArrayEquals(new String[] {"name", "value"}, header);
		// the reply is a header array followed by one array per row, in sequence order. Double
		// spaces are removed before comparing.
		assertEquals("[\"name\", \"value\"][\"A\", \"a7\"][\"B\", 5][\"A\", \"a8\"]", tool.readLastReplyAsString().replace("  ", ""));

		SmCborBuffer pivot = new SmCborBuffer();
		SmOmap query = new SmOmap("query");
		SmCodec.put(query, "driver", "sqlite");
		SmCodec.put(query, "connect", db.toString());
		SmOmap rLinda = new SmOmap("rLinda");
		SmCodec.put(rLinda, "table", "ritdb1");
		// rLinda pivots ritdb1 by entity, with the columns in the order given. Entity 7 gives B=5
		// and A="a7". Entity 8 has no B, so its row is [null, "a8"].
		SmCodec.put(rLinda, "columns", new String[] {"B", "A"});
		SmCodec.put(query, "rLinda", rLinda);
		pivot.put(query);
		assertEquals("[\"B\", \"A\"] [5, \"a7\"] [null, \"a8\"]", rtalk.sm.RiriUtilities.cborAsRiriString(tool.sendCborSync("spotfire/action", pivot)));

		// bad SQL makes the synchronous call return null, and the stored last reply is an error.
		assertNull(tool.sendRiriGetArraySync("spotfire/action", "@query{" + where + ", sql: \"select nothing from nowhere\"}"));
		assertTrue(tool.readLastReply().isError());

		assertTrue(tool.sendRiriAsync("spotfire/action", "@query{" + where + ", sql: \"select count(*) as n from ritdb1\"}"));
		// the async send returns at once. The loop then waits up to 10 s for the reply to be
		// stored, and that reply's api is "async".
		for(int i = 0; i < 100 && tool.readLastReply() == null; i++) Thread.sleep(100);
		assertEquals("async", tool.readLastReply().getApi());
		assertEquals("@query{}[\"n\"][3]", tool.readLastReplyAsString().replace("  ", ""));

		// the event map's keys C and D are inserted as name/value rows in ritdb1.
		tool.sendRiriGetRiriSync("spotfire/action", "@insertEvent{" + where + ", table: \"ritdb1\", event: {C: \"c1\", D: \"d1\"}}");
		assertFalse(tool.readLastReply().isError());
		try(Connection c = DriverManager.getConnection("jdbc:sqlite:" + db))
		{
			assertEquals("d1", TestCell.value(c, "select value from ritdb1 where name='D'"));
		}
		tool.close();
	}

	@Test
	public void anAnalysisToolReadsTheGuru() throws Exception
	{
		RinterfacePortal tool = new RinterfacePortal("home=" + _dir + " fromRtalk=tool");
		String reply = null;
		// the Guru may not have indexed both logs yet, so the query is repeated, up to 100 times,
		// until obj2 is in the reply. Sorting by start time puts obj1 before obj2.
		for(int i = 0; i < 100 && (reply == null || !reply.contains("obj2")); i++)
			reply = tool.sendRiriGetRiriSync("guru/query", "@keyValues{query: {ri.sys.SystemID: \"T1\"}, keys: [\"objPath\"], sort: \"ri.sys.StartTimeUTC\"}");
		assertTrue(reply.matches("@keyValues\\{objPath: \\[\".*obj1.ritdb\", \".*obj2.ritdb\"\\]\\}"), reply);

		// the read saves the matched object under the tool directory as b.ritdb. A query that
		// matches nothing returns "file read error " with a trailing space.
		assertEquals("file read", tool.guruReadSync("guru/query", "@read{query: {ri.sys.StartTimeUTC: \"2020-01-02T00:00:00\"}}", "b.ritdb"));
		File read = _dir.resolve("tool/b.ritdb").toFile();
		assertArrayEquals(GuruUtilities.getFile(_dir.resolve("b.ritdb").toFile()), GuruUtilities.getFile(read));
		assertEquals("file read error ", tool.guruReadSync("guru/query", "@read{query: {ri.sys.SystemID: \"none\"}}", "c.ritdb"));

		File wide = _dir.resolve("wide.sqlite").toFile();
		tool.narrowToWide(read, wide);
		try(Connection c = DriverManager.getConnection("jdbc:sqlite:" + wide))
		{
			assertTrue(Integer.parseInt(TestCell.value(c, "select count(*) from wide")) > 0);
		}

		// an omap reply with a number and a map in it
		assertArrayEquals(new String[] {"d3", "reflect", "n", "5", "m", "{a: \"b\"}"},
				tool.sendRiriGetArraySync("guru/nodeAdmin", "@reflect{n: 5, m: {a: \"b\"}}"));
		tool.close();
		// no reply: nothing was sent
		assertNull(tool.sendRiriGetArraySync("guru/nodeAdmin", "@reflect{n: 5}"));
		assertNull(tool.sendCborSync("guru/nodeAdmin", new SmCborBuffer()));
	}

	@Test
	public void boardChurnPortalRunsItsTaskAndAnswersTheRequester() throws Exception
	{
		HashMap<String, String> args = BoardChurnPortal.parseArgs(new String[] {"tmpDir=" + _dir, "equipChgDb=bc1"});
		String task = "@task{query: {ri.sys.ObjClass: \"RITdb.equipmentlog.tester\", ri.sys.SystemID: \"T1\"}, sort: \"ri.sys.SystemID\"}";
		// waits up to 10 s until the Guru holds the object for the second log, so the task's query
		// finds both logs.
		for(int i = 0; i < 100 && GuruUtilities.guruObjectKeys(new HashMap<>(java.util.Map.of("ri.sys.StartTimeUTC", "2020-01-02T00:00:00")), _cell).isNull(); i++) Thread.sleep(100);
		// from its start, as the README runs it: the change db goes under the tmpDir given
		Process main = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Drtalk.broker=" + System.getProperty("rtalk.broker"), "-cp", System.getProperty("java.class.path"),
				BoardChurnPortal.class.getName(), "equipChgDb=bc1", "topic=boardChurn", "tmpDir=" + _dir.resolve("main"), "msg=" + task).redirectErrorStream(true).start();
		String printed = new String(main.getInputStream().readAllBytes());
		assertEquals(0, main.waitFor(), printed);
		try(Connection c = DriverManager.getConnection("jdbc:sqlite:" + _dir.resolve("main/bc1.ritdb")))
		{
			assertEquals("SlotUpdate", TestCell.value(c, "select value from ritdb1 where name='ACTION' and value='SlotUpdate'"), printed);
		}
		// a task from a requester: the db goes back to it
		new BoardChurnPortal(SystemMessage.fromRiriString("boardChurn", task, "requester"), args);
		File db = new File(GuruObject.tmpDir(), "bc1.ritdb");
		SystemMessage sm = _cell.next(m -> "requester".equals(m.getChannel()), 10);
		assertNotNull(sm);
		List<Object> items = SmCodec.items(sm.getPayload());
		assertEquals("task", ((SmOmap)items.get(0)).getName());
		// the reply holds the task omap first and then the bytes of the change db in
		// GuruObject.tmpDir().
		assertArrayEquals(GuruUtilities.getFile(db), (byte[])items.get(1));
	}

	@Test
	public void generateOracleTablesConnectsThroughTheOracleDriverClass() throws Exception
	{
		String connect = TestMariaDb.connect();
		String printed = TestCell.printed(() -> {
			// the second call targets port 1, where nothing is listening. Only the first call's
			// line appears in the captured output.
			GenerateOracleTables.main(new String[] {"user=u", "password=p", "connect=" + connect});
			GenerateOracleTables.main(new String[] {"user=u", "password=p", "connect=jdbc:mariadb://127.0.0.1:1/none"});
		});
		assertEquals("connected true\n", printed);
	}
}
