/*
 * JUnit tests of the board-churn tools, run against a local broker (TestCell) and a guru that
 * stores under the temp directory. Before each test, three equipment logs are saved: two of tester
 * T1 in facility F1 whose slot 1 and 2 boards are swapped from one day to the next, and one of T2
 * in F2. Setup then waits until the guru lists all three. Each test runs a tool with standalone
 * and tmpDir set and checks the change database it writes, the view files, messages seen on the
 * cell, or guru entries.
 */
package ti.churn;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import rtalk.guru.Guru;
import rtalk.sm.SmArray;
import rtalk.sm.SmCodec;
import rtalk.sm.SmOmap;
import rtalk.sm.SystemMessage;
import rtalk.util.GuruUtilities;
import ti.EquipLogFiles;
import ti.TestCell;

public class BoardChurnTest
{
	/**
	 * A new temp directory for each test holds the logs, the guru's store and every output file.
	 */
	@TempDir
	Path _dir;
	TestCell _cell;
	Guru _guru;

	@BeforeEach
	public void startCell() throws Exception
	{
		// The cell subscribes to every topic, so messages sent during the test are queued for
		// next.
		_cell = new TestCell();
		_guru = TestCell.guru(_dir);
		// two logs of tester T1 with the boards of slots 1 and 2 swapped, one of T2 in another facility
		String[][] before = {{"S1", "1", "B1", "SN1"}, {"S2", "2", "B2", "SN2"}, {"S3", "3", null, null}};
		String[][] after = {{"S1", "1", "B2", "SN2"}, {"S2", "2", "B1", "SN1"}, {"S3", "3", null, null}};
		// The pgm markers g1, g2 and g3 differ, so each log is a separate program load.
		EquipLogFiles.save(_cell, EquipLogFiles.write(_dir.resolve("a.ritdb").toFile(), "2020-01-01T00:00:00", "g1", before), "T1", "F1", "2020-01-01T00:00:00");
		EquipLogFiles.save(_cell, EquipLogFiles.write(_dir.resolve("b.ritdb").toFile(), "2020-01-02T00:00:00", "g2", after), "T1", "F1", "2020-01-02T00:00:00");
		EquipLogFiles.save(_cell, EquipLogFiles.write(_dir.resolve("c.ritdb").toFile(), "2020-01-02T00:00:00", "g3", after), "T2", "F2", "2020-01-02T00:00:00");
		HashMap<String, String> all = new HashMap<>();
		all.put("ri.sys.ObjClass", "RITdb.equipmentlog.tester");
		// Polls up to 100 times, 100 ms apart; if the guru never lists three logs, setup carries
		// on and the later assertions fail.
		for(int i = 0; i < 100 && count(all) < 3; i++) Thread.sleep(100);
	}

	@AfterEach
	public void stopCell()
	{
		_guru.close();
		_cell.close();
	}

	private int count(HashMap<String, String> query)
	{
		ArrayList<String> keys = new ArrayList<>(List.of("objPath"));
		HashMap<String, SmArray> found = GuruUtilities.guruKeyValues(query, keys, null, _cell);
		// Returns 0 when the guru finds nothing; otherwise it counts the objPath values found.
		return found == null || found.isEmpty() ? 0 : found.get("objPath").toList().size();
	}

	private HashMap<String, String> args(String... words)
	{
		// standalone and tmpDir are set after parsing, so they override the same keys in words.
		HashMap<String, String> args = BoardChurnNoGuiMain.parseArgs(words);
		args.put("standalone", "true");
		args.put("tmpDir", _dir.toString());
		return args;
	}

	/** ACTION of each entity that has one, in entity order */
	private static List<String> actions(File db) throws Exception
	{
		ArrayList<String> actions = new ArrayList<>();
		try(Connection c = DriverManager.getConnection("jdbc:sqlite:" + db))
		{
			// Only rows named ACTION are read, so entities without one do not appear.
			ResultSet rs = c.createStatement().executeQuery("select value from ritdb1 where name='ACTION' order by entityID");
			while(rs.next()) actions.add(rs.getString(1));
		}
		return actions;
	}

	private static String value(File db, String sql) throws Exception
	{
		try(Connection c = DriverManager.getConnection("jdbc:sqlite:" + db))
		{
			return TestCell.value(c, sql);
		}
	}

	@Test
	public void localChangeDbTracksTheSwappedBoardsAndFeedsTheViews() throws Exception
	{
		// The window covers both T1 logs (Jan 1 and Jan 2), and facility F1 leaves out the T2 log.
		new BoardChurnNoGuiMain(null, args("platform=INTEGRAFLEX", "facility=F1", "startTimeUtc=2019-12-31T00:00:00", "stopTimeUtc=2020-01-03T00:00:00", "useLocalDb"));
		// The name is built from the start and stop times with their colons removed:
		// "2019-12-31T00:00:00" becomes "2019-12-31T000000".
		String name = "EquipChangeDb_2019-12-31T000000_To_2020-01-03T000000.ritdb";
		File db = _dir.resolve(name).toFile();
		assertTrue(db.exists());
		assertEquals("RUN_INFO", value(db, "select value from ritdb1 where entityID=1 and name='ENTITY_TYPE'"));
		assertEquals("2019-12-31T00:00:00", value(db, "select value from ritdb1 where entityID=1 and name='StartTimeUtc'"));
		List<String> actions = actions(db);
		assertTrue(actions.contains("SlotInit"), actions.toString());
		assertTrue(actions.contains("SlotUpdate"), actions.toString());
		assertTrue(actions.contains("SlotEnd"), actions.toString());
		assertTrue(actions.contains("equipLogInfo"), actions.toString());
		assertEquals("T1", value(db, "select value from ritdb1 where name='cellId'"));
		// Ordering by entity makes the earliest SlotUpdate the one checked; the test expects B2,
		// the board that moved into slot 1 in the second log.
		assertEquals("B2", value(db, "select b.value from ritdb1 a join ritdb1 b on a.entityID=b.entityID where a.name='ACTION' and a.value='SlotUpdate' and b.name='boardId' order by a.entityID"));

		new CreateViewsFromEquipChgDb(args("platform=INTEGRAFLEX", "equipChgDb=" + name, "createViews", "useLocalDb", "dataHome=" + _dir));
		for(String view : new String[] {"BoardChurnByTester.sqlite", "BoardChurnByBoard.sqlite"})
		{
			File file = _dir.resolve(view).toFile();
			// Each view file must have rows in its table main.
			assertTrue(Integer.parseInt(value(file, "select count(*) from main")) > 0, view);
		}
	}

	@Test
	public void defaultRunSendsTheDbToSpotfireAndSavesItToTheGuru() throws Exception
	{
		// Without useLocalDb, the test expects the change database to be sent on the message
		// channel and saved in the guru under the name chg1.
		new BoardChurnNoGuiMain(null, args("platform=INTEGRAFLEX", "facility=F1", "startTimeUtc=2019-12-31T00:00:00", "stopTimeUtc=2020-01-03T00:00:00", "equipChgDb=chg1"));
		// Waits up to 10 seconds; if no message comes, sm is null and the next line fails the test
		// with a NullPointerException.
		SystemMessage sm = _cell.next(m -> "spotfire".equals(m.getChannel()), 10);
		assertEquals("action", sm.getApi());
		// The payload's first item must be an omap named convertToWide and its second a non-empty
		// byte array.
		assertEquals("convertToWide", ((SmOmap)SmCodec.items(sm.getPayload()).get(0)).getName());
		assertTrue(((byte[])SmCodec.items(sm.getPayload()).get(1)).length > 0);

		HashMap<String, String> saved = new HashMap<>();
		saved.put("ri.sys.ObjClass", "RITdb.equipmentlogChange.tester");
		saved.put("Title", "chg1");
		saved.put("ri.sys.Facility", "F1");
		for(int i = 0; i < 100 && count(saved) < 1; i++) Thread.sleep(100);
		assertEquals(1, count(saved));

		// With saveToGuru, the test expects the by-board file on disk and a boardChurnByTester
		// entry in the guru.
		new CreateViewsFromEquipChgDb(args("platform=INTEGRAFLEX", "equipChgDb=chg1", "createViews", "saveToGuru", "dataHome=" + _dir));
		assertTrue(_dir.resolve("BoardChurnByBoard.sqlite").toFile().exists());
		HashMap<String, String> view = new HashMap<>();
		view.put("ri.sys.ObjClass", "boardChurnByTester");
		for(int i = 0; i < 100 && count(view) < 1; i++) Thread.sleep(100);
		assertEquals(1, count(view));
	}

	@Test
	public void theViewsAreRebuiltFromTheirOwnHistory() throws Exception
	{
		new BoardChurnNoGuiMain(null, args("platform=INTEGRAFLEX", "facility=F1", "startTimeUtc=2019-12-31T00:00:00", "stopTimeUtc=2020-01-03T00:00:00", "useLocalDb"));
		String name = "EquipChangeDb_2019-12-31T000000_To_2020-01-03T000000.ritdb";
		HashMap<String, String> args = args("dataHome=" + _dir);
		ArrayList<SlotInfo> history = new ArrayList<>();
		assertTrue(new LoadEquipChangeDb(args, _dir.resolve(name).toString()).loadDb(history, null));
		CreateByBoardView byBoard = new CreateByBoardView(args);
		assertTrue(byBoard.createView("all.sqlite", history, byBoard, "s", "e"));
		// Keeps only SlotInit events that have a board; the next assertion expects one view row
		// per kept event.
		ArrayList<SlotInfo> inits = new ArrayList<>(history.stream().filter(s -> s.eventName.equals("SlotInit") && s.boardId != null).toList());
		assertTrue(byBoard.createView("inits.sqlite", inits, byBoard, "s", "e"));
		assertEquals(Integer.toString(inits.size()), value(_dir.resolve("inits.sqlite").toFile(), "select count(*) from main"));

		// a change db that cannot be read gives no views
		java.nio.file.Files.writeString(_dir.resolve("bad.ritdb"), "not a database");
		// byTesterDb names the output file, and the test expects that file not to be created.
		new CreateViewsFromEquipChgDb(args("platform=INTEGRAFLEX", "equipChgDb=bad.ritdb", "createViews", "useLocalDb", "dataHome=" + _dir, "byTesterDb=badT.sqlite"));
		assertFalse(_dir.resolve("badT.sqlite").toFile().exists());
	}

	@Test
	public void aSlotNamedBeforeItsActionIsLoaded() throws Exception
	{
		File db = _dir.resolve("chg.ritdb").toFile();
		try(Connection c = DriverManager.getConnection("jdbc:sqlite:" + db))
		{
			c.createStatement().executeUpdate("create table ritdb1 (sequence INTEGER, entityID INTEGER, indexID INTEGER, name TEXT, value NONE)");
			// Entity 2's SlotUpdate points at entity 3 through origSlotEid before entity 3's
			// ACTION row comes in sequence, so the loader must resolve the link after reading.
			c.createStatement().executeUpdate("insert into ritdb1 values (1, 2, 0, 'ACTION', 'SlotUpdate'), (2, 2, 0, 'origSlotEid', 3), (3, 3, 0, 'ACTION', 'SlotInit')");
		}
		ArrayList<SlotInfo> changes = new ArrayList<>(), ends = new ArrayList<>();
		assertTrue(new LoadEquipChangeDb(args(), db.toString()).loadDb(changes, ends));
		assertEquals(2, changes.size());
		// assertSame requires the SlotUpdate to hold the very object loaded for entity 3, not an
		// equal copy.
		assertSame(changes.get(0).origSlotInfo, changes.get(1));
	}

	@Test
	public void loaderAndRuleTrackerReadTheLogs() throws Exception
	{
		EquipLogLoader loader = new EquipLogLoader(args(), _cell);
		File before = EquipLogFiles.write(_dir.resolve("r1.ritdb").toFile(), "2020-01-01T00:00:00", "g1", new String[][] {{"S1", "1", "B1", "SN1"}});
		File after = EquipLogFiles.write(_dir.resolve("r2.ritdb").toFile(), "2020-01-02T00:00:00", "g1", new String[][] {{"S1", "1", null, null}});
		EquipChangeTracker tracker = new EquipChangeTracker("T1", new ArrayList<>());
		tracker.findChanges(loader.loadEquipLog(before.toString(), "T1"));
		tracker.findChanges(loader.loadEquipLog(after.toString(), "T1"));
		// After slot 1 loses its board in the second log, the tracker is expected to record a
		// change for S1 with REMOVE and notThisTester.
		assertTrue(tracker.getEquipChanges().stream().anyMatch(c -> List.of(c).equals(List.of("S1", "REMOVE", "notThisTester"))));

		// a slot of an unknown type: the log is not read
		File odd = EquipLogFiles.write(_dir.resolve("r3.ritdb").toFile(), "2020-01-03T00:00:00", "g1", new String[][] {{"S1", "1", null, null}});
		try(Connection c = DriverManager.getConnection("jdbc:sqlite:" + odd))
		{
			// Renames the empty slot's type to SPARE_SLOT, a type the loader is expected to refuse
			// by returning null.
			c.createStatement().executeUpdate("update ritdb1 set value='SPARE_SLOT' where value='EMPTY_SLOT'");
		}
		assertNull(loader.loadEquipLog(odd.toString(), "T1"));
	}

	@Test
	public void aMissingFacilityWritesNothing() throws Exception
	{
		new BoardChurnNoGuiMain(null, args("platform=INTEGRAFLEX", "useLocalDb"));
		// Without a facility, no EquipChangeDb file may appear in the temp directory.
		assertEquals(0, _dir.toFile().list((d, n) -> n.startsWith("EquipChangeDb")).length);
	}
}
