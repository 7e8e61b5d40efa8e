package com.velnorel.privatization.adapter;

/**
 * Click on one detail row of a record's page; the row's data comes with it.
 */
public interface DetailItemClickListener extends ItemClickListener {
}
