// Stand-in for android.net.http.AndroidHttpClient (removed from the SDK): the two gzip helpers HTTPTools calls.
package android.net.http;

import android.content.ContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;

public final class AndroidHttpClient {
	/** Bodies of at least this many bytes are gzipped. */
	private static final long MIN_GZIP_SIZE = 256;

	private AndroidHttpClient() {
	}

	public static long getMinGzipSize(ContentResolver resolver) {
		return MIN_GZIP_SIZE;
	}

	public static AbstractHttpEntity getCompressedEntity(byte[] data, ContentResolver resolver) throws IOException {
		if (data.length < getMinGzipSize(resolver)) {
			return new ByteArrayEntity(data);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(bytes);
		gzip.write(data);
		gzip.close();
		ByteArrayEntity entity = new ByteArrayEntity(bytes.toByteArray());
		entity.setContentEncoding("gzip");
		return entity;
	}
}
