/*
 * Lets the user pick tags for an entity, given as a comma-separated "tags" extra plus
 * "entityName", and hands the chosen set back as the activity result. onCreate turns the extra
 * into chips, asks the server for the entity's known tags to fill a checkable list, and wires the
 * text input, list and button handlers. Three structures must stay in step: selectedTags matches
 * the chips in the FlowLayout index for index, while allTags and isSelected are parallel lists
 * backing the adapter. On confirm, any selected tag the server did not report is created remotely
 * before the result is set.
 */
package com.velnorel.privatization.activity.crm.account;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.adapter.crm.account.SelectTagActivityAllTagsListViewAdapter;
import com.velnorel.privatization.model.ResultFieldBean;
import com.velnorel.privatization.model.ResultRecordBean;
import com.velnorel.privatization.utils.ActivityTransition;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.widget.FlowLayout;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ResourceAsColor")
public class SelectTagActivity extends BaseActivity {
	/**
	 * One check flag per allTags entry at the same index, read by the adapter for each row; every
	 * add or remove on allTags needs a matching change here.
	 */
	private List<Boolean> isSelected;
	private RelativeLayout confirmButton, cancelButton;
	/**
	 * existingTags holds only tags returned by the server query, while allTags also gains tags
	 * typed after loading; initialTags is the caller's preselection and selectedTags mirrors the
	 * chips in order.
	 */
	private ArrayList<String> initialTags, selectedTags, allTags,existingTags;

	private FlowLayout selectedTagsContainer;
	private ImageView backImage;
	private ListView allTagsListView;

	private Button allTagsButton;
	private TextView addTagButton;
	private EditText addTagEditText;
	private SelectTagActivityAllTagsListViewAdapter tagsAdapter;
	private String entityName;
	private boolean itemChecked;

	private IconDrawable iconDrawable;
	/**
	 * Stays true until the query response arrives; while true, addTag does not append to allTags,
	 * so the server list alone builds allTags and the intent's tags only become chips.
	 */
	private boolean tagsLoading=true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtils.info("oncreate", "oncreate");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.select_tag_activity_layout);
		/*** initialize related variables ***/
		existingTags =new ArrayList<String>();
		initialTags = new ArrayList<String>();
		selectedTags = new ArrayList<String>();
		allTags = new ArrayList<String>();
		isSelected = new ArrayList<Boolean>();
		backImage = (ImageView) this
				.findViewById(R.id.event_tag_back_img);
		selectedTagsContainer=(FlowLayout) findViewById(R.id.select_tag_activity_selected_tags_container_layout);
		allTagsListView = (ListView) findViewById(R.id.select_tag_activity_all_tag_listview);
		backImage.setOnClickListener(this);

		// get existing tags with selected state flag
		Intent intent = getIntent();
		// For example "red,blue" gives chips "red" and "blue"; a null or empty extra adds none.
		String tagsStr = intent.getStringExtra("tags");
		if (!TextUtils.isEmpty(tagsStr)){
			for (String str : tagsStr.split(",")) {
				initialTags.add(str);
				addTag(selectedTagsContainer, str);					
			}
		}

		// get entity name 
		entityName = intent.getStringExtra("entityName");

		// get all tags of the entity
		RequestParams params=new RequestParams();
		params.put("action", "queryTag");
		params.put("entityName", entityName);

		HttpUtils.request("mobileApp/tagOperate", params, new JsonResponseHandler(){

			@Override
			public void onSuccess(String content) {
				LogUtils.debug("SelectTagActivity::quertTag", content);

				// Returning here leaves tagsLoading true and no adapter set, so later calls skip
				// the allTags append and the null-adapter guards skip refreshes.
				if(content.contains("tagOperate::action error")){
					LogUtils.debug("SelectTagActivity::quertTag", "queryTag error");
					return;
				}

				List<ResultRecordBean> resultRecordBeans=JsonUtils.parseRecords(content);

				for (ResultRecordBean resultRecordBean : resultRecordBeans) {

					List<ResultFieldBean> resultFieldBeans=resultRecordBean.getFields();

					// A record with no tagName field, or an empty one, is skipped so allTags and
					// isSelected always grow together.
					String tagName="";
					for (ResultFieldBean resultFieldBean : resultFieldBeans) {
						if (resultFieldBean.getFieldName().equals("tagName")) {
							tagName=(String)resultFieldBean.getValue();
						}
					}

					if (!tagName.equals("")) {
						allTags.add(tagName);
						existingTags.add(tagName);
						// A server tag starts ticked only if the caller preselected it.
						if (initialTags.contains(tagName)) {
							isSelected.add(true);
						} else {
							isSelected.add(false);
						}							
					}
				}

				LogUtils.debug("allTagList.size()-----isSelected.size()", allTags.size()+"-----"+isSelected.size());
				// The adapter receives the live lists, so later edits to allTags and isSelected
				// show after notifyDataSetChanged.
				tagsAdapter=new SelectTagActivityAllTagsListViewAdapter(SelectTagActivity.this, allTags, isSelected);
				allTagsListView.setAdapter(tagsAdapter);
				tagsAdapter.notifyDataSetChanged();
				//将标志位置为false.表示tag信息查询完毕
				tagsLoading=false;
			}

		});

		allTagsButton = (Button) findViewById(R.id.select_tag_activity_all_tags_btn);
		addTagEditText = (EditText) findViewById(R.id.select_tag_activity_add_tag_edittext);
		addTagButton = (TextView) findViewById(R.id.select_tag_activity_add_tag_btn);
		addTagButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (TextUtils.isEmpty(addTagEditText.getText().toString())) {
					ToastUtils.show(SelectTagActivity.this, LocaleStrings.get("cannotAddEmptyTag"));							
					return;
				}

				addTag(selectedTagsContainer, addTagEditText.getText().toString());

				// Runs after addTag so that, once loading is done, a brand-new tag is already
				// appended to allTags and markSelected can find or extend its flag.
				markSelected(addTagEditText.getText().toString());
				addTagEditText.setText("");
			}
		});

		confirmButton = (RelativeLayout) findViewById(R.id.select_tag_activity_comfirm_btn);
		confirmButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				StringBuilder selectedTagsStr=new StringBuilder();
				StringBuilder newTagsStr=new StringBuilder();
				// For selected [a, b, c] with existingTags [a], this builds "a,b,c," and "b,c,"
				// before the trailing commas are trimmed below.
				for (String tag : selectedTags) {
					selectedTagsStr.append(tag).append(",");
					if(!existingTags.contains(tag)){
						newTagsStr.append(tag).append(",");
					}
				}
				if(selectedTagsStr.length() > 0 ){
					selectedTagsStr.delete(selectedTagsStr.length() - 1 , selectedTagsStr.length());	
				}
				// Only tags unknown to the server are created; the result is set inside the
				// success callback, so on an error the toast shows and the activity stays open.
				if(newTagsStr.length() > 0 ){
					newTagsStr.delete(newTagsStr.length() - 1 , newTagsStr.length());	
					
					RequestParams params =new RequestParams();

					params.put("action", "createTag");
					params.put("entityName", entityName);
					params.put("tags", newTagsStr.toString());

					/*
					 *create tag
					 */
					HttpUtils.request("mobileApp/tagOperate", params, new JsonResponseHandler() {

						@Override
						public void onSuccess(String content) {
							LogUtils.info("response", content);

							if (JsonUtils.hasError(content)) {
								ToastUtils.show(SelectTagActivity.this,JsonUtils.getErrorMessage(content, ""));
								LogUtils.debug("SelectTagActivity::createTag", "create tags error");
							} else {
								Intent intent = new Intent();
								intent.putExtra("tags",selectedTagsStr.toString());
								intent.putExtra("entityName", entityName);
								// The caller gets result code 2005 with the joined tags and the
								// entity name.
								setResult(2005,intent);
								finish();
								ActivityTransition.exit(SelectTagActivity.this);

							};
						}
					});
				}else{
					Intent intent = new Intent();
					intent.putExtra("tags",selectedTagsStr.toString());
					intent.putExtra("entityName", entityName);
					setResult(2005,intent);
					finish();
					ActivityTransition.exit(SelectTagActivity.this);
				}
			}
		});

		cancelButton = (RelativeLayout) findViewById(R.id.select_tag_activity_cancel_btn);
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				ActivityTransition.exit(SelectTagActivity.this);
			}
		});

		allTagsButton.setOnClickListener(new OnClickListener() {
			// True means the next click shows the list; the flag flips on every click.
			boolean listVisible=true;
			@Override
			public void onClick(View v) {
				View allTagsLayout= findViewById(R.id.history_tag_list);
				if(listVisible){
					allTagsLayout.setVisibility(View.VISIBLE);
					listVisible=listVisible ?false : true;
				}else{
					allTagsLayout.setVisibility(View.INVISIBLE);
					listVisible=listVisible ?false : true;
				}
			}
		});

		addTagEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Either an ASCII or a full-width comma ends a tag, e.g. "red," adds "red"; a lone
				// comma is refused. Clearing the field re-enters this listener with empty text,
				// which the isEmpty check passes over.
				if (!TextUtils.isEmpty(s) && (s.toString().endsWith(",") || s.toString().endsWith("，"))) {
					if (s.toString().equals(",") || s.toString().equals("，")) {
						ToastUtils.show(SelectTagActivity.this, LocaleStrings.get("cannotAddEmptyTag"));
						addTagEditText.setText("");
					} else {
						CharSequence tagSeq = s.subSequence(0, s
								.length() - 1);
						addTag(selectedTagsContainer, tagSeq.toString());
						markSelected(tagSeq.toString());
						addTagEditText.setText("");
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {


			}
		});

		addTagEditText.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the Done action is handled and consumed; other actions fall through to the
				// default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE ) {
					// Close the soft keyboard
					InputMethodManager imm = (InputMethodManager) v.getContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					if(imm.isActive()){
						imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);		
					}
					if(!TextUtils.isEmpty(addTagEditText.getText().toString())){
						addTag(selectedTagsContainer, addTagEditText.getText().toString());
						markSelected(addTagEditText.getText().toString());
						addTagEditText.setText("");
					}
					return true;
				}

				// Return true  to indicate that you have handled the event yourself, 
				// if you have not, the system will invoke the default handler.

				return false;
			}
		});

		allTagsListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					final int position, long id) {
				ImageView imageView=(ImageView) view
						.findViewById(R.id.select_tag_activity_all_tags_listview_item_img);

				// Whether the row is currently chosen is judged from selectedTags, so a row
				// toggles its chip and its icon together.
				if (!selectedTags.contains(allTags.get(position))) {
					addTag(selectedTagsContainer, allTags.get(position));
					itemChecked = true;
					applyIcon(imageView,
							Iconify.IconValue.fa_check_square_o,
							R.color.third_dark_gray, 18, 122);
				} else {
					removeTag(selectedTagsContainer, allTags.get(position));
					itemChecked = false;
					applyIcon(imageView,
							Iconify.IconValue.fa_square_o,
							R.color.third_dark_gray, 18, 122);
				}

				// Keeps the flag at this row's index in step with the chip just added or removed.
				isSelected.set(position, itemChecked);
				tagsAdapter.notifyDataSetChanged();
			}
		});

		/**
		 * 长按删除
		 */
		allTagsListView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View view,
					final int position, long id) {

				RequestParams params=new RequestParams();
				// Deletion takes three steps: ask the server whether the tag may be deleted,
				// confirm with the user, then delete it remotely and locally.
				params.put("action", "isCanDeleteTag");
				params.put("entityName", entityName);
				params.put("tag", allTags.get(position));

				HttpUtils.request("mobileApp/tagOperate", params, new JsonResponseHandler(){

					@Override
					public void onSuccess(String content) {
						LogUtils.info("response", content);

						if (JsonUtils.hasError(content)) {

							LogUtils.debug("SelectTagActivity::deleteTag", "can delete tag error");
							ToastUtils.show(SelectTagActivity.this,JsonUtils.getErrorMessage(content, ""));
						} else {
							/**显示提示对话框*/

							AlertDialog.Builder builder = new AlertDialog.Builder(SelectTagActivity.this);
							builder.setMessage(LocaleStrings.get("sureToDeleteTheTag"));
							builder.setTitle(LocaleStrings.get("tips"));

							builder.setPositiveButton(LocaleStrings.get("btnConfirm"), 
									new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									/**
									 *   删除标签 
									 */
									String tagDel=allTags.get(position);
									RequestParams params= new RequestParams();
									params.put("action", "deleteTag");
									params.put("entityName", entityName);
									params.put("tag",tagDel);

									// The position captured at long-press time is used again when
									// the delete succeeds, to drop the chip, the list row and its
									// flag.
									HttpUtils.request("mobileApp/tagOperate", params, new JsonResponseHandler() {

										@Override
										public void onSuccess(String content) {
											if (JsonUtils.hasError(content)) {

												LogUtils.debug("SelectTagActivity::deleteTag", "delete tag error");
												ToastUtils.show(SelectTagActivity.this,JsonUtils.getErrorMessage(content, ""));
											}else{
												//如果删除的是已经选择的标签，将已选的标签也删除
												if(selectedTags.contains(allTags.get(position))){
													removeTag(selectedTagsContainer, allTags.get(position));
												}
												// Removing the same index from both lists keeps
												// allTags and isSelected parallel; existingTags is
												// left as it is.
												allTags.remove(position);
												isSelected.remove(position);
												tagsAdapter.notifyDataSetChanged();
												dialog.dismiss();//关闭dialog
											}
										}

									});

								}
							});
							builder.setNegativeButton(LocaleStrings.get("btnCancel"), new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();//关闭dialog
								}
							});

							builder.create().show();
						}
					}

				});				

				// Consuming the long press stops a normal item click from firing as well.
				return true;
			}
		});
	}

	/**
	 * Registered on the back image here; closes without setResult, so the caller receives no tags.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		finish();
		ActivityTransition.exit(this);
	}

	private void applyIcon(ImageView img,
			Iconify.IconValue icon, int color, int size, int alpha) {
		// The drawable is kept in the shared field, which each call replaces.
		iconDrawable = new IconDrawable(this, icon);
		iconDrawable.colorRes(color).sizeDp(size).setAlpha(alpha);
		img.setImageDrawable(iconDrawable);
	}

	/**
	 * Ticks the tag's row in the list, keeping isSelected parallel to allTags.
	 */
	private void markSelected(String tag) {
		// Example: with three tags loaded, typing "x" makes addTag append it as index 3, equal to
		// isSelected.size(), so a true flag is appended; an existing tag at index 1 is set to
		// true; -1 (still loading) changes nothing.
		int index = allTags.indexOf(tag);
		if (index == isSelected.size()) {
			isSelected.add(true);
		} else if (index >= 0) {
			isSelected.set(index, true);
		}
		if (tagsAdapter != null) {
			tagsAdapter.notifyDataSetChanged();
		}
	}

	private void addTag(FlowLayout selectedTagsContainer,String tag){
		// A duplicate only shows a toast, so no second chip is added and the chip and list order
		// stay matched.
		if (selectedTags.contains(tag)) {
			ToastUtils.show(this, LocaleStrings.get("thisTagAlreadyExists"));
			return;
		} 
		View tagItemView= getLayoutInflater().inflate(R.layout.select_tag_activity_tag_item, null);
		TextView tagContent=(TextView) tagItemView.findViewById(R.id.tag_content);
		ImageView deleteTagBtn=(ImageView) tagItemView.findViewById(R.id.delete_tag_btn);

		tagContent.setText(tag);
		deleteTagBtn.setOnClickListener(new DeleteTagListener());
		selectedTags.add(tag);

		// After loading, a typed or picked tag the list lacks is appended so it shows as a row.
		if(!tagsLoading && !allTags.contains(tag)){
			allTags.add(tag);			
		}
		// The chip is appended last, matching the append to selectedTags above, which keeps view
		// index equal to list index.
		selectedTagsContainer.addView(tagItemView);
	}

	@Override
	protected void onStop() {
		LogUtils.info("onStop", "onStop");
		super.onStop();
	}

	class DeleteTagListener implements OnClickListener{

		@Override
		public void onClick(View v) {
			// The delete button sits two levels below the chip's root view, which is the direct
			// child of the FlowLayout.
			View tagContainer=(View) v.getParent().getParent(); 
			int position=selectedTagsContainer.indexOfChild(tagContainer);
			// The chip's index in the container is also its index in selectedTags, because both
			// are always added and removed together.
			String tag=selectedTags.get(position);
			selectedTagsContainer.removeViewAt(position);
			selectedTags.remove(position);
			int index = allTags.indexOf(tag);
			if (index >= 0) {
				isSelected.set(index, false);
			}
			if (tagsAdapter != null) {
				tagsAdapter.notifyDataSetChanged();
			}
		}

	}

	private void removeTag(FlowLayout selectedTagsContainer, String tag) {

		if (selectedTags.contains(tag)) {
			// Uses the tag's index in selectedTags as the view index; the isSelected flag is left
			// to the caller to update.
			selectedTagsContainer.removeViewAt(selectedTags.indexOf(tag));
			selectedTags.remove(tag);
		}

	}

}
