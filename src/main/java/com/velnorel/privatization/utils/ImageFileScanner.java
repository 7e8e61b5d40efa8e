/*
 * Queries the media store for the file paths of images, newest modification first, and groups them
 * into EventFileTraversal entries, one per parent-directory name, with filename set to that name
 * and filecontent holding the paths. The insertion-ordered map keeps the folders in the order of
 * their newest image, and the paths inside each folder stay newest first.
 */
package com.velnorel.privatization.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.velnorel.privatization.model.EventFileTraversal;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 从媒体库中找出手机上的图片，按所在目录分组
 */
public class ImageFileScanner {

	private Context context;

	public ImageFileScanner(Context context) {
		this.context = context;
	}

	/** 各图片目录（最新的图片在前） */
	public List<EventFileTraversal> listImageFolders() {
		Map<String, EventFileTraversal> folders = new LinkedHashMap<String, EventFileTraversal>();
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_MODIFIED + " desc");
		// The resolver can return null, for example when the provider is unavailable; the caller
		// then gets an empty list rather than null.
		if (cursor == null) {
			return new ArrayList<EventFileTraversal>();
		}
		while (cursor.moveToNext()) {
			String path = cursor.getString(0);
			if (path == null) {
				continue;
			}
			File parent = new File(path).getParentFile();
			// Grouping uses only the directory's own name, so same-named directories under
			// different parents share one entry; a path with no parent goes under "".
			String folder = parent == null ? "" : parent.getName();
			EventFileTraversal traversal = folders.get(folder);
			if (traversal == null) {
				traversal = new EventFileTraversal();
				traversal.filename = folder;
				folders.put(folder, traversal);
			}
			traversal.filecontent.add(path);
		}
		cursor.close();
		return new ArrayList<EventFileTraversal>(folders.values());
	}
}
