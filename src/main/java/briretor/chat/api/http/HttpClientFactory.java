/*
 * Creates an HttpClient set up from a given Configuration, so callers can swap implementations.
 */
package briretor.chat.api.http;

import briretor.chat.api.conf.Configuration;

public interface HttpClientFactory {
    HttpClient newHttpClient(Configuration conf);
}
