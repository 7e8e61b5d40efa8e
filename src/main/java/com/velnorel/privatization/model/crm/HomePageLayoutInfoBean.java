/*
 * Response holding every panel component; the success string has no getter here.
 */
package com.velnorel.privatization.model.crm;

import java.util.List;

/**
 * mobileHome/getLayoutInfo 的返回：面板中的全部组件
 */
public class HomePageLayoutInfoBean {

	private String success;

	private List<Data> data;

	public List<Data> getData() {
		return data;
	}
}
