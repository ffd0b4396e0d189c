package standin;

import java.io.File;

/** 新浪微盘 as the app's API and parser for it use it. */
public class SinaDisk extends Disk {

	public SinaDisk(File root) {
		super(root);
	}

	@Override
	public HttpResponse handle(HttpRequest r) throws Exception {
		return null;
	}
}
