/*
 * Wraps a String map in a Serializable holder for Intent or Bundle extras; the wrapped map's own
 * class must also be serializable, as HashMap is.
 */
package com.velnorel.privatization.model;

import java.io.Serializable;
import java.util.Map;

/**
 * 可放入 Intent/Bundle 传递的 Map 包装
 */
public class SerializableMap implements Serializable {

	private static final long serialVersionUID = 1L;

	private Map<String, String> map;

	public Map<String, String> getMap() {
		return map;
	}

	public void setMap(Map<String, String> map) {
		this.map = map;
	}
}
