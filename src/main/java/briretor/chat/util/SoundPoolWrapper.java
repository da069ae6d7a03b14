/*
 * Loads sound resources into a SoundPool under caller-chosen tags and plays them by tag.
 * loadResource records each sample id with a false flag. The completion callback, registered in
 * the constructor, sets that flag to true. release frees the pool.
 */
package briretor.chat.util;

import android.content.Context;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundPoolWrapper implements SoundPool.OnLoadCompleteListener {

    private final Context mContext;
    private final SoundPool mSoundPool;
    private final HashMap<SoundInfo, Boolean> mSoundMap = new HashMap<>();

    public SoundPoolWrapper(Context context, int maxStreams, int streamType, int srcQuality) {
        mContext = context;
        mSoundPool = new SoundPool(maxStreams, streamType, srcQuality);
        mSoundPool.setOnLoadCompleteListener(this);
    }

    public void loadResource(String tag, int resourceId, int priority) {
        int sampleId = mSoundPool.load(mContext, resourceId, priority);
        mSoundMap.put(new SoundInfo(tag, sampleId), false);
    }

    public void play(String tag) {
        int sampleId = -1;
        // Linear scan over the keys; if two entries share a tag, HashMap iteration order decides
        // which one plays.
        for (SoundInfo info : mSoundMap.keySet()) {
            if (tag.equals(info.tag)) {
                sampleId = info.sampleId;
                break;
            }
        }
        if (sampleId != -1) {
            // Full volume on both channels, priority 1, no loop, normal rate.
            mSoundPool.play(sampleId, 1.0f, 1.0f, 1, 0, 1.0f);
        }
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        // The probe key has no tag, but equality uses only sampleId, so it matches the stored
        // entry. put keeps that stored key, with its tag, and replaces only the flag.
        final SoundInfo info = new SoundInfo(sampleId);
        if (mSoundMap.containsKey(info)) {
            mSoundMap.put(info, true);
        }
    }

    public void release() {
        mSoundPool.release();
    }

    private static class SoundInfo {
        final int sampleId;
        final String tag;

        SoundInfo(String tag, int sampleId) {
            this.tag = tag;
            this.sampleId = sampleId;
        }

        SoundInfo(int sampleId) {
            this(null, sampleId);

        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SoundInfo soundInfo = (SoundInfo) o;

            if (sampleId != soundInfo.sampleId) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return sampleId;
        }
    }
}
