/*
 * Shows a bottom popup offering camera or gallery and starts the chosen system activity for a
 * result. onActivityResult then turns the returned picture into JPEG bytes and parks them in
 * pendingImage. checkPending, polled each frame, takes them out and passes them to
 * CommonTools.UploadCustomizedPortrait, so the upload runs on the polling thread and not on the
 * thread that delivered the result. The synchronized setPending swap is the only access to
 * pendingImage, so each image is handed over at most once.
 */
package com.tools.bridge;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;

import com.tools.routine.CommonTools;
import com.tools.routine.LogTools;
import com.zaltalin.stormofwar.AppActivity;
import com.zaltalin.stormofwar.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Lets the player take or pick a photo and hands it to the engine as JPEG bytes on the GL thread.
 */
public class PicUploader {
	/**
	 * Request codes told apart in onActivityResult; results with any other code, a cancelled
	 * result or a null intent are ignored there.
	 */
	private static final int REQUEST_TAKE_PHOTO = 3001;
	private static final int REQUEST_PICK_PHOTO = 3002;

	/**
	 * The click listener is built before this field is assigned, but it reads the field only on a
	 * click, when the popup already exists.
	 */
	private static PhotoPickerPopup popup = null;
	/**
	 * A second result that arrives before checkPending runs replaces the first image, which is
	 * then never sent.
	 */
	private static byte[] pendingImage = null;

	public static void openUploadPic() {
		AppActivity.instance.runOnUiThread(new Runnable() {
			public void run() {
				popup = new PhotoPickerPopup(AppActivity.instance, new View.OnClickListener() {
					public void onClick(View v) {
						popup.dismiss();
						if (v.getId() == R.id.takePhotoBtn) {
							AppActivity.instance.startActivityForResult(
									new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_TAKE_PHOTO);
						} else if (v.getId() == R.id.pickPhotoBtn) {
							Intent pick = new Intent(Intent.ACTION_PICK);
							pick.setType("image/*");
							AppActivity.instance.startActivityForResult(pick, REQUEST_PICK_PHOTO);
						}
					}
				});
				popup.showAtLocation(AppActivity.instance.getGameLayout(), Gravity.BOTTOM, 0, 0);
			}
		});
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if ((requestCode != REQUEST_TAKE_PHOTO && requestCode != REQUEST_PICK_PHOTO)
				|| resultCode != Activity.RESULT_OK || intent == null) {
			return;
		}
		try {
			Bitmap image;
			// The gallery path decodes the full picture from the returned URI; the camera path
			// takes the Bitmap kept in the extras under "data".
			if (requestCode == REQUEST_PICK_PHOTO) {
				InputStream in = AppActivity.instance.getContentResolver().openInputStream(intent.getData());
				image = BitmapFactory.decodeStream(in);
				in.close();
			} else {
				image = (Bitmap) intent.getExtras().get("data");
			}
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			// Quality 90 of 100; the whole JPEG is held in memory until it is uploaded.
			image.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
			setPending(jpeg.toByteArray());
		} catch (Exception e) {
			// Any failure, such as an unreadable URI, is logged and no image is queued.
			LogTools.logException("PicUploader", e);
		}
	}

	/** Runs on the GL thread every frame. */
	public static void checkPending() {
		// Swapping in null takes the image and empties the slot in one locked step, so the same
		// bytes are never uploaded twice.
		byte[] image = setPending(null);
		if (image != null) {
			CommonTools.UploadCustomizedPortrait(image);
		}
	}

	/**
	 * Stores the new value and returns the old one under the class lock.
	 */
	private static synchronized byte[] setPending(byte[] image) {
		byte[] previous = pendingImage;
		pendingImage = image;
		return previous;
	}
}
