/*
 * Stand-in for simplecamera (not served; the real one drives a device camera): only the members
 * this app calls, over android.hardware.Camera and MediaRecorder.
 */
package org.mariotaku.simplecamera;

import android.hardware.Camera;
import android.view.View;

/**
 * The view the camera draws its preview into.
 */
public interface Preview {

    View getView();

    /**
     * Starts the camera's preview into this view, now or once the view can take it.
     */
    void startPreview(Camera camera);

    void stopPreview();
}
