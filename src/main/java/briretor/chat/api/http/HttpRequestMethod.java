/*
 * The four verbs HttpClientImpl.request maps onto Apache request classes.
 */
package briretor.chat.api.http;

public enum HttpRequestMethod {
    GET, POST, PUT, DELETE
}
