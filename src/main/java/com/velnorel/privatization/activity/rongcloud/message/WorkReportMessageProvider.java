/*
 * Renders a WorkReportMessage as a chat card and supplies its summary, reusing the card layout of
 * the task and approval provider. newView inflates the layout, caches child views in a ViewHolder
 * set as the view's tag and stores the Context, which bindWorkReportView later needs for colors
 * and the tag. Binding picks the bubble side from the send direction, shows a fixed work-report
 * label and icon, parses the message content as JSON into a FreshReportContent, and builds a
 * "summary:…;plan:…" line whose labels follow the numeric system type. That line is shown
 * converted to full-width characters.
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

import com.google.gson.reflect.TypeToken;
import com.velnorel.privatization.R;
import com.velnorel.privatization.model.crm.fresh.FreshReportContent;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.ResourceStrings;
import com.velnorel.privatization.widget.GoogleIconTextView;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

/**
 * Registers this provider for WorkReportMessage content, with the portrait and progress shown and
 * the card not centered.
 */
@ProviderTag(messageContent = WorkReportMessage.class, showPortrait = true, showProgress = true, centerInHorizontal = false)
public class WorkReportMessageProvider extends IContainerItemProvider.MessageProvider {

    /**
     * Set in newView and read during binding to resolve the icon color; it holds whichever Context
     * last created a view.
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
        bindWorkReportView(view, i, (WorkReportMessage)messageContent, message);
    }

    @Override
    public Spannable getContentSummary(MessageContent messageContent) {
        return buildSummary((WorkReportMessage)messageContent);
    }

    @Override
    public void onItemClick(View view, int i, MessageContent messageContent, UIMessage message) {
        handleItemClick(view, i, (WorkReportMessage)messageContent, message);
    }

    @Override
    public void onItemLongClick(View view, int i, MessageContent messageContent, UIMessage message) {
        handleItemLongClick(view, i, (WorkReportMessage)messageContent, message);
    }

    @Override
    public View newView(Context context, ViewGroup group) {
        this.context = context;
        // Same layout and view ids as the task and approval provider, so both bind into identical
        // holders.
        View v = LayoutInflater.from(context).inflate(R.layout.rong_event_approval_item_customize_message, null);
        ViewHolder vHolder = new ViewHolder();
        vHolder.leftBottomLayout = (RelativeLayout) v.findViewById(R.id.rong_event_approval_message_left_bottom_layout);
        vHolder.rightBottomLayout = (RelativeLayout) v.findViewById(R.id.rong_event_approval_message_right_bottom_layout);
        vHolder.layout = (RelativeLayout) v.findViewById(R.id.rong_event_approval_message_lay);
        vHolder.content = (TextView) v.findViewById(R.id.rong_event_approval_message_content);
        vHolder.leftBottomContent = (TextView) v.findViewById(R.id.rong_event_approval_message_left_bottom_content);
        vHolder.rightBottomContent = (TextView) v.findViewById(R.id.rong_event_approval_message_right_bottom_content);
        vHolder.icon = (GoogleIconTextView) v.findViewById(R.id.rong_event_approval_message_img);
        // Storing the holder as the tag lets bindWorkReportView skip findViewById on each bind.
        v.setTag(vHolder);
        return v;
    }

    public void bindWorkReportView(View v, int position, WorkReportMessage content, UIMessage message) {
        ViewHolder holder = (ViewHolder) v.getTag();

        // Sent messages use the right-hand bubble and show only the right bottom label; received
        // messages use the left bubble and the left label, both with the same "workReport" text.
        if (message.getMessageDirection() == Message.MessageDirection.SEND) {
            holder.layout.setBackgroundResource(R.drawable.rc_ic_bubble_no_right);
            holder.leftBottomLayout.setVisibility(View.GONE);
            holder.rightBottomLayout.setVisibility(View.VISIBLE);

                holder.rightBottomContent.setText(LocaleStrings.getString("workReport"));
        } else {
            holder.layout.setBackgroundResource(R.drawable.rc_ic_custom_bubble_left);
            holder.leftBottomLayout.setVisibility(View.VISIBLE);
            holder.rightBottomLayout.setVisibility(View.GONE);

                holder.leftBottomContent.setText(LocaleStrings.getString("workReport"));
        }

            // Icon code and color are the same for every work report, whatever its type.
            holder.icon.setIconValue("E916");
            holder.icon.setBackgroundColor(context.getResources().getColor(R.color.dongtai));

        // The anonymous TypeToken subclass captures FreshReportContent as the target type for the
        // JSON conversion.
        TypeToken<FreshReportContent> type = new TypeToken<FreshReportContent>() {
        };
        // The parsed object's getSumUp and getPlan are read directly below, so the content is
        // expected to parse into a FreshReportContent.
        FreshReportContent freshReportContent = JsonUtils.fromJson(content.getContent(), type);
        // Daily labels are the default; the system type can switch them to weekly or monthly
        // below.
        String planName = LocaleStrings.getString("planOfTomorrow");
        String sumUpName = LocaleStrings.getString("summaryToday");
        // Integer.parseInt throws NumberFormatException when the system type is null or not
        // numeric. 4 selects the weekly labels, 5 the monthly ones, and any other number keeps the
        // daily ones.
        if(Integer.parseInt(content.getSystemType()) == 4){
            planName = LocaleStrings.getString("planOfNextWeek");
            sumUpName = LocaleStrings.getString("summaryThisWeek");
        }else if(Integer.parseInt(content.getSystemType()) == 5){
            planName = LocaleStrings.getString("planOfNextMonth");
            sumUpName = LocaleStrings.getString("summaryThisMonth");
        }
        // For system type "4", sumUp "done" and plan "next", this gives the week-summary text,
        // ":done;", the next-week-plan text, then ":next"; toFullWidth then turns ':' into U+FF1A
        // and ';' into U+FF1B.
        String workReport = sumUpName +":"+freshReportContent.getSumUp()+";"+planName+":"+freshReportContent.getPlan();
        holder.content.setText(toFullWidth(workReport));
    }

    public Spannable buildSummary(WorkReportMessage data) {
        // The summary ignores the message, so every work report, even a null one, yields the same
        // "startWorkReport" text.
        String con = LocaleStrings.getString("startWorkReport");

        return new SpannableString(con);
    }

    public void handleItemClick(View view, int i, WorkReportMessage messageContent, UIMessage message) {
    }

    public void handleItemLongClick(View view, int i, WorkReportMessage messageContent, UIMessage message) {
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
                // U+FF5E; for example '1' (49) becomes 65297, U+FF11. DEL ('\177', 127) and
                // control characters are left alone.
                c[i] = (char) (c[i] + 65248);
            }
        }
        return new String(c);
    }
}
