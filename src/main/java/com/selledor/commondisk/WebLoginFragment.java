/*
 * Hosts a web login page for one disk, configured from the home entry's arguments. initViews reads
 * the page URL, field ids, success text and document expression, and loads the saved credentials.
 * It then wires up LoginWebViewClient, LoginChromeClient and CookieJsInterface, which all share
 * this fragment's package fields.
 */
package com.selledor.commondisk;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selledor.commondisk.util.PrefsUtil;
import com.selledor.commondiskpj.R;

@SuppressLint("JavascriptInterface")
public class WebLoginFragment extends BaseFragment
implements View.OnClickListener
{
	WebView webView;
	ProgressBar progressBar;
	/**
	 * Starts empty rather than null. LoginWebViewClient replaces it with the page cookie after
	 * each finished page.
	 */
	String cookie="";
	boolean loggedIn=false;
	String siteTitle;
	String username;
	String password;
	boolean pageLoaded=false;
	String userField;
	String pwdField;
	String docObject;
	private String pageUrl;
	String okStatus;
	
	@Override
	protected void initViews(Bundle state)
	{
		super.initViews(state);
		inflateContent(R.layout.fragment_login_web);
		siteTitle = getArgsOrEmpty().getString("title");
		TextView title = (TextView)findView(R.id.title);
		title.setText(siteTitle + "登录");
		pageUrl=getArgsOrEmpty().getString("pUrl");
		okStatus=getArgsOrEmpty().getString("pOkStatus");
		userField=getArgsOrEmpty().getString("pUserField");
		pwdField=getArgsOrEmpty().getString("pPwdField");
		docObject=getArgsOrEmpty().getString("pDocumentObj");
		// Without pDocumentObj, form fields are looked up in the top-level document.
		docObject=docObject==null?"document":docObject;
		username=PrefsUtil.getPref("Username"+siteTitle);
		password=PrefsUtil.getPref("Pwd"+siteTitle);
		progressBar=(ProgressBar)findView(R.id.progressBar1);
		webView=(WebView)findView(R.id.login_web);
		webView.setWebViewClient(new LoginWebViewClient(this));
		webView.setWebChromeClient(new LoginChromeClient(this));
		webView.getSettings().setJavaScriptEnabled(true);
		// The name ag is what the injected script calls as window.ag.
		webView.addJavascriptInterface(new CookieJsInterface(this), "ag");
		webView.getSettings().setSaveFormData(false);
		webView.getSettings().setSavePassword(false);
		// Clearing cookies first stops a success text left over from an earlier session from
		// counting as a new login.
		CookieManager.getInstance().removeAllCookie();
		webView.loadUrl(pageUrl);
	}

	@Override
	public void onClick(View v)
	{
	}
}
