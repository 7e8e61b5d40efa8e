/*
 * Renders a TaskAndApprovalMessage as a chat card and supplies its one-line summary. newView
 * inflates the card layout, caches its child views in a ViewHolder stored as the view's tag, and
 * remembers the Context. bindView reads that tag, so it needs a view made by newView on this
 * provider, with the Context already stored. The message's isApproval string, matched against
 * "true" and "false", picks the bottom label, icon code and icon color, while the send direction
 * picks the bubble side; the message text is shown converted to full-width characters.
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
import com.velnorel.privatization.utils.ResourceStrings;
import com.velnorel.privatization.widget.GoogleIconTextView;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

/**
 * Registers this provider for TaskAndApprovalMessage content, with the portrait and progress shown
 * and the card not centered.
 */
@ProviderTag(messageContent = TaskAndApprovalMessage.class, showPortrait = true, showProgress = true, centerInHorizontal = false)
public class TaskApprovalMessageProvider extends IContainerItemProvider.MessageProvider {

    /**
     * Set in newView and read in bindApprovalView to resolve color resources; it holds whichever
     * Context last created a view.
     */
    private Context context;
    /**
     * Child views looked up once in newView and reused on every bind through the view's tag.
     */
    class ViewHolder {
        GoogleIconTextView icon;
        TextView content;
        TextView leftBottomContent;
        TextView rightBottomContent;
        RelativeLayout layout;
        RelativeLayout leftBottomLayout;
        RelativeLayout rightBottomLayout;
    }

    @Override
    public void bindView(View view, int i, MessageContent messageContent, UIMessage message) {
        // The cast relies on the ProviderTag above binding this provider to
        // TaskAndApprovalMessage.
        bindApprovalView(view, i, (TaskAndApprovalMessage)messageContent, message);
    }

    @Override
    public Spannable getContentSummary(MessageContent messageContent) {
        return buildSummary((TaskAndApprovalMessage)messageContent);
    }

    @Override
    public void onItemClick(View view, int i, MessageContent messageContent, UIMessage message) {
        handleItemClick(view, i, (TaskAndApprovalMessage)messageContent, message);
    }

    @Override
    public void onItemLongClick(View view, int i, MessageContent messageContent, UIMessage message) {
        handleItemLongClick(view, i, (TaskAndApprovalMessage)messageContent, message);
    }

    @Override
    public View newView(Context context, ViewGroup group) {
        this.context = context;
        // The same layout and view ids are used by the work-report provider.
        View v = LayoutInflater.from(context).inflate(R.layout.rong_event_approval_item_customize_message, null);
        ViewHolder vHolder = new ViewHolder();
        vHolder.leftBottomLayout = (RelativeLayout) v.findViewById(R.id.rong_event_approval_message_left_bottom_layout);
        vHolder.rightBottomLayout = (RelativeLayout) v.findViewById(R.id.rong_event_approval_message_right_bottom_layout);
        vHolder.layout = (RelativeLayout) v.findViewById(R.id.rong_event_approval_message_lay);
        vHolder.content = (TextView) v.findViewById(R.id.rong_event_approval_message_content);
        vHolder.leftBottomContent = (TextView) v.findViewById(R.id.rong_event_approval_message_left_bottom_content);
        vHolder.rightBottomContent = (TextView) v.findViewById(R.id.rong_event_approval_message_right_bottom_content);
        vHolder.icon = (GoogleIconTextView) v.findViewById(R.id.rong_event_approval_message_img);
        // Storing the holder as the tag lets bindApprovalView skip findViewById on each bind.
        v.setTag(vHolder);
        return v;
    }

    public void bindApprovalView(View v, int position, TaskAndApprovalMessage content, UIMessage message) {


        ViewHolder holder = (ViewHolder) v.getTag();

        // Sent messages use the right-hand bubble and show only the right bottom label; received
        // messages use the left bubble and the left label.
        if (message.getMessageDirection() == Message.MessageDirection.SEND) {
            holder.layout.setBackgroundResource(R.drawable.rc_ic_bubble_no_right);
            holder.leftBottomLayout.setVisibility(View.GONE);
            holder.rightBottomLayout.setVisibility(View.VISIBLE);

            // Only the exact strings "false" and "true" set the label; any other value, null
            // included, leaves the text this view showed before.
            if("false".equals(content.getIsApproval())){
                holder.rightBottomContent.setText(LocaleStrings.getString("activityTypeTask"));
            }else if("true".equals(content.getIsApproval())){
                holder.rightBottomContent.setText(LocaleStrings.getString("approval"));
            }
        } else {
            holder.layout.setBackgroundResource(R.drawable.rc_ic_custom_bubble_left);
            holder.leftBottomLayout.setVisibility(View.VISIBLE);
            holder.rightBottomLayout.setVisibility(View.GONE);
            if("false".equals(content.getIsApproval())){
                holder.leftBottomContent.setText(LocaleStrings.getString("activityTypeTask"));
            }else if("true".equals(content.getIsApproval())){
                holder.leftBottomContent.setText(LocaleStrings.getString("approval"));
            }
        }

        // The same flag picks the icon code and background color resource; getColor needs the
        // Context saved in newView.
        if("false".equals(content.getIsApproval())){
            holder.icon.setIconValue("E916");
            holder.icon.setBackgroundColor(context.getResources().getColor(R.color.shenpi));
        }else if("true".equals(content.getIsApproval())){
            holder.icon.setIconValue("E85D");
            holder.icon.setBackgroundColor(context.getResources().getColor(R.color.renwu));
        }
        // The content must be non-null, because toFullWidth calls toCharArray on it.
        holder.content.setText(toFullWidth(content.getContent()));
    }

    public Spannable buildSummary(TaskAndApprovalMessage data) {
        String con = "";
        // A null message or null content gives an empty summary. Otherwise only "false" selects
        // the "[startTask]" key; every other isApproval value, null included, selects
        // "[startApproval]".
        if (data != null && data.getContent() != null) {
            if("false".equals(data.getIsApproval())){
                con = LocaleStrings.getString("[startTask]");
            }else{
                con = LocaleStrings.getString("[startApproval]");
            }
        }

        return new SpannableString(con);
    }

    public void handleItemClick(View view, int i, TaskAndApprovalMessage messageContent, UIMessage message) {
    }

    public void handleItemLongClick(View view, int i, TaskAndApprovalMessage messageContent, UIMessage message) {
    }

    /**
     * 半角转换为全角
     */
    public static String toFullWidth(String input) {
        // Input must not be null. The copy is rewritten in place, and characters outside the
        // printable ASCII range pass through unchanged.
        char c[] = input.toCharArray();
        for (int i = 0; i < c.length; i++) {
            // A space falls outside the shifted range, so it maps to the ideographic space U+3000
            // instead.
            if (c[i] == ' ') {
                c[i] = '\u3000';
            } else if (c[i] > ' ' && c[i] < '\177') {
                // Characters from '!' (0x21) to '~' (0x7E) move by 65248 (0xFEE0) into U+FF01 to
                // U+FF5E; for example 'A' (65) becomes 65313, U+FF21. DEL ('\177', 127) and
                // control characters are left alone.
                c[i] = (char) (c[i] + 65248);
            }
        }
        return new String(c);
    }
}
