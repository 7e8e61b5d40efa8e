/*
 * A title-less dialog built in code: a message above a horizontal button bar, padded by 16dp on
 * each side. It starts with no buttons; each addButton call appends one, sharing the bar's width
 * equally.
 */
package com.velnorel.privatization.widget.quickaction;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.widget.dialog.callback.ActionCallback;

/**
 * 提示对话框：一段文字，下面一个或两个按钮；按下按钮先关闭对话框再回调.
 */
public class QuickActionDialog extends Dialog {

	private final TextView messageView;
	private final LinearLayout buttonBar;

	public QuickActionDialog(Context context, String message, int textSize) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		// Converts 16dp to pixels, e.g. 32 px at density 2.
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		root.setPadding(padding, padding, padding, padding);
		messageView = new TextView(context);
		messageView.setText(message);
		// textSize is taken in sp, so it follows the user's font scale.
		messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		root.addView(messageView);
		buttonBar = new LinearLayout(context);
		buttonBar.setOrientation(LinearLayout.HORIZONTAL);
		root.addView(buttonBar);
		setContentView(root);
	}

	/**
	 * 加一个按钮
	 */
	public Button addButton(String text, final ActionCallback callback) {
		Button button = new Button(getContext());
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed first, so the callback runs with it already closing and
				// may open another dialog.
				dismiss();
				if (callback != null) {
					callback.onAction();
				}
			}
		});
		// Width 0 with weight 1 splits the bar equally, so two buttons get half each.
		buttonBar.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		return button;
	}
}
