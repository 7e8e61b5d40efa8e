/*
 * Shows attachment rows from parallel lists sharing one index: name, uploader, date and formatted
 * size at a position belong to the same file. fileNames sets the row count; the other shown lists
 * are bounds-checked and left blank when shorter. getItem returns the file URL at that position.
 */
package com.velnorel.privatization.adapter.crm.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velnorel.privatization.R;

import java.util.List;

/**
 * 记录首页的附件列表：每行显示文件名、上传人、日期（MM-dd）及大小；各列表按行号对应
 */
public class AccountHomePageActivityFileListAdapter extends BaseAdapter {

	private Context context;
	private List<String> fileNames;
	private List<String> fileUrls;
	private List<String> attachmentIds;
	private List<String> createdByList;
	private List<String> createdDates;
	private List<Integer> fileSizes;
	private List<String> fileTypes;
	private List<String> objectIds;

	public AccountHomePageActivityFileListAdapter(Context context, List<String> fileNames, List<String> fileUrls,
			List<String> attachmentIds, List<String> createdByList, List<String> createdDates, List<Integer> fileSizes,
			List<String> fileTypes, List<String> objectIds) {
		this.context = context;
		this.fileNames = fileNames;
		this.fileUrls = fileUrls;
		this.attachmentIds = attachmentIds;
		this.createdByList = createdByList;
		this.createdDates = createdDates;
		this.fileSizes = fileSizes;
		this.fileTypes = fileTypes;
		this.objectIds = objectIds;
	}

	@Override
	public int getCount() {
		// fileNames decides the count; fileUrls must be at least this long for getItem.
		return fileNames.size();
	}

	@Override
	public Object getItem(int position) {
		return fileUrls.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.account_home_page_file_list_item, parent, false);
		}
		((TextView) view.findViewById(R.id.account_home_page_file_list_item_name)).setText(fileNames.get(position));
		((TextView) view.findViewById(R.id.account_home_page_file_list_item_created_by))
				.setText(position < createdByList.size() ? createdByList.get(position) : "");
		((TextView) view.findViewById(R.id.account_home_page_file_list_item_date))
				.setText(position < createdDates.size() ? createdDates.get(position) : "");
		((TextView) view.findViewById(R.id.account_home_page_file_list_item_size))
				.setText(position < fileSizes.size() ? formatSize(fileSizes.get(position)) : "");
		return view;
	}

	/**
	 * Below 1024 bytes shows whole bytes, otherwise one decimal in KB or MB: 512 gives "512B",
	 * 1536 gives "1.5KB", 3145728 gives "3.0MB". String.format uses the default locale, so the
	 * decimal mark may differ.
	 */
	private static String formatSize(int bytes) {
		if (bytes < 1024) {
			return bytes + "B";
		}
		if (bytes < 1024 * 1024) {
			return String.format("%.1fKB", bytes / 1024f);
		}
		return String.format("%.1fMB", bytes / 1024f / 1024f);
	}
}
