/*
 * Declares no operations, so implementing it adds no methods.
 */
package briretor.chat.api.resource;

public interface FriendResources {

}
