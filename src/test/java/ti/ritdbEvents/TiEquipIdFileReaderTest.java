/*
 * Tests TiEquipIdFileReader.main, which reads a tab-separated tester list with a header row and
 * sends one newCert request per row on the admin channel. A file that lacks a needed column is
 * expected to print a parse error naming the cell and send nothing.
 */
package ti.ritdbEvents;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import rtalk.sm.SmCodec;
import rtalk.sm.SmOmap;
import rtalk.sm.SystemMessage;
import ti.TestCell;

public class TiEquipIdFileReaderTest
{
	@TempDir
	Path _dir;

	@Test
	public void eachLineBecomesANewCertRequest() throws Exception
	{
		TestCell cell = new TestCell();
		File ids = _dir.resolve("ids.txt").toFile();
		// The trailing tab on c1's row leaves its OWNER column as an empty string.
		Files.writeString(ids.toPath(), "CellId\tTESTER_ID\tSERIALNUMBER\tSITE\tSYSTEMTYPE\tOWNER\n"
				+ "c1\tT100\tSN1\tDAL\tJ750\t\n" + "c2\tT200\tSN2\tMNL\t93K\tbob\n");
		TiEquipIdFileReader.main(new String[] {"src=" + ids, "tmpDir=" + _dir});

		// c1 has no owner: its last column is empty
		for(String[] line : new String[][] {{"c1", "T100", "SN1", "DAL", "J750", ""}, {"c2", "T200", "SN2", "MNL", "93K", "bob"}})
		{
			SystemMessage sm = cell.next("request", 10);
			assertNotNull(sm);
			assertEquals("admin", sm.getChannel());
			assertArrayEquals(new String[] {"newCert"}, sm.getTopicExtension());
			SmOmap cert = (SmOmap)SmCodec.items(sm.getPayload()).get(0);
			assertEquals("newCert", cert.getName());
			// TESTER_ID gives certId and ti.hw.TesterID, CellId gives TITLE and the system id,
			// SITE the facility and SYSTEMTYPE the tester type; nodeType is always tester.
			assertEquals(line[1], cert.get("certId"));
			assertEquals("tester", cert.get("nodeType"));
			assertEquals(line[2], cert.get("testerSn"));
			assertEquals(line[0], cert.get("TITLE"));
			assertEquals(line[0], cert.get("ri.sys.SystemID"));
			assertEquals(line[3], cert.get("ri.sys.Facility"));
			assertEquals(line[1], cert.get("ti.hw.TesterID"));
			assertEquals(line[4], cert.get("ri.hw.TesterType"));
			assertEquals(line[5], cert.get("OWNER"));
		}
		cell.close();
	}

	@Test
	public void aMissingColumnSendsNothing() throws Exception
	{
		TestCell cell = new TestCell();
		File ids = _dir.resolve("ids.txt").toFile();
		// SERIALNUMBER and OWNER are absent here, so row c1 is expected to fail.
		Files.writeString(ids.toPath(), "CELLID\tTESTER_ID\tSITE\tSYSTEMTYPE\nc1\tT100\tDAL\tJ750\n");
		String printed = TestCell.printed(() -> TiEquipIdFileReader.main(new String[] {"src=" + ids, "tmpDir=" + _dir}));
		assertTrue(printed.contains("IIT parse error c1"));
		assertNull(cell.next("request", 2));
		cell.close();
	}
}
