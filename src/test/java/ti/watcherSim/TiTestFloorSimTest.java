package ti.watcherSim;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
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
		String lines = ModelHostTest.profileLine(19, "5 Aug 19", "10:00:00", "LOT=L1") + "\n" + ModelHostTest.profileLine(19, "5 Aug 19", "10:05:00", "LOT=L2") + "\n";
		try(GZIPOutputStream gz = new GZIPOutputStream(new FileOutputStream(oee.resolve("c12-a.gz").toFile())))
		{
			gz.write(lines.getBytes(StandardCharsets.UTF_8));
		}
		RawEquipLogs.write(equip.resolve("log_iflex_C12_x_20190805110000.ritdb").toFile(), RawEquipLogs.rows("f1", "2019-08-05T11:00:00", "INTEGRAFLEX", false, true));
		RawEquipLogs.write(equip.resolve("log_eagle_C12_x_20190805120000.ritdb").toFile(), RawEquipLogs.rows("f2", "2019-08-05T12:00:00", "ETS364", false, true));

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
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
				seen.add(sm.getApi() + " " + (sm.getApi().equals("tiEvent") ? SmCodec.items(sm.getPayload()).get(0).toString().substring(27) : ""));
			}
			assertEquals(Set.of("tiEvent LOT=L1", "tiEvent LOT=L2", "tiEquip_iflex ", "tiEquip_eagle "), seen);
			for(int i = 0; i < 100 && !printed.toString().contains("Total Oee events watched"); i++) Thread.sleep(100);
		}
		finally
		{
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("Total Oee events watched 2"), printed.toString());
		cell.close();
	}
}
