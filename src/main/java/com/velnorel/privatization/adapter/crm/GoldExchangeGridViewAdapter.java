/*
 * Shows exchange items as a grid, each read from a map with the keys "photoFileUrl", "description"
 * and "goldValue". Each cell shows the picture, the description and the gold value followed by a
 * localized suffix. A press on a cell's button hands its position, the grid and the row's map to
 * the OnGetViewListener given at construction. The picture URL is built from the company id and
 * name, and an empty URL shows the default picture.
 */
package com.velnorel.privatization.adapter.crm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.utils.FileDownloader;
import com.velnorel.privatization.utils.ImageLoader;
import com.velnorel.privatization.utils.LocaleStrings;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * gridview适配器
 */
public class GoldExchangeGridViewAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    private Context _context;
    /**
     * Replaced as a whole by setData; each map is one grid cell.
     */
    private ArrayList<HashMap<String, String>> _dataList;
    /**
     * Fixed at construction, since no setter exists; when null, the cell buttons get no handler.
     */
    private OnGetViewListener _onGetViewListener;

    public GoldExchangeGridViewAdapter(Context context, ArrayList<HashMap<String, String>> list, OnGetViewListener onGetViewListener) {
        super();
        _context = context;
        _dataList = list;
        _onGetViewListener = onGetViewListener;
        layoutInflater = LayoutInflater.from(context);
    }

    /**
     * Swaps in a new list reference and redraws the grid.
     */
    public void setData(ArrayList<HashMap<String, String>> dataList) {
        _dataList = dataList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return _dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return _dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Shared by all getView calls; it is overwritten on each call, so it only refers to the holder
     * of the cell bound last.
     */
    GoldExchangeViewHolder viewHolder;

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.gold_exchange_acticity_gridview_item, null);
            viewHolder = new GoldExchangeViewHolder();
            viewHolder.pictureView = (ImageView) convertView.findViewById(R.id.gold_exchange_acticity_gridview_item_picture);
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.gold_exchange_acticity_gridview_item_title);
            viewHolder.conversionPriceView = (TextView) convertView.findViewById(R.id.gold_exchange_acticity_gridview_item_conversion_price);
            viewHolder.conversionButton = (Button) convertView.findViewById(R.id.gold_exchange_acticity_gridview_item_conversion_btn);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (GoldExchangeViewHolder) convertView.getTag();
        }
        // Captured as final so the button handler passes this cell's own map, even after the view
        // is reused for another position.
        final HashMap<String, String> objDataMap = _dataList.get(position);
        String pictureUrl = objDataMap.get("photoFileUrl");
        viewHolder.titleView.setText(objDataMap.get("description"));//数据展示
        // The price text is the raw "goldValue" string with the localized "gold" string appended
        // directly, with no space added.
        viewHolder.conversionPriceView.setText(objDataMap.get("goldValue") + LocaleStrings.get("gold"));
        showCacheImg(pictureUrl, viewHolder.pictureView);
        if (_onGetViewListener != null) {
            // Set again on every bind so a recycled cell's button reports its current position and
            // map.
            viewHolder.conversionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _onGetViewListener.onClick(position, parent, objDataMap);
                }
            });
        }

        return convertView;
    }

    /**
     * 设置图片
     *
     * @param url
     * @param avatarView
     */
    private void showCacheImg(String url, final ImageView avatarView) {
        // An empty or null URL shows the default picture, so a recycled ImageView does not keep the
        // previous item's picture.
        if ("".equals(url) || url == null) {
            avatarView.setImageResource(R.drawable.default_avatar);
            return;
        }
        // Builds the full image address from the company id, company name, stored path and the
        // "w180" argument, then loads it with the default picture as placeholder and error image.
        String mImageUrl = FileDownloader.buildImageUrl(WiseApplication.getCompanyId(), WiseApplication.getCompanyName(), url, "w180");//图片源地址拼接

        ImageLoader.display(_context, avatarView, mImageUrl, R.drawable.default_avatar, R.drawable.default_avatar);
    }

    class GoldExchangeViewHolder {
        ImageView pictureView;
        TextView titleView;
        TextView conversionPriceView;
        Button conversionButton;
    }

    /**
     * Called from a cell's button with the cell's position, the grid passed to getView and that
     * cell's data map.
     */
    public interface OnGetViewListener {
        void onClick(int position, ViewGroup parent, HashMap<String, String> objDataMap);
    }

}
