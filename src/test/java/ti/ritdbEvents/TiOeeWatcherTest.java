/*
 * Tests TiOeeWatcher on a folder of per-cell profile files: only the lines of a cell's newest file
 * are sent, one event each. The events' topic extension is detail followed by the cell folder's
 * name.
 */
package ti.ritdbEvents;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import rtalk.sm.SystemMessage;
import ti.TestCell;

public class TiOeeWatcherTest
{
	@TempDir
	Path _dir;

	@Test
	public void linesOfTheNewestProfileAreSentOnTheFollowingTicks() throws Exception
	{
		TestCell cell = new TestCell();
		Path leaf = Files.createDirectories(_dir.resolve("oee/c12"));
		// This older file, dated 20190804, holds LOT=OLD, which must never be sent.
		Files.write(leaf.resolve("c12-a.testerprofile.20190804"), List.of(ModelHostTest.profileLine(19, "4 Aug 19", "10:00:00", "LOT=OLD")));
		Files.write(leaf.resolve("c12-a.testerprofile.20190805"), List.of(ModelHostTest.profileLine(19, "5 Aug 19", "10:00:00", "LOT=L1"),
				ModelHostTest.profileLine(19, "5 Aug 19", "10:01:00", "LOT=L2")));
		HashMap<String, String> args = new HashMap<>();
		args.put("src", _dir.resolve("oee").toString());
		new TiOeeWatcher(null, args);

		// the first tick registers the file, the second finds it changed, the third sends its lines
		for(String lot : new String[] {"L1", "L2"})
		{
			// The wait is long because three timer ticks pass before the first line goes out.
			SystemMessage sm = cell.next("events", 150);
			assertNotNull(sm, lot);
			assertArrayEquals(new String[] {"detail", "c12"}, sm.getTopicExtension());
			assertTrue(rtalk.sm.RiriUtilities.cborAsRiriString(sm.getPayload()).contains("2019-08-05T10:0"));
		}
		// After the two lines of the newest file, nothing more is expected.
		assertNull(cell.next("events", 1));
		cell.close();
	}
}
