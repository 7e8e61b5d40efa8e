package com.velnorel.privatization.layout;

/**
 * One section of an EditableLayout.
 */
public class EditableLayoutSection {
}
