package standin;

import java.io.File;

/** 酷盘 as the app's API and parser for it use it. */
public class KupanDisk extends Disk {

	public KupanDisk(File root) {
		super(root);
	}

	@Override
	public HttpResponse handle(HttpRequest r) throws Exception {
		return null;
	}
}
