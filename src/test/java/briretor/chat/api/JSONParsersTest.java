/*
 * Feeds fixed JSON bodies to the internal JSON factory and checks the User, Message and list
 * objects it builds, along with GeoLocation's round trip through its string form. Every body
 * arrives through response(), an in-memory HttpResponse, so no network is involved. The parsed
 * body alone decides each result.
 */
package briretor.chat.api;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import briretor.chat.AppTestRunner;
import briretor.chat.api.conf.ConfigurationBuilder;
import briretor.chat.api.http.HttpResponse;
import briretor.chat.api.internal.json.InternalJSONFactory;
import briretor.chat.api.internal.json.InternalJSONFactoryImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The parsers of api/internal/json on the shapes the chat service sends.
 */
@RunWith(AppTestRunner.class)
public class JSONParsersTest {

    /**
     * Built from a default configuration; JUnit makes a new test instance per test method, so each
     * test gets its own factory.
     */
    private final InternalJSONFactory mFactory = new InternalJSONFactoryImpl(new ConfigurationBuilder().build());

    /**
     * Headers are absent and the status is fixed, so only the body string varies between cases.
     */
    private static HttpResponse response(final String body) {
        return new HttpResponse() {
            @Override
            public void disconnect() {
            }

            @Override
            public String getResponseHeader(String name) {
                return null;
            }

            @Override
            public Map<String, List<String>> getResponseHeaderFields() {
                return null;
            }

            @Override
            protected int getStatusCodeInternal() {
                // Always 200, so every body is parsed as a successful reply.
                return 200;
            }

            @Override
            protected InputStream getStreamInternal() {
                // A new stream is made on each call and encoded as UTF-8, so the body can be read
                // more than once.
                return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
            }
        };
    }

    @Test
    public void userCarriesItsToken() throws Exception {
        // The body has a token in the envelope and another in the user object; the test expects
        // the user object's own value, "secret", not "envelope".
        final User user = mFactory.createUser(response("{\"status\":true,\"token\":\"envelope\",\"user\":"
                + "{\"_id\":\"53fd760117970b49573fde2a\",\"username\":\"alice\",\"nickname\":\"Alice\","
                + "\"token\":\"secret\"}}"));
        assertEquals("53fd760117970b49573fde2a", user.getId());
        assertEquals("alice", user.getUsername());
        assertEquals("Alice", user.getNickname());
        assertEquals("secret", user.getToken());
    }

    @Test
    public void wrappedMessage() throws Exception {
        final Message message = mFactory.createMessage(response("{\"message\":{\"_id\":\"m1\",\"from_id\":\"u1\","
                + "\"from_username\":\"alice\",\"from_avatar\":\"http://a/1\",\"to_id\":\"u2\",\"attachment\":"
                + "\"http://f/1\",\"type\":\"video\",\"message\":\"hi\",\"latitude\":1.5,\"longitude\":2.5,"
                + "\"created_at\":\"2014-08-27T10:00:00.000Z\"}}"));
        assertEquals("m1", message.getId());
        assertEquals("alice", message.getFrom().getUsername());
        assertEquals(Message.Type.VIDEO, message.getType());
        assertEquals("hi", message.getMessage());
        // The body has no battery field, and -1 is the value expected for a message without one.
        assertEquals(-1, message.getBatteryLevel(), 0);
        assertEquals(1.5, message.getLocation().getLatitude(), 0);
        // The trailing Z marks UTC, so the expected milliseconds hold only if the parser honours
        // that offset instead of the default time zone.
        assertEquals(1409133600000L, message.getCreatedAt().getTime());
    }

    @Test
    public void locationStringReadsBackInACommaLocale() {
        final Locale locale = Locale.getDefault();
        // The German locale writes decimals with a comma, so a location string built or parsed
        // with locale-dependent formatting would fail to round-trip.
        Locale.setDefault(Locale.GERMANY);
        try {
            final GeoLocation location = new GeoLocation(1.5, -2.25);
            assertEquals(location, GeoLocation.fromLocationString(GeoLocation.toLocationString(location)));
        } finally {
            // Restored in finally so a failed assertion cannot leave the German locale in place
            // for later tests.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void listWithFalseStatusIsEmptyAndMissingArrayFails() throws Exception {
        // A false status gives an empty list instead of an error. A true status without the
        // expected array throws CatchChatException, as the try block below checks.
        assertTrue(mFactory.createMessagesList(response("{\"status\":false}")).isEmpty());
        assertEquals(1, mFactory.createFriendRequestsList(response("{\"status\":true,\"requests\":"
                + "[{\"_id\":\"u1\",\"username\":\"bob\"}]}")).size());
        try {
            mFactory.createMessagesList(response("{\"status\":true}"));
            fail();
        } catch (CatchChatException expected) {
        }
    }
}
