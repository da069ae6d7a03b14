/*
 * Builds ready-to-use REST client proxies for the CatchChat interface on top of the restfu library
 * and an OkHttp client. newCatchChat wires a fixed endpoint, an exception factory, per-type
 * converters, a pool of header constants and token authorization into a RestAPIFactory, then
 * builds the proxy. Request bodies for ContactsData go through that class's own converter and all
 * other types fall back to the default; every response body is parsed as JSON by LoganSquare into
 * the declared return type.
 */
package briretor.chat.api;

import android.support.v4.util.SimpleArrayMap;

import briretor.chat.model.ContactsData;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.bluelinelabs.logansquare.NoSuchMapperException;
import com.bluelinelabs.logansquare.ParameterizedType;
import com.bluelinelabs.logansquare.ParameterizedTypeAccessor;
import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Locale;

import org.mariotaku.restfu.ExceptionFactory;
import org.mariotaku.restfu.RestAPIFactory;
import org.mariotaku.restfu.RestConverter;
import org.mariotaku.restfu.RestRequest;
import org.mariotaku.restfu.http.Authorization;
import org.mariotaku.restfu.http.Endpoint;
import org.mariotaku.restfu.http.HttpRequest;
import org.mariotaku.restfu.http.HttpResponse;
import org.mariotaku.restfu.http.SimpleValueMap;
import org.mariotaku.restfu.http.mime.Body;
import org.mariotaku.restfu.okhttp.OkHttpRestClient;

public class APIFactory {

    /**
     * Creates an API instance without an access token
     *
     * @return RESTAPI Instance
     */
    public static CatchChat newCatchChat() {
        // A null token makes TokenAuthorization.hasAuthorization() return false, so this instance
        // is built without credentials.
        return newCatchChat(null);
    }

    /**
     * Creates an API instance using the given access token
     *
     * @return RESTAPI Instance
     */
    public static CatchChat newCatchChat(String token) {
        // Every call creates its own factory, OkHttp client and proxy, so returned instances share
        // no connection state.
        final RestAPIFactory<CatchChatException> factory = new RestAPIFactory<>();
        final Endpoint endpoint = new Endpoint("https://api.messenger.example/api/");
        factory.setEndpoint(endpoint);
        factory.setHttpClient(new OkHttpRestClient(new OkHttpClient()));
        factory.setExceptionFactory(new ExceptionFactory<CatchChatException>() {
            @Override
            public CatchChatException newException(Throwable cause, HttpRequest request, HttpResponse response) {
                // A null cause selects the no-argument constructor; in both branches the request
                // and response are attached so a caller can inspect what failed.
                final CatchChatException exception;
                if (cause == null) {
                    exception = new CatchChatException();
                } else {
                    exception = new CatchChatException(cause);
                }
                exception.setRequest(request);
                exception.setResponse(response);
                return exception;
            }
        });
        factory.setRestConverterFactory(new CatchChatConverterFactory());
        final SimpleValueMap constantPool = new SimpleValueMap();
        constantPool.put("http_accept", "*/*");
        // Locale.toString() gives forms such as "en_US", with an underscore rather than a hyphen.
        constantPool.put("http_accept_language", Locale.getDefault().toString());
        factory.setConstantPool(constantPool);
        factory.setAuthorization(new TokenAuthorization(token));
        return factory.build(CatchChat.class);
    }

    private static class CatchChatConverterFactory extends RestConverter.SimpleFactory<CatchChatException> {
        /**
         * Static and filled once at class load, so all factories share the same request
         * converters; lookups use the exact Type as key.
         */
        private static SimpleArrayMap<Type, RestConverter<?, Body, CatchChatException>> sRequestConverters = new SimpleArrayMap<>();

        static {
            sRequestConverters.put(ContactsData.class, new ContactsData.RequestConverter());
        }

        @Override
        public RestConverter<HttpResponse, ?, CatchChatException> forResponse(Type type) {
            return new LoganSquareConverter(type);
        }

        @Override
        public RestConverter<?, Body, CatchChatException> forRequest(Type type) throws RestConverter.ConvertException {
            // Only an exact ContactsData.class match uses the custom converter; a parameterized or
            // subclass type misses the map and falls through to the superclass default.
            final RestConverter<?, Body, CatchChatException> converter = sRequestConverters.get(type);
            if (converter != null) return converter;
            return super.forRequest(type);
        }

    }

    private static class TokenAuthorization implements Authorization {

        private final String token;

        public TokenAuthorization(String token) {
            this.token = token;
        }

        @Override
        public String getHeader(Endpoint endpoint, RestRequest restRequest) {
            // For a token abc this yields the header value Token token="abc".
            return "Token token=\"" + token + "\"";
        }

        @Override
        public boolean hasAuthorization() {
            // Returns false only when the token is null.
            return token != null;
        }
    }

    private static class LoganSquareConverter implements RestConverter<HttpResponse, Object, CatchChatException> {

        private final Type type;

        public LoganSquareConverter(Type type) {
            this.type = type;
        }

        @Override
        public Object convert(HttpResponse httpResponse) throws RestConverter.ConvertException, IOException, CatchChatException {
            // Wrapping the Type lets LoganSquare resolve mappers for generic types such as lists
            // as well as plain classes.
            final ParameterizedType<Object> parameterizedType = ParameterizedTypeAccessor.create(type);

            final JsonMapper<Object> typedMapper;
            try {
                typedMapper = LoganSquare.mapperFor(parameterizedType);
            } catch (NoSuchMapperException e) {
                System.identityHashCode(e);
                // A type with no registered mapper surfaces as an unchecked RuntimeException, not
                // as ConvertException or CatchChatException.
                throw new RuntimeException(e);
            }
            // The whole body stream is read and mapped into an object of the requested type.
            return typedMapper.parse(httpResponse.getBody().stream());
        }
    }

}
