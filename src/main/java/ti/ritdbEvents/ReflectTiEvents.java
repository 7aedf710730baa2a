/*
 * Turns the fixed-column event lines carried in a tiEvent message into RITDB events, writes them
 * to a reply payload, and tags each one with an OEE state and with cell and source ids.
 * modelReceiveSmFromCell builds the reply and calls convert, which reads the payload line by line.
 * For each line, convertToEventInfo slices the header, the fixed fields and the trailing key=value
 * pairs into an OeeEventInfo; convertToEvent then creates the RitdbEvent, and processSpecificEvent
 * maps fields by event id. Two pieces of state last between calls: the last timestamp per cell,
 * which keeps times strictly increasing, and the type and activity of the most recent event, which
 * convert appends to the topic extension. The constructor fills the name and attribute tables that
 * every conversion reads.
 */
package ti.ritdbEvents;

import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import rtalk.models.BaseModel;
import rtalk.models.ModelInterface;
import rtalk.portal.RtalkAppPortal;
import rtalk.portal.RtalkAppPortalInterface;
import rtalk.ritdb.RitdbEvent;
import rtalk.sm.SmCborBuffer;
import rtalk.sm.SystemMessage;
import rtalk.util.GuruUtilities;

/**
 * Adapts raw cell event lines into RITDB events, mapping the relevant fields
 * into event rows and attaching an OEE state ('idle', 'setup', 'productive',
 * 'handler', 'down', 'diagCals') to each event.
 */
public class ReflectTiEvents extends BaseModel {

	/**
	 * Holds the constructor's argument map; only its "tz" and "hide" keys are read, and only in
	 * the constructor.
	 */
	HashMap<String, String> _genPara = new HashMap<>();
	RtalkAppPortal _portal;

	/**
	 * Reference time in epoch milliseconds, taken once at construction and subtracted from every
	 * event instant, so each dateTime counts milliseconds from this reference.
	 */
	private long _seqOffset;
	/**
	 * Zone id in which header dates and times are read; a value that ZoneId.of rejects makes every
	 * line fail to parse and be dropped.
	 */
	private String _timeZone = "UTC";
	/**
	 * Set when the "hide" key is present at all, whatever its value; it switches hide() from
	 * returning values unchanged to returning a digest fragment.
	 */
	private boolean _hideValues = false;
	/**
	 * Type and activity of the last event handled by processSpecificEvent, kept across calls;
	 * convert appends both to the topic extension, and both are null until the first event has
	 * been handled.
	 */
	private String _lastType;
	private String _lastActivity;

	/**
	 * Last dateTime assigned for each cell id, so that a later event of the same cell can be
	 * pushed past it.
	 */
	private HashMap<String, Long> _lastEventTime = new HashMap<>();

	private HashMap<String, OeeEventInfo> _tripletStart = new HashMap<>();
	private HashMap<String, OeeEventInfo> _tripletEvent = new HashMap<>();

	// Inner class for simple access to event info without going through
	// RitdbEvent
	private class OeeEventInfo {

		public String eventIdStr = ""; // event Id as a string number
		public String eventDateStr = ""; // UTC text in ritdb format
		public int eventId = 0; // event Id as a number
		/**
		 * Milliseconds since _seqOffset, made strictly increasing per cell; convertToEvent
		 * multiplies it by 1000 for the event time.
		 */
		public long dateTime = 0; // dateTime (sequence and time base)
		public String eventComment = ""; // event comment/error message
		public String eventName = ""; // common name for the event
		public String eventDate = ""; // raw n d mmm yy date from event header
		public String eventTime = ""; // raw H:mm:ss time from event header
		/**
		 * Built fresh for each line; filled by addAttribute and addAttributesToMap and read by
		 * processSpecificEvent, where a missing key simply produces no row.
		 */
		public HashMap<String, String> attributes = new HashMap<>();

		public OeeEventInfo() {
		};
	};

	/**
	 * Event id to display name, filled by initEventNames; ids absent from the table fall back to
	 * "ev" plus the id text, and each name is later split at "-" into EVENT_NAME and EVENT_STATE.
	 */
	private HashMap<Integer, String> eventNames;

	/**
	 * Its keys decide which event 19 attributes reach updateTestingStatus; its values are never
	 * read.
	 */
	private HashMap<String, String> eventAttributes = new HashMap<>();

	public ReflectTiEvents(RtalkAppPortal portal, SystemMessage sm, HashMap<String, String> initialArgs) {
		this._portal = portal;
		this._genPara = initialArgs;
		// The zone is only stored here and validated later, when the first line is parsed.
		if (initialArgs.containsKey("tz")) {
			_timeZone = initialArgs.get("tz");
		}
		if (initialArgs.containsKey("hide")) {
			_hideValues = true;
		}
		// Taken once, so all dateTimes of this instance share one reference point.
		this._seqOffset = RitdbEvent.getEventTimeReferenceMs();

		// Both tables must be filled before convert runs, because convertToEvent and
		// processSpecificEvent read them for every line.
		initEventNames();
		initAttributeNames();

	}

	/**
	 * Overall conversion loop through a multi-line SM
	 * @return always true
	 */
	public boolean convert(SystemMessage msg, SmCborBuffer buffer) {
		// Each getString call moves on through the payload and null ends the loop, so every branch
		// reads the next line before it continues; otherwise the same line would be processed
		// forever.
		String line = msg._payload.getString();
		while (line != null) {
			// The header (id, date, time) ends at column 25, so a shorter line cannot be parsed.
			if (line.length() < 26) { // blank/incomplete line
				_portal.logError("getNextEvent line too short from: " + msg.getChannel());
				line = msg._payload.getString();
				continue;
			}
			RitdbEvent event = convertToEvent(line, msg.getChannel());
			if (event == null) { // unparseable line, already logged
				line = msg._payload.getString();
				continue;
			}
			// The source id is the second topic extension element when there is one, for example
			// "x" from ["detail","x"], and "unknown" otherwise.
			String srcID = msg.getTopicExtension() != null && msg.getTopicExtension().length > 1 ? msg.getTopicExtension()[1] : "unknown";
			event.addMetadata("sourceID", srcID);
			event.addMetadata("cellID", msg.getChannel());
			event.addMetadata("msgID", msg.getMessageId());
			// Events go into the reply buffer in the order their lines appear.
			event.copyToMessage(buffer);
			line = msg._payload.getString();
		}

		ArrayList<String> exts;

		// Type and activity are appended after whatever extension the message carried; when it
		// carried none, the list starts with "detail" and "unknown".
		if (msg.getTopicExtension() != null) {
			exts = new ArrayList<>(Arrays.asList(msg.getTopicExtension()));
		} else {
			_portal.logError("missing topic extension " + msg.getTopic());
			exts = new ArrayList<String>();
			exts.add("detail");
			exts.add("unknown");
		}
		// If no line in this payload converted, these values are left over from an earlier
		// message, or are null before the first event; after a Testing -End line they are
		// "CELL_PROGRESS" and "endWindow".
		exts.add(_lastType);
		exts.add(_lastActivity);
		msg.setTopicExtension(exts.toArray(new String[0]));
		return true;
	}

	/**
	 * Reads the header from fixed columns: the id in 0-4, the date in 6-14 and the time in 18-25.
	 * It returns null after logging whenever the line is rejected.
	 */
	public OeeEventInfo convertToEventInfo(String line, String cellid) {
		if (line == null || line.length() < 26) { // blank/incomplete line
			_portal.logError("getNextEvent line too short: " + line);
			return null;
		}

		OeeEventInfo evInfo = new OeeEventInfo();

		HashMap<String, String> attributes = evInfo.attributes;
		try {
			// Save off important fields

			evInfo.eventDate = (line.substring(6, 15)).trim();
			evInfo.eventTime = (line.substring(18, 26)).trim();

			// A non-numeric id rejects the line; for example, " 19" trims to "19", which gives
			// "ev19" and 19.
			try {
				String s = (line.substring(0, 5)).trim();
				evInfo.eventIdStr = "ev" + s;
				evInfo.eventId = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				_portal.logError("getNextEvent invalid event: " + e + " line=" + line);
				return null;
			}

			// if time format is not right, then shift time by one character
			if (evInfo.eventTime.length() != 8) {
				// Dropping the first character moves every later column one place to the left, and
				// all the fixed-column and key=value slicing below works on this shortened line.
				line = line.substring(1);
				evInfo.eventTime = (line.substring(18, 26)).trim();
				_portal.logError("getNextEvent invalid time:  line=" + line);
			}
			// The pattern takes an unpadded day, short month text and a two-digit year, with MMM
			// matched against the JVM's default locale. The wall time is read in _timeZone and
			// converted to UTC. Because the header has whole seconds only, the four fraction
			// digits of eventDateStr are always zeros.
			DateTimeFormatter inFor = DateTimeFormatter.ofPattern("d MMM yy H:mm:ss");
			LocalDateTime inDate = LocalDateTime.parse(evInfo.eventDate + " " + evInfo.eventTime, inFor);
			ZonedDateTime inTz = ZonedDateTime.of(inDate, ZoneId.of(_timeZone));
			ZonedDateTime utc = inTz.withZoneSameInstant(ZoneId.of("UTC"));
			DateTimeFormatter outFor = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSS");
			evInfo.eventDateStr = utc.format(outFor);

			// The first event of a cell is measured against a floor of 0, so an instant before
			// _seqOffset becomes 1.
			if (!_lastEventTime.containsKey(cellid)) {
				_lastEventTime.put(cellid, 0L);
			}

			// Example: two lines of one cell in the same second both compute, say, 5000. The first
			// is stored as 5000 and the second as 5001, so a cell's dateTimes never repeat or go
			// backwards, even when the source clock steps back.
			long tmpDateTime = inTz.toInstant().toEpochMilli() - _seqOffset;
			if (tmpDateTime <= _lastEventTime.get(cellid)) {
				tmpDateTime = _lastEventTime.get(cellid) + 1;
			}
			_lastEventTime.put(cellid, tmpDateTime);
			evInfo.dateTime = tmpDateTime;

			switch (evInfo.eventId) {
			// An end-of-testing line carries only key=value pairs after the header, so parsing
			// starts at column 26.
			case 19: // END OF TESTING
				addAttributesToMap(line, 26, attributes);
				break;
			default:
				// first few fields are standard fixed position
				addAttribute("userName", line, 27, 37, attributes);
				addAttribute("progName", line, 37, 57, attributes);
				addAttribute("handlerType", line, 57, 72, attributes);
				addAttribute("handlerId", line, 73, 82, attributes);
				addAttribute("handlerSwRev", line, 83, 92, attributes);

				// now skip over the machine generated stuff and comment
				addAttribute("sysUseType", line, 125, 126, attributes);
				addAttribute("loadTime", line, 126, 138, attributes);
				addAttribute("profilingRev", line, 138, 143, attributes);
				addAttribute("msLotNum", line, 144, 164, attributes);
				addAttribute("deviceType", line, 165, 185, attributes);
				// A line of 94 columns or fewer has no comment. Between 94 and 124 columns, the
				// comment takes the rest of the line.
				if (line.length() > 124) {
					evInfo.eventComment = line.substring(94, 124).trim();
				} else {
					_portal.logError("getNextEvent line too short: " + line);
					evInfo.eventComment = line.length() > 94 ? line.substring(94, line.length()).trim() : "";
				}
				if (evInfo.eventId == 73) {
					// The first token in eventComment is the wafer id
					String[] ts = evInfo.eventComment.split("\\s+");
					String waferId = ts[0];
					attributes.put("waferId", waferId);
				} else {
                    attributes.put("comment", evInfo.eventComment);
				}
				// Key=value pairs start at column 186, right after deviceType.
				if (line.length() > 186) {
					addAttributesToMap(line, 186, attributes);
				}
				break;
			}

		} catch (Exception e2) { // error situation, e.g. a date or time that does not parse
			_portal.logError("getNextEvent invalid line: " + e2 + " line=" + line);
			return null;
		}

		return evInfo;
	}

	/**
	 * Returns null when the line is rejected, and convert then skips it.
	 */
	public RitdbEvent convertToEvent(String line, String cellid) {
		OeeEventInfo evInfo;
		RitdbEvent event;

		// This first block creates the event and copies in system
		// attributes like time and event number
		try {
			// A rejected line, where convertToEventInfo returns null, also ends in the catch below
			// and yields null.
			evInfo = convertToEventInfo(line, cellid);
			event = new RitdbEvent(evInfo.dateTime * 1000L, _portal.getNextEid());

			event.addRow("EVENT_DTTM_UTC", evInfo.eventDateStr);
			// System.nanoTime is a monotonic reading with an arbitrary origin, so it can be
			// compared only with other readings taken in the same JVM.
			event.addRow("reflectTime", System.nanoTime());
			if (eventNames.containsKey(evInfo.eventId)) {
				evInfo.eventName = eventNames.get(evInfo.eventId);
			} else {
				evInfo.eventName = evInfo.eventIdStr;
			}
			event.addRow("EVENT_NUMBER", evInfo.eventId);
		} catch (Exception e) {
			_portal.logError("getNextEvent: mapping to fields: line=" + line + "; Exception = " + e);
			_portal.logError(e);
			return null;
		}

		HashMap<String, String> attributes = evInfo.attributes;

		// Runs after EVENT_NUMBER, so its rows follow the header rows.
		processSpecificEvent(evInfo, attributes, event);

		// The part of HSTNM before the first '-', lowercased, replaces the channel; "ABC-12" gives
		// "abc".
		if (attributes.containsKey("HSTNM")) {
			addRowToEvent(event, "EVENT_CELL_ID", attributes.get("HSTNM").split("-")[0].toLowerCase());
			addRowToEvent(event, "EVENT_SRC_ID", attributes.get("HSTNM").split("-")[0].toLowerCase());
		} else {
			addRowToEvent(event, "EVENT_CELL_ID", cellid.toLowerCase());
			addRowToEvent(event, "EVENT_SRC_ID", cellid.toLowerCase());
		}

		return event;
	}

	/**
	 * Private routine to add fields from a line Will add as a string
	 * 
	 * @param name
	 * @param line
	 * @param start
	 * @param stop
	 */
	private void addAttribute(String name, String line, int start, int stop, HashMap<String, String> attributes) {
		// A field that starts past the end of the line is absent, and one cut off by the end keeps
		// what is there; for example, a 90-character line gives handlerSwRev from columns 83-89.
		if (start >= line.length()) {
			return;
		}
		String tmp;
		if (stop > line.length()) {
			tmp = line.substring(start, line.length()).trim();
		} else {
			tmp = line.substring(start, stop).trim();
		}
		// Blank fields are left out, so a later attr.get returns null and addRowToEvent writes no
		// row.
		if (!tmp.isEmpty()) {
			attributes.put(name, tmp);
		}
	}

	/**
	 * This routine adds key = value; items of the format key = longValue or key =
	 * shortValue1/shortvalue2/shortValue3 (from long string of values) OR for some
	 * systems as: key1=value1 key2=value2 ...
	 * 
	 * @param line
	 *            String
	 * @param start
	 *            int - index in the line to start from
	 */
	private void addAttributesToMap(String line, int start, HashMap<String, String> map) {
		// Add the rest of the form of key=value
		// these are formatted as either pairs, or for some, multiple fields
		// compare to the next "=" and strip of the last space to get the
		// next key. If there are no more "=", then it is a single value
		// that needs to be added. I.e.
		// MSLOT ED0ANZE0.01=A100001211/NJ880VW.11=A4A2AA2212A1/BA 14-AUG-18
		// ts22 key=value needs to be added.

		int lastSpace = 0;
		String curKey = "";
		String curVal = "";
		String nextKey = "";
		try {
			// Example: "A=1 B=x/y C/D=p/q" splits into "A", "1 B", "x/y C/D" and "p/q". The first
			// piece sets the pending key A; "1 B" stores A=1 and makes B pending; "x/y C/D" stores
			// B="x/y" and makes "C/D" pending; the last piece stores C=p and D=q. Text with no "="
			// produces a single piece and adds nothing.
			String[] vkPairs = line.substring(start).split("=");
			int iMax = vkPairs.length - 1;
			for (int i = 0; i < vkPairs.length; i++) {
				String vkPair = vkPairs[i];
				if (i == 0) { // first pair
					nextKey = vkPair.trim();
					continue;
				} else if (i == iMax) { // last pair
					// The piece after the final "=" is taken whole, spaces included, as the value
					// of the pending key.
					curKey = nextKey;
					curVal = vkPair.trim();
				} else {
					curKey = nextKey;
					// In a middle piece, the last space separates the value from the next key;
					// that value is not trimmed, so a space right after "=" stays in it, which
					// updateTestingStatus later trims.
					lastSpace = vkPair.lastIndexOf(' ');
					// A piece with no space, or with its only space at index 0, cannot hold both a
					// value and the next key; parsing stops there, and pairs already stored stay
					// in the map.
					if (lastSpace < 1) {
						_portal.logError("CellStreamGen:getNextEvent: Illegal syntax in key=value "
								+ "section of event record: line = " + line + "; item = " + vkPair);
						return;
					}
					nextKey = vkPair.substring(lastSpace + 1);
					curVal = vkPair.substring(0, lastSpace);
				}
				String[] keyParts = curKey.split("/");
				int nParts = keyParts.length;
				if (nParts == 1) { // single key, so single value, and just add
					map.put(curKey, curVal);
					continue;
				}
				// The key has multiple parts, check the values to see if
				// they are also
				String[] valParts = curVal.split("/");
				// Surplus value parts are ignored; when there are fewer value parts than key
				// parts, the keys without a value are dropped.
				if (valParts.length < nParts) {
					_portal.logError("CellStreamGen:getnextEvent: line = " + line
							+ "; multiPart key=value pair has less " + "value parts than key parts; ignoring the extras");
					nParts = valParts.length;
				}
				for (int j = 0; j < nParts; j++) {
					map.put(keyParts[j], valParts[j]);
				}
			}
		} catch (Exception e) {
			_portal.logError("CellStreamGen:getNextEvent: line=" + line + "; Exception = " + e);
			_portal.logError(e);
		}
	}

	/**
	 * Maps one end-of-testing statistic to a typed row. A value that fails to parse, an empty one
	 * for example, throws NumberFormatException to the caller, which logs it and moves on.
	 */
	private void updateTestingStatus(String fieldName, String value, RitdbEvent event, ArrayList<String> siteYield) {
		String newValue = value.trim();
		switch (fieldName) {
		case "TP":
			event.addRow("TOTAL_TEST_TIME", Double.parseDouble(newValue));
			return;
		case "RP":
			event.addRow("TOTAL_RETEST_DEVICE_TIME", Double.parseDouble(newValue));
			return;
		case "GP":
			event.addRow("TOTAL_GOOD_TIME", Double.parseDouble(newValue));
			return;
		case "GRP":
			event.addRow("TOTAL_RETEST_GOOD_TIME", Double.parseDouble(newValue));
			return;
		case "TMn":
			event.addRow("MIN_GOOD_TIME", Double.parseDouble(newValue));
			return;
		case "TMx":
			event.addRow("MAX_GOOD_TIME", Double.parseDouble(newValue));
			return;
		case "U":
			// Counts are parsed as long, so "12.0" fails here, while the time fields accept it.
			event.addRow("PART_COUNT", Long.parseLong(newValue));
			return;
		case "RU":
			event.addRow("RETEST_COUNT", Long.parseLong(newValue));
			return;
		case "GU":
			event.addRow("GOOD_COUNT", Long.parseLong(newValue));
			return;
		case "GRU":
			event.addRow("RETEST_GOOD", Double.parseDouble(newValue));
			return;
		case "IP":
			event.addRow("TOTAL_DEVICE_TIME", Double.parseDouble(newValue));
			return;
		case "RIP":
			event.addRow("TOTAL_RETEST_TIME", Double.parseDouble(newValue));
			return;
		case "IC":
			event.addRow("COMM_TIME", Double.parseDouble(newValue));
			return;
		case "IS":
			event.addRow("TOTAL_TIME", Double.parseDouble(newValue));
			return;
		case "IMn":
			event.addRow("MIN_INDEX", Double.parseDouble(newValue));
			return;
		case "IMx":
			event.addRow("MAX_INDEX", Double.parseDouble(newValue));
			return;
		// The fields from here to TESTAREA are recognised but produce no row.
		case "DL":
			return;
		case "MxS":
			event.addRow("MAX_SITES", Long.parseLong(newValue));
			return;
		case "PgS":
			event.addRow("TOTAL_SITES", Long.parseLong(newValue));
			return;
		case "AvS":
			event.addRow("AVG_SITES", Double.parseDouble(newValue));
			return;
		case "LBID":
			return;
		case "Euc":
			return;
		case "PC":
			return;
		case "To":
			return;
		case "Lo":
			return;
		case "TTc":
			return;
		case "Cy":
			return;
		case "RCy":
			return;
		case "QA":
			return;
		case "QCU":
			return;
		case "QCF":
			return;
		case "QC":
			return;
		case "RC":
			return;
		case "TESTAREA":
			return;
		}

		// A name that starts with 'S' and has 'Y' at position 1, 2 or 3, such as "S3Y", appends
		// its trimmed value as text to siteYield. Through eventAttributes only S1Y to S8Y arrive
		// here, and a key added to that table with no case here passes the filter and writes
		// nothing.
		if (fieldName.charAt(0) == 'S') {
			Long site = (long) 0;
			for (int i = 1; i < 4; i++) {
				char ch = fieldName.charAt(i);
				if (ch >= '0' && ch <= '9') {
					continue;
				} else if (ch == 'Y') {
					if (fieldName.length() == 3) {
						site = Long.parseLong(fieldName.substring(1, 2));
					} else {
						site = Long.parseLong(fieldName.substring(1, 3));
					}
					siteYield.add(newValue);
					return;
				}
			}
		}
	}

	/**
	 * The '-' in each name is where processSpecificEvent splits it into EVENT_NAME and
	 * EVENT_STATE, so editing the text changes those rows.
	 */
	private void initEventNames() {
		eventNames = new HashMap<Integer, String>();
		eventNames.put(1, "Program Load -Begin");
		eventNames.put(2, "Program Load -Complete");
		eventNames.put(3, "Program Load -End");
		eventNames.put(4, "Operator Menu -Begin");
		eventNames.put(5, "Operator Menu -End");
		eventNames.put(6, "Engineering Menu -Begin");
		eventNames.put(7, "Engineering Menu -End");
		eventNames.put(8, "Handler Prober Timeout");
		eventNames.put(9, "Handler Prober Restart");
		eventNames.put(10, "Diagnostic -Begin");
		eventNames.put(11, "Diagnostic -End");
		eventNames.put(12, "Handler Prober Test -Begin");
		eventNames.put(13, "Handler Prober Test -End");
		eventNames.put(14, "Mini-Diagnostic -Begin");
		eventNames.put(15, "Mini-Diagnostic -End");
		eventNames.put(16, "Operator Input -Begin");
		eventNames.put(17, "Operator Input -End");
		eventNames.put(18, "Testing -Begin");
		eventNames.put(19, "Testing -End");
		eventNames.put(20, "SPC Mid Lot -Begin");
		eventNames.put(21, "SPC Mid Lot -End");
		eventNames.put(22, "SPC End Lot -Begin");
		eventNames.put(23, "SPC End Lot -End");
		eventNames.put(24, "SPC Routines -Begin");
		eventNames.put(25, "SPC Routines -End");
		eventNames.put(26, "R&M Menu -Begin");
		eventNames.put(27, "R&M Menu -End");
		eventNames.put(28, "Production Change -Begin");
		eventNames.put(29, "Productin Change -End");
		eventNames.put(30, "Production New Log -Begin");
		eventNames.put(31, "Production New Lot -End");
		eventNames.put(32, "SPC Rules Stop -Begin");
		eventNames.put(33, "SPC Rules Stop -End");
		eventNames.put(34, "Error Trap -Begin");
		eventNames.put(35, "Error Trap -End");
		eventNames.put(36, "Un-configured Test Head -Begin");
		eventNames.put(37, "Un-configured Test Head -End");
		eventNames.put(38, "Program Crash -Begin");
		eventNames.put(39, "Program Crash -End");
		eventNames.put(40, "Test in Progress -Begin");
		eventNames.put(41, "Test in Progress -End");
		eventNames.put(42, "Handler Prober Index -Begin");
		eventNames.put(43, "Handler Prober Index -End");
		eventNames.put(44, "Handler Prober Unknown Event");
		eventNames.put(45, "Handler Prober Soak event");
		eventNames.put(46, "Handler Prober Output Full event");
		eventNames.put(47, "Handler Prober Input Empty Event");
		eventNames.put(48, "Handler Prober Diagnostics event");
		eventNames.put(49, "Handler Prober Input Off Event");
		eventNames.put(50, "Handler Prober Sort Off Event");
		eventNames.put(51, "Handler Prober Guard Band event");
		eventNames.put(52, "Handler Prober Jam Event");
		eventNames.put(53, "Handler Prober Stop Event");
		eventNames.put(54, "Handler Prober empty Event");
		eventNames.put(55, "Handler Prober Door Open Event");
		eventNames.put(56, "Handler Prober OK Event");
		eventNames.put(57, "No Material Event");
		eventNames.put(58, "Tester Down Event");
		eventNames.put(59, "Device setup Event");
		eventNames.put(60, "Change Consumables Event");
		eventNames.put(61, "No Operator Event");
		eventNames.put(62, "Scheduled Handler Prober PM Event");
		eventNames.put(63, "Power Down Event");
		eventNames.put(64, "Unknown Event");
		eventNames.put(65, "Handler Prober Comm. -Begin");
		eventNames.put(66, "Handler Prober Comm. -End");
		eventNames.put(67, "Re-Insert In Progress -Begin");
		eventNames.put(68, "Re-Insert in Progress -End");
		eventNames.put(69, "Handler Prober Re-Insert -Begin");
		eventNames.put(70, "Handler Prober Re-Insert -End");
		eventNames.put(71, "Popup Menu -Begin");
		eventNames.put(72, "Popup Menu -End");
		eventNames.put(73, "Open Segment -Begin");
		eventNames.put(74, "Open Segment -End");
		eventNames.put(75, "Close Segment -Begin");
		eventNames.put(76, "Close Segment -End");
		eventNames.put(77, "Golden Unit -Begin");
		eventNames.put(78, "Golden Unit -End");
		eventNames.put(79, "Data Log -Begin");
		eventNames.put(80, "Data Log -End");
		eventNames.put(81, "User Initialization -Begin");
		eventNames.put(82, "User Initialization -End");
		eventNames.put(83, "Auto calibration -Begin");
		eventNames.put(84, "Auto calibration -End");
		eventNames.put(85, "DIB Diagnistics -Begin");
		eventNames.put(86, "DIB Diagnostics -End");
		eventNames.put(87, "Contactor/Probe Card Cleaning");
		eventNames.put(88, "Needle Cleaning");
		eventNames.put(89, "Create Step Map");
		eventNames.put(90, "Align Wafer");
		eventNames.put(91, "Wafer ID Read");
		eventNames.put(92, "Wafer Unload");
		eventNames.put(93, "SPC Check -Begin");
		eventNames.put(94, "SPC Check -End");
		eventNames.put(95, "T2T Check -End");
		eventNames.put(96, "First Unit Testing");
		eventNames.put(97, "Last Wafer of Lot Done");
		eventNames.put(98, "Max Touchdown");
		eventNames.put(99, "Carrier Removed");
		eventNames.put(105, "PopUmPanager Idle Time");
		eventNames.put(106, "Program End Idle time");
		eventNames.put(107, "Data Check");
		eventNames.put(108, "Device Program Work");
		eventNames.put(114, "Tester Hangup");
		eventNames.put(116, "Lot Control -Begin");
		eventNames.put(117, "SMS Login -Begin");
		eventNames.put(118, "SMS Login -End");
		eventNames.put(119, "Prober Setup -Begin");
		eventNames.put(127, "Change Waiting load Board/Probe Card");
		eventNames.put(134, "Handler Prober Offline");
		eventNames.put(143, "Wafer -Begin");
		eventNames.put(144, "Wafer -End");
		eventNames.put(145, "Wafer Load Complete");
		eventNames.put(146, "Wafer Testing Complete");
		eventNames.put(149, "Auto Z -Begin");
		eventNames.put(150, "Auto Z -End");
		eventNames.put(155, "Handler Prober Loading");
		eventNames.put(156, "Handler Prober Sorting");
		eventNames.put(165, "Lot Log Point Change");
		eventNames.put(170, "ATE Analytics Datalog");
		eventNames.put(200, "Tester Waiting");
	}

	/**
	 * Only the keys are read, as the filter for event 19 attributes. The second value is not used.
	 */
	private void initAttributeNames() {
		// new name, old name
		eventAttributes.put("TP", "TP-old"); // 0
		eventAttributes.put("RP", "RP-old"); // 1
		eventAttributes.put("GP", "GP-old"); // 2
		eventAttributes.put("GRP", "GRP-old"); // 3
		eventAttributes.put("TMn", "TMn-old"); // 4
		eventAttributes.put("TMx", "TMx-old"); // 5
		eventAttributes.put("U", "TOTAL_PARTS_TEST"); // 6
		eventAttributes.put("RU", "TOTAL_PARTS_RETEST"); // 7
		eventAttributes.put("GU", "GOOD_PARTS_TEST"); // 8
		eventAttributes.put("GRU", "GOOD_PARTS_RETEST"); // 9
		eventAttributes.put("IP", "IP-old"); // 10
		eventAttributes.put("RIP", "RIP-old"); // 11
		eventAttributes.put("IC", "IC-old"); // 12
		eventAttributes.put("IS", "IS-old"); // 13
		eventAttributes.put("IMn", "IMn-old"); // 14
		eventAttributes.put("IMx", "IMx-old"); // 15
		eventAttributes.put("DL", "DL-old"); // 16
		eventAttributes.put("MxS", "MxS-old"); // 17
		eventAttributes.put("PgS", "PgS-old"); // 18
		eventAttributes.put("AvS", "AvS-old"); // 19
		eventAttributes.put("S1Y", "SITE_1_YIELD"); // 20
		eventAttributes.put("S2Y", "SITE_2_YIELD"); // 21
		eventAttributes.put("S3Y", "SITE_3_YIELD"); // 22
		eventAttributes.put("S4Y", "SITE_4_YIELD"); // 23
		eventAttributes.put("S5Y", "SITE_5_YIELD"); // 24
		eventAttributes.put("S6Y", "SITE_6_YIELD"); // 25
		eventAttributes.put("S7Y", "SITE_7_YIELD"); // 26
		eventAttributes.put("S8Y", "SITE_8_YIELD"); // 27
		eventAttributes.put("Cy", "Cy-old"); // 28
		eventAttributes.put("LBID", "LBID-old"); // 29
		eventAttributes.put("PC", "PC-old"); // 30
		eventAttributes.put("TESTAREA", "TESTAREA-old"); // 31
	}

	/**
	 * Starts from the defaults idle, GENERIC, no explicit name and no activity; each case
	 * overrides some of these and adds rows, and missing attributes produce no row through
	 * addRowToEvent.
	 */
	private void processSpecificEvent(OeeEventInfo evInfo, HashMap<String, String> attr, RitdbEvent event) {
		String nextState = "idle";
		String eventName = null;
		String eventType = "GENERIC";
		String eventActivity = null;
		// Matching is on the text built from the id, such as "ev19".
		switch (evInfo.eventIdStr) {
		case "ev1": // PROGRAM_LOAD
			nextState = "setup";
			break;
		case "ev2": // PROGRAM_LOAD
			eventName = "RUN_STATUS";
			eventType = "CELL_SETUP";
			eventActivity = "beginRun";
			addRowToEvent(event, "TEST_SPECIFICATION_NAME", attr.get("progName"));
			addRowToEvent(event, "LOT_ID", attr.get("msLotNum"));
			addRowToEvent(event, "PART_TYPE", hide(attr.get("deviceType")));
			addRowToEvent(event, "STEP_NAME", attr.get("sysUseType"));
			addRowToEvent(event, "SEG_UUID", hide(attr.get("GUID_SEG")));
			addRowToEvent(event, "PROG_UUID", hide(attr.get("GUID_PGM")));
			addRowToEvent(event, "EVENT_TEXT", attr.get("SMSD"));
			addRowToEvent(event, "PACKAGE_TYPE", attr.get("PKG"));
			addRowToEvent(event, "TEST_PASS_NAME", attr.get("TIST"));
			addRowToEvent(event, "LOT_UUID", hide(attr.get("GUID_LOT")));
			addRowToEvent(event, "MS_LOT", hide(attr.get("msLotNum")));
			addRowToEvent(event, "CONFIG_UUID", attr.get("CNF"));
			addRowToEvent(event, "TEST_TEMPERATURE", attr.get("TEMP"));
			
			nextState = "productive";
			break;
		case "ev3": // PROGRAM_END_LOAD
			nextState = "setup";
			break;
		case "ev8": // HANDLER/PROBER_TIMEOUT
		// All of these ids map to the handler state without extra rows.
		case "ev44":
		case "ev45": // HANDLER/PROBER_SOAK_EVENT
		case "ev46": // HANDLER/PROBER_OUTPUT_FULL_EVENT
		case "ev47": // HANDLER/PROBER_INPUT_EMPTY_EVENT
		case "ev48": // HANDLER/PROBER_DIAGNOSTICS_EVENT
		case "ev49": // HANDLER/PROBER_INPUT_OFF_EVENT
		case "ev50": // HANDLER/PROBER_SORT_OFF_EVENT
		case "ev51": // HANDLER/PROBER_GUARD_BAND_EVENT
		case "ev53": // HANDLER/PROBER_STOP_EVENT
		case "ev54": // HANDLER/PROBER_EMPTY_EVENT
		case "ev56": // HANDLER/PROBER_OK_EVENT
		case "ev57": // NO_MATERIAL
		case "ev58": // TESTER_DOWN
		case "ev59": // DEVICE_SETUP
		case "ev60": // CHANGE_CONSUMABLES
		case "ev61": // NO_OPERATOR
		case "ev62": // SCHEDULE_HANDLER_PROBER_PM
		case "ev63": // POWER_DOWN
		case "ev64": // UNKNOWN_EVENT
			nextState = "handler";
			break;
		case "ev9": // HANDLER/PROBER_RESTART
			nextState = "idle";
			break;
		case "ev10": // DIAG_LOAD
		case "ev14": // MINI_DIAG_START
		case "ev85":
			nextState = "diagCals";
			break;
		case "ev11": // DIAG_END
		case "ev15": // MINI_DIAG_END
		case "ev16":
		case "ev84":
			nextState = "idle";
			break;
		case "ev18": // TESTING_BEGIN
			eventName = "RUN_STATUS";
			eventType = "CELL_PROGRESS";
			eventActivity = "startWindow";
			addRowToEvent(event, "TEST_SPECIFICATION_NAME", attr.get("progName"));
			addRowToEvent(event, "LOT_ID", attr.get("msLotNum"));
			addRowToEvent(event, "PART_TYPE", hide(attr.get("deviceType")));
			addRowToEvent(event, "STEP_NAME", attr.get("sysUseType"));
			addRowToEvent(event, "SEG_UUID", hide(attr.get("GUID_SEG")));
			addRowToEvent(event, "PROG_UUID", hide(attr.get("GUID_PGM")));
			addRowToEvent(event, "EVENT_TEXT", attr.get("SMSD"));
			addRowToEvent(event, "PACKAGE_TYPE", attr.get("PKG"));
			addRowToEvent(event, "TEST_PASS_NAME", attr.get("TIST"));
			addRowToEvent(event, "LOT_UUID", hide(attr.get("GUID_LOT")));
			addRowToEvent(event, "CONFIG_UUID", attr.get("CNF"));
			addRowToEvent(event, "TEST_TEMPERATURE", attr.get("TEMP"));
			// Testing-begin events also get CELLID and SOURCE rows from HSTNM, in addition to the
			// EVENT_CELL_ID and EVENT_SRC_ID rows that convertToEvent writes.
			if (attr.containsKey("HSTNM")) {
			addRowToEvent(event, "CELLID", attr.get("HSTNM").split("-")[0].toLowerCase());
				addRowToEvent(event, "SOURCE", attr.get("HSTNM").split("-")[0].toLowerCase());
			}
			
			nextState = "productive";
			break;
		case "ev19": // TESTING_END
			eventName = "RUN_STATUS";
			nextState = "idle";
			eventType = "CELL_PROGRESS";
			eventActivity = "endWindow";
			ArrayList<String> siteYield = new ArrayList<>();
			// Only keys listed in eventAttributes reach updateTestingStatus. HashMap iteration
			// order is unspecified, so SITE_YIELD entries are not ordered by site number. A value
			// that fails to parse is logged and left out.
			attr.forEach((k, v) -> {
				if (eventAttributes.containsKey(k)) {
					try {
						updateTestingStatus(k, v, event, siteYield);
					} catch (NumberFormatException e) {
						_portal.logError("getNextEvent invalid value: " + k + "=" + v);
					}
				}
			});
			// SITE_YIELD is added only when at least one site yield field was present.
			if (!siteYield.isEmpty()) {
				event.addRow("SITE_YIELD", siteYield);
			}
			break;
			
		case "ev23": // SPC_END_LOT_END
		case "ev28": // PRODUCTION_CHANGE
		case "ev29": // PRODUCTIN_CHANGE
		case "ev30": // PRODUCTION_NEW_LOG
		case "ev31": // PRODUCTION_NEW_LOT
		case "ev32": // SPC_RULES_STOP
		case "ev33": // SPC_RULES_STOP
			nextState = "setup";
			break;
		// Open segment begin keeps every default.
		case "ev73": // OPEN_SEGMENT_BEGIN
			break;
		 case "ev72":
		 	eventName = "CELL_SETUP";
		 	eventType = "CELL_SETUP";
		 	addRowToEvent(event, "OPERATOR_ID", attr.get("userName"));
			addRowToEvent(event, "HANDLER_TYPE", attr.get("handlerType"));
			addRowToEvent(event, "HANDLER_ID", attr.get("handlerId"));
			addRowToEvent(event, "RUN_START_DTTM", attr.get("loadTime"));
			addRowToEvent(event, "LOT_ID", attr.get("msLotNum"));
			addRowToEvent(event, "PART_TYPE", hide(attr.get("deviceType")));
		 	break;
		case "ev52": // HANDLER/PROBER_JAM_EVENT
			nextState = "handler";
			eventName = "HANDLER_JAM";
			eventType = "ERROR";
			addRowToEvent(event, "EVENT_TEXT", attr.get("JAMCODE"));
			break;
		case "ev55": // HANDLER/PROBER_DOOR_OPEN_EVENT
		case "ev114": // TESTER_HANGUP
			nextState = "down";
			break;
		case "ev71":
			eventName = "OPERATOR_INPUT";
			eventType = "CELL_SETUP";
			addRowToEvent(event, "OPERATOR_ID", attr.get("userName"));
			addRowToEvent(event, "TEST_PASS_NAME", attr.get("TIST"));
			break;
		case "ev74": // OPEN_SEGMENT_END
			eventName = "RUN_START";
			eventType = "RUN_SETUP";
			eventActivity = "startRun";
			addRowToEvent(event, "TEST_SPECIFICATION_NAME", attr.get("progName"));
			addRowToEvent(event, "LOT_ID", attr.get("msLotNum"));
			addRowToEvent(event, "PART_TYPE", hide(attr.get("deviceType")));
			addRowToEvent(event, "STEP_NAME", attr.get("sysUseType"));
			addRowToEvent(event, "SEG_UUID", hide(attr.get("GUID_SEG")));
			addRowToEvent(event, "PROG_UUID", hide(attr.get("GUID_PGM")));
			addRowToEvent(event, "EVENT_TEXT", attr.get("SMSD"));
			addRowToEvent(event, "PACKAGE_TYPE", attr.get("PKG"));
			addRowToEvent(event, "TEST_PASS_NAME", attr.get("TIST"));
			addRowToEvent(event, "LOT_UUID", hide(attr.get("GUID_LOT")));
			addRowToEvent(event, "CONFIG_UUID", attr.get("CNF"));
			addRowToEvent(event, "TEST_TEMPERATURE", attr.get("TEMP"));
			nextState = "idle";
			break;
		case "ev75": // CLOSE_SEGMENT_BEGIN
			nextState = "setup";
			break;
		case "ev76": // CLOSE_SEGMENT_END
			eventName = "RUN_END";
			eventType = "RUN_SETUP";
			eventActivity = "endRun";
			addRowToEvent(event, "SEG_UUID", hide(attr.get("GUID_SEG")));
			nextState = "idle";
			break;
		case "ev83": // AUTO_CALIBRATIONS_BEGIN
			nextState = "diagCals";
			break;
		case "ev86": // DIB_DIAGNOSTICS_END
			nextState = "idle";
			break;
		case "ev170":
			eventName = "RUN_STATUS";
			eventType = "CELL_SETUP";
			eventActivity = "inventory";
			addRowToEvent(event, "PROG_UUID", hide(attr.get("GUID_PGM")));
			nextState = "idle";
			break;
		// Ids without a case keep idle, GENERIC and their table name.
		default:
		}

		// Event 19 gets no EVENT_COMMENT row, since its line is parsed without comment columns.
		if (!evInfo.eventIdStr.equalsIgnoreCase("ev19")) {
			addRowToEvent(event, "EVENT_COMMENT", evInfo.eventComment);
		}

		event.addMetadata("oeeState", nextState);
		event.addMetadata("timeZone", _timeZone);
		addRowToEvent(event, "EVENT_CLASS", eventType);
		// The activity defaults to the table name; event 3, for example, gets "Program Load -End".
		if (eventActivity == null) {
			eventActivity = evInfo.eventName;
		}
		addRowToEvent(event, "EVENT_ACTIVITY", eventActivity);
		// Only the last event handled in a payload is reflected in the topic extension that
		// convert builds.
		_lastActivity = eventActivity;
		_lastType = eventType;
		addRowToEvent(event, "OEE_STATE", nextState);

		// Example: "Program Load -End" gives EVENT_NAME "Program Load" and EVENT_STATE "End"; a
		// fallback name such as "ev101" has no '-' and gives only EVENT_NAME.
		if (eventName == null) {
			String[] nArray = evInfo.eventName.split("-");
			event.addRow("EVENT_NAME", nArray[0].trim());
			if (nArray.length > 1) {
				addRowToEvent(event, "EVENT_STATE", nArray[1]);
			}
		} else {
			event.addRow("EVENT_NAME", eventName);
		}
	}

	private String hide(String value) {
		// If the identifier field should be anonymized, replace it with a short
		// SHA-1 suffix so that events with the same value still match

		if (!_hideValues) {
			return value;
		}
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			// The same input always gives the same output, so values still match across events and
			// runs; only the hex text from index 31 on is kept. If the digest fails, the error is
			// logged and "" is returned, which addRowToEvent then drops.
			return GuruUtilities.hexIt(md.digest(GuruUtilities.asBytes(value))).substring(31);
		} catch (Exception e) {
			_portal.logError(e);
		}
		return "";
	}

	private void addRowToEvent(RitdbEvent event, String name, String value) {
		// Don't add "" to rows..
		if (value == null || value.trim().isEmpty()) {
			return;
		}
		event.addRow(name, value);
	}

	/**
	 * Receives standard traffic from the cell and converts tiEvent messages
	 * into an events message sent back to the cell.
	 */	
	@Override
	public void modelReceiveSmFromCell(SystemMessage sm) {
		// Messages for any other API get no reply.
		if (sm.getApi().equals("tiEvent")) { // the only handled API at the moment
			// The reply reuses the incoming channel, message id and source, so the receiver can
			// pair it with its request.
			SystemMessage reply = new SystemMessage(sm.getChannel(), "events", sm.getMessageId(), sm.getSource());
			reply.setDomain(sm.getDomain());
			// convert must run before the topic extension is copied, because convert is what
			// appends type and activity to it.
			convert(sm, reply.getPayload());
			// Copy topic extension, with the type and activity that convert added
			reply.setTopicExtension(sm.getTopicExtension());
			modelSendSmToCell(reply);
		}
	}

	@Override
	public void modelSendSmToCell(SystemMessage sm) {
		// Every reply built in modelReceiveSmFromCell leaves through this method.
		this._portal.sendSmToCell(sm);
	}

	@Override
	public void modelSendSmToCellSync(SystemMessage sm) {
	}

	@Override
	public void modelInit() {
		// In MQTT wildcard syntax this filter matches any topic whose fourth level is tiEvent,
		// with any first three levels and any suffix; such messages feed modelReceiveSmFromCell.
		this._portal.getConnection().subscribeBasic("+/+/+/tiEvent/#", 2);

	}

	@Override
	public void modelUpdate(ModelInterface oldModel) {
	}

	@Override
	public void modelClose() {
	}

	@Override
	// if you want anything in the basic cell ping
	public void modelExtendPing(SmCborBuffer reply) {
	}

	@Override
	// Allows tuning of values from management plane
	public void modelHandleAdminSet(SystemMessage sm, HashMap<String, String> setCmds) {
	}

	@Override
	public RtalkAppPortalInterface getPortal() {
		// Returns the portal passed to the constructor.
		return _portal;
	}

	@Override
	public String getVersion() {
		return "191231";
	}


}
