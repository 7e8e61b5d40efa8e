// The stub server's file area (stand-in for the real CRM back end's file store): a file posted to
// mobileFile/upload is kept and its address answered; mobileFile/download hands back the same bytes.
// Seeded files (seed "files": address -> text) can be downloaded too. Folders and documents are records
// (entities Folder and Document), listed and created through the record paths.
package com.velnorel.stubserver;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class FileApi implements CrmStubServer.Api {

	/** The download path; an uploaded file's address is this path with its key as fileUrl. */
	static final String DOWNLOAD = "mobileFile/download";

	/** Uploaded files by key ("<n>/<file name>"). */
	private final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();

	@Override
	public void register(CrmStubServer s) {
		s.on("mobileFile/upload", this::upload);
		s.on(DOWNLOAD, this::download);
	}

	/** mobileFile/upload: the multipart "file" is kept; answers {success: its address}. A photo is the one a card scan reads. */
	private Object upload(Request req) throws UnsupportedEncodingException {
		req.requireUser();
		Request.Upload file = req.files.get("file");
		if (file == null) {
			throw new CrmStubServer.ApiError(req.data().text("uploadFail", "no file"));
		}
		if (file.bytes.length == 0) {
			throw new CrmStubServer.ApiError(req.data().text("notUploadEmptyFile", "empty file"));
		}
		String name = file.fileName == null || file.fileName.isEmpty() ? "file" : file.fileName;
		String key = (files.size() + 1) + "/" + name;
		files.put(key, file.bytes);
		if ("true".equals(req.param("isPhoto"))) {
			req.data().uploadedPhotos.put(req.sessionToken(), file.bytes);
		}
		return CrmStubServer.ok(DOWNLOAD + "?fileUrl=" + URLEncoder.encode(key, "UTF-8"));
	}

	/** The key of a file address: the address itself, or the fileUrl of a download address. */
	static String key(String fileUrl) throws UnsupportedEncodingException {
		String k = fileUrl;
		while (k.contains("fileUrl=")) {
			k = k.substring(k.indexOf("fileUrl=") + "fileUrl=".length());
			int amp = k.indexOf('&');
			if (amp >= 0) {
				k = k.substring(0, amp);
			}
			k = URLDecoder.decode(k, "UTF-8");
		}
		return k;
	}

	/** mobileFile/download: the bytes of the file at fileUrl. */
	private Object download(Request req) throws UnsupportedEncodingException {
		req.requireUser();
		String key = key(req.param("fileUrl", ""));
		byte[] bytes = files.get(key);
		if (bytes == null) {
			Object seeded = req.data().map("files").get(key);
			if (seeded != null) {
				bytes = seeded.toString().getBytes(StandardCharsets.UTF_8);
			}
		}
		if (bytes == null) {
			throw new CrmStubServer.ApiError(req.data().text("fileNotExist", "no such file: " + key));
		}
		return new CrmStubServer.Answer(contentType(key), bytes);
	}

	static String contentType(String name) {
		String n = name.toLowerCase(Locale.US);
		if (n.endsWith(".png")) {
			return "image/png";
		} else if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
			return "image/jpeg";
		} else if (n.endsWith(".pdf")) {
			return "application/pdf";
		} else if (n.endsWith(".txt")) {
			return "text/plain";
		}
		return "application/octet-stream";
	}
}
