package com.velnorel.privatization.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Picture helpers: decode a file scaled down to about a given size, and compress a photo before
 * it is uploaded.
 */
public class BitmapUtil {

	/** 压缩后上传的照片的最大边长 */
	private static final int UPLOAD_MAX_SIDE = 1280;

	public interface FileUploadCallback {
		void onCompressed(String compressedFilePath);
	}

	/**
	 * Decodes the file with the largest power-of-two sample size that keeps it at least
	 * reqWidth x reqHeight; null when the file is no picture.
	 */
	public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Writes a scaled JPEG copy of the photo next to the temp files and returns its path; the
	 * original path when the file cannot be decoded or written.
	 */
	public static String compressImage(String path, String fileName) {
		Bitmap bitmap = decodeSampledBitmap(path, UPLOAD_MAX_SIDE, UPLOAD_MAX_SIDE);
		if (bitmap == null) {
			return path;
		}
		File out = new File(System.getProperty("java.io.tmpdir"), "compressed_" + fileName);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(out);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			return out.getAbsolutePath();
		} catch (IOException e) {
			return path;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static void compress(String path, String fileName, FileUploadCallback callback) {
		callback.onCompressed(compressImage(path, fileName));
	}

	public static Bitmap decodeScaledBitmap(String path, int reqWidth, int reqHeight) {
		return decodeSampledBitmap(path, reqWidth, reqHeight);
	}

	public static Bitmap decodeBitmap(String path, int reqWidth, int reqHeight) {
		return decodeSampledBitmap(path, reqWidth, reqHeight);
	}
}
