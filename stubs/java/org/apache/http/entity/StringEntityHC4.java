// Stands in for the HC4 name of Android's httpclient port (httpclient-android 4.3.5.1): here the
// plain StringEntity of Apache httpclient 4.5.
package org.apache.http.entity;

public class StringEntityHC4 extends StringEntity {
    public StringEntityHC4(final String string, final ContentType contentType) { super(string, contentType); }
}
