package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;

/**
 * Gunzips a Content-Encoding: gzip answer with the host runtime's java.util.zip, which
 * MicroEmulator provides; a CLDC handset has no such package.
 */
public final class GzipUtil
{
	public static byte[] decompress(final byte[] data) throws Exception
	{
		final GZIPInputStream		in	= new GZIPInputStream(new ByteArrayInputStream(data));
		final ByteArrayOutputStream	out	= new ByteArrayOutputStream();
		// Any buffer size works; the loop reads until the end of the stream.
		final byte[]	buf	= new byte[1024];
		int	n;
		while ((n = in.read(buf)) != -1)
			out.write(buf, 0, n);
		in.close();
		// A damaged stream throws from read before this point, and the exception goes to the
		// caller.
		return out.toByteArray();
	}
}
