/*
 * Factory that builds a new HttpClientImpl, and so a new underlying Apache client, on every call.
 */
package briretor.chat.api.http;

import briretor.chat.api.conf.Configuration;

public class HttpClientFactoryImpl implements HttpClientFactory {
    @Override
    public HttpClient newHttpClient(Configuration conf) {
        return new HttpClientImpl(conf);
    }
}
