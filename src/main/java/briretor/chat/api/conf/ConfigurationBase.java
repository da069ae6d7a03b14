/*
 * Holds the client settings that ConfigurationBuilder fills in, and supplies a default API URL
 * when none is set.
 */
package briretor.chat.api.conf;

import briretor.chat.api.CatchChatConstants;
import briretor.chat.api.http.HttpClientFactory;

import org.apache.http.HttpHost;

public class ConfigurationBase implements Configuration, CatchChatConstants {

    /**
     * These fields are package-private so ConfigurationBuilder can assign them directly. Unset
     * values stay null or 0.
     */
    String apiUrl;
    HttpClientFactory httpClientFactory;
    int httpConnectTimeout;
    HttpHost proxyHttpHost;

    @Override
    public HttpClientFactory getHttpClientFactory() {
        return httpClientFactory;
    }

    @Override
    public HttpHost getProxyHttpHost() {
        return proxyHttpHost;
    }

    @Override
    public String getAPIUrl() {
        // A null URL falls back to the built-in default, so the result is never null.
        return apiUrl != null ? apiUrl : "https://api.messaging.example";
    }


    @Override
    public int getHttpConnectTimeout() {
        return httpConnectTimeout;
    }

}
