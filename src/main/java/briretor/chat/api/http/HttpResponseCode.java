package briretor.chat.api.http;

/**
 * HTTP status codes, for classes that implement this interface to use without qualification.
 */
public interface HttpResponseCode {
    int OK = 200;
    int CREATED = 201;
    int ACCEPTED = 202;
    int NOT_MODIFIED = 304;
    int BAD_REQUEST = 400;
    int UNAUTHORIZED = 401;
    int FORBIDDEN = 403;
    int NOT_FOUND = 404;
    int INTERNAL_SERVER_ERROR = 500;
    int BAD_GATEWAY = 502;
    int SERVICE_UNAVAILABLE = 503;
}
