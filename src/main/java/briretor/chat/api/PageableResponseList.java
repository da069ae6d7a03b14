/*
 * Paged result list that also reports its page number and page size.
 */
package briretor.chat.api;

public interface PageableResponseList<T> extends ResponseList<T> {

	int getCurrentPage();

	int getPerPage();
}
