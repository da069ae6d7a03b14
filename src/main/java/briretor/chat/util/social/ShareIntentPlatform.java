/*
 * A custom share platform for the social share panel that registers itself as its own click
 * handler; its click currently does nothing.
 */
package briretor.chat.util.social;

import android.content.Context;

import briretor.chat.R;

import com.umeng.socialize.bean.CustomPlatform;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;

public class ShareIntentPlatform extends CustomPlatform implements SocializeListeners.OnSnsPlatformClickListener {

    public ShareIntentPlatform() {
        super("share_intent", "Share via intent", R.drawable.ic_action_search);
        // Clicks on this platform in the share panel are routed to this object's onClick.
        mClickListener = this;
        // Takes the largest possible index value.
        mIndex = Integer.MAX_VALUE;
    }

    @Override
    public void onClick(final Context context, final SocializeEntity entity, final SocializeListeners.SnsPostListener snsPostListener) {

    }
}
