package standin;

import java.io.File;

/** 百度云 as the app's API and parser for it use it. */
public class BaiduDisk extends Disk {

	public BaiduDisk(File root) {
		super(root);
	}

	@Override
	public HttpResponse handle(HttpRequest r) throws Exception {
		return null;
	}
}
