/*
 * Places a panel component in a 12-column grid by top, left, width and height, all ints read
 * through getters only.
 */
package com.velnorel.privatization.model.crm;

import java.io.Serializable;

/**
 * 首页面板组件的位置信息：以12列网格计的 top、left、width、height
 */
public class Layout implements Serializable {

	private static final long serialVersionUID = 1L;

	private int top;

	private int left;

	private int width;

	private int height;

	public int getTop() {
		return top;
	}

	public int getLeft() {
		return left;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
