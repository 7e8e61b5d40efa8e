/*
 * Lets the user photograph a business card or pick one from local storage, then handles the image
 * on two paths at once: FileDownloader.uploadFile stores the original file, and a downscaled JPEG
 * is posted to mobileApp/discernBusinessCard for recognition. onActivityResult turns the captured
 * or picked image into a file path, records its size, and starts both requests. The two replies
 * meet through uploadFinished and pendingEntity, so whichever of them arrives second calls
 * openContactCreate. openContactCreate maps the recognized fields into a SerializableMap and opens
 * AccountContactCompositeCreateActivity. imageUri is kept across activity recreation because the
 * camera result is read from it.
 */
package com.velnorel.privatization.activity.crm.account;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.model.SerializableMap;
import com.velnorel.privatization.model.crm.account.DiscernBusinessCardEntity;
import com.velnorel.privatization.utils.BitmapUtil;
import com.velnorel.privatization.utils.DialogUtils2;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.StringUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.DownloadFailureCallback;
import com.velnorel.privatization.utils.DownloadProgressCallback;
import com.velnorel.privatization.utils.FileDownloader;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.UploadSuccessCallback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;

import org.apache.http.Header;

public class CamcardScanningByBaiduActivity extends BaseActivity {
	private ImageView backImageView;
	private Button takeCardButton;
	private Button uploadCardButton;

	/**
	 * Path of the most recent image; set in onActivityResult before the upload and the recognition
	 * start, and read by both.
	 */
	private String imagePath;
	/**
	 * Byte length of that file, narrowed from long to int and passed to uploadFile.
	 */
	private int fileSize;
	
	/**
	 * File name from the upload success callback, or empty after a failed upload; it is sent as
	 * businessCard only when non-empty and is cleared once a form is opened.
	 */
	private String uploadedImageUrl;
	/**
	 * Where the camera photo is written; saved in onSaveInstanceState and restored in onCreate so
	 * that request 102 can still locate the file after recreation.
	 */
	private Uri imageUri;
	private Dialog progressDialog;
	/**
	 * True once either upload callback has run; reset to false each time a new upload starts.
	 */
	private boolean uploadFinished;
	/**
	 * Recognition result held back until the upload finishes; null when nothing is waiting.
	 */
	private DiscernBusinessCardEntity pendingEntity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camcard_scanning_activity);
		// A recreated activity gets back the camera target it set before leaving for the camera
		// app.
		if (savedInstanceState != null) {
			imageUri = savedInstanceState.getParcelable("imageUri");
		}

		// 初始化控件
		init();

		// 绑定点击事件
		clearActivityRef();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("imageUri", imageUri);
	}

	/**
	 * Called from both upload callbacks. The parked entity is cleared before the form opens, so a
	 * repeated call cannot open the form twice for one result.
	 */
	private void onUploadFinished() {
		uploadFinished = true;
		if (pendingEntity != null) {
			DiscernBusinessCardEntity entity = pendingEntity;
			pendingEntity = null;
			openContactCreate(entity);
		}
	}

	/**
	 * Looks up the views and fills their texts from LocaleStrings keys instead of fixed layout
	 * strings.
	 */
	private void init() {
		// 初始化控件
		backImageView = (ImageView) this
				.findViewById(R.id.camcard_scanning_activity_return);
		TextView takeCardHintTextView = (TextView) this
				.findViewById(R.id.camcard_scanning_activity_take_business_card_hint);
		takeCardButton = (Button) this
				.findViewById(R.id.camcard_scanning_activity_take_business_card);
		TextView uploadCardHintTextView = (TextView) this
				.findViewById(R.id.camcard_scanning_activity_upload_business_card_hint);
		uploadCardButton = (Button) this
				.findViewById(R.id.camcard_scanning_activity_upload_business_card);

		// 初始化动态文案
		TextView topTitleTextView = (TextView) this
				.findViewById(R.id.camcard_scanning_activity_top_title_tv);
		topTitleTextView.setText(LocaleStrings
				.getString("businessCardScanning"));
		takeCardHintTextView.setText(LocaleStrings
				.getString("takeBusinessCardAndSaveInCRM"));
		takeCardButton.setText(LocaleStrings
				.getString("takeBusinessCard"));
		uploadCardHintTextView.setText(LocaleStrings
				.getString("OrUploadBusinessCardFormLocal"));
		uploadCardButton.setText(LocaleStrings
				.getString("uploadBusinessCard"));
	}

	private void clearActivityRef() {
		backImageView.setOnClickListener(this);
		takeCardButton.setOnClickListener(this);
		uploadCardButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.camcard_scanning_activity_return: {
			finish();
			break;
		}
		case R.id.camcard_scanning_activity_take_business_card: {
			//判断是否有读和写的权限
			if (requestPermissionIfNeeded(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, "android.permission.WRITE_EXTERNAL_STORAGE", 901)) {
				//判断是否有照相的权限
				if (requestPermissionIfNeeded(CamcardScanningByBaiduActivity.this, new String[]{Manifest.permission.CAMERA}, "android.permission.CAMERA", 902)) {
					imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
					// Photos go to DCIM/WisPhoto, which is created if missing, under a timestamped
					// name such as wiscamcard_<millis>.jpg.
					File dirPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/WisPhoto");
					if (!dirPath.isDirectory()) {
						dirPath.mkdirs();
					}
					File file = new File(dirPath, "wiscamcard" + "_" + System.currentTimeMillis() + ".jpg");
					imageUri = Uri.fromFile(file);
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra("orientation", 0);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, FileDownloader.getUriForFile(this, file));
					intent.putExtra("aspectX", 2);
					intent.putExtra("aspectY", 1);
					intent.putExtra("outputX", 1024);
					intent.putExtra("outputY", 768);
					// Request code 102 is the camera branch in onActivityResult.
					startActivityForResult(intent, 102);
				}
			}

			break;
		}
		case R.id.camcard_scanning_activity_upload_business_card: {
			//判断是否有读的权限
			if (requestPermissionIfNeeded(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, "android.permission.READ_EXTERNAL_STORAGE", 901)) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				/* 取得相片后返回本画面 */
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(intent, 103);
			}
			break;
		}

		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 102: { // 通过拍照获取名片
				if (resultCode == RESULT_OK) {
					String imagePath = "";
					// A file URI already holds the path, and the media scan broadcast lets the new
					// photo be indexed. Any other scheme is resolved through the MediaStore DATA
					// column.
					if (ContentResolver.SCHEME_FILE.equals(imageUri.getScheme())) {
						imagePath = imageUri.getPath();
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri));
					} else {
						imagePath = getPathFromUri(this, imageUri);
					}
					// A null path ends the flow without a message.
					if (imagePath != null) {
						BitmapFactory.decodeFile(imagePath);
						long tfileSize = new File(imagePath).length();
						this.fileSize = Long.valueOf(tfileSize).intValue();
						this.imagePath = imagePath;
						// Starts the upload before the recognition. initPermissionLabels resets
						// uploadFinished and pendingEntity for this image, and that must happen
						// before the recognition result can be handled.
						initPermissionLabels();
						parseBusinessCard();
					}
				}
				break;
			}
			case 103: { // 通过本地相册获取名片
				String newPath = null;
				// When no data Intent comes back, the method returns before reaching
				// super.onActivityResult.
				if (data != null) {
					try {
						// From KITKAT on, the picker can return document URIs, which need the
						// authority-based lookup.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							newPath = getPathFromIntent(this, data);
						} else {
							newPath = getPathFromLegacyIntent(this, data);
						}
						// A null or empty path shows getPhotoFailed and stops before any upload.
						if (newPath == null || "".equals(newPath)) {
							ToastUtils.showToast(this, LocaleStrings
									.getString("getPhotoFailed"));
							return;
						}
						long fileSize = new File(newPath).length();
						this.fileSize = Long.valueOf(fileSize).intValue();
						this.imagePath = newPath;
						initPermissionLabels();
						parseBusinessCard();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					return;
				}

				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static String getPathFromIntent(Context mContext, Intent data) {
		String imagePath = "";
		Uri uri = data.getData();
		if (DocumentsContract.isDocumentUri(mContext, uri)) {
			// 如果是document类型的Uri，则通过document id处理
			String docId = DocumentsContract.getDocumentId(uri);
			if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {  // ExternalStorageProvider
				// A document id like "primary:DCIM/a.jpg" maps to <external storage>/DCIM/a.jpg.
				// Ids on other volumes fall through and return the initial empty string.
				String[] split = docId.split(":");
				String type = split[0];
				if ("primary".equalsIgnoreCase(type)) {
					return Environment.getExternalStorageDirectory() + "/" + split[1];
				}
			} else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
				String id = docId.split(":")[1];
				String selection = MediaStore.Images.Media._ID + "=" + id;
				String[] split = docId.split(":");
				String type = split[0];
				Uri contentUri = null;
				// A type other than image, audio or video leaves contentUri null before the query.
				if (type.equalsIgnoreCase("image")) {
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				} else if (type.equalsIgnoreCase("audio")) {
					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				} else if (type.equalsIgnoreCase("video")) {
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				}
				imagePath = queryDataColumn(mContext, contentUri, selection);
			} else if ("com.android.providers.media.downloads.documents".equals(uri.getAuthority())) {
				// Download document ids are parsed as a number and appended to the public
				// downloads URI.
				Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
 
				imagePath = queryDataColumn(mContext, contentUri, null);
			} else if ("content".equals(uri.getAuthority())) {
				imagePath = queryDataColumn(mContext, uri, null);
			}
		} else {
			imagePath = getPathFromUri(mContext, uri);
		}
 
		return imagePath;
	}


	/**
	 * Before KITKAT, the returned URI is queried directly.
	 */
	public static String getPathFromLegacyIntent(Context mContext, Intent data) {
		Uri uri = data.getData();
		return queryDataColumn(mContext, uri, null);
	}


	/**
	 * Returns the DATA column of the first row, or null when there is no row or no such column.
	 * Only when the query gives a null cursor does it fall back to the URI's own path.
	 */
	private static String queryDataColumn(Context mContext, Uri uri, String selection) {
		String imagePath = null;
		String[] projection = {MediaStore.Images.Media.DATA};
		Cursor cursor = mContext.getContentResolver().query(uri, projection, selection, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				if (columnIndex >= 0) {
					imagePath = cursor.getString(columnIndex);
				}
			}
			cursor.close();
		} else {
			imagePath = uri.getPath();
		}
		return imagePath;
	}

	/**
	 * Despite its name, this clears the pairing state and starts the upload of imagePath. Both the
	 * success and the failure callback call onUploadFinished, so a failed upload still releases a
	 * parked recognition result, just without a businessCard image.
	 */
	private void initPermissionLabels() {
		uploadFinished = false;
		pendingEntity = null;
		UploadSuccessCallback uploadSuccessCallback = new UploadSuccessCallback() {
			@Override
			public void onSuccess(String url, String fileName) {
				// The file name is kept, and the url argument is not used.
				uploadedImageUrl = fileName;
				onUploadFinished();
			}
		};

		DownloadFailureCallback downloadFailureCallback = new DownloadFailureCallback() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				uploadedImageUrl = "";
				onUploadFinished();
			}
		};

		// Upload progress is not displayed.
		DownloadProgressCallback downloadProgressCallback = new DownloadProgressCallback() {
			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				
			}
		};

		FileDownloader.uploadFile(this, imagePath, uploadSuccessCallback, downloadFailureCallback, downloadProgressCallback, true, fileSize, -1);
	}

	/**
	 * Same lookup as queryDataColumn but with no selection; also used for the camera URI when it
	 * is not a file URI.
	 */
	public static String getPathFromUri(Context mContext, Uri uri) {
		String imagePath = null;
		String[] projection = {MediaStore.Images.Media.DATA};
		Cursor cursor = mContext.getContentResolver().query(uri, projection, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				if (columnIndex >= 0) {
					imagePath = cursor.getString(columnIndex);
				}
			}
			cursor.close();
		} else {
			imagePath = uri.getPath();
		}
		return imagePath;
	}

	/**
	 * [解析名片]
	 */
	private void parseBusinessCard() {
		// A null or empty path shows getPhotoFailed and does not open the loading dialog.
		if (imagePath != null && !"".equals(imagePath)) {
			// NOTE 启动菊花
			progressDialog = DialogUtils2.createLoadingDialog(
	    			this,
					LocaleStrings.getString("businessCardIsBeingParsed"));
			progressDialog.show();
			
			discernBusinessCard(imagePath);
		} else {
			ToastUtils.showToast(this,
					LocaleStrings.getString("getPhotoFailed"));
		}
	}

	/**
	 * 图片流文件上传
	 * @param imagePath 图片的路径
	 */
	public void discernBusinessCard(String imagePath) {
		// A decode failure goes down the same "ParsingFailed" path as a network failure. That
		// marker string is what handleParseResult uses to tell failures apart from JSON replies.
		ByteArrayInputStream is = compressImageToStream(imagePath);
		if (is == null) {
			handleParseResult("ParsingFailed");
			return;
		}
		RequestParams params = new RequestParams();
		// The compressed image is sent as the multipart field "file".
		params.put("file", is);
		HttpUtils.post("mobileApp/discernBusinessCard",
				params, new JsonResponseHandler() {

					@Override
					public void onSuccess(String jsonString) {
						LogUtils.info("businessCard",
								jsonString);
						handleParseResult(jsonString);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						super.onFailure(statusCode, headers, responseBody,
								error);
						handleParseResult("ParsingFailed");
					}

				});
	}
	
	
	/**
	 * [处理分析结果]
	 * @param result 接口返回结果
	 */
	private void handleParseResult(String result){
		// The loading dialog is dismissed first, so every outcome below closes it.
		if(progressDialog != null) {
			progressDialog.dismiss();
		}
		
		if ("ParsingFailed".equals(result)) {
			ToastUtils.showToast(this,
					LocaleStrings.getString("cardParsingFailedTaketry"));
		} else {
			// An error reply shows the server's message; a reply without a data key counts as
			// recognition failure.
			if(JsonUtils.hasError(result)){
				ToastUtils.showToast(this,JsonUtils.getErrorMessage(result));
				return;
			}
			
			if(!JsonUtils.hasKey(result, "data")){
				ToastUtils.showToast(this,LocaleStrings.getString("businessCardIdentificationFailed"));
				return;
			}
			
			// A parsed entity opens the form at once if the upload is already done; otherwise it
			// waits in pendingEntity for onUploadFinished.
			DiscernBusinessCardEntity entity = JsonUtils.fromJson(JsonUtils.getValue(result, "data"), new TypeToken<DiscernBusinessCardEntity>(){}) ;
			if(entity != null) {
				if (uploadFinished) {
					openContactCreate(entity);
				} else {
					pendingEntity = entity;
				}
			} else {
				ToastUtils.showToast(this,LocaleStrings.getString("businessCardIdentificationFailed"));
			}
		}
	}
	
	/**
	 * [打开联系人创建页面]
	 * @param entity 名片识别结果
	 */
	private void openContactCreate(DiscernBusinessCardEntity entity) {
		try {
			HashMap<String, String> data = new HashMap<String, String>();
			// Each null recognized field becomes an empty string, so every key below always gets a
			// value.
			String contactName = entity.getNAME() != null ? entity.getNAME() : "";
			String email = entity.getEMAIL() != null ? entity.getEMAIL() : "";
			String jobTitle = entity.getTITLE() != null ? entity.getTITLE() : "";
			String websiteURL = entity.getURL() != null ? entity.getURL() : "";
			String fax = entity.getFAX() != null ? entity.getFAX() : "";
			String mobilePhone = entity.getMOBILE() != null ? entity.getMOBILE() : "";
			String phone = entity.getTEL() != null ? entity.getTEL() : "";
			String phone2 = entity.getTEL2() != null ? entity.getTEL2() : "";
			String address = entity.getADDR() != null ? entity.getADDR() : "";
			String accountName = entity.getCOMPANY() != null ? entity.getCOMPANY() : "";
			String qq = entity.getQQ() != null ? entity.getQQ() : "";

			data.put("contactName",contactName);
			data.put("email",email);
			data.put("jobTitle",jobTitle);
			data.put("websiteURL",websiteURL);
			data.put("fax",fax);
			data.put("mobilePhone",mobilePhone);
			//电话写入
			if (!StringUtils.isEmpty(phone)) {
				data.put("phone",phone);
			}else{
				data.put("phone",phone2);
			}
			data.put("phone2",phone2);
			data.put("address",address);
			//账户
			data.put("accountName",accountName);
			data.put("QQ",qq);
			
			if (uploadedImageUrl != null && !"".equals(uploadedImageUrl)) {
				data.put("businessCard", uploadedImageUrl);
			}

			SerializableMap s = new SerializableMap();
			s.setMap(data);

			// 清空图片URL缓存
			uploadedImageUrl = "";

			Intent intent = new Intent();
			intent.setClass(this, AccountContactCompositeCreateActivity.class);
			intent.putExtra("accountName", accountName);
			intent.putExtra("pageStatus", "NEWPAGE");
			// initFormWithDataFlag is passed as the string "true", while isScanCard is a boolean
			// extra.
			intent.putExtra("initFormWithDataFlag", "true");
			intent.putExtra("isScanCard", true);

			Bundle bundle = new Bundle();
			bundle.putSerializable("initData", s);
			intent.putExtras(bundle);

			startActivity(intent);
		} catch(Exception e) {
			e.printStackTrace();
			ToastUtils.showToast(this,
					LocaleStrings.getString("cardParsingFailedTaketry"));
		}
	}

	/**
	 * Decodes the file scaled to the 1024 by 780 bounds, re-encodes it as JPEG at quality 100 in
	 * memory, and returns it as a stream. Returns null when the bitmap cannot be decoded.
	 */
	public static ByteArrayInputStream compressImageToStream(String file) {
		File f = new File(file);
		if (f == null) {
			return null;
		}
		ByteArrayInputStream isBm = null;
		ByteArrayOutputStream baos = null;
		baos = new ByteArrayOutputStream();

		Bitmap bmp = BitmapUtil.decodeScaledBitmap(file, 1024, 780);
		if (bmp == null) {
			return null;
		}
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);

		isBm = new ByteArrayInputStream(baos.toByteArray());
		return isBm;
	}
}
