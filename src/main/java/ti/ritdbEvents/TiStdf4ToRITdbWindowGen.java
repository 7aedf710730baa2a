package ti.ritdbEvents;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.zip.GZIPInputStream;

import rtalk.ritdb.RITdbContainer;
import rtalk.ritdb.RitdbEvent;

/**
 * Translates an STDF V4 datalog into RITdb windows. The run (MIR, MRR and, with
 * _includeSummaries, the PCR/HBR/SBR/TSR summaries) is one RUN_INFO entity; each part (PIR ... PRR
 * with its PTR/MPR/FTR results) is one PART entity whose RESULT rows point through indexID to a
 * TEST entity (TEST_NUM, TEST_NAME, UNITS, limits). After every _windowSize parts the container
 * is sent to _targetGuru as one window, with the run and the tests it uses.
 */
public class TiStdf4ToRITdbWindowGen
{
	public TiDatalogFileImporter _portal;
	public RITdbContainer _container;
	public boolean _includeSummaries = false;
	public boolean _indexRequired = false;
	public String _targetGuru = "guru";
	public int _windowSize = 500;
	public File _srcFile;
	public String _timeZone = "UTC";
	public HashMap<String, String> _guruKeys;

	private ByteOrder _order = ByteOrder.LITTLE_ENDIAN;
	private long _seq = 0;
	private long _nextEid = 1;
	private final long _runEid = _nextEid++;
	private long _startMs = 0;
	private long _elapsedMs = 0;
	/** rows of the run entity, written again into every window */
	private final ArrayList<Object[]> _runRows = new ArrayList<>();
	/** test number to its entity id, and the rows of each test entity */
	private final HashMap<Long, Long> _testEids = new HashMap<>();
	private final HashMap<Long, ArrayList<Object[]>> _testRows = new HashMap<>();
	private final HashSet<Long> _testsInWindow = new HashSet<>();
	/** open parts by head and site: their result rows until the PRR */
	private final HashMap<Integer, ArrayList<Object[]>> _openParts = new HashMap<>();
	private final HashSet<Integer> _sitesInWindow = new HashSet<>();
	private int _partsInWindow = 0;
	private int _windows = 0;
	private long _groupMs = 0;
	private boolean _mirWritten = false;

	public String getVersion()
	{
		return "201201";
	}

	/** translates _srcFile (gunzipped when it ends in .gz) window by window */
	public void start() throws Exception
	{
		InputStream in = new BufferedInputStream(new FileInputStream(_srcFile), 1 << 16);
		if(_srcFile.getName().toLowerCase().endsWith(".gz")) in = new GZIPInputStream(in, 1 << 16);
		try(DataInputStream data = new DataInputStream(in))
		{
			_container.beginInsert();
			byte[] header = new byte[4];
			while(readFully(data, header))
			{
				// the FAR (length 2, type 0, sub 10) comes first and tells the byte order
				if(header[2] == 0 && header[3] == 10) _order = header[0] == 0 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
				ByteBuffer h = ByteBuffer.wrap(header).order(_order);
				int length = h.getShort() & 0xffff;
				int type = h.get() & 0xff;
				int sub = h.get() & 0xff;
				byte[] body = new byte[length];
				data.readFully(body);
				ByteBuffer record = ByteBuffer.wrap(body).order(_order);
				try
				{
					record(type, sub, record);
				}
				catch(BufferUnderflowException e)
				{
					// a record may end before its optional fields
				}
			}
			if(_partsInWindow > 0 || _windows == 0) finishWindow(false);
		}
	}

	private static boolean readFully(DataInputStream data, byte[] buffer) throws Exception
	{
		try
		{
			data.readFully(buffer);
			return true;
		}
		catch(EOFException e)
		{
			return false;
		}
	}

	private void record(int type, int sub, ByteBuffer r) throws Exception
	{
		switch(type * 1000 + sub)
		{
			case 1010: // MIR
				long setup = u4(r);
				_startMs = u4(r) * 1000L;
				// the run rows go into the window as they are read: a MIR cut short keeps those before its end
				_mirWritten = true;
				runRow("ENTITY_TYPE", "RUN_INFO");
				runRow("SETUP_DTTM_UTC", time(setup * 1000L, "UTC"));
				runRow("RUN_START_DTTM_UTC", time(_startMs, "UTC"));
				runRow("RUN_START_DTTM", time(_startMs, _timeZone));
				runRow("STATION_NUMBER", (long)(r.get() & 0xff));
				runRow("MODE_CODE", c1(r));
				runRow("RETEST_CODE", c1(r));
				r.get(); // PROT_COD
				r.getShort(); // BURN_TIM
				r.get(); // CMOD_COD
				for(String name : new String[] {"LOT_ID", "PRODUCT_ID", "NODE_NAME", "TESTER_TYPE", "JOB_NAME", "JOB_REVISION",
						"SUBLOT_ID", "OPERATOR_ID", "EXEC_TYPE", "EXEC_VERSION", "TEST_CODE", "TEST_TEMPERATURE", "USER_TEXT",
						"AUX_FILE", "PACKAGE_TYPE", "FAMILY_ID", "DATE_CODE", "FACILITY_ID", "FLOOR_ID", "PROCESS_ID",
						"OPERATION_FREQUENCY", "SPEC_NAME", "SPEC_VERSION", "FLOW_ID", "SETUP_ID", "DESIGN_REVISION",
						"ENGINEERING_ID", "ROM_CODE", "SERIAL_NUMBER", "SUPERVISOR_NAME"})
					runRow(name, cn(r));
				_portal.mirFinished();
				break;
			case 1020: // MRR
				runRow("RUN_END_DTTM_UTC", time(u4(r) * 1000L, "UTC"));
				runRow("DISPOSITION_CODE", c1(r));
				break;
			case 1030: // PCR
				if(_includeSummaries) summary("PART_COUNT", r, "HEAD_NUM", "SITE_NUM", "PART_COUNT", "RETEST_COUNT", "ABORT_COUNT", "GOOD_COUNT", "FUNCTIONAL_COUNT");
				break;
			case 1040: // HBR
			case 1050: // SBR
				if(!_includeSummaries) break;
				long eid = _nextEid++;
				row(eid, 0, "ENTITY_TYPE", sub == 40 ? "HARD_BIN" : "SOFT_BIN");
				row(eid, 0, "HEAD_NUM", (long)(r.get() & 0xff));
				row(eid, 0, "SITE_NUM", (long)(r.get() & 0xff));
				row(eid, 0, "BIN_NUM", (long)(r.getShort() & 0xffff));
				row(eid, 0, "BIN_COUNT", u4(r));
				row(eid, 0, "BIN_PASS_FAIL", c1(r));
				row(eid, 0, "BIN_NAME", cn(r));
				break;
			case 10030: // TSR
				if(!_includeSummaries) break;
				long tsr = _nextEid++;
				row(tsr, 0, "ENTITY_TYPE", "TEST_SUMMARY");
				row(tsr, 0, "HEAD_NUM", (long)(r.get() & 0xff));
				row(tsr, 0, "SITE_NUM", (long)(r.get() & 0xff));
				row(tsr, 0, "TEST_TYPE", c1(r));
				row(tsr, 0, "TEST_NUM", u4(r));
				row(tsr, 0, "EXEC_COUNT", u4(r));
				row(tsr, 0, "FAIL_COUNT", u4(r));
				row(tsr, 0, "ALARM_COUNT", u4(r));
				row(tsr, 0, "TEST_NAME", cn(r));
				break;
			case 5010: // PIR
				// a full window is sent when the next part begins, so the last one keeps the MRR
				if(_partsInWindow >= _windowSize) finishWindow(true);
				_openParts.put(site(r), new ArrayList<>());
				break;
			case 15010: // PTR
			{
				long test = u4(r);
				ArrayList<Object[]> part = _openParts.get(site(r));
				int flags = r.get() & 0xff;
				r.get(); // PARM_FLG
				double result = r.getFloat();
				long testEid = test(test, r, true, -1);
				if(part != null && (flags & 0x02) == 0) part.add(new Object[] {testEid, "RESULT", result});
				if(part != null) part.add(new Object[] {testEid, "PASS_FAIL", passFail(flags)});
				break;
			}
			case 15015: // MPR
			{
				long test = u4(r);
				ArrayList<Object[]> part = _openParts.get(site(r));
				int flags = r.get() & 0xff;
				r.get(); // PARM_FLG
				int states = r.getShort() & 0xffff;
				int results = r.getShort() & 0xffff;
				r.position(r.position() + (states + 1) / 2);
				ArrayList<Double> values = new ArrayList<>();
				for(int i = 0; i < results; i++) values.add((double)r.getFloat());
				long testEid = test(test, r, true, states);
				if(part == null) break;
				for(Double value : values) part.add(new Object[] {testEid, "RESULT", value});
				part.add(new Object[] {testEid, "PASS_FAIL", passFail(flags)});
				break;
			}
			case 15020: // FTR
			{
				long test = u4(r);
				ArrayList<Object[]> part = _openParts.get(site(r));
				int flags = r.get() & 0xff;
				long testEid = test(test, r, false, -1);
				if(part != null) part.add(new Object[] {testEid, "PASS_FAIL", passFail(flags)});
				break;
			}
			case 5020: // PRR
				finishPart(r);
				break;
		}
	}

	private void finishPart(ByteBuffer r) throws Exception
	{
		int head = r.get() & 0xff;
		int site = r.get() & 0xff;
		ArrayList<Object[]> results = _openParts.remove(head * 256 + site);
		int flags = r.get() & 0xff;
		long eid = _nextEid++;
		ArrayList<Object[]> rows = new ArrayList<>();
		rows.add(new Object[] {0L, "ENTITY_TYPE", "PART"});
		rows.add(new Object[] {0L, "HEAD_NUM", (long)head});
		rows.add(new Object[] {0L, "SITE_NUM", (long)site});
		rows.add(new Object[] {0L, "NUM_TESTS", (long)(r.getShort() & 0xffff)});
		rows.add(new Object[] {0L, "HARD_BIN", (long)(r.getShort() & 0xffff)});
		rows.add(new Object[] {0L, "SOFT_BIN", (long)(r.getShort() & 0xffff)});
		short x = r.getShort();
		short y = r.getShort();
		if(x != Short.MIN_VALUE) rows.add(new Object[] {0L, "X_COORD", (long)x});
		if(y != Short.MIN_VALUE) rows.add(new Object[] {0L, "Y_COORD", (long)y});
		long testTime = u4(r);
		rows.add(new Object[] {0L, "TEST_TIME_MS", testTime});
		rows.add(new Object[] {0L, "PART_PASS_FAIL", (flags & 0x10) != 0 ? null : (flags & 0x08) == 0 ? "P" : "F"});
		if(r.hasRemaining()) rows.add(new Object[] {0L, "PART_ID", cn(r)});
		if(r.hasRemaining()) rows.add(new Object[] {0L, "PART_TEXT", cn(r)});
		// the sites tested together share one touchdown: the clock moves when its last part ends
		_groupMs = Math.max(_groupMs, testTime);
		if(_openParts.isEmpty())
		{
			_elapsedMs += _groupMs;
			_groupMs = 0;
		}
		rows.add(new Object[] {0L, "PART_END_DTTM_UTC", time(_startMs + _elapsedMs, "UTC")});
		if(results != null) rows.addAll(results);
		for(Object[] result : rows)
		{
			Long testEid = (Long)result[0];
			if(testEid != 0 && _testsInWindow.add(testEid)) writeRows(testEid, _testRows.get(testEid));
		}
		writeRows(eid, rows);
		_sitesInWindow.add(site);
		_partsInWindow++;
	}

	/** sends the window to the guru; with more to come, starts the next one with the run rows */
	private void finishWindow(boolean more) throws Exception
	{
		_container.endInsert();
		_container.snapshot(_portal, _targetGuru);
		_windows++;
		_portal.partGroupFinished(this, _partsInWindow, _sitesInWindow.size(), (double)(_startMs + _elapsedMs));
		_partsInWindow = 0;
		_sitesInWindow.clear();
		_testsInWindow.clear();
		if(!more) return;
		_container.beginInsert();
		writeRows(_runEid, _runRows);
	}

	private static String passFail(int testFlags)
	{
		// not executed (bit 4) or without a valid pass/fail (bit 6): no PASS_FAIL row
		return (testFlags & 0x50) != 0 ? null : (testFlags & 0x80) != 0 ? "F" : "P";
	}

	/** the entity id of a test number, made from its first record (mprReturns: an MPR's RTN_ICNT, else -1) */
	private long test(long testNum, ByteBuffer r, boolean parametric, int mprReturns)
	{
		Long eid = _testEids.get(testNum);
		if(eid != null) return eid;
		eid = _nextEid++;
		_testEids.put(testNum, eid);
		ArrayList<Object[]> rows = new ArrayList<>();
		rows.add(new Object[] {0L, "ENTITY_TYPE", "TEST"});
		rows.add(new Object[] {0L, "TEST_NUM", testNum});
		_testRows.put(eid, rows);
		if(parametric && r.hasRemaining())
			try
			{
				rows.add(new Object[] {0L, "TEST_NAME", cn(r)});
				cn(r); // ALARM_ID
				if(!r.hasRemaining()) return eid;
				int options = r.get() & 0xff;
				r.get(); // RES_SCAL
				r.get(); // LLM_SCAL
				r.get(); // HLM_SCAL
				float low = r.getFloat();
				if((options & 0x50) == 0) rows.add(new Object[] {0L, "LO_LIMIT", (double)low});
				float high = r.getFloat();
				if((options & 0xa0) == 0) rows.add(new Object[] {0L, "HI_LIMIT", (double)high});
				// an MPR has START_IN, INCR_IN and its return indexes before the units
				if(mprReturns >= 0) r.position(r.position() + 8 + 2 * mprReturns);
				rows.add(new Object[] {0L, "UNITS", cn(r)});
			}
			catch(BufferUnderflowException | IllegalArgumentException e)
			{
				// the record ends before its optional fields: the part keeps its result
			}
		return eid;
	}

	private void summary(String type, ByteBuffer r, String... names)
	{
		long eid = _nextEid++;
		row(eid, 0, "ENTITY_TYPE", type);
		row(eid, 0, names[0], (long)(r.get() & 0xff));
		row(eid, 0, names[1], (long)(r.get() & 0xff));
		for(int i = 2; i < names.length; i++) row(eid, 0, names[i], u4(r));
	}

	private void runRow(String name, Object value)
	{
		if(value == null) return;
		_runRows.add(new Object[] {0L, name, value});
		// rows from the MIR on (the MRR's too) go into the current window
		if(_mirWritten) row(_runEid, 0, name, value);
	}

	private void writeRows(long eid, ArrayList<Object[]> rows)
	{
		// a field left out or marked not valid gives no row
		if(rows != null) for(Object[] row : rows) if(row[2] != null) row(eid, (Long)row[0], (String)row[1], row[2]);
	}

	/** one row; sequences are microseconds after the RITdb reference, one apart at least */
	private void row(long eid, long index, String name, Object value)
	{
		_seq = Math.max(_seq + 1, (_startMs + _elapsedMs - RitdbEvent.getEventTimeReferenceMs()) * 1000L);
		_container.insertObject(_seq, eid, index, name, value, null);
	}

	private int site(ByteBuffer r)
	{
		int head = r.get() & 0xff;
		return head * 256 + (r.get() & 0xff);
	}

	private static long u4(ByteBuffer r)
	{
		return r.getInt() & 0xffffffffL;
	}

	private static String c1(ByteBuffer r)
	{
		return String.valueOf((char)(r.get() & 0xff));
	}

	private static String cn(ByteBuffer r)
	{
		if(!r.hasRemaining()) return null;
		byte[] text = new byte[r.get() & 0xff];
		r.get(text);
		return new String(text, StandardCharsets.ISO_8859_1);
	}

	private static String time(long ms, String zone)
	{
		return RitdbEvent.eventTimeToPattern(ms, zone, "yyyy-MM-dd'T'HH:mm:ss");
	}
}
