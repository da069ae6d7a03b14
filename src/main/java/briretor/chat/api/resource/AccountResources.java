package briretor.chat.api.resource;

import briretor.chat.api.AccessToken;
import briretor.chat.api.CatchChatException;
import briretor.chat.api.CatchChatResponse;
import briretor.chat.api.NewUser;
import briretor.chat.api.User;

/**
 * Account, login and push operations; each failure surfaces as CatchChatException.
 */
public interface AccountResources {

	CatchChatResponse checkAvailability() throws CatchChatException;

	User createUser(NewUser newUser) throws CatchChatException;

	User loginBySecurityCode(String phoneNumber, String code) throws CatchChatException;

	User loginWithPassword(String username, String password) throws CatchChatException;

	CatchChatResponse registerPush(String deviceToken) throws CatchChatException;

	CatchChatResponse resetToken(String oldToken) throws CatchChatException;

	CatchChatResponse sendVerifyCodeBySMS(String countryCode, String phoneNumber) throws CatchChatException;

	/**
	 * The timestamp is passed by the caller rather than read here, so the caller controls which
	 * time is sent.
	 */
	AccessToken signInByLogin(String login, String password, long timestamp) throws CatchChatException;

	/**
	 * Same as signInByLogin, but identified by phone number and SMS security code.
	 */
	AccessToken signInByMobile(String phoneNumber, String securityCode, long timestamp) throws CatchChatException;

	User updateProfile(String mediaId, String username) throws CatchChatException;

	CatchChatResponse verifyPhoneNumber(String verifyCode) throws CatchChatException;

}
