// Stands in for the HC4 name of Android's httpclient port (httpclient-android 4.3.5.1): here the
// plain InputStreamEntity of Apache httpclient 4.5.
package org.apache.http.entity;

import java.io.InputStream;

public class InputStreamEntityHC4 extends InputStreamEntity {
    public InputStreamEntityHC4(final InputStream instream) { super(instream); }
}
