/*
 * Loads the image at the intent's data URI into a crop view through the app's image loader and
 * lets the user choose a crop region. Pressing Done saves the crop as described on
 * saveCroppedImage and returns RESULT_OK. When both aspect extras are present, the ratio and the
 * fixed-ratio flag are applied once the image has finished loading, since onLoadingComplete is the
 * only place that reads them.
 */
package briretor.chat.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import briretor.chat.CatchChatApplication;
import briretor.chat.R;
import briretor.chat.util.ImageLoaderWrapper;
import briretor.chat.util.Utils;

import com.edmodo.cropper.CropImageView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.FileOutputStream;
import java.io.IOException;

public class ImageCropActivity extends BaseFragmentActivity implements ImageLoadingListener {

	/**
	 * Both aspect keys must be present for either to take effect; the fixed-ratio flag defaults to
	 * false.
	 */
	public static final String EXTRA_ASPECT_X = "aspect_x";
	public static final String EXTRA_ASPECT_Y = "aspect_y";
	public static final String EXTRA_FIXED_ASPECT_RATIO = "fixed_aspect_ratio";

	private CropImageView mCropImageView;

	private ImageLoaderWrapper mImageLoader;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImageLoader = CatchChatApplication.getInstance(this).getImageLoaderWrapper();
		setContentView(R.layout.activity_crop_image);
		final Intent intent = getIntent();
		final String dataString = intent.getDataString();
		// With no data URI the activity finishes at once, leaving the default cancelled result.
		if (dataString == null) {
			finish();
		} else {
			// Passing this as listener routes load completion to onLoadingComplete, which enables
			// Done and applies the aspect extras.
			mImageLoader.displayImage(dataString, mCropImageView, this, null);
		}
	}

	/**
	 * Runs during setContentView, so mCropImageView is set before onCreate passes it to
	 * displayImage.
	 */
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		mCropImageView = (CropImageView) findViewById(R.id.crop_image);
		findViewById(R.id.crop_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				saveCroppedImage();
			}
		});
	}

	/**
	 * Writes the crop as JPEG to the file Uri in MediaStore.EXTRA_OUTPUT and returns that Uri as
	 * the result's data.
	 */
	private void saveCroppedImage() {
		final Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		FileOutputStream os = null;
		// The Uri's path is opened as a plain file and the crop written at JPEG quality 95; on
		// IOException the error is logged and the method returns with no result set, leaving the
		// activity open.
		try {
			os = new FileOutputStream(output.getPath());
			mCropImageView.getCroppedImage().compress(Bitmap.CompressFormat.JPEG, 95, os);
		} catch (IOException e) {
			Log.w("CatchChat", e);
			return;
		} finally {
			// The stream is closed on both the success and the failure path.
			Utils.closeSilently(os);
		}
		setResult(RESULT_OK, new Intent().setData(output));
		finish();
	}

	@Override
	public void onLoadingStarted(final String imageUri, final View view) {

	}

	@Override
	public void onLoadingFailed(final String imageUri, final View view, final FailReason failReason) {

	}

	@Override
	public void onLoadingComplete(final String imageUri, final View view, final Bitmap loadedImage) {
		// Done stays disabled until there is an image to crop.
		findViewById(R.id.crop_done).setEnabled(true);
		final Intent intent = getIntent();
		// The ratio is set only when both extras exist; a lone X or Y is ignored, and -1 is used
		// for a value only if the extra holds no int.
		if (intent.hasExtra(EXTRA_ASPECT_X) && intent.hasExtra(EXTRA_ASPECT_Y)) {
			final int aspectX = intent.getIntExtra(EXTRA_ASPECT_X, -1);
			final int aspectY = intent.getIntExtra(EXTRA_ASPECT_Y, -1);
			mCropImageView.setAspectRatio(aspectX, aspectY);
			// The fixed-ratio flag is applied 50 ms after the ratio through the view's message
			// queue, so it always follows setAspectRatio.
			mCropImageView.postDelayed(new Runnable() {
				@Override
				public void run() {
					mCropImageView.setFixedAspectRatio(intent.getBooleanExtra(EXTRA_FIXED_ASPECT_RATIO,
							false));
				}
			}, 50);
		}
	}

	@Override
	public void onLoadingCancelled(final String imageUri, final View view) {

	}
}
