/*
 * Shows four checkboxes for the call popup settings and saves each change the moment a box is
 * toggled.
 */
package com.velnorel.privatization.setting;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.utils.LocaleStrings;

/**
 * 来电弹屏设置：老客户来电弹屏、新号码弹屏、老客户通话后新建跟进、新号码通话后新建客户，
 * 存在 popupOnCallSetting 中（"true"/"false"，saved 表示已设置过）
 */
public class FlipScreenSettingActivity extends BaseActivity {

	/**
	 * The keys in display order; each key also picks its checkbox text through LocaleStrings.
	 */
	private static final String[] SETTINGS = { "popupOnOldAccount", "popupOnNewNumber", "createOldAccountCallEvent",
			"createNewAccountAndEvent" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final SharedPreferences sp = getSharedPreferences("popupOnCallSetting", MODE_PRIVATE);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		for (final String key : SETTINGS) {
			CheckBox box = new CheckBox(this);
			box.setText(LocaleStrings.get(key));
			// Before anything is saved, every box shows as on. After that, a box is on unless its
			// stored value is "false", ignoring case, so a missing or empty key still counts as
			// on.
			box.setChecked(!sp.getBoolean("saved", false) || !"false".equalsIgnoreCase(sp.getString(key, "")));
			box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					SharedPreferences.Editor editor = sp.edit();
					// 第一次保存时其余各项按当前显示（开）一并存下
					if (!sp.getBoolean("saved", false)) {
						for (String other : SETTINGS) {
							editor.putString(other, "true");
						}
						editor.putBoolean("saved", true);
					}
					// This runs after the first-save block so the toggled key ends with its real
					// value. For example, unchecking popupOnNewNumber first stores all four keys
					// as "true" and then overwrites that key with "false".
					editor.putString(key, String.valueOf(isChecked));
					// commit writes synchronously, so the value is stored before the next toggle
					// reads "saved".
					editor.commit();
				}
			});
			root.addView(box);
		}
		setContentView(root);
	}
}
