package briretor.chat.api.conf;

import briretor.chat.api.http.HttpClientFactory;

import org.apache.http.HttpHost;

public interface Configuration {

    /**
     * @return api url
     */
    String getAPIUrl();

    /**
     * @return the factory instance for creating HttpClient
     */
    HttpClientFactory getHttpClientFactory();

    /**
     * @return HTTP connection timeout
     */
    int getHttpConnectTimeout();

    /**
     * Proxy host for HTTP requests. ConfigurationBase returns null when none was set.
     */
    HttpHost getProxyHttpHost();
}
