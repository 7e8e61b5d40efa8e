/*
 * Tests the file library against the stub server: the folder listing and its icons, opening a
 * document by its type, making a folder, refreshing, deleting, the rights check, an upload and
 * download round trip, refusals, the attachments tab and search. Each test logs in, opens the
 * library from the home page's Files tile, and then moves through the XListView with helpers that
 * scroll to a row and idle the main looper before reading it. Rows are counted without header and
 * footer views. Results are checked in the server's records, in toasts and in started intents.
 */
package com.velnorel.privatization.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velnorel.privatization.AppTestBase;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.addressbook.MyLoginActivity;
import com.velnorel.privatization.activity.common.FileActivity;
import com.velnorel.privatization.activity.common.MainGroupActivity;
import com.velnorel.privatization.activity.common.FileFragmentDownloadActivity;
import com.velnorel.privatization.activity.common.FileFragmentFileListActivity;
import com.velnorel.privatization.activity.common.FileFragmentFileSearchActivity;
import com.velnorel.privatization.activity.crm.listview.XListView;
import com.velnorel.privatization.utils.FileCache;
import com.velnorel.stubserver.CrmStubServer;
import com.velnorel.stubserver.Data;

import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Files: the library's folders and documents, a document opened by its type, a new folder, an
 * upload downloaded again with the same bytes, the file search, against the stub server.
 */
public class FilesTest extends AppTestBase {

	/**
	 * The id the tests expect for the Contracts folder, checked against a new folder's
	 * parentFolderId and an uploaded document's folderId.
	 */
	private static final String CONTRACTS = "009-0000000001";

	/** The library, from the home page's Files tile, after the log-in that started the home page with this intent. */
	private static FileActivity openFiles(Intent home) {
		MainGroupActivity h = start(MainGroupActivity.class, home);
		Predicate<View> files = v -> v instanceof TextView && "Files".equals(((TextView) v).getText().toString());
		waitFor(() -> find(h.getWindow().getDecorView(), files) != null, 20000);
		// The tap goes to the label's parent, the tile that takes taps.
		tap((View) find(h.getWindow().getDecorView(), files).getParent());
		return start(FileActivity.class, started(h, FileActivity.class));
	}

	private static int rows(XListView list) {
		ListAdapter adapter = list.getAdapter();
		// Returns -1 while no adapter is set, so waits like rows > 0 keep waiting until the list
		// is loaded. Header and footer views are not counted.
		return adapter == null ? -1 : adapter.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The row at a position of the file list, scrolled to as a finger does. */
	private static View row(XListView list, int position) {
		// Selection uses adapter positions, which count the headers, so the header count is added.
		list.setSelection(position + list.getHeaderViewsCount());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the next frame lays the rows out
		// Child views exist only for visible rows, so the child index is the adapter position
		// minus the first visible position. For example, position 2 with one header and first
		// visible position 1 gives child 2.
		return list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	private static String name(View row) {
		return ((TextView) row.findViewById(R.id.file_fragment_folderlist_item_foldername)).getText().toString();
	}

	/** Each row's icon (folder, back row or file kind) holds an image. */
	private static void assertIconsShown(XListView list) {
		for (int i = 0; i < rows(list); i++) {
			Drawable icon = ((ImageView) row(list, i).findViewById(R.id.file_fragment_folderlist_item_foldericon)).getDrawable();
			// A row passes only if its icon is a BitmapDrawable with a bitmap. With invalid image
			// data refused, an icon that fails to decode leaves no bitmap.
			assertTrue("row " + i + " shows no icon", icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap() != null);
		}
	}

	/** The row of the file of this name, scrolled to. */
	private static View row(XListView list, String fileName) {
		int i = 0;
		// Scans from position 0 upward, scrolling to each row in turn, and stops at the first row
		// whose name matches.
		while (!fileName.equals(name(row(list, i)))) {
			i++;
		}
		return row(list, i);
	}

	/** The date a row shows. */
	private static String date(View row) {
		return ((TextView) row.findViewById(R.id.file_fragment_folderlist_item_createdon)).getText().toString();
	}

	private static XListView openLibrary(FileActivity a) {
		final XListView list = (XListView) a.findViewById(R.id.file_fragment_file_list);
		waitFor(() -> rows(list) > 0, 20000);
		return list;
	}

	private static void open(XListView list, int position) {
		tap(row(list, position).findViewById(R.id.file_fragment_folderlist_item_detail));
	}

	/** The Contracts folder, opened in the library. */
	private static XListView openContracts(FileActivity a) {
		final XListView list = openLibrary(a);
		open(list, 0);
		// Four rows: the back row, the 2024 folder, price-list.txt and terms.txt, as the listing
		// test checks.
		waitFor(() -> rows(list) == 4, 20000);
		return list;
	}

	/** The download screen of the Contracts file of this name, opened by its row's tick and the download button. */
	private static FileFragmentDownloadActivity openDownload(FileActivity a, XListView list, String fileName) {
		// The row's tick marks the file for the operation bar, whose download button then starts
		// the download screen.
		tap(row(list, fileName).findViewById(R.id.file_fragment_folderlist_item_operationimg));
		tap(a.findViewById(R.id.file_fragment_operation_layout_view_download));
		return start(FileFragmentDownloadActivity.class, started(a, FileFragmentDownloadActivity.class));
	}

	@Test
	public void theLibraryShowsItsFoldersAndAFoldersContents() {
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as a device decodes: a file that is no image gives no bitmap
		FileActivity a = openFiles(logIn());
		final XListView list = openLibrary(a);
		assertEquals(2, rows(list));
		assertEquals("Contracts", name(row(list, 0)));
		assertEquals("Pictures", name(row(list, 1)));
		assertIconsShown(list);

		open(list, 0);
		waitFor(() -> rows(list) == 4, 20000);
		// The first row of a subfolder is the back row, whose label is the server's text for that
		// key.
		assertEquals(server.data.text("returnToThePreviousDirectory", null), name(row(list, 0)));
		assertEquals("2024", name(row(list, 1)));
		assertEquals("price-list.txt", name(row(list, 2)));
		assertEquals("terms.txt", name(row(list, 3)));
		assertIconsShown(list);

		// Tapping the back row returns to the top level, which has two folders again.
		open(list, 0);
		waitFor(() -> rows(list) == 2, 20000);
	}

	@Test
	public void aDocumentIsDownloadedAndOpenedByItsType() throws Exception {
		final FileActivity a = openFiles(logIn());
		final XListView list = openContracts(a);
		// Row 2 of Contracts is price-list.txt, whose contents are read back from the file the
		// view intent points at.
		open(list, 2);
		// The document downloads before it is opened, so the test waits for a started activity.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 20000);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		File f = new File(view.getData().getPath());
		assertEquals("Widget A 12.00\nWidget B 15.50\n", new String(Files.readAllBytes(f.toPath()), "UTF-8"));
	}

	@Test
	public void aNewFolderIsCreatedUnderTheGivenFolder() {
		FileActivity a = openFiles(logIn());
		openContracts(a);
		tap(a.findViewById(R.id.file_fragment_create_btn));
		// The latest dialog is the chooser that the create button opened; its create-folder item
		// then opens the name dialog.
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.file_fragment_upload_layout_create_folder));
		Dialog name = ShadowDialog.getLatestDialog();
		((EditText) name.findViewById(R.id.create_new_folder_nameedt)).setText("Invoices");
		tap(name.findViewById(R.id.create_new_folder_createbtn));
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 20000);
		// The success toast must show the server's text for this key, and the new folder must be
		// found under Contracts.
		assertEquals(server.data.text("folderNameCreatSucceed", null), ShadowToast.getTextOfLatestToast());
		Map<String, Object> folder = Data.find(server.data.records("Folder"), "folderName", "Invoices");
		assertNotNull(folder);
		assertEquals(CONTRACTS, folder.get("parentFolderId"));
	}

	@Test
	public void aPullToRefreshShowsADocumentAddedMeanwhileAndItCanBeDeleted() {
		FileActivity a = openFiles(logIn());
		final XListView list = openContracts(a);
		// a colleague files a document in the folder while it is open
		server.data.insert("Document", CrmStubServer.map("documentFileName", "minutes.txt", "documentFileUrl", "seed/terms.txt",
				"folderId", CONTRACTS, "documentFileSize", "24", "documentType", "file",
				"createdBy", "027-0000000001", "createdOn", Data.now()));
		// Only a pull-down refresh picks up the record, which raises Contracts from 4 rows to 5.
		pullDown(list);
		waitFor(() -> rows(list) == 5, 20000);

		tap(row(list, "minutes.txt").findViewById(R.id.file_fragment_folderlist_item_operationimg));
		tap(a.findViewById(R.id.file_fragment_operation_layout_view_delete));
		// Confirms the delete in the dialog; the row count falls back to 4 and the record is gone
		// from the server.
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.app_exit_sure));
		waitFor(() -> rows(list) == 4, 20000);
		assertNull(Data.find(server.data.records("Document"), "documentFileName", "minutes.txt"));
	}

	@Test
	public void aUserWithoutFolderRightsCannotCreateAFolder() {
		MyLoginActivity login = openLoginScreen();
		// A second account is used, and the check is that it has no folder rights.
		submitLogin(login, "13800000002", "sales123");
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null, 20000);
		// The library is opened from the intent that this log-in started.
		FileActivity a = openFiles(shadowOf(login).getNextStartedActivity());
		openLibrary(a);
		tap(a.findViewById(R.id.file_fragment_create_btn));
		Dialog upload = ShadowDialog.getLatestDialog();
		tap(upload.findViewById(R.id.file_fragment_upload_layout_create_folder));
		// The toast is read with no wait, so the refusal must come at the tap, before any server
		// call.
		assertEquals(server.data.text("noPrivilegeOperation", null), ShadowToast.getTextOfLatestToast());
	}

	/** A file on the phone's storage. */
	private static File phoneFile(String name, byte[] bytes) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), name);
		// Makes the parent directories first, so writing to external storage does not fail on a
		// missing directory.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(bytes);
		}
		return f;
	}

	/** The upload picker, opened in the Contracts folder by the library's add button. */
	private static FileFragmentFileListActivity openUpload(FileActivity a) {
		openContracts(a);
		tap(a.findViewById(R.id.file_fragment_create_btn));
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.file_fragment_upload_layout_upload_file));
		return start(FileFragmentFileListActivity.class, started(a, FileFragmentFileListActivity.class));
	}

	/** Taps the file of this name in the upload picker. */
	private static void pick(FileFragmentFileListActivity picker, String fileName) {
		ListView list = (ListView) picker.findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The adapter's items are compared as names, so the first item equal to the name is
			// tapped.
			if (fileName.equals(list.getAdapter().getItem(i))) {
				tapRow(list, i);
				return;
			}
		}
		// Fails the test when the picker does not list the file.
		throw new AssertionError("not listed: " + fileName);
	}

	@Test
	public void anUploadedFileDownloadsAgainWithTheSameBytes() throws Exception {
		FileActivity a = openFiles(logIn());
		byte[] bytes = new byte[3000];
		for (int i = 0; i < bytes.length; i++) {
			// The value is cut to a byte, so for i = 40 the value 283 is stored as 27. Because 7
			// is odd, the pattern runs through all 256 byte values before it repeats.
			bytes[i] = (byte) (i * 7 + 3);
		}
		phoneFile("report.bin", bytes);
		final FileFragmentFileListActivity picker = openUpload(a);
		pick(picker, "report.bin");
		waitFor(picker::isFinishing, 20000);
		// The picker must finish with result code 2007, the same code that is then handed back to
		// the library.
		assertEquals(2007, shadowOf(picker).getResultCode());
		Map<String, Object> doc = Data.find(server.data.records("Document"), "documentFileName", "report.bin");
		assertEquals(CONTRACTS, doc.get("folderId"));
		// The size may come back as a number that prints as 3000.0, so the trailing ".0" is
		// stripped before comparing.
		assertEquals("3000", String.valueOf(doc.get("documentFileSize")).replace(".0", ""));
		final String url = String.valueOf(doc.get("documentFileUrl"));

		// Passes the picker's result to the library as if the picker had returned, which makes the
		// library reload and show the new row.
		shadowOf(a).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		final XListView list = (XListView) a.findViewById(R.id.file_fragment_file_list);
		waitFor(() -> rows(list) == 5, 20000);
		// its row shows the day (MM-dd) the server created it on
		assertEquals(String.valueOf(doc.get("createdOn")).substring(5, 10), date(row(list, "report.bin")));
		final FileFragmentDownloadActivity d = openDownload(a, list, "report.bin");
		tap(d.findViewById(R.id.file_fragment_download_activity_saveto));
		waitFor(d::isFinishing, 20000);
		// The cached download is looked up by its server URL; its bytes must equal the uploaded
		// ones.
		String saved = FileCache.getCachedFile("userDownload", url);
		assertNotNull(saved);
		assertArrayEquals(bytes, Files.readAllBytes(new File(saved).toPath()));
	}

	@Test
	public void anEmptyFileIsNotUploaded() throws Exception {
		phoneFile("empty.txt", new byte[0]);
		FileFragmentFileListActivity picker = openUpload(openFiles(logIn()));
		// Counted after the picker opens and before the pick, so only a record the pick made would
		// change the count.
		int before = server.data.records("Document").size();
		pick(picker, "empty.txt");
		assertEquals(server.data.text("notUploadEmptyFile", null), ShadowToast.getTextOfLatestToast());
		assertEquals(before, server.data.records("Document").size());
		// The picker stays open after the refusal.
		assertFalse(picker.isFinishing());
	}

	@Test
	public void aFileTheServerDoesNotHaveIsReportedAsNotDownloaded() {
		FileActivity a = openFiles(logIn());
		// The Document record stays, so terms.txt is still listed while its bytes are gone from
		// the server.
		server.data.map("files").remove("seed/terms.txt"); // the server has lost the listed file
		final FileFragmentDownloadActivity d = openDownload(a, openContracts(a), "terms.txt");
		tap(d.findViewById(R.id.file_fragment_download_activity_saveto));
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 20000);
		assertEquals(server.data.text("fileDownloadFail", null), ShadowToast.getTextOfLatestToast());
		// A failed download leaves nothing in the cache under this URL.
		assertNull(FileCache.getCachedFile("userDownload", "seed/terms.txt"));
	}

	@Test
	public void theAttachmentsTabListsTheAttachmentsWithTheDayTheyWereAdded() {
		FileActivity a = openFiles(logIn());
		final XListView list = openLibrary(a);
		// The attachments tab reuses the same list, which then shows one row.
		tap(a.findViewById(R.id.file_extra));
		waitFor(() -> rows(list) == 1, 20000);
		assertEquals("visit-notes.txt", name(row(list, 0)));
		// The row's date must match characters 5 to 9 of the first Attachment record's createdOn.
		assertEquals(String.valueOf(server.data.records("Attachment").get(0).get("createdOn")).substring(5, 10),
				date(row(list, 0)));
	}

	@Test
	public void theFileSearchFindsADocumentByNameAndOpensIt() {
		FileActivity a = openFiles(logIn());
		openLibrary(a);
		tap(a.findViewById(R.id.file_fragment_search_btn));
		final FileFragmentFileSearchActivity s = start(FileFragmentFileSearchActivity.class, started(a, FileFragmentFileSearchActivity.class));
		((EditText) s.findViewById(android.R.id.edit)).setText("terms");
		tap(s.findViewById(android.R.id.button1));
		final ListView list = (ListView) s.findViewById(android.R.id.list);
		// The search runs through the server, so the test waits for exactly one match.
		waitFor(() -> list.getAdapter().getCount() == 1, 20000);
		assertEquals("terms.txt", list.getAdapter().getItem(0));
		tapRow(list, 0);
		waitFor(() -> shadowOf(s).peekNextStartedActivity() != null, 20000);
		// Tapping a result opens the file with a view intent, as the library does.
		assertEquals(Intent.ACTION_VIEW, shadowOf(s).getNextStartedActivity().getAction());
	}

	@Test
	public void anEmptySearchIsRefused() {
		FileActivity a = openFiles(logIn());
		openLibrary(a);
		tap(a.findViewById(R.id.file_fragment_search_btn));
		FileFragmentFileSearchActivity s = start(FileFragmentFileSearchActivity.class, started(a, FileFragmentFileSearchActivity.class));
		tap(s.findViewById(android.R.id.button1));
		// The refusal shows at once, without a server call, so the toast is read right after the
		// tap.
		assertEquals(server.data.text("pleaseInputSearchContent", null), ShadowToast.getTextOfLatestToast());
	}
}
