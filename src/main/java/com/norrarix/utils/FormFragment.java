/*
 * Base fragment for forms that carry a photo. It launches the gallery, camera or an image viewer,
 * copies and decodes the returned image, and shows photo files in the thumbnail view, which a
 * subclass must assign before any display call. startCamera and startFacingCamera store photoUri,
 * which decodeCameraUri reads when the REQUEST_CODE_TAKEPHOTO result returns. Photos are kept in
 * the app's external files directory under their own name. saveTempPhotoAsOriginal copies a
 * private file there and uploads it, while loadPhotoToFrame shows that file or downloads it first.
 */
package com.norrarix.utils;

import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.norrarix.listeners.AsyncEmptyComplete;
import com.norrarix.listeners.AsyncEmptyFail;
import com.norrarix.resources.SyncFiles;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FormFragment extends Fragment {
	/**
	 * REQUEST_CODE_PICKPHOTO = 12
	 */
	public static final int REQUEST_CODE_PICKPHOTO = 12;

	/**
	 * REQUEST_CODE_TAKEPHOTO = 13
	 */
	public static final int REQUEST_CODE_TAKEPHOTO = 13;

	/**
	 * CAMERA_FACING
	 */
	public static final String CAMERA_FACING = "android.intent.extras.CAMERA_FACING";

	/**
	 * PREFIX_TEMP
	 */
	public static final String PREFIX_TEMP = "temp";

	/**
	 * photoUri
	 */
	protected Uri photoUri;

	/**
	 * thumbnail
	 */
	protected ImageView thumbnail;

	/**
	 * photoChanged
	 */
	protected boolean photoChanged = false;

	protected boolean photoDefault = true;

	/**
	 * startGallery
	 */
	public void startGallery() {
		/*
		 * Intent
		 */
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		// Any image MIME type is accepted. The result arrives with REQUEST_CODE_PICKPHOTO, and its
		// data Uri is what decodeGalleryUri expects.
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent,
				FormFragment.REQUEST_CODE_PICKPHOTO);
	}

	/**
	 * startCamera
	 */
	public void startCamera(String photoName) {
		/*
		 * Uri
		 */
		photoUri = Uri.fromFile(Device.getStorageDir(photoName));
		/*
		 * TakePhotoIntent
		 */
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With EXTRA_OUTPUT the camera app writes the full image to photoUri instead of returning
		// a small bitmap in the result Intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

		startActivityForResult(intent, FormFragment.REQUEST_CODE_TAKEPHOTO);
	}

	/**
	 * startFacingCamera
	 */
	public void startFacingCamera(String photoName) {
		/*
		 * Uri
		 */
		photoUri = Uri.fromFile(Device.getStorageDir(photoName));
		/*
		 * TakePhotoIntent
		 */
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Asks the camera app for the front camera through the CAMERA_FACING extra; otherwise this
		// matches startCamera.
		intent.putExtra(FormFragment.CAMERA_FACING, Camera.CameraInfo.CAMERA_FACING_FRONT);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

		startActivityForResult(intent, FormFragment.REQUEST_CODE_TAKEPHOTO);
	}

	/**
	 * openPhoto
	 */
	public void openPhoto(String photoName) {
		/*
		 * Uri
		 */
		photoUri = Uri.fromFile(Device.getStorageDir(photoName));
		/*
		 * OpenPhotoIntent
		 */
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);
		// photoUri is overwritten here as well, so a camera result that arrives afterwards would
		// read this file's Uri.
		intent.setDataAndType(photoUri, "image/*");
		startActivity(intent);
	}

	/**
	 * showPhotoFromTemp
	 */
	protected void showPhotoFromTemp(String photoName) {

		FileInputStream fis;
		// Reads from the app-private files area, not the external directory used elsewhere.
		// Failures such as a missing file are only printed, and photoDefault is left unchanged.
		try {
			/*
			 * Input stream
			 */
			fis = getActivity().openFileInput(photoName);
			/*
			 * Show photo
			 */
			setPhoto(fis);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * showPicFromFile
	 */
	protected void showPicFromFile(String photoName) throws Exception {
		/*
		 * Input stream
		 */
		FileInputStream fis = new FileInputStream(
				Device.getStorageDir(photoName));
		/*
		 * Show photo
		 */
		setPhoto(fis);

		// Set only after setPhoto succeeds; an exception skips this and propagates to the caller.
		photoDefault = false;
	}

	/**
	 * setPhoto
	 */
	protected void setPhoto(FileInputStream fis) throws Exception {
		// Reads the stream into one array sized by available(), decodes it and shows it. The
		// caller's stream is closed here. If the bytes are not an image, the decoder returns null
		// and the view is cleared.
		Bitmap bitmap;
		/*
		 * Buffer
		 */
		BufferedInputStream buf = new BufferedInputStream(fis);
		/*
		 * Bytes array
		 */
		byte[] bytes = new byte[buf.available()];
		/*
		 * Read to array
		 */
		buf.read(bytes);
		/*
		 * Bitmap
		 */
		bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		/*
		 * Show photo
		 */
		thumbnail.setImageBitmap(bitmap);
		/*
		 * Close stream
		 */
		fis.close();
		buf.close();
	}

	/**
	 * decodeGalleryUri
	 */
	protected Bitmap decodeGalleryUri(Uri selectedImage, String photoName)
			throws Exception {
		/*
		 * Input stream of the selected image
		 */
		InputStream is = getActivity().getContentResolver().openInputStream(
				selectedImage);
		/*
		 * Target file
		 */
		File f = Device.getStorageDir(photoName);
		/*
		 * Output stream
		 */
		try {
			// Copies the picked image into the external file in 1,024-byte chunks. The nested
			// finally blocks close the output and then the input even when the copy throws. The
			// scaled bitmap is built from the copy, not from the original Uri.
			OutputStream os = new FileOutputStream(f);
			try {
				/*
				 * Write from input to storage
				 */
				byte[] buffer = new byte[1024];
				int len;
				while ((len = is.read(buffer)) != -1) {
					os.write(buffer, 0, len);
				}
			} finally {
				os.close();
			}
		} finally {
			is.close();
		}
		/*
		 * ImageManager
		 */
		return ImageManager.scaleBitmap(f.getAbsolutePath());
	}

	/**
	 * decodeCameraUri
	 */
	protected Bitmap decodeCameraUri() throws Exception {
		/*
		 * Get the created photo to imageView
		 */
		Cursor cursor = getActivity().getContentResolver().query(photoUri,
				null, null, null, null);
		/*
		 * Path of file
		 */
		String path;
		// Without a cursor, the path comes straight from photoUri. With one, the DATA column of
		// its first row gives the path.
		if (cursor == null) {
			path = photoUri.getPath();
		} else {
			cursor.moveToFirst();
			int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
			path = cursor.getString(idx);
		}
		/*
		 * ImageManager
		 */
		return ImageManager.scaleBitmap(path);
	}

	/**
	 * saveTempPhotoAsOriginal
	 */
	protected void saveTempPhotoAsOriginal(String photoName) {
		// Copies the private file to the external file of the same name, then uploads that name
		// through SyncFiles with callbacks that do nothing. Any failure while copying skips the
		// upload.
		FileInputStream fis;

		try {
			/*
			 * Input stream
			 */
			fis = getActivity().openFileInput(photoName);
			/*
			 * Output stream
			 */
			OutputStream output = new FileOutputStream(
					Device.getStorageDir(photoName));
			/*
			 * Transfer bytes from the input file to the output file
			 */
			byte[] data = new byte[1024];
			int count;
			while ((count = fis.read(data)) != -1) {
				output.write(data, 0, count);
			}
			/*
			 * Close streams
			 */
			output.flush();
			output.close();
			fis.close();
			/*
			 * SyncFiles
			 */
			SyncFiles.Upload(photoName, new AsyncEmptyComplete(),
					new AsyncEmptyFail());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * loadPhotoToFrame
	 */
	protected void loadPhotoToFrame(String photoName) {
		/*
		 * Handler
		 */
		Handler handler = new Handler();
		/*
		 * Queue downloader
		 */
		QueueDownloader queueDownloader = new QueueDownloader();
		// new Handler() binds to the calling thread's Looper, so picDisplayer runs on that thread
		// both right away and after a download. Call this from the UI thread so that the view
		// update is allowed.
		try {
			/*
			 * Show image form file
			 */
			if (Device.getStorageDir(photoName).exists()) {

				/*
				 * Show image from orginal file
				 */
				/*
				 * Start displayer
				 */
				handler.post(new picDisplayer(photoName, thumbnail));

				// Only this branch marks the photo as non-default. A photo shown after a download
				// leaves photoDefault unchanged.
				photoDefault = false;
			} else {
				/*
				 * Try to download orginal file
				 */
				QueueDownloader.FileProperties fileToDownload = new QueueDownloader.FileProperties(photoName,
						new QueueDownloader.FileProperties.OnFileDownload() {

							// A failed download leaves the thumbnail as it was.
							@Override
							public void onFail() {
								/*
								 * Can't download, keep current image
								 */
							}

							@Override
							public void onDownload() {
								/*
								 * Downloaded, show image
								 */
								try {
									/*
									 * Show image from orginal file
									 */
									/*
									 * Start displayer
									 */
									handler.post(new picDisplayer(photoName, thumbnail));

								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						});
				// Queued on a new QueueDownloader. On success, onDownload posts the same displayer
				// as the local-file branch.
				queueDownloader.downloadFile(fileToDownload);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * picDisplayer
	 */
	class picDisplayer implements Runnable {
		String photoName;
		ImageView thumbnail;

		public picDisplayer(String photoName, ImageView thumbnail) {
			this.photoName = photoName;
			this.thumbnail = thumbnail;
		}

		@Override
		public void run() {
			// Repeats the read-and-decode steps of setPhoto and also makes the thumbnail visible.
			// It uses the view passed at construction. Errors are printed rather than thrown,
			// because Runnable.run cannot throw checked exceptions.
			try {
				FileInputStream fis;
				Bitmap bitmap;
				/*
				 * Create input stream
				 */
				fis = new FileInputStream(Device.getStorageDir(photoName));
				/*
				 * Buffer
				 */
				BufferedInputStream buf = new BufferedInputStream(fis);
				/*
				 * Bytes array
				 */
				byte[] bytes = new byte[buf.available()];
				/*
				 * Read to array
				 */
				buf.read(bytes);
				/*
				 * Bitmap
				 */
				bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				/*
				 * Show photo
				 */
				thumbnail.setImageBitmap(bitmap);
				thumbnail.setVisibility(View.VISIBLE);
				/*
				 * Close stream
				 */
				fis.close();
				buf.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
}
