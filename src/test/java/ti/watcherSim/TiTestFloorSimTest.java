/*
 * Tests TiTestFloorSim, which replays profile logs and equipment logs from a start time at a
 * scaled pace, sending each on the channel of the cell its file name gives. The second test checks
 * that TiDatalogStreamGen ends its stream after the last datalog dated after the start. It also
 * checks that waiting for a part group finishes within a time bound.
 */
package ti.watcherSim;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import rtalk.sm.SmCodec;
import rtalk.sm.SystemMessage;
import ti.RawEquipLogs;
import ti.TestCell;
import ti.ritdbEvents.ModelHostTest;
import ti.ritdbEvents.TiTestwarePortal;

public class TiTestFloorSimTest
{
	@TempDir
	Path _dir;

	@Test
	public void profilesAndEquipmentLogsAreReplayedInVirtualTime() throws Exception
	{
		TestCell cell = new TestCell();
		Path oee = Files.createDirectories(_dir.resolve("oee"));
		Path equip = Files.createDirectories(_dir.resolve("equip"));
		// a line that is no event comes first
		String lines = "too short\n" + ModelHostTest.profileLine(19, "5 Aug 19", "10:00:00", "LOT=L1") + "\n" + ModelHostTest.profileLine(19, "5 Aug 19", "10:05:00", "LOT=L2") + "\n";
		try(GZIPOutputStream gz = new GZIPOutputStream(new FileOutputStream(oee.resolve("c12-a.gz").toFile())))
		{
			gz.write(lines.getBytes(StandardCharsets.UTF_8));
		}
		// Tester type and cell come from the name fields (iflex, C12), and the time 20190805110000
		// falls after the 00:00 start.
		RawEquipLogs.write(equip.resolve("log_iflex_C12_x_20190805110000.ritdb").toFile(), RawEquipLogs.rows("f1", "2019-08-05T11:00:00", "INTEGRAFLEX", false, true));
		RawEquipLogs.write(equip.resolve("log_eagle_C12_x_20190805120000.ritdb").toFile(), RawEquipLogs.rows("f2", "2019-08-05T12:00:00", "ETS364", false, true));
		// a cell whose logs are all older than the start, and a name that gives no cell
		RawEquipLogs.write(equip.resolve("log_iflex_C13_x_20190804120000.ritdb").toFile(), RawEquipLogs.rows("f3", "2019-08-04T12:00:00", "INTEGRAFLEX", false, true));
		Files.write(equip.resolve("old.ritdb"), new byte[] {1});

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output is captured for the final summary line and restored in finally, even if
		// an assertion fails.
		System.setOut(new PrintStream(printed, true));
		try
		{
			new TiTestFloorSim(rtalk.portal.RtalkAppPortal.parseArgs(new String[] {"oeePath=" + oee, "equipPath=" + equip,
					"startTime=2019-08-05T00:00:00", "tz=UTC", "timeScale=100000"}));
			Set<String> seen = new HashSet<>();
			for(int i = 0; i < 4; i++)
			{
				SystemMessage sm = cell.next(m -> "C12".equals(m.getChannel()), 20);
				assertNotNull(sm, seen.toString());
				// From index 27 on, a profile line holds only its key=value pairs, so LOT=L1 is
				// all that stays.
				seen.add(sm.getApi() + " " + (sm.getApi().equals("tiEvent") ? SmCodec.items(sm.getPayload()).get(0).toString().substring(27) : ""));
			}
			assertEquals(Set.of("tiEvent LOT=L1", "tiEvent LOT=L2", "tiEquip_iflex ", "tiEquip_eagle "), seen);
			for(int i = 0; i < 100 && !printed.toString().contains("Total Oee events watched"); i++) Thread.sleep(100);
		}
		finally
		{
			System.setOut(out);
		}
		// The count of 2 leaves out the short line.
		assertTrue(printed.toString().contains("Total Oee events watched 2"), printed.toString());
		cell.close();
	}

	@Test
	public void aDatalogStreamEndsAfterItsLastDatalog() throws Exception
	{
		// No TestCell is created here, so the broker is started directly.
		TestCell.startBroker();
		Path data = Files.createDirectories(_dir.resolve("data"));
		HashMap<String, String> args = rtalk.portal.RtalkAppPortal.parseArgs(new String[] {"dataDir=" + data, "cellId=C12", "nodeName=C12",
				"startTime=2019-08-05T00:00:00", "tz=UTC", "tmpDir=" + _dir});
		TiTestFloorSim sim = new TiTestFloorSim(null, args);

		// only a datalog older than the start: nothing to stream
		Files.write(data.resolve("a,b,c,d,e,f,g,h,i,j,k,l,m,n,o,p,q,C12,190804,120000.stdf.gz"), new byte[] {1});
		new TiDatalogStreamGen(args, new TiTestwarePortal(null, args), sim);

		// one datalog after the start: the next one asked for ends the stream
		Files.write(data.resolve("a,b,c,d,e,f,g,h,i,j,k,l,m,n,o,p,q,C12,190805,120000.stdf.gz"), new byte[] {1});
		TiTestwarePortal portal = new TiTestwarePortal(null, args);
		TiDatalogStreamGen gen = new TiDatalogStreamGen(args, portal, sim);
		gen.startTimer(0);
		// Polls up to 50 times, 100 ms apart, until sendSmToCell fails; the test takes that
		// failure as the end of the stream.
		for(int i = 0; i < 50 && portal.sendSmToCell(new SystemMessage("x", "y", null, null)); i++) Thread.sleep(100);
		assertFalse(portal.sendSmToCell(new SystemMessage("x", "y", null, null)));

		// a group of parts waits its span of 1.5 ms per part and site, scaled
		assertTimeoutPreemptively(java.time.Duration.ofSeconds(5), () -> gen.partGroupFinished(null, 10, 2, 1.5));
	}
}
