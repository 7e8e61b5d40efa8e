/*
 * Lets the user photograph or pick a business card image, then uploads that file and sends it for
 * text recognition at the same time, and opens the account and contact creation screen prefilled
 * from the parsed result. onClick starts the camera (request 102) or an image picker (request
 * 103), and onActivityResult turns the result into a file path, records its size, and starts both
 * initPermissionLabels (upload) and recognizeCard (recognition). Each of the two completions posts
 * showResultTask to the main-thread handler, which acts only when recognitionDone is set and
 * cardImageUrl is non-null, so it runs once, after the later of the two finishes. fillAccountForm
 * maps the parsed JSON into a string map and passes it on inside a SerializableMap.
 */
package com.velnorel.privatization.activity.crm.account;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.model.SerializableMap;
import com.velnorel.privatization.model.crm.camcard.CamAddress;
import com.velnorel.privatization.model.crm.camcard.CamCardModel;
import com.velnorel.privatization.model.crm.camcard.CamOrganization;
import com.velnorel.privatization.model.crm.camcard.CamTelephone;
import com.velnorel.privatization.utils.DialogUtils2;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.DownloadFailureCallback;
import com.velnorel.privatization.utils.DownloadProgressCallback;
import com.velnorel.privatization.utils.FileDownloader;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.UploadSuccessCallback;
import com.velnorel.privatization.utils.CardRecognitionService;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;

/**
 * 名片扫描界面的类
 */
public class CamcardScanningActivity extends BaseActivity {

	/**
	 * Where the camera writes its photo; saved in onSaveInstanceState and restored in onCreate so
	 * request 102 can still find the file if the activity is recreated while the camera is open.
	 */
	private Uri photoUri;
	private ImageView returnView;
	private Button takeButton;
	private Button uploadButton;
	/**
	 * Raw recognition response written by the worker thread; null or empty makes showResultTask
	 * show the failure toast instead of filling the form.
	 */
	private String recognizedText = null;
	private Handler handler;
	private Dialog progressDialog;
	private String imagePath;
	/**
	 * Null while an upload is pending; success stores the returned data and failure stores an
	 * empty string, so any non-null value means the upload has finished either way.
	 */
	private String cardImageUrl;
	/**
	 * Volatile because the recognition worker thread writes it and the main thread reads it in
	 * showResultTask.
	 */
	private volatile boolean recognitionDone;

	private Runnable showResultTask = new Runnable() {

		@Override
		public void run() {
			// For example, if recognition finishes first, cardImageUrl is still null and the task
			// returns; when the upload callback later sets it and posts again, both conditions
			// hold and the form is filled.
			if (!recognitionDone || cardImageUrl == null) {
				return;
			}
			// Cleared before the work so a further post of this task cannot fill the form a second
			// time for the same scan.
			recognitionDone = false;
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			if (recognizedText != null && !recognizedText.equals("")) {
				fillAccountForm(recognizedText);
			} else {
				ToastUtils.showToast(CamcardScanningActivity.this, LocaleStrings.getString("businessCardIdentificationFailed"));
			}
		}
	};

	/**
	 * File length cast to int; passed to the upload call and appended as the size parameter of the
	 * recognition request, e.g. a 350000-byte photo sends size=350000.
	 */
	private int imageSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camcard_scanning_activity);
		
		// Created in onCreate, so the handler is bound to the main thread and posted tasks from
		// the upload callback and worker thread run on the UI thread.
		handler = new Handler();
		if (savedInstanceState != null) {
			photoUri = savedInstanceState.getParcelable("photoUri");
		}
		
		returnView = (ImageView) findViewById(R.id.camcard_scanning_activity_return);
		TextView takeHint = (TextView) findViewById(R.id.camcard_scanning_activity_take_business_card_hint);
		takeButton = (Button) findViewById(R.id.camcard_scanning_activity_take_business_card);
		TextView uploadHint = (TextView) findViewById(R.id.camcard_scanning_activity_upload_business_card_hint);
		uploadButton = (Button) findViewById(R.id.camcard_scanning_activity_upload_business_card);

		
		((TextView)findViewById(R.id.camcard_scanning_activity_top_title_tv)).setText(LocaleStrings.getString("businessCardScanning"));
		
		takeHint.setText(LocaleStrings.getString("takeBusinessCardAndSaveInCRM"));
		takeButton.setText(LocaleStrings.getString("takeBusinessCard"));
		uploadHint.setText(LocaleStrings.getString("OrUploadBusinessCardFormLocal"));
		uploadButton.setText(LocaleStrings.getString("uploadBusinessCard"));

		// Registers this activity as click listener for the return, take and upload buttons, so it
		// must run after the findViewById calls above.
		clearActivityRef();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("photoUri", photoUri);
	}

	// 设置按钮点击监听
	private void clearActivityRef() {
		
		returnView.setOnClickListener(this);
		takeButton.setOnClickListener(this);
		uploadButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		// 返回按钮
		case R.id.camcard_scanning_activity_return:
			finish();
			break;
		// 拍一张名片按钮
		case R.id.camcard_scanning_activity_take_business_card: {

			photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
			String dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/WisPhoto";
			File dirFile = new File(dirPath);
			if (!dirFile.isDirectory()) {
				dirFile.mkdirs();
			}

			// The millisecond timestamp keeps file names distinct between successive shots.
			File photoFile = new File(dirFile, "wiscamcard_" + System.currentTimeMillis() + ".jpg");
			// A file Uri is kept here so request 102 takes the getPath branch, while the camera is
			// handed the Uri from FileDownloader.getUriForFile.
			photoUri = Uri.fromFile(photoFile);
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); // 照相
			takePictureIntent.putExtra("orientation", 0);
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileDownloader.getUriForFile(this, photoFile));
			takePictureIntent.putExtra("aspectX", 2);
			takePictureIntent.putExtra("aspectY", 1);
			takePictureIntent.putExtra("outputX", 1024);
			takePictureIntent.putExtra("outputY", 768);

			startActivityForResult(takePictureIntent, 102);

			break;
		}
		// 上传名片按钮
		case R.id.camcard_scanning_activity_upload_business_card: {
			/* 开启Picture画面Type设定为image */
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			/* 取得相片后返回本画面 */
			startActivityForResult(intent, 103);
			break;
		}

		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		String cropImagedPath = null;

		switch (requestCode) {
		// 处理拍照返回逻辑
		case 102: {
			if (resultCode == RESULT_OK) {

				// A file Uri gives the path directly and is announced to the media scanner so the
				// photo appears in the gallery; any other scheme is resolved through
				// getPathFromUri.
				if ("file".equals(photoUri.getScheme())) {
					cropImagedPath = photoUri.getPath();
					this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, photoUri));
				} else {
					cropImagedPath = getPathFromUri(photoUri);
				}

				if (cropImagedPath != null) {
					BitmapFactory.decodeFile(cropImagedPath);
					imageSize = Long.valueOf(new File(cropImagedPath).length()).intValue();
					imagePath = cropImagedPath;
					// Upload and recognition start together here and run concurrently;
					// showResultTask waits for both.
					initPermissionLabels();
					recognizeCard();
				}
			}
			break;
		}
		// 处理图库返回逻辑
		case 103: {
			// A cancelled picker delivers null data, and this case returns before
			// super.onActivityResult is reached.
			if (data != null) {

				ContentResolver resolver = getContentResolver();

				try {
					Uri uriOfPhoto = data.getData();
					MediaStore.Images.Media.getBitmap(resolver, uriOfPhoto);
					cropImagedPath = getPathFromUri(uriOfPhoto);
					if(cropImagedPath != null){
						imageSize = Long.valueOf(new File(cropImagedPath).length()).intValue();
						imagePath = cropImagedPath;
						initPermissionLabels();
						recognizeCard();
					}
					
				} catch (IOException e) {
					e.printStackTrace();
				}

			} else {
				return;
			}
			break;
		}

		default:
			;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	// 上传名片图片，保存返回的文件地址
	private void initPermissionLabels() {
		// Reset so showResultTask waits for this upload and not a value left by an earlier scan.
		cardImageUrl = null;
		
		FileDownloader.uploadFile(CamcardScanningActivity.this, imagePath, new UploadSuccessCallback() {
			
			@Override
			public void onSuccess(String filename, String jsonData) {
				cardImageUrl = jsonData;
				handler.post(showResultTask);
			}
		}, new DownloadFailureCallback() {
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// An empty string marks the upload as finished without a usable address, so the
				// form is still filled but without a businessCard entry.
				cardImageUrl = "";
				handler.post(showResultTask);
			}
		}, new DownloadProgressCallback() {
			
			@Override
			public void onProgress(int currentSize, int totalSize) {
			}
		}, Boolean.valueOf(true), imageSize, -1);

	}

	/**
	 * Queries the MediaStore DATA column for the file path; returns null when the cursor has no
	 * row or lacks the column, and callers then skip the scan.
	 */
	public String getPathFromUri(Uri uri) {

		String path = null;
		String[] pojo = { MediaStore.Images.Media.DATA };

		Cursor cursor = getContentResolver().query(uri, pojo, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				if (columnIndex >= 0) {
					path = cursor.getString(columnIndex);
				}
			}
			cursor.close();
		} else {
			// With no cursor from the query, the Uri's own path is used as the file path.
			path = uri.getPath();
		}
		return path;
	}

	private void recognizeCard() {

		if (imagePath != null && !"".equals(imagePath)) {

			// Clears results from an earlier scan before the progress dialog appears;
			// showResultTask dismisses the dialog.
			recognitionDone = false;
			recognizedText = null;
			progressDialog = DialogUtils2.createProgressDialog(this, LocaleStrings.getString("businessCardIsBeingParsed"));
			progressDialog.show();

			new Thread() {

				@Override
				public void run() {

					// A looper is prepared so this worker thread can run code that expects one;
					// it is quit before loop() so the thread ends after the request.
					Looper.prepare();

					String serviceUrl = "https://bcr2.intsig.net/BCRService/BCR_VCF2?user=cardscan@example.com&pass=YOUR_PASSWORD&lang=15&json=1&size="
							+ imageSize;
					// Blocking network call, which is why it runs on this worker thread and not
					// the UI thread.
					String responseText = CardRecognitionService.postFile(new File(imagePath), serviceUrl);
					// A null response leaves recognizedText null, so showResultTask shows the
					// failure toast.
					if (responseText != null) {
						recognizedText = responseText;
					}
					recognitionDone = true;
					handler.post(showResultTask);
					Looper.myLooper().quit();
					Looper.loop();
				}

			}.start();

		} else {

			ToastUtils.showToast(this, LocaleStrings.getString("getPhotoFailed"));
		}
	}

	/**
	 * 根据json数据往Account Form填充数据
	 */
	private void fillAccountForm(String jsonResult) {

		try {

			// Any exception in this block, including an empty list read with get(0), ends in the
			// parsing-failed toast at the bottom.
			CamCardModel data = JsonUtils.fromJson(jsonResult, new TypeToken<CamCardModel>() {
			});
			HashMap<String, String> contactInitData = new HashMap<String, String>();

			String contactName = "";
			String email = "";
			String jobTitle = "";
			String websiteURL = "";
			String address = "";
			String accountName = "";

			// Only the first entry of each list is used; a missing list leaves the field as an
			// empty string.
			if (data.getFormatted_name() != null) {
				contactName = data.getFormatted_name().get(0).getItem();
			}

			if (data.getEmail() != null) {
				email = data.getEmail().get(0).getItem();
			}

			if (data.getTitle() != null) {
				jobTitle = data.getTitle().get(0).getItem();
			}

			if (data.getUrl() != null) {
				websiteURL = data.getUrl().get(0).getItem();
			}

			contactInitData.put("contactName", contactName);
			contactInitData.put("email", email);
			contactInitData.put("jobTitle", jobTitle);
			contactInitData.put("websiteURL", websiteURL);

			List<CamTelephone> telephones = data.getTelephone();
			if (telephones != null) {
				// Later matches overwrite earlier ones: with three work voice numbers A, B and C,
				// phone is A and phone2 ends as C.
				for (int i = 0; i < telephones.size(); i++) {
					List<String> type = telephones.get(i).getType();
					if (type.contains("cellular") && type.contains("voice")) {
						contactInitData.put("mobilePhone", telephones.get(i).getNumber());
					} else if (type.contains("work") && type.contains("voice")) {
						if (contactInitData.get("phone") != null && !"".equals(contactInitData.get("phone"))) {
							contactInitData.put("phone2", telephones.get(i).getNumber());
						} else {
							contactInitData.put("phone", telephones.get(i).getNumber());
						}
					} else if (type.contains("facsimile") && type.contains("work")) {
						contactInitData.put("fax", telephones.get(i).getNumber());
					}

				}
			}

			if (data.getLabel() != null) {
				address = data.getLabel().get(0).getAddress();
			}

			// When the label address is empty, locality and street of the first structured address
			// are joined with no separator.
			if ("".equals(address)) {
				List<CamAddress> addresses = data.getAddress();
				contactInitData.put("address", addresses != null ? addresses.get(0).getLocality() + addresses.get(0).getStreet() : "");
			} else {
				contactInitData.put("address", address);
			}
			// 取第一个非空的公司名称作为accountName
			List<CamOrganization> organization = data.getOrganization();
			// Picks the first organization with a non-empty name; if none qualifies, the check
			// below stores an empty account name.
			if (organization != null) {
				for (int i = 0; i < organization.size(); i++) {
					final String nameItem = data.getOrganization().get(i).getName();
					if (nameItem != null && !"".equals(nameItem)) {
						contactInitData.put("accountName", nameItem);
						accountName = nameItem;
						break;
					}
				}
			}

			if (contactInitData.get("accountName") == null) {
				accountName = "";
				contactInitData.put("accountName", "");
			}

			// cardImageUrl is set by the upload callback, which runs apart from recognition; the
			// result waits for the upload, so the card image is added whenever it succeeded.
			if (cardImageUrl != null && !"".equals(cardImageUrl)) {
				contactInitData.put("businessCard", cardImageUrl);
			}

			SerializableMap seriaMap = new SerializableMap();
			seriaMap.setMap(contactInitData);

			// Cleared once copied into the map so a finished scan leaves no address behind.
			cardImageUrl = "";

			Intent toAccountAndContactCompositeAdd = new Intent();
			toAccountAndContactCompositeAdd.setClass(this, AccountContactCompositeCreateActivity.class);
			// The account name goes both as its own extra and inside the initData map.
			toAccountAndContactCompositeAdd.putExtra("accountName", accountName);
			toAccountAndContactCompositeAdd.putExtra("pageStatus", "NEWPAGE");
			toAccountAndContactCompositeAdd.putExtra("initFormWithDataFlag", "true");
			toAccountAndContactCompositeAdd.putExtra("isScanCard", true);
			Bundle bundle = new Bundle();
			bundle.putSerializable("initData", seriaMap);
			toAccountAndContactCompositeAdd.putExtras(bundle);
			this.startActivity(toAccountAndContactCompositeAdd);

		} catch (Exception e) {
			// Parsing or mapping errors show a toast and leave the user on this screen to try
			// again.
			e.printStackTrace();
			ToastUtils.showToast(this, LocaleStrings.getString("cardParsingFailedTaketry"));
		}

	}
}
