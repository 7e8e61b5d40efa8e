/*
 * Shows WorkFlowBean steps in a horizontal list by step name; a step whose state is 1 gets the
 * selected background and white text, and any other state gets the plain background and black
 * text.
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
import com.velnorel.privatization.model.crm.WorkFlowBean;

import java.util.List;

public class WorkFlowHorizontalAdapyer extends BaseAdapter {
    private Context mContext;
    private List<WorkFlowBean> workFlowBeanList;

    public WorkFlowHorizontalAdapyer(Context mContext, List<WorkFlowBean> workFlowBeanList) {
        this.mContext = mContext;
        this.workFlowBeanList = workFlowBeanList;
    }

    @Override
    public int getCount() {
        return workFlowBeanList.size();
    }

    @Override
    public WorkFlowBean getItem(int i) {
        return workFlowBeanList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        WorkFlowViewHolder holder;
        if (view == null) {
            holder = new WorkFlowViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.work_flow_horizontal_list_item_view, null);
            // Uses only one text view of the shared item layout; the homepage one there is left as
            // the layout defines it.
            holder.stepNameView = (TextView) view.findViewById(R.id.work_flow_horizontal_list_item_view_show_content);

            view.setTag(holder);
        } else {
            holder = (WorkFlowViewHolder) view.getTag();
        }
        WorkFlowBean bean = workFlowBeanList.get(i);
        holder.stepNameView.setText(bean.getStepName());
        // Background and text color are set on both branches, so a recycled view that showed a
        // selected step is fully reset.
        if (bean.getState() == 1) {
            holder.stepNameView.setBackgroundResource(R.drawable.work_flow_background_selected);
            holder.stepNameView.setTextColor(Color.parseColor("#FFFFFF"));
        } else {
            holder.stepNameView.setBackgroundResource(R.drawable.work_flow_background);
            holder.stepNameView.setTextColor(Color.parseColor("#000000"));
        }
        return view;
    }

    private class WorkFlowViewHolder {
        TextView stepNameView;
    }
}
