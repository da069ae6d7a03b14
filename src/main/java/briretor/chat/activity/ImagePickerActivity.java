package briretor.chat.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;

import briretor.chat.Constants;
import briretor.chat.R;
import briretor.chat.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Picks an image from the gallery or the camera, has the user crop it in ImageCropActivity and
 * returns RESULT_OK with the file: Uri of the crop as the result's data. Extras follow the crop
 * convention: "aspectX"/"aspectY" fix the crop's ratio, "outputX"/"outputY" give the size of the
 * result, which is not scaled up from a smaller crop unless "scaleUpIfNeeded" is true. The caller
 * owns the returned file.
 */
public class ImagePickerActivity extends Activity implements Constants {

    /**
     * Declared in the manifest as the FileProvider the camera writes its picture through.
     */
    private static final String AUTHORITY_IMAGE_PICKER = "briretor.chat.image_picker";

    private static final int REQUEST_PICK_IMAGE = 1;
    private static final int REQUEST_CROP_IMAGE = 2;

    private static final String STATE_CAPTURE_FILE = "capture_file";
    private static final String STATE_CROP_FILE = "crop_file";

    private File mCaptureFile, mCropFile;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mCaptureFile = (File) savedInstanceState.getSerializable(STATE_CAPTURE_FILE);
            mCropFile = (File) savedInstanceState.getSerializable(STATE_CROP_FILE);
            return;
        }
        // Each pick gets files of its own, since callers may delete a file they got earlier.
        final File dir = new File(getCacheDir(), "image_picker");
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Unable to create " + dir);
            mCaptureFile = File.createTempFile("capture_", ".jpg", dir);
            mCropFile = File.createTempFile("image_", ".jpg", dir);
        } catch (IOException e) {
            Log.w(LOGTAG, e);
            finish();
            return;
        }
        final Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickIntent.setType("image/*");
        pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
        final Uri captureUri = FileProvider.getUriForFile(this, AUTHORITY_IMAGE_PICKER, mCaptureFile);
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
        // The camera is started from the chooser, so the write grant travels with the intent itself.
        captureIntent.setClipData(ClipData.newRawUri(null, captureUri));
        captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        final Intent chooserIntent = Intent.createChooser(pickIntent, getString(R.string.pick_image));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{captureIntent});
        startActivityForResult(chooserIntent, REQUEST_PICK_IMAGE);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_CAPTURE_FILE, mCaptureFile);
        outState.putSerializable(STATE_CROP_FILE, mCropFile);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_PICK_IMAGE: {
                if (resultCode != RESULT_OK) {
                    cancel();
                    return;
                }
                // A gallery pick returns its Uri; the camera writes into the capture file and may
                // return no data at all.
                final Uri source = data != null && data.getData() != null ? data.getData() : Uri.fromFile(mCaptureFile);
                final Intent callerIntent = getIntent();
                final Intent intent = new Intent(this, ImageCropActivity.class);
                intent.setData(source);
                if (callerIntent.hasExtra("aspectX") && callerIntent.hasExtra("aspectY")) {
                    intent.putExtra(ImageCropActivity.EXTRA_ASPECT_X, callerIntent.getIntExtra("aspectX", 1));
                    intent.putExtra(ImageCropActivity.EXTRA_ASPECT_Y, callerIntent.getIntExtra("aspectY", 1));
                    intent.putExtra(ImageCropActivity.EXTRA_FIXED_ASPECT_RATIO, true);
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCropFile));
                startActivityForResult(intent, REQUEST_CROP_IMAGE);
                break;
            }
            case REQUEST_CROP_IMAGE: {
                //noinspection ResultOfMethodCallIgnored
                mCaptureFile.delete();
                if (resultCode != RESULT_OK) {
                    cancel();
                    return;
                }
                new ScaleImageTask(this).execute();
                break;
            }
            default: {
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    private void cancel() {
        //noinspection ResultOfMethodCallIgnored
        mCaptureFile.delete();
        //noinspection ResultOfMethodCallIgnored
        mCropFile.delete();
        setResult(RESULT_CANCELED);
        finish();
    }

    private void finishWithImage() {
        setResult(RESULT_OK, new Intent().setData(Uri.fromFile(mCropFile)));
        finish();
    }

    /**
     * Brings the cropped file to outputX x outputY in place.
     */
    private static class ScaleImageTask extends AsyncTask<Object, Object, Boolean> {

        private final ImagePickerActivity mActivity;

        ScaleImageTask(final ImagePickerActivity activity) {
            mActivity = activity;
        }

        @Override
        protected Boolean doInBackground(final Object... params) {
            final Intent intent = mActivity.getIntent();
            final int outputX = intent.getIntExtra("outputX", 0);
            final int outputY = intent.getIntExtra("outputY", 0);
            if (outputX <= 0 || outputY <= 0) return true;
            final File file = mActivity.mCropFile;
            final Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            if (bitmap == null) return false;
            // A crop that already fits keeps its size unless scaling up was asked for.
            if (!intent.getBooleanExtra("scaleUpIfNeeded", false) && bitmap.getWidth() <= outputX
                    && bitmap.getHeight() <= outputY) return true;
            final Bitmap scaled = Bitmap.createScaledBitmap(bitmap, outputX, outputY, true);
            FileOutputStream os = null;
            try {
                os = new FileOutputStream(file);
                return scaled.compress(Bitmap.CompressFormat.JPEG, 95, os);
            } catch (IOException e) {
                Log.w(LOGTAG, e);
                return false;
            } finally {
                Utils.closeSilently(os);
            }
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            if (result) {
                mActivity.finishWithImage();
            } else {
                mActivity.cancel();
            }
        }
    }
}
