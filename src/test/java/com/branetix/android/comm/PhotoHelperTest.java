/*
 * Drives PhotoHelper by playing the outside apps. Each test starts a request, takes the recorded
 * intent, writes a 400 x 300 JPEG where the request points, and calls onActivityResult with that
 * request's code. setUp registers MediaStoreStandIn under the "media" authority so content Uris
 * map to file paths. It then builds an activity and a helper that asks for 120 x 80 photos and
 * stores each delivered photo in got. Undecodable files yield no bitmap, so the paths for
 * non-images can be tested.
 */
package com.branetix.android.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import stubs.MediaStoreStandIn;
import stubs.TextToastShadow;

/** The test plays the camera and the gallery app: it writes the image and hands the result back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TextToastShadow.class)
public class PhotoHelperTest {
	private Activity activity;
	private PhotoHelper helper;
	/**
	 * A one-slot array so the anonymous listener can write into it; the slot stays null until a
	 * photo is delivered.
	 */
	private final Bitmap[] got = new Bitmap[1];

	@Before
	public void setUp() {
		Robolectric.buildContentProvider(MediaStoreStandIn.class).create("media");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		helper = newHelper();
		// Robolectric knows a file it cannot decode as none, as a device does.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
	}

	/**
	 * Called again in one test to stand for a helper rebuilt along with its Activity.
	 */
	private PhotoHelper newHelper() {
		PhotoHelper made = new PhotoHelper(activity);
		made.setPhotoSize(120, 80);
		made.setGetPhotoListener(new PhotoHelper.OnGetPhotoListener() {
			@Override
			public void onGetPhoto(Bitmap photo) {
				got[0] = photo;
			}
		});
		return made;
	}

	@Test
	public void cameraPhotoComesAtTheSetSizeTurnedAsItsExifSays() throws IOException {
		// The camera path needs external storage mounted to place the photo file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		helper.getPhotoFromCamera(false, false);
		IntentForResult req = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, req.intent.getAction());
		// The platform hands the camera the photo file's content Uri.
		File photo = new File(dataOf((Uri) req.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
		writeJpeg(photo);
		ExifInterface exif = new ExifInterface(photo.getPath());
		// Tagging the photo as turned a quarter means the 120 x 80 result comes back with its
		// sides swapped: 80 wide, 120 tall.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
		exif.saveAttributes();

		// As a camera does when given EXTRA_OUTPUT, no result Intent is passed; the helper must
		// find the file from the request it made.
		helper.onActivityResult(req.requestCode, Activity.RESULT_OK, null);
		assertEquals(80, got[0].getWidth());
		assertEquals(120, got[0].getHeight());
		// The helper deletes the camera file once the photo is delivered.
		assertFalse(photo.exists());
	}

	/** The Activity is made anew while the camera runs; the crop comes back in the file alone. */
	@Test
	public void aNewHelperCropsTheCameraPhotoAndReadsTheCropFromItsFile() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With these flags the helper follows the camera with a crop, as the second request below
		// shows.
		helper.getPhotoFromCamera(true, true);
		IntentForResult req = shadowOf(activity).getNextStartedActivityForResult();
		File photo = writeJpeg(new File(dataOf((Uri) req.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))));
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The new helper did not start the camera request itself, yet it must accept its result
		// and crop the same file.
		helper = newHelper();

		helper.onActivityResult(req.requestCode, Activity.RESULT_OK, null);
		IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
		// The crop is asked of the photo file itself.
		assertEquals(photo.getPath(), crop.intent.getData().getPath());
		// The crop also returns no Intent; its output is read from the file.
		helper.onActivityResult(crop.requestCode, Activity.RESULT_OK, null);
		assertEquals(120, got[0].getWidth());
		assertFalse(photo.exists());
	}

	@Test
	public void galleryPickComesAtTheSetSizeAndAPickThatIsNoImageGetsATip() throws IOException {
		helper.getPhotoFromGallery(false, false);
		IntentForResult req = shadowOf(activity).getNextStartedActivityForResult();
		// The gallery request accepts any image type.
		assertEquals("image/*", req.intent.getType());

		File picked = writeJpeg(new File(activity.getCacheDir(), "picked.jpg"));
		// A content Uri with a media row lets the helper query the DATA path. The 400 x 300 image
		// has no orientation tag, so it comes back unrotated at 120 x 80.
		helper.onActivityResult(req.requestCode, Activity.RESULT_OK, new Intent().setData(insert(picked)));
		assertEquals(120, got[0].getWidth());
		assertEquals(80, got[0].getHeight());
		// A file Uri has no media row to read the path from.
		helper.onActivityResult(req.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// A file Uri has no row, so no path is found and the msg_no_image tip is shown instead of
		// a photo.
		assertEquals(activity.getString(R.string.msg_no_image), Tips.text());

		// Cleared so that the assertNull below shows the text file delivered nothing.
		got[0] = null;
		File text = new File(activity.getCacheDir(), "notes.txt");
		FileOutputStream out = new FileOutputStream(text);
		out.write("not an image".getBytes("UTF-8"));
		out.close();
		// The text file has a media row but cannot be decoded, which leads to the same tip.
		helper.onActivityResult(req.requestCode, Activity.RESULT_OK, new Intent().setData(insert(text)));
		assertNull(got[0]);
		assertEquals(activity.getString(R.string.msg_no_image), Tips.text());
	}

	private Uri insert(File file) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, file.getPath());
		return activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/**
	 * Reads the DATA column of the Uri's row; the row is assumed to exist, because moveToFirst's
	 * result is not checked.
	 */
	private String dataOf(Uri uri) {
		Cursor cursor = activity.getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		cursor.moveToFirst();
		String path = cursor.getString(0);
		cursor.close();
		return path;
	}

	/** A 400 x 300 JPEG. */
	private static File writeJpeg(File file) throws IOException {
		// ImageIO writes a real JPEG, so both the bitmap decoder and ExifInterface can read it.
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file;
	}
}
