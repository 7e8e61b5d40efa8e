/*
 * Holds what business-card recognition returned, grouped by kind: names, emails, titles, links,
 * phones, address labels, structured addresses and organizations. Each kind is a list because a
 * card can carry several values of it.
 */
package com.velnorel.privatization.model.crm.camcard;

import java.util.List;

/**
 * 名片识别服务返回的名片内容（各项均为列表，取第一个）
 */
public class CamCardModel {

	private List<CamItem> formatted_name;
	private List<CamItem> email;
	private List<CamItem> title;
	private List<CamItem> url;
	private List<CamTelephone> telephone;
	private List<CamLabel> label;
	private List<CamAddress> address;
	private List<CamOrganization> organization;

	public List<CamItem> getFormatted_name() {
		return formatted_name;
	}

	public List<CamItem> getEmail() {
		return email;
	}

	public List<CamItem> getTitle() {
		return title;
	}

	public List<CamItem> getUrl() {
		return url;
	}

	public List<CamTelephone> getTelephone() {
		return telephone;
	}

	public List<CamLabel> getLabel() {
		return label;
	}

	public List<CamAddress> getAddress() {
		return address;
	}

	public List<CamOrganization> getOrganization() {
		return organization;
	}

	/** 只有一个文字值的项 */
	public static class CamItem {
		private String item;

		public String getItem() {
			return item;
		}
	}

	/** 地址标签（整段地址文字） */
	public static class CamLabel {
		private String address;

		public String getAddress() {
			return address;
		}
	}
}
