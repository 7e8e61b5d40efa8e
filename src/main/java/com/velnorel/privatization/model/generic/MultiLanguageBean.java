/*
 * Wraps one language's key-to-text map. The constructor keeps the given map itself, so later
 * changes to that map show through getLanguageMap.
 */
package com.velnorel.privatization.model.generic;

import java.util.Map;

/**
 * 一套语言数据（键 -> 文字）.
 */
public class MultiLanguageBean {

	private Map<String, String> languageMap;

	public MultiLanguageBean(Map<String, String> languageMap) {
		this.languageMap = languageMap;
	}

	public Map<String, String> getLanguageMap() {
		return languageMap;
	}
}
