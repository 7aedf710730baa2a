// Stand-in for the missing framework, written from the project's calls: one RITdb entity (rows and metadata) at one sequence.
package rtalk.ritdb;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Consumer;

import rtalk.sm.SmArray;
import rtalk.sm.SmCborBuffer;
import rtalk.sm.SmCodec;
import rtalk.sm.SmOmap;

/**
 * The sequence counts microseconds after getEventTimeReferenceMs(). In a message an event is an
 * omap "event" {sequence, entityID, metadata: {...}, rows: [[name, value, indexID], ...]}.
 */
public class RitdbEvent
{
	/** 1980-01-01T00:00:00 UTC, older than any data */
	private static final long REFERENCE_MS = 315532800000L;
	static final String DEFAULT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

	long _sequence;
	long _entityId;
	final ArrayList<RitdbRow> _rows = new ArrayList<>();
	final LinkedHashMap<String, String> _metadata = new LinkedHashMap<>();

	public RitdbEvent(long sequence, long entityId)
	{
		_sequence = sequence;
		_entityId = entityId;
	}

	public static long getEventTimeReferenceMs()
	{
		return REFERENCE_MS;
	}

	private static SimpleDateFormat format(String zone, String pattern)
	{
		SimpleDateFormat format = new SimpleDateFormat(pattern == null ? DEFAULT_PATTERN : pattern);
		format.setTimeZone(zone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(zone));
		return format;
	}

	/** epoch ms of a time text; zone null is the local zone, pattern null yyyy-MM-dd'T'HH:mm:ss; -1 if it does not parse */
	public static long eventTimeOfPattern(String time, String zone, String pattern)
	{
		try
		{
			return format(zone, pattern).parse(time).getTime();
		}
		catch(Exception e)
		{
			return -1;
		}
	}

	public static String eventTimeToPattern(long ms, String zone, String pattern)
	{
		return format(zone, pattern).format(new Date(ms));
	}

	public long getEventTimeMs()
	{
		return REFERENCE_MS + _sequence / 1000;
	}

	/** rows take the sequences after the event's own; a list gives one row per element, indexID 1, 2, ... */
	public void addRow(String name, Object value)
	{
		if(!(value instanceof List))
		{
			_rows.add(new RitdbRow(_sequence + _rows.size(), _entityId, 0, name, value));
			return;
		}
		int index = 1;
		for(Object element : (List<?>)value) _rows.add(new RitdbRow(_sequence + _rows.size(), _entityId, index++, name, element));
	}

	public void addMetadata(String key, String value)
	{
		_metadata.put(key, value);
	}

	public void forEachRow(Consumer<RitdbRow> action)
	{
		_rows.forEach(action);
	}

	public void copyToMessage(SmCborBuffer buffer)
	{
		SmOmap event = new SmOmap("event");
		SmCodec.put(event, "sequence", _sequence);
		SmCodec.put(event, "entityID", _entityId);
		SmOmap metadata = new SmOmap();
		_metadata.forEach((k, v) -> SmCodec.put(metadata, k, v));
		SmCodec.put(event, "metadata", metadata);
		SmArray rows = new SmArray();
		for(RitdbRow row : _rows)
		{
			SmArray r = new SmArray();
			SmCodec.add(r, row._name);
			SmCodec.add(r, row._value);
			SmCodec.add(r, row._indexId);
			SmCodec.add(rows, r);
		}
		SmCodec.put(event, "rows", rows);
		buffer.put(event);
	}
}
