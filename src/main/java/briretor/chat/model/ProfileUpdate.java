/*
 * Key-value map of profile changes; each setter stores its value under a fixed key, e.g.
 * setTimezone uses "time_zone".
 */
package briretor.chat.model;

import org.mariotaku.restfu.http.SimpleValueMap;

public class ProfileUpdate extends SimpleValueMap {
    public void setNickname(String nickname) {
        put("nickname", nickname);
    }

    public void setTimezone(String timezone) {
        put("time_zone", timezone);
    }

    public void setAvatarUrl(String avatarUrl) {
        put("avatar_url", avatarUrl);
    }
}
