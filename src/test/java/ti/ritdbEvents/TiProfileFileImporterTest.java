/*
 * Tests TiProfileFileImporter on a folder laid out as source/site_oee/cell, holding one readable
 * profile file and two broken gzip files. The five events of the readable file are expected in
 * exactly three RITdb event windows in the Guru. Their EVENT_NUMBER rows together must add up to
 * the five lines written.
 */
package ti.ritdbEvents;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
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
import rtalk.sm.SmArray;
import rtalk.util.GuruUtilities;
import ti.TestCell;

public class TiProfileFileImporterTest
{
	@TempDir
	Path _dir;

	@Test
	public void everyEventLandsInOneOfTheTimeWindows() throws Exception
	{
		TestCell cell = new TestCell();
		Guru guru = TestCell.guru(_dir);
		Path cellDir = Files.createDirectories(_dir.resolve("src/TITL_x_oee/taiflex1"));
		ArrayList<String> lines = new ArrayList<>();
		// Five events, at 10:00, 10:30, 11:10, 11:20 and 12:40, are expected to fill three windows
		// with maxTime=2.
		for(String time : new String[] {"10:00:00", "10:30:00", "11:10:00", "11:20:00", "12:40:00"})
			lines.add(ModelHostTest.profileLine(19, "5 Aug 19", time, "LOT=L1"));
		Files.write(cellDir.resolve("taiflex1-1.testerprofile.20190805"), lines);
		// files that cannot be read through: not gzip, and a gzip cut short; the other files still count
		Files.write(cellDir.resolve("taiflex1-1.testerprofile.20190801.gz"), new byte[] {1, 2, 3});
		java.io.ByteArrayOutputStream gz = new java.io.ByteArrayOutputStream();
		try(java.util.zip.GZIPOutputStream out = new java.util.zip.GZIPOutputStream(gz))
		{
			// 20000 lines, cut to half the compressed bytes, give a stream that ends in the middle
			// of its data.
			for(int i = 0; i < 20000; i++) out.write((ModelHostTest.profileLine(19, "2 Aug 19", "10:00:00", "LOT=C" + i) + "\n").getBytes());
		}
		Files.write(cellDir.resolve("taiflex1-1.testerprofile.20190802.gz"), java.util.Arrays.copyOf(gz.toByteArray(), gz.size() / 2));

		// The preemptive timeout fails the test if reading the broken files never returns.
		assertTimeoutPreemptively(java.time.Duration.ofSeconds(120),
				() -> new TiProfileFileImporter(null, TiProfileFileImporter.parseArgs(new String[] {"src=" + _dir.resolve("src"), "maxTime=2"})));

		HashMap<String, String> query = new HashMap<>();
		query.put("ri.sys.ObjClass", "RITdb.event");
		query.put("ri.sys.SystemID", "taiflex1");
		query.put("ri.equip.TesterType", "INTEGRAFLEX");
		// Limiting the search to the readable file keeps windows from any other file out of the
		// count.
		query.put("ri.sys.ImportFile", "taiflex1-1.testerprofile.20190805");
		List<String> windows = List.of();
		for(int i = 0; i < 100 && windows.size() < 3; i++)
		{
			Thread.sleep(100);
			HashMap<String, SmArray> found = GuruUtilities.guruKeyValues(query, new ArrayList<>(List.of("objPath")), null, cell);
			if(found != null && !found.isEmpty()) windows = found.get("objPath").toList();
		}
		assertEquals(3, windows.size());
		int events = 0;
		for(String window : windows)
		{
			try(Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(window)))
			{
				ResultSet rs = c.createStatement().executeQuery("select count(*) from ritdb1 where name='EVENT_NUMBER'");
				events += rs.getInt(1);
			}
		}
		assertEquals(lines.size(), events);
		guru.close();
		cell.close();
	}
}
