package standin;

import java.io.File;

/** 腾讯微云 as the app's API and parser for it use it. */
public class QQDisk extends Disk {

	public QQDisk(File root) {
		super(root);
	}

	@Override
	public HttpResponse handle(HttpRequest r) throws Exception {
		return null;
	}
}
