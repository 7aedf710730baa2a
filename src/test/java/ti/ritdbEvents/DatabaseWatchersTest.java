/*
 * Tests two database watchers against a temporary SQLite file built by sampleDb, which holds an
 * entity/name/value table ritdb1 and a small lots table. TiOracleWatcher is given a query in its
 * arguments, then built and closed at once, and the test reads the events it published on the
 * "events" api. OracleMesEventGenerator publishes nothing until a query command reaches its
 * channel, after which each row it reads comes out as an event. Payloads are compared through
 * their Riri text form, where each row reads as name, value and index.
 */
package ti.ritdbEvents;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import rtalk.portal.RtalkAppPortal;
import rtalk.sm.RiriUtilities;
import rtalk.sm.SystemMessage;
import ti.TestCell;

public class DatabaseWatchersTest
{
	@TempDir
	Path _dir;

	/**
	 * Builds mes.sqlite in the per-test temp folder with two entities in ritdb1 (5 with five
	 * names, 6 with two) and two lot moves an hour apart. The try block closes the connection, so
	 * each watcher opens the finished file on its own.
	 */
	private File sampleDb() throws Exception
	{
		File db = _dir.resolve("mes.sqlite").toFile();
		try(Connection c = DriverManager.getConnection("jdbc:sqlite:" + db))
		{
			c.createStatement().executeUpdate("create table ritdb1 (sequence INTEGER, entityID INTEGER, indexID INTEGER, name TEXT, value NONE)");
			// Only entity 5 is expected to give an event; entity 6 has only EVENT_NUMBER and
			// PART_TYPE, and the test asserts that a second event never comes.
			c.createStatement().executeUpdate("insert into ritdb1 values (1, 5, 0, 'EVENT_NUMBER', 74), (2, 5, 0, 'PART_TYPE', 'dev1'), "
					+ "(3, 5, 0, 'TEST_SPECIFICATION_NAME', 'spec1'), (4, 5, 0, 'SEG_UUID', 'seg1'), (5, 5, 0, 'EVENT_DTTM_UTC', '2020-01-02T03:04:05.0000'), "
					+ "(6, 6, 0, 'EVENT_NUMBER', 19), (7, 6, 0, 'PART_TYPE', 'dev2')");
			c.createStatement().executeUpdate("create table lots (MOVE_TIME TEXT, LOT TEXT, STEP TEXT)");
			// L1 moves at 03:04:05 and L2 at 04:04:05, which the fence case below splits with a
			// start of 04:00:00.
			c.createStatement().executeUpdate("insert into lots values ('2020-01-02T03:04:05', 'L1', 'probe'), ('2020-01-02T04:04:05', 'L2', 'final')");
		}
		return db;
	}

	@Test
	public void tiOracleWatcherSendsEachRowOfTheSampleQueryAsAnMesEvent() throws Exception
	{
		TestCell cell = new TestCell();
		File db = sampleDb();
		HashMap<String, String> args = RtalkAppPortal.parseArgs(new String[] {"driver=sqlite", "connect=" + db, "domain=dal"});
		args.put("sql", TiOracleWatcher.sampleSql());
		new TiOracleWatcher(null, args).close();
		// One event is expected: the channel is the domain argument, and the topic extension ends
		// in lot, move and end.
		SystemMessage sm = cell.next("events", 10);
		assertEquals("dal", sm.getChannel());
		assertArrayEquals(new String[] {"detail", "dal", "MES", "lot", "move", "end"}, sm.getTopicExtension());
		String rows = RiriUtilities.cborAsRiriString(sm.getPayload());
		// EVENT_NUMBER was stored as the integer 74 but is expected back as the text "74".
		// EVENT_CLASS MES is expected even though no ritdb1 row holds it.
		for(String row : new String[] {"[\"EVENT_CLASS\", \"MES\", 0]", "[\"EVENT_DTTM_UTC\", \"2020-01-02T03:04:05.0000\", 0]", "[\"EVENT_NUMBER\", \"74\", 0]",
				"[\"PART_TYPE\", \"dev1\", 0]", "[\"SEG_UUID\", \"seg1\", 0]"})
			assertTrue(rows.contains(row), rows);
		assertNull(cell.next("events", 1));

		// the fence takes the rows after start; an empty column is sent without a value
		try(Connection c = DriverManager.getConnection("jdbc:sqlite:" + db))
		{
			c.createStatement().executeUpdate("insert into lots values ('2020-01-02T05:04:05', 'L3', null)");
		}
		args.put("sql", "select MOVE_TIME, LOT, STEP from lots where MOVE_TIME @fence order by MOVE_TIME");
		// The start falls between L1 (03:04:05) and L2 (04:04:05), so L2 and then L3 are expected
		// in MOVE_TIME order, and L1 is not.
		args.put("start", "2020-01-02T04:00:00");
		new TiOracleWatcher(null, args).close();
		for(String lot : new String[] {"L2", "L3"})
			assertTrue(RiriUtilities.cborAsRiriString(cell.next("events", 10).getPayload()).contains("[\"LOT\", \"" + lot + "\""), lot);
		assertNull(cell.next("events", 1));

		// A query against a table that does not exist must not throw out of the constructor, and
		// no event may follow.
		args.put("sql", "select nothing from nowhere");
		new TiOracleWatcher(null, args).close();
		assertNull(cell.next("events", 2));
		cell.close();
	}

	@Test
	public void oracleMesEventGeneratorRunsTheQueryItWasSentOnEveryTick() throws Exception
	{
		TestCell cell = new TestCell();
		File db = sampleDb();
		// Until a query command arrives, the generator is expected to send nothing, which the
		// sleep and the empty check below confirm.
		OracleMesEventGenerator generator = new OracleMesEventGenerator(null, RtalkAppPortal.parseArgs(new String[] {"channel=mes1", "cellId=dal", "checkM=1"}));
		Thread.sleep(1000);
		assertNull(cell.next("events", 1));
		// The command names a JDBC URL and describes the query through an rlinda table and column
		// list instead of SQL text.
		SystemMessage command = SystemMessage.fromRiriString("mes1/action", "@query{connect: \"jdbc:sqlite:" + db + "\", rlinda: {table: \"lots\", columns: [\"MOVE_TIME\", \"LOT\", \"STEP\"]}}", null);
		cell.sendSmToCell(command);
		for(String lot : new String[] {"L1", "L2"})
		{
			SystemMessage sm = cell.next("events", 70);
			assertNotNull(sm, lot);
			assertEquals("dal", sm.getChannel());
			String rows = RiriUtilities.cborAsRiriString(sm.getPayload());
			assertTrue(rows.contains("[\"LOT\", \"" + lot + "\", 0]"), rows);
			// Rows from this generator carry EVENT_CLASS EVENT, where TiOracleWatcher's carried
			// MES.
			assertTrue(rows.contains("[\"EVENT_CLASS\", \"EVENT\", 0]"), rows);
		}
		// a new command brings its own columns; run it as the next tick would
		Object first = generator._query;
		cell.sendSmToCell(SystemMessage.fromRiriString("mes1/action", "@query{connect: \"jdbc:sqlite:" + db + "\", sql: \"select STEP, LOT from lots\"}", null));
		// Polls at most 50 times, 100 ms apart, about 5 s in all.
		for(int i = 0; i < 50 && generator._query == first; i++) Thread.sleep(100);
		generator.checkDatabase();
		String rows = RiriUtilities.cborAsRiriString(cell.next("events", 10).getPayload());
		// The plain SQL picks STEP and LOT, so the first lot row gives STEP probe and LOT L1.
		assertTrue(rows.contains("[\"STEP\", \"probe\", 0]") && rows.contains("[\"LOT\", \"L1\", 0]"), rows);
		generator.close();
		cell.close();
	}
}
