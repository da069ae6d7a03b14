/*
 * Adapts an Apache response to the project's HttpResponse. The constructor captures the status
 * code and body stream once, wrapping a gzip-encoded body for decompression. Header lookups read
 * the Apache response directly, and disconnect consumes whatever entity content remains.
 */
package briretor.chat.api.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;

public class HttpResponseImpl extends HttpResponse {
    private final org.apache.http.HttpResponse response;
    private final InputStream inputStream;
    private final int responseCode;

    /**
     * Expects the response to have an entity. The gzip check compares Content-Encoding with the
     * exact lowercase "gzip", so any other value or casing leaves the stream undecoded.
     */
    public HttpResponseImpl(final org.apache.http.HttpResponse response) throws IOException {
        this.response = response;
        final HttpEntity httpEntity = response.getEntity();
        final InputStream is = httpEntity.getContent();
        final Header contentEncoding = httpEntity.getContentEncoding();
        if (is != null && contentEncoding != null && "gzip".equals(contentEncoding.getValue())) {
            inputStream = new StreamingGZIPInputStream(is);
        } else {
            inputStream = is;
        }
        responseCode = response.getStatusLine().getStatusCode();
    }

    @Override
    public void disconnect() throws IOException {
        if (response != null) {
            response.getEntity().consumeContent();
        }
    }

    @Override
    public final String getResponseHeader(final String name) {
        final Header[] headers = response.getHeaders(name);
        return headers != null && headers.length > 0 ? headers[0].getValue() : null;
    }

    @Override
    public Map<String, List<String>> getResponseHeaderFields() {
        // Each header value is split into elements, so "a, b" yields two list entries; when
        // several headers share a name, the later header's list replaces the earlier one.
        final Header[] headers = response.getAllHeaders();
        final Map<String, List<String>> maps = new HashMap<>();
        for (final Header header : headers) {
            final HeaderElement[] elements = header.getElements();
            final List<String> values = new ArrayList<>(1);
            for (final HeaderElement element : elements) {
                values.add(element.toString());
            }
            maps.put(header.getName(), values);
        }
        return maps;
    }

    @Override
    public String toString() {
        return "HttpResponseImpl{response=" + response + ", inputStream=" + inputStream + ", responseCode=" + responseCode + '}';
    }

    @Override
    protected int getStatusCodeInternal() {
        return responseCode;
    }

    @Override
    protected InputStream getStreamInternal() {
        return inputStream;
    }
}
