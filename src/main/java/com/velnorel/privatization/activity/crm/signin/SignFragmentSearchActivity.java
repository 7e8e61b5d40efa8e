/*
 * Builds the attendance query form and starts the result screen with what the user chose. It binds
 * the views, fills the person field with the logged-in account and the date fields with the first
 * day of the current month and today, and asks the server which viewing privileges the user holds.
 * The privilege reply decides whether the person field can be tapped to pick someone else through
 * SelectApproverActivity, whose JSON result is handled in onActivityResult. Search sends a user
 * id, the start date text, the stored endDate and the abnormal-only flag to
 * SignFragmentSearchResultActivity.
 */
package com.velnorel.privatization.activity.crm.signin;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.activity.crm.approval.SelectApproverActivity;
import com.velnorel.privatization.model.crm.account.ContactBean;
import com.velnorel.privatization.model.privilege.Privileges;
import com.velnorel.privatization.utils.DatePickerUtils;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * 签到管理-查询 Activity
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class SignFragmentSearchActivity extends BaseActivity {
    // 头部返回按钮
    private ImageView backBtn;

    // 选择用户名称：查看权限
    private LinearLayout personView;
    // Shows the selected person's name; the privilege reply enables it only when 60902 is granted,
    // and in that mode an empty text blocks the search.
    private TextView personTxt;

    // 开始时间
    private TextView startTimeTxt;
    // 截止时间
    private TextView endTimeTxt;

    // 异常考勤查询
    private LinearLayout unnormalSearchView;
    // Checkbox-style icon that setIcon redraws each time unnormalSearch is toggled.
    private ImageView unnormalSearchImg;

    // 查询按钮
    private Button searchBtn;

    // 提示图标
    private IconDrawable iconDrawable;

    // 名称Id
    private String userId;
    // Both start as the logged-in user and are replaced by the last contact in the picker's result
    // list.
    private String userName;
    // 异常考勤查询默认false,查询全部
    private boolean unnormalSearch = false;

    // 当月第一天
    private String firstDayOfMonth;
    // 查询截止日期
    private String endDate;
    // 当日
    private String todayDate;

    // 查看权限 ：60901-查看所有数据
    private boolean canViewAll = false;
    // 查看权限 ：60902-选择人进行查看
    private boolean canSelectPerson = false;
    // 查看权限 ：60904-查看所属部门数据
    private boolean canViewOthers = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_search_activity);

        // Binds every view field; each later step in onCreate and every listener dereferences
        // these, so it must come first.
        clear();

        // Starts the abnormal-only box as an empty square, matching the initial false of
        // unnormalSearch.
        setIcon(unnormalSearchImg, Iconify.IconValue.fa_square_o,
                R.color.third_dark_gray, 24, 122);

        // 检查查看权限
        checkPrivileges();

        // 提示信息日期默认本月第一天
        initPermissionLabels();

        // Runs after initPermissionLabels so firstDayOfMonth and todayDate are already built when
        // copied into the date fields; the privilege reply is asynchronous, so its enabling of the
        // person field may arrive after this.
        clearActivityRef();

        // ==========返回===================================================
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // ==========按人查看 =============================================
        personTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SignFragmentSearchActivity.this,
                        SelectApproverActivity.class);
                intent.putExtra("selectfromActivity", "ApprovalActivity");
                intent.putExtra("selectParam", "SignSelect");
                // Request code 1018 is the one onActivityResult checks before parsing the picked
                // contact list.
                startActivityForResult(intent, 1018);
            }
        });
        // ==========开始时间 ===============================================
        startTimeTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerUtils.showDatePicker(v.getContext(),
                        false,
                        new DatePickerUtils.DatePickListener() {
                            @Override
                            public void onDatePicked(String date) {
                                // Only the view text changes; search later reads the start date
                                // straight from this view.
                                startTimeTxt.setText(date);
                            }
                        });
            }
        });
        // ==========结束时间 =================================================
        endTimeTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerUtils.showDatePicker(v.getContext(),
                        false,
                        new DatePickerUtils.DatePickListener() {
                            @Override
                            public void onDatePicked(String date) {
                                // The picked end date is stored in endDate as well as shown,
                                // because search sends endDate rather than the view text.
                                endDate = date;
                                endTimeTxt.setText(date);
                            }
                        });
            }
        });
        // ==========异常考勤查询 ============================================
        unnormalSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the flag and swaps the icon between an empty and a checked square, so the
                // box always matches unnormalSearch.
                if (unnormalSearch) {
                    unnormalSearch = false;
                    setIcon(unnormalSearchImg, Iconify.IconValue.fa_square_o,
                            R.color.third_dark_gray, 24, 122);

                } else {
                    unnormalSearch = true;
                    setIcon(unnormalSearchImg, Iconify.IconValue.fa_check_square_o,
                            R.color.third_dark_gray, 24, 122);

                }
            }
        });
        // ==========查询 ==================================================
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the select-person privilege the search uses the picked userId and needs a
                // non-empty name; without it the query always targets the logged-in user's own id,
                // whatever the person field shows.
                if (canSelectPerson) {
                    if (personTxt.getText().toString() == null
                            || "".equals(personTxt.getText().toString())) {
                        Toast.makeText(SignFragmentSearchActivity.this,
                                LocaleStrings.getString("pleaseSelectThePersonToInquire"),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(SignFragmentSearchActivity.this,
                                SignFragmentSearchResultActivity.class);
                        // userId is still the logged-in id unless the picker returned a contact.
                        intent.putExtra("searchId", userId);
                        intent.putExtra("searchStartDate", startTimeTxt.getText()
                                .toString());
                        // endDate is the picker value if one was chosen, otherwise the value built
                        // in initPermissionLabels.
                        intent.putExtra("searchEndDate", endDate);
                        intent.putExtra("unnormalSearch", unnormalSearch);
                        startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent();
                    intent.setClass(SignFragmentSearchActivity.this,
                            SignFragmentSearchResultActivity.class);
                    intent.putExtra("searchId", WiseApplication.getUserId());
                    intent.putExtra("searchStartDate", startTimeTxt.getText()
                            .toString());
                    intent.putExtra("searchEndDate", endDate);
                    intent.putExtra("unnormalSearch", unnormalSearch);
                    startActivity(intent);
                }
            }
        });

    }

    private void clear() {
        // Only looks up and stores the views of sign_search_activity; no state is reset here.
        backBtn = (ImageView) findViewById(R.id.sign_search_activity_back_btn);
        // 选择用户名称：查看权限
        personTxt = (TextView) findViewById(R.id.sign_search_activity_person_txt);
        // 开始时间
        startTimeTxt = (TextView) findViewById(R.id.sign_search_activity_star_time);
        // 截止时间
        endTimeTxt = (TextView) findViewById(R.id.sign_search_activity_end_time);
        // 选择人：查看权限
        personView = (LinearLayout) findViewById(R.id.sign_search_activity_person_view);
        // 异常考勤查询
        unnormalSearchView = (LinearLayout) findViewById(R.id.sign_search_activity_unnormal_search_view);
        unnormalSearchImg = (ImageView) findViewById(R.id.sign_search_activity_unnormal_search_img);
        // 查询按钮
        searchBtn = (Button) findViewById(R.id.sign_search_activity_search_btn);
    }

    // Seeds the form with the logged-in user as the selected person and the month-to-date range as
    // the default dates.
    private void clearActivityRef() {
        userId = WiseApplication.getUserId();
        userName = WiseApplication.getUserAccount();
        personTxt.setText(userName);

        startTimeTxt.setText(firstDayOfMonth);
        endTimeTxt.setText(todayDate);

    }

    /**
     * 提示信息日期默认本月第一天
     */
    private void initPermissionLabels() {
        // 当月第一天
        Calendar calendar = Calendar.getInstance();
        String month = "";
        // Calendar.MONTH is zero-based, so values below 9 (January to September) get a leading
        // zero after adding one: MONTH 2 gives "03", MONTH 10 gives "11".
        if (calendar.get(Calendar.MONTH) < 9) {
            month = "0" + (calendar.get(Calendar.MONTH) + 1);
        } else {
            month = (calendar.get(Calendar.MONTH) + 1) + "";
        }
        String today = "";
        // Pads the day to two digits: day 7 gives "07", day 15 stays "15".
        if (calendar.get(Calendar.DAY_OF_MONTH) < 10) {
            today = "0" + calendar.get(Calendar.DAY_OF_MONTH);
        } else {
            today = calendar.get(Calendar.DAY_OF_MONTH) + "";
        }

        // For year Y, MONTH 2 and day 7 this yields Y-03-01, and todayDate below yields Y-03-07.
        firstDayOfMonth = calendar.get(Calendar.YEAR) + "-" + month + "-"
                + "01";

        todayDate = calendar.get(Calendar.YEAR) + "-" + month + "-" + today;

        endDate = calendar.get(Calendar.YEAR) + "-" + month + "-" + today + "1";
    }

    /**
     * Set up icon
     *
     * @param imageView
     * @param icon
     * @param color
     * @param sizeDp
     * @param alpha
     */
    private void setIcon(ImageView imageView, Iconify.IconValue icon, int color,
                          int sizeDp, int alpha) {
        // Creates a new IconDrawable on every call and keeps it in iconDrawable; colorRes takes a
        // color resource id and sizeDp a size in dp.
        iconDrawable = new IconDrawable(this, icon);
        iconDrawable.colorRes(color).sizeDp(sizeDp).setAlpha(alpha);
        imageView.setImageDrawable(iconDrawable);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 负责人选择
        if (requestCode == 1018 && resultCode == RESULT_OK) {
            // Only a successful return from request 1018 is handled; a cancelled pick leaves the
            // current person unchanged.
            handleSelectResult(data);
        }

    }

    /**
     * 处理选择的负责人结果
     *
     * @param data
     */
    private void handleSelectResult(Intent data) {
        // The picker returns its selection as a JSON array of contacts under the "list" extra,
        // parsed here with a Gson TypeToken.
        String jsonData = data.getStringExtra("list");
        List<ContactBean> list = new Gson().fromJson(jsonData,
                new TypeToken<List<ContactBean>>() {
                }.getType());
        userName = new String();
        // If several contacts come back, the loop keeps the last one's id and name; on an empty
        // list userName stays empty while userId keeps its previous value, so a select-person
        // search then stops at the toast.
        for (ContactBean item : list) {
            userId = item.getUserId();
            userName = item.getDisplayName();
        }

        personTxt.setText(userName);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press finishes directly; repeated key events fall through to the default
        // handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 向服务端请求数据，检查查看权限
     */
    private void checkPrivileges() {
        // Sends the three attendance privilege codes to the server as a JSON list under pCodeList.
        List<Integer> list = new ArrayList<Integer>();
        list.add(Privileges.CREATE_ATTENDANCE.getCode());//添加
        list.add(Privileges.READ_ATTENDANCE.getCode());//查看
        list.add(Privileges.DELETE_ATTENDANCE.getCode());//删除
        RequestParams params = new RequestParams();
        params.put("pCodeList", JsonUtils.toJson(list));
        HttpUtils.sendRequest("mobileApp/checkPrivileges",
                params,
                new JsonResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        LogUtils.d("AsyncHttpClient", response);
                        // On an error reply the message is toasted and the person field disabled;
                        // canSelectPerson stays false, so search falls back to the logged-in
                        // user's id.
                        if (JsonUtils.isErrorResponse(response)) {
                            ToastUtils.showToast(SignFragmentSearchActivity.this,
                                    JsonUtils.getErrorMessage(response,
                                            ""));
                            personTxt.setEnabled(false);
                        } else {
                            // Reads the reply as a map from privilege code to granted flag.
                            Map<Integer, Boolean> permissionItems = JsonUtils
                                    .fromJson(response,
                                            new TypeToken<Map<Integer, Boolean>>() {
                                            });
                            if (null != permissionItems) {
                                canViewAll = permissionItems.get(60901);
                                canSelectPerson = permissionItems.get(60902);
                                canViewOthers = permissionItems.get(60904);
                            }

                            // The person field is clickable only with 60902; the search button
                            // checks the same flag to decide whose id to send.
                            if (canSelectPerson) {
                                personTxt.setEnabled(true);
                            } else {
                                personTxt.setEnabled(false);
                            }
                        }
                    }
                });
    }

}
