/*
 * Lets the user maintain the quick phrases stored as QuickWord records for one entity. It loads up
 * to 100 of the current user's phrases, shows them as a checkable list, and creates, edits or
 * deletes them through server requests. Row text and check marks live in the parallel lists
 * contents and checkedStates, which the adapter is built over; every handler changes these lists
 * and then notifies the adapter. The selection is held twice: as selectedContents and as
 * selectedPositions, which maps each selected text to its row index. Selecting exactly one row
 * puts the screen in update mode by setting position and content, while clear and both delete
 * paths reset it to create mode.
 */
package com.velnorel.privatization.activity.crm.account;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.adapter.crm.account.SelectTagActivityAllTagsListViewAdapter;
import com.velnorel.privatization.utils.ActivityTransition;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.LocaleStrings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("ResourceAsColor")
public class ManageQuickWordActivity extends BaseActivity {
    private IconDrawable icon;
    private TextView submitButton;
    private SelectTagActivityAllTagsListViewAdapter adapter;
    private ListView quickWordListView;
    /**
     * Text of each listed row, index-aligned with checkedStates. Both lists are handed to the
     * adapter, so row changes go through them and are followed by notifyDataSetChanged.
     */
    private List<String> contents;
    private String entityName;
    /**
     * Toggle value from the previous item click. onItemClick writes it into checkedStates before
     * recomputing it.
     */
    private boolean isChecked;
    private List<Boolean> checkedStates;
    private List<String> selectedContents;
    /**
     * Texts whose rows start checked when the query result is loaded, matched by exact string.
     */
    private ArrayList<String> preselectedContents;
    /**
     * Every text from the initial query; only the load handler adds to it.
     */
    private ArrayList<String> allContents;
    private ImageView backImage;
    private EditText newContentEditText;
    /**
     * Row index being edited, or -1 when exactly one row is not selected. Any other value makes
     * the submit button send an update instead of a create.
     */
    private int position = -1;
    /**
     * Original text of the row being edited, sent as oldContent in an update. Each path that sets
     * position to -1 also empties it.
     */
    private String content = "";
    /**
     * Maps each selected text to its row index. Because the key is the text, two rows with
     * identical text share one entry.
     */
    private Map<String, Integer> selectedPositions;
    private RelativeLayout deleteButton;
    private RelativeLayout clearButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.log("oncreate", "oncreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manage_quick_word_layout);
        // All lists are created before the request and the adapter, so the response handler and
        // click listeners find them non-null.
        checkedStates = new ArrayList<Boolean>();
        contents = new ArrayList<String>();
        selectedContents = new ArrayList<String>();
        preselectedContents = new ArrayList<String>();
        allContents = new ArrayList<String>();
        selectedPositions = new HashMap<String, Integer>();
        backImage = (ImageView) findViewById(R.id.manage_quick_word_activity_back_img);
        quickWordListView = (ListView) findViewById(R.id.select_tag_activity_all_tag_listview);
        // The back image is handled by this activity's onClick, which finishes the screen.
        backImage.setOnClickListener(this);
        Intent intent = getIntent();
        entityName = intent.getStringExtra("entityName");

        // Limits the query to this entity's records created by the current user, newest first.
        // quoteLiteral doubles embedded single quotes, so a name it's becomes it''s inside the
        // quoted literal.
        String filter = " entityName = '%s' and (createdBy='%s') order by createdOn desc ";
        filter = String.format(filter, quoteLiteral(entityName), WiseApplication.getUserId());

        // Adapter over the still-empty lists. The error path of the load binds this one; the
        // success path replaces it.
        adapter = new SelectTagActivityAllTagsListViewAdapter(this, contents, checkedStates);
        RequestParams params2 = new RequestParams();
        // First page only: offset 0 and at most 100 phrases, so phrases beyond that are not listed
        // on this screen.
        params2.put("firstResult", 0);
        params2.put("maxResults", 100);
        params2.put("entityName", "QuickWord");
        params2.put("fieldNames", "content");
        params2.put("criteria", filter);

        HttpUtils.request("mobileApp/queryListView", params2,
                new JsonResponseHandler() {

                    @Override
                    public void onSuccess(String response) {

                        // On a server error the message is shown and the empty list is still
                        // bound, so phrases can still be created.
                        if (JsonUtils.hasError(response)) {
                            Toast.makeText(
                                    ManageQuickWordActivity.this,
                                    JsonUtils.getErrorMessage(response, ""),
                                    Toast.LENGTH_SHORT).show();
                            quickWordListView.setAdapter(adapter);
                        } else {

                            List<Map<String, String>> list = JsonUtils
                                    .parseQueryResult(response).getData();

                            if (list.size() > 0) {

                                // Each record appends one entry to contents and one to
                                // checkedStates, keeping the two lists the same length.
                                for (Map<String, String> map : list) {
                                    contents.add(map.get("content"));
                                    allContents.add(map.get("content"));

                                    // A row starts checked only if its text is in
                                    // preselectedContents.
                                    if (preselectedContents.contains(map
                                            .get("content"))) {
                                        checkedStates.add(true);
                                    } else {
                                        checkedStates.add(false);
                                    }
                                }
                            }

                            // Rebuilt over the same list objects and bound once they are filled.
                            adapter = new SelectTagActivityAllTagsListViewAdapter(
                                    ManageQuickWordActivity.this, contents,
                                    checkedStates);
                            quickWordListView.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
        newContentEditText = (EditText) findViewById(R.id.manage_quick_word_activity_new_content_edittext);

        submitButton = (TextView) findViewById(R.id.manage_quick_word_activity_create_btn);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input is refused with a toast before any request is built.
                if (TextUtils.isEmpty(newContentEditText.getText().toString())) {
                    ToastUtils.showToast(ManageQuickWordActivity.this,LocaleStrings.get("shortcutPhraseCannotBeEmpty"));
                } else {
                    String newString = submitButton.getText().toString();
                    // Update mode: onItemClick set position when exactly one row was selected, so
                    // the edited row and its original text are known.
                    if (position != -1) {
                        final String content = newContentEditText.getText()
                                .toString();
                        // Snapshots are taken now so the response handler can tell whether the
                        // selection it edited is still the current one.
                        final int updatePosition = position;
                        final String oldContent = ManageQuickWordActivity.this.content;
                        RequestParams params = new RequestParams();
                        // The action string is sent as written. oldContent identifies the phrase
                        // and content carries its new text.
                        params.put("action", "updataQuickWord");
                        params.put("entityName", entityName);
                        params.put("oldContent", ManageQuickWordActivity.this.content);
                        params.put("content", content);
                        Log.i("TAG", "entityName:" + entityName
                                + "----oldContent:" + ManageQuickWordActivity.this.content
                                + "-----content:" + content);
                        // 调用服务器端的相应方法
                        HttpUtils.request("mobileApp/quickWordOperate",
                                params, new JsonResponseHandler() {

                                    @Override
                                    public void onSuccess(String response) {

                                        if (JsonUtils.hasError(new String(response))) {
                                            Toast.makeText(
                                                    ManageQuickWordActivity.this,
                                                    JsonUtils.getErrorMessage(new String(
                                                            response), ""),
                                                    Toast.LENGTH_SHORT).show();
                                        } else {

                                            // position and the old text are compared with those the
                                            // request was made for, because they can change while the
                                            // request is in flight, for example through a clear, a
                                            // delete or another selection. The row is then unchecked,
                                            // its old text leaves the selection and the screen
                                            // returns to create mode.
                                            if (position == updatePosition
                                                    && oldContent.equals(ManageQuickWordActivity.this.content)) {
                                                contents.set(position, content);
                                                checkedStates.set(position,
                                                        false);
                                                selectedContents.remove(oldContent);
                                                selectedPositions.remove(oldContent);
                                                position = -1;
                                                submitButton.setText(LocaleStrings.get("newAdd"));
                                                newContentEditText.setText("");
                                                ManageQuickWordActivity.this.content = "";
                                            }
                                            // Runs on every successful response, so the input is
                                            // cleared even when the guard above skipped the row
                                            // update.
                                            adapter.notifyDataSetChanged();
                                            newContentEditText.setText("");
                                        }

                                    }
                                });
                    } else {

                        // Create mode: builds a QuickWord record for this entity, with applyToAll
                        // sent as the string "1".
                        Map<String, Object> entityData = new HashMap<String, Object>();
                        final String content = newContentEditText.getText()
                                .toString();
                        entityData.put("content", content);
                        entityData.put("applyToAll", "1");
                        entityData.put("entityName", entityName);
                        // 设置请求参数
                        RequestParams params = new RequestParams();
                        params.put("entityName", "QuickWord");
                        params.put("entityData",
                                JsonUtils.toJson(entityData));

                        // 调用服务器端新增相应实体的指定URL
                        HttpUtils.request("mobileApp/create", params,
                                new JsonResponseHandler() {

                                    @Override
                                    public void onSuccess(String response) {

                                        if (JsonUtils.hasError(new String(response))) {
                                            Toast.makeText(
                                                    ManageQuickWordActivity.this,
                                                    JsonUtils.getErrorMessage(new String(
                                                            response), ""),
                                                    Toast.LENGTH_SHORT).show();
                                        } else {
                                            // A text that is already listed is not appended a
                                            // second time.
                                            if (!contents.contains(content)) {
                                                contents.add(content);
                                            }
                                            checkedStates.add(false);
                                            adapter.notifyDataSetChanged();
                                            // The field is cleared only on success; on an error
                                            // response the typed text stays for another try.
                                            newContentEditText.setText("");
                                        }
                                    }
                                });
                    }
                }
            }
        });

        deleteButton = (RelativeLayout) findViewById(R.id.manage_quick_word_activity_delete_btn);

        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Deleting needs at least one selected phrase; otherwise only the toast is shown
                // and no dialog is built.
                if (selectedContents.size() < 1) {
                    Toast.makeText(ManageQuickWordActivity.this, LocaleStrings.get("chooseAtLeastOneQuickPhrase"),
                            Toast.LENGTH_LONG).show();
                } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ManageQuickWordActivity.this);
                        builder.setMessage(LocaleStrings.get("sureWantDeleteShortcutPhrase"));
                        builder.setTitle(LocaleStrings.get("tips"));
                        builder.setPositiveButton(LocaleStrings.get("btnConfirm"), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 选中的快捷用语以"@@@"连接
                                String temp = "";
                                // Joins the selected texts with @@@. For a, b, c the first pass
                                // keeps a, the second makes a@@@b and the third a@@@b@@@c, all
                                // sent in one request.
                                for (String temp1 : selectedContents) {
                                    if(temp!=""){
                                        temp1 = temp +"@@@"+temp1;
                                    }

                                    temp = temp1;
                                }

                                    RequestParams params = new RequestParams();
                                    params.put("action", "deleteQuickWord");
                                    params.put("entityName", entityName);
                                    // Deletes identify phrases by content alone, so oldContent is
                                    // sent empty.
                                    params.put("oldContent", "");
                                    params.put("content", temp);


                                    // 调用服务器端的相应方法
                                    HttpUtils.request("mobileApp/quickWordOperate",
                                            params, new JsonResponseHandler() {

                                                @Override
                                                public void onSuccess(String response) {
                                                    if (JsonUtils.hasError(new String(response))) {
                                                        Toast.makeText(
                                                                ManageQuickWordActivity.this,
                                                                JsonUtils.getErrorMessage(new String(
                                                                        response), ""),
                                                                Toast.LENGTH_SHORT).show();
                                                    } else {

                                                        List<Integer> removedPositions = new ArrayList<Integer>();
                                                        // When the response has a success field, every
                                                        // selected row is queued for removal.
                                                        if (JsonUtils.hasField(new String(response), "success")) {
                                                            for (String content : selectedContents) {
                                                                removedPositions.add(selectedPositions.get(content));
                                                            }
                                                        }else{
                                                            // Otherwise the response is read as a list of texts.
                                                            // Selected rows whose text is not in it are
                                                            // unchecked and kept; only rows whose text it names
                                                            // are queued for removal.
                                                            List<String> returnContent = JsonUtils
                                                                    .fromJson(response,
                                                                            new TypeToken<List<String>>() {
                                                                            });
                                                            for (String content : selectedContents) {
                                                                if (!returnContent.contains(content)) {
                                                                    checkedStates.set(selectedPositions.get(content), false);
                                                                }
                                                            }
                                                            for (String content : selectedContents) {
                                                                if (returnContent.contains(content)) {
                                                                    removedPositions.add(selectedPositions.get(content));
                                                                }

                                                            }
                                                        }
                                                        // 从大到小删除，避免前面的删除使后面的位置错位
                                                        Collections.sort(removedPositions, Collections.reverseOrder());
                                                        // With rows 1 and 3 queued, the loop removes 3 and
                                                        // then 1. The int loop variable makes remove pick
                                                        // the index overload rather than remove(Object).
                                                        for (int removedPosition : removedPositions) {
                                                            contents.remove(removedPosition);
                                                            checkedStates.remove(removedPosition);
                                                        }
                                                        // Removing a list from itself empties it. The whole
                                                        // selection and update mode are reset because the
                                                        // remaining rows' indices may have shifted.
                                                        selectedContents.removeAll(selectedContents);
                                                        selectedPositions.clear();
                                                        position = -1;
                                                        submitButton.setText(LocaleStrings.get("newAdd"));
                                                        newContentEditText.setText("");
                                                        ManageQuickWordActivity.this.content = "";
                                                        adapter.notifyDataSetChanged();
                                                        dialog.dismiss();
                                                    }
                                                }
                                            });

                            }
                        });
                        builder.setNegativeButton(LocaleStrings.get("btnCancel"), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        builder.create().show();
                }
            }
        });

        clearButton = (RelativeLayout) findViewById(R.id.manage_quick_word_activity_clear_btn);
        clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Unchecks every row and drops the selection, returning to create mode without any
                // request.
                for (int i = 0; i < checkedStates.size(); i++) {
                    checkedStates.set(i, false);
                }
                selectedContents.removeAll(selectedContents);
                selectedPositions.clear();
                position = -1;
                submitButton.setText(LocaleStrings.get("newAdd"));
                newContentEditText.setText("");
                content = "";
                adapter.notifyDataSetChanged();
            }
        });
        newContentEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {


            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {


            }
        });

        // 为输入框设置监听器 soft input 6 = done of EditorInfo
        newContentEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the Done action is handled. It hides the keyboard and, when text was typed,
                // always creates a new phrase, even while a row is in update mode.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) v.getContext()
                            .getSystemService(android.content.Context.INPUT_METHOD_SERVICE);

                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }

                    if (!TextUtils.isEmpty(newContentEditText.getText().toString())) {

                        Map<String, Object> entityData = new HashMap<String, Object>();
                        final String content = newContentEditText.getText()
                                .toString();
                        entityData.put("content", content);
                        entityData.put("applyToAll", "1");
                        entityData.put("entityName", entityName);
                        // 设置请求参数
                        RequestParams params = new RequestParams();
                        params.put("entityName", "QuickWord");
                        params.put("entityData",
                                JsonUtils.toJson(entityData));

                        // 调用服务器端新增相应实体的指定URL
                        HttpUtils.request("mobileApp/create", params,
                                new JsonResponseHandler() {

                                    @Override
                                    public void onSuccess(String response) {

                                        if (JsonUtils.hasError(new String(response))) {
                                            Toast.makeText(
                                                    ManageQuickWordActivity.this,
                                                    JsonUtils.getErrorMessage(new String(
                                                            response), ""),
                                                    Toast.LENGTH_SHORT).show();
                                        } else {
                                            if (!contents.contains(content)) {
                                                contents.add(content);
                                            }
                                            // The new row is marked checked in checkedStates,
                                            // while selectedContents and selectedPositions are
                                            // left as they were.
                                            checkedStates.add(true);
                                            adapter.notifyDataSetChanged();
                                            newContentEditText.setText("");
                                        }
                                    }
                                });
                    }

                    // Returning true consumes Done even for empty input; other actions return
                    // false and keep their default handling.
                    return true;
                }

                return false;
            }
        });
        quickWordListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    final int position, long id) {
                // The tapped row's icon is swapped directly here, as well as through
                // checkedStates.
                ImageView imageView = (ImageView) view.findViewById(R.id.select_tag_activity_all_tags_listview_item_img);
                checkedStates.set(position, isChecked);
                adapter.notifyDataSetChanged();
                // Membership is decided by text. An unselected text is added together with its row
                // index, and a selected one is removed from both selection structures.
                if (!selectedContents.contains(contents.get(position))) {

                    isChecked = true;
                    setCheckIcon(imageView, Iconify.IconValue.fa_check_square_o, R.color.third_dark_gray, 18, 122);

                    selectedContents.add(contents.get(position));
                    selectedPositions.put(contents.get(position), position);
                } else {

                    isChecked = false;
                    setCheckIcon(imageView,
                            Iconify.IconValue.fa_square_o, R.color.third_dark_gray, 18, 122);
                    selectedContents.remove(contents.get(position));
                    selectedPositions.remove(contents.get(position));
                }

                // Overwrites the earlier write, so checkedStates now holds the state just toggled.
                checkedStates.set(position, isChecked);

                // Exactly one selection enters update mode: its text fills the input and its
                // stored index becomes position. Zero or several selections fall back to create
                // mode. For example, selecting rows 2 and 4 and then unselecting 4 leaves row 2 in
                // update mode.
                if (selectedContents.size() == 1) {
                    submitButton.setText(LocaleStrings.get("update"));
                    newContentEditText.setText(selectedContents.get(0));
                    ManageQuickWordActivity.this.position = selectedPositions.get(selectedContents.get(0));
                    content = selectedContents.get(0);
                } else {
                    submitButton.setText(R.string.quick_word_activity_create_btn);
                    newContentEditText.setText("");
                    ManageQuickWordActivity.this.position = -1;
                    content = "";
                }
                adapter.notifyDataSetChanged();

            }

        });

        quickWordListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

                // A long press deletes only the pressed row after confirmation, whatever the
                // current checkboxes show.
                AlertDialog.Builder builder = new AlertDialog.Builder(ManageQuickWordActivity.this);
                builder.setMessage(LocaleStrings.get("sureWantDeleteShortcutPhrase"));
                builder.setTitle(LocaleStrings.get("tips"));
                builder.setPositiveButton(LocaleStrings.get("btnConfirm"), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The row text is read when Confirm is pressed and sent as the single
                        // content to delete; position here is the pressed row, not the field.
                        final String content = contents.get(position);
                        RequestParams params = new RequestParams();
                        params.put("action", "deleteQuickWord");
                        params.put("entityName", entityName);
                        params.put("oldContent", "");
                        params.put("content", content);

                        // 调用服务器端的相应方法
                        HttpUtils.request("mobileApp/quickWordOperate", params, new JsonResponseHandler() {

                            @Override
                            public void onSuccess(String response) {
                                if (JsonUtils.hasError(new String(response))) {
                                    Toast.makeText(
                                            ManageQuickWordActivity.this,
                                            JsonUtils.getErrorMessage(new String(
                                                    response), ""),
                                            Toast.LENGTH_SHORT).show();
                                } else {

                                    // The row's text leaves the selection before the row itself is
                                    // removed, since both lookups use contents.get(position).
                                    if (selectedContents.contains(contents.get(position))) {
                                        selectedContents.remove(contents.get(position));
                                    }
                                    if (selectedPositions.containsKey(contents.get(position))) {
                                        selectedPositions.remove(contents.get(position));
                                    }
                                    contents.remove(position);
                                    checkedStates.remove(position);
                                    // Stored indices above the removed row move down by one.
                                    // Removing row 2 turns a selected row stored as 5 into 4, so
                                    // selectedPositions keeps matching contents.
                                    for (Map.Entry<String, Integer> entry : selectedPositions.entrySet()) {
                                        if (entry.getValue() > position) {
                                            entry.setValue(entry.getValue() - 1);
                                        }
                                    }
                                    // Update mode ends because the edited row may have been the
                                    // one removed or may have shifted.
                                    ManageQuickWordActivity.this.position = -1;
                                    submitButton.setText(R.string.quick_word_activity_create_btn);
                                    newContentEditText.setText("");
                                    ManageQuickWordActivity.this.content = "";
                                    adapter.notifyDataSetChanged();
                                    dialog.dismiss();
                                }
                            }
                        });
                    }
                });
                builder.setNegativeButton(LocaleStrings.get("btnCancel"), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();

                // Returning true consumes the long press, so the item click listener does not also
                // toggle the row.
                return true;
            }
        });
    }
    /**
     * After the base handling, finishes the screen and then calls ActivityTransition.afterFinish.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        finish();
        ActivityTransition.afterFinish(this);
    }
    /**
     * Doubles each single quote so the value can sit inside a quoted literal. Null is returned as
     * null, which String.format renders as the text null.
     */
    private static String quoteLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }
    /**
     * Builds a fresh IconDrawable on each call and keeps the latest one in icon; size is given in
     * dp.
     */
    private void setCheckIcon(ImageView imageView, Iconify.IconValue iconValue, int colorRes, int size,
                              int alpha) {
        icon = new IconDrawable(this, iconValue);
        icon.colorRes(colorRes).sizeDp(size).setAlpha(alpha);
        imageView.setImageDrawable(icon);
    }
    @Override
    protected void onStop() {
        LogUtils.log("onStop", "onStop");
        super.onStop();

    }

}
