package com.velnorel.privatization.activity;

/**
 * Callback for a view once it is built; the same callback as OnViewClickListener.
 */
public interface ViewClickCallback extends OnViewClickListener {
}
