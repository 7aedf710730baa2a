/*
 * Tests TiFileWatcherReflectorOnlySim, which sends each .ritdb file found under home/equipPath to
 * the cell as a payload of one byte array. Without equipType, the api comes from the part of the
 * name before the extension; with equipType, every file uses that type. received gathers the api
 * and byte count of three such messages, so each check ignores the order in which files are sent.
 */
package ti.ritdbEvents;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileOutputStream;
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
import ti.TestCell;

public class TiFileWatcherReflectorOnlySimTest
{
	@TempDir
	Path _dir;

	@Test
	public void eachFileIsSentWithTheApiOfItsPathOrTheGivenType() throws Exception
	{
		TestCell cell = new TestCell();
		Path equip = Files.createDirectories(_dir.resolve("equip"));
		// The IFLEX suffix gives the api tiEquip_iflex.
		Files.write(equip.resolve("a_IFLEX.ritdb"), new byte[] {1});
		// The compressed file is expected to arrive as 2 bytes, its unpacked content.
		try(GZIPOutputStream gz = new GZIPOutputStream(new FileOutputStream(equip.resolve("b_EAGLE.ritdb.gz").toFile())))
		{
			gz.write(new byte[] {2, 2});
		}
		// A name without a suffix gives the api log.
		Files.write(equip.resolve("c.ritdb"), new byte[] {3, 3, 3});
		// Only three files are read per run, and d.txt is expected not to be among them.
		Files.write(equip.resolve("d.txt"), new byte[] {4});

		HashMap<String, String> args = rtalk.portal.RtalkAppPortal.parseArgs(new String[] {"home=" + _dir, "equipPath=equip"});
		new TiFileWatcherReflectorOnlySim(args);
		assertEquals(Set.of("tiEquip_iflex 1", "tiEquip_eagle 2", "log 3"), received(cell));

		args = rtalk.portal.RtalkAppPortal.parseArgs(new String[] {"home=" + _dir, "equipPath=equip", "equipType=tiEquiplog"});
		new TiFileWatcherReflectorOnlySim(args);
		assertEquals(Set.of("tiEquiplog 1", "tiEquiplog 2", "tiEquiplog 3"), received(cell));

		// as a portal: home is the working folder and the type comes from each path
		args = new HashMap<>();
		args.put("equipPath", Path.of(System.getProperty("user.dir")).relativize(equip).toString());
		new TiFileWatcherReflectorOnlySim(null, args);
		assertEquals(Set.of("tiEquip_iflex 1", "tiEquip_eagle 2", "log 3"), received(cell));
		cell.close();
	}

	/** api and byte count of the next three files */
	private static Set<String> received(TestCell cell) throws Exception
	{
		Set<String> seen = new HashSet<>();
		for(int i = 0; i < 3; i++)
		{
			// The filter takes only messages whose payload is one byte array, skipping any other
			// traffic on the cell.
			SystemMessage sm = cell.next(m -> SmCodec.items(m.getPayload()).size() == 1 && SmCodec.items(m.getPayload()).get(0) instanceof byte[], 10);
			seen.add(sm.getApi() + " " + ((byte[])SmCodec.items(sm.getPayload()).get(0)).length);
		}
		return seen;
	}
}
