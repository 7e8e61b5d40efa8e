/*
 * Runs a two-tab file browser inside FileActivity. One tab is a folder tree of folders and
 * documents, the other a flat list of attachments, and both are fetched from the server's
 * mobileApp/queryListView endpoint and shown through the inner list adapter. Startup runs
 * onAttach, onCreateView and onActivityCreated, then checkPrivileges, whose reply fills the
 * permission flags and calls setupFolderView to load the root folder. Every load clears eight
 * parallel fragment lists, refills them row by row and builds a fresh adapter that copies them,
 * while paging resends stored query parameters with a moving firstResult. Folder navigation is
 * tracked in folderStack, and selecting a row rebinds the shared bottom toolbar so rename, move,
 * delete and download act on that row.
 */
package com.velnorel.privatization.activity.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.activity.crm.approval.ApprovalDetailActivity;
import com.velnorel.privatization.activity.crm.event.EventViewGraphActivity;
import com.velnorel.privatization.activity.crm.listview.XListView;
import com.velnorel.privatization.model.DynamicListViewJsonEntity;
import com.velnorel.privatization.model.privilege.Privileges;
import com.velnorel.privatization.utils.DateUtils2;
import com.velnorel.privatization.utils.DialogUtils2;
import com.velnorel.privatization.utils.FileCache;
import com.velnorel.privatization.utils.FileOpener;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.DownloadFailureCallback;
import com.velnorel.privatization.utils.DownloadProgressCallback;
import com.velnorel.privatization.utils.DownloadSuccessCallback;
import com.velnorel.privatization.utils.FileDownloader;
import com.velnorel.privatization.utils.ImageLoader;
import com.velnorel.privatization.utils.LocaleStrings;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * Implements the XListView listener, so pulling the list down calls onRefresh and scrolling onto
 * the footer calls onLoadMore.
 */
public class FileFragment extends Fragment implements XListView.IXListViewListener {

	/**
	 * Header controls. Their click handlers are set later, in onActivityCreated and
	 * setupFolderView, after onCreateView has found the views.
	 */
	private ImageView backButton;
	private TextView entityNameView;
	private ImageView searchButton;
	private ImageView createButton;
	
	/**
	 * Tab captions and their underlines. Whichever underline is VISIBLE also records the active
	 * tab, and handleItemClick and onActivityResult read it to choose between reloading
	 * attachments and reloading a folder.
	 */
	private TextView knowledgeBaseTab;
	private TextView accessoryTab;
	private TextView knowledgeBaseUnderline;
	private TextView accessoryUnderline;
	
	/**
	 * Pull-to-refresh list with both pull refresh and load-more enabled. After each page the
	 * footer is shown or hidden depending on whether a full page came back.
	 */
	private XListView fileListView; 
	
	/**
	 * Folder whose contents the knowledge tab shows. New folders are created inside it, and it is
	 * reloaded when the knowledge tab is tapped again.
	 */
	private String currentFolderId;
	/**
	 * Replaced by a new instance after every completed load, so a reference to an older adapter no
	 * longer matches what the list shows.
	 */
	private FileFragmentFolderListAdapter listAdapter;
	
	
	/**
	 * Entries of the upload dialog, found again each time showUploadDialog inflates it.
	 */
	private LinearLayout uploadFileLayout;
	private LinearLayout createFolderButton;
	/**
	 * Buttons of the knowledge-tab toolbar. Their click listeners are replaced every time a row is
	 * selected, so they act on the holder of the row selected last.
	 */
	private LinearLayout renameLayout;
	private LinearLayout downloadLayout;
	private LinearLayout deleteLayout;
	private LinearLayout removeLayout;
	/**
	 * Bottom toolbar for the knowledge tab, shown only while a row there is selected.
	 */
	private View operationToolbar;
	private RelativeLayout extraLayout; //附件布局栏
	
	private RelativeLayout knowledgeLayout;  //资料库布局栏
	private LinearLayout accessoryDownloadLayout; //附件下载布局
	private LinearLayout originalRecordLayout; //原始记录布局
	private View accessoryToolbar; //附件列表时底部操作栏
	private LinearLayout moveButtons; //移动按钮布局
	/**
	 * Kept as a field because the rename confirm listener reads its text after the dialog is
	 * built. Each new rename dialog overwrites it.
	 */
	private EditText renameEditText; //重命名文本框
	private TextView moveOkButton;//移动确定按钮
	private TextView moveCancelButton;//移动取消按钮
	
	
	
	/**
	 * First of eight parallel lists describing the current rows. Index i in every list belongs to
	 * the same row, so any add or remove must touch all eight together or a row will mix fields
	 * from different items.
	 */
	private ArrayList<String> fileNames = new ArrayList<String>();//文件名称
	/**
	 * Holds the folder id for folder rows, the folderId-value of the containing folder for
	 * documents, attachmentId for attachments, and null for the return row.
	 */
	private ArrayList<String> folderIds = new ArrayList<String>();//文件夹id
	/**
	 * Holds the parent folder id only for folder rows. For documents and attachments it holds the
	 * file URL, which a row click passes on as the download id and which image rows use as the
	 * thumbnail source.
	 */
	private ArrayList<String> parentIds = new ArrayList<String>();//父文件夹id
	private ArrayList<String> creators = new ArrayList<String>();//创建者
	/**
	 * The value f marks a folder. Document and attachment rows carry their documentType or
	 * attachmentType, and the return row carries null.
	 */
	private ArrayList<String> fileTypes = new ArrayList<String>();//文件类型
	/**
	 * Only characters 5 to 9 of createdOn are kept, so a value laid out as yyyy-MM-dd hh:mm shows
	 * as MM-dd. Empty or missing values become empty strings.
	 */
	private ArrayList<String> createdDates = new ArrayList<String>();//创建时间
	/**
	 * Size in bytes, with -1 for folders and the return row so the adapter hides the size label
	 * for them.
	 */
	private ArrayList<Integer> fileSizes = new ArrayList<Integer>();//文件大小
	/**
	 * Holds the literal string null for folder and return rows, documentId for documents and
	 * objectId-value for attachments. The adapter reads its first three characters to label an
	 * attachment's source.
	 */
	private ArrayList<String> objectIds = new ArrayList<String>();//附件所属ID
	/**
	 * Index of the top of folderStack. It is incremented before each push and decremented after
	 * each pop, so folderStack.get(folderStackIndex) is the open folder.
	 */
	private int folderStackIndex = 0;
	/**
	 * Navigation path from the root, with entry 0 the root id added by setupFolderView and the
	 * last entry the open folder. For example, opening A and then B from root R gives [R, A, B]
	 * with index 2. The move and upload actions use the last entry as their target folder.
	 */
	private ArrayList<String> folderStack = new ArrayList<String>();//已浏览记录栈
	/**
	 * Selection flag per row position, shared by the fragment and the adapter. Each new adapter
	 * resets it to false for every row, and selecting a row first clears all others, so at most
	 * one flag is true.
	 */
	private Map<Integer, Boolean> selectionStates = new HashMap<Integer, Boolean>();
	private int selectedPosition = -1;
	/**
	 * Folder rows from the last loadFolderContents reply. onRefresh reuses them to rebuild folder
	 * rows without querying folders again.
	 */
	private List<Map<String, String>> folderData = new ArrayList<Map<String, String>>();
	
	/**
	 * Name of the row last toggled on the knowledge tab. The download button refuses a name that
	 * has no dot, or whose first dot is its first character.
	 */
	private String selectedFileName; //选中文件名称
	
	/**
	 * Document query for the open folder. It is kept so onLoadMore and onRefresh can resend it
	 * with only firstResult changed.
	 */
	private RequestParams folderQueryParams; //知识库参数
	/**
	 * Attachment query built by loadAttachments, resent by the paging and refresh code with a new
	 * firstResult.
	 */
	private RequestParams attachmentQueryParams; //附件列表参数
	/**
	 * Equals knowledgeLibraryName or attachmentLabel and picks the tab-specific branch in the
	 * adapter, onLoadMore and onRefresh. It is also passed to the search screen as the entity
	 * extra.
	 */
	private String currentEntityName;
	
	/**
	 * Host activity, captured in onAttach before onCreateView runs. It is the context for dialogs,
	 * toasts, downloads and every adapter.
	 */
	private FileActivity fileActivity;

	/**
	 * 控制分页的参数，起始数量
	 */
	private int pageStart = 0;

	/**
	 * 控制分页的变量，当前起始位置
	 */
	private int pageOffset = 0;

	/**
	 * 控制分页的变量，每页加载的数量
	 */
	private int pageSize = 20;
	
	/**
	 * 异步刷新
	 */
	private Handler handler = new Handler();

	/**
	 * Permission flags filled from the checkPrivileges reply, all false until it arrives. The
	 * create, write and delete flags guard the matching upload, new-folder, rename, move and
	 * delete actions, which otherwise show the no-privilege toast.
	 */
	private boolean canCreateFolder = false;
	private boolean canReadFolder = false;
	private boolean canWriteFolder = false;
	private boolean canDeleteFolder = false; 
	private boolean canCreateDocument = false;
	private boolean canReadDocument = false;
	private boolean canWriteDocument = false;
	private boolean canDeleteDocument = false;
	
	/**
	 * Localized tab labels. The row, paging and refresh code tells the tabs apart by comparing
	 * currentEntityName with these exact strings.
	 */
	private String knowledgeLibraryName = LocaleStrings.getString("knowledgeLibrary");
	private String attachmentLabel = LocaleStrings.getString("attachment");
	
	private GradientDrawable emailBgDrawable; 
	private GradientDrawable msgBgDrawable;
	

	/**
	 * Inflates the layout, looks up every view and sets the initial state: both toolbars hidden
	 * and a loading dialog shown. The dialog stays up until the first document reply in
	 * loadFolderContents dismisses it.
	 */
	public View onCreateView(android.view.LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the root layout parameters of file_fragment are not
		// resolved against the container.
		View mFileFragment = inflater.inflate(R.layout.file_fragment, null);
		
		backButton = (ImageView) mFileFragment.findViewById(R.id.file_fragment_back_btn);
		entityNameView = (TextView) mFileFragment.findViewById(R.id.file_fragment_entity_name);
		entityNameView.setText(knowledgeLibraryName);
		searchButton = (ImageView) mFileFragment.findViewById(R.id.file_fragment_search_btn);
		createButton = (ImageView) mFileFragment.findViewById(R.id.file_fragment_create_btn);
		
		knowledgeBaseTab = (TextView) mFileFragment.findViewById(R.id.file_fragment_knowledge_base);
		knowledgeBaseTab.setText(knowledgeLibraryName);
		accessoryTab = (TextView) mFileFragment.findViewById(R.id.file_fragment_accessory);
		accessoryTab.setText(attachmentLabel);
		knowledgeBaseUnderline = (TextView) mFileFragment.findViewById(R.id.file_fragment_knowledge_base_underline);
		accessoryUnderline = (TextView) mFileFragment.findViewById(R.id.file_fragment_accessory_underline);
		
		
		fileListView = (XListView) mFileFragment.findViewById(R.id.file_fragment_file_list);
		fileListView.setPullRefreshEnable(true);
		fileListView.setPullLoadEnable(true);
		fileListView.setXListViewListener(this);


		renameLayout = (LinearLayout) mFileFragment.findViewById(R.id.file_fragment_operation_layout_view_rename);
		downloadLayout = (LinearLayout) mFileFragment.findViewById(R.id.file_fragment_operation_layout_view_download);
		deleteLayout = (LinearLayout) mFileFragment.findViewById(R.id.file_fragment_operation_layout_view_delete);
		removeLayout = (LinearLayout) mFileFragment.findViewById(R.id.file_fragment_operation_layout_view_remove);
		operationToolbar = mFileFragment.findViewById(R.id.file_fragment_operation_layout_view_toolbar);
		
		accessoryToolbar = mFileFragment.findViewById(R.id.file_fragment_accessory_operation_layout_view_toolbar);
		moveButtons = (LinearLayout) mFileFragment.findViewById(R.id.file_fragment_movebtns);
		moveOkButton = (TextView) mFileFragment.findViewById(R.id.file_fragment_moveok);
		moveCancelButton = (TextView) mFileFragment.findViewById(R.id.file_fragment_movecancle);
		
		accessoryDownloadLayout = (LinearLayout) mFileFragment.findViewById(R.id.file_fragment_accessory_operation_layout_view_download);
		originalRecordLayout = (LinearLayout) mFileFragment.findViewById(R.id.file_fragment_accessory_operation_layout_view_original_record);
		
		knowledgeLayout = (RelativeLayout) mFileFragment.findViewById(R.id.file_knowledge);
		extraLayout = (RelativeLayout) mFileFragment.findViewById(R.id.file_extra);
		
		// Toolbars stay hidden until a row is selected.
		operationToolbar.setVisibility(View.INVISIBLE);
		accessoryToolbar.setVisibility(View.INVISIBLE);
		// Uses fileActivity, which onAttach set before this method runs.
		DialogUtils2.createLoadingDialog(fileActivity).show();
		
		knowledgeLibraryName=LocaleStrings.getString("knowledgeLibrary");
		attachmentLabel = LocaleStrings.getString("attachment");
		
		
		return mFileFragment;
	}

	@Override
	public void onAttach(Activity activity) {
		// The host must be a FileActivity; any other activity makes this cast throw
		// ClassCastException.
		fileActivity = (FileActivity) activity;
		super.onAttach(activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Starts the privilege request. The folder list loads only from its success callback,
		// while the search and back listeners below are set right away without waiting for it.
		this.checkPrivileges();
		searchButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), FileFragmentFileSearchActivity.class);
				intent.putExtra("entity", currentEntityName);
				getActivity().startActivity(intent);
			}
		});
		
		backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				fileActivity.finish();
			}
		});
	}
	
	/**
	 * Asks the server in one request which of eight folder and document privileges the user holds,
	 * sending their codes as a JSON list. The reply is read as a map from code to boolean. After
	 * the flags are stored, setupFolderView builds the rest of the screen, so the list loads only
	 * when this request succeeds.
	 */
	public void checkPrivileges() {
		List<Integer> pCodeList = new ArrayList<Integer>();
		pCodeList.add(Privileges.CREATE_FOLDER.getCode());
		pCodeList.add(Privileges.READ_FOLDER.getCode());
		pCodeList.add(Privileges.WRITE_FOLDER.getCode());
		pCodeList.add(Privileges.DELETE_FOLDER.getCode());
		pCodeList.add(Privileges.CREATE_DOCUMENT.getCode());
		pCodeList.add(Privileges.READ_DOCUMENT.getCode());
		pCodeList.add(Privileges.WRITE_DOCUMENT.getCode());
		pCodeList.add(Privileges.DELETE_DOCUMENT.getCode());
	
		RequestParams params = new RequestParams();
		params.put("pCodeList", JsonUtils.toJson(pCodeList));
		HttpUtils.post("mobileApp/checkPrivileges", params, new JsonResponseHandler() {
			
			@Override
			public void onSuccess(String response) {
				// The TypeToken keeps the generic Map<Integer, Boolean> type, so JSON keys are
				// read as integer codes that match getCode().
				Map<Integer, Boolean> result = JsonUtils.fromJson(response, new TypeToken<Map<Integer, Boolean>>(){});
				canCreateFolder = result.get(Privileges.CREATE_FOLDER.getCode());
				canReadFolder = result.get(Privileges.READ_FOLDER.getCode());
				canWriteFolder = result.get(Privileges.WRITE_FOLDER.getCode());
				canDeleteFolder = result.get(Privileges.DELETE_FOLDER.getCode());
				canCreateDocument = result.get(Privileges.CREATE_DOCUMENT.getCode());
				canReadDocument = result.get(Privileges.READ_DOCUMENT.getCode());
				canWriteDocument = result.get(Privileges.WRITE_DOCUMENT.getCode());
				canDeleteDocument = result.get(Privileges.DELETE_DOCUMENT.getCode());

				setupFolderView();
			}
		});	
	}

	/**
	 * Pushes the root onto folderStack, shows the knowledge tab, loads the root folder and wires
	 * the tab and create buttons. The create button depends on the tab: on the knowledge tab it
	 * opens the upload dialog, on the attachment tab it only toasts, and each tab click rebinds
	 * it.
	 */
	public void setupFolderView() {
		
		folderStack.add("009-000000000000000000000000000000000000");//起始目录为根目录
		// folderStackIndex is 0 here, so this reads the root id just pushed. folderStack.get(0) is
		// the value other methods compare against to detect the root.
		currentFolderId = folderStack.get(folderStackIndex);
		
		emailBgDrawable = (GradientDrawable)getResources().getDrawable(R.drawable.share_to_custom_email_bg_shape);
		msgBgDrawable = (GradientDrawable)getResources().getDrawable(R.drawable.share_to_custom_msg_bg_shape);
		

		//默认显示为知识库
		showKnowledgeTab();
		// Loads folders and then documents; the loading dialog from onCreateView is dismissed at
		// the end of that chain.
		loadFolderContents(currentFolderId);
		currentEntityName = knowledgeLibraryName; 
		
		// Attachment tab: hides both toolbars because a selection from the other tab no longer
		// applies, then reloads attachments from the first page.
		extraLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showAttachmentTab();
				entityNameView.setText(attachmentLabel);
				currentEntityName = attachmentLabel;
				operationToolbar.setVisibility(View.INVISIBLE);
				accessoryToolbar.setVisibility(View.INVISIBLE);
				loadAttachments();
				createButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						Toast.makeText(fileActivity, "附件列表无法新建或上传", Toast.LENGTH_SHORT).show();
						
					}
				});
			}
		});
		
		// Knowledge tab: reloads the folder that was open before switching, since the attachment
		// tab leaves currentFolderId unchanged.
		knowledgeLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showKnowledgeTab();
				entityNameView.setText(knowledgeLibraryName);
				currentEntityName = knowledgeLibraryName;
				operationToolbar.setVisibility(View.INVISIBLE);
				accessoryToolbar.setVisibility(View.INVISIBLE);
				loadFolderContents(currentFolderId);
				createButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						showUploadDialog();					
					}
				});
			}
		});
			
			
		// Initial binding, used until a tab click replaces it.
		createButton.setOnClickListener(new OnClickListener() {
				
			@Override
			public void onClick(View v) {
				showUploadDialog();					
			}
		});
		
	}
	
	/** 目录列表项点击方法 
	 * @param parentId      当前文件的父id
	 * @param fileName		文件名称
	 * @param folderId		文件夹Id
	 * @param flag			标识是文件夹或是文件,f 表示文件夹,d表示文件,其他表示附件
	 * @param position		项位置*/
	public void handleItemClick(String parentId,String fileName,String flag,String folderId,int position) {
		// The condition reduces to: the name contains a dot and the flag is not f. Such rows are
		// files, opened through the cache. Every other row is handled as navigation.
		if(fileName.contains(".") && (!fileName.contains(".") || !"f".equals(flag))){
			// Photo rows are fetched as images under the tempPhoto tag and voice rows under
			// tempVoice, while all others use tempAttachment. parentId here carries the row's file
			// URL.
			if (flag.equals("photo")) {
				openOrDownload("tempPhoto", parentId, true);
			}else if (flag.equals("voice")) {
				openOrDownload("tempVoice", parentId, false);
			}else {
				openOrDownload("tempAttachment", parentId, false);
			}
		} else {
			// A row whose parent is the root is a top-level folder, so it is opened and pushed
			// onto folderStack.
			if (parentId.equals(folderStack.get(0))) {
				currentFolderId = folderId;
				loadFolderContents(currentFolderId);
				folderStack.add(++folderStackIndex, currentFolderId);
			} else if (position == 0) {
				if (fileName.equals(LocaleStrings.getString("returnToThePreviousDirectory"))) {
					// Reads the previous entry before popping. With [R, A, B] and index 2,
					// currentFolderId becomes A, B is removed and the index drops to 1.
					currentFolderId = folderStack.get(folderStackIndex - 1);
					// When the attachment tab is active, the attachment list is reloaded instead
					// of a folder.
					if (accessoryUnderline.getVisibility()==View.VISIBLE) {
						loadAttachments();
					}else {
						loadFolderContents(currentFolderId);
					}
					folderStack.remove(folderStackIndex--);
				} else if (fileName.equals(LocaleStrings.getString("returnToRootDirectory"))) {
					// Shows the root without changing currentFolderId or folderStack.
					loadFolderContents(folderStack.get(0));
				}
			} else {
				// Any other folder row is opened and pushed, as in the top-level case.
				currentFolderId = folderId;
				loadFolderContents(currentFolderId);
				folderStack.add(++folderStackIndex, currentFolderId);
			}
		}
	}
	
	/**
	 * 当前选中的为文件，根据所选记录调用方法打开或下载
	 * @param tag    缓存标志
	 * @param id     文件Id，检测是否存在已下载文件
	 * @param isImg  标志参数是否图片格式
	 */
	private void openOrDownload(String tag, String id, Boolean isImg){
		// Looks up a previously downloaded copy for this tag and id. A null path means there is no
		// copy, so the file is fetched.
		String cacheDir = FileCache.getCachedFilePath(tag, id);
		if(cacheDir==null){
			//不存在缓存则下载
			downloadFile(tag, id, isImg);
		}else {
			File f = new File(cacheDir);
			// PowerPoint, Excel, PDF and Word types are fetched again even when cached; any other
			// type opens straight from the cache.
			String type = getMimeType(f);
			//如果是文档格式类型，重新下载后查看
			if("application/vnd.ms-powerpoint".equals(type)||"application/vnd.ms-excel".equals(type)||
					"application/pdf".equals(type)||"application/msword".equals(type)){
				downloadFile(tag, id, isImg);
			}else{
				//直接打开
				openFile(f);
			}
		}
	}
	
	/**
	 * 下载文件
	 * @param tag    缓存标志
	 * @param id     文件Id，检测是否存在已下载文件
	 * @param isImg  标志参数是否图片格式
	 */
	private void downloadFile(String tag, String id, Boolean isImg){
		// Loading dialog, dismissed in both the success and the failure callback.
		DialogUtils2.createLoadingDialog(fileActivity).show();
		// On success the downloaded path is opened with openFile, and progress is ignored. isImg
		// is passed to FileDownloader unchanged.
		FileDownloader.download(fileActivity, id, tag, null, new DownloadSuccessCallback() {
			
			@Override
			public void onSuccess(byte[] binaryData, String path) {
				DialogUtils2.dismissLoadingDialog();
				//下载成功，直接打开
				File f = new File(path);
				openFile(f);
			}
		}, new DownloadFailureCallback() {
			
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {
				DialogUtils2.dismissLoadingDialog();
				Toast.makeText(fileActivity, LocaleStrings.getString("fileLoadFailed"), Toast.LENGTH_SHORT).show();
			}
		}, new DownloadProgressCallback() {
			
			@Override
			public void onProgress(int progress, int contentLength) {
				// 下载进度
			}
		}, isImg, null);
	}
	
	/**
	 * 点击知识库按钮，显示知识库
	 */
	private void showKnowledgeTab(){
		knowledgeBaseUnderline.setVisibility(View.VISIBLE);
		accessoryUnderline.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * 点击附件按钮，显示附件列表
	 */
	private void showAttachmentTab(){
		knowledgeBaseUnderline.setVisibility(View.INVISIBLE);
		accessoryUnderline.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Shows a server thumbnail for an image row; an empty or null URL leaves the icon unchanged.
	 */
	private void loadThumbnail(String aUrl, ImageView aImg){
		if (!"".equals(aUrl) && aUrl != null) {
			// The thumbnail URL is built from the server address, the session token, the file URL
			// and a 50 by 50 size.
			String thumbUrl = FileDownloader.buildThumbnailUrl(WiseApplication.getServerUrl(),WiseApplication.getSessionToken(), aUrl, "w50h50");
			ImageLoader.displayImage(fileActivity, aImg, thumbUrl, R.drawable.default_avatar, R.drawable.default_avatar);
		}
	}
	
	
	/**
	 * 加载目录内容
	 */
	public void loadFolderContents(final String folderId) {
		// Two chained requests fill the knowledge list for folderId. The first gets up to 50
		// subfolders sorted by name, with no paging for folders; the second gets the first page of
		// documents sorted by file name. A new adapter is built only after the second reply, and
		// an error reply at either step stops the chain without setting one.
		RequestParams params = new RequestParams();
		params.put("firstResult", String.valueOf(0));
		params.put("maxResults", String.valueOf(50));
		params.put("entityName", "Folder");
		params.put("fieldNames", "folderName@@@parentFolderId@@@folderId@@@createdBy@@@createdOn");
		// The id is placed between single quotes in the criteria text.
		params.put("criteria",String.format("parentFolderId = '%s' order by folderName", folderId));
		HttpUtils.post("mobileApp/queryListView", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String result) {
				if (JsonUtils.hasError(result)) {
					return;
				}
				LogUtils.debug("folders", "" + result);
				DynamicListViewJsonEntity o = JsonUtils.parseListViewEntity(result);
				// Saved so onRefresh can rebuild folder rows without sending this request.
				folderData = o.getData();
				fileNames.clear();
				parentIds.clear();
				folderIds.clear();
				creators.clear();
				fileTypes.clear();
				createdDates.clear();
				fileSizes.clear();
				objectIds.clear();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
				// Below the root, row 0 is a synthetic return row with null fields, size -1 and
				// objectId "null". handleItemClick recognises it by position 0 and its label.
				if (!folderId.equals(folderStack.get(0))) {
					fileNames.add(LocaleStrings.getString("returnToThePreviousDirectory"));
					parentIds.add(null);
					folderIds.add(null);
					creators.add(null);
					fileTypes.add(null);
					createdDates.add(null);
					fileSizes.add(-1);
					objectIds.add("null");
				}
				// Folder rows get flag f and size -1, so the adapter shows a folder icon and no
				// size.
				for (int i = 0; i < folderData.size(); i++) {
					fileNames.add(folderData.get(i).get("folderName"));
					parentIds.add(folderData.get(i).get("parentFolderId-value"));
					folderIds.add((folderData.get(i).get("folderId")));
					creators.add((folderData.get(i).get("createdBy")));
					fileTypes.add("f");
					if (folderData.get(i).get("createdOn") != null && !"".equals((folderData.get(i).get("createdOn")))) {
						createdDates.add(folderData.get(i).get("createdOn").substring(5, 10));
					} else {
						createdDates.add("");
					}
					fileSizes.add(-1);
					objectIds.add ("null");
				}

				// Stored rather than local because onLoadMore and onRefresh resend it. pageOffset
				// restarts at 0 for the newly opened folder.
				folderQueryParams = new RequestParams();
				pageOffset = 0;
				folderQueryParams.put("firstResult", String.valueOf(pageOffset));
				folderQueryParams.put("maxResults", String.valueOf(pageSize));
				folderQueryParams.put("entityName", "Document");
				folderQueryParams.put("fieldNames","documentId@@@documentFileName@@@documentFileUrl@@@folderId@@@createdOn@@@documentFileSize@@@createdBy@@@documentType");
				folderQueryParams.put("criteria",String.format("folderId = '%s' order by documentFileName", folderId));
				HttpUtils.post("mobileApp/queryListView",folderQueryParams, new JsonResponseHandler() {
					@Override
					public void onSuccess(String result) {
						if (JsonUtils.hasError(result)) {
							return;
						}
						LogUtils.debug("files", "" + result);
						DynamicListViewJsonEntity o = JsonUtils.parseListViewEntity(result);
						List<Map<String, String>> data = o.getData();
						for (int i = 0; i < data.size(); i++) {
							fileNames.add(data.get(i).get("documentFileName"));
							parentIds.add(data.get(i).get("documentFileUrl"));
							folderIds.add((data.get(i).get("folderId-value")));
							creators.add((data.get(i).get("createdBy")));
							fileTypes.add((data.get(i).get("documentType")));
							if (data.get(i).get("createdOn") != null && !"".equals((data.get(i).get("createdOn")))) {
								createdDates.add(data.get(i).get("createdOn").substring(5, 10));
							} else {
								createdDates.add("");
							}
							// documentFileSize is parsed as an int, so a missing or non-numeric
							// size throws NumberFormatException inside this callback.
							fileSizes.add(Integer.parseInt(data.get(i).get("documentFileSize")));
							objectIds.add(data.get(i).get("documentId"));
						}

						// Fewer than pageSize (20) documents means this was the last page, so the
						// load-more footer is hidden. A reply of exactly 20 keeps the footer even
						// if no more exist.
						if (data.size() < pageSize) {
							fileListView.hideFooter();
						} else {
							fileListView.showFooter();
						}
						// The new adapter copies the lists and resets selectionStates. Because it
						// is created after both replies, folders always come first, then
						// documents.
						listAdapter = new FileFragmentFolderListAdapter(fileActivity, fileNames, parentIds, folderIds, creators, createdDates, fileSizes,fileTypes,objectIds);
						fileListView.setAdapter(listAdapter);
						listAdapter.notifyDataSetChanged();
						//关闭进度条
						DialogUtils2.dismissLoadingDialog();
					}
				});
			}
			
		});
	}
	
	/**
	 * 加载附件列表
	 */
	public void loadAttachments() {
		// Clears the shared row lists and requests the first 20 attachments, newest first. Rows
		// map attachmentFileUrl into parentIds, attachmentId into folderIds and objectId-value
		// into objectIds, so the adapter can label and open the source record.
		fileNames.clear();
		parentIds.clear();
		folderIds.clear();
		creators.clear();
		fileTypes.clear();
		createdDates.clear();
		fileSizes.clear();
		objectIds.clear();
		
		if (listAdapter !=null) {
			listAdapter.notifyDataSetChanged();
		}
		
		attachmentQueryParams = new RequestParams();
		pageOffset = 0;
		attachmentQueryParams.put("firstResult", String.valueOf(pageOffset));
		attachmentQueryParams.put("maxResults", String.valueOf(pageSize));
		attachmentQueryParams.put("entityName","Attachment");
		attachmentQueryParams.put("fieldNames", "attachmentId@@@objectId@@@attachmentFileName@@@attachmentFileUrl@@@attachmentFileSize@@@attachmentType@@@createdOn@@@createdBy");
		// The org id is compared with one fixed id. A match queries every attachment, while any
		// other org gets only those the current user created.
		if (WiseApplication.getOrgId().equals("023-000000000000000000000000000000000000")) 
		{//该角色查询全部附件，否则只查询本人创建的附件
			attachmentQueryParams.put("criteria", "(1=1) order by createdOn desc");
		} else {
			attachmentQueryParams.put("criteria", String.format("createdBy = '%s' order by createdOn desc", WiseApplication.getUserId()));
		}
		HttpUtils.post("mobileApp/queryListView",attachmentQueryParams, new JsonResponseHandler() {
			@Override
			public void onSuccess(String result) {
				LogUtils.debug("attachment", result);
				DynamicListViewJsonEntity o = JsonUtils.parseListViewEntity(result);
				List<Map<String, String>> data = o.getData();
				LogUtils.debug("attachmentData", ""+ data );
				for (int i = 0; i < data.size(); i++) {
					fileNames.add(data.get(i).get("attachmentFileName"));
					parentIds.add((data.get(i).get("attachmentFileUrl")));
					folderIds.add((data.get(i).get("attachmentId")));
					creators.add((data.get(i).get("createdBy")));
					fileTypes.add((data.get(i).get("attachmentType")));
					if(data.get(i).get("createdOn") != null && !"".equals((data.get(i).get("createdOn")))) {
						createdDates.add(data.get(i).get("createdOn").substring(5, 10));
					} else {
						createdDates.add("");
					}
					fileSizes.add(Integer.parseInt(data.get(i).get("attachmentFileSize")));
					objectIds.add(data.get(i).get("objectId-value"));
				}
				// Same last-page rule as the document loader: fewer than pageSize rows hides the
				// footer.
				if(data.size() < pageSize) {
					fileListView.hideFooter();
				}else {
					fileListView.showFooter();
				}
				LogUtils.debug("objectId",""+String.valueOf(objectIds));
				listAdapter = new FileFragmentFolderListAdapter(fileActivity, fileNames, parentIds, folderIds, creators, createdDates, fileSizes,fileTypes,objectIds);
				fileListView.setAdapter(listAdapter);
				listAdapter.notifyDataSetChanged();
			}
			
		});
		
	}
	
	/**
	 * Shows a dialog at 80 percent of the screen width offering upload and new folder. Each entry
	 * checks its permission flag when tapped, and the dialog closes either way.
	 */
	public void showUploadDialog() {
		View mUploadDialogView = LayoutInflater.from(fileActivity).inflate(R.layout.file_fragment_upload_layout, null);
		uploadFileLayout = (LinearLayout) mUploadDialogView.findViewById(R.id.file_fragment_upload_layout_upload_file);
		createFolderButton = (LinearLayout) mUploadDialogView.findViewById(R.id.file_fragment_upload_layout_create_folder);
		LinearLayout exitLayout = (LinearLayout) mUploadDialogView.findViewById(R.id.file_fragment_upload_layout);
		final Dialog uploadDialog = new Dialog(fileActivity,R.style.exit_dialog_style);
		uploadDialog.setCanceledOnTouchOutside(true);
		uploadFileLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (canCreateDocument) {
				    Intent intent = new Intent();
                    intent.setClass(getActivity(), FileFragmentFileListActivity.class);
                    // Uploads go into the folder at the top of folderStack, which is the open
                    // folder on the knowledge tab.
                    intent.putExtra("folderId", folderStack.get(folderStack.size() - 1));
                    // Request code 2007. onActivityResult reacts to the result code
                    // RESULT_UPLOADED and does not check this request code.
                    startActivityForResult(intent, 2007);
					uploadDialog.dismiss();
				} else {
					uploadDialog.dismiss();
					ToastUtils.showToast(fileActivity,LocaleStrings.getString("noPrivilegeOperation"));
				}
			}
		});
		createFolderButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (canCreateFolder) {
					showCreateFolderDialog();
					uploadDialog.dismiss();
				} else {
					uploadDialog.dismiss();
					ToastUtils.showToast(fileActivity,LocaleStrings.getString("noPrivilegeOperation"));
				}
			}
		});

		// The content is the layout's root LinearLayout, set to MATCH_PARENT (-1) in both
		// directions.
		uploadDialog.addContentView(exitLayout, new LayoutParams(-1, -1));
		uploadDialog.setCanceledOnTouchOutside(true);
		setDialogWidth(uploadDialog, fileActivity);
		uploadDialog.show();
	}
	
	/**
	 * Prompts for a folder name and creates the folder under currentFolderId, while an empty name
	 * only toasts. Either way the field is cleared and the dialog closed.
	 */
	public void showCreateFolderDialog() {
		View createFolderDialogView = LayoutInflater.from(fileActivity).inflate(R.layout.create_new_folder_layout, null);
		final EditText createFolderNameEdt = (EditText) createFolderDialogView.findViewById(R.id.create_new_folder_nameedt);
		TextView createFolderTitle = (TextView) createFolderDialogView.findViewById(R.id.create_new_folder_title);
		TextView createFolderCreateButton = (TextView) createFolderDialogView.findViewById(R.id.create_new_folder_createbtn);
		TextView createFolderCancelButton = (TextView) createFolderDialogView.findViewById(R.id.create_new_folder_cancelbtn);
		LinearLayout exitLayout = (LinearLayout) createFolderDialogView.findViewById(R.id.create_new_folder_layout);
		createFolderTitle.setText(LocaleStrings.getString("newAddFolder"));
		final Dialog createFolderDialog = new Dialog(fileActivity,R.style.exit_dialog_style);
		createFolderDialog.setCanceledOnTouchOutside(true);
		createFolderCreateButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Focusing the field and requesting the soft keyboard happen in the create click
				// itself, just before the name is read.
				createFolderNameEdt.setFocusable(true);
				createFolderNameEdt.setFocusableInTouchMode(true);
				createFolderNameEdt.requestFocus();
				InputMethodManager inputManager = (InputMethodManager) fileActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(createFolderNameEdt, 0);
				// Only an exactly empty name is rejected; a name made of spaces is sent as it is.
				if (createFolderNameEdt.getText().toString() != null && !"".equals(createFolderNameEdt.getText().toString())) {
					createFolder(currentFolderId,createFolderNameEdt.getText().toString());
				} else {
					Toast.makeText(fileActivity, LocaleStrings.getString("folderNameCouldnotBeEmpty"), Toast.LENGTH_SHORT).show();						
				}
				createFolderNameEdt.setText("");
				createFolderDialog.dismiss();
			}
		});
		
		createFolderCancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				createFolderDialog.dismiss();
			}
		});
			
		createFolderDialog.addContentView(exitLayout, new LayoutParams(-1, -1));
		createFolderDialog.setCanceledOnTouchOutside(true);
		setDialogWidth(createFolderDialog, fileActivity);
		createFolderDialog.show();
	}
	
	/**
	 * Creates the folder, then queries for a folder with the same name and parent to get its id.
	 * It then opens that folder and pushes it onto folderStack, as a normal folder click would.
	 */
	public void createFolder(final String aParentFolderId,final String aFolderName) {
		RequestParams params = new RequestParams();
		params.add("entityName", "Folder");
		Map<String, String> data = new HashMap<String, String>();
 
		data.put("folderName", aFolderName);
		data.put("parentFolderId", aParentFolderId);
		// entityData is the JSON form of the two-field map, holding the name and the parent folder
		// id.
		params.add("entityData", JsonUtils.toJson(data));		
		HttpUtils.post("mobileApp/create", params, new JsonResponseHandler() {

			@Override
			public void onSuccess(String returnString) {
				if(JsonUtils.hasError(returnString)){
					return;
				}LogUtils.debug("create", returnString);
				Toast.makeText(fileActivity, LocaleStrings.getString("folderNameCreatSucceed"), Toast.LENGTH_SHORT).show();
				
				RequestParams params = new RequestParams();
				params.put("firstResult", String.valueOf(0));
				params.put("maxResults", String.valueOf(1));
				params.put("entityName", "Folder");
				params.put("fieldNames", "folderId");
				// Single quotes in the name are doubled so a name like Q3's plan stays inside the
				// quoted criteria. maxResults 1 takes the first match.
				params.put("criteria",String.format("folderName = '%s' and parentFolderId = '%s'", escapeCriteriaValue(aFolderName), aParentFolderId));
				
				HttpUtils.post("mobileApp/queryListView", params, new JsonResponseHandler() {

					@Override
					public void onSuccess(String result) {
						if(JsonUtils.hasError(result)){
							return;
						}
						LogUtils.debug("newFolderId", result);
						DynamicListViewJsonEntity o = JsonUtils.parseListViewEntity(result);
						List<Map<String, String>> data2 = o.getData();
						// With no match, the new folder is not entered and the current list is
						// left as it is.
						if (data2 == null || data2.isEmpty()) {
							return;
						}
						String newFolderId = data2.get(0).get("folderId");
						LogUtils.debug("newFolderId", newFolderId);
						currentFolderId = newFolderId;
						loadFolderContents(currentFolderId);
						folderStack.add(++folderStackIndex, currentFolderId);
					}
				});
			}
		});

	}
	
	/**
	 * Looks up the approval's systemTypeCode and opens ApprovalDetailActivity with it. An empty
	 * result toasts that the record no longer exists.
	 */
	public void openApprovalDetail(final String approvalId) {
		RequestParams params = new RequestParams();
		params.put("firstResult", String.valueOf(0));
		params.put("maxResults", String.valueOf(1));
		params.put("entityName","Approval");
		params.put("fieldNames", "systemTypeCode");
		params.put("criteria",String.format("approvalId = '%s'", approvalId));
		HttpUtils.post("mobileApp/queryListView",params,new JsonResponseHandler() {
			@Override
			public void onSuccess(String returnString) {
				LogUtils.debug("approvalParams", returnString);
				List<Map<String, String>> data = JsonUtils.parseListViewEntity(returnString).getData();
				if(data.size()==0){
					Toast.makeText(getActivity(),LocaleStrings.getString("recordNotExistOrDelete"), Toast.LENGTH_SHORT).show();
				}else{
					String approvalType = data.get(0).get("systemTypeCode");
					Intent intent = new Intent();
					intent.setClass(fileActivity, ApprovalDetailActivity.class);
					intent.putExtra("approvalId", approvalId);
					intent.putExtra("approvalType", approvalType);
					intent.putExtra("approvalParam", "ApprovalDetailMsgParam");
					fileActivity.startActivity(intent);
				}
			}
		});
	}
	
	/**
	 * Same lookup for an Activity record; the type found is passed as systemType to
	 * EventViewGraphActivity.
	 */
	public void openActivityDetail(final String activityId) {
		RequestParams params = new RequestParams();
		params.put("firstResult", String.valueOf(0));
		params.put("maxResults", String.valueOf(1));
		params.put("entityName","Activity");
		params.put("fieldNames", "systemTypeCode");
		params.put("criteria",String.format("activityId = '%s'",activityId));
		HttpUtils.post("mobileApp/queryListView",params,new JsonResponseHandler() {
			@Override
			public void onSuccess(String returnString) {
				LogUtils.debug("activityParams", returnString);
				List<Map<String, String>> data = JsonUtils.parseListViewEntity(returnString).getData();
				LogUtils.debug("activityParams", data.toString());
				if(data.size()==0){
					Toast.makeText(getActivity(), LocaleStrings.getString("recordNotExistOrDelete"), Toast.LENGTH_SHORT).show();
				}else{
					String activityType=data.get(0).get("systemTypeCode");
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), EventViewGraphActivity.class);
                    intent.putExtra("activityId", activityId);
                    intent.putExtra("systemType", activityType);
                    intent.putExtra("eventMsgParam", "eventCheckParam");
                    startActivity(intent);
				}
			}
		
		});
	}
	
	/**
	 * Doubles each single quote for use inside a quoted criteria value, so Q3's becomes Q3''s. A
	 * null value stays null.
	 */
	private static String escapeCriteriaValue(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Sets the dialog window width to 80 percent of the display width, truncated to an int, so a
	 * 1080-pixel-wide display gives 864 pixels. The context must be an Activity because of the
	 * cast.
	 */
	private static void setDialogWidth(Dialog dialog, Context mContext) {
		Window dialogWindow = dialog.getWindow();
		Display d = ((Activity)mContext).getWindowManager().getDefaultDisplay();// 获取屏幕宽、高用
		WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
		p.width = (int) (d.getWidth() * 0.8); // 宽度设置为屏幕0.8
		dialogWindow.setAttributes(p);
	}
	
	/**
	 * Renders the eight parallel lists as rows and owns the per-row actions. It copies the lists
	 * when built, so the fragment can clear and refill its own lists while this adapter keeps its
	 * snapshot until a new adapter replaces it. A tap on a row's icon or body navigates or opens,
	 * and the selection image toggles selection and rebinds the fragment's toolbars to that row.
	 */
	public class FileFragmentFolderListAdapter extends BaseAdapter {

		private ArrayList<String> folderName = new ArrayList<String>();
		private ArrayList<String> parentFolderId = new ArrayList<String>();
		private ArrayList<String> folderId = new ArrayList<String>();
		private ArrayList<String> createdBy = new ArrayList<String>();
		private ArrayList<String>flag = new ArrayList<String>();
		private ArrayList<String> createdOn = new ArrayList<String>();
		private ArrayList<Integer> folderSize = new ArrayList<Integer>();
		private ArrayList<String> objectId = new ArrayList<String>();

		/**
		 * Copies each list with clear and addAll, decodes every row icon once from resources, and
		 * marks each row unselected in the shared selectionStates map.
		 */
		@SuppressLint("UseSparseArrays")
		public FileFragmentFolderListAdapter(Context context, ArrayList<String> folderName,
				ArrayList<String> parentFolderId, ArrayList<String> folderId, ArrayList<String> createdBy, ArrayList<String> createdOn, ArrayList<Integer> folderSize,ArrayList<String> flag,ArrayList<String> objectId) {
			this.context = context;
			this.folderName.clear();
			this.folderName.addAll(folderName);
			this.parentFolderId.clear();
			this.parentFolderId.addAll(parentFolderId);
			this.folderId.clear();
			this.folderId.addAll(folderId);
			this.createdBy.clear();
			this.createdBy.addAll(createdBy);
			this.folderSize.clear();
			this.folderSize.addAll(folderSize);
			this.createdOn.clear();
			this.createdOn.addAll(createdOn);	
			this.flag.clear();
			this.flag.addAll(flag);
			this.objectId.clear();
			this.objectId.addAll(objectId);
			this.folder = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.folder);
			this.file = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.small_ico_image);
			this.back = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.fileback);
			this.world = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.small_ico_doc);
			this.txt = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.small_ico_txt);
			this.ppt = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.small_ico_ppt);
			this.excel = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.small_ico_xls);
			this.pdf = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.small_ico_pdf);
		    this.mp3 = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.small_ico_mp3);
			this.wma = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.small_ico_wma);
			this.aac = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.small_ico_aac);
			this.wav = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.small_ico_wav);
		    this.gp = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.small_ico_3gp);
			this.mp4 = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.small_ico_mp4);
			this.rmvb = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.small_ico_rmvb);
			this.rm = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.small_ico_rm);
		    this.avi = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.small_ico_avi);
			this.png = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.small_ico_png);
			this.jpg = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.small_ico_jpg);
			this.gif = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.small_ico_gif);
			this.jpeg = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.small_ico_jpeg);
			this.bmp = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.small_ico_bmp);
			
		    // Must cover every position, because getView and the click handlers unbox
		    // selectionStates.get(position), which throws NullPointerException for a missing key.
		    selectionStates.clear();		    
		    for(int j=0;j<folderName.size();j++){
		    	 selectionStates.put(j, false);		    	
		    }
		}

		@Override
		public int getCount() {
			return folderName.size();
		}

		@Override
		public Object getItem(int position) {
			return folderName.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses row views through FolderItemHolder, fills the text views, picks an icon and a
		 * size label, and attaches click listeners that capture this position. Hidden text views
		 * in the row hold the ids, URL and flag, and the click handlers read those views rather
		 * than the lists.
		 */
		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final FolderItemHolder holder;
			final String name = folderName.get(position);
			final String parentId = parentFolderId.get(position);
			final String folderId = this.folderId.get(position);
			final String creator = createdBy.get(position);
			final String flag = this.flag.get(position);
			final String createdOn = this.createdOn.get(position);
			final Integer fileSize = this.folderSize.get(position);
			final String objectId = this.objectId.get(position);
			
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.file_fragment_folderlist_item, null);
				holder = new FolderItemHolder();
				holder.folderName = (TextView) convertView.findViewById(R.id.file_fragment_folderlist_item_foldername);
				holder.folderIcon = (ImageView) convertView.findViewById(R.id.file_fragment_folderlist_item_foldericon);
				holder.folderIdView = (TextView) convertView.findViewById(R.id.file_fragment_folderlist_item_folderid);
				holder.createdByView = (TextView) convertView.findViewById(R.id.file_fragment_folderlist_item_createdby);
				holder.parentFolderIdView = (TextView) convertView.findViewById(R.id.file_fragment_folderlist_item_parentfolderid);
				holder.flagView = (TextView) convertView.findViewById(R.id.file_fragment_folderlist_item_flag);
				holder.createdOnView = (TextView) convertView.findViewById(R.id.file_fragment_folderlist_item_createdon);
				holder.folderSizeView = (TextView) convertView.findViewById(R.id.file_fragment_folderlist_item_foldersize);
				holder.detailLayout = (LinearLayout) convertView.findViewById(R.id.file_fragment_folderlist_item_detail);
				holder. comeView = (TextView) convertView.findViewById(R.id.file_fragment_folderlist_item_come);
				holder.sourceView = (TextView) convertView.findViewById(R.id.file_fragment_folderlist_item_source);
				holder.objectIdView = (TextView) convertView.findViewById(R.id.file_fragment_folderlist_item_objectid);
				convertView.setTag(holder);
			} else {
				holder = (FolderItemHolder) convertView.getTag();
			}
			// Looked up on every call, reused views included, instead of only when the holder is
			// created.
			holder.operationImage = (ImageView) convertView.findViewById(R.id.file_fragment_folderlist_item_operationimg);

			holder.folderName.setText(name);
			holder.folderIdView.setText(folderId);
			holder.objectIdView.setText(objectId);
			holder.parentFolderIdView.setText(parentId);
			holder.flagView.setText(flag);
			
			// Example sizes: 50 shows <1KB, 51200 shows 50KB and 1572864 shows 1.5M. Values from
			// 100 up to 99999 are shown in KB and larger ones in MB.
			if (fileSize == -1) {
				holder.folderSizeView.setVisibility(View.GONE);
			} else {
				holder.folderSizeView.setVisibility(View.VISIBLE);
				if (fileSize < 100) {
					holder.folderSizeView.setText("<1KB | ");
				} else if (fileSize>= 100 && fileSize < 100000) {
					DecimalFormat df = new DecimalFormat("###.#");
					holder.folderSizeView.setText(df.format(Double.parseDouble(fileSize.toString()) / 1024) + "KB | ");
				} else {
					DecimalFormat df = new DecimalFormat("###.#");
					holder.folderSizeView.setText(df.format(Double.parseDouble(fileSize.toString()) / 1024 / 1024)+ "M | ");
				}
			}
			
			//如果为附件列表，加载相应附件布局
			if (currentEntityName.equals(attachmentLabel)) {
				// On the attachment tab the source label and creator are shown. The first three
				// characters of objectId choose the source label, and any other prefix leaves the
				// label text as it was.
				holder. comeView.setVisibility(View.VISIBLE);
				holder.sourceView.setVisibility(View.VISIBLE);
				holder.createdByView.setVisibility(View.VISIBLE);
				
				if(objectId!=null && !"".equals(objectId))
				{
					if (objectId.substring(0,3).equals("004")) {
						holder.sourceView.setText(LocaleStrings.getString("freshLog"));
					} else if (objectId.substring(0,3).equals("002")) {
						holder.sourceView.setText(LocaleStrings.getString("customerEnclosure"));
					} else if (objectId.substring(0,3).equals("011")) {
						holder.sourceView.setText(LocaleStrings.getString("approvalEnclosure"));
					} else if (objectId.substring(0,3).equals("006")) {
						holder.sourceView.setText(LocaleStrings.getString("commentEnclosure"));
					}
				}
				holder.createdByView.setText(" | by "+creator);
			}
			
			holder.createdOnView.setText(createdOn);

			// Same test as handleItemClick: a dotted name with a flag other than f is a file and
			// gets a type icon. Folders and the return row fall through to the later branches.
			if (name.contains(".")&&(!name.contains(".") ||!"f".equals(flag))) {
				holder.operationImage.setVisibility(View.VISIBLE);
				// Matches txt anywhere in the name, so a name such as txt_notes.pdf also gets the
				// text icon.
				if (name.contains("txt")) {
					holder.folderIcon.setImageBitmap(this.txt);
				} else if (name.contains(".doc") || name.contains(".docx")) {
					holder.folderIcon.setImageBitmap(this.world);
				} else if (name.contains(".ppt") || name.contains(".pptx")) {
					holder.folderIcon.setImageBitmap(this.ppt);
				} else if (name.contains(".xls") || name.contains(".xlsx")) {
					holder.folderIcon.setImageBitmap(this.excel);
				} else if (name.contains(".pdf")) {
					holder.folderIcon.setImageBitmap(this.pdf);
				} else if (name.contains(".mp3")) {
					holder.folderIcon.setImageBitmap(this.mp3);
				} else if (name.contains(".wma")) {
					holder.folderIcon.setImageBitmap(this.wma);
				} else if (name.contains(".aac")) {
					holder.folderIcon.setImageBitmap(this.aac);
				} else if (name.contains(".wav")) {
					holder.folderIcon.setImageBitmap(this.wav);
				} else if (name.contains(".3gp")) {
					holder.folderIcon.setImageBitmap(this.gp);
				} else if (name.contains(".mp4")) {
					holder.folderIcon.setImageBitmap(this.mp4);
				} else if (name.contains(".rmvb")) {
					// Tested before .rm, because a name like clip.rmvb also contains .rm.
					holder.folderIcon.setImageBitmap(this.rmvb);
				} else if (name.contains(".rm")) {
					holder.folderIcon.setImageBitmap(this.rm);
				} else if (name.contains(".avi")) {
					holder.folderIcon.setImageBitmap(this.avi);
				} else if (name.contains(".png") || name.contains(".jpg")|| name.contains(".gif")|| name.contains(".jpeg")|| name.contains(".bmp")) {
					//图片类型加载缩略图
					String url = holder.parentFolderIdView.getText().toString();
					// Image rows show a thumbnail fetched from the URL held in the hidden
					// parent-id view.
					loadThumbnail(url, holder.folderIcon);
				}else {
					holder.folderIcon.setImageBitmap(this.file);
				}
			} else if (name.equals(LocaleStrings.getString("returnToThePreviousDirectory")) || name.equals(LocaleStrings.getString("returnToRootDirectory"))) {
				// Return rows get the back icon and hide the size, date and selection image.
				holder.folderIcon.setImageBitmap(this.back);
				holder.operationImage.setVisibility(View.GONE);
				holder.folderSizeView.setVisibility(View.GONE);
				holder.createdOnView.setVisibility(View.GONE);
			} else {
				// Folder rows show the date and selection image again, since a reused view may
				// have been a return row that hid them.
				holder.operationImage.setVisibility(View.VISIBLE);
				holder.createdOnView.setVisibility(View.VISIBLE);
				holder.folderIcon.setImageBitmap(this.folder);
			}

			// check state
			if (selectionStates.get(position)) {
				// The selection image mirrors selectionStates, so notifyDataSetChanged redraws the
				// one selected row after a toggle.
				holder.operationImage.setImageResource(R.drawable.selected_item);
			} 
			else {
				holder.operationImage.setImageResource(R.drawable.unselected_item);
			}
						
			holder.operationImage.setTag(Integer.valueOf(position));
			holder.sourceView.setTag(Integer.valueOf(position));
			final FolderItemHolder holderRef = holder;
			// Tapping the source label opens the record the attachment came from, for the
			// fresh-log and approval labels only.
			holder.sourceView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					String objectId = holder.objectIdView.getText().toString();
					if (holder.sourceView.getText().toString().equals(LocaleStrings.getString("freshLog"))) {
						openActivityDetail(objectId);
					}
					else if (holder.sourceView.getText().toString().equals(LocaleStrings.getString("approvalEnclosure"))) {
						openApprovalDetail(objectId);
					}
				}
			});
			
			// Toggles this row's selection. Selecting clears every other flag first, so only one
			// row is selected, and shows the toolbar for the current tab. Deselecting hides that
			// toolbar and the move buttons.
			holder.operationImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					System.out.println("position:"+position+"---------isSelected-----------------"+selectionStates.get(position));
					List<Integer> pCodeList = new ArrayList<Integer>();
					pCodeList.add(Privileges.CREATE_FOLDER.getCode());
					pCodeList.add(Privileges.READ_FOLDER.getCode());
					pCodeList.add(Privileges.WRITE_FOLDER.getCode());
					pCodeList.add(Privileges.DELETE_FOLDER.getCode());
					pCodeList.add(Privileges.CREATE_DOCUMENT.getCode());
					pCodeList.add(Privileges.READ_DOCUMENT.getCode());
					pCodeList.add(Privileges.WRITE_DOCUMENT.getCode());
					pCodeList.add(Privileges.DELETE_DOCUMENT.getCode());

					RequestParams params = new RequestParams();
					params.put("pCodeList", JsonUtils.toJson(pCodeList));
					if (holder.flagView.getText().toString().equals("f")) {
						params.put("objectId", holder.folderIdView.getText().toString());
					} else {
						params.put("objectId", holder.objectIdView.getText().toString());
					}
					
					boolean isSelected = selectionStates.get(position);
					
					if (currentEntityName.equals(knowledgeLibraryName)) 
					{
						// Remembered for the download check, whether the row is being selected or
						// deselected.
						selectedFileName = holder.folderName.getText().toString();
						if (isSelected) {
							holder.operationImage.setImageResource(R.drawable.unselected_item);
							selectionStates.put(position, false);
							moveButtons.setVisibility(View.INVISIBLE);
							operationToolbar.setVisibility(View.INVISIBLE);
						}else{
							holder.operationImage.setImageResource(R.drawable.selected_item);
							// Clears every flag before setting this one, so selecting a second row
							// drops the first.
							for(int j=0;j<folderName.size();j++){
								 selectionStates.put(j, false);		    	
						    }
							selectionStates.put(position, true);						
							operationToolbar.setVisibility(View.VISIBLE);
							// Each bind replaces the listener on a shared toolbar button and
							// captures this row's holder, so the row selected last owns the
							// toolbar.
							bindRenameClick(holder);
							bindRemoveClick(holder);
							bindDeleteClick(position, holder);
							bindDownloadClick(holder);
						}
						listAdapter.notifyDataSetChanged();
						
					} else if (currentEntityName.equals(attachmentLabel)) {
						// Deselecting also hides the move buttons, in case a move was under way
						// for this row.
						if (isSelected) {
							holder.operationImage.setImageResource(R.drawable.unselected_item);
							selectionStates.put(position, false);
							moveButtons.setVisibility(View.INVISIBLE);
							accessoryToolbar.setVisibility(View.INVISIBLE);
						}
						else{
							holder.operationImage.setImageResource(R.drawable.selected_item);
							for(int j=0;j<folderName.size();j++){
								 selectionStates.put(j, false);		    	
						    }
							selectionStates.put(position, true);
							accessoryToolbar.setVisibility(View.VISIBLE);
						}
						
						// The attachment toolbar's download and original-record buttons are
						// rebound on every toggle, deselection included.
						accessoryDownloadLayout.setOnClickListener(new OnClickListener() {
						
							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.setClass(getActivity(), FileFragmentDownloadActivity.class);
								String url = holder.parentFolderIdView.getText().toString();
								String filename = holder.folderName.getText().toString();
								String type = holder.flagView.getText().toString();
								intent.putExtra("downloadFileUrl", url);
								intent.putExtra("downloadFileName", filename);
								intent.putExtra("type", type);
								getActivity().startActivity(intent);
							}
						});
						// Opens the source record through the same label check as the source
						// view's own click.
						originalRecordLayout.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								
								String objectId = holder.objectIdView.getText().toString();
								if (holder.sourceView.getText().toString().equals(LocaleStrings.getString("freshLog"))) {
									openActivityDetail(objectId);
								}
								else if (holder.sourceView.getText().toString().equals(LocaleStrings.getString("approvalEnclosure"))) {
									openApprovalDetail(objectId);
								}
							}
						});
						listAdapter.notifyDataSetChanged();
					}
				}

				// Download opens FileFragmentDownloadActivity with the row's URL and name and type
				// file. A selected name with no dot, or whose first dot is its first character, is
				// treated as a folder and only toasts.
				private void bindDownloadClick(final FolderItemHolder holder) {
					downloadLayout.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {

							if (selectedFileName.indexOf(".")>0) {
								Intent intent = new Intent();
								intent.setClass(getActivity(), FileFragmentDownloadActivity.class);
								String url = holder.parentFolderIdView.getText().toString();
								String filename = holder.folderName.getText().toString();
								intent.putExtra("downloadFileUrl", url);
								intent.putExtra("downloadFileName", filename);
								intent.putExtra("type", "file");
								getActivity().startActivity(intent);
							} else {
								Toast.makeText(fileActivity, LocaleStrings.getString("folderCannotBeDownloaded"), Toast.LENGTH_SHORT).show();
							}
						}
					});
				}

				// Confirms, then deletes the selected row on the server: folders by folderId,
				// documents by objectId, which holds the documentId. After success the row is
				// removed at the same index from all eight adapter lists, so the adapter shrinks
				// without a reload, and the loading dialog and toolbar are closed.
				private void bindDeleteClick(final int position,final FolderItemHolder holder) {
										
					deleteLayout.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Flag f applies the folder delete permission and warning; any other
							// flag uses the document ones.
							if (holder.flagView.getText().toString().equals("f")) {
								if (canDeleteFolder) {
									View createNewFolderDialogView = LayoutInflater.from(context).inflate(R.layout.app_exit_dialog, null);
									TextView deleteDialogWarnTextView = (TextView) createNewFolderDialogView.findViewById(R.id.app_eixt_warn_tv);
									LinearLayout exitLayout = (LinearLayout) createNewFolderDialogView.findViewById(R.id.app_exit_lay);
									TextView deleteDialogCancleButton = (TextView) createNewFolderDialogView.findViewById(R.id.app_exit_cancle);
									TextView deleteDialogSureButton = (TextView) createNewFolderDialogView.findViewById(R.id.app_exit_sure);
									deleteDialogWarnTextView.setText(LocaleStrings.getString("sureToDeleteTheFolder"));
									final Dialog deleteDialog = new Dialog(context,R.style.exit_dialog_style);
									deleteDialog.setCanceledOnTouchOutside(true);
									deleteDialogSureButton.setOnClickListener(new OnClickListener() {
	
										@Override
										public void onClick(View v) 
										{
											deleteDialog.dismiss();										
											//开启进度条显示
											DialogUtils2.createLoadingDialog(fileActivity).show();
											
											RequestParams params = new RequestParams();
											params.put("entityId", holder.folderIdView.getText().toString());
											HttpUtils.post("mobileApp/delete", params, new JsonResponseHandler() {
	
												@Override
												public void onSuccess(String returnString) {
													if(JsonUtils.hasError(returnString)){
														return;
													}
													LogUtils.debug("deleteFolder", "" + returnString);
													// These eight removes keep the adapter's lists
													// aligned. The fragment's own lists still contain
													// the row until the next load.
													folderName.remove(position);
													FileFragmentFolderListAdapter.this.folderId.remove(position);
													createdBy.remove(position);
													parentFolderId.remove(position);
													FileFragmentFolderListAdapter.this.flag.remove(position);
													FileFragmentFolderListAdapter.this.createdOn.remove(position);
													folderSize.remove(position);
													FileFragmentFolderListAdapter.this.objectId.remove(position);
													for(int j=0;j<folderName.size();j++)
													{
														selectionStates.put(position, false);
													}
													listAdapter.notifyDataSetChanged();
													DialogUtils2.dismissLoadingDialog();
													Toast.makeText(fileActivity, LocaleStrings.getCombined("delete","success"), Toast.LENGTH_SHORT).show();
													operationToolbar.setVisibility(View.INVISIBLE);
												}
											});
										}
									});
									deleteDialogCancleButton.setOnClickListener(new OnClickListener() {
	
										@Override
										public void onClick(View v) {
											deleteDialog.dismiss();
										}
									});
									deleteDialog.addContentView(exitLayout, new LayoutParams(-1, -1));
									setDialogWidth(deleteDialog, fileActivity);
									deleteDialog.show();
								} else {
									ToastUtils.showToast(fileActivity,LocaleStrings.getString("noPrivilegeOperation"));
								}
							} else {
								if (canDeleteDocument) {
									View createNewFolderDialogView = LayoutInflater.from(context).inflate(R.layout.app_exit_dialog, null);
									TextView deleteDialogWarnTextView = (TextView) createNewFolderDialogView.findViewById(R.id.app_eixt_warn_tv);
									LinearLayout exitLayout = (LinearLayout) createNewFolderDialogView.findViewById(R.id.app_exit_lay);
									TextView deleteDialogCancleButton = (TextView) createNewFolderDialogView.findViewById(R.id.app_exit_cancle);
									TextView deleteDialogSureButton = (TextView) createNewFolderDialogView.findViewById(R.id.app_exit_sure);
									deleteDialogWarnTextView.setText(LocaleStrings.getString("sureWantToDelete"));
									final Dialog deleteDialog = new Dialog(context,R.style.exit_dialog_style);
									deleteDialog.setCanceledOnTouchOutside(true);
									deleteDialogSureButton.setOnClickListener(new OnClickListener() {
	
										@Override
										public void onClick(View v) {
											deleteDialog.dismiss();
											//开启进度条显示
											DialogUtils2.createLoadingDialog(fileActivity).show();
											RequestParams params = new RequestParams();
											params.put("entityId", holder.objectIdView.getText().toString());
											HttpUtils.post("mobileApp/delete", params, new JsonResponseHandler() {
	
												@Override
												public void onSuccess(String returnString) {
													if(JsonUtils.hasError(returnString)){
														return;
													}
													LogUtils.debug("deleteFolder", "" + returnString);
													folderName.remove(position);
													FileFragmentFolderListAdapter.this.folderId.remove(position);
													createdBy.remove(position);
													
													parentFolderId.remove(position);
													FileFragmentFolderListAdapter.this.flag.remove(position);
													FileFragmentFolderListAdapter.this.createdOn.remove(position);
													folderSize.remove(position);
													FileFragmentFolderListAdapter.this.objectId.remove(position);
													for(int j=0;j<folderName.size();j++)
													{
														selectionStates.put(position, false);
													}
													listAdapter.notifyDataSetChanged();
													//关闭进度条显示
													DialogUtils2.dismissLoadingDialog();
													Toast.makeText(fileActivity, LocaleStrings.getCombined("delete","success"), Toast.LENGTH_SHORT).show();
													operationToolbar.setVisibility(View.INVISIBLE);
												}
	
											});
										}
									});
									deleteDialogCancleButton.setOnClickListener(new OnClickListener() {
	
										@Override
										public void onClick(View v) {
											deleteDialog.dismiss();
										}
									});
									deleteDialog.addContentView(exitLayout, new LayoutParams(-1, -1));
									setDialogWidth(deleteDialog, fileActivity);
									deleteDialog.show();
								} else {
									ToastUtils.showToast(fileActivity,LocaleStrings.getString("noPrivilegeOperation"));
								}
							}
						}
					});
				}

				// Move takes two steps. The tap hides the toolbar and shows OK and Cancel; the
				// user then browses to the target folder, and OK sends an update that places the
				// item in the folder at the top of folderStack at that moment.
				private void bindRemoveClick(final FolderItemHolder holder) {
					removeLayout.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (holder.flagView.getText().toString().equals("f")) {
								if (canWriteFolder) {
									operationToolbar.setVisibility(View.INVISIBLE); //文件选项及操作隐藏
									moveButtons.setVisibility(View.VISIBLE); //显示移动确定取消按钮
									
									//点击取消后隐藏
									moveCancelButton.setOnClickListener(new OnClickListener() {
										
										@Override
										public void onClick(View v) {
											
											moveButtons.setVisibility(View.INVISIBLE);
											// Cancel returns to the toolbar without sending
											// anything.
											operationToolbar.setVisibility(View.VISIBLE);
										}
									});
									//点击确定后调用移动方法
									moveOkButton.setOnClickListener(new OnClickListener() {
										
										@Override
										public void onClick(View v) {
											
											RequestParams params = new RequestParams();
											params.put("entityName", "Folder");
											Map<String, String> data = new HashMap<String, String>();
											data.put("folderName", holder.folderName.getText().toString());
											data.put("folderId", holder.folderIdView.getText().toString());
											// The folder's new parent is whichever folder is open
											// when OK is tapped.
											data.put("parentFolderId", folderStack.get(folderStack.size()-1));
											params.put("entityData", JsonUtils.toJson(data));
											HttpUtils.post("mobileApp/update", params, new JsonResponseHandler() {
												
												@Override
												public void onSuccess(String returnString) {
													
													if(JsonUtils.hasError(returnString)){
														return;
													}
													
													moveButtons.setVisibility(View.INVISIBLE);
													operationToolbar.setVisibility(View.VISIBLE);
													// Reloads the target folder so the moved item
													// appears in the list.
													loadFolderContents(folderStack.get(folderStack.size()-1));
												}
											});
										}
									});
								} else {
									ToastUtils.showToast(fileActivity,LocaleStrings.getString("noPrivilegeOperation"));
								}
							} else {
								if (canWriteDocument) {
									operationToolbar.setVisibility(View.INVISIBLE); //文件选项及操作隐藏
									moveButtons.setVisibility(View.VISIBLE); //显示移动确定取消按钮
									
									//点击取消后隐藏
									moveCancelButton.setOnClickListener(new OnClickListener() {
										
										@Override
										public void onClick(View v) {
											
											moveButtons.setVisibility(View.INVISIBLE);
											operationToolbar.setVisibility(View.VISIBLE);
										}
									});
									//点击确定后调用移动方法
									moveOkButton.setOnClickListener(new OnClickListener() {
										
										@Override
										public void onClick(View v) {
											
											RequestParams params = new RequestParams();
											params.put("entityName", "Document");
											Map<String, String> data = new HashMap<String, String>();
											// A document is moved by setting its folderId to the
											// open folder, while its name and URL are sent
											// unchanged.
											data.put("folderId", folderStack.get(folderStack.size()-1));
											data.put("documentId", holder.objectIdView.getText().toString());
											data.put("documentFileName", holder.folderName.getText().toString());
											data.put("documentFileUrl", holder.parentFolderIdView.getText().toString());
											params.put("entityData", JsonUtils.toJson(data));
											HttpUtils.post("mobileApp/update", params, new JsonResponseHandler() {
												
												@Override
												public void onSuccess(String returnString) {
											
													if(JsonUtils.hasError(returnString)){
														return;
													}
													
													moveButtons.setVisibility(View.INVISIBLE);
													operationToolbar.setVisibility(View.INVISIBLE);
													loadFolderContents(folderStack.get(folderStack.size()-1));
												}
											});
										}
									});
								} else {
									ToastUtils.showToast(fileActivity,LocaleStrings.getString("noPrivilegeOperation"));
								}
							}
						}
					});
				}

				// Opens a dialog prefilled with the current name. A name equal to any row name in
				// this adapter, the unchanged current name included, shows the exists dialog
				// instead of sending. Otherwise the Folder or Document record is updated with the
				// new name and the open folder is reloaded.
				private void bindRenameClick(final FolderItemHolder holder) {
					renameLayout.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (holder.flagView.getText().toString().equals("f")) {
								if (canWriteFolder) {
									View renameDialogView = LayoutInflater.from(fileActivity).inflate(R.layout.rename_dialog_view, null);
									// Stored in the fragment field, which the confirm listener
									// below reads.
									renameEditText = (EditText) renameDialogView.findViewById(R.id.rename_dialog_view_renameedt);
									renameEditText.setText(holder.folderName.getText().toString());
									TextView renameDialogCancleButton = (TextView) renameDialogView.findViewById(R.id.rename_dialog_view_cancle);
									TextView renameDialogSureButton = (TextView) renameDialogView.findViewById(R.id.rename_dialog_view_sure);
									LinearLayout renameLayout = (LinearLayout) renameDialogView.findViewById(R.id.rename_dialog_layout);
									final Dialog renameDialog = new Dialog(context,R.style.exit_dialog_style);
									renameDialog.setCanceledOnTouchOutside(true);
									renameDialogCancleButton.setOnClickListener(new OnClickListener() {
										
										@Override
										public void onClick(View v) {
											
											renameDialog.dismiss();
										}
									});
									renameDialogSureButton.setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View v) {

											String newFolderName = renameEditText.getText().toString();
											// Exact, case-sensitive match against every row name
											// in this adapter, folders and documents alike.
											if (folderName.contains(newFolderName)) {
												// 文件列表中存在同名项
												View renameDialogExistView = LayoutInflater.from(fileActivity).inflate(R.layout.rename_dialog_exist_view, null);
												TextView renameDialogExistSureButton = (TextView) renameDialogExistView.findViewById(R.id.rename_dialog_exist_view_sure);
												LinearLayout renameExistLayout = (LinearLayout) renameDialogExistView.findViewById(R.id.rename_dialog_exist_layout);
												final Dialog renameExistDialog = new Dialog(context,R.style.exit_dialog_style);
												renameExistDialog.setCanceledOnTouchOutside(true);
												renameDialogExistSureButton.setOnClickListener(new OnClickListener() {
													
													@Override
													public void onClick(View v) {
														// 关闭同名提示
														renameExistDialog.dismiss();
													}
												});
												renameExistDialog.addContentView(renameExistLayout, new LayoutParams(-1,-1));
												renameExistDialog.setCanceledOnTouchOutside(true);
												setDialogWidth(renameExistDialog, context);
												renameExistDialog.show();
											} else {
												RequestParams params = new RequestParams();
												params.put("entityName", "Folder");
												Map<String, String> data = new HashMap<String, String>();
												data.put("folderName", newFolderName);
												data.put("folderId", holder.folderIdView.getText().toString());
												// For folder rows this view holds the parent folder
												// id, so the folder stays where it is.
												data.put("parentFolderId", holder.parentFolderIdView.getText().toString());
												params.put("entityData", JsonUtils.toJson(data));
												HttpUtils.post("mobileApp/update", params, new JsonResponseHandler() {

													@Override
													public void onSuccess(String returnString) {
														if(JsonUtils.hasError(returnString)){
															return;
														}
														// The dialog stays open when the server reports an
														// error, so the name can be edited and sent again.
														renameDialog.dismiss();
														Toast.makeText(fileActivity, LocaleStrings.getCombined("rename","success"), Toast.LENGTH_SHORT).show();
														loadFolderContents(folderStack.get(folderStack.size()-1));
														
														operationToolbar.setVisibility(View.INVISIBLE);
													}
												});
											}
										}
									});
									renameDialog.addContentView(renameLayout, new LayoutParams(-1,-1));
									renameDialog.setCanceledOnTouchOutside(true);
									setDialogWidth(renameDialog, context);
									renameDialog.show();
								} else {
									ToastUtils.showToast(fileActivity,LocaleStrings.getString("noPrivilegeOperation"));
								}
							} else {
								if (canWriteDocument) {
									View renameDialogView = LayoutInflater.from(fileActivity).inflate(R.layout.rename_dialog_view, null);
									renameEditText = (EditText) renameDialogView.findViewById(R.id.rename_dialog_view_renameedt);
									renameEditText.setText(holder.folderName.getText().toString());
									TextView renameDialogCancleButton = (TextView) renameDialogView.findViewById(R.id.rename_dialog_view_cancle);
									TextView renameDialogSureButton = (TextView) renameDialogView.findViewById(R.id.rename_dialog_view_sure);
									LinearLayout renameLayout = (LinearLayout) renameDialogView.findViewById(R.id.rename_dialog_layout);
									final Dialog renameDialog = new Dialog(context,R.style.exit_dialog_style);
									renameDialog.setCanceledOnTouchOutside(true);
									renameDialogCancleButton.setOnClickListener(new OnClickListener() {
										
										@Override
										public void onClick(View v) {
											
											renameDialog.dismiss();
										}
									});
									renameDialogSureButton.setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View v) {

											String newFolderName = renameEditText.getText().toString();
											if (folderName.contains(newFolderName)) {
												// 文件列表中存在同名项
												View renameDialogExistView = LayoutInflater.from(fileActivity).inflate(R.layout.rename_dialog_exist_view, null);
												TextView renameDialogExistSureButton = (TextView) renameDialogExistView.findViewById(R.id.rename_dialog_exist_view_sure);
												LinearLayout renameExistLayout = (LinearLayout) renameDialogExistView.findViewById(R.id.rename_dialog_exist_layout);
												final Dialog renameExistDialog = new Dialog(context,R.style.exit_dialog_style);
												renameExistDialog.setCanceledOnTouchOutside(true);
												renameDialogExistSureButton.setOnClickListener(new OnClickListener() {
													
													@Override
													public void onClick(View v) {
														// 关闭同名提示
														renameExistDialog.dismiss();
													}
												});
												renameExistDialog.addContentView(renameExistLayout, new LayoutParams(-1,-1));
												renameExistDialog.setCanceledOnTouchOutside(true);
												setDialogWidth(renameExistDialog, context);
												renameExistDialog.show();
											} else {
												RequestParams params = new RequestParams();
												params.put("entityName", "Document");
												Map<String, String> data = new HashMap<String, String>();
												// For document rows the folder-id view holds the
												// containing folder's id and the parent-id view
												// holds the file URL, so both are sent back as they
												// are.
												data.put("folderId", holder.folderIdView.getText().toString());
												data.put("documentId", holder.objectIdView.getText().toString());
												data.put("documentFileName", newFolderName);
												data.put("documentFileUrl", holder.parentFolderIdView.getText().toString());
												params.put("entityData", JsonUtils.toJson(data));
												HttpUtils.post("mobileApp/update", params, new JsonResponseHandler() {

													@Override
													public void onSuccess(String returnString) {
														if(JsonUtils.hasError(returnString)){
															return;
														}
														renameDialog.dismiss();
														Toast.makeText(fileActivity, LocaleStrings.getCombined("rename","success"), Toast.LENGTH_SHORT).show();
														loadFolderContents(folderStack.get(folderStack.size()-1));
														
														operationToolbar.setVisibility(View.INVISIBLE);
													}
												});
											}
										}
									});
									renameDialog.addContentView(renameLayout, new LayoutParams(-1,-1));
									renameDialog.setCanceledOnTouchOutside(true);
									setDialogWidth(renameDialog, context);
									renameDialog.show();
								} else {
									ToastUtils.showToast(fileActivity,LocaleStrings.getString("noPrivilegeOperation"));
								}
							}
						}
					});
				}
			});
			
			// Row body tap: unless this row is selected, it clears every selection and hides both
			// toolbars. It then navigates or opens through handleItemClick using the row's hidden
			// views, while a selected row keeps its toolbar.
			holder.detailLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!selectionStates.get(position)) {
						operationToolbar.setVisibility(View.INVISIBLE);
						accessoryToolbar.setVisibility(View.INVISIBLE);
                        for (int j = 0; j < folderName.size(); j++) {
                             selectionStates.put(j, false);
                        }
                        listAdapter.notifyDataSetChanged();
                	}
					String aUrl = holderRef.parentFolderIdView.getText().toString();
					String aName = holderRef.folderName.getText().toString();
					String aType = holderRef.flagView.getText().toString();
					String aFolderId = holderRef.folderIdView.getText().toString();
					// Passes the URL or parent id as parentId and the flag as the type, in the
					// argument order handleItemClick expects.
					handleItemClick(aUrl, aName, aType, aFolderId, position);
				}
			});
			
			// The icon behaves exactly like the row body.
			holder.folderIcon.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (!selectionStates.get(position)) {
						operationToolbar.setVisibility(View.INVISIBLE);
						accessoryToolbar.setVisibility(View.INVISIBLE);
						for (int j = 0; j < folderName.size(); j++) {
	                         selectionStates.put(j, false);
	                    }
	                    listAdapter.notifyDataSetChanged();
					}
					String aUrl = holderRef.parentFolderIdView.getText().toString();
					String aName = holderRef.folderName.getText().toString();
					String aType = holderRef.flagView.getText().toString();
					String aFolderId = holderRef.folderIdView.getText().toString();
					handleItemClick(aUrl, aName, aType, aFolderId, position);
				}
			});
			return convertView;
		}

		

		/**
		 * View lookups for one row, stored as the row view's tag. Several are hidden text views
		 * that only carry data to the click handlers.
		 */
		public class FolderItemHolder {
			public TextView folderName;
			public ImageView folderIcon;
			public TextView folderIdView;
			public TextView createdByView;
			public TextView parentFolderIdView;
			public ImageView operationImage;
			public TextView flagView;
			public TextView createdOnView;
			public TextView folderSizeView;
			public LinearLayout detailLayout;
			public TextView comeView;
			public TextView sourceView;
			public TextView objectIdView;
		}
		
		/**
		 * Context for inflation and resources. The bitmaps below are decoded once per adapter and
		 * shared by all its rows.
		 */
		Context context;
		Bitmap back;
		Bitmap folder;
		Bitmap world;
		Bitmap txt;
		Bitmap file;
		Bitmap ppt;
		Bitmap excel;
		Bitmap pdf;
		Bitmap mp3;
		Bitmap wma;
		Bitmap aac;
		Bitmap wav;
		Bitmap gp;
		Bitmap mp4;
		Bitmap rmvb;
		Bitmap rm;
		Bitmap avi;
		Bitmap png;
		Bitmap jpg;
		Bitmap gif;
		Bitmap jpeg;
		Bitmap bmp;
	}

	/**
	 * Ends both XListView animations and stamps the refresh time; it runs after each page or
	 * refresh reply.
	 */
	private void stopRefreshing() {
		// 停止刷新动画
		fileListView.stopRefresh();
		fileListView.stopLoadMore();
		fileListView.setRefreshTime(DateUtils2.formatDateTime(new Date()));
	}

	/**
	 * After a 2-second delay, advances pageOffset by pageSize and fetches the next page for the
	 * active tab, appending to the shared lists. With a page size of 20, the first page starts at
	 * firstResult 0, the next at 20 and the one after at 40.
	 */
	@Override
	public void onLoadMore() {
		
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				pageOffset += pageSize;
				LogUtils.debug("currentEntity", currentEntityName);
				if (currentEntityName.equals(knowledgeLibraryName)) {
					// Removing and re-putting replaces only the page start, so the rest of the
					// stored query, including the folder criteria, stays as loadFolderContents set
					// it.
					folderQueryParams.remove("firstResult");
					folderQueryParams.put("firstResult", String.valueOf(pageOffset));
					HttpUtils.post("mobileApp/queryListView",folderQueryParams, new JsonResponseHandler() {
						@Override
						public void onSuccess(String result) {
							if(JsonUtils.hasError(result)){
								return;
							}
							 List<Map<String, String>> data = JsonUtils.parseListViewEntity(result).getData();
							 // An empty page only toasts, and the rows already shown are kept.
							 if(data.size()<1){
								 ToastUtils.showToast(fileActivity,LocaleStrings.getString("noMore"));
							 }else{
								 for(int i=0;i<data.size();i++){
										fileNames.add(data.get(i).get("documentFileName"));
										parentIds.add(data.get(i).get("documentFileUrl"));
										folderIds.add((data.get(i).get("folderId-value")));
										creators.add((data.get(i).get("createdBy")));
										fileTypes.add((data.get(i).get("documentType")));
										if(data.get(i).get("createdOn") != null && !"".equals(data.get(i).get("createdOn"))) {
											createdDates.add(data.get(i).get("createdOn").substring(5, 10));
										} else {
											createdDates.add("");
										}
										fileSizes.add(Integer.parseInt(data.get(i).get("documentFileSize")));
										objectIds.add(data.get(i).get("documentId"));
									}
									// A new adapter is built over the full lists, which resets
									// every selection flag to false.
									listAdapter = new FileFragmentFolderListAdapter(fileActivity, fileNames, parentIds,folderIds, creators, createdDates, fileSizes,fileTypes,objectIds);
									fileListView.setAdapter(listAdapter);
									listAdapter.notifyDataSetChanged();
							  }
							  stopRefreshing();
							  
							if(data.size() < pageSize) {
								fileListView.hideFooter();
							}else {
								fileListView.showFooter();
							}
						}
					});
				}else if(currentEntityName.equals(attachmentLabel)){
					// Attachment paging reuses the query from loadAttachments in the same way.
					attachmentQueryParams.remove("firstResult");
					attachmentQueryParams.put("firstResult", String.valueOf(pageOffset));
					HttpUtils.post("mobileApp/queryListView",attachmentQueryParams, new JsonResponseHandler() {
						@Override
						public void onSuccess(String result) {
							LogUtils.debug("attachment", result);
							DynamicListViewJsonEntity o = JsonUtils.parseListViewEntity(result);
							List<Map<String, String>> data = o.getData();
							LogUtils.debug("attachmentData", ""+ data );
							if(data.size()<1){
								 ToastUtils.showToast(fileActivity,LocaleStrings.getString("noMore"));
							}else{
								for (int i = 0; i < data.size(); i++) {
									fileNames.add(data.get(i).get("attachmentFileName"));
									parentIds.add((data.get(i).get("attachmentFileUrl")));
									folderIds.add((data.get(i).get("attachmentId")));
									creators.add((data.get(i).get("createdBy")));
									fileTypes.add((data.get(i).get("attachmentType")));
									if (data.get(i).get("createdOn") != null && !"".equals(data.get(i).get("createdOn"))) {
										createdDates.add(data.get(i).get("createdOn").substring(5, 10));
									} else {
										createdDates.add("");
									}
									fileSizes.add(Integer.parseInt(data.get(i).get("attachmentFileSize")));
									objectIds.add(data.get(i).get("objectId-value"));
								}
								listAdapter = new FileFragmentFolderListAdapter(fileActivity, fileNames, parentIds, folderIds, creators, createdDates, fileSizes,fileTypes,objectIds);
								fileListView.setAdapter(listAdapter);
								listAdapter.notifyDataSetChanged();
							}
							stopRefreshing();
							if(data.size() < pageSize) {
								fileListView.hideFooter();
							}else {
								fileListView.showFooter();
							}
						}
					});
				}
			}
		}, 2000);
	}

	/**
	 * After a 2-second delay, clears the row lists and reloads the first page for the active tab.
	 * On the knowledge tab the folder rows come from the cached folderData and only documents are
	 * requested again. Folder changes show up only after loadFolderContents runs.
	 */
	@Override
	public void onRefresh() {
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				fileNames.clear();
				parentIds.clear();
				folderIds.clear();
				creators.clear();
				fileTypes.clear();
				createdDates.clear();
				fileSizes.clear();
				objectIds.clear();
				pageOffset = 0;
				if (currentEntityName.equals(knowledgeLibraryName)) {
					// The return row is added when the top of folderStack is not the root, as
					// loadFolderContents does.
					if (!folderStack.get(folderStack.size() - 1).equals(folderStack.get(0))) {
						fileNames.add(LocaleStrings.getString("returnToThePreviousDirectory"));
						parentIds.add(null);
						folderIds.add(null);
						creators.add(null);
						fileTypes.add(null);
						createdDates.add(null);
						fileSizes.add(-1);
						objectIds.add("null");
					}
					for (int i = 0; i < folderData.size(); i++) {
						fileNames.add(folderData.get(i).get("folderName"));
						parentIds.add(folderData.get(i).get("parentFolderId-value"));
						folderIds.add((folderData.get(i).get("folderId")));
						creators.add((folderData.get(i).get("createdBy")));
						fileTypes.add("f");
						if(folderData.get(i).get("createdOn") != null && !"".equals((folderData.get(i).get("createdOn")))) {
							createdDates.add(folderData.get(i).get("createdOn").substring(5, 10));
						} else {
							createdDates.add("");
						}
						fileSizes.add(-1);
						objectIds.add("null");
					}

					// pageOffset was reset to 0 above, so the stored document query is resent for
					// the first page.
					folderQueryParams.remove("firstResult");
					folderQueryParams.put("firstResult", String.valueOf(pageOffset));
					HttpUtils.post("mobileApp/queryListView",folderQueryParams, new JsonResponseHandler() {
						@Override
						public void onSuccess(String result) {
							if(JsonUtils.hasError(result)){
								return;
							}
							// Toast shown on every successful refresh, before the rows are parsed.
							ToastUtils.showToast(fileActivity,LocaleStrings.getString("isNewest"));
							LogUtils.debug("files", "" + result);
							DynamicListViewJsonEntity o = JsonUtils.parseListViewEntity(result);
							List<Map<String, String>> data = o.getData();
							for (int i = 0; i < data.size(); i++) {
								fileNames.add(data.get(i).get("documentFileName"));
								parentIds.add(data.get(i).get("documentFileUrl"));
								folderIds.add((data.get(i).get("folderId-value")));
								creators.add((data.get(i).get("createdBy")));
								fileTypes.add((data.get(i).get("documentType")));
								if(data.get(i).get("createdOn") != null && !"".equals(data.get(i).get("createdOn"))) {
									createdDates.add(data.get(i).get("createdOn").substring(5, 10));
								} else {
									createdDates.add("");
								}
								fileSizes.add(Integer.parseInt(data.get(i).get("documentFileSize")));
								objectIds.add(data.get(i).get("documentId"));
							}
							listAdapter = new FileFragmentFolderListAdapter(fileActivity, fileNames, parentIds,folderIds, creators, createdDates, fileSizes,fileTypes,objectIds);
							fileListView.setAdapter(listAdapter);
							listAdapter.notifyDataSetChanged();
							stopRefreshing();
							if(data.size() < pageSize) {
								fileListView.hideFooter();
							}else {
								fileListView.showFooter();
							}
						}
					});
				} else if (currentEntityName.equals(attachmentLabel)) {
					attachmentQueryParams.remove("firstResult");
					attachmentQueryParams.put("firstResult",String.valueOf(pageOffset));
					HttpUtils.post("mobileApp/queryListView", attachmentQueryParams, new JsonResponseHandler() {
						@Override
						public void onSuccess(String result) {
							if (JsonUtils.hasError(result)) {
								return;
							}
							ToastUtils.showToast(fileActivity,LocaleStrings.getString("isNewest"));
							LogUtils.debug("attachment", result);
							DynamicListViewJsonEntity o = JsonUtils.parseListViewEntity(result);
							List<Map<String, String>> data = o.getData();
							LogUtils.debug("attachmentData", "" + data);
							for (int i = 0; i < data.size(); i++) {
								fileNames.add(data.get(i).get("attachmentFileName"));
								parentIds.add((data.get(i).get("attachmentFileUrl")));
								folderIds.add((data.get(i).get("attachmentId")));
								creators.add((data.get(i).get("createdBy")));
								fileTypes.add((data.get(i).get("attachmentType")));
								if(data.get(i).get("createdOn") != null && !"".equals(data.get(i).get("createdOn"))) {
									createdDates.add(data.get(i).get("createdOn").substring(5, 10));
								} else {
									createdDates.add("");
								}
								fileSizes.add(Integer.parseInt(data.get(i).get("attachmentFileSize")));
								objectIds.add(data.get(i).get("objectId-value"));
							}
							listAdapter = new FileFragmentFolderListAdapter(fileActivity, fileNames, parentIds,folderIds, creators, createdDates, fileSizes,fileTypes,objectIds);
							fileListView.setAdapter(listAdapter);
							listAdapter.notifyDataSetChanged();
							stopRefreshing();
							// This branch shows the footer only on a full page and does not hide
							// it after a shorter one.
							if(data.size() == pageSize) {
								fileListView.showFooter();
							}
						}
					});
				}
			}
		}, 2000);
	}
	
	@Override
	public void onResume() {
		super.onResume();		
	}
	
	/**
	 * When an upload screen returns RESULT_UPLOADED, reloads the active tab's list, judged by
	 * which underline is visible, and hides the knowledge toolbar. Any request code is accepted.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == FileFragmentFileListActivity.RESULT_UPLOADED) 
		{
			if (accessoryUnderline.getVisibility()==View.VISIBLE) {
				loadAttachments();
			}else {
				loadFolderContents(currentFolderId);
			}
			listAdapter.notifyDataSetChanged();
			operationToolbar.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * 用来打开各种格式的文档文件
	 * @param f  选中的文件
	 */
	public void openFile(File f){
		// Does nothing when FileOpener reports that the file cannot be opened.
		if(FileOpener.isOpenable(fileActivity, f)){
			Intent intent = new Intent();
			String type = getMimeType(f);
			// PowerPoint, Excel, PDF and Word types are shown in FileShowActivity with the file
			// URI and FileDownloader.crmParam, and PDFs also get isPdfFile.
			if("application/vnd.ms-powerpoint".equals(type)||"application/vnd.ms-excel".equals(type)||
					"application/pdf".equals(type)||"application/msword".equals(type)){
				intent.setClass(fileActivity, FileShowActivity.class);
				intent.setData(Uri.fromFile(f));
				intent.putExtra("crmParam",FileDownloader.crmParam);
                if("application/pdf".equals(type)){
                    intent.putExtra("isPdfFile",true);
                }
				System.out.println("crmParam:"+FileDownloader.crmParam);
			}
			else{
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setAction(Intent.ACTION_VIEW);
				FileOpener.setIntentDataAndType(intent, f, type);
			}
			startActivity(intent);
		}

	}
	
	/**
	 * 根据不同的文件类型生成媒体类型值，方便识别文件
	 * @param f 文件
	 * @return 媒体类型
	 */
	@SuppressLint("DefaultLocale")
	private String getMimeType(File f) {
		String end = null;
		
		String fName = f.getName();
		if (fName.length() != 0 && fName.contains(".")) { 
			end = fName.substring(fName.lastIndexOf(".") + 1, fName.length()).toLowerCase();
		} 
		// 无扩展名时按未知类型处理
		if (end == null) {
			return "*/*";
		}
		
		//音频包含：MP3,WMA,WAV,AAC,AMR
		if(end.equals("wma")||end.equals("mp3")||end.equals("wav")||end.equals("aac")||end.equals("amr")){
			end = "audio/*";
		}
		//视频包含：MP4,3GP,RMVB,RM,AVI
		else if(end.equals("mp4")||end.equals("3gp")||end.equals("rmvb")||end.equals("rm")||end.equals("avi")){
			end = "video/*";
		}
		//图片类型包含：JPG,GIF,PNG,JPEG,BMP
		else if(end.equals("jpg")||end.equals("png")||end.equals("jpeg")||end.equals("bmp")||end.equals("gif")){
			end = "image/*";
		}
		//PPT格式
		else if(end.equals("ppt")||end.equals("pptx")){
			end = "application/vnd.ms-powerpoint";
		}
		//EXCEL格式
		else if(end.equals("xls")||end.equals("xlsx")){
			end = "application/vnd.ms-excel";
		}
		//PDF格式
		else if(end.equals("pdf")){
			end = "application/pdf";
		}
		//WORD格式
		else if(end.equals("doc")||end.equals("docx")){
			end = "application/msword";
		} //TXT格式
		else if (end.equals("txt") || end.equals("html")) {
 
			// html is also reported as text/plain.
			end = "text/plain";
		} else {
 
			end = "*/*";
		}
		return end;
	}
}
