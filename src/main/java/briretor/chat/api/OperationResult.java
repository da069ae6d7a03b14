/*
 * Result of an operation, given as a status code and a message.
 */
package briretor.chat.api;

public interface OperationResult {

    String getMessage();

    int getStatus();
}
