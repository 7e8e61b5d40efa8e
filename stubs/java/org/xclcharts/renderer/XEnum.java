/*
 * Plain stand-in for XCL-Charts' XEnum (the enums its charts take), for the project's callers.
 */
package org.xclcharts.renderer;

public class XEnum {

	public enum SortType {
		ASC, DESC, NORMAL
	}

	public enum HorizontalAlign {
		LEFT, CENTER, RIGHT
	}
}
