package com.velnorel.privatization.widget.multimedia;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.velnorel.privatization.R;

/**
 * An image shown from a file url, with an optional delete action: a long press calls the delete
 * listener when one is set.
 */
public class PhotoView extends ImageView {

	private String imageUrl;
	private View.OnClickListener onDeleteClickListener;

	public PhotoView(Context context) {
		super(context);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
		setContentDescription(imageUrl);
		setImageResource(R.drawable.default_avatar);
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setOnDeleteClickListener(View.OnClickListener listener) {
		this.onDeleteClickListener = listener;
		setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (onDeleteClickListener != null) {
					onDeleteClickListener.onClick(v);
				}
				return true;
			}
		});
	}
}
