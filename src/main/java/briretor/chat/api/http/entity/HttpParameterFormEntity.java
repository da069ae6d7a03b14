/*
 * Wraps an array of HttpParameter values as a request body. The body is the form-urlencoded string
 * built by HttpParameter.encodeParameters, and the content type is
 * application/x-www-form-urlencoded with UTF-8 as its charset.
 */
package briretor.chat.api.http.entity;

import briretor.chat.api.http.HttpParameter;

import java.io.UnsupportedEncodingException;

import org.apache.http.Consts;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntityHC4;

public class HttpParameterFormEntity extends StringEntityHC4 {

	public static final ContentType CONTENT_TYPE = ContentType.APPLICATION_FORM_URLENCODED.withCharset(Consts.UTF_8);
	
	public HttpParameterFormEntity(final HttpParameter[] parameters) throws UnsupportedEncodingException {
		super(HttpParameter.encodeParameters(parameters), CONTENT_TYPE);
	}
	
}
