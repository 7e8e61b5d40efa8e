/*
 * Reads a whole asset from the app's AssetManager into a String decoded with the platform default
 * charset; on IOException it logs the message and returns null, so callers must check for null.
 */
package com.velnorel.privatization.utils;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * 资源文件帮助类.
 * 
 */
public class AssetUtils {
	
	/**
	 * 读取字符串.
	 * 
	 * @param context
	 * @param filePath
	 * @return
	 */
	public static String readAssetFile(Context context, String filePath) {
		String readResult = null;
		try {
			InputStream is = context.getAssets().open(filePath);
			int size = is.available();

			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			readResult = new String(buffer);
		} catch (IOException e) {
			Log.i("readAssetFileToString", "IOException: " + e.getMessage());
		}
		return readResult;
	}
}
