/*
 * Base class for one cloud disk's client. Subclasses send each request and report its answer to
 * the shared DiskCallback, tagged with the type number. Login, listing, folder, delete, rename and
 * link requests must be implemented. The three upload steps do nothing unless overridden.
 * setListener must be called before any request, because every answer goes through listener.
 */
package com.selledor.commondisk.c.cloud;

import com.selledor.commondisk.net.DiskCallback;
import com.selledor.commondisk.net.TransferListener;

import java.io.File;
import java.util.List;

/**
 * One disk's requests. Each answer goes to the listener with its type: 0 login, 1 list, 2 create
 * folder, 3 delete, 4 rename, 5 download link, 8 prepare upload, 9 commit upload.
 */
public abstract class KuaipanApi {
	protected DiskCallback listener;

	public void setListener(DiskCallback listener) {
		this.listener = listener;
	}

	/** User text as the inside of a JSON string: backslashes and double quotes escaped. */
	protected static String jsonEscape(String text) {
		// Backslashes are doubled first. Escaping quotes first would let the second replace double
		// the backslash just added: a"b would become a\\"b and end the JSON string early.
		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	public abstract void listFiles(String fileId, int page);

	public abstract void createDirectory(String parentId, String name);

	public abstract void login(String userName, String password, String... extra);

	public abstract void deleteFiles(String parentId, List fileIds);

	public abstract void rename(String fileId, String newName);

	public abstract void getDownloadLink(String fileId, String... extra);

	/** Sends the file itself; the task reports to the transfer listener. */
	public void uploadFile(File file, TransferListener transfer, String... parentId) {
	}

	/** First upload step, answered with type 8. */
	public void prepareUpload(File file, String... parentId) {
	}

	/** Last upload step, answered with type 9. */
	public void commit(String... params) {
	}
}
