/*
 * Shows a list of records that duplicate the one being saved and lets the user choose how to
 * continue. configureFromIntent parses the duplicate-check result from the intent and enables or
 * greys the continue-save and cover buttons from its permission flags. It then fills the list with
 * AllRepeatCustomInfoAdapter, which reports checked record ids back through a callback into
 * selectedIds. Continue-save finishes with result 4071. Cover finishes with 4072 and the checked
 * ids joined by commas, or shows a toast if none is checked.
 */
package com.velnorel.privatization.activity.customizable;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.adapter.crm.AllRepeatCustomInfoAdapter;
import com.velnorel.privatization.model.crm.AllRepeatCustomInfoBean;
import com.velnorel.privatization.model.crm.account.RepeatCustomResult;
import com.velnorel.privatization.utils.ActivityTransition;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.click.SafeClickListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RepeatCustomEntitiesActivity extends BaseActivity {
    private ListView resultListView;
    private RelativeLayout continueSaveButton;
    private RelativeLayout coverButton;
    private ImageView backImage;
    /**
     * Ids last reported by the adapter's callback; null until the first change, and read by
     * initPermissionLabels.
     */
    private List<String> selectedIds;
    // bottom layout
    private LinearLayout bottomLayout;
    private TextView bottomSplit;
    //  text_view
    private TextView continueSaveButtonText;
    private TextView filterButtonText;

    /**
     * When true, the bottom buttons are hidden and the adapter is told the list is view-only.
     */
    private boolean isOnlyShow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_repeat_custom_activity);
        // Finds the views and attaches the click handlers; it must run before configureFromIntent,
        // which uses those views.
        clearActivityRef();
        configureFromIntent();
    }

    private void clearActivityRef() {
        resultListView = (ListView) findViewById(R.id.customizable_repeat_activity_listview);

        continueSaveButton = (RelativeLayout) findViewById(R.id.customizable_repeat_activity_continue_save_btn);
        coverButton = (RelativeLayout) findViewById(R.id.customizable_repeat_activity_cover_btn);

        continueSaveButtonText = (TextView) findViewById(R.id.customizable_repeat_activity_continue_save_btn_txt);
        filterButtonText = (TextView) findViewById(R.id.customizable_repeat_activity_filter_btn_txt);
        backImage = (ImageView) findViewById(R.id.customizable_repeat_activity_back_img);
        bottomSplit = (TextView) findViewById(R.id.customizable_repeat_activity_bottom_btn_split);
        bottomLayout = (LinearLayout) findViewById(R.id.customizable_repeat_activity_bottom_ll);

        // back
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // The close transition is applied right after finish so the exit uses this
                // helper's animation.
                ActivityTransition.applyCloseTransition(RepeatCustomEntitiesActivity.this);
            }
        });

        continueSaveButton.setOnClickListener(new SafeClickListener() {
            @Override
            protected void onSafeClick(View paramView) {
                // 4071 is returned with no data for the continue-save choice.
                setResult(4071);
                finish();
                ActivityTransition.applyCloseTransition(RepeatCustomEntitiesActivity.this);
            }
        });

        // Cover
        coverButton.setOnClickListener(new SafeClickListener() {
            @Override
            protected void onSafeClick(View paramView) {
                // The id string is built twice, once to test it and once to send it; an empty
                // string means nothing was checked.
                if (!TextUtils.isEmpty(initPermissionLabels())) {
                    Intent intent = new Intent();
                    intent.putExtra("ids", initPermissionLabels());
                    // 4072 returns the checked ids under "ids", for example "a,b".
                    setResult(4072, intent);
                    finish();
                    ActivityTransition.applyCloseTransition(RepeatCustomEntitiesActivity.this);
                } else {
                    Toast.makeText(RepeatCustomEntitiesActivity.this,
                            LocaleStrings.get("selectLeastOneRecordToOverride"),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Joins the selected record ids with commas.
     */
    private String initPermissionLabels() {
        StringBuffer mStringBuffer = new StringBuffer();
        if (selectedIds != null) {
            for (int i = 0; i < selectedIds.size(); i++) {
                mStringBuffer.append(selectedIds.get(i)).append(",");
            }

            // Drops the trailing comma left by the loop: ["7","9"] builds "7,9," and becomes
            // "7,9"; an empty or null list gives "".
            if (mStringBuffer.length() > 0) {
                mStringBuffer.delete(mStringBuffer.length() - 1,
                        mStringBuffer.length());
            }
        }
        return mStringBuffer.toString();
    }

    private void configureFromIntent() {
        Intent intent = getIntent();
        String entityName = intent.getStringExtra("entityName");
        // The duplicate-check result comes in the "entityRepeatView" extra and must be JSON
        // that holds a "repeat" entry.
        String entityRepeatViewStr = intent.getStringExtra("entityRepeatView");
        boolean isFromAccountContactComposite = intent.getBooleanExtra("isFromAccountContactComposite", false);
        isOnlyShow = intent.getBooleanExtra("isOnlyShow", false);
        if(isOnlyShow){
        	bottomLayout.setVisibility(View.GONE);
        }
        // Gson maps the JSON object to a map keyed by entry name; only the "repeat" entry is used.
        Map<String, RepeatCustomResult> map = new Gson().fromJson(
                entityRepeatViewStr, new TypeToken<Map<String, RepeatCustomResult>>() {
                }.getType());
        RepeatCustomResult resultEntity = map.get("repeat");

		// There are two rule sets: the normal one follows forbidSave, cover and create, while the
		// composite account-contact flow also accepts the save flag in place of create.
		if (!isFromAccountContactComposite) {
			// forbidSave wins over every other flag and disables both buttons.
			if (resultEntity.isForbidSave()) {
				continueSaveButton.setEnabled(false);
				coverButton.setEnabled(false);
				// Grey #d8d8d8 text marks a disabled button; enabled buttons keep the layout's own
				// text colour.
				continueSaveButtonText.setTextColor(Color.parseColor("#d8d8d8"));
				filterButtonText.setTextColor(Color.parseColor("#d8d8d8"));
			} else if (resultEntity.isCover() && resultEntity.isCreate()) {
				continueSaveButton.setEnabled(true);
				coverButton.setEnabled(true);
			} else if (resultEntity.isCreate()) {
				continueSaveButton.setEnabled(true);
				coverButton.setEnabled(false);
				filterButtonText.setTextColor(Color.parseColor("#d8d8d8"));
			} else if (resultEntity.isCover()) {
				continueSaveButton.setEnabled(false);
				continueSaveButtonText.setTextColor(Color.parseColor("#d8d8d8"));
				coverButton.setEnabled(true);
			} else {
				continueSaveButton.setEnabled(false);
				coverButton.setEnabled(false);
				continueSaveButtonText.setTextColor(Color.parseColor("#d8d8d8"));
				filterButtonText.setTextColor(Color.parseColor("#d8d8d8"));
			}
		}else {
			// Account contact composite function.
			if (!resultEntity.isForbidSave() && resultEntity.isCover()
					&& (resultEntity.isSave() || resultEntity.isCreate())) {// ok
				continueSaveButton.setEnabled(true);
				coverButton.setEnabled(true);
			} else if (!resultEntity.isForbidSave() && (resultEntity.isSave() || resultEntity.isCreate())) {// Save Ok
				continueSaveButton.setEnabled(true);
				coverButton.setEnabled(false);
				filterButtonText.setTextColor(Color.parseColor("#d8d8d8"));
			} else if (!resultEntity.isForbidSave() && resultEntity.isCover()) {// Cover Ok
				continueSaveButton.setEnabled(false);
				continueSaveButtonText.setTextColor(Color.parseColor("#d8d8d8"));
				coverButton.setEnabled(true);
			} else {// Save failed
				continueSaveButton.setEnabled(false);
				coverButton.setEnabled(false);
				continueSaveButtonText.setTextColor(Color.parseColor("#d8d8d8"));
				filterButtonText.setTextColor(Color.parseColor("#d8d8d8"));
			}
		}
        // rem holds the table to show, as a title plus data rows.
        AllRepeatCustomInfoBean resultObj = resultEntity.getRem();
        // Name of the row field the adapter reads as the record id; composite Account and Contact
        // results use accountId and contactId instead of recordId.
        String idFieldName = "recordId";
        if(isFromAccountContactComposite && "Account".equals(entityName)){
        	idFieldName = "accountId";
        }else if(isFromAccountContactComposite && "Contact".equals(entityName)){
        	idFieldName = "contactId";
        }
        resultListView.setAdapter(
                new AllRepeatCustomInfoAdapter(RepeatCustomEntitiesActivity.this,
                        resultObj.getTitle(), resultObj.getData(), idFieldName, isOnlyShow, new AllRepeatCustomInfoAdapter.SelectionCallback() {
					@Override
					public void onSelectionChanged(List<String> selectedIds) {
						RepeatCustomEntitiesActivity.this.selectedIds = new ArrayList<String>();
						// The list the adapter hands over is kept by reference and replaces any
						// earlier selection.
						RepeatCustomEntitiesActivity.this.selectedIds = selectedIds;
					}
                }));
    }
}
