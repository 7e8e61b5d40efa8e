/*
 * Shows MobilePanelMenu names in a horizontal list, with the entry at clickTemp drawn in white and
 * the rest in dark gray. It reuses the work-flow item layout, hiding its work-flow text view and
 * showing the homepage one.
 */
package com.velnorel.privatization.adapter.crm;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velnorel.privatization.R;
import com.velnorel.privatization.model.MobilePanelMenu;

import java.util.List;

public class HpmePageHorizontalAdapter extends BaseAdapter {
    private Context mContext;
    private List<MobilePanelMenu> _mobilePanelMenuList;

    /**
     * Index of the highlighted entry; it starts at 0, so the first entry is highlighted before any
     * call to setSelection.
     */
    private int clickTemp = 0;

    public HpmePageHorizontalAdapter(Context mContext, List<MobilePanelMenu> mobilePanelMenuList) {
        this.mContext = mContext;
        this._mobilePanelMenuList = mobilePanelMenuList;
    }

    @Override
    public int getCount() {
        return _mobilePanelMenuList.size();
    }

    @Override
    public MobilePanelMenu getItem(int i) {
        return _mobilePanelMenuList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Only stores the index and does not redraw; rows show the new color the next time getView
     * runs for them.
     */
    public void setSelection(int position) {
        clickTemp = position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        HpmeMenuViewHolder holder;
        if (view == null) {
            holder = new HpmeMenuViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.work_flow_horizontal_list_item_view, null);

            holder.workFlowContentView = (TextView) view.findViewById(R.id.work_flow_horizontal_list_item_view_show_content);
            holder.homepageContentView = (TextView) view.findViewById(R.id.new_homepage_fragment_horizontal_list_item_view_show_content);

            // The layout holds two text views; only the homepage one is used here, and this is set
            // once when the view is created because recycled views keep it.
            holder.workFlowContentView.setVisibility(View.GONE);
            holder.homepageContentView.setVisibility(View.VISIBLE);
            view.setTag(holder);
        } else {
            holder = (HpmeMenuViewHolder) view.getTag();
        }
        MobilePanelMenu mBean = _mobilePanelMenuList.get(position);
        holder.homepageContentView.setText(mBean.getName());
        // Text color is set on both branches, so a recycled row that was highlighted is reset to
        // dark gray.
        if (clickTemp == position) {
            holder.homepageContentView.setTextColor(Color.parseColor("#FFFFFF"));
        } else {
            holder.homepageContentView.setTextColor(mContext.getResources().getColor(R.color.dark_gray));
        }

        return view;
    }

    private class HpmeMenuViewHolder {
        TextView workFlowContentView;
        TextView homepageContentView;
    }
}
