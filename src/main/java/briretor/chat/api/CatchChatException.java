/*
 * Carries API failures: either a plain message or cause, or an HTTP request and response from
 * which the status code and the JSON "errors" text are read. The request and response are kept
 * only for toString.
 */
package briretor.chat.api;

import briretor.chat.api.http.HttpRequest;
import briretor.chat.api.http.HttpResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class CatchChatException extends Exception {

    private static final long serialVersionUID = -1812877046517107968L;

    private HttpRequest req;
    private HttpResponse resp;
    private String errorMessage;
    /**
     * Stays 0 unless the exception is built from an HTTP response.
     */
    private int errorCode;

    public CatchChatException() {
    }

    /**
     * If reading the body fails, the error is only printed, so errorCode keeps the status and
     * errorMessage stays null.
     */
    public CatchChatException(final HttpRequest req, final HttpResponse resp) {
        this.req = req;
        this.resp = resp;
        errorCode = resp.getStatusCode();
        try {
            final String body = resp.asString();
            decode(body);
        } catch (CatchChatException e) {
            e.printStackTrace();
        }
    }

    public CatchChatException(final String detailMessage) {
        super(detailMessage);
    }

    public CatchChatException(final String detailMessage, final Throwable throwable) {
        super(detailMessage, throwable);
    }

    public CatchChatException(final Throwable throwable) {
        super(throwable);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "CatchChatException{req=" + req + ", resp=" + resp + ", errorMessage=" + errorMessage
                + ", errorCode=" + errorCode + "}";
    }

    private void decode(final String body) {
        // Only bodies starting with '{' are parsed; any other body leaves errorMessage null.
        if (body == null || !body.startsWith("{")) return;
        try {
            JSONObject jsonObject = new JSONObject(body);
            // optString yields an empty string when the key is missing, so a JSON body without
            // "errors" gives "" rather than null.
            errorMessage = jsonObject.optString("errors");
        } catch (JSONException e) {
            // Ignore
        }
    }

}
