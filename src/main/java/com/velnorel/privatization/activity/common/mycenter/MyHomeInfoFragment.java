/*
 * Shows one user's profile fields in a scrollable card and offers a private chat with that user.
 * The user id and name come from the fragment arguments. Field values and their readability arrive
 * separately through bindData, which may be called before or after the view exists; data that
 * arrives early is kept and bound in onCreateView. After the text views are filled, each field is
 * shown only if the field list marks it readable and its text is non-empty, and the bottom divider
 * hides when all six contact fields are hidden. A host may hand over a DragTopLayout so that drag
 * handling follows the scroll position.
 */
package com.velnorel.privatization.activity.common.mycenter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.model.DynamicListViewJsonEntity;
import com.velnorel.privatization.model.ListViewField;
import com.velnorel.privatization.utils.ActivityTransition;
import com.velnorel.privatization.utils.ScrollUtil;
import com.velnorel.privatization.utils.StringUtils;
import com.velnorel.privatization.widget.DragTopLayout;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;

import java.util.List;
import java.util.Map;

public class MyHomeInfoFragment extends Fragment {

	public static final cn.a.a.a.b.a.b defaultOptions = cn.a.a.a.c.a_2.a();

	// 姓名
	private TextView userNameView;

	private TextView userName2View;

	private TextView genderView;

	private TextView businessUnitView;

	private TextView jobTitleView;

	private TextView emailView;

	private TextView mobilePhoneView;

	private TextView workPhoneView;

	private TextView weiboView;

	private TextView qqView;

	private TextView descriptionView;

	private TextView birthdayView;
	
	private Button sendMessageButton;

	private ImageView closeButton;

	private TextView bottomSplitView;

	/**
	 * From the fragment arguments. It is compared with the logged-in user's id to decide whether
	 * the message button appears, and is used as the chat target.
	 */
	private String userId;
	/**
	 * Preferred chat title. When it is empty, the name shown in the userName field is used
	 * instead.
	 */
	private String userName;

	private RelativeLayout userName2SplitLayout;
	private RelativeLayout genderSplitLayout;
	private RelativeLayout businessUnitSplitLayout;
	private RelativeLayout jobTitleSplitLayout;
	private RelativeLayout workPhoneSplitLayout;
	private RelativeLayout emailSplitLayout;
	private RelativeLayout qqSplitLayout;
	private RelativeLayout weiboSplitLayout;
	private RelativeLayout mobilePhoneSplitLayout;
	
	/**
	 * Optional and set by the host through setDragTopLayout. The touch listener does nothing while
	 * it is null.
	 */
	private DragTopLayout dragTopLayout;
	
	/**
	 * Last entity passed to bindData, kept so it can be bound once the views exist.
	 */
	private DynamicListViewJsonEntity listEntity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// getArguments must be non-null here, so whoever creates the fragment has to supply the
		// arguments bundle.
		userId = getArguments().getString("userId");
		userName = getArguments().getString("userName");
		// Inflated with no parent, so the root's layout parameters from the XML are not applied.
		View fragmentView = inflater.inflate(
				R.layout.details_userdata_activity, null);

		initViews(fragmentView);
		// Covers the case where bindData ran before this view existed and only stored the entity.
		if(listEntity != null){
			bindData(listEntity);
		}

		return fragmentView;
	}

	/**
	 * 
	 * initViews:(初始化控件). <br/>
	 *
	 * @param view
	 */
	private void initViews(View view) {
		((RelativeLayout)view.findViewById(R.id.acbuwa_topbar)).setVisibility(View.GONE);
		LinearLayout overviewButton = (LinearLayout) view
				.findViewById(R.id.lookup_personal_information_mybutton);
		TextView oneSplit = (TextView) view
				.findViewById(R.id.lookup_personal_information_mybutton_split);
		TextView twoSplit = (TextView) view
				.findViewById(R.id.lookup_personal_information_top_split);
		TextView threeSplit = (TextView) view
				.findViewById(R.id.lookup_personal_information_mybutton_top_split);
		// The own-profile button and its three dividers are hidden in this fragment.
		overviewButton.setVisibility(View.GONE);
		oneSplit.setVisibility(View.GONE);
		twoSplit.setVisibility(View.GONE);
		threeSplit.setVisibility(View.GONE);

		final ScrollView scrollView = (ScrollView) view.findViewById(R.id.lookup_personal_information_scroll_view);
		// 图片控件
		final ImageView userAvatarIV = (ImageView) view
				.findViewById(R.id.lookup_personal_information$etMyAvatar);
		// 姓名控件
		userNameView = (TextView) view
				.findViewById(R.id.lookup_personal_information$etUserName);

		
		userName2View = (TextView) view
				.findViewById(R.id.lookup_personal_information$etUserName2);

		genderView = (TextView) view
				.findViewById(R.id.lookup_personal_information$etGender);

		businessUnitView = (TextView) view
				.findViewById(R.id.lookup_personal_information$etBusinessUnitId);

		jobTitleView = (TextView) view
				.findViewById(R.id.lookup_personal_information$etJobTitle);

		emailView = (TextView) view
				.findViewById(R.id.lookup_personal_information$etEmail);

		workPhoneView = (TextView) view
				.findViewById(R.id.lookup_personal_information$etWorkPhone);

		weiboView = (TextView) view
				.findViewById(R.id.lookup_personal_information$etWeibo);

		qqView = (TextView) view
				.findViewById(R.id.lookup_personal_information$etQQ);

		descriptionView = (TextView) view
				.findViewById(R.id.lookup_personal_information$etDescription);

		birthdayView = (TextView) view
				.findViewById(R.id.lookup_personal_information$etBirthday);

		mobilePhoneView = (TextView) view
				.findViewById(R.id.lookup_personal_information$etMobilePhone);
		
		userName2SplitLayout = (RelativeLayout) view.findViewById(R.id.lookup_personal_information$etUserName2_split_layout);
		genderSplitLayout = (RelativeLayout) view.findViewById(R.id.lookup_personal_information$etGender_split_layout);
		businessUnitSplitLayout = (RelativeLayout) view.findViewById(R.id.lookup_personal_information$etBusinessUnitId_split_layout);
		jobTitleSplitLayout = (RelativeLayout) view.findViewById(R.id.lookup_personal_information$etJobTitle_split_layout);
		workPhoneSplitLayout = (RelativeLayout) view.findViewById(R.id.lookup_personal_information$etWorkPhone_split_layout);
		emailSplitLayout = (RelativeLayout) view.findViewById(R.id.lookup_personal_information$etEmail_split_layout);
		qqSplitLayout = (RelativeLayout) view.findViewById(R.id.lookup_personal_information$etQQ_split_layout);
		weiboSplitLayout = (RelativeLayout) view.findViewById(R.id.lookup_personal_information$etWeibo_split_layout);
		bottomSplitView = (TextView) view.findViewById(R.id.lookup_personal_information_down_top_split_layout);
		mobilePhoneSplitLayout = (RelativeLayout) view.findViewById(R.id.lookup_personal_information$etMobilePhone_split_layout);
		
		closeButton = (ImageView) view
				.findViewById(R.id.lookup_personal_information_canclebtn);
		sendMessageButton = (Button)view.findViewById(R.id.personal_information_send_message_btn);
		
		// No message button appears on one's own profile. For anyone else, a tap opens a private
		// chat and finishes the host activity.
		if (!WiseApplication.getUserId().equals(userId)) {
			sendMessageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(userId != null){
						RongIM rongIM = RongIM.getInstance();
						String targetName = "";
						if(!StringUtils.isEmpty(userName)){
							targetName = userName;
						}else{
							targetName = userName2View.getText().toString();
						}
						// The "027-" prefix is stripped before the id is used as the chat target,
						// and ids without it pass unchanged; for example, "027-15" becomes "15".
						rongIM.startConversation(getActivity(), Conversation.ConversationType.PRIVATE, userId.replace("027-", ""), targetName);
						getActivity().finish();
					}
				}
			});
		}else{
			sendMessageButton.setVisibility(View.GONE);
		}

		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// finish is called first; the exit animation then applies to the closing activity.
				getActivity().finish();
				ActivityTransition.applyExitTransition(getActivity());
			}
		});

		scrollView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if(dragTopLayout != null){
					// Interception is allowed only while the scroll view is at its top, so drags
					// further down scroll the content. Returning false lets the scroll view still
					// handle the touch.
					dragTopLayout.setIntercept(ScrollUtil.isAtTop(scrollView));
				}
				return false;
			}
		});
	}
	
	public void setDragTopLayout(DragTopLayout dragTopLayout){
		this.dragTopLayout = dragTopLayout;
	}

	/**
	 * Looks up fieldName in fieldList. If that entry is readable and the view already has text,
	 * the view and its parent row are shown and the loop goes on. Otherwise, the parent row, the
	 * given divider and the view are hidden and the loop stops. The divider is only ever hidden
	 * here, never shown. With no matching entry nothing changes, and the check reads the current
	 * text, so it must run after the text is set.
	 */
	private void hideUnreadableField(List<ListViewField> fieldList, String fieldName, TextView view, View splitLayout){
		for(ListViewField f : fieldList){
			if(f.getFieldName().equals(fieldName)){
				if(f.isReadable() && !TextUtils.isEmpty(view.getText().toString())){
					((View) view.getParent()).setVisibility(View.VISIBLE);
					view.setVisibility(View.VISIBLE);
					continue;
				}
				((View) view.getParent()).setVisibility(View.GONE);
				splitLayout.setVisibility(View.GONE);
				view.setVisibility(View.GONE);
				break;
			}
		}
	}
	
	public void bindData(DynamicListViewJsonEntity entity) {
		// Stored first, so an early call is not lost.
		listEntity = entity;
		// 界面尚未创建时只保存数据，onCreateView 中再显示
		if (userName2View == null) {
			// userName2View is assigned only in initViews, so null means the view has not been
			// created yet.
			return;
		}
		List<ListViewField> fieldList = entity.getFieldList();
		// Only the first data row is used. With no rows, the views keep their earlier text and
		// visibility.
		if (entity.getData().size() > 0) {
			// Raw cast: the row's values are taken as strings, and a key missing from the row
			// yields null.
			Map<String, String> info = (Map) entity.getData().get(0);
			// 姓名
			
			userName2View.setText(info
					.get("userName"));
			
			genderView.setText(info
					.get("gender"));
			businessUnitView.setText(info
					.get("businessUnitId"));

			jobTitleView.setText((info
					.get("jobTitle")));

			emailView
					.setText(info.get("email"));

			workPhoneView
					.setText(info.get("workPhone"));

			weiboView.setText(info.get("weibo"));

			qqView.setText((info.get("QQ")));

			descriptionView.setText(info
					.get("description"));

			birthdayView.setText(info
					.get("birthday"));

			mobilePhoneView.setText(info
					.get("mobilePhone"));
			
			// Each field is paired with a divider row from the layout, and that divider is hidden
			// together with the field.
			hideUnreadableField(fieldList, "userName", userName2View, userName2SplitLayout);
			hideUnreadableField(fieldList, "businessUnitId", businessUnitView, userName2SplitLayout);
			hideUnreadableField(fieldList, "jobTitle", jobTitleView, businessUnitSplitLayout);
			hideUnreadableField(fieldList, "gender", genderView, jobTitleSplitLayout);
			hideUnreadableField(fieldList, "birthday", birthdayView, genderSplitLayout);
			hideUnreadableField(fieldList, "QQ", qqView, qqSplitLayout);
			hideUnreadableField(fieldList, "email", emailView, qqSplitLayout);
			hideUnreadableField(fieldList, "weibo", weiboView, emailSplitLayout);
			hideUnreadableField(fieldList, "mobilePhone", mobilePhoneView, weiboSplitLayout);
			hideUnreadableField(fieldList, "workPhone", workPhoneView, mobilePhoneSplitLayout);
			hideUnreadableField(fieldList, "description", descriptionView, workPhoneSplitLayout);
			
			// Hidden only when all six of these fields are gone and shown otherwise, so the
			// divider never sits above an empty section.
			if(qqView.getVisibility() == View.GONE && weiboView.getVisibility() == View.GONE
					&& descriptionView.getVisibility() == View.GONE && emailView.getVisibility() == View.GONE
					&& mobilePhoneView.getVisibility() == View.GONE && workPhoneView.getVisibility() == View.GONE){
				bottomSplitView.setVisibility(View.GONE);
			}else{
				bottomSplitView.setVisibility(View.VISIBLE);
			}
		}
	}
}
