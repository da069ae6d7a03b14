/*
 * Describes one call: the method, base URL, parameters and a private header map that only
 * setHeader can change. The header map is copied on the way in and again on the way out. The URL a
 * caller gets depends on the method, since parameters are appended as a query only for GET and
 * DELETE.
 */
package briretor.chat.api.http;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class HttpRequest {
    private final HttpRequestMethod method;
    private final String url;
    /**
     * Stored as given, not copied; it may be null, which getAsEntity treats as no body.
     */
    private final HttpParameter[] parameters;
    private final Map<String, String> requestHeaders = new HashMap<>();

    public HttpRequest(final HttpRequestMethod method, final String url, final HttpParameter[] parameters,
                       final Map<String, String> requestHeaders) {
        super();
        this.method = method;
        this.url = url;
        this.parameters = parameters;
        if (requestHeaders != null) {
            this.requestHeaders.putAll(requestHeaders);
        }
    }

    public String getHeader(final String name) {
        return requestHeaders.get(name);
    }

    /**
     * Keys match case-sensitively, so "Accept-Language" and "accept-language" would be two
     * headers; returns the replaced value, or null if there was none.
     */
    public String setHeader(final String name, final String value) {
        return requestHeaders.put(name, value);
    }

    public Map<String, String> getHeaders() {
        return new HashMap<>(requestHeaders);
    }

    public HttpParameter[] getHttpParameters() {
        return parameters;
    }

    public HttpRequestMethod getMethod() {
        return method;
    }

    public String getUrl() {
        return method == HttpRequestMethod.POST || method == HttpRequestMethod.PUT ? url : url + "?"
                + HttpParameter.encodeParameters(parameters);
    }

    @Override
    public String toString() {
        return "HttpRequest{method=" + method + ", url=" + url + ", parameters="
                + Arrays.toString(parameters) + ", requestHeaders=" + requestHeaders + "}";
    }

}
