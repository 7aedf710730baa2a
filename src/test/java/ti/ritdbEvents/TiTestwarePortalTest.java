/*
 * Tests the senders of profile lines and files. MarkWatchFile watches a folder and sends each line
 * of the named file, once created, as a tiEvent. TiTestwarePortal's send methods are checked for
 * channel, domain, message id and topic extension.
 */
package ti.ritdbEvents;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import rtalk.sm.RiriUtilities;
import rtalk.sm.SmCodec;
import rtalk.sm.SmOmap;
import rtalk.sm.SystemMessage;
import ti.TestCell;

public class TiTestwarePortalTest
{
	@TempDir
	Path _dir;

	@Test
	public void markWatchFileSendsEachLineOfACreatedFileAsAProfile() throws Exception
	{
		TestCell cell = new TestCell();
		// MarkWatchFile.main does not return while it watches, so it runs on a daemon thread that
		// cannot keep the test JVM alive. The sleep gives it time to start before the file
		// appears.
		Thread watcher = new Thread(() -> {
			try
			{
				MarkWatchFile.main(new String[] {"in=profile.txt", "dir=" + _dir, "testerid=T7", "type=testerprofile"});
			}
			catch(Exception e) {}
		});
		watcher.setDaemon(true);
		watcher.start();
		Thread.sleep(1500);
		Files.writeString(_dir.resolve("profile.txt"), "line one\nline two\n");

		for(String line : new String[] {"line one", "line two"})
		{
			SystemMessage sm = cell.next("tiEvent", 20);
			assertNotNull(sm);
			assertEquals("T7", sm.getChannel());
			assertArrayEquals(new String[] {"detail", "T7"}, sm.getTopicExtension());
			// Each line is sent as a message of its own.
			assertEquals(List.of(line), SmCodec.items(sm.getPayload()));
		}
		cell.close();
	}

	@Test
	public void sendCallsPublishWhatTheyBuild() throws Exception
	{
		TestCell cell = new TestCell();
		HashMap<String, String> args = new HashMap<>();
		args.put("nodeName", "tw1");
		args.put("cellId", "cellA");
		TiTestwarePortal portal = new TiTestwarePortal(null, args);

		HashMap<String, String> metadata = new HashMap<>();
		metadata.put("sourceID", "s1");
		HashMap<String, String> data = new HashMap<>();
		data.put("EVENT_NAME", "alarm");
		portal.sendEvent(metadata, data);
		SystemMessage sm = cell.next("events", 10);
		assertEquals("tw1", sm.getChannel());
		assertEquals("cellA", sm.getDomain());
		// The expected ids show one counter running across sendEvent (0) and sendRITdbFile (1),
		// and another across sendDataLogFile (0) and sendDataLogWindow (1).
		assertEquals("0", sm.getMessageId());
		assertArrayEquals(new String[] {"detail", "cellA"}, sm.getTopicExtension());
		SmOmap event = (SmOmap)SmCodec.items(sm.getPayload()).get(0);
		assertEquals("0", ((SmOmap)event.get("metadata")).get("msgID"));
		assertEquals("s1", ((SmOmap)event.get("metadata")).get("sourceID"));
		// The data map is sent after a leading ENTITY_TYPE EVENT row.
		assertTrue(RiriUtilities.cborAsRiriString(sm.getPayload()).contains("rows: [[\"ENTITY_TYPE\", \"EVENT\", 0], [\"EVENT_NAME\", \"alarm\", 0]]"));

		assertTrue(portal.sendRITdbFile("tiEquiplog", new byte[] {1, 2}));
		sm = cell.next("tiEquiplog", 10);
		assertEquals("1", sm.getMessageId());
		// RITdb and datalog files go under archive, and datalog windows under window.
		assertArrayEquals(new String[] {"archive", "cellA"}, sm.getTopicExtension());
		assertArrayEquals(new byte[] {1, 2}, (byte[])SmCodec.items(sm.getPayload()).get(0));

		portal.sendDataLogFile("stdf", new byte[] {3});
		portal.sendDataLogWindow("stdfWindow", new byte[] {4});
		sm = cell.next("stdf", 10);
		assertEquals("0", sm.getMessageId());
		assertArrayEquals(new String[] {"archive", "cellA"}, sm.getTopicExtension());
		sm = cell.next("stdfWindow", 10);
		assertEquals("1", sm.getMessageId());
		assertArrayEquals(new String[] {"window", "cellA"}, sm.getTopicExtension());
		portal.close();
		cell.close();
	}
}
