package ti;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/**
 * Test helper: small little-endian STDF V4 datalogs: FAR, MIR, touchdowns of two sites (PIR,
 * PTR, PRR each), MRR. Part n is on site n % 2, passes when n is even and has test 100 with
 * result n / 10.0. An odd file has records cut short (the MIR after RTST_COD, the first PTR after
 * LO_LIMIT) and pass/fail marked not valid (part 2; test 200, an FTR not executed, in every part).
 */
public class StdfFiles
{
	private static byte[] record(int type, int sub, ByteBuffer body)
	{
		ByteBuffer r = ByteBuffer.allocate(4 + body.position()).order(ByteOrder.LITTLE_ENDIAN);
		r.putShort((short)body.position()).put((byte)type).put((byte)sub).put(body.array(), 0, body.position());
		return r.array();
	}

	private static ByteBuffer body()
	{
		return ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static ByteBuffer cn(ByteBuffer b, String text)
	{
		byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
		return b.put((byte)bytes.length).put(bytes);
	}

	/** startSecs: MIR START_T; a name ending in .gz is written gzipped */
	public static File write(File file, long startSecs, int parts, boolean odd) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(record(0, 10, body().put((byte)2).put((byte)4)));
		ByteBuffer mir = body().putInt((int)startSecs).putInt((int)startSecs).put((byte)1).put((byte)'P').put((byte)' ');
		if(!odd) mir.put((byte)' ').putShort((short)0).put((byte)' ');
		if(!odd) for(String text : new String[] {"LOT1", "DEV1", "node1", "IFLEX", "job1", "1.0"}) cn(mir, text);
		out.write(record(1, 10, mir));
		for(int n = 0; n < parts; n++)
		{
			int site = n % 2;
			out.write(record(5, 10, body().put((byte)1).put((byte)site)));
			ByteBuffer ptr = body().putInt(100).put((byte)1).put((byte)site).put((byte)(n % 2 == 0 ? 0 : 0x80)).put((byte)0).putFloat(n / 10f);
			cn(cn(ptr, "vdd"), "").put((byte)0).put((byte)0).put((byte)0).put((byte)0).putFloat(-1f);
			out.write(record(15, 10, odd && n == 0 ? ptr : cn(ptr.putFloat(1000f), "V")));
			if(odd) out.write(record(15, 20, body().putInt(200).put((byte)1).put((byte)site).put((byte)0x10)));
			ByteBuffer prr = body().put((byte)1).put((byte)site).put((byte)(n % 2 == 0 ? (odd && n == 2 ? 0x10 : 0) : 0x08)).putShort((short)1)
					.putShort((short)(n % 2 == 0 ? 1 : 5)).putShort((short)(n % 2 == 0 ? 1 : 50)).putShort((short)(n % 7)).putShort((short)(n / 7)).putInt(100);
			out.write(record(5, 20, cn(cn(prr, "P" + n), "")));
		}
		out.write(record(1, 20, body().putInt((int)startSecs + 3600).put((byte)' ')));
		try(OutputStream f = file.getName().endsWith(".gz") ? new GZIPOutputStream(new FileOutputStream(file)) : new FileOutputStream(file))
		{
			out.writeTo(f);
		}
		return file;
	}
}
