package com.velnorel.privatization.adapter;

import android.view.ViewGroup;

/**
 * Builds one new edit section (one detail row's form) for an edit list.
 */
public interface SectionViewCreator {

	ViewGroup createView();
}
