package standin;

import java.io.File;

/** 115网盘 as the app's API and parser for it use it. */
public class Pan115Disk extends Disk {

	public Pan115Disk(File root) {
		super(root);
	}

	@Override
	public HttpResponse handle(HttpRequest r) throws Exception {
		return null;
	}
}
