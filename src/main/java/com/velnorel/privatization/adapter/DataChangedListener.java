package com.velnorel.privatization.adapter;

/**
 * Told when a number or money field of one edit layout (by its layout id) has been changed and
 * left, so computed fields can be worked out again.
 */
public interface DataChangedListener {

	void onDataChanged(int layoutId);
}
