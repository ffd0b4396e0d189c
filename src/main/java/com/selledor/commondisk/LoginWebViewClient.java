/*
 * Drives a web login page inside the fragment's WebView. It fills the form once with saved
 * credentials, copies typed values back through the ag bridge, and finishes when the page cookie
 * contains the disk's success text.
 */
package com.selledor.commondisk;

import android.graphics.Bitmap;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selledor.commondisk.c.cloud.DiskApiHolder;
import com.selledor.commondisk.util.PrefsUtil;

class LoginWebViewClient extends WebViewClient {

		final WebLoginFragment owner;
	   LoginWebViewClient(WebLoginFragment owner) {
		super();
		this.owner = owner;
	   }
	   
	   @Override
	   public void onLoadResource(WebView view, String url) {
		   // On every resource load except the QR-login URL, reads the current field values and
		   // passes them to CookieJsInterface.show.
		   if(!url.startsWith("http://ptlogin2.weiyun.com/ptqrlogin")){
			   view.loadUrl("javascript:window.ag.show("+owner.docObject+".getElementById('"+owner.userField+"').value,"+owner.docObject+".getElementById('"+owner.pwdField+"').value)");
		   }
			super.onLoadResource(view, url);
		}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Keeps navigation inside the WebView. Because true is always returned, navigations after
		// login are simply dropped.
		if (owner.cookie == null || !owner.cookie.contains(owner.okStatus))
    		view.loadUrl(url);
	    return true;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// The form is prefilled only on the first finished page, so later pages don't overwrite
		// what the user typed.
		if(!owner.pageLoaded){
			view.loadUrl("javascript:"+owner.docObject+".getElementById('"+owner.userField+"').value='" + jsEscape(owner.username) + "';" + owner.docObject+".getElementById('"+owner.pwdField+"').value='" + jsEscape(owner.password) + "';");
		}
		owner.pageLoaded=true;
		owner.cookie = CookieManager.getInstance().getCookie(url);
		
	    // 获取cookie并首次登录
	    if (owner.cookie != null && owner.cookie.contains(owner.okStatus)&&!owner.loggedIn) {
		owner.loggedIn = true;
		owner.webView.stopLoading();
		System.out.println("in...ok");
		PrefsUtil.putPref("Username" + owner.siteTitle, owner.username);
		PrefsUtil.putPref("Pwd" + owner.siteTitle, owner.password);
		PrefsUtil.putPref("Disktype", owner.siteTitle);
		DiskApiHolder.getInstance().login("", "", new String[]{owner.cookie});
		owner.showToast("登录成功");
		owner.switchFragment(DiskFileFragment.class, owner.getArgsOrEmpty());
		}
	    super.onPageFinished(view, url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
	}

	// Escapes a value placed inside a single-quoted JavaScript string
	private static String jsEscape(String value) {
		if (value == null) return null;
		// Backslashes are doubled before quotes are escaped, so "it's" becomes it\'s without the
		// added backslash being doubled.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

}
