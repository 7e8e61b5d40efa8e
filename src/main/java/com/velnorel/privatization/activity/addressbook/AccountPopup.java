/*
 * Reads the saved account string from the userLists preferences and splits it into username and
 * password pairs. It shows one row per pair under an anchor view. Picking a name hands the pair to
 * the listener and closes the popup; the remove button rewrites the stored string without that
 * entry, reports it and closes. Every dismissal is forwarded to the listener, and an empty store
 * is reported through onNoAccount both when the popup is built and on each show.
 */
package com.velnorel.privatization.activity.addressbook;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 登录界面的账号下拉列表：列出登录成功过的账号（userLists/users，"账号&&&密码"以"|||"连接），
 * 选中时填入账号密码，可删除某个账号.
 */
public class AccountPopup extends PopupWindow {

	public interface AccountPopupListener {
		void onAccountSelected(String username, String password);

		void onDismiss();

		void onAccountRemoved(String username);

		void onNoAccount();
	}

	private final Context context;
	private final AccountPopupListener listener;
	private final LinearLayout listLayout;

	public AccountPopup(Context context, final AccountPopupListener listener) {
		super(context);
		this.context = context;
		this.listener = listener;
		listLayout = new LinearLayout(context);
		listLayout.setOrientation(LinearLayout.VERTICAL);
		setContentView(listLayout);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				listener.onDismiss();
			}
		});
		if (loadAccounts().isEmpty()) {
			listener.onNoAccount();
		}
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences("userLists", Context.MODE_PRIVATE);
	}

	private List<String> loadAccounts() {
		List<String> accounts = new ArrayList<String>();
		String users = prefs().getString("users", "");
		if (!TextUtils.isEmpty(users)) {
			// The separator is escaped because | means alternation in a regex, and entries without
			// &&& are dropped; e.g. "u1&&&p1|||bad|||u2&&&p2" yields two accounts.
			for (String item : users.split("\\|\\|\\|")) {
				if (item.contains("&&&")) {
					accounts.add(item);
				}
			}
		}
		return accounts;
	}

	/**
	 * 在anchor下方显示账号列表
	 */
	public void show(View anchor) {
		// Removes rows from an earlier show so they do not stack.
		listLayout.removeAllViews();
		List<String> accounts = loadAccounts();
		if (accounts.isEmpty()) {
			listener.onNoAccount();
			return;
		}
		for (final String item : accounts) {
			// Splits at the first &&& and skips its three characters, so "u1&&&p&&&x" gives
			// username u1 and password p&&&x.
			final String username = item.substring(0, item.indexOf("&&&"));
			final String password = item.substring(item.indexOf("&&&") + 3);
			LinearLayout row = new LinearLayout(context);
			TextView name = new TextView(context);
			name.setText(username);
			name.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onAccountSelected(username, password);
					dismiss();
				}
			});
			// Zero width with weight 1 lets the name take the space left beside the remove button.
			row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			Button remove = new Button(context);
			remove.setText("×");
			remove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeAccount(item);
					listener.onAccountRemoved(username);
					dismiss();
				}
			});
			row.addView(remove);
			listLayout.addView(row);
		}
		showAsDropDown(anchor);
	}

	private void removeAccount(String item) {
		StringBuilder users = new StringBuilder();
		// Rebuilds the string from the filtered list, so every entry equal to item goes, malformed
		// entries are dropped too, and commit writes synchronously.
		for (String account : loadAccounts()) {
			if (!account.equals(item)) {
				if (users.length() > 0) {
					users.append("|||");
				}
				users.append(account);
			}
		}
		prefs().edit().putString("users", users.toString()).commit();
	}
}
