/*
 * Shows a floating caller-information window over the phone screen during calls and, when a call
 * ends, opens forms that record the call in the CRM. When a call starts, checkAndQueryNumber sends
 * the number to the server. The response fills static fields with the matched contact or account
 * for that call direction. Depending on the stored popup settings, it then builds the overlay
 * through createFloatWindow and fillFloatWindow. The call-end callbacks hide the overlay and then
 * either open an event form for a matched number or, for an unmatched incoming one, add a second
 * overlay offering to create a new account. All window, layout and call state lives in static
 * fields, so the static hide, restore and handleActivityPause methods can reach it from outside
 * any receiver instance.
 */
package com.velnorel.privatization.activity.crm.phone;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.crm.account.AccountHomePageActivity;
import com.velnorel.privatization.activity.crm.event.EndingCallByMismatchPhoneActivity;
import com.velnorel.privatization.activity.crm.event.EventActivity;
import com.velnorel.privatization.model.DynamicListViewJsonEntity;
import com.velnorel.privatization.setting.FlipScreenSettingActivity;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.DensityUtils;
import com.velnorel.privatization.utils.JsonUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class VelnoRelCallReceiver extends NewPhoneCallReceiver {

    /**
     * Both overlay views stay referenced after removal from the window manager. That lets
     * restoreFloatWindow re-add the same float view, and lets the hide methods use getParent to
     * tell whether a view is still attached.
     */
    private static RelativeLayout floatWindowView = null;
    private static RelativeLayout endCallWindowView = null;

    /**
     * The window manager and float-window params are shared by creation, dragging, hiding and
     * restoring. The params keep the dragged y, so a restored window reappears where it was left.
     */
    private static WindowManager windowManager = null;
    private static WindowManager.LayoutParams layoutParams = null;

    /**
     * These are views of the current float window, used by the expand toggle. expanded tracks
     * whether the events list is showing and keeps its value from one window to the next.
     */
    private static ScrollView eventsScrollView;
    private static ImageView expandImg;
    private static boolean expanded = true;

    // 当前是否是拨打电话
    private static boolean outgoingCall = false;
    // 当前是否是接听电话
    private static boolean incomingCall = false;
    // 当去CRM界面切回桌面后保持窗口不隐藏
    private static boolean keepWindowOnBack = false;
    // 来电客户信息
    private static String incomingAccountId = null;
    private static String incomingAccountName = null;
    private static String incomingContactId = null;
    private static String incomingContactName = null;
    // 去电客户信息
    private static String outgoingAccountId = null;
    private static String outgoingAccountName = null;
    private static String outgoingContactId = null;
    private static String outgoingContactName = null;

    /**
     * Pager of the current float window, assigned in fillFloatWindow each time a window is filled.
     */
    private static ViewPager eventsViewPager;

    /**
     * 开始外呼电话
     */
    @Override
    protected void onOutgoingCallStarted(Context ctx, String number, Date start) {
        // Clearing the outgoing match before the lookup means that, if the query fails, finds
        // nothing or has not answered yet, onOutgoingCallEnded sees null ids and creates no event.
        // incomingCall false with outgoingCall true marks an outgoing call in progress.
        LogUtils.d("onOutgoingCallStarted", number + ", " + start);

        // 赋值状态变量,主要记录拨打状态
        incomingCall = false;
        outgoingCall = true;

        outgoingAccountId = null;
        outgoingAccountName = null;
        outgoingContactId = null;
        outgoingContactName = null;

        if (number != null) {
            checkAndQueryNumber(ctx, number, false);
        }
    }

    /**
     * 来电开始
     */
    @Override
    protected void onIncomingCallStarted(Context ctx, String number, Date start) {
        // Null incoming ids are left null when the lookup finds nothing or has not answered by the
        // time the call ends, and that sends onIncomingCallEnded down the new-number path.
        LogUtils.d("onIncomingCallStarted", number + ", " + start);

        // 赋值状态变量,主要记录接听状态
        outgoingCall = false;
        incomingCall = true;

        incomingAccountId = null;
        incomingAccountName = null;
        incomingContactId = null;
        incomingContactName = null;

        if (number != null) {
            checkAndQueryNumber(ctx, number, true);
        }

    }

    /**
     * The server is queried when at least one of the four settings is not 'false', ignoring case.
     * getPopupSetting returns an empty string until settings are saved, so with nothing saved
     * every feature counts as on and the query runs. With no network only a toast is shown, and
     * the match fields stay null.
     */
    private void checkAndQueryNumber(Context ctx, String number, boolean isIncoming) {
        // 如果设置中所有来电弹屏功能都是false，就不进行以下的查询以及加载等动作
        if (!"false".equalsIgnoreCase(getPopupSetting(ctx, "popupOnOldAccount"))
                || !"false".equalsIgnoreCase(getPopupSetting(ctx, "popupOnNewNumber"))
                || !"false".equalsIgnoreCase(getPopupSetting(ctx, "createOldAccountCallEvent"))
                || !"false".equalsIgnoreCase(getPopupSetting(ctx, "createNewAccountAndEvent"))) {

            if (!isNetworkConnected(ctx)) {
                // 网络未连接，提示错误信息
                ToastUtils.showToast(ctx, ctx.getString(R.string.app_info_of_network_isnot_connected_hint));
            } else {
                // 网络连接正常请求后台获取信息
                queryIncomingNumber(ctx, number, isIncoming);
            }
        }
    }

    /**
     * Asks for the contact, account and activity records of the number, naming the wanted fields
     * of each as one string joined by '@@@'. The handler runs when the response arrives, so the
     * match fields and overlay are filled some time after the call started.
     */
    private void queryIncomingNumber(final Context context, final String number, final boolean isIncoming) {
        RequestParams params = new RequestParams();
        params.put("incomingNumber", number);
        params.put("contactFieldNames", "contactId@@@contactName@@@accountId@@@jobTitle");
        params.put("accountFieldNames", "accountId@@@accountName");
        params.put("activityFieldNames",
                "activityId@@@accountId@@@content@@@createdOn@@@modifiedOn@@@beginTime@@@endTime@@@finished@@@systemTypeCode@@@owningUser");

        HttpUtils.sendRequest("mobileApp/queryIncomingNumber", params, new JsonResponseHandler() {
            // Decodes the raw body with the handler's charset and passes it to onSuccess(String)
            // unless it both reports an error and contains needRelogin. A decoding failure is only
            // logged, so no window appears.
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
                try {
                    String result = responseBytes == null ? null : new String(responseBytes, getCharset());
                    if (!JsonUtils.hasError(result) || !JsonUtils.contains(result, "needRelogin")) {
                        onSuccess(result);
                    }

                } catch (UnsupportedEncodingException e) {
                    LogUtils.d("WiseAsyncHttpResponseHandler UnsupportedEncodingException", e.toString());
                }
            }

            @Override
            public void onSuccess(String content) {
                // Parses the body as a map keyed by contactDlvjEntity, accountDlvjEntity and
                // activityDlvjEntity. Only the first data row of a matched contact or account is
                // read, and a contact match takes precedence over an account match.
                if (!JsonUtils.hasError(content) && JsonUtils.isValidJson(content)) {
                    Map<String, DynamicListViewJsonEntity> map = JsonUtils.fromJson(content, new TypeToken<Map<String, DynamicListViewJsonEntity>>() {
                    });

                    DynamicListViewJsonEntity contactDlvjEntity = map.get("contactDlvjEntity");
                    DynamicListViewJsonEntity accountDlvjEntity = map.get("accountDlvjEntity");

                    String contactId = null;
                    String accountId = null;
                    if (contactDlvjEntity != null) {
                        // In a contact row the account's id is read from accountId-value, while
                        // the accountId key holds the account's display name; that is why the
                        // account name fields are filled from accountId.
                        Map<String, String> dlData = contactDlvjEntity.getData().get(0);

                        contactId = dlData.get("contactId");
                        accountId = dlData.get("accountId-value");

                        if (isIncoming) {
                            // 来电
                            incomingContactId = dlData.get("contactId");
                            incomingContactName = dlData.get("contactName");
                            incomingAccountId = dlData.get("accountId-value");
                            incomingAccountName = dlData.get("accountId");

                        } else {
                            // 去电
                            outgoingContactId = dlData.get("contactId");
                            outgoingContactName = dlData.get("contactName");
                            outgoingAccountId = dlData.get("accountId-value");
                            outgoingAccountName = dlData.get("accountId");
                        }
                    } else if (accountDlvjEntity != null) {
                        // An account row has its own accountId and accountName keys. No contact is
                        // known here, so the contact fields stay null from the call-start reset.
                        Map<String, String> dlData = accountDlvjEntity.getData().get(0);
                        accountId = dlData.get("accountId");

                        if (isIncoming) {
                            // 来电
                            incomingAccountId = dlData.get("accountId");
                            incomingAccountName = dlData.get("accountName");
                        } else {
                            // 去电
                            outgoingAccountId = dlData.get("accountId");
                            outgoingAccountName = dlData.get("accountName");
                        }
                    }

                    // Neither a contact nor an account matched. Only incoming calls get the
                    // new-number window, and only if popupOnNewNumber is not 'false'; an unmatched
                    // outgoing call shows nothing.
                    if (contactId == null && accountId == null) {
                        // 如果来电且设置打开新号码弹屏则弹窗（去电没有对应设置无需判断）
                        if (!"false".equalsIgnoreCase(getPopupSetting(context, "popupOnNewNumber"))) {
                            if (isIncoming) {
                                // replaceFirst takes a regex, hence the escaped plus. Only the
                                // first occurrence of '+86' is dropped, so '+861234' displays as
                                // '1234', and a number without it is left as is.
                                String displayNumber = number.replaceFirst("\\+86", "");

                                // 判断当前活动的app窗口，如果在前端保持窗口不销毁
                                if (isAppOnTop(context)) {
                                    // Makes the next handleActivityPause skip moving the app task
                                    // to the back, for that one pause only.
                                    keepWindowOnBack = true;
                                }

                                // A new view is inflated on each call. Any earlier float view is
                                // removed in createFloatWindow before the static field is replaced.
                                createFloatWindow(context);
                                fillFloatWindow(context, floatWindowView, displayNumber, map);
                            }
                        }

                    } else {
                        // 如果有获取到相关记录且设置打开老客户弹屏则弹窗
                        // 目前的状态是只要设置为老号码弹屏，不管是来电还是去电都弹屏
                        if (!"false".equalsIgnoreCase(getPopupSetting(context, "popupOnOldAccount"))) {
                            // 判断当前活动的app窗口，如果在前端保持窗口不销毁
                            if (isAppOnTop(context) && isIncoming) {
                                // Unlike the new-number branch, the window is kept on back only
                                // for incoming calls, while the window itself is shown for
                                // outgoing calls too.
                                keepWindowOnBack = true;
                            }

                            createFloatWindow(context);
                            // Here the number is shown unmodified, including any '+86' prefix.
                            fillFloatWindow(context, floatWindowView, number, map);
                        }
                    }
                }
            }
        });
    }

    /**
     * Fills the header from the same first row the lookup used, with fixed placeholder text for
     * whatever is unknown. The events pager gets the activity rows, or a single unfinished
     * placeholder row when there are none, so the pager is never empty.
     */
    private void fillFloatWindow(Context context, View floatWindowView, String incomingNumber, Map<String, DynamicListViewJsonEntity> entityMap) {
        DynamicListViewJsonEntity contactDlvjEntity = entityMap.get("contactDlvjEntity");
        DynamicListViewJsonEntity accountDlvjEntity = entityMap.get("accountDlvjEntity");
        DynamicListViewJsonEntity activityDlvjEntity = entityMap.get("activityDlvjEntity");

        TextView contactName = (TextView) floatWindowView.findViewById(R.id.fcw_contact_name_tv);
        TextView contactJobTitle = (TextView) floatWindowView.findViewById(R.id.fcw_contact_title_tv);
        TextView accountName = (TextView) floatWindowView.findViewById(R.id.fcw_account_name_tv);
        TextView phoneNumber = (TextView) floatWindowView.findViewById(R.id.fcw_phone_number_tv);

        phoneNumber.setText(incomingNumber);

        if (contactDlvjEntity != null) {
            Map<String, String> row = contactDlvjEntity.getData().get(0);
            contactName.setText(row.get("contactName") == null ? "" : row.get("contactName"));
            contactJobTitle.setText(row.get("jobTitle") == null ? "" : row.get("jobTitle"));
            if (row.get("accountId") != null && !"".equals(row.get("accountId"))) {
                accountName.setText(row.get("accountId"));
            } else {
                accountName.setText("未知客户名称");
            }
        } else if (accountDlvjEntity != null) {
            Map<String, String> row = accountDlvjEntity.getData().get(0);
            contactName.setText("未知联系人");
            contactJobTitle.setText("");
            if (row.get("accountName") != null && !"".equals(row.get("accountName"))) {
                accountName.setText(row.get("accountName"));
            } else {
                accountName.setText("未知客户名称");
            }
        } else {
            contactName.setText("未知联系人");
            contactJobTitle.setText("");
            accountName.setText("未知客户名称");
        }

        List<Map<String, String>> data = new ArrayList<Map<String, String>>();
        if (activityDlvjEntity != null) {
            data = activityDlvjEntity.getData();
        }
        // This check also covers a response without an activity entity, since data then stays the
        // new empty list.
        if (data.size() <= 0) {
            data = new ArrayList<Map<String, String>>();
            Map<String, String> row = new HashMap<String, String>();
            row.put("systemTypeCode", null);
            row.put("finished", "0");
            row.put("createdOn", null);
            row.put("content", "没有相关跟进记录...");
            data.add(row);
        }

        // The pager is looked up on the static floatWindowView rather than the parameter; both
        // callers pass that same static view, so the two agree.
        eventsViewPager = (ViewPager) VelnoRelCallReceiver.floatWindowView.findViewById(R.id.fcw_events_viewPager);

        EventPagerAdapter eventPagerAdapter = new EventPagerAdapter(context, data, eventsViewPager);

        eventsViewPager.setAdapter(eventPagerAdapter);
    }

    /**
     * Builds a new overlay window and its click handlers. The type is TYPE_APPLICATION_OVERLAY
     * from Android O on and TYPE_SYSTEM_ERROR before that, both needing the draw-over-other-apps
     * permission. FLAG_NOT_FOCUSABLE leaves key input with the call screen.
     */
    private void createFloatWindow(final Context context) {
        // Any earlier float window is removed first, so at most one is attached.
        hideFloatWindow();

        // New params are built each time, so a later restore uses the params of the most recently
        // created window.
        layoutParams = new WindowManager.LayoutParams();
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;

        // The window spans the screen width minus 12dp on each side. On a 1080px-wide screen at
        // density 3, x is 36px and width is 1080 - 72 = 1008px. The y comes from the saved
        // position in dp, converted back to px.
        layoutParams.x = DensityUtils.dip2px(context, 12.0F);
        layoutParams.y = DensityUtils.dip2px(context, getSavedYPos(context).intValue());
        layoutParams.width = DensityUtils.getScreenWidth(context) - DensityUtils.dip2px(context, 24.0F);
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        // Inflated without a parent because addView makes the window manager its parent. After
        // that, getParent is what the hide and restore methods use to tell whether it is attached.
        floatWindowView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.float_call_window_layout, null);

        windowManager.addView(floatWindowView, layoutParams);

        setDragListener(context, floatWindowView);

        ImageView closeImg = (ImageView) floatWindowView.findViewById(R.id.fcw_close_img);
        closeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideFloatWindow();
            }
        });

        // A new window always starts with the events list visible, whatever the expanded flag
        // holds.
        eventsScrollView = (ScrollView) floatWindowView.findViewById(R.id.fcw_events_scrollview);
        eventsScrollView.setVisibility(View.VISIBLE);
        expandImg = (ImageView) floatWindowView.findViewById(R.id.fcw_expand_img);
        expandImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expanded) {
                    eventsScrollView.setVisibility(View.GONE);
                    expandImg.setImageResource(R.drawable.ic_expand_more_white_24dp);
                    expanded = false;
                } else {
                    eventsScrollView.setVisibility(View.VISIBLE);
                    expandImg.setImageResource(R.drawable.ic_expand_less_white_24dp);
                    expanded = true;
                }
            }
        });

        RelativeLayout openAccountDetailBtn = (RelativeLayout) floatWindowView.findViewById(R.id.fcw_openAccountDetail_btn);
        RelativeLayout openIncomingCallSettingBtn = (RelativeLayout) floatWindowView.findViewById(R.id.fcw_openIncomingCallSetting_btn);

        openAccountDetailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // During an outgoing call the outgoing account is used, otherwise the incoming one.
                boolean outgoing = outgoingCall && !incomingCall;
                String accountId = outgoing ? outgoingAccountId : incomingAccountId;
                String accountName = outgoing ? outgoingAccountName : incomingAccountName;
                // With no matched account, a toast is shown and the window stays. Otherwise the
                // window is hidden before the account page opens. FLAG_ACTIVITY_NEW_TASK is
                // required when starting an activity from a context that is not an activity.
                if (accountId == null) {
                    ToastUtils.showToast(context, "根据号码未查找到匹配客户");
                } else {
                    hideFloatWindow();
                    Intent intent = new Intent(context, AccountHomePageActivity.class);
                    intent.putExtra("accountId", accountId);
                    intent.putExtra("accountName", accountName);
                    intent.putExtra("onBackKeyDownFlag", "hideAppWindow");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        });

        openIncomingCallSettingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideFloatWindow();
                Intent intent = new Intent(context, FlipScreenSettingActivity.class);
                intent.putExtra("onBackKeyDownFlag", "hideAppWindow");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
    }

    /**
     * Drags the window vertically only. Each touch event sets the window top to the raw touch y
     * minus half the view height and 25dp, then saves the new y in dp for the next window.
     * Example: at density 3 with a 300px-tall view, the offset is 150 + 75 = 225px, so a touch at
     * raw y 1000 puts the window at y 775.
     */
    private void setDragListener(final Context context, final View view) {
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A detached view consumes the touch and is not moved, since updateViewLayout
                // needs an attached view.
                if (view.getParent() == null) {
                    Log.i("TAG", "---setFloatWindowOnTouchListener-------");
                    return true;
                }

                // These are the float window's statics, so the end-call window is also moved
                // through these params and its y saved the same way. Before any float window
                // exists, nothing moves.
                if (layoutParams != null && windowManager != null) {
                    LogUtils.d("onTouch", "" + (int) event.getY());

                    int otherOffset = view.getMeasuredHeight() / 2
                            + DensityUtils.dip2px(context, 25.0F);

                    layoutParams.y = (int) event.getRawY() - otherOffset;

                    windowManager.updateViewLayout(view, layoutParams);

                    saveYPos(context, DensityUtils.px2dip(context, layoutParams.y));
                }
                // Returning false lets the view's own touch handling run after the move.
                return false;
            }
        });
    }

    /**
     * 检测网络是否连接
     */
    private static boolean isNetworkConnected(Context context) {
        // Any failure while reading the connectivity state counts as not connected.
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onOutgoingCallEnded(Context context, String number, Date start, Date end) {
        // Setting incomingCall while outgoingCall is still true makes both flags true, which
        // handleActivityPause reads as an ended call, so it does not restore the overlay. A form
        // opens only when createOldAccountCallEvent is not 'false', the network is up and a
        // contact or account matched; the network toast appears even for an unmatched number.
        LogUtils.d("onOutgoingCallEnded", number + ", " + end);

        // 赋值状态变量,主要记录接听状态
        incomingCall = true;

        hideFloatWindow();

        if (number != null) {
            if ("false".equalsIgnoreCase(getPopupSetting(context, "createOldAccountCallEvent"))) {
                // 不关联则不做处理
            } else {
                // 网络未连接，提示错误信息
                if (!isNetworkConnected(context)) {
                    ToastUtils.showToast(context, context.getString(R.string.app_info_of_network_isnot_connected_hint));
                } else {
                    // 网络连接正常直接新建关联当前号码的表单，去电
                    if (outgoingAccountId != null || outgoingContactId != null) {
                        startOutgoingCallEvent(context, number, start, end);
                    }
                }
            }
        }
    }

    /**
     * Opens the event form prefilled from the incoming match fields, so it depends on the lookup
     * having filled them before the call ended.
     */
    private void startIncomingCallEvent(Context context, String number, Date start, Date end) {
        Intent addEventIntent = new Intent(context, EventActivity.class);

        // 将呼叫时间传递给表单
        addEventIntent.putExtra("beginTime", start);
        addEventIntent.putExtra("endTime", end);
        addEventIntent.putExtra("phoneNumber", number);
        addEventIntent.putExtra("contactName", incomingContactName);
        addEventIntent.putExtra("accountName", incomingAccountName);
        addEventIntent.putExtra("contactId", incomingContactId);
        addEventIntent.putExtra("accountId", incomingAccountId);
        addEventIntent.putExtra("finished", "1");    // 拨打完结
        addEventIntent.putExtra("systemTypeCode", 1); // 电话类型
        addEventIntent.putExtra("pageTransParam", "phoneDroupPage");

        addEventIntent.putExtra("onBackKeyDownFlag", "hideAppWindow");
        addEventIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(addEventIntent);
    }

    /**
     * Same form for an outgoing call, filled from the outgoing match fields, with the call times
     * under the extra keys 'starttime' and 'endtime' rather than 'beginTime' and 'endTime'.
     */
    private void startOutgoingCallEvent(Context context, String number, Date start, Date end) {
        Intent addEventIntent = new Intent(context, EventActivity.class);

        // 将呼叫时间传递给表单
        addEventIntent.putExtra("starttime", start);
        addEventIntent.putExtra("endtime", end);
        addEventIntent.putExtra("phoneNumber", number);
        addEventIntent.putExtra("contactName", outgoingContactName);
        addEventIntent.putExtra("accountName", outgoingAccountName);
        addEventIntent.putExtra("contactId", outgoingContactId);
        addEventIntent.putExtra("accountId", outgoingAccountId);
        addEventIntent.putExtra("finished", "1");    // 拨打完结
        addEventIntent.putExtra("systemTypeCode", 1); // 电话类型
        addEventIntent.putExtra("pageTransParam", "phoneDroupPage");

        addEventIntent.putExtra("onBackKeyDownFlag", "hideAppWindow");
        addEventIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(addEventIntent);
    }

    @Override
    protected void onIncomingCallEnded(Context context, String number, Date start, Date end) {
        // Setting outgoingCall alongside the incomingCall set at call start makes both flags true,
        // the ended state checked by handleActivityPause. With no match, the new-number prompt
        // appears when createNewAccountAndEvent is not 'false', with '+86' stripped as in the
        // float window. With a match, the event form opens when createOldAccountCallEvent is not
        // 'false'. No network check is made on this path.
        LogUtils.d("onIncomingCallEnded", number + ", " + end);

        // 赋值状态变量,主要记录拨打状态
        outgoingCall = true;

        // 接听完成同时先把弹窗关闭
        hideFloatWindow();

        if (number != null) {
            if (incomingAccountId == null && incomingContactId == null) {
                // 如果没有对应的客户则跳转到对应页面
                if (!"false".equalsIgnoreCase(getPopupSetting(context, "createNewAccountAndEvent"))) {
                    number = number.replaceFirst("\\+86", "");
                    showEndCallPrompt(context, number, start, end);
                }
            } else {
                // 如果有对应客户信息且设置允许，跳转到新建页面并关联至当前记录，来电
                if (!"false".equalsIgnoreCase(getPopupSetting(context, "createOldAccountCallEvent"))) {
                    startIncomingCallEvent(context, number, start, end);
                }
            }
        }
    }

    private void showEndCallPrompt(Context context, final String number, final Date start, final Date end) {
        createEndCallWindow(context, number, start, end);
    }

    /**
     * Builds the prompt shown after an unmatched incoming call, replacing any earlier one. Its
     * params are local and its y is (screen height - 25dp - 140dp) / 2, so a 1920px screen at
     * density 3 gives (1920 - 75 - 420) / 2 = 712px.
     */
    private void createEndCallWindow(final Context context, final String number, final Date start, final Date end) {
        hideEndCallWindow();

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // The shared field is reassigned here; hideEndCallWindow and the float-window methods all
        // go through it.
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
        params.format = PixelFormat.RGBA_8888;
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.gravity = Gravity.LEFT | Gravity.TOP;

        params.x = DensityUtils.dip2px(context, 12.0F);
        int middlePos = (DensityUtils.getScreenHeight(context) - DensityUtils.dip2px(context, 25.0F) - DensityUtils.dip2px(context, 140.0F)) / 2;
        params.y = middlePos;
        params.width = DensityUtils.getScreenWidth(context) - DensityUtils.dip2px(context, 24.0F);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        endCallWindowView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.float_end_call_window_layout, null);

        windowManager.addView(endCallWindowView, params);

        setDragListener(context, endCallWindowView);


        TextView incomingNumber = (TextView) endCallWindowView.findViewById(R.id.fecw_incomingNumber_tv);
        TextView createNewAccount = (TextView) endCallWindowView.findViewById(R.id.fecw_createNewAccount_tv);
        TextView skipCreateNewAccount = (TextView) endCallWindowView.findViewById(R.id.fecw_skipCreateNewAccount_tv);

        incomingNumber.setText(number);
        // Creating an account hides the prompt and opens the mismatch form with the call times and
        // the number under the key 'phonenumber'.
        createNewAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideEndCallWindow();

                Intent addEventIntent = new Intent(context, EndingCallByMismatchPhoneActivity.class);
                // 将呼叫时间传递给表单
                addEventIntent.putExtra("beginTime", start);
                addEventIntent.putExtra("endTime", end);
                addEventIntent.putExtra("phonenumber", number);

                addEventIntent.putExtra("onBackKeyDownFlag", "hideAppWindow");
                addEventIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                context.startActivity(addEventIntent);
            }
        });
        skipCreateNewAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideEndCallWindow();
            }
        });

        ImageView closeImg = (ImageView) endCallWindowView.findViewById(R.id.fecw_close_img);
        closeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideEndCallWindow();
            }
        });
    }

    @Override
    protected void onMissedCall(Context context, String number, Date start) {
        // A missed call only hides the overlay; the call flags keep the values set at call start.
        LogUtils.d("onMissedCall", number + ", " + start);

        hideFloatWindow();
    }

    /**
     * Detaches the float window but keeps the view and its params so restoreFloatWindow can bring
     * it back unchanged. Does nothing when no window was created or it is already detached, and
     * any removal error is only printed.
     */
    public static void hideFloatWindow() {
        if (windowManager != null && floatWindowView != null) {
            try {
                if (floatWindowView.getParent() != null) {
                    windowManager.removeView(floatWindowView);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Re-attaches the last float window with the shared params, at its last dragged position, only
     * while it is detached, so repeated calls add it at most once.
     */
    public static void restoreFloatWindow() {
        if (windowManager != null && floatWindowView != null) {
            try {
                if (floatWindowView.getParent() == null) {
                    windowManager.addView(floatWindowView, layoutParams);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Detaches the end-call prompt the same way. The view is kept but never re-added, since
     * createEndCallWindow always inflates a new one.
     */
    private static void hideEndCallWindow() {
        if (windowManager != null && endCallWindowView != null) {
            try {
                if (endCallWindowView.getParent() != null) {
                    windowManager.removeView(endCallWindowView);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Given an activity, moves its task to the back unless keepWindowOnBack was set during the
     * lookup, then clears the flag so it covers one call only. The overlay is re-added unless both
     * call flags are true, the state both end callbacks leave; while exactly one is set, the popup
     * comes back.
     */
    public static void handleActivityPause(Activity activity) {
        // 除非需要保持窗口，否则将activity退出到后台
        if (!keepWindowOnBack) {
            activity.moveTaskToBack(true);
        }
        keepWindowOnBack = false;

        // 判断呼入还是呼出已经挂断,若已经挂断则不重新添加窗口
        if (outgoingCall && incomingCall) {
            // 不恢复窗口
        } else {
            // 恢复弹窗
            restoreFloatWindow();
        }
    }

    /**
     * Asks for up to five recent tasks and returns true only when the second one, just below the
     * top, has its top activity in the package named by the literal.
     */
    private static boolean isAppOnTop(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(5);
        if (!taskList.isEmpty() && taskList.size() > 1 && taskList.get(1).topActivity.getPackageName().equals("com.velnorel.privatization")) {
            return true;
        }
        return false;
    }

    /**
     * Returns the stored string for a setting only once the 'saved' flag has been written. Before
     * that every key reads as an empty string, which every caller treats as enabled because it is
     * not 'false'.
     */
    private String getPopupSetting(Context context, String popup) {
        SharedPreferences sp = context.getSharedPreferences("popupOnCallSetting", Context.MODE_PRIVATE);

        if (sp.getBoolean("saved", false)) {
            return sp.getString(popup, "");
        }
        return "";
    }

    /**
     * Saved in dp, the unit getSavedYPos returns and createFloatWindow converts back to px. commit
     * writes synchronously on every move event.
     */
    private void saveYPos(Context context, int yPos) {
        SharedPreferences.Editor editor = context.getSharedPreferences("floatCallWindow", Context.MODE_PRIVATE).edit();
        editor.putInt("yPos", yPos);
        editor.commit();
    }

    /**
     * Without a saved position, the default is the screen height in dp minus a view height and 80.
     * The view height is the current float view's measured height in pixels, or 100 when none
     * exists. Called from createFloatWindow, it sees the previous window's view, since the new one
     * is inflated afterwards. Example: a 1920px screen at density 3 is 640dp, so with no view the
     * default is 640 - 100 - 80 = 460dp, which becomes 1380px.
     */
    private Integer getSavedYPos(Context context) {
        SharedPreferences sp = context.getSharedPreferences("floatCallWindow", Context.MODE_PRIVATE);

        int viewHeight = floatWindowView == null ? 100 : floatWindowView.getMeasuredHeight();

        return sp.getInt("yPos", DensityUtils.px2dip(context,
                DensityUtils.getScreenHeight(context)) - viewHeight - 80);
    }
}
