package briretor.chat.api.http;

import briretor.chat.api.CatchChatException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A response whose body is read once, on the first asString or asJSONObject, and kept: parsers read
 * the same response more than once.
 */
public abstract class HttpResponse {

    private String responseAsString;
    private JSONObject json;

    public abstract void disconnect() throws IOException;

    public abstract String getResponseHeader(String name);

    public abstract Map<String, List<String>> getResponseHeaderFields();

    public int getStatusCode() {
        return getStatusCodeInternal();
    }

    /**
     * The whole body as UTF-8 text, or null when there is no body stream. The stream is closed after
     * reading.
     */
    public String asString() throws CatchChatException {
        if (responseAsString != null) return responseAsString;
        final InputStream is = getStreamInternal();
        if (is == null) return null;
        try {
            final ByteArrayOutputStream os = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = is.read(buffer)) != -1) {
                os.write(buffer, 0, count);
            }
            responseAsString = os.toString("UTF-8");
            return responseAsString;
        } catch (final IOException e) {
            throw new CatchChatException(e);
        } finally {
            try {
                is.close();
            } catch (final IOException ignore) {
            }
        }
    }

    /**
     * The body parsed as one JSON object; a body that is not one throws.
     */
    public JSONObject asJSONObject() throws CatchChatException {
        if (json != null) return json;
        final String string = asString();
        if (string == null) throw new CatchChatException("empty response");
        try {
            json = new JSONObject(string);
            return json;
        } catch (final JSONException e) {
            throw new CatchChatException(e);
        }
    }

    @Override
    public String toString() {
        return "HttpResponse{statusCode=" + getStatusCode() + ", responseAsString=" + responseAsString + "}";
    }

    protected abstract int getStatusCodeInternal();

    protected abstract InputStream getStreamInternal();
}
