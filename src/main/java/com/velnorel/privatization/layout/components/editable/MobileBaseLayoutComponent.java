package com.velnorel.privatization.layout.components.editable;

/**
 * The base of the editable-layout field components: a field with a value.
 */
public abstract class MobileBaseLayoutComponent {

	public abstract void setValue(String value);
}
