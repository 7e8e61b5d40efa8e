/*
 * Builds a query-condition string from toggle buttons, date shortcuts and text fields, and returns
 * it in the "filterParam" extra with result code 1006. Each status or type button toggles through
 * toggleCheck and adds or removes a fixed clause in statusFilters or typeFilters. Date shortcut
 * buttons remember one choice in a *Value field, and picking a start or end date clears it.
 * Confirm ORs the clauses within each group, adds the date and text-field clauses, and ANDs
 * everything together. Cancel wipes all selections and fields, and toggleSection opens and closes
 * the three sections with one shared flag.
 */
package com.velnorel.privatization.activity.crm.event;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.utils.ActivityTransition;
import com.velnorel.privatization.utils.DatePickerUtils;
import com.velnorel.privatization.utils.DateUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EventFilterActivity extends BaseActivity {

	// 过滤条件按钮和其图标
	private ImageView dateArrow, typeArrow, statusArrow, backImage;

	// 过滤条件容器 (日期/内容类型/任务状态)
	private RelativeLayout statusLayout, typeLayout, dateLayout;

	// 过滤条件 (显示隐藏)
	private LinearLayout dateContentLayout, contentTypeLayout,
			contentStatusLayout;

	// 时间过滤 (本周/上周/最近三天/今天)
	private TextView lastWeekText, thisWeekText, threeDayText, todayText;

	// 时间过滤 (本周/上周/最近三天/今天)
	private Button lastWeekButton, thisWeekButton, threeDayButton, todayButton;

	// 过滤时间条件
	private String lastWeekValue, thisWeekValue, threeDayValue, todayValue;

	// 开始时间/结束时间/关联员工/关联客户
	private EditText startTimeEdit, endTimeEdit, staffEdit, customEdit;

	// 任务标注(未完成/已完成/提前提醒-未到时/提前提醒-已到时/没有标注)
	private Button finishButton, unfinishButton, warnFinishButton,
			warnUnfinishButton, noMarkButton;

	// 内容类型 (备忘/任务/电话/拜访)
	private Button visitButton, phoneButton, taskButton, memoButton;

	// 底部按钮 (确定/取消)
	private Button sureButton, cancelButton;

	// 已选中的按钮
	private Set<Button> checkedButtons = new HashSet<Button>();

	// 判断区域是否点开 (所有区域共用)
	private boolean statusExpanded = false;

	// 取消标志
	private boolean cancelToggled = false;

	// 点击后显示的图标
	private IconDrawable iconDrawable;

	// 当前系统时间
	private String currentDate;

	/**
	 * Holds the clause strings of the checked status and type buttons. Because these are sets,
	 * each clause appears only once, and on confirm the OR terms follow set iteration order, not
	 * click order.
	 */
	private Set<String> statusFilters = new HashSet<String>();
	private Set<String> typeFilters = new HashSet<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_filter_activity);
		// Views are bound before listeners are attached in clearActivityRef. Inside
		// initPermissionLabels, the icon resets run only after every findViewById call, because
		// they dereference those buttons.
		initPermissionLabels();
		clearActivityRef();
	}

	private void clearActivityRef() {
		statusLayout.setOnClickListener(this);
		typeLayout.setOnClickListener(this);
		dateLayout.setOnClickListener(this);

		finishButton.setOnClickListener(this);
		unfinishButton.setOnClickListener(this);
		warnUnfinishButton.setOnClickListener(this);
		warnFinishButton.setOnClickListener(this);
		noMarkButton.setOnClickListener(this);

		visitButton.setOnClickListener(this);
		phoneButton.setOnClickListener(this);
		taskButton.setOnClickListener(this);
		memoButton.setOnClickListener(this);

		todayButton.setOnClickListener(this);
		threeDayButton.setOnClickListener(this);
		thisWeekButton.setOnClickListener(this);
		lastWeekButton.setOnClickListener(this);

		startTimeEdit.setOnClickListener(this);
		endTimeEdit.setOnClickListener(this);

		sureButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		backImage.setOnClickListener(this);
	}

	private void initPermissionLabels() {
		backImage = (ImageView) findViewById(R.id.event_filter_back_img);

		sureButton = (Button) findViewById(R.id.event_filter_activity_sure_btn);
		cancelButton = (Button) findViewById(R.id.event_filter_activity_cancel_btn);

		customEdit = (EditText) findViewById(R.id.event_filter_activity_custom_et);
		staffEdit = (EditText) findViewById(R.id.event_filter_activity_staff_et);
		endTimeEdit = (EditText) findViewById(R.id.event_filter_activity_end_time_et);
		startTimeEdit = (EditText) findViewById(R.id.event_filter_activity_start_time_et);

		lastWeekText = (TextView) findViewById(R.id.event_filter_activity_last_week_btn);
		thisWeekText = (TextView) findViewById(R.id.event_filter_activity_this_week_tv);
		threeDayText = (TextView) findViewById(R.id.event_filter_activity_three_day_tv);
		todayText = (TextView) findViewById(R.id.event_filter_activity_tody_tv);

		lastWeekButton = (Button) findViewById(R.id.event_filter_activity_last_week_btn);
		thisWeekButton = (Button) findViewById(R.id.event_filter_activity_this_week_btn);
		threeDayButton = (Button) findViewById(R.id.event_filter_activity_three_day_btn);
		todayButton = (Button) findViewById(R.id.event_filter_activity_tody_btn);

		memoButton = (Button) findViewById(R.id.event_filter_activity_memo_btn);
		taskButton = (Button) findViewById(R.id.event_filter_activity_task_btn);
		phoneButton = (Button) findViewById(R.id.event_filter_activity_phone_btn);
		visitButton = (Button) findViewById(R.id.event_filter_activity_visit_btn);

		noMarkButton = (Button) findViewById(R.id.event_filter_activity_no_mark_btn);
		warnUnfinishButton = (Button) findViewById(R.id.event_filter_activity_warn_unfinish_btn);
		warnFinishButton = (Button) findViewById(R.id.event_filter_activity_warnfinish_btn);
		unfinishButton = (Button) findViewById(R.id.event_filter_activity_unfinish_btn);
		finishButton = (Button) findViewById(R.id.event_filter_activity_finish_btn);

		dateContentLayout = (LinearLayout) findViewById(R.id.event_filter_activity_date_content_lay);
		contentTypeLayout = (LinearLayout) findViewById(R.id.event_filter_activity_content_type_lay);
		contentStatusLayout = (LinearLayout) findViewById(R.id.event_filter_activity_content_status_lay);

		dateArrow = (ImageView) findViewById(R.id.event_filter_activity_date_arrow);
		typeArrow = (ImageView) findViewById(R.id.event_filter_activity_type_arrow);
		statusArrow = (ImageView) findViewById(R.id.event_filter_activity_status_arrow);

		statusLayout = (RelativeLayout) findViewById(R.id.event_filter_activity_status_lay);
		typeLayout = (RelativeLayout) findViewById(R.id.event_filter_activity_type_lay);
		dateLayout = (RelativeLayout) findViewById(R.id.event_filter_activity_date_lay);

		// The screen starts with every check button and date shortcut unchecked and every section
		// arrow pointing down.
		resetCheckIcons();
		resetDateFilter();
		setImageIcon(this.dateArrow, Iconify.IconValue.fa_angle_down);
		setImageIcon(this.typeArrow, Iconify.IconValue.fa_angle_down);
		setImageIcon(this.statusArrow, Iconify.IconValue.fa_angle_down);

		// This time is captured once, so the today, three-day and this-week clauses use the moment
		// the screen opened as their upper bound, not the moment of confirm.
		currentDate = DateUtils.getNowDateTime();
	}

	/**
	 * When the shared flag is false, this expands the given section: top-rounded background,
	 * content visible, arrow up. Otherwise it collapses the section. Since one flag serves all
	 * three sections, opening date and then tapping type only flips the flag back; a second tap on
	 * type opens it.
	 */
	private void toggleSection(ImageView imageView,
			LinearLayout linearContext, RelativeLayout relativeBoolean) {

		if (!statusExpanded) {
			statusExpanded = true;
			relativeBoolean
					.setBackgroundResource(R.drawable.event_viewgraph_content_top_shape);

			linearContext.setVisibility(View.VISIBLE);
			setImageIcon(imageView, Iconify.IconValue.fa_angle_up);
			return;
		}

		if (statusExpanded) {
			statusExpanded = false;
			relativeBoolean
					.setBackgroundResource(R.drawable.event_filter_activity_bg_shape);

			linearContext.setVisibility(View.GONE);
			setImageIcon(imageView, Iconify.IconValue.fa_angle_down);

		}

	}
	
	/**
	 * Flips the button's membership in checkedButtons and swaps its icon between a checked and an
	 * empty square. It returns true when the button is checked after the flip, and callers use
	 * that result to add or remove the button's clause.
	 */
	private boolean toggleCheck(Button button){
		
		if (!checkedButtons.contains(button)) {
			this.setButtonIcon(button, Iconify.IconValue.fa_check_square_o);
			checkedButtons.add(button);
		}else{
			this.setButtonIcon(button, Iconify.IconValue.fa_square_o);
			checkedButtons.remove(button);
		}
		
		return checkedButtons.contains(button);
	}

	/**
	 * Unchecks all four date shortcuts and clears their remembered values, so at most one shortcut
	 * is ever active. Passing null to selectDateButton skips the checked icon and only unchecks
	 * three buttons; thisWeekButton is unchecked separately on the line above.
	 */
	private void resetDateFilter(){
		this.setButtonIcon(thisWeekButton, Iconify.IconValue.fa_square_o);
		selectDateButton(null, lastWeekButton, threeDayButton, todayButton);
		
		lastWeekValue = null;
		thisWeekValue = null;
		threeDayValue = null;
		todayValue = null;
	}

	/**
	 * Shows clickedButton as checked, unless it is null, and the other three as unchecked.
	 */
	private void selectDateButton(Button clickedButton, Button oneButton,
			Button twoButton, Button threeButton) {

		if (clickedButton != null) {
			this.setButtonIcon(clickedButton, Iconify.IconValue.fa_check_square_o);
		}
		this.setButtonIcon(oneButton, Iconify.IconValue.fa_square_o);
		this.setButtonIcon(twoButton, Iconify.IconValue.fa_square_o);
		this.setButtonIcon(threeButton, Iconify.IconValue.fa_square_o);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {

		case R.id.event_filter_back_img:
			finish();
			ActivityTransition.applyExitTransition(this);
			break;

		// 点击任务状态
		case R.id.event_filter_activity_status_lay:
			toggleSection(statusArrow, contentStatusLayout, statusLayout);
			break;

		case R.id.event_filter_activity_finish_btn:
			// Each status button is paired with one fixed clause: checking the button adds the
			// clause, and unchecking it removes the same string.
			if (toggleCheck(finishButton)) {
				statusFilters.add("(finished = 1)");
			}else {
				statusFilters.remove("(finished = 1)");
			}
			
			break;

		case R.id.event_filter_activity_unfinish_btn:
			if (toggleCheck(unfinishButton)) {
				statusFilters.add("(finished = 0)");
			}else {
				statusFilters.remove("(finished = 0)");
			}
			
			break;
			
		case R.id.event_filter_activity_warnfinish_btn:
			if (toggleCheck(warnFinishButton)) {
				statusFilters.add("(isNotNull(reminderTime))");
			}else {
				statusFilters.remove("(isNotNull(reminderTime))");
			}
			break;
			
		case R.id.event_filter_activity_warn_unfinish_btn:
			if (toggleCheck(warnUnfinishButton)) {
				statusFilters.add("(isNull(reminderTime))");
			}else {
				statusFilters.remove("(isNull(reminderTime))");
			}
			break;

		case R.id.event_filter_activity_type_lay:
			toggleSection(typeArrow, contentTypeLayout, typeLayout);
			break;

		case R.id.event_filter_activity_visit_btn:
			// Type buttons work like the status buttons but fill typeFilters, which becomes its
			// own OR group on confirm.
			if (toggleCheck(visitButton)) {
				typeFilters.add("(systemTypeCode = 2)");
			}else {
				typeFilters.remove("(systemTypeCode = 2)");
			}
			
			break;

		case R.id.event_filter_activity_phone_btn:
			if (toggleCheck(phoneButton)) {
				typeFilters.add("(systemTypeCode = 1)");
			}else {
				typeFilters.remove("(systemTypeCode = 1)");
			}
			
			break;

		case R.id.event_filter_activity_task_btn:
			if (toggleCheck(taskButton)) {
				typeFilters.add("(systemTypeCode = 4)");
			}else {
				typeFilters.remove("(systemTypeCode = 4)");
			}
			
			
			break;

		case R.id.event_filter_activity_memo_btn:
			if (toggleCheck(memoButton)) {
				typeFilters.add("(systemTypeCode = 5)");
			}else {
				typeFilters.remove("(systemTypeCode = 5)");
			}
			
			break;

		case R.id.event_filter_activity_date_lay:
			toggleSection(dateArrow, dateContentLayout, dateLayout);
			break;

		case R.id.event_filter_activity_tody_btn:
			// Every shortcut first clears all shortcuts, then stores its label text and checks
			// itself. On confirm only whether the value is non-null matters; the stored text
			// itself is never used in a clause.
			resetDateFilter();
			todayValue = todayText.getText().toString().trim();
			selectDateButton(todayButton, thisWeekButton, threeDayButton,
					lastWeekButton);
			break;

		case R.id.event_filter_activity_three_day_btn:
			resetDateFilter();
			threeDayValue = threeDayText.getText().toString().trim();
			selectDateButton(threeDayButton, thisWeekButton, lastWeekButton,
					todayButton);
			break;

		case R.id.event_filter_activity_this_week_btn:
			resetDateFilter();
			thisWeekValue = thisWeekText.getText().toString().trim();
			selectDateButton(thisWeekButton, lastWeekButton, threeDayButton,
					todayButton);
			break;

		case R.id.event_filter_activity_last_week_btn:
			resetDateFilter();
			lastWeekValue = lastWeekText.getText().toString().trim();
			selectDateButton(lastWeekButton, thisWeekButton, threeDayButton,
					todayButton);
			break;

		case R.id.event_filter_activity_start_time_et:

			// Choosing an explicit date clears any shortcut. A shortcut chosen later does not
			// clear the typed dates, so both kinds of clause can appear in the result.
			DatePickerUtils.showDatePicker(this, true, startTimeEdit);
			resetDateFilter();

			break;

		case R.id.event_filter_activity_end_time_et:

			DatePickerUtils.showDatePicker(this, true, endTimeEdit);
			resetDateFilter();

			break;

		case R.id.event_filter_activity_sure_btn:

			// Confirm gives itself the active look and gives cancel the inactive look.
			this.setButtonInactive(cancelButton);
			this.setButtonActive(sureButton);

			StringBuffer stringBuffer = new StringBuffer();
			List<String> arraySearch = new ArrayList<String>();

			// Example: with the finished and unfinished buttons checked, the loop builds
			// "((finished = 1) or (finished = 0) or ". Deleting the last four characters removes
			// the trailing " or ", and the closing parenthesis then yields "((finished = 1) or
			// (finished = 0))", with the terms in set order.
			if (statusFilters.size() > 0) {

				stringBuffer.append("(");

				for (String statusFilter : statusFilters) {
					stringBuffer.append(statusFilter).append(" or ");
				}

				stringBuffer.delete(stringBuffer.length() - 4,
						stringBuffer.length());

				stringBuffer.append(")");

				arraySearch.add(stringBuffer.toString());
			}

			if (typeFilters.size() > 0) {

				// One buffer is reused for every group, so each later group clears it first. The
				// status group needs no clear because the buffer is still empty at that point.
				stringBuffer.delete(0, stringBuffer.length());

				stringBuffer.append("(");

				for (String typeFilter : typeFilters) {
					stringBuffer.append(typeFilter).append(" or ");
				}

				stringBuffer.delete(stringBuffer.length() - 4,
						stringBuffer.length());

				stringBuffer.append(")");

				arraySearch.add(stringBuffer.toString());
			}

			// At most one shortcut clause is added, checked in the order today, three days, last
			// week, this week. Its upper bound is either currentDate or a DateUtils.getWeekDate
			// value.
			if (todayValue != null) {

				stringBuffer.delete(0, stringBuffer.length());

				stringBuffer.append("((createdOn >= '"
						+ DateUtils.getTodayStartDateTime()
						+ "') and (createdOn <= '" + currentDate + "'))");

				todayValue = null;

				arraySearch.add(stringBuffer.toString());

			} else if (threeDayValue != null) {

				stringBuffer.delete(0, stringBuffer.length());

				// The lower bound comes from DateUtils.getDateOffset with an argument of -2.
				stringBuffer.append("((createdOn >= '"
						+ DateUtils.getDateOffset(-2L)
						+ "') and (createdOn <= '" + currentDate + "'))");

				threeDayValue = null;

				arraySearch.add(stringBuffer.toString());
			} else if (lastWeekValue != null) {

				stringBuffer.delete(0, stringBuffer.length());

				// Both bounds of the last-week clause come from DateUtils.getWeekDate, so, unlike
				// the other shortcuts, its upper bound is not currentDate.
				stringBuffer.append("((createdOn >= '"
						+ DateUtils.getWeekDate(-1, 2)
						+ "') and (createdOn <= '" + DateUtils.getWeekDate(0, 1)
						+ "'))");

				lastWeekValue = null;

				arraySearch.add(stringBuffer.toString());
			} else if (thisWeekValue != null) {

				stringBuffer.delete(0, stringBuffer.length());

				stringBuffer.append("((createdOn >= '"
						+ DateUtils.getWeekDate(0, 2)
						+ "') and (createdOn <= '" + currentDate + "'))");

				lastWeekValue = null;

				arraySearch.add(stringBuffer.toString());
			}

			// An empty field contributes "(1=1)", which is always true. As a result the AND chain
			// always contains these four terms, and with nothing selected the output is "(1=1) and
			// (1=1) and (1=1) and (1=1)".
			if (!startTimeEdit.getText().toString().equals("")) {

				stringBuffer.delete(0, stringBuffer.length());

				// The start and end comparisons are strict, and the typed text is inserted
				// verbatim between single quotes.
				stringBuffer.append("(createdOn > '"
						+ startTimeEdit.getText().toString() + "')");

				arraySearch.add(stringBuffer.toString());
			} else {
				stringBuffer.delete(0, stringBuffer.length());
				stringBuffer.append("(1=1)");

				arraySearch.add(stringBuffer.toString());
			}

			// 结束时间不为空进行过滤
			if (!endTimeEdit.getText().toString().equals("")) {

				stringBuffer.delete(0, stringBuffer.length());
				stringBuffer.append("(createdOn < '"
						+ endTimeEdit.getText().toString() + "')");
				arraySearch.add(stringBuffer.toString());
			} else {
				stringBuffer.delete(0, stringBuffer.length());
				stringBuffer.append("(1=1)");

				arraySearch.add(stringBuffer.toString());
			}

			// 关联员工不为空进行过滤
			if (!staffEdit.getText().toString().equals("")) {

				stringBuffer.delete(0, stringBuffer.length());
				// The staff text is placed inside a like pattern on contactId, between doubled
				// percent signs.
				stringBuffer.append("(contactId like '%%"
						+ staffEdit.getText().toString() + "%%')");
				arraySearch.add(stringBuffer.toString());
			} else {
				stringBuffer.delete(0, stringBuffer.length());
				stringBuffer.append("(1=1)");

				arraySearch.add(stringBuffer.toString());
			}

			// 关联客户不为空进行过滤
			if (!customEdit.getText().toString().equals("")) {

				stringBuffer.delete(0, stringBuffer.length());
				stringBuffer.append("(&accountId like '%%"
						+ customEdit.getText().toString() + "%%')");
				arraySearch.add(stringBuffer.toString());
			} else {
				stringBuffer.delete(0, stringBuffer.length());
				stringBuffer.append("(1=1)");

				arraySearch.add(stringBuffer.toString());
			}

			stringBuffer.delete(0, stringBuffer.length());

			// Each term is followed by " and ", and the trailing five characters are then cut.
			// Because arraySearch always holds at least the four field terms, the delete always
			// has enough characters to remove.
			for (String s : arraySearch) {
				stringBuffer.append(s + " and ");
			}

			stringBuffer.delete(stringBuffer.length() - 5,
					stringBuffer.length());

			Intent i = new Intent();
			i.putExtra("filterParam", stringBuffer.toString());

			// The caller receives the assembled string under "filterParam" with result code 1006.
			setResult(1006, i);

			finish();
			ActivityTransition.applyExitTransition(this);
			break;

		case R.id.event_filter_activity_cancel_btn:

			// 执行反选
			if (cancelToggled) {

				cancelToggled = false;

				this.setButtonActive(cancelButton);

			} else {

				cancelToggled = true;

				this.setButtonInactive(cancelButton);

			}

			resetDateFilter();
			resetCheckIcons();
			// The sets are cleared along with the icons, so the next confirm builds its clauses
			// only from choices made after this point.
			checkedButtons.clear();
			statusFilters.clear();
			typeFilters.clear();

			staffEdit.setText("");
			customEdit.setText("");
			startTimeEdit.setText("");
			endTimeEdit.setText("");

			break;
		}
	}

	/**
	 * Applies the highlighted look: the like-shape background with light white text.
	 */
	private void setButtonActive(Button button) {
		button.setBackgroundResource(R.drawable.event_viewgraph_like_shape);
		button.setTextColor(getResources()
				.getColor(R.color.light_white));
	}

	/**
	 * Applies the dimmed look: the more-shape background with the share_select_receiver_bg text
	 * color.
	 */
	private void setButtonInactive(Button button) {
		button.setBackgroundResource(R.drawable.event_viewgraph_more_shape);
		button.setTextColor(getResources().getColor(
				R.color.share_select_receiver_bg));
	}

	private void resetCheckIcons() {
		this.setButtonIcon(memoButton, Iconify.IconValue.fa_square_o);
		this.setButtonIcon(finishButton, Iconify.IconValue.fa_square_o);
		this.setButtonIcon(unfinishButton, Iconify.IconValue.fa_square_o);
		this.setButtonIcon(warnFinishButton, Iconify.IconValue.fa_square_o);
		this.setButtonIcon(warnUnfinishButton, Iconify.IconValue.fa_square_o);
		this.setButtonIcon(visitButton, Iconify.IconValue.fa_square_o);
		this.setButtonIcon(phoneButton, Iconify.IconValue.fa_square_o);
		this.setButtonIcon(taskButton, Iconify.IconValue.fa_square_o);
	}

	/**
	 * Builds a new 32dp gray font icon on each call and sets it as the button's background. The
	 * iconDrawable field therefore holds only the most recently created icon.
	 */
	private void setButtonIcon(Button button, Iconify.IconValue fontIcon) {
		iconDrawable = new IconDrawable(this, fontIcon);
		iconDrawable.colorRes(R.color.dark_gray_noalpha)
				.sizeDp(32).setAlpha(200);
		button.setBackgroundDrawable(this.iconDrawable);
	}

	/**
	 * Works the same as setButtonIcon but targets an ImageView; it is used for the three section
	 * arrows.
	 */
	private void setImageIcon(ImageView button, Iconify.IconValue fontIcon) {
		iconDrawable = new IconDrawable(this, fontIcon);
		iconDrawable.colorRes(R.color.dark_gray_noalpha)
				.sizeDp(32).setAlpha(200);
		button.setBackgroundDrawable(this.iconDrawable);
	}
}
