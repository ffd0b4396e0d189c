/*
 * Lists the supported cloud disks in a pull-to-refresh grid and opens the login screen for the one
 * tapped. Each grid entry is an Intent used as a bag of extras: a title and icon for display,
 * class names for the disk API and response parser, and, for web-login disks, the login page and
 * form details. A tap installs the API and parser through their holders and passes the entry's
 * extras on as fragment arguments. Pulling the grid hands off to HomeRefreshListener and
 * HomeHandler, which read refreshView, fromHeader and handler.
 */
package com.selledor.commondisk;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.selledor.commondisk.c.cloud.BaiduDiskApi;
import com.selledor.commondisk.c.cloud.Cloud115Api;
import com.selledor.commondisk.c.cloud.Cloud360Api;
import com.selledor.commondisk.c.cloud.DiskApiHolder;
import com.selledor.commondisk.c.cloud.HuaweiDiskApi;
import com.selledor.commondisk.c.cloud.KanboxDisk;
import com.selledor.commondisk.c.cloud.KuaipanApiImpl;
import com.selledor.commondisk.c.cloud.TaoyunDisk;
import com.selledor.commondisk.c.cloud.WeiboDisk;
import com.selledor.commondisk.c.cloud.WeiyunDisk;
import com.selledor.commondisk.response.BaiduParser;
import com.selledor.commondisk.response.DiskParserHolder;
import com.selledor.commondisk.response.HuaweiParser;
import com.selledor.commondisk.response.JinShanParser;
import com.selledor.commondisk.response.KupanResponseParser;
import com.selledor.commondisk.response.Pan115ResponseParser;
import com.selledor.commondisk.response.QQResponseParser;
import com.selledor.commondisk.response.SinaResponseParser;
import com.selledor.commondisk.response.TaobaoResponseParser;
import com.selledor.commondisk.response.Wp360ResponseParser;
import com.selledor.commondisk.ui.PullToRefreshGridView;
import com.selledor.commondisk.util.ClickUtils;
import com.selledor.commondisk.adapter.HomeAdapter;
import com.selledor.commondiskpj.R;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends BaseFragment implements
		android.widget.AdapterView.OnItemClickListener {
	private GridView gridView;
	private List items;
	private HomeAdapter adapter;
	PullToRefreshGridView refreshView;
	/**
	 * Records which end of the grid was pulled. HomeRefreshListener sets it and HomeHandler reads
	 * it to pick the next screen.
	 */
	boolean fromHeader = true;
	/**
	 * Delays the screen switch after a pull; see HomeHandler.
	 */
	Handler handler = new HomeHandler(this);

	@Override
	protected void initViews(Bundle state) {
		super.initViews(state);
		inflateContent(R.layout.fragment_home);
		getScrollLayout().setLockScroll(true);
		refreshView = (PullToRefreshGridView) findView(R.id.grid);
		gridView = ((GridView) refreshView.getRefreshableView());
		items = new ArrayList();
		adapter = new HomeAdapter(items);
		gridView.setOnItemClickListener(this);
		gridView.setAdapter(adapter);
		// These are the labels for the two pull directions. HomeHandler chooses the screen that
		// actually opens.
		refreshView.getFooterLayout().setRefreshingLabel("正在打开...");
		refreshView.getFooterLayout().setReleaseLabel("释放打开下载管理");
		refreshView.getFooterLayout().setPullLabel("下拉打开下载管理");
		refreshView.setOnRefreshListener(new HomeRefreshListener(this));
		refreshView.getHeaderLayout().setLabels("释放打开设置", "下拉打开设置", "正在打开...");
		// Entries without webLogin go to LoginFragment, which reads only title. The api and parse
		// names are consumed in onItemClick.
		items.add(new Intent().putExtra("title", "金山快盘")
				.putExtra("pic", R.drawable.icon_logo_jinshan)
				.putExtra("api", KuaipanApiImpl.class.getName())
				.putExtra("parse", JinShanParser.class.getName()));
		items.add(new Intent().putExtra("title", "115网盘")
				.putExtra("pic", R.drawable.icon_logo_115)
				.putExtra("api", Cloud115Api.class.getName())
				.putExtra("parse", Pan115ResponseParser.class.getName()));
		items.add(new Intent().putExtra("title", "淘云盘")
				.putExtra("pic", R.drawable.icon_logo_taoyp)
				.putExtra("api", TaoyunDisk.class.getName())
				.putExtra("parse", TaobaoResponseParser.class.getName()));
		items.add(new Intent().putExtra("title", "华为网盘")
				.putExtra("pic", R.drawable.icon_logo_huawei)
				.putExtra("api", HuaweiDiskApi.class.getName())
				.putExtra("parse", HuaweiParser.class.getName()));
		items.add(new Intent().putExtra("title", "百度云")
				.putExtra("pic", R.drawable.icon_logo_baidu)
				.putExtra("api", BaiduDiskApi.class.getName())
				.putExtra("parse", BaiduParser.class.getName()));
		items.add(new Intent().putExtra("title", "360云盘")
				.putExtra("pic", R.drawable.icon_logo_360)
				.putExtra("api", Cloud360Api.class.getName())
				.putExtra("parse", Wp360ResponseParser.class.getName()));
		
		// Web-login entries carry the page to load (pUrl), the element ids of its user and
		// password fields, and pOkStatus. The presence of pOkStatus in the page cookie marks a
		// completed login.
		items.add(new Intent().putExtra("title", "新浪微盘")
				.putExtra("pic", R.drawable.icon_logo_sina)
				.putExtra("api", WeiboDisk.class.getName())
				.putExtra("parse", SinaResponseParser.class.getName())
				.putExtra("pUrl", "http://login.sina.com.cn/signup/signin.php")
				.putExtra("pUserField", "username")
				.putExtra("pPwdField", "password")
				.putExtra("pOkStatus", "cREMloginname")
				.putExtra("webLogin", true));
		items.add(new Intent().putExtra("title", "腾讯微云")
				.putExtra("pic", R.drawable.icon_logo_qq)
				.putExtra("api", WeiyunDisk.class.getName())
				.putExtra("parse", QQResponseParser.class.getName())
				.putExtra(
						"pUrl",
						"http://ui.ptlogin2.weiyun.com/cgi-bin/login?appid=YOUR_APP_ID&s_url=http%3A%2F%2Fwww.weiyun.com%2Fweb%2Fcallback%2Fqq_login_ok.html&style=11&target=self&link_target=blank&hide_close_icon=1")
				.putExtra("pUserField", "u").putExtra("pPwdField", "p")
				.putExtra("pOkStatus", "ptui_loginuin")
				.putExtra("webLogin", true));
		// pDocumentObj is a script expression naming the document that holds the form, here a
		// frame's document. WebLoginFragment uses plain document when it is absent.
		items.add(new Intent().putExtra("title", "酷盘")
				.putExtra("pic", R.drawable.icon_logo_kupan)
				.putExtra("api", KanboxDisk.class.getName())
				.putExtra("parse", KupanResponseParser.class.getName())
				.putExtra("pUrl",
						"https://passport.alipay.com/login.htm?appName=kanbox")
				.putExtra("pUserField", "fm-login-id")
				.putExtra("pPwdField", "fm-login-password")
				.putExtra("pOkStatus", "KBSID")
				.putExtra("pDocumentObj","document.getElementById('alibaba-login-box').contentWindow.document")
				.putExtra("webLogin", true));
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// Ignores a tap when ClickUtils reports it as a fast repeat, so a double tap opens only
		// one screen.
		if (ClickUtils.isFastClick()) {
			return;
		}
		Intent intent = (Intent) items.get(position);
		// The API and parser must be set before the next screen starts, because LoginFragment and
		// the web-login clients fetch them through these holders.
		DiskApiHolder.setApiClass(intent.getStringExtra("api"));
		DiskParserHolder.setParser(intent.getStringExtra("parse"));
		// The entry's extras, such as title and pUrl, become the new fragment's arguments.
		startFragment(
				intent.getBooleanExtra("webLogin", false) ? WebLoginFragment.class
						: LoginFragment.class, intent.getExtras());
	}
}
