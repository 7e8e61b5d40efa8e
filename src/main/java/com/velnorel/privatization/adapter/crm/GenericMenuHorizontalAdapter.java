/*
 * Adapts a list of Menu items as horizontal tabs, each with a label, a count and a separator line.
 * Selection and counts are looked up by menu name in two maps, not by position, so tabs sharing a
 * name share their state. setStateChanged rewrites the selection map and setNewData replaces the
 * list and both maps; both redraw the tabs. Selected tabs are drawn in blue, the others in gray.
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
import com.velnorel.privatization.model.Menu;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GenericMenuHorizontalAdapter extends BaseAdapter {
    private Context mContext;
    private List<Menu> menuBeanList;
    /**
     * Menu name to selected flag; a name with no entry is drawn as not selected.
     */
    private Map<String, Boolean> isSelectedList;
    /**
     * Menu name to the number shown on the tab; it starts empty, so every tab shows "0" until
     * setNewData supplies counts.
     */
    private Map<String, Integer> countDataMap;

    public GenericMenuHorizontalAdapter(Context mContext, List<Menu> menuBeanList, Map<String, Boolean> isSelectedList) {
        this.mContext = mContext;
        this.menuBeanList = menuBeanList;
        this.isSelectedList = isSelectedList;
        this.countDataMap = new HashMap<String, Integer>();
    }

    /**
     * Replaces all three references at once; a null or empty count map makes every tab show "0".
     */
    public void setNewData(List<Menu> menuBeanList, Map<String, Boolean> isSelectedList, Map<String, Integer> countDataMap) {
        this.menuBeanList = menuBeanList;
        this.isSelectedList = isSelectedList;
        this.countDataMap = countDataMap;
        notifyDataSetChanged();
    }

    /**
     * With isFlag false, selects the tab at index and clears all others; with isFlag true, clears
     * every tab, which lets a second tap on a tab deselect it.
     */
    public void setStateChanged(int index, boolean isFlag) {
        if (!isFlag) {
            String tab = menuBeanList.get(index).getMenuName();
            for (Menu bean : menuBeanList) {
                // Compared by name, so if tabs 0 and 2 are both named "all", selecting index 0
                // marks both as selected.
                if (tab.equals(bean.getMenuName())) {
                    isSelectedList.put(bean.getMenuName(), true);
                } else {
                    isSelectedList.put(bean.getMenuName(), false);
                }
            }
        } else {
            for (Menu bean : menuBeanList) {
                isSelectedList.put(bean.getMenuName(), false);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return menuBeanList.size();
    }

    @Override
    public Menu getItem(int i) {
        return menuBeanList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        GenericMenuViewHolder holder;
        if (view == null) {
            holder = new GenericMenuViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.generic_menu_list_item_view, null);

            holder.numberView = (TextView) view.findViewById(R.id.generic_home_page_activity_menu_number);
            holder.titleView = (TextView) view.findViewById(R.id.generic_home_page_activity_menu_title);
            holder.lineView = (TextView) view.findViewById(R.id.generic_home_page_activity_menu_line);

            view.setTag(holder);
        } else {
            holder = (GenericMenuViewHolder) view.getTag();
        }
        Menu mBean = menuBeanList.get(position);

        // The first tab has no separator before it; the visibility is set on both branches because
        // recycled views keep the last state.
        if (position == 0) {
            holder.lineView.setVisibility(View.GONE);
        } else {
            holder.lineView.setVisibility(View.VISIBLE);
        }

        // If the menu name is missing from the map, the item is drawn as not selected.
        boolean flog = (isSelectedList != null && isSelectedList.size() > 0
                && isSelectedList.containsKey(mBean.getMenuName()))
                ? Boolean.TRUE.equals(isSelectedList.get(mBean.getMenuName()))
                : false;

        if (countDataMap != null && countDataMap.size() > 0 && countDataMap.containsKey(mBean.getMenuName())) {
            // Unboxed from the map; the containsKey check above keeps a missing name from reaching
            // this line.
            int countNumber = countDataMap.get(mBean.getMenuName());
            holder.numberView.setText(countNumber + "");
        } else {
            holder.numberView.setText("0");
        }

        holder.titleView.setVisibility(View.VISIBLE);

        holder.titleView.setText(mBean.getMenuLabel());

        // Clears any background left on the number view, so only the text color shows the
        // selection.
        holder.numberView.setBackground(null);

        if (flog) {
            holder.titleView.setTextColor(Color.parseColor("#4FC1E9"));
            holder.numberView.setTextColor(Color.parseColor("#4FC1E9"));
        } else {
            holder.titleView.setTextColor(Color.parseColor("#717F95"));
            holder.numberView.setTextColor(Color.parseColor("#717F95"));
        }
        return view;
    }

    private class GenericMenuViewHolder {
        TextView titleView;
        TextView lineView;
        TextView numberView;
    }
}
