package com.velnorel.privatization.model.crm.account;

import com.velnorel.privatization.model.crm.AllRepeatCustomInfoBean;

import java.io.Serializable;

/**
 * The "repeat" part of a duplicate check (mobileRepeat/checkRepeat): what the rules still allow
 * (save anyway, create, cover the duplicates, or nothing) and the duplicates themselves (rem).
 */
public class RepeatCustomResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean forbidSave;
	private boolean save;
	private boolean create;
	private boolean cover;
	private AllRepeatCustomInfoBean rem;

	public boolean isForbidSave() {
		return forbidSave;
	}

	public boolean isSave() {
		return save;
	}

	public boolean isCreate() {
		return create;
	}

	public boolean isCover() {
		return cover;
	}

	public AllRepeatCustomInfoBean getRem() {
		return rem;
	}
}
