// Stands in for the HC4 name of Android's httpclient port (httpclient-android 4.3.5.1): here the
// plain HttpDelete of Apache httpclient 4.5.
package org.apache.http.client.methods;

public class HttpDeleteHC4 extends HttpDelete {
    public HttpDeleteHC4(final String uri) { super(uri); }
}
