/*
 * Tests TiDatalogFileImporter on a folder of STDF files whose comma-separated names carry their
 * keys. The importer cuts each file into RITdb windows of at most 500 parts and stores them in a
 * Guru. The test checks the printed summary, finds the windows by keys taken from the name fields,
 * and then reads each window's ritdb1 table with SQL. start, 1565000000 s, is 2019-08-05T10:13:20
 * UTC, the run start checked in every window.
 */
package ti.ritdbEvents;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import rtalk.guru.Guru;
import rtalk.sm.SmArray;
import rtalk.util.GuruUtilities;
import ti.StdfFiles;
import ti.TestCell;

public class TiDatalogFileImporterTest
{
	@TempDir
	Path _dir;

	@Test
	public void stdfFilesBecomeWindowsOf500PartsWithTheKeysOfTheirNames() throws Exception
	{
		TestCell cell = new TestCell();
		Guru guru = TestCell.guru(_dir);
		// a comma in the folder is no field of the names; a name of too few fields is skipped
		Path src = Files.createDirectories(_dir.resolve("src,1"));
		// A name of only three fields, holding one byte, is expected to be skipped without an
		// index error.
		Files.write(src.resolve("X,taiflex1-1,prog1.stdf"), new byte[] {0});
		long start = 1565000000L;
		// Name fields by position: 1 gives the system taiflex1 (the text after the dash is
		// dropped), 2 the program, 6 the device, 9 the lot, 12 SRC_FAB and 13 the location. With
		// 1000 parts and windows of 500, this file is expected to yield two windows.
		StdfFiles.write(src.resolve("X,taiflex1-1,prog1,x,job1,fam1,dev1,flow1,x,lot1,x,x,fab1,loc1,a.stdf.gz").toFile(), start, 1000, false);
		// A second file of only 4 parts gives the third window, the one with lot2.
		StdfFiles.write(src.resolve("X,taiflex1-1,prog1,x,job2,fam1,dev1,flow1,x,lot2,x,x,fab1,loc1,b.stdf").toFile(), start, 4, true);

		String[] printed = new String[1];
		// A one-element array lets the lambda hand back the printed text, while the outer call
		// collects the error output.
		String errors = TestCell.errors(() -> printed[0] = TestCell.printed(() -> new TiDatalogFileImporter(null, TiDatalogFileImporter.parseArgs(new String[] {"src=" + src}))));
		assertTrue(printed[0].contains("finished importing 4 "), printed[0]);
		assertFalse(errors.contains("IndexOutOfBounds"), errors);

		HashMap<String, String> query = new HashMap<>();
		query.put("ri.sys.ObjClass", "RITdb.datalog");
		query.put("ri.sys.SystemID", "taiflex1");
		query.put("ri.equip.TesterType", "INTEGRAFLEX");
		query.put("ri.sys.Facility", "TITL");
		query.put("ri.test.Program", "prog1");
		query.put("ri.mes.DeviceID", "dev1");
		query.put("ti.mes.SRC_FAB", "fab1");
		query.put("ri.sys.Location", "loc1");
		ArrayList<String> keys = new ArrayList<>(List.of("objPath", "ri.mes.LotID"));
		HashMap<String, SmArray> found = null;
		// Polls up to 100 times, 100 ms apart, until three windows are found; the results are
		// ordered by ri.mes.LotID.
		for(int i = 0; i < 100 && (found == null || found.isEmpty() || found.get("objPath").toList().size() < 3); i++)
		{
			Thread.sleep(100);
			found = GuruUtilities.guruKeyValues(query, keys, "ri.mes.LotID", cell);
		}
		List<String> windows = found.get("objPath").toList();
		assertEquals(List.of("lot1", "lot1", "lot2"), found.get("ri.mes.LotID").toList());
		int[] parts = new int[3];
		for(int w = 0; w < 3; w++)
			try(Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(windows.get(w))))
			{
				// Counts PART entities: 500, 500 and 4 once the counts are sorted.
				parts[w] = Integer.parseInt(TestCell.value(c, "select count(*) from ritdb1 where name='ENTITY_TYPE' and value='PART'"));
				// the second file's MIR ends before LOT_ID; the run is one RUN_INFO entity
				assertEquals(w < 2 ? "LOT1" : null, TestCell.value(c, "select value from ritdb1 where name='LOT_ID'"));
				assertEquals("RUN_INFO", TestCell.value(c, "select value from ritdb1 where name='ENTITY_TYPE' and entityID=(select entityID from ritdb1 where name='RUN_START_DTTM')"));
				// the window with the last part also holds the MRR
				assertEquals(w < 2 ? TestCell.value(c, "select count(*) from ritdb1 where value='P999'") : "1", TestCell.value(c, "select count(*) from ritdb1 where name='RUN_END_DTTM_UTC'"));
				// the cell's time zone (TITL: Asia/Taipei) gives the local start time
				assertEquals("2019-08-05T18:13:20", TestCell.value(c, "select value from ritdb1 where name='RUN_START_DTTM'"));
				assertEquals("2019-08-05T10:13:20", TestCell.value(c, "select value from ritdb1 where name='RUN_START_DTTM_UTC'"));
				assertEquals("vdd", TestCell.value(c, "select value from ritdb1 where name='TEST_NAME'"));
			}
		// Sorted so the comparison does not depend on which lot1 window comes first.
		java.util.Arrays.sort(parts);
		assertArrayEquals(new int[] {4, 500, 500}, parts);
		try(Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(windows.get(2))))
		{
			// part 3: site 1, failed, bins 5/50, result 0.3 of test 100 through its TEST entity
			String part = "(select entityID from ritdb1 where name='PART_ID' and value='P3')";
			assertEquals("1", TestCell.value(c, "select value from ritdb1 where name='SITE_NUM' and entityID=" + part));
			assertEquals("F", TestCell.value(c, "select value from ritdb1 where name='PART_PASS_FAIL' and entityID=" + part));
			assertEquals("50", TestCell.value(c, "select value from ritdb1 where name='SOFT_BIN' and entityID=" + part));
			assertEquals("3", TestCell.value(c, "select value from ritdb1 where name='X_COORD' and entityID=" + part));
			// A result row's indexID points to its TEST entity, so the join keeps only the result
			// of test number 100.
			assertEquals(0.3, Double.parseDouble(TestCell.value(c, "select r.value from ritdb1 r join ritdb1 t on t.entityID=r.indexID and t.name='TEST_NUM' and t.value=100 where r.name='RESULT' and r.entityID=" + part)), 1e-6);
			// The run is expected to end at 11:13:20 UTC, an hour after its start.
			assertEquals("2019-08-05T11:13:20", TestCell.value(c, "select value from ritdb1 where name='RUN_END_DTTM_UTC'"));
			// part 0's PTR ends after LO_LIMIT: its result and pass/fail stay, and so does the limit
			assertEquals("2", TestCell.value(c, "select count(*) from ritdb1 where indexID>0 and entityID=(select entityID from ritdb1 where value='P0')"));
			assertEquals(-1.0, Double.parseDouble(TestCell.value(c, "select value from ritdb1 where name='LO_LIMIT'")));
			// no pass/fail where it is marked not valid: part 2, and test 200 (not executed)
			assertEquals("3", TestCell.value(c, "select count(*) from ritdb1 where name='PART_PASS_FAIL'"));
			assertEquals("4", TestCell.value(c, "select count(*) from ritdb1 where name='PASS_FAIL'"));
		}
		guru.close();
		cell.close();
	}
}
