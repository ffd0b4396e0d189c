package standin;

import java.io.File;

/** 360云盘 as the app's API and parser for it use it. */
public class Yunpan360Disk extends Disk {

	public Yunpan360Disk(File root) {
		super(root);
	}

	@Override
	public HttpResponse handle(HttpRequest r) throws Exception {
		return null;
	}
}
