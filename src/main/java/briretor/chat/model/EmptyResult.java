package briretor.chat.model;

/**
 * The answer of a call that returns nothing but its success.
 */
public class EmptyResult {
}
