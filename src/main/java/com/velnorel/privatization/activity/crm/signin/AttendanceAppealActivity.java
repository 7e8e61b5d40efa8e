/*
 * Lets the user file an attendance appeal for one attendance record passed in the
 * "attendanceDataMap" extra. onCreate binds the views and localized labels, shows a one-line
 * summary of the record and prefetches the status options. It also wires the date pickers, the
 * status popup and the approver picker, which uses request code 1018. The approver picker's result
 * comes back through onActivityResult and sets approverId. On save, the start time, end time and
 * reason are read from the views and checked in a fixed order with the status and approver. Only
 * when all pass does clearActivityRef post the appeal; the screen closes only on a "success"
 * reply.
 */
package com.velnorel.privatization.activity.crm.signin;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.activity.crm.approval.SelectApproverActivity;
import com.velnorel.privatization.model.PickListEntry;
import com.velnorel.privatization.model.crm.account.ContactBean;
import com.velnorel.privatization.utils.DatePickerUtils;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.StringUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.widget.quickaction.QuickActionPopup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Description：新建考勤申诉<br>
 */
public class AttendanceAppealActivity extends BaseActivity {

	private ImageView backButton;
	private TextView saveButton;

	private TextView attendanceIdView;
	private TextView startTimeView;
	private TextView endTimeView;
	private TextView statusView;
	private TextView approverView;
	private TextView reasonView;

	/**
	 * Status labels in server order, as shown in the popup.
	 */
	private ArrayList<String> statusLabels;
	/**
	 * Maps each status label to its value as a string. If two entries share a label, the later
	 * value wins, although both labels stay in the list.
	 */
	private HashMap<String, String> statusValues;

	private Map<String, String> attendanceData;
	private String attendanceId;
	private String appealStartTime;
	private String appealEndTime;
	/**
	 * Starts as "0", so the status check on save passes even if no status is picked; picking a
	 * status replaces it.
	 */
	private String statusCode = "0";
	private String reason;
	private String approverName;
	/**
	 * Stays null until the approver picker returns a contact, and save is refused while it is
	 * empty.
	 */
	private String approverId = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.attendance_appeal_activity);
		backButton = (ImageView) findViewById(R.id.attendance_appeal_activity_back_btn);
		saveButton = (TextView) findViewById(R.id.attendance_appeal_activity_save_tv);
		attendanceIdView = (TextView) findViewById(R.id.attendance_appeal_activity_attendance_id_tv);
		startTimeView = (TextView) findViewById(R.id.attendance_appeal_activity_appeal_start_work_time_tv);
		endTimeView = (TextView) findViewById(R.id.attendance_appeal_activity_appeal_end_work_time_tv);
		statusView = (TextView) findViewById(R.id.attendance_appeal_activity_appeal_status_tv);
		approverView = (TextView) findViewById(R.id.attendance_appeal_activity_appeal_approver_tv);
		reasonView = (TextView) findViewById(R.id.attendance_appeal_activity_appeal_reason_et);

		TextView attendanceDetailsTitle = (TextView) findViewById(R.id.attendance_appeal_activity_attendance_id_label);
		TextView appealTitle1 = (TextView) findViewById(R.id.attendance_appeal_activity_attendance_start_work_time_label);
		TextView appealTitle2 = (TextView) findViewById(R.id.attendance_appeal_activity_attendance_end_work_time_label);
		TextView appealTitle3 = (TextView) findViewById(R.id.attendance_appeal_activity_attendance_status_label);
		TextView appealTitle4 = (TextView) findViewById(R.id.attendance_appeal_activity_attendance_approver_label);
		TextView appealTitle5 = (TextView) findViewById(R.id.attendance_appeal_activity_attendance_reason_label);

		attendanceDetailsTitle.setText(LocaleStrings.getString("attendanceDetails"));
		appealTitle1.setText(LocaleStrings.getString("field.AttendanceAppeal.appealStartWorkTime"));
		appealTitle2.setText(LocaleStrings.getString("field.AttendanceAppeal.appealEndWorkTime"));
		appealTitle3.setText(LocaleStrings.getString("field.AttendanceAppeal.appealStatus"));
		appealTitle4.setText(LocaleStrings.getString("field.Approval.approverId"));
		appealTitle5.setText(LocaleStrings.getString("field.AttendanceAppeal.reason"));
		saveButton.setText(LocaleStrings.getString("save"));

		initPermissionLabels();

		// A prefetch with isLoadOnly false, so the popup is not opened while the screen loads.
		loadStatusOptions(false, null);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		startTimeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DatePickerUtils.showPicker(AttendanceAppealActivity.this, true, false,
						startTimeView);
			}
		});

		endTimeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DatePickerUtils.showPicker(AttendanceAppealActivity.this, true, false,
						endTimeView);
			}
		});

		statusView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				showStatusPicker(view);
			}
		});

		approverView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AttendanceAppealActivity.this,SelectApproverActivity.class);
				intent.putExtra("selectfromActivity", "ApprovalActivity");
				intent.putExtra("selectParam", "ApprovalSelect");
				// 1018 is the request code matched in onActivityResult.
				startActivityForResult(intent, 1018);
			}
		});

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Values are read from the views at click time; the fields are not updated while
				// the user edits.
				appealStartTime = startTimeView.getText().toString();
				appealEndTime = endTimeView.getText().toString();
				reason = reasonView.getText().toString();

				// Checks run in the order start time, end time, status, approver, reason. The
				// first one that fails shows a toast and nothing is sent; only when all pass is
				// the request made.
				if (StringUtils.isEmpty(appealStartTime)) {
					ToastUtils.showToast(AttendanceAppealActivity.this, LocaleStrings
							.getFormatted(
									"pleaseInput",
									"field.AttendanceAppeal.appealStartWorkTime"));
				} else if(StringUtils.isEmpty(appealEndTime)){
					ToastUtils.showToast(AttendanceAppealActivity.this, LocaleStrings
							.getFormatted(
									"pleaseInput",
									"field.AttendanceAppeal.appealEndWorkTime"));
				} else if (StringUtils.isEmpty(statusCode)) {
					ToastUtils.showToast(AttendanceAppealActivity.this, LocaleStrings
							.getFormatted(
									"pleaseInput",
									"field.AttendanceAppeal.appealStatus"));
				} else if (StringUtils.isEmpty(approverId)) {
					ToastUtils.showToast(AttendanceAppealActivity.this,
							LocaleStrings.getString("noApprover"));
				} else if(StringUtils.isEmpty(reason)){
					ToastUtils.showToast(AttendanceAppealActivity.this,
							LocaleStrings.getString("noReason"));
				} else {
					clearActivityRef();
				}
			}
		});
	}


    private void showStatusPicker (View v){
        // If options are loaded, the popup opens with the current text as the selection. Otherwise
        // they are fetched with isLoadOnly true, and the picker opens once the reply has at least
        // one entry.
        if(statusLabels != null && statusLabels.size() > 0){
            String currentStatus = statusView.getText().toString();
            QuickActionPopup.show(v.getContext(), v, statusLabels, LocaleStrings.getString("attendanceStatus"), currentStatus, new com.popup.menu.listener.ItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position,
                              long id) {
                    statusView.setText(statusLabels.get(position));
                    // The code comes from the label lookup. For example, a picked entry with value
                    // 2 stores "2", because values were saved as "" + getValue().
                    statusCode = statusValues.get(statusLabels.get(position));
                }
            });
        }else{
            loadStatusOptions(true, v);
        }
    }

    private void loadStatusOptions(final boolean isLoadOnly, final View v) {
        RequestParams params = new RequestParams();
        params.put("entity", "Attendance");
        params.put("fields", "status");
        HttpUtils.request("mobileApp/getPickListEntry", params, new JsonResponseHandler() {
            @Override
            public void onSuccess(String result) {
                LogUtils.d("saveAttendanceAppeal", result);
                if (!JsonUtils.isValid(result)) {
                    ToastUtils.showToast(AttendanceAppealActivity.this,
                            LocaleStrings.getString("requestDataFailed"));
                } else if (JsonUtils.hasError(result)) {
                    ToastUtils.showToast(AttendanceAppealActivity.this,
                            JsonUtils.getString(result, "error"));
                } else {
                    Map<String, List<PickListEntry>> fieldsMap = JsonUtils
                            .fromJson(result,
                                    new TypeToken<Map<String, List<PickListEntry>>>() {
                                    });
                    List<PickListEntry> status = fieldsMap.get("status");

                    statusLabels = new ArrayList<String>();
                    statusValues = new HashMap<String, String>();
                    Iterator<PickListEntry> statusIt = status.iterator();
                    while (statusIt.hasNext()) {
                        PickListEntry vo = statusIt.next();
                        statusLabels.add(vo.getLabel());
                        statusValues.put(vo.getLabel(), "" + vo.getValue());
                    }
                    // The picker reopens only for a click-triggered load with entries. An empty
                    // list shows nothing, and the next click fetches again.
                    if(isLoadOnly && statusLabels.size() > 0){
                        showStatusPicker(v);
                    }
                }
            }
        });
    }

	private void clearActivityRef() {
		RequestParams params = new RequestParams();
		// Comes from the intent data and stays null when the screen got no record.
		params.put("attendanceId", attendanceId);
		params.put("reason", reason);
		params.put("approver", approverId);
		params.put("appealStartWorkTime", appealStartTime);
		params.put("appealEndWorkTime", appealEndTime);
		params.put("appealStatus", statusCode);

		HttpUtils.request("attendanceAppeal/saveAttendanceAppeal", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String result) {
				LogUtils.d("saveAttendanceAppeal", result);
				if (!JsonUtils.isValid(result)) {
					ToastUtils.showToast(AttendanceAppealActivity.this, LocaleStrings.getString("requestDataFailed"));
				} else {

					if (JsonUtils.hasError(result)) {
						ToastUtils.showToast(AttendanceAppealActivity.this,
								JsonUtils.getString(result, "error"));
					} else {
						// A "success" reply shows its message and closes the screen. A
						// "repeatAppeal" reply shows its message and keeps the screen open. Any
						// other reply shows nothing.
						if (JsonUtils.hasKey(result,
								"success")) {
							ToastUtils.showToast(AttendanceAppealActivity.this,
									JsonUtils.getString(result, "success"));
							finish();
						} else if (JsonUtils.hasKey(result,
								"repeatAppeal")) {
							ToastUtils.showToast(AttendanceAppealActivity.this,
									JsonUtils.getString(result, "repeatAppeal"));
						}
					}
				}
			}
		});
	}

	@SuppressWarnings("unchecked")
	private void initPermissionLabels() {
		// The extra is read as a Serializable and cast to a string map without a check.
		attendanceData = (Map<String, String>) getIntent().getSerializableExtra(
				"attendanceDataMap");
		if (attendanceData != null) {
			String startWorkTime = attendanceData.get("startWorkTime");
			String endWorkTime = attendanceData.get("endWorkTime");
			String status = attendanceData.get("status");
			attendanceId = attendanceData.get("attendanceId");
			String attendanceTitle = formatAttendanceTitle(startWorkTime,
					endWorkTime, status);
			attendanceIdView.setText(attendanceTitle);
		}
	}

	/**
	 * Builds "date start ~ end（status）" from times at least 16 characters long. Characters 0 to 9
	 * give the date, 11 to 15 give HH:mm, and index 10 (a space or "T") is skipped. For example,
	 * start "yyyy-MM-dd 08:30:00", end "yyyy-MM-dd 17:45:00" and status "Late" give "yyyy-MM-dd
	 * 08:30 ~ 17:45（Late）".
	 */
	private String formatAttendanceTitle(String startWorkTime,
			String endWorkTime, String status) {

		String startDate = "";
		// A missing time is shown as a single space, so the separators stay in place.
		String startTime = " ";
		if (!StringUtils.isEmpty(startWorkTime)) {
			startDate = startWorkTime.substring(0, 10);
			startTime = startWorkTime.substring(11, 16);
		}

		// the end time's date, when present, is the one shown
		String endTime = " ";
		if (!StringUtils.isEmpty(endWorkTime)) {
			startDate = endWorkTime.substring(0, 10);
			endTime = endWorkTime.substring(11, 16);
		}

		return startDate + " " + startTime + " ~ " + endTime + "（" + status
				+ "）";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1018:
			// Only RESULT_OK is handled; a cancelled pick keeps the earlier approver.
			if (resultCode == RESULT_OK) {
				handleApproverResult(data);
			}
			break;
		default:
			break;
		}
	}

	private void handleApproverResult(final Intent data) {
		Gson gs = new Gson();
		// The "list" extra holds a JSON array of contacts.
		String jsResult = data.getStringExtra("list");
		java.lang.reflect.Type type = new TypeToken<List<ContactBean>>() {
		}.getType();
		List<ContactBean> approversList = gs.fromJson(jsResult, type);
		// If several contacts come back, the last one becomes the approver. An empty list leaves
		// the earlier choice in place.
		for (ContactBean approverLabels : approversList) {
			approverId = approverLabels.getUserId();
			approverName = approverLabels.getDisplayName();
		}
		approverView.setText(approverName);
	}


}
