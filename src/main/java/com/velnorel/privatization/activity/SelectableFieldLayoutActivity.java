/*
 * Fetches an entity's customizable layout from the server and turns each section's cells into
 * field names that all start out shown. It builds a screen with one checkbox per field under each
 * section label, plus cancel and save buttons at the top. Ticking and unticking edits the
 * section's showing list in place, so layoutData always matches the current choice. Subclasses
 * call loadFieldLayout, wire the buttons through setSaveListener and setCancelListener once the
 * view exists, and read layoutData when saving.
 */
package com.velnorel.privatization.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.layout.SelectableFieldLayout;
import com.velnorel.privatization.layout.SelectableFieldLayoutSection;
import com.velnorel.privatization.layout.components.customizable.Cell;
import com.velnorel.privatization.layout.components.customizable.CustomizableLayoutSection;
import com.velnorel.privatization.model.CustomizableLayoutJsonEntity;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user choose which fields of each section of an entity's layout are shown: every field
 * of the layout can be picked (selectableFields), the ticked ones are shown (showingFields).
 */
public class SelectableFieldLayoutActivity extends BaseActivity {

	/**
	 * Null until the first successful load, and replaced on each successful response.
	 */
	protected SelectableFieldLayout layoutData;

	private Button saveButton;
	private Button cancelButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Loads the entity's layout, builds the field lists and the screen, then calls the listener.
	 */
	protected void loadFieldLayout(final Activity activity, String entityName, final OnViewClickListener listener) {
		RequestParams params = new RequestParams();
		params.put("entityName", entityName);
		HttpUtils.post("mobileApp/queryCustomizableLayout", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// A non-JSON body gets the generic failure message and a JSON error gets the
				// server's message with an empty fallback; in both cases no view is built and the
				// listener is not called.
				if (!JsonUtils.isJson(response)) {
					ToastUtils.showToast(activity, LocaleStrings.getString("requestDataFailed"));
				} else if (JsonUtils.hasError(response)) {
					ToastUtils.showToast(activity, JsonUtils.getErrorMessage(response, ""));
				} else {
					CustomizableLayoutJsonEntity entity = JsonUtils.parseLayoutEntity(response);
					layoutData = new SelectableFieldLayout();
					List<SelectableFieldLayoutSection> sections = new ArrayList<SelectableFieldLayoutSection>();
					// With no layout the screen still shows the two buttons, just with no
					// sections.
					if (entity.getLayout() != null) {
						for (CustomizableLayoutSection section : entity.getLayout().getSections()) {
							SelectableFieldLayoutSection item = new SelectableFieldLayoutSection();
							item.setSectionLabel(section.getTitle());
							for (Cell cell : section.obtainCells()) {
								// Each cell name goes into both lists, so every field starts
								// ticked; a name repeated within a section appears twice.
								item.getSelectableFields().add(cell.getName());
								item.getShowingFields().add(cell.getName());
							}
							sections.add(item);
						}
					}
					layoutData.setSections(sections);
					View view = buildView();
					activity.setContentView(view);
					// Runs after setContentView, so the buttons exist and the listener can attach
					// the save and cancel handlers here.
					if (listener != null) {
						listener.onViewClick(view);
					}
				}
			}
		});
	}

	private View buildView() {
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		LinearLayout buttons = new LinearLayout(this);
		cancelButton = new Button(this);
		cancelButton.setText(LocaleStrings.getString("btnCancel"));
		saveButton = new Button(this);
		saveButton.setText(LocaleStrings.getString("save"));
		buttons.addView(cancelButton);
		buttons.addView(saveButton);
		root.addView(buttons);

		LinearLayout list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);
		for (final SelectableFieldLayoutSection section : layoutData.getSections()) {
			TextView label = new TextView(this);
			label.setText(section.getSectionLabel());
			list.addView(label);
			for (final String field : section.getSelectableFields()) {
				CheckBox box = new CheckBox(this);
				box.setText(field);
				// The state is set before the listener is attached, so this initial tick does not
				// touch showingFields.
				box.setChecked(section.getShowingFields().contains(field));
				box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// The contains check keeps a field from being added twice; unticking
						// removes it.
						if (isChecked && !section.getShowingFields().contains(field)) {
							section.getShowingFields().add(field);
						} else if (!isChecked) {
							section.getShowingFields().remove(field);
						}
					}
				});
				list.addView(box);
			}
		}
		ScrollView scroll = new ScrollView(this);
		scroll.addView(list);
		root.addView(scroll);
		return root;
	}

	/**
	 * Valid only after buildView has run, because the buttons are created there and are null
	 * before that.
	 */
	protected void setSaveListener(View.OnClickListener listener) {
		saveButton.setOnClickListener(listener);
	}

	protected void setCancelListener(View.OnClickListener listener) {
		cancelButton.setOnClickListener(listener);
	}
}
