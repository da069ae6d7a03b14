package briretor.chat.api.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Inflates a gzip-encoded response body as it is read.
 */
public class StreamingGZIPInputStream extends GZIPInputStream {

    public StreamingGZIPInputStream(final InputStream is) throws IOException {
        super(is);
    }
}
