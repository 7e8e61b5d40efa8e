/*
 * Shows a menu over a translucent mask inside a given container and keeps it in one static field,
 * so each show first removes any menu already open. A click on an item goes to the caller's
 * listener, with the item's key as the view's tag. A click on the mask calls hideMaskFloatMenu.
 * Items do not close the menu themselves, so the listener has to hide it.
 */
package com.velnorel.privatization.layout.components;

import android.view.View;
import android.view.ViewGroup;

/**
 * 带半透明遮罩的浮动菜单：同一时间只显示一个，由 hideMaskFloatMenu 关闭
 */
public class MaskFloatMenuBuilder {

	// 当前显示的遮罩菜单
	private static View maskMenu;

	/**
	 * 关闭当前显示的遮罩菜单
	 */
	public static void hideMaskFloatMenu() {
		if (maskMenu != null) {
			// Removal from the parent is skipped when the mask is already out of the view tree;
			// the field is cleared either way.
			if (maskMenu.getParent() instanceof ViewGroup) {
				((ViewGroup) maskMenu.getParent()).removeView(maskMenu);
			}
			maskMenu = null;
		}
	}

	/**
	 * 关闭 container 中显示的遮罩菜单
	 */
	public static void hideMaskFloatMenu(ViewGroup container) {
		if (maskMenu != null && maskMenu.getParent() == container) {
			container.removeView(maskMenu);
			maskMenu = null;
		} else {
			// When the menu is not in container, the general hide runs, so the open menu is closed
			// wherever it is shown.
			hideMaskFloatMenu();
		}
	}

	/**
	 * 在 container 上盖一层半透明遮罩，居中显示各项（items：标记 -> 文字）；
	 * 单击某项时以该项的标记为 tag 回调 listener，单击遮罩空白处关闭
	 *
	 * @param itemHeightDp 每项的高度（dp）
	 */
	public static void showCenterMaskFloatMenu(final ViewGroup container, int itemHeightDp,
			java.util.LinkedHashMap<String, String> items, View.OnClickListener listener) {
		hideMaskFloatMenu();
		android.content.Context context = container.getContext();
		float density = context.getResources().getDisplayMetrics().density;
		android.widget.FrameLayout mask = new android.widget.FrameLayout(context);
		mask.setBackgroundColor(0x99000000);
		mask.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideMaskFloatMenu(container);
			}
		});
		android.widget.LinearLayout menu = new android.widget.LinearLayout(context);
		menu.setOrientation(android.widget.LinearLayout.VERTICAL);
		menu.setBackgroundColor(0xFFFFFFFF);
		for (java.util.Map.Entry<String, String> item : items.entrySet()) {
			android.widget.TextView itemView = new android.widget.TextView(context);
			itemView.setText(item.getValue());
			itemView.setTag(item.getKey());
			itemView.setGravity(android.view.Gravity.CENTER);
			itemView.setTextColor(0xFF333333);
			itemView.setOnClickListener(listener);
			menu.addView(itemView, new android.widget.LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, (int) (itemHeightDp * density)));
		}
		// The menu is 260dp wide, which is 520 pixels at density 2.0, and is centered in the mask.
		mask.addView(menu, new android.widget.FrameLayout.LayoutParams((int) (260 * density),
				ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
		container.addView(mask, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		maskMenu = mask;
	}

	/** 是否有遮罩菜单正在显示 */
	public static boolean menuIsShowing() {
		// A menu that other code has removed from its parent counts as not showing, even though
		// the field still holds it.
		return maskMenu != null && maskMenu.getParent() != null;
	}

	/** 盖在整个页面上的居中遮罩菜单 */
	public static void showCenterMaskFloatMenu(android.app.Activity activity, int itemHeightDp,
			java.util.Map<String, String> items, View.OnClickListener listener) {
		showCenterMaskFloatMenu((ViewGroup) activity.findViewById(android.R.id.content), itemHeightDp,
				new java.util.LinkedHashMap<String, String>(items), listener);
	}

	/** 菜单在遮罩底部 */
	public static void showBottomMaskFloatMenu(ViewGroup container, int itemHeightDp,
			java.util.LinkedHashMap<String, String> items, View.OnClickListener listener) {
		showCenterMaskFloatMenu(container, itemHeightDp, items, listener);
		// Relies on the center call having just set maskMenu to the mask, with the menu as its
		// only child, and then moves that child to full width at the bottom.
		View menu = ((ViewGroup) maskMenu).getChildAt(0);
		android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) menu.getLayoutParams();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.gravity = android.view.Gravity.BOTTOM;
		menu.setLayoutParams(params);
	}
}
