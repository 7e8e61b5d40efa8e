/*
 * Turns a list of navigation menus into grid cells, each with an icon and label, and picks each
 * cell's icon colour and tap action from the menu. Most built-in menus are matched by menu name,
 * two by their label against localized strings, and any other non-empty label opens a generic
 * entity screen. Tapping the account cell first asks the server for a privilege check and only
 * then opens the screen. Tapping the customization cell splits the primary menus into chosen and
 * unchosen lists, using a saved preference string, and starts the settings screen for a result
 * through the fragment.
 */
package com.velnorel.privatization.adapter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.activity.common.CRMActivity;
import com.velnorel.privatization.activity.common.CustomizeActivity;
import com.velnorel.privatization.activity.common.FileActivity;
import com.velnorel.privatization.activity.common.FragmentsStorageActivity;
import com.velnorel.privatization.activity.common.HomePagerSettingActivity;
import com.velnorel.privatization.activity.common.MainWorkActivity;
import com.velnorel.privatization.activity.common.MyMessageActivity;
import com.velnorel.privatization.activity.crm.event.CalendarEventActivity;
import com.velnorel.privatization.activity.kf53.KF53MessageListActivity;
import com.velnorel.privatization.model.MobileNavMenu;
import com.velnorel.privatization.model.MobilePanelMenu;
import com.velnorel.privatization.model.privilege.Privileges;
import com.velnorel.privatization.utils.ColorPalette;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.ResourceStrings;
import com.velnorel.privatization.widget.GoogleIconTextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds the activity used for inflating, resources and launching screens. The fragment is kept so
 * the customization result goes back to it.
 */
public class GridViewAdapter extends BaseAdapter {

	private List<MobileNavMenu> _dataList;
	private FragmentActivity context;
	private LayoutInflater layoutInflater;
	/**
	 * Preferences that hold the saved home-page menu order, read only when the customization cell
	 * is tapped.
	 */
	private SharedPreferences savedFieldsListSP;
	/**
	 * Optional panel whose id becomes part of the preference key. It stays null when the
	 * four-argument constructor is used.
	 */
	private MobilePanelMenu currPanelMenu;

	/**
	 * Leaves currPanelMenu null, so customization reads the key made of the user id plus
	 * "homePagerMenu" with no panel id.
	 */
	public GridViewAdapter(FragmentActivity context,
			List<MobileNavMenu> dataList,
			SharedPreferences savedFieldsListSP,
			Fragment fragment) {
		this.context = context;
		this._dataList = dataList;
		this.savedFieldsListSP = savedFieldsListSP;
		this.fragment=fragment;
		layoutInflater = LayoutInflater.from(context);
	}

	public GridViewAdapter(FragmentActivity context,
			List<MobileNavMenu> dataList,
			SharedPreferences savedFieldsListSP,
			Fragment fragment,MobilePanelMenu currPanelMenu) {
		this.context = context;
		this._dataList = dataList;
		this.savedFieldsListSP = savedFieldsListSP;
		this.fragment=fragment;
		this.currPanelMenu=currPanelMenu;
		layoutInflater = LayoutInflater.from(context);
	}

	private Fragment fragment;  
	/**
	 * Swaps in a new list and tells the grid to redraw. The list is kept as given, so later
	 * outside changes to it also show up.
	 */
	public void setData(List<MobileNavMenu> dataList) {
		this._dataList = dataList;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return _dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return _dataList.get(position);
	}

	/**
	 * Uses the position as the id, so ids are not stable when the list changes.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Shared across all getView calls; it only holds the holder for whichever cell was bound last.
	 */
	ViewHolder viewHolder;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// Inflates and caches child lookups in a tag only for new cells. Recycled cells get their
		// holder back from the tag.
		if (v == null) {
			v = layoutInflater.inflate(
					R.layout.sliding_main_acticity_gridviewitem, null);
			viewHolder = new ViewHolder();

			viewHolder.iconView = (GoogleIconTextView) v
					.findViewById(R.id.sliding_main_gridview_pic);	
			viewHolder.labelView = (TextView) v
					.findViewById(R.id.sliding_main_gridview_font);
			v.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) v.getTag();
		}
		
			MobileNavMenu menu = _dataList.get(position);
			String str = menu.getMenuLabel();
			String menuName = menu.getMenuName();
			String menuIcon = menu.getMenuIcon();

			final TextView labelView = viewHolder.labelView;			
			final TextView iconView = viewHolder.iconView;			
			// The branches are tried in order and the first match wins. Every branch sets a new
			// click listener, because a recycled view would otherwise keep the previous cell's
			// action.
			if ("Document".equals(menuName)) { 
				labelView.setText(str);
				iconView.setTextColor(context.getResources().getColor(R.color.wenjian));
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, FileActivity.class);
						context.startActivity(intent);
					}
				});
			} else if ("Fresh".equals(menuName)) { 
				labelView.setText(str);
				iconView.setTextColor(context.getResources().getColor(R.color.dongtai));
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(context, MainWorkActivity.class);
						intent.putExtra("fragment", "Fresh");				
						context.startActivity(intent);
					}
				});			
			} else if ("Activity".equals(menuName)) { // 跟进
				labelView.setText(str);
				iconView.setTextColor(context.getResources().getColor(R.color.genjin));
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(context, MainWorkActivity.class);
						intent.putExtra("fragment", "EventListInformation");				
						context.startActivity(intent);
					}
				});		
			} else if ("Account".equals(menuName)) { 
				labelView.setText(str);
				iconView.setTextColor(context.getResources().getColor(R.color.kehu));
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						//权限校验
						checkContactReadFlag("Account");
					}
				});				
			} else if ("AccountPool".equals(menuName)) {
				labelView.setText(str);
				iconView.setTextColor(context.getResources().getColor(R.color.kehu));
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(context, CRMActivity.class);
						intent.putExtra("entityName", "AccountPool");
						context.startActivity(intent);
					}
				});		
			} else if ("Approval".equals(menuName)) { 
				labelView.setText(str);
				iconView.setTextColor(context.getResources().getColor(R.color.shenpi));
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(context, MainWorkActivity.class);
						intent.putExtra("fragment", "Approval");				
						context.startActivity(intent);
					}
				});			
			}else if ("Attendance".equals(menuName)) {
				labelView.setText(str);
				iconView.setTextColor(context.getResources().getColor(R.color.home_blue));
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(context,FragmentsStorageActivity.class);
						intent.putExtra("flag", "2");//考勤
						context.startActivity(intent);		
					}
				});		
			} else if ("User".equals(menuName)) { 
				labelView.setText(str);
				iconView.setTextColor(context.getResources().getColor(R.color.tongxunlu));
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(context,FragmentsStorageActivity.class);
						intent.putExtra("flag", "3");//通讯录
						context.startActivity(intent);		
					}
				});			
			} else if ("Notification".equals(menuName)) {// 消息
				labelView.setText(str);
				iconView.setTextColor(context.getResources().getColor(R.color.xiaoxi));
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(context, MyMessageActivity.class);
						context.startActivity(intent);		
					}
				});			
			} else if (ResourceStrings.getString("IM.leaveComments").equals(str)) { //留言(消息)
				labelView.setText(str);
				iconView.setTextColor(context.getResources().getColor(R.color.xiaoxi));
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(context, KF53MessageListActivity.class);
						context.startActivity(intent);		
					}
				});			
			}  else if ("Task".equals(menuName)) { 
				labelView.setText(str);
				iconView.setTextColor(context.getResources().getColor(R.color.renwu));
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(context, MainWorkActivity.class);
						intent.putExtra("fragment", "Task");
						context.startActivity(intent);
					}
				});			
			}  else if ("EventCalendar".equals(menuName)) { 
				labelView.setText(str);
				iconView.setTextColor(context.getResources().getColor(R.color.renwu));
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(context, CalendarEventActivity.class);
						context.startActivity(intent);
					}
				});			
			} else if (ResourceStrings.getString("individualization")
					.equals(str)) {
				labelView.setText(ResourceStrings.getString("custom"));
				iconView.setTextColor(context.getResources().getColor(R.color.genjin));
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {						
						String searchFieldsStr;
						List<MobileNavMenu> primaryMenus = WiseApplication
								.getPrimaryNavMenus();
						List<MobileNavMenu> noSearchFieldsList = new ArrayList<MobileNavMenu>();
						List<MobileNavMenu> searchFieldsList = new ArrayList<MobileNavMenu>();
						// When a panel is set, its id is added to the key, so each panel keeps its
						// own saved order.
						if (currPanelMenu!=null&&!"".equals(currPanelMenu)) {
							searchFieldsStr = savedFieldsListSP.getString(
									WiseApplication.getUserId()+"homePagerMenu"+currPanelMenu.getId(), null);
						}else{
							searchFieldsStr = savedFieldsListSP.getString(
									WiseApplication.getUserId()+"homePagerMenu", null);
						}
						
						List<MobileNavMenu> mobileNavMenusList = new ArrayList<MobileNavMenu>();
						List<MobileNavMenu> searchFieldsListtt = new ArrayList<MobileNavMenu>();
						if (searchFieldsStr!=null&&searchFieldsStr.length() > 0) {
								// The saved value is menu names joined by "$$$". For each name,
								// matching primary menus go to the chosen list in saved order, and
								// the rest are collected once each. Example: saved "Task$$$Fresh"
								// with primaries [Fresh, Task, User] gives chosen [Task, Fresh].
								// The others list builds up as [Fresh, User, Task] and, after the
								// removeAll below, becomes [User].
								String[] menuName = searchFieldsStr.split("\\$\\$\\$");
								for (int i = 0; i < menuName.length; i++) {
									for (int j = 0; j < primaryMenus.size(); j++) {
										MobileNavMenu primaryMenu = primaryMenus.get(j);
										if (menuName[i].equals(primaryMenus.get(j).getMenuName())) {
											mobileNavMenusList.add(primaryMenus.get(j));
										}else {
											if (!searchFieldsListtt.contains(primaryMenus.get(j))) {
												searchFieldsListtt.add(primaryMenus.get(j));
											}										
										}
									}
								}
								// Removes from the unchosen list any menu that was collected there
								// while scanning for a different saved name.
								searchFieldsListtt.removeAll(mobileNavMenusList);
						}else if (WiseApplication.getPrimaryNavMenus()!=null&&WiseApplication.getPrimaryNavMenus().size()>0) {
							for (int k = 0; k < WiseApplication.getPrimaryNavMenus().size(); k++) {
								searchFieldsListtt.add(primaryMenus.get(k));
							}
						}
						noSearchFieldsList.addAll(searchFieldsListtt);
						searchFieldsList.addAll(mobileNavMenusList);
						
						Intent intent = new Intent();
						intent.setClass(context, HomePagerSettingActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("noSearchFieldsList",(Serializable) noSearchFieldsList);
						bundle.putSerializable("searchFieldsList",(Serializable) searchFieldsList);
						intent.putExtras(bundle);
						// Launched through the fragment, so request code 10001 comes back to the
						// fragment's onActivityResult and not the activity's.
						fragment.startActivityForResult(intent,10001);
						}
				});
			}  else if ("".equals(str)) {
				labelView.setText("");
				iconView.setText(""); 
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
					}
				});
			} else {

				String entityName = menu.getMenuName();			
				// The decimal hash text is read as hexadecimal, then made non-negative and reduced
				// mod 12 to pick a palette slot from 0 to 11. Example: a hash of 255 is read as
				// 0x255, which is 597; 597 % 12 is 9.
				long moduleid = Math.abs(Long.parseLong("" + menu.hashCode(),
						16));
			
				int colorIndex = (int) (moduleid % 12);

				labelView.setText(str);
				iconView.setTextColor(context.getResources().getColor( ColorPalette.colors[colorIndex]));

				// Captures the menu name as it is now, so the tap opens this cell's entity even if
				// the list is replaced later.
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(context,
								CustomizeActivity.class);
						intent.putExtra("entityName", entityName);
						context.startActivity(intent);
					}
				});
			}
						
			// The icon glyph and size are applied after the branch for every kind of cell, but
			// only when an icon value is present.
			if (menuIcon != null && !"".equals(menuIcon)) {
				viewHolder.iconView.setIconValue(menuIcon);
				viewHolder.iconView.setTextSize(30);	    
			}

	return v;
	}

	/**
	 *  校验是否可以读联系人模块的权限，调用查询接口
	 */
	private void checkContactReadFlag(final String menuName) {
		List<Integer> privileges=new ArrayList<Integer>();
		privileges.add(Privileges.READ_CONTACT.getCode());
		
		RequestParams params = new RequestParams();
		params.put("pCodeList", JsonUtils.toJson(privileges));
		HttpUtils.post("mobileApp/checkPrivileges", params,new JsonResponseHandler() {
			@Override
			public void onSuccess(String content) {
				if (JsonUtils.hasError(content)) {		
					Toast.makeText(context, JsonUtils.getErrorMessage(content, ""),
							Toast.LENGTH_SHORT).show();
				} else {
					Map<Integer, Boolean> pThroughMap = JsonUtils.fromJson(content,new TypeToken<Map<Integer, Boolean>>() {
					});	
					
					// Stays false when the reply does not parse into a map. Otherwise it takes the
					// entry under key 602.
					boolean isReadContact = false;
					if (pThroughMap!=null) { 
						isReadContact = pThroughMap.get(602);
					}
					
					// Only "Account" leads anywhere; any other menu name gets the check but opens
					// nothing.
					if ("Account".equals(menuName)) { 						
						Intent intent = new Intent(context, CRMActivity.class);
						intent.putExtra("flag", "client");						
						intent.putExtra("isReadContact", isReadContact);
						context.startActivity(intent);
					}
				}
			}
		});
	}
	
	/**
	 * Caches the two child views of a cell so recycled cells skip repeated findViewById lookups.
	 */
	class ViewHolder { 
		TextView labelView;
		GoogleIconTextView iconView;	
	}
}
