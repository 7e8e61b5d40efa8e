/*
 * Pairs a home panel component's content with its grid position; both parts are Serializable, so
 * the whole object can be serialized.
 */
package com.velnorel.privatization.model.crm;

import java.io.Serializable;

/**
 * 首页面板的一个组件：内容与位置
 */
public class Data implements Serializable {

	private static final long serialVersionUID = 1L;

	private Content content;

	private Layout layout;

	public Content getContent() {
		return content;
	}

	public Layout getLayout() {
		return layout;
	}
}
