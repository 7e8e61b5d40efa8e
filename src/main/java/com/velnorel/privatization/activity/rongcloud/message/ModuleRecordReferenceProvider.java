/*
 * Renders ModuleRecordReferenceMessage items in a RongCloud conversation. newView inflates the
 * bubble layout once and caches its child views in a ViewHolder stored as the view tag. bindView
 * reuses that holder to pick the bubble side from the message direction, put the entity label on
 * the matching bottom bar and show the content converted to full-width characters.
 * getContentSummary gives a fixed localized tag for the conversation list, and click and
 * long-click have no effect.
 */
package com.velnorel.privatization.activity.rongcloud.message;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnorel.privatization.R;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.widget.GoogleIconTextView;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Message;

/**
 * Registers this provider for ModuleRecordReferenceMessage with side-aligned bubbles, portraits
 * and send progress shown.
 */
@ProviderTag(centerInHorizontal = false, messageContent = ModuleRecordReferenceMessage.class, showPortrait = true, showProgress = true)
public class ModuleRecordReferenceProvider extends IContainerItemProvider.MessageProvider<ModuleRecordReferenceMessage> {
	
	/**
	 * Captured in newView and read in updateView for the icon colour, so newView must run on this
	 * provider before any bind.
	 */
	private Context context;
	
	/**
	 * Caches the looked-up child views so a reused row is bound without calling findViewById
	 * again.
	 */
	class ViewHolder {
		RelativeLayout leftBottomLayout;
        RelativeLayout rightBottomLayout;
        RelativeLayout layout;
        TextView contentView;
        TextView leftBottomContent;
		TextView rightBottomContent;
        GoogleIconTextView iconView;
    }

	@Override
	public View newView(Context context, ViewGroup group) {
		this.context = context;	
        // Inflated with a null parent, so the layout root's layout parameters are not applied
        // against the list row here.
        View view = LayoutInflater.from(context).inflate(R.layout.rong_event_approval_item_customize_message, null);
        ViewHolder holder = new ViewHolder();  

        holder.leftBottomLayout = (RelativeLayout) view.findViewById(R.id.rong_event_approval_message_left_bottom_layout);
		holder.rightBottomLayout = (RelativeLayout) view.findViewById(R.id.rong_event_approval_message_right_bottom_layout);
		holder.layout = (RelativeLayout) view.findViewById(R.id.rong_event_approval_message_lay);
		holder.contentView = (TextView) view.findViewById(R.id.rong_event_approval_message_content);
		holder.leftBottomContent = (TextView) view.findViewById(R.id.rong_event_approval_message_left_bottom_content);
		holder.rightBottomContent = (TextView) view.findViewById(R.id.rong_event_approval_message_right_bottom_content);
		holder.iconView = (GoogleIconTextView) view.findViewById(R.id.rong_event_approval_message_img);
        
        view.setTag(holder);
        return view;
	}

	@Override
	public void bindView(View v, int position, ModuleRecordReferenceMessage content, UIMessage message) {
		updateView(v, position, content, message);
	}

	public void updateView(View v, int position, ModuleRecordReferenceMessage content, UIMessage message) {
		// Relies on the holder set as tag in newView; a view built elsewhere would fail this cast.
		ViewHolder holder = (ViewHolder) v.getTag();
		// Sent messages take the right bubble and right bottom bar, received ones the left; the
		// unused bar is set GONE so a recycled view never shows both.
		if (message.getMessageDirection() == Message.MessageDirection.SEND) {
    		holder.layout.setBackgroundResource(R.drawable.rc_ic_bubble_no_right);
    		holder.leftBottomLayout.setVisibility(View.GONE);
    		holder.rightBottomLayout.setVisibility(View.VISIBLE);
    		
    		holder.rightBottomContent.setText(content.getEntityLabel());
    	} else {

    		holder.layout.setBackgroundResource(R.drawable.rc_ic_custom_bubble_left);
    		holder.leftBottomLayout.setVisibility(View.VISIBLE);
    		holder.rightBottomLayout.setVisibility(View.GONE);
    		
    		holder.leftBottomContent.setText(content.getEntityLabel());
    	}
		// Icon and colour are the same for every message, whichever the direction.
		holder.iconView.setIconValue("E916");
    	holder.iconView.setBackgroundColor(context.getResources().getColor(R.color.other2));
    	holder.contentView.setText(toFullWidth(content.getContent()));
	}

	@Override
	public Spannable getContentSummary(ModuleRecordReferenceMessage data) {
		return buildSummary(data);
	}

	/**
	 * Gives "[" + localized referenceModuleRecordMessage + "]" when there is content, otherwise an
	 * empty Spannable; the content text itself never appears in the summary.
	 */
	public Spannable buildSummary(final ModuleRecordReferenceMessage data) {
		String content = "";
    	if (data != null && data.getContent() != null) {
    		content = "[" + LocaleStrings.getString("referenceModuleRecordMessage") + "]";
    	}
		return new SpannableString(content);
	}

	@Override
	public void onItemClick(View view, int position, ModuleRecordReferenceMessage content, UIMessage message) {
		handleItemClick(view, position, content, message);
	}

	public void handleItemClick(View view, int position, ModuleRecordReferenceMessage content, UIMessage message) {
	}

	@Override
	public void onItemLongClick(View view, int position, ModuleRecordReferenceMessage content, UIMessage message) {
		handleItemLongClick(view, position, content, message);
	}

	public void handleItemLongClick(View view, int position, ModuleRecordReferenceMessage content, UIMessage message) {
	}

	/**
	 * 半角转换为全角
	 */
	public static String toFullWidth(String input) {
		// Works on a copy of the chars: space 32 becomes 12288 (U+3000), each printable ASCII char
		// 33 to 126 is shifted by 65248 into the full-width block, e.g. 'A' 65 becomes 65313
		// (U+FF21), and any other char stays as it is.
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == 32) // 半角空格
			{
				c[i] = (char) 12288;
				continue;
			}

			if (c[i] > 32 && c[i] < 127)
				// 半角字符（除空格）根据关系转化
				c[i] = (char) (c[i] + 65248);
		}
		return new String(c);
	}
}
