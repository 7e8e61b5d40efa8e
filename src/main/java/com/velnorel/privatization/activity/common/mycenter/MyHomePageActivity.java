/*
 * Shows a user's home page: a header with name, avatar and department, plus a tab strip over a
 * ViewPager of per-topic fragments. initData builds the tab list from Menu entries and turns each
 * into a fragment in the same order. When the intent's userId equals the logged-in user, it adds a
 * Notification tab and shows the edit button and own-account actions. onStart queries the server
 * for the user's record, fills the header and hands the record to the info fragment. An edit
 * result updates that cached record and sets profileChanged, so leaving returns the new name and
 * avatar. Result codes 1102 and 3106 are passed on to the Activity or SalesOrder tab.
 */
package com.velnorel.privatization.activity.common.mycenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.BaseFragmentActivity;
import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.activity.common.EditPersonalInformationActivity;
import com.velnorel.privatization.activity.common.UpdatePasswordActivity;
import com.velnorel.privatization.activity.customizable.DraftRecordListActivity;
import com.velnorel.privatization.model.DynamicListViewJsonEntity;
import com.velnorel.privatization.model.Menu;
import com.velnorel.privatization.utils.ActivityTransition;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.FileDownloader;
import com.velnorel.privatization.utils.ImageLoader;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.widget.DragTopLayout;
import com.velnorel.privatization.widget.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Class: MyHomePageActivity
 * </p>
 * <p>
 * Description: 我的主页的Activity
 * </p>
 */
public class MyHomePageActivity extends BaseFragmentActivity implements
		View.OnClickListener {



	private PagerSlidingTabStrip tabStrip;
	private ViewPager viewPager;
	private ImageView headImage;
	private TextView nameText;
	private TextView departmentText;
	private ImageView menuButton;
	private Button editButton;
	/**
	 * Only made visible in initData, and only when the page belongs to the logged-in user.
	 */
	private View ownLayout;// 自己的主页：修改密码、草稿箱、注销
	/**
	 * Null until the first successful query; the edit button does nothing while it is null, and
	 * edit results write into its first row.
	 */
	private DynamicListViewJsonEntity userInfo;
	private String userName,userId;
	private String avatarUrl;
	/**
	 * Set only by a successful edit result; it decides whether the back key is intercepted and
	 * whether finishWithResult sets a result.
	 */
	private boolean profileChanged;
	/**
	 * Assigned in buildFragments and replaced in instantiateItem when the pager hands back a
	 * different instance.
	 */
	private MyHomeInfoFragment infoFragment;
	private List<Fragment> fragments;
	private DragTopLayout dragTopLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_home_page_layout);

		// initViews must run first because bindListeners and initData use the fields it assigns.
		initViews();
		bindListeners();
		initData();
	}

	/**
	 * 查找页面上的控件。
	 */
	private void initViews() {
		tabStrip = (PagerSlidingTabStrip) findViewById(R.id.my_home_page_tab_strip);
		viewPager = (ViewPager) findViewById(R.id.my_home_page_view_pager);
		headImage = (ImageView) findViewById(R.id.my_home_page_head_img);
		nameText = (TextView) findViewById(R.id.my_home_page_name);
		menuButton = (ImageView)findViewById(R.id.my_home_page_menubtn);
		editButton = (Button) findViewById(R.id.my_home_page_editbtn);
		departmentText = (TextView) findViewById(R.id.my_home_page_department);
		dragTopLayout = (DragTopLayout) findViewById(R.id.my_home_page_drag_top_layout);
		ownLayout = findViewById(R.id.my_home_page_own_layout);
		((Button) findViewById(R.id.my_home_page_update_password_btn)).setText(LocaleStrings.getString("changePassword"));
		((Button) findViewById(R.id.my_home_page_draft_btn)).setText(LocaleStrings.getString("draftBox"));
		((Button) findViewById(R.id.my_home_page_logout_btn)).setText(LocaleStrings.getString("logout"));
	}

	/**
	 * 绑定Activity上控件的监听器。
	 */
	private void bindListeners() {
		this.menuButton.setOnClickListener(this);
		this.editButton.setOnClickListener(this);
		findViewById(R.id.my_home_page_update_password_btn).setOnClickListener(this);
		findViewById(R.id.my_home_page_draft_btn).setOnClickListener(this);
		findViewById(R.id.my_home_page_logout_btn).setOnClickListener(this);
	}

	/**
	 * 从intent中获取数据，并在需要显示时显示。
	 */
	private void initData() {
		Intent intent = getIntent();
		this.userId = intent.getStringExtra("userId");
		this.userName =intent.getStringExtra("userName");
		// Shows the name from the intent at once; the server reply overwrites it later.
		nameText.setText(this.userName);

		//当前支持的类型
		ArrayList<Menu> menus = new ArrayList<Menu>();

		menus.add(new Menu("Info",LocaleStrings.getString("baseinfo"), ""));
		menus.add(new Menu("Activity",LocaleStrings.getString("activity"), ""));
		menus.add(new Menu("SalesOrder",LocaleStrings.getString("order"), ""));
		// The own-page case: the intent's userId matches the logged-in user's id.
		if(WiseApplication.getUserId().equals(userId)){
			menus.add(new Menu("Notification",LocaleStrings.getString("notification"), ""));
			editButton.setVisibility(View.VISIBLE);
			ownLayout.setVisibility(View.VISIBLE);
		}
		// Tab order on the user's own page is Info, Activity, SalesOrder, Notification,
		// Statistical (five tabs); another user's page has four tabs, without Notification.
		menus.add(new Menu("Statistical",LocaleStrings.getString("statisticalAnalysis"), ""));
		// Kept in a field so findFragmentByEntity can search the same instances the adapter shows.
		fragments = buildFragments(menus);
		viewPager.setOffscreenPageLimit(0);
		viewPager.setAdapter(new MenuPagerAdapter(this.getSupportFragmentManager(),menus,fragments));
		// The adapter must be set before the strip is attached, because the strip reads page
		// titles from it.
		tabStrip.setViewPager(viewPager);
	}

	/**
	 * 加载用户数据
	 *
	 * @param userId
	 */
	private void loadUserInfo(String userId) {
		RequestParams params = new RequestParams();
		params.put("firstResult", "0");
		// Only one row is requested, the record for this user.
		params.put("maxResults", "1");
		params.put("entityName", "User");
		// Requested columns are joined with "@@@"; mobilePhone appears twice.
		params.put("fieldNames", "userName@@@mobilePhone@@@gender@@@businessUnitId@@@myAvatar@@@jobTitle@@@email@@@workPhone@@@weibo@@@QQ@@@description@@@birthday@@@mobilePhone");
		// For userId "u1" the criteria reads (userId='u1').
		params.put("criteria", String.format("(userId='%s')", userId));
		HttpUtils.post("mobileApp/queryListView", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String result) {
						LogUtils.d("AsyncHttpClient", result);
						//1.判断请求的响应情况
						if (JsonUtils.hasError(result)) {
							// On an error reply, only the server's message is shown; userInfo and
							// the header are left unchanged.
							ToastUtils.showToast(MyHomePageActivity.this,
									JsonUtils.getErrorMessage(result, ""));
						} else {
							userInfo = JsonUtils.parseListViewEntity(result);

							// Only the first row is used; an empty data list leaves the header as
							// it was.
							if (userInfo.getData().size() > 0) {
								Map<String, String> map = userInfo.getData()
										.get(0);
								avatarUrl = map.get("myAvatar");
								loadAvatar(avatarUrl);
								userName = map.get("userName");
								// Joins business unit and job title with three spaces and trims,
								// so "Sales" with an empty title shows as "Sales".
								departmentText.setText((map.get("businessUnitId")+"   "+map.get("jobTitle")).trim());
								nameText.setText(userName);
								// If the info fragment does not exist yet, buildFragments or
								// instantiateItem binds the record once it does.
								if (infoFragment != null)
									infoFragment.bindData(userInfo);
							}
						}
					}
				});

	}

	/**
	 * 根据图像链接加载图片
	 *
	 * @param avatarUrl
	 */
	private void loadAvatar(String avatarUrl) {
		// A null or empty avatar leaves the header image unchanged.
		if (!"".equals(avatarUrl) && avatarUrl != null) {
			String url = FileDownloader.getImageUrl(
					WiseApplication.getCompanyId(),
					WiseApplication.getCompanyName(), avatarUrl, "w100h100");
			// default_avatar serves both as the placeholder while loading and as the image on
			// failure.
			ImageLoader.display(this, headImage, url, R.drawable.default_avatar,
					R.drawable.default_avatar);

		}
	}

	@Override 
	protected void onStart() { 
		super.onStart(); 
		// Runs on every start, so returning from another screen refetches the record. userId is
		// already set because onCreate ran initData first.
		loadUserInfo(userId); 
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is intercepted only after a profile edit; otherwise default handling closes
		// the page without a result.
		if (keyCode == KeyEvent.KEYCODE_BACK && profileChanged) {
			finishWithResult();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Shared by the back key and the menu button. When nothing changed it finishes without setting
	 * any result.
	 */
	private void finishWithResult(){
		if (profileChanged) {
			Intent intent = new Intent();
			intent.putExtra("imgUrl", avatarUrl);
			intent.putExtra("name", userName);
			setResult(Activity.RESULT_OK, intent);
		}
		finish();
		ActivityTransition.exitTransition(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.my_home_page_menubtn:
			finishWithResult();
			break;
		case R.id.my_home_page_editbtn:
			//点击编辑按钮会发生的事件
			if(userInfo!=null){
				Intent intent = new Intent();
				intent.setClass(MyHomePageActivity.this, EditPersonalInformationActivity.class);
				intent.putExtra("name", userInfo.getData().get(0).get("userName"));// 名字
				intent.putExtra("department",
						userInfo.getData().get(0).get("businessUnitId"));// 部门
				intent.putExtra("position", userInfo.getData().get(0).get("jobTitle"));// 职位
				intent.putExtra("phone", userInfo.getData().get(0).get("workPhone"));// 电话
				intent.putExtra("email", userInfo.getData().get(0).get("email"));// 邮箱
				intent.putExtra("qq", userInfo.getData().get(0).get("QQ"));// QQ
				intent.putExtra("weibo", userInfo.getData().get(0).get("weibo"));// 微博
				intent.putExtra("gender", userInfo.getData().get(0).get("gender"));// 性别
				intent.putExtra("birthday", userInfo.getData().get(0).get("birthday"));// 生日
				intent.putExtra("self_introduction",
						userInfo.getData().get(0).get("description"));// 自我介绍
				intent.putExtra("head_portraitBtn",
						userInfo.getData().get(0).get("myAvatar"));// 头像
				intent.putExtra("mobile_phone",
						userInfo.getData().get(0).get("mobilePhone"));// 手机号码
				// Request code 11111 is matched in onActivityResult to recognise the edit result.
				startActivityForResult(intent, 11111);
				ActivityTransition.enterTransition(this);
			}
			break;
		case R.id.my_home_page_update_password_btn:
			startActivity(new Intent(this, UpdatePasswordActivity.class));
			ActivityTransition.enterTransition(this);
			break;
		case R.id.my_home_page_draft_btn:
			startActivity(new Intent(this, DraftRecordListActivity.class));
			ActivityTransition.enterTransition(this);
			break;
		case R.id.my_home_page_logout_btn:
			WiseApplication.getInstance().logout(LocaleStrings.getString("loggedOut"));
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Copies the returned fields into the cached first row, so a later edit opens with the new
		// values. Fields the editor does not return, such as email or mobilePhone, keep their old
		// values.
		if (requestCode == 11111
				&& resultCode== Activity.RESULT_OK) {
			profileChanged = true;
			userName = data.getStringExtra("userName");
			avatarUrl = data.getStringExtra("myAvatar");

			userInfo.getData().get(0).put("userName", userName);
			userInfo.getData().get(0).put("workPhone", data.getStringExtra("workPhone"));
			userInfo.getData().get(0).put("gender", data.getStringExtra("gender"));
			userInfo.getData().get(0).put("birthday", data.getStringExtra("birthday"));

			userInfo.getData().get(0).put("QQ", data.getStringExtra("QQ"));
			userInfo.getData().get(0).put("weibo", data.getStringExtra("weibo"));
			userInfo.getData().get(0).put("description", data.getStringExtra("description"));
			userInfo.getData().get(0).put("myAvatar", avatarUrl);
			// Stores the new avatar's "w90" image URL in WiseApplication.
			WiseApplication.setServerUrl(FileDownloader.getImageUrl(					WiseApplication.getCompanyId(),
					WiseApplication.getCompanyName(), avatarUrl, "w90"));
			nameText.setText(userName);
			loadAvatar(avatarUrl);
			if (infoFragment != null) {
				infoFragment.bindData(userInfo);
			}
		}else if(resultCode==1102){
			//Activity Fragment
			MyHomePageFragment frag = findFragmentByEntity("Activity");
			if(frag!=null){
				frag.onActivityResult(requestCode, resultCode, data);
			}
		}else if(resultCode==3106){
			//SalesOrder Fragment
			MyHomePageFragment frag = findFragmentByEntity("SalesOrder");
			if(frag!=null){
				frag.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	/**
	 * 根据实体名获取相应的Fragment对象
	 * @param entityName
	 * @return
	 */
	private MyHomePageFragment findFragmentByEntity(String entityName){
		// Returns the first MyHomePageFragment whose entity name matches; info and web fragments
		// are skipped, and the result is null before the fragments are built.
		if(fragments!=null){
			for(Fragment frag : fragments){
				if(frag instanceof MyHomePageFragment){
					MyHomePageFragment homePageFrag = (MyHomePageFragment)frag;
					if(homePageFrag.getEntityName().equals(entityName)){
						return homePageFrag;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Building fragments for ViewPager
	 *
	 * @param menus
	 * @return
	 * 根据菜名为页面选择其相应的Fragment
	 */
	public List<Fragment> buildFragments(List<Menu> menus) {
		List<Fragment> list = new ArrayList<Fragment>();
		//根据菜名字为页面选择其相应的Fragment
		for (int i = 0; i < menus.size(); i++) {
			String menuName = menus.get(i).getMenuName();
			Fragment fragment = null;
			if("Info".equals(menuName)){

				//信息的Fragment
				infoFragment = new MyHomeInfoFragment();

				Bundle bundle = new Bundle();
				bundle.putString("userName",this.userName );
				bundle.putString("userId", this.userId);
				// userInfo is normally still null here, because onCreate runs before the onStart
				// query; the reply callback binds the data instead.
				if(this.userInfo!=null){
					infoFragment.bindData(this.userInfo);
				}
				infoFragment.setDragTopLayout(dragTopLayout);
				infoFragment.setArguments(bundle);
				fragment = infoFragment;
			}else if("Statistical".equals(menuName)){
				//直接显示web
				MyHomeWebViewFragment webFrag = new MyHomeWebViewFragment();
				Bundle bundle = new Bundle();
				bundle.putString("userId",this.userId);
				webFrag.setArguments(bundle);
				webFrag.setDragTopLayout(dragTopLayout);
				fragment = webFrag;
			}else {
				// Every other menu name, for example Activity, SalesOrder or Notification, becomes
				// a list fragment keyed by entityName.
				MyHomePageFragment homePage = new MyHomePageFragment();
				Bundle bundle = new Bundle();
				bundle.putString("userId",this.userId);
				bundle.putString("entityName",menuName);
				homePage.setArguments(bundle);
				homePage.setDragTopLayout(dragTopLayout);
				fragment = homePage;
			}
			list.add(fragment);
		}
		return list;
	}

	/**
	 * 菜单下方的Pager适配器
	 */
	public class MenuPagerAdapter extends FragmentPagerAdapter {
		private List<Menu> menus;
		private List<Fragment> pageFragments;

		public MenuPagerAdapter(FragmentManager fm, List<Menu> menus,
								List<Fragment> fragments) {
			super(fm);
			this.menus = menus;
			this.pageFragments = fragments;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Relies on menus and fragments having the same length and order.
			return menus.get(position).getMenuLabel();
		}

		@Override
		public int getCount() {
			return this.pageFragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter calls this only when the FragmentManager has no fragment for
			// this position yet; otherwise it reuses the existing one.
			return this.pageFragments.get(position);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The superclass may return a fragment the FragmentManager restored, rather than the
			// instance in pageFragments.
			Object item = super.instantiateItem(container, position);
			// When a restored info fragment differs from the cached one, the field is re-pointed,
			// the drag layout and any loaded record are rebound, and the list slot is replaced so
			// later lookups reach the live instance.
			if (item instanceof MyHomeInfoFragment && item != infoFragment) {
				infoFragment = (MyHomeInfoFragment) item;
				infoFragment.setDragTopLayout(dragTopLayout);
				if (userInfo != null) {
					infoFragment.bindData(userInfo);
				}
				pageFragments.set(position, infoFragment);
			}
			return item;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
		}
	}
}
