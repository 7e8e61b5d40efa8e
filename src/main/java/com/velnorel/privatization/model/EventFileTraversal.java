/*
 * Pairs a folder name with the paths of the images in it and makes the pair Parcelable, so it can
 * travel in an Intent or Bundle.
 */
package com.velnorel.privatization.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 手机上的一个图片目录：目录名与其中图片的路径
 */
public class EventFileTraversal implements Parcelable {

	public String filename;
	/**
	 * Initialised here because createFromParcel reads into this list in place.
	 */
	public List<String> filecontent = new ArrayList<String>();

	public EventFileTraversal() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order, name then list, must match the read order in createFromParcel.
		dest.writeString(filename);
		dest.writeStringList(filecontent);
	}

	public static final Creator<EventFileTraversal> CREATOR = new Creator<EventFileTraversal>() {
		@Override
		public EventFileTraversal createFromParcel(Parcel source) {
			EventFileTraversal traversal = new EventFileTraversal();
			traversal.filename = source.readString();
			source.readStringList(traversal.filecontent);
			return traversal;
		}

		@Override
		public EventFileTraversal[] newArray(int size) {
			return new EventFileTraversal[size];
		}
	};
}
