/*
 * Exposes the app's custom provider-access permission name as a constant.
 */
package briretor.chat;

public final class Manifest {

	/**
	 * Contains permission definitions.
	 */
	public static final class permission {

		public static final String ACCESS_PROVIDER = "briretor.chat.permission.ACCESS_PROVIDER";
	}
}
