package briretor.chat.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Location;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.qiniu.api.io.IoApi;
import com.qiniu.api.io.PutExtra;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;

import briretor.chat.AppTestCase;
import briretor.chat.R;
import briretor.chat.adapter.FriendsGridAdapter;
import briretor.chat.api.CatchChatException;
import briretor.chat.api.Message;
import briretor.chat.api.NewMessage;
import briretor.chat.api.ResponseList;
import briretor.chat.api.UploadToken;
import briretor.chat.api.User;
import briretor.chat.model.ParcelableUser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Two or more users who are friends on the stand-in service, one of them signed in on this device
 * (which has a back camera) and on the main screen.
 */
public abstract class MessagingTestCase extends AppTestCase {

    /**
     * The sender's side of a photo message, as BackgroundOperationService sends it: a token for the
     * message, then the upload through the qiniu SDK.
     */
    protected void sendPhoto(User from, String text, Location location, User... to) throws Exception {
        final NewMessage message = new NewMessage(Message.Type.IMAGE).message(text).to(to)
                .attachmentName("photo.jpg").batteryLevel(0.8);
        if (location != null) message.location(location.getLatitude(), location.getLongitude());
        final UploadToken token = client(from).getUploadToken(message);
        final Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, jpeg);
        IoApi.Put(token.getToken(), token.getAttachment(), new ByteArrayInputStream(jpeg.toByteArray()), new PutExtra());
    }

    protected ResponseList<Message> messagesOf(User user) throws CatchChatException {
        return client(user).getMessages();
    }

    /**
     * How many unread messages the service holds for the user.
     */
    protected int received(User user) {
        try {
            return messagesOf(user).size();
        } catch (CatchChatException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Signs the user in on the welcome screen (the sign-in screen hands it the user) and follows
     * it to the main screen, running the refreshes it starts.
     */
    protected MainActivity signInToMain(User user) throws Exception {
        final Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        final WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.sign_in).performClick();
        shadowOf(welcome).receiveResult(shadowOf(welcome).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putExtra("user", new ParcelableUser(user)));
        next(LauncherActivity.class);
        final MainActivity main = next(MainActivity.class);
        runStartedServices();
        return main;
    }

    /**
     * Waits until the friend shows in the main screen's grid and returns the cell's position.
     */
    protected int waitForFriendCell(MainActivity main, String userId) throws InterruptedException {
        final GridView grid = main.getFriendsGridFragment().getGridView();
        final FriendsGridAdapter adapter = (FriendsGridAdapter) grid.getAdapter();
        final int[] position = {-1};
        waitFor(() -> {
            for (int i = 0; i < adapter.getActualCount(); i++) {
                final ParcelableUser u = adapter.getUser(i);
                if (u != null && userId.equals(u.getId())) {
                    position[0] = i;
                    return true;
                }
            }
            return false;
        });
        return position[0];
    }

    /**
     * Taps the main screen's unread badge once it counts the messages and returns the inbox list.
     */
    protected RecyclerView openInbox(MainActivity main, int unread) throws InterruptedException {
        final TextView badge = (TextView) main.findViewById(R.id.unread_count);
        waitFor(() -> badge.getVisibility() == View.VISIBLE && String.valueOf(unread).contentEquals(badge.getText()));
        badge.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final DialogFragment inbox = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("message_entries");
        final RecyclerView list = (RecyclerView) inbox.getView().findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() == list.getAdapter().getItemCount());
        return list;
    }

    protected static View cell(GridView grid, int position) {
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }
}
