/*
 * Gives GET, POST and DELETE shortcuts over an HttpClient. Each builds an HttpRequest with no
 * extra headers and routes it through request, which sets an Accept-Language header from the JVM's
 * default locale before delegating.
 */
package briretor.chat.api.http;

import briretor.chat.api.CatchChatException;

import java.util.Collection;
import java.util.Locale;

public class HttpClientWrapper {
    private final HttpClient client;

    public HttpClientWrapper(final HttpClient client) {
        super();
        this.client = client;
    }

    /**
     * Called with no parameters, params is an empty array rather than null.
     */
    public HttpResponse delete(final String url, final HttpParameter... params) throws CatchChatException {
        return request(new HttpRequest(HttpRequestMethod.DELETE, url, params, null));
    }

    public HttpResponse get(final String url, final HttpParameter... params) throws CatchChatException {
        return request(new HttpRequest(HttpRequestMethod.GET, url, params, null));
    }

    public HttpResponse post(final String url, final HttpParameter... params) throws CatchChatException {
        return request(new HttpRequest(HttpRequestMethod.POST, url, params, null));
    }

    /**
     * The Collection overloads copy the parameters into an array, so a null collection throws
     * NullPointerException here.
     */
    public HttpResponse post(final String url, final Collection<HttpParameter> params) throws CatchChatException {
        return request(new HttpRequest(HttpRequestMethod.POST, url, params.toArray(new HttpParameter[params.size()]),
                null));
    }

    public HttpResponse get(final String url, final Collection<HttpParameter> params) throws CatchChatException {
        return request(new HttpRequest(HttpRequestMethod.GET, url, params.toArray(new HttpParameter[params.size()]),
                null));
    }

    public HttpResponse delete(final String url, final Collection<HttpParameter> params) throws CatchChatException {
        return request(new HttpRequest(HttpRequestMethod.DELETE, url, params.toArray(new HttpParameter[params.size()]),
                null));
    }

    private HttpResponse request(final HttpRequest request) throws CatchChatException {
        // Only the language part is sent, so a default locale of en_US yields "en". It is read on
        // every call, so a change to the default locale applies to the next request.
        final String lang = Locale.getDefault().getLanguage();
        request.setHeader("Accept-Language", lang);
        return client.request(request);
    }
}
