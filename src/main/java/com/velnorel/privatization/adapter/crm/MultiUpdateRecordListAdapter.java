/*
 * Lists candidate records as maps, each row showing one label and value pair for every entry of
 * the title map, plus a radio button. Single selection is kept as one index, checkedPosition,
 * which draws exactly one row as checked and which getCheckedData reads back. setCheckedPosition
 * does not redraw, so the caller has to refresh the list to show the change.
 */
package com.velnorel.privatization.adapter.crm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.velnorel.privatization.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Multi Update Record List Adapter
 */
public class MultiUpdateRecordListAdapter extends BaseAdapter {
    private Context mContext;
    private List<HashMap<String, String>> mDataList;
    /**
     * Field key to display label; each row builds one pair per entry, in the map's iteration
     * order, and reads the value by the same key.
     */
    private Map<String, String> mTitleMap;
    /**
     * -1 means no row is selected.
     */
    private int checkedPosition = -1;

    public MultiUpdateRecordListAdapter(Context mContext, List<HashMap<String, String>> mDataList,
                                        Map<String, String> titleMap) {
        this.mContext = mContext;
        this.mDataList = mDataList;
        this.mTitleMap = titleMap;
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Not range-checked; a value beyond the list makes getCheckedData throw.
     */
    public void setCheckedPosition(int checkedPosition) {
        this.checkedPosition = checkedPosition;
    }

    /**
     * Returns a new empty map when nothing is selected, otherwise the row's own map from the list,
     * so changes to it reach the list.
     */
    public HashMap<String, String> getCheckedData() {
        HashMap<String, String> map = new HashMap<String, String>();
        if (checkedPosition != -1) {
            map = mDataList.get(checkedPosition);
        }
        return map;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MultiUpdateViewHolder viewHolder;
        if (convertView == null) {
            // Inflated with the parent but not attached, so the item's layout_ attributes are
            // applied by the list.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.multi_update_record_list_item_checkbox, parent, false);
            viewHolder = new MultiUpdateViewHolder();

            viewHolder.contentLayout = (LinearLayout) convertView.findViewById(R.id.dmulti_update_record_list_item_checkbox_list_layout);
            viewHolder.checkRadioButton = (RadioButton) convertView.findViewById(R.id.dmulti_update_record_list_item_checkbox_check_radio_btn);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (MultiUpdateViewHolder) convertView.getTag();
        }
        HashMap<String, String> rowData = mDataList.get(position);

        // Recycled rows still hold the pairs of the previous record, so they are removed before
        // rebuilding.
        viewHolder.contentLayout.removeAllViews();
        Iterator iterator = mTitleMap.keySet().iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            // A row without a key gets a null value, which shows as empty text next to its label.
            initFilterTextView(mTitleMap.get(key), rowData.get(key), viewHolder.contentLayout);
        }

        // Both states are set because a recycled row may still be checked from a previous
        // position.
        if (checkedPosition == position) {
            viewHolder.checkRadioButton.setChecked(true);
        } else {
            viewHolder.checkRadioButton.setChecked(false);
        }

        return convertView;
    }

    private class MultiUpdateViewHolder {
        LinearLayout contentLayout;
        RadioButton checkRadioButton;
    }

    /**
     * Inflates one label and value item and appends it to the row's container.
     */
    private void initFilterTextView(String strLabel, String strValue, LinearLayout content) {
        View singleDetailItemLayout = LayoutInflater.from(mContext)
                .inflate(R.layout.multi_update_record_list_item_checkbox_text_build_layout, null);
        TextView singleDataLabelView = (TextView) singleDetailItemLayout
                .findViewById(R.id.multi_update_record_list_item_checkbox_text_label_tv);
        TextView singleDataValueView = (TextView) singleDetailItemLayout
                .findViewById(R.id.multi_update_record_list_item_checkbox_text_value_tv);

        singleDataLabelView.setText(strLabel);
        singleDataValueView.setText(strValue);

        content.addView(singleDetailItemLayout);
    }
}
