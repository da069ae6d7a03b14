/*
 * Fills one ConfigurationBase through chained setters, starting from a default
 * HttpClientFactoryImpl. After build() is called, every setter throws IllegalStateException.
 */
package briretor.chat.api.conf;

import briretor.chat.api.http.HttpClientFactory;
import briretor.chat.api.http.HttpClientFactoryImpl;

import org.apache.http.HttpHost;

public class ConfigurationBuilder {

    private final ConfigurationBase conf;
    /**
     * Once set by build(), this stays true, so the configuration can't be changed through this
     * builder again.
     */
    private boolean buildCalled;

    public ConfigurationBuilder() {
        super();
        conf = new ConfigurationBase();
        conf.httpClientFactory = new HttpClientFactoryImpl();
    }

    /**
     * Returns the same instance on every call, not a copy, so repeated builds give the same
     * object.
     */
    public Configuration build() {
        buildCalled = true;
        return conf;
    }

    public ConfigurationBuilder setHttpClientFactory(HttpClientFactory httpClientFactory) {
        checkNotBuilt();
        conf.httpClientFactory = httpClientFactory;
        return this;
    }

    public ConfigurationBuilder setProxyHttpHost(HttpHost httpHost) {
        checkNotBuilt();
        conf.proxyHttpHost = httpHost;
        return this;
    }

    public ConfigurationBuilder setAPIUrl(String apiUrl) {
        checkNotBuilt();
        conf.apiUrl = apiUrl;
        return this;
    }

    public ConfigurationBuilder setHttpConnectTimeout(int timeout) {
        checkNotBuilt();
        conf.httpConnectTimeout = timeout;
        return this;
    }

    private void checkNotBuilt() {
        if (buildCalled) throw new IllegalStateException("build() already called");
    }
}
