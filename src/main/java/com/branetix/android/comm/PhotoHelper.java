/*
 * Gets a photo from the camera or the gallery app and delivers it to a listener as a Bitmap,
 * optionally after a square crop. The caller starts a request with getPhotoFromCamera or
 * getPhotoFromGallery and must forward its Activity's onActivityResult here. A camera result
 * either decodes the file the camera wrote or launches a crop, whose result returns under the
 * gallery request code. The target file path is kept in shared preferences so that a helper built
 * after the Activity is recreated can still finish the request.
 */
package com.branetix.android.comm;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

public class PhotoHelper {
	// 响应调用摄像头的请求
	private static final int REQ_CAMERA = 9100;
	// 响应选取图库的请求
	private static final int REQ_GALLERY = 9101;
	// 响应裁剪请求
	private static final int REQ_CROP = 9102;
	// Preference keys that keep a request's file and options for a helper made after recreation
	private static final String KEY_FILE = "photo_helper_file";
	private static final String KEY_SAVE_FILE = "photo_helper_save_file";
	private static final String KEY_NEED_CROP = "photo_helper_need_crop";

	/**
	 * Appended to the external storage root. Each photo goes into this folder, named by the
	 * current time in milliseconds.
	 */
	private String path = "/ihelp/temp";
	private File mCurrentPhotoFile;
	private Uri photoUri;
	private boolean saveFile;
	private boolean needCrop;
	/**
	 * Decode size and crop output size in px. They are not kept in preferences, so a recreated
	 * helper goes back to 200x200 unless setPhotoSize is called again.
	 */
	private int photoWidth = 200;
	private int photoHeight = 200;

	private Activity mActivity;
	private OnGetPhotoListener mGetPhotoListener;

	public PhotoHelper(Activity mActivity) {
		this.mActivity = mActivity;
		// The Activity may be made anew while the camera or gallery app runs, so the last request's
		// file and options come back from the preferences. Only a camera result reads the options,
		// so only a camera request keeps them.
		String file = SpUtils.getString(mActivity, KEY_FILE);
		// An empty stored path means there is no pending file, and mCurrentPhotoFile stays null.
		if (file.length() > 0) {
			mCurrentPhotoFile = new File(file);
			photoUri = Uri.fromFile(mCurrentPhotoFile);
		}
		saveFile = SpUtils.getBoolean(mActivity, KEY_SAVE_FILE, false);
		needCrop = SpUtils.getBoolean(mActivity, KEY_NEED_CROP, false);
	}

	/**
	 * 回调函数-获取图片完成
	 */
	public interface OnGetPhotoListener {
		void onGetPhoto(Bitmap photo);
	}

	/**
	 * 设置获取完成监听方法
	 * 
	 * @param mGetPhotoListener
	 */
	public void setGetPhotoListener(OnGetPhotoListener mGetPhotoListener) {
		this.mGetPhotoListener = mGetPhotoListener;
	}

	/**
	 * 设置大小 单位 px
	 * 
	 * @param width
	 * @param height
	 */
	public void setPhotoSize(int width, int height) {
		this.photoWidth = width;
		this.photoHeight = height;
	}

	/**
	 * 从照相机获取图片
	 * 
	 * @param saveFile
	 *            是否将图片保存到文件
	 * @param needCrop
	 *            是否需要裁剪
	 */
	public void getPhotoFromCamera(boolean saveFile, boolean needCrop) {
		this.saveFile = saveFile;
		this.needCrop = needCrop;
		SpUtils.putBoolean(mActivity, KEY_SAVE_FILE, saveFile);
		SpUtils.putBoolean(mActivity, KEY_NEED_CROP, needCrop);
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File photoPath = new File(Environment.getExternalStorageDirectory()
					+ path);
			mCurrentPhotoFile = new File(photoPath,
					 System.currentTimeMillis() + ".jpg");
			photoUri = Uri.fromFile(mCurrentPhotoFile);
			// The path is stored before the camera starts, because the Activity may be recreated
			// before the result arrives.
			SpUtils.putString(mActivity, KEY_FILE, mCurrentPhotoFile.getPath());
			if (!photoPath.exists())
				photoPath.mkdirs();
			try {
				// 系统照相的Action
				Intent getImageByCamera = new Intent(
						"android.media.action.IMAGE_CAPTURE", null);
				// EXTRA_OUTPUT tells the camera to write the full image to this file; the result
				// is then read back from the file, not from the returned Intent.
				getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

				mActivity.startActivityForResult(getImageByCamera, REQ_CAMERA);
			} catch (ActivityNotFoundException e) {
				T.showTips(mActivity, R.drawable.tips_smile,
						R.string.msg_no_camera_activity);
			}
		} else {
			T.showTips(mActivity, R.drawable.tips_smile,
					R.string.msg_no_sdcard);
		}
	}

	/**
	 * 从图库获取图片
	 * 
	 * @param saveFile
	 *            是否将图片保存到文件
	 * @param needCrop
	 *            是否需要裁剪
	 */
	public void getPhotoFromGallery(boolean saveFile, boolean needCrop) {
		this.saveFile = saveFile;
		this.needCrop = needCrop;
		try {
			// 选图的Action
			Intent getImageByGallery = new Intent("android.intent.action.GET_CONTENT", null);
			getImageByGallery.setType("image/*"); // 类型
			// With crop set, the gallery's crop screen returns a 1:1 image at the configured
			// output size.
			if (needCrop) {
				getImageByGallery.putExtra("crop", "true"); // 裁剪
				getImageByGallery.putExtra("aspectX", 1); // X比例
				getImageByGallery.putExtra("aspectY", 1); // Y比例
				getImageByGallery.putExtra("outputX", photoWidth); // X方向图片大小
																	// 单位px
				getImageByGallery.putExtra("outputY", photoHeight); // Y方向图片大小
																	// 单位px
			}
			// With saveFile, the picked image goes to a new file. Otherwise the bitmap comes back
			// inside the result Intent under "data".
			if (saveFile) {
				if (!Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					T.showTips(mActivity, R.drawable.tips_smile,
							R.string.msg_no_sdcard);
					return;
				}
				File photoPath = new File(
						Environment.getExternalStorageDirectory() + path);
				mCurrentPhotoFile = new File(photoPath, System.currentTimeMillis()
						+ ".jpg");
				photoUri = Uri.fromFile(mCurrentPhotoFile);
				SpUtils.putString(mActivity, KEY_FILE, mCurrentPhotoFile.getPath());
				if (!photoPath.exists())
					photoPath.mkdirs();
				getImageByGallery.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
				getImageByGallery.putExtra("outputFormat",
						Bitmap.CompressFormat.JPEG.toString());
				getImageByGallery.putExtra("return-data", false);
			} else {
				getImageByGallery.putExtra("return-data", true);
			}
			mActivity.startActivityForResult(getImageByGallery,
					REQ_GALLERY);
		} catch (ActivityNotFoundException e) {
			T.showTips(mActivity, R.drawable.tips_smile,
					R.string.msg_no_gallery_activity);
		}
	}

	/**
	 * 当Activity回调时，执行此方法
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored, and any temporary file stays on disk.
		if (resultCode != Activity.RESULT_OK)
			return;

		switch (requestCode) {
		case REQ_CAMERA:
			// If the file cannot be decoded, photo is null and the listener still receives null
			// through callBack.
			if (!needCrop) {
				Bitmap photo = BitmapUtils
						.getBitmapFromFile(mCurrentPhotoFile.getAbsolutePath(),
								photoWidth, photoHeight);
				if (photo != null) {
					// Rotates the decoded bitmap by the degree read from the same file.
					int degree = BitmapUtils.readPictureDegree(mCurrentPhotoFile.getAbsolutePath());
					photo = BitmapUtils.rotaingImageView(degree, photo);
				}
				callBack(photo);
			} else {
				try {
					// The crop result is requested with REQ_GALLERY, so the gallery branch decodes
					// it, either from the returned data or from photoUri.
					Intent cropIntent = new Intent("com.android.camera.action.CROP");
					cropIntent.setDataAndType(photoUri, "image/*");
					cropIntent.putExtra("crop", "true"); // 裁剪
					cropIntent.putExtra("aspectX", 1); // X比例
					cropIntent.putExtra("aspectY", 1); // Y比例
					cropIntent.putExtra("outputX", photoWidth); // X方向图片大小
					// 单位px
					cropIntent.putExtra("outputY", photoHeight); // Y方向图片大小
					// 单位px
					if (saveFile) {
						// The crop output overwrites the camera file itself.
						cropIntent.putExtra(MediaStore.EXTRA_OUTPUT,
								photoUri);
						cropIntent.putExtra("outputFormat",
								Bitmap.CompressFormat.JPEG.toString());
						cropIntent.putExtra("return-data", false);
					} else {
						cropIntent.putExtra("return-data", true);
					}
					mActivity.startActivityForResult(cropIntent,
							REQ_GALLERY);
				} catch (ActivityNotFoundException e) {
					T.showTips(mActivity, R.drawable.tips_smile,
							R.string.msg_no_gallery_activity);
				}
			}

			break;
		case REQ_GALLERY:
			// The Intent may be null when the output went to the file.
			Bitmap photo = data == null ? null : data
					.getParcelableExtra("data");
			// Falls back to the file written under saveFile. Rotation happens only when that file
			// exists.
			if (photo == null && mCurrentPhotoFile != null) {
				photo = BitmapUtils.getBitmapFromFile(mCurrentPhotoFile
						.getAbsolutePath(), photoWidth, photoHeight);
				if (mCurrentPhotoFile.exists()) {
					int degree = BitmapUtils.readPictureDegree(mCurrentPhotoFile
							.getAbsolutePath());
					photo = BitmapUtils.rotaingImageView(degree, photo);
				}
			}
			// Resolves the picked content Uri to a file path through the media DATA column, then
			// decodes that file. A Uri that gives no cursor, column, row or path gives no photo.
			if (photo == null && data != null && data.getData() != null) {
				Uri mImageCaptureUri = data.getData();
				String[] proj = { MediaStore.Images.Media.DATA };
				Cursor cursor = mActivity.managedQuery(mImageCaptureUri, proj,
						null, null, null);
				int column_index = cursor == null ? -1 : cursor
						.getColumnIndex(MediaStore.Images.Media.DATA);
				String photoPath = column_index < 0 || !cursor.moveToFirst() ? null
						: cursor.getString(column_index);
				if (photo != null) {
					photo.recycle();
				}
				photo = BitmapUtils.getBitmapFromFile(photoPath, photoWidth,
						photoHeight);
				if (photoPath != null && new File(photoPath).exists()) {
					int degree = BitmapUtils.readPictureDegree(photoPath);
					photo = BitmapUtils.rotaingImageView(degree, photo);
				}
				// On API 14 and later the Activity manages a managedQuery cursor, and closing it
				// here would break its later requery, so it is closed by hand only on older
				// releases.
				if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					cursor.close();
				}
			}
			// Unlike the camera path without crop, a null photo shows a tip and skips callBack, so
			// the listener is not called and the file is not deleted.
			if (photo == null) {
				T.showTips(mActivity, R.drawable.tips_warning,
						R.string.msg_no_image);
			} else {
				callBack(photo);
			}
			break;
		}
	}

	/**
	 * 回调获取的图片，删除临时文件
	 * 
	 * @param photo
	 */
	private void callBack(Bitmap photo) {
		if (mGetPhotoListener != null) {
			mGetPhotoListener.onGetPhoto(photo);
		}
		if (mCurrentPhotoFile != null) {
			// The file is deleted only after the listener returns, so a listener that needs the
			// file must copy it inside onGetPhoto. The path stored in preferences is not cleared
			// here.
			mCurrentPhotoFile.delete();
		}
	}
}
