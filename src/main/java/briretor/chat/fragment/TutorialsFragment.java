/*
 * Keeps a queue of tutorial steps and shows them one at a time in a container view. Callers add
 * controllers with addTutorial and then call showNextTutorial. That call detaches the current
 * step, clears the container and attaches the next queued controller, which inflates its own view
 * and may handle activity results passed on by this fragment. Showing a step needs both the
 * container set in onViewCreated and the inflater set in onActivityCreated.
 */
package briretor.chat.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import briretor.chat.Constants;
import briretor.chat.R;

import java.util.ArrayDeque;

public class TutorialsFragment extends Fragment implements Constants {

    /**
     * Tutorials are shown in the order they were added, and each is removed from the queue when it
     * is polled.
     */
    private final ArrayDeque<Tutorial> mTutorialsQueue = new ArrayDeque<>();

    private Tutorial mShowingTutorial;
    private LayoutInflater mInflater;
    private FrameLayout mTutorialContainer;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The fragment's own handling runs only when no tutorial is showing or the showing
        // controller returns false.
        if (mShowingTutorial == null || !mShowingTutorial.controller.dispatchOnActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tutorials, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTutorialContainer = (FrameLayout) view.findViewById(R.id.tutorial_container);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mInflater = getLayoutInflater(savedInstanceState);
    }

    public void addTutorial(String key, TutorialController controller) {
        mTutorialsQueue.add(new Tutorial(key, controller));
    }

    public void showNextTutorial() {
        // The outgoing controller is notified even when the early return below then shows nothing.
        if (mShowingTutorial != null) {
            mShowingTutorial.controller.onDetached(this);
        }
        // Before the view and activity exist, nothing is shown, the queue is left as it is, and
        // mShowingTutorial still names the old step.
        if (mInflater == null || mTutorialContainer == null)
            return;
        mTutorialContainer.removeAllViews();
        // Skips tutorials that shouldSkipPreview flags until one is attached; an empty queue
        // leaves the container empty and no tutorial showing.
        while (true) {
            final Tutorial tutor = mTutorialsQueue.poll();
            if (tutor == null) {
                mShowingTutorial = null;
                break;
            }
            if (!shouldSkipPreview(tutor)) {
                final TutorialController controller = tutor.controller;
                controller.attach(this, mInflater, mTutorialContainer);
                mShowingTutorial = tutor;
                break;
            }
        }
    }

    private boolean shouldSkipPreview(Tutorial tutor) {
        // Always returns false, so the first queued tutorial is the one shown.
        return false;
    }

    private static class Tutorial {
        private final String key;
        @NonNull
        private final TutorialController controller;

        public Tutorial(String key, @NonNull TutorialController controller) {
            this.key = key;
            this.controller = controller;
        }
    }

    /**
     * Subclasses override the protected hooks; attach and dispatchOnActivityResult are private and
     * called only by the enclosing fragment.
     */
    public static abstract class TutorialController {

        private TutorialsFragment mAttachedFragment;

        public final TutorialsFragment getFragment() {
            return mAttachedFragment;
        }

        /**
         * Order: the fragment reference is set, then onAttached runs, then onCreateView; a null
         * view adds nothing and skips onViewCreated.
         */
        private void attach(TutorialsFragment fragment, LayoutInflater inflater, FrameLayout parent) {
            mAttachedFragment = fragment;
            onAttached(fragment);
            final View view = onCreateView(inflater, parent);
            if (view != null) {
                parent.addView(view);
                onViewCreated(view);
            }
        }


        protected void onAttached(TutorialsFragment fragment) {

        }

        protected void onDetached(TutorialsFragment fragment) {

        }

        protected View onCreateView(LayoutInflater inflater, ViewGroup parent) {
            return null;
        }

        protected void onViewCreated(View view) {

        }

        private boolean dispatchOnActivityResult(int requestCode, int resultCode, Intent data) {
            return onActivityResult(requestCode, resultCode, data);
        }

        /**
         * Return true to mark the result as handled so the fragment does not pass it to super.
         */
        protected boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            return false;
        }
    }
}
