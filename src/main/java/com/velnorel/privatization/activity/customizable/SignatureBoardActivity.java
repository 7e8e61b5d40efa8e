/*
 * Lets the user draw a signature, saves it as a PNG on external storage, uploads it and returns
 * the server's response to the caller. onCreate reads fieldName, entityName and editLayoutId from
 * the starting intent, and these are echoed back with result code 8004 after a successful upload.
 * Confirm goes through clearActivityRef, which writes the board's bitmap to a fixed file and
 * passes it to uploadSignature. Cancel returns RESULT_CANCELED. Upload progress drives the
 * progress bar, which is hidden again when the upload succeeds or fails.
 */
package com.velnorel.privatization.activity.customizable;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;

import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.DownloadFailureCallback;
import com.velnorel.privatization.utils.DownloadProgressCallback;
import com.velnorel.privatization.utils.FileDownloader;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.UploadSuccessCallback;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.widget.HandwritingBoardView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.Header;

public class SignatureBoardActivity extends BaseActivity {

	private HandwritingBoardView signatureBoard;
	private String fieldName;
	private String entityName;
	private String editLayoutId;
	private ProgressBar progressBar;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signature_board_activity);
		signatureBoard = (HandwritingBoardView) findViewById(R.id.ll_sign_panel);
		progressBar = (ProgressBar) findViewById(R.id.signature_board_activity_progressbar);
		Intent intent = getIntent();
		fieldName = intent.getStringExtra("fieldName");
		entityName = intent.getStringExtra("entityName");
		editLayoutId = intent.getStringExtra("editLayoutId");
	}

	public void onConfirmClick(View view) {
		// A null bitmap from the board makes confirm do nothing, so the screen stays open.
		if(signatureBoard.getBitmap()!=null){
			clearActivityRef();
		}		
	}

	public void onCancelClick(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}

	public void undo(View view) {
		signatureBoard.undo();
	}

	public void redo(View view) {
		signatureBoard.redo();
	}

	/**
	 * The empty body ignores every call, so this screen keeps whatever orientation it already has.
	 */
	@Override  
    public void setRequestedOrientation (int requestedOrientation) { 
    }  
	
	public void clearActivityRef() { 
		// The path is fixed, so each confirm overwrites the same file.
		String file_url = Environment.getExternalStorageDirectory().toString()+ "/signature/";
		// createFile makes the folder and an empty file first, so the existence check below
		// normally finds the file already there.
		createFile(file_url, "audit_flow_signature.png");
		String filename = file_url+"audit_flow_signature.png";
		try {
            if(signatureBoard.getBitmap()!=null){
            	StringBuffer buffer = new StringBuffer(); 
              	File f = new File(buffer.append(filename).toString());  
              	if (!fileExists(filename)) {
    					f.getParentFile().mkdirs(); 
    					f.createNewFile(); 
    			} 
              	Bitmap b1 = signatureBoard.getBitmap();
              	FileOutputStream fos = new FileOutputStream(f); 
              	
              	// PNG is lossless, so the quality value of 100 has no effect on the output.
              	b1.compress(Bitmap.CompressFormat.PNG, 100, fos);  
              	fos.flush(); 
              	fos.close(); 
              	// "photo" selects the result branch in onSuccess; the file's length in bytes goes
              	// in the width slot and -1 in the height slot.
              	uploadSignature(filename, "photo", true, Long.valueOf(new File(filename).length()).intValue(), -1);  
            }             
        } catch (FileNotFoundException e) {  
            e.printStackTrace();  
        } catch (IOException e) {  
            e.printStackTrace();  
        }  
	} 
	
	/**
	 * Returns the File object even when creating the file fails, because exceptions are only
	 * printed here.
	 */
	private static File createFile(String folderPath, String fileName) {   
        createDirectory(folderPath);   
        File file = null;  
        try {   
        	file = new File(folderPath + fileName);  	
            if (!file.exists()) {  
                file.createNewFile();  
            }  
        } catch (Exception e) {  
            e.printStackTrace();  
        }   
        return file;  
    } 
	
	/** 
	 * 判断文件是否存在 
	 *  
	 */ 
	public static boolean fileExists(String destFileName) { 
		// Any exception while checking is reported as the file not existing.
		try { 
			File file = new File(destFileName); 
			if (file.exists()){   
				return true; 
			} 
			return false; 
		} catch (Exception e) { 
			return false; 
		} 
	} 

	/** 
	 * 创建文件夹 
	 *  
	 */ 
	public static void createDirectory(String dir) { 
		try { 
			File myFilePath = new File(dir); 
			if (!myFilePath.exists()) {   
				// mkdir creates only the last folder level, so the parent folder must already
				// exist.
				myFilePath.mkdir();
			} 
		} catch (Exception e) { 
			LogUtils.error("error:", e + ""); 
		} 
	}  
	
	private void uploadSignature(String path, final String type, boolean delFlagBox, final int width, final int height) {
		FileDownloader.upload(this, path, new UploadSuccessCallback() {
			@Override
			public void onSuccess(String filename, String respStr) {
				progressBar.setVisibility(View.GONE);
				// Only the "photo" type produces a result; "file" is accepted but does nothing.
				if (type.equals("photo")) {
					Intent intent = new Intent();
					intent.putExtra("signatureFileUrl", respStr);
					intent.putExtra("fieldName", fieldName);
					intent.putExtra("entityName", entityName);
					// editLayoutId is added to the result only when it is non-null and not blank.
					if(editLayoutId != null && !"".equals(editLayoutId.trim())){
						intent.putExtra("editLayoutId", editLayoutId);
					}
					// The result uses code 8004 rather than RESULT_OK, so the caller must check
					// for 8004.
					setResult(8004, intent);
					finish();
				} else if (type.equals("file")) {
				}
			}
		}, new DownloadFailureCallback() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// On failure the screen stays open, so the user can press confirm again to retry
				// the whole save and upload.
				progressBar.setVisibility(View.GONE);
				ToastUtils.showToast(SignatureBoardActivity.this, LocaleStrings.get("uploadFail"));
			}
		}, new DownloadProgressCallback() {
			@Override
			public void onProgress(int read, int length) {
				// Integer percentage with the multiplication done first: 512 bytes read of 2048
				// gives 51200 / 2048 = 25.
				int progress = read * 100 / length;
				updateProgress(progress, length);
			}
		}, delFlagBox, width, height);
	}
	
	public void updateProgress(int progress, int length) {
		// The bar's maximum is fixed at 100, so setProgress takes the percentage directly.
		if (progress < length) {
			int max = 100;
			progressBar.setMax(max);
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgress(progress);
		}
	}
}
