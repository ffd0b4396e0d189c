package standin;

import java.io.File;

/** 华为网盘 as the app's API and parser for it use it. */
public class HuaweiDisk extends Disk {

	public HuaweiDisk(File root) {
		super(root);
	}

	@Override
	public HttpResponse handle(HttpRequest r) throws Exception {
		return null;
	}
}
