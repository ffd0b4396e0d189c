package standin;

import java.io.File;

/** 淘云盘 as the app's API and parser for it use it. */
public class TaobaoDisk extends Disk {

	public TaobaoDisk(File root) {
		super(root);
	}

	@Override
	public HttpResponse handle(HttpRequest r) throws Exception {
		return null;
	}
}
