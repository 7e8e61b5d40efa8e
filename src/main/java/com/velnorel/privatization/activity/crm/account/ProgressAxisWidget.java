/*
 * Shows the points of a ProgressAxisBean either in a vertical ListView or in a HorizontalListView,
 * chosen by the bean's direction, and opens a detail screen when a point is tapped. setAxisBean
 * must be called first; it stores the bean, its points, its direction and the point count.
 * createView then inflates the layout, hides one of the two lists and attaches the matching
 * adapter. When there are no points, a no-data tip is returned instead. In every case the point
 * count is posted on the EventBus under the widget's name.
 */
package com.velnorel.privatization.activity.crm.account;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.common.ExchangeMsgActivity;
import com.velnorel.privatization.activity.crm.approval.ApprovalDetailActivity;
import com.velnorel.privatization.activity.crm.dynamic.FreshDetailActivity;
import com.velnorel.privatization.activity.crm.event.EventViewGraphActivity;
import com.velnorel.privatization.activity.customizable.GenericHomePageActivity;
import com.velnorel.privatization.model.CustomizableHomeNumber;
import com.velnorel.privatization.model.crm.Points;
import com.velnorel.privatization.model.crm.ProgressAxisBean;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.widget.BaseListFragment;
import com.velnorel.privatization.widget.HorizontalListView;
import com.ypy.eventbus.EventBus;

import java.util.List;

public class ProgressAxisWidget extends BaseListFragment {

    /**
     * The views are static, so all instances of this widget share them, and each createView
     * overwrites them.
     */
    private static ListView listView;
    private static HorizontalListView horizontalListView;
    private static View rootView;
    /**
     * Only the adapter for the chosen direction is created; the other one stays null.
     */
    private ProgressAxisListAdapter listAdapter;
    private ProgressAxisHorizontalAdapter horizontalAdapter;
    private List<Points> points;
    private ProgressAxisBean axisBean;
    /**
     * Handed to the horizontal list when it is non-null. The no-argument constructor leaves it
     * null.
     */
    private ViewPager viewPager;
    /**
     * "Y" selects the vertical list; any other value, null included, selects the horizontal list.
     */
    private String direction;
    /**
     * Stays 0 until setAxisBean runs, which makes createView show the no-data tip.
     */
    private int pointCount = 0;

    public ProgressAxisWidget() {
    }

    public ProgressAxisWidget(Context context, String name, String title, ViewPager viewPager) {
        super(context, name, title);
        this.viewPager = viewPager;
    }

    /**
     * Both list gestures do nothing, because the data comes only from setAxisBean.
     */
    @Override
    public void onRefresh() {
    }

    @Override
    public void onLoadMore() {
    }

    /**
     * Must be called before createView, which reads these copies; a bean whose point list
     * is null throws NullPointerException here.
     */
    public void setAxisBean(ProgressAxisBean _axisBean) {
        axisBean = _axisBean;
        points = _axisBean.getPoints();
        direction = _axisBean.getDirection();
        // The count is captured once here; createView uses it for both the empty check and the
        // posted number.
        pointCount = points.size();
    }

    @Override
    public View createView() {
        // Inflated without a parent, and both lists are looked up whichever direction is chosen.
        rootView = LayoutInflater.from(
                getWidgetContext()).inflate(R.layout.progress_axis_list_layout_view,
                null);
        listView = (ListView) rootView.findViewById(R.id.progress_axis_list_layout_view_listview);
        horizontalListView = (HorizontalListView) rootView.findViewById(R.id.progress_axis_list_layout_view_horizontal_listview);

        // For example, a direction of "X" or null shows the horizontal list, and only "Y" shows
        // the vertical one.
        if (!"Y".equals(direction)) {//横坐标展示
            listView.setVisibility(View.GONE);
            horizontalListView.setVisibility(View.VISIBLE);
            horizontalAdapter = new ProgressAxisHorizontalAdapter(getWidgetContext(), axisBean);
            horizontalListView.setAdapter(horizontalAdapter);
            // A null pager is skipped, so the horizontal list is then used without one.
            if (viewPager != null) {
                horizontalListView.setViewPager(viewPager);
            }

            horizontalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // The tapped position is mapped to its point through the horizontal adapter,
                    // which reads the same list as the bean.
                    Points p = horizontalAdapter.getPoint(position);
                    openPoint(p);
                }
            });

        } else {//纵坐标展示
            listView.setVisibility(View.VISIBLE);
            horizontalListView.setVisibility(View.GONE);

            // The vertical adapter reads the points from the bean, not from this widget's copied
            // fields.
            listAdapter = new ProgressAxisListAdapter(getWidgetContext(), axisBean);
            listView.setAdapter(listAdapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // Uses listAdapter, which exists on this path because it was created just
                    // above.
                    Points p = listAdapter.getPoint(position);
                    openPoint(p);
                }
            });

        }

        // With no points, rootView is replaced by the tip layout, so the list views set up above
        // are not part of the returned view.
        if (pointCount == 0) {// 如果没有任何节点
            rootView = LayoutInflater.from(
                    getWidgetContext()).inflate(R.layout.page_no_data_tips, null);
            TextView tv = (TextView) rootView.findViewById(R.id.page_no_data_remind);
            tv.setText(LocaleStrings.get("temporarilyNoData"));
        }

        // Posted on every createView, including a count of 0.
        EventBus.getDefault().post(
                new CustomizableHomeNumber(
                        pointCount, getWidgetName()));//向值传递对象发送当前记录个数

        return rootView;
    }

    /**
     * 点进去事件
     *
     * @param p
     */
    private void openPoint(Points p) {
        // objectId must be non-null and at least four characters long, or substring throws before
        // any screen opens.
        String objectId = p.getObjectId();
        String entityName = p.getEntityName();
        Intent intent = new Intent();

        // The screen is chosen by the first four characters of objectId. For example, an id
        // beginning "003-" opens ContactHomePageActivity with the extra contactId.
        if ("004-".equals(objectId.substring(0, 4))) {// 活动
            intent.setClass(getWidgetContext(), EventViewGraphActivity.class);
            intent.putExtra("activityId", objectId);
            // The extra's key and value are the same string.
            intent.putExtra("eventMsgParam", "eventMsgParam");
        } else if ("014-".equals(objectId.substring(0, 4))) {// 动态
            intent.setClass(getWidgetContext(), FreshDetailActivity.class);
            intent.putExtra("activityId", objectId);
            intent.putExtra("eventMsgParam", "eventMsgParam");
        } else if ("225-".equals(objectId.substring(0, 4))) {//私信
            intent.setClass(getWidgetContext(),
                    ExchangeMsgActivity.class);
            intent.putExtra("exchangeId", objectId);
        } else if ("011-".equals(objectId.substring(0, 4))) {//审批
            intent.setClass(getWidgetContext(),
                    ApprovalDetailActivity.class);
            intent.putExtra("approvalId", objectId);
            // The approval screen receives the id and a fixed approvalParam value.
            intent.putExtra("approvalParam", "approvalNOCommentParam");
        } else if ("002-".equals(objectId.substring(0, 4))) {//客户
            intent.setClass(getWidgetContext(),
                    AccountHomePageActivity.class);
            intent.putExtra("accountId", objectId);
        } else if ("003-".equals(objectId.substring(0, 4))) {//联系人
            intent.setClass(getWidgetContext(),
                    ContactHomePageActivity.class);
            intent.putExtra("contactId", objectId);
        } else {
            // The fallback for any other prefix, and the only branch that passes entityName,
            // together with the id as entityId.
            intent.setClass(getWidgetContext(),
                    GenericHomePageActivity.class);
            intent.putExtra("entityName", entityName);
            intent.putExtra("entityId", objectId);
        }

        // Launched from the widget's context, with the activity and extras chosen above.
        getWidgetContext().startActivity(intent);
    }


    /**
     * 竖坐标显示的adapter
     */
    private class ProgressAxisListAdapter extends BaseAdapter {

        /**
         * Each adapter keeps its own reference to the bean's point list and reads it on every
         * call.
         */
        private Context context;
        private List<Points> points;
        private String direction;

        @Override
        public Object getItem(int position) {
            return getPoint(position);
        }

        public ProgressAxisListAdapter(Context context,
                                       ProgressAxisBean axisBean) {
            this.context = context;
            this.points = axisBean.getPoints();
            this.direction = axisBean.getDirection();
        }

        @Override
        public int getCount() {
            // The row count follows the list's size at the time of the call.
            return points.size();
        }

        public Points getPoint(int p) {
            // Throws IndexOutOfBoundsException for a position outside 0 to count-1.
            return this.points.get(p);
        }

        @Override
        public long getItemId(int position) {
            // The item id is simply the position.
            return position;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final ListItemHolder holder;

            // A row view is inflated only when no recycled view is offered; its looked-up children
            // are cached in the tag so reused rows skip findViewById.
            if (convertView == null) {
                holder = new ListItemHolder();
                convertView = LayoutInflater.from(context)
                        .inflate(
                                R.layout.progress_axis_list_item_view, null);
                holder.contentView = (TextView) convertView.findViewById(R.id.progress_axis_list_item_view_show_content);
                holder.normalLineView = (RelativeLayout) convertView.findViewById(R.id.progress_axis_list_item_view_line_normal);

                convertView.setTag(holder);
            } else {
                holder = (ListItemHolder) convertView.getTag();
            }

            // The content is parsed as HTML, so tags in it render as formatting instead of literal
            // text.
            holder.contentView.setText(Html.fromHtml(points.get(position).getContent()));

            return convertView;
        }

        /**
         * Holds one row's child views so that a recycled row reuses them.
         */
        private class ListItemHolder {
            TextView contentView;
            RelativeLayout normalLineView;
        }
    }

    /**
     * 横坐标显示的adapter
     */
    private class ProgressAxisHorizontalAdapter extends BaseAdapter {

        private Context context;
        private List<Points> points;
        private String direction;

        public ProgressAxisHorizontalAdapter(Context context,
                                             ProgressAxisBean axisBean) {
            this.context = context;
            this.points = axisBean.getPoints();
            this.direction = axisBean.getDirection();
        }

        @Override
        public int getCount() {
            // The number of points decides the number of columns and which column counts as the
            // last.
            return points.size();
        }

        public Points getPoint(int p) {
            return this.points.get(p);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return getPoint(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final HorizontalItemHolder holder;

            if (convertView == null) {
                holder = new HorizontalItemHolder();
                // Inflated without a parent; later calls reuse it through the holder stored in its
                // tag.
                convertView = LayoutInflater.from(context)
                        .inflate(
                                R.layout.progress_axis_horizontal_list_item_view, null);
                holder.contentView = (TextView) convertView.findViewById(R.id.progress_axis_horizontal_list_item_view_show_content);
                holder.titleView = (TextView) convertView.findViewById(R.id.progress_axis_horizontal_list_item_view_show_title);
                holder.leftLineView = (TextView) convertView.findViewById(R.id.progress_axis_horizontal_list_item_view_line_left);
                holder.normalLineView = (TextView) convertView.findViewById(R.id.progress_axis_horizontal_list_item_view_line_normal);

                convertView.setTag(holder);
            } else {
                holder = (HorizontalItemHolder) convertView.getTag();
            }

            // Both the content and the title are parsed as HTML before they are shown.
            holder.contentView.setText(Html.fromHtml(points.get(position).getContent()));
            holder.titleView.setText(Html.fromHtml(points.get(position).getTitle()));

            // The last position is checked before the first. With three points: position 0 hides
            // the left line, position 1 shows both lines, and position 2 hides the normal line.
            // With a single point, position 0 is also the last, so only the left line shows.
            if (position == (this.getCount() - 1)) {//最后一个
                holder.normalLineView.setVisibility(View.INVISIBLE);
                holder.leftLineView.setVisibility(View.VISIBLE);
            } else if (position == 0) {//第一个
                holder.leftLineView.setVisibility(View.INVISIBLE);
                holder.normalLineView.setVisibility(View.VISIBLE);
            } else {
                // Each branch sets both lines, because a recycled row would otherwise keep the
                // visibility from its previous position.
                holder.leftLineView.setVisibility(View.VISIBLE);
                holder.normalLineView.setVisibility(View.VISIBLE);
            }
            return convertView;

        }

        /**
         * Holds one column's four child views so that a recycled column reuses them.
         */
        private class HorizontalItemHolder {
            TextView contentView;
            TextView titleView;
            TextView leftLineView;
            TextView normalLineView;
        }
    }

}
