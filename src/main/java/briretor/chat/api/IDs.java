/*
 * Exposes a list of identifiers as a plain string array.
 */
package briretor.chat.api;

public interface IDs {


    String[] getIDs();
}
