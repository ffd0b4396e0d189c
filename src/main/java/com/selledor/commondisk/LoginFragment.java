/*
 * Signs in to a form-based disk with a username, a password and, when requested, a picture code,
 * and remembers the entered credentials per disk. A click calls the installed disk API's login.
 * Replies come back through onTaskResult, where task 0 is the login reply read by the installed
 * parser and task 6 is a Base64 picture that reveals the code field.
 */
package com.selledor.commondisk;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selledor.commondisk.c.cloud.DiskApiHolder;
import com.selledor.commondisk.response.DiskParserHolder;
import com.selledor.commondisk.util.DialogUtils;
import com.selledor.commondisk.util.KeyboardUtils;
import com.selledor.commondisk.util.PrefsUtil;
import com.selledor.commondiskpj.R;

public class LoginFragment extends BaseFragment
implements View.OnClickListener
{
	private TextView usernameView;
	private TextView passwordView;
	private TextView verCodeView;
	private TextView loginButton;
	private ImageView verPicView;
	private String siteTitle;

	@Override
	public void onTaskResult(int taskId, String data, String error)
	{
		super.onTaskResult(taskId, data, error);
		if(error.length()>0){
			showToast("登录失败");
			DialogUtils.dismissProgress();
		}else if(taskId==0){
			Intent resp=DiskParserHolder.getParser().parseLogin(data);
			String loginTip=resp.getStringExtra("resultMsg");
			// A non-empty message both informs the user and closes the progress dialog.
			if (loginTip.length() > 0) {
				showToast(loginTip);
				DialogUtils.dismissProgress();
			}
			if (resp.getStringExtra("resultCode").equals("ok"))
			{
				// Keys are suffixed with the disk title, so each disk keeps its own account.
				// Disktype and the username key also name FileInfoFragment's cache folder.
				PrefsUtil.putPref("Username" + siteTitle, usernameView.getText().toString().trim());
				PrefsUtil.putPref("Pwd" + siteTitle, passwordView.getText().toString().trim());
				PrefsUtil.putPref("Disktype", siteTitle);
				switchFragment(DiskFileFragment.class, getArgsOrEmpty());
			}
		}else if(taskId==6){
			// Task 6 data is Base64 image bytes. Showing the image also reveals the code field,
			// which stays hidden until then.
			byte[] decode = Base64.decode(data, Base64.DEFAULT);
			Bitmap d= BitmapFactory.decodeByteArray(decode, 0, decode.length);
			verPicView.setImageBitmap(d);
			verCodeView.setVisibility(View.VISIBLE);
			verPicView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void initViews(Bundle state)
	{
		super.initViews(state);
		inflateContent(R.layout.fragment_login);
		siteTitle = getArgsOrEmpty().getString("title");
		TextView title = (TextView)findView(R.id.title);
		title.setText(siteTitle + "登录");
		usernameView = (TextView)findView(R.id.username);
		passwordView = (TextView)findView(R.id.pwd);
		verCodeView = (TextView)findView(R.id.verCode);
		verPicView = (ImageView)findView(R.id.verPic);
		loginButton = (TextView)findView(R.id.login);
		verCodeView.setVisibility(View.GONE);
		verPicView.setVisibility(View.GONE);
		loginButton.setOnClickListener(this);
		
		// Prefills the fields from the last successful login on this disk.
		String username = PrefsUtil.getPref("Username" + siteTitle);
		String pwd = PrefsUtil.getPref("Pwd" + siteTitle);
		usernameView.setText(username);
		passwordView.setText(pwd);
	}

	@Override
	public void onClick(View v)
	{
		String username = usernameView.getText().toString().trim();
		String pwd = passwordView.getText().toString().trim();
		String verCode = verCodeView.getText().toString().trim();
		// Blank fields stop the click here, before any request or progress dialog.
		if (username.equals("") || pwd.equals(""))
		{
			showToast("账号和密码不能为空");
			return;
		}
		KeyboardUtils.toggleSoftInput(getContext(), usernameView, true);
		KeyboardUtils.toggleSoftInput(getContext(), passwordView, true);
		KeyboardUtils.toggleSoftInput(getContext(), verCodeView, true);
		// The picture code goes in the extra array and stays empty until a picture has been shown.
		DiskApiHolder.getInstance().login(username, pwd, new String[]{verCode});
		DialogUtils.showProgress(getContext(), "登录中...");
	}
}
