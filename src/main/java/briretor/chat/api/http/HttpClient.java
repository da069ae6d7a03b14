/*
 * Abstraction that sends one HttpRequest and returns its HttpResponse or throws.
 */
package briretor.chat.api.http;

import briretor.chat.api.CatchChatException;

public interface HttpClient {
    HttpResponse request(HttpRequest req) throws CatchChatException;
}
