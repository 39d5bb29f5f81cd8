/*
 * Settings screen that shows the app's version against a server-reported version and toggles
 * voice, button-click voice and vibration. One click listener serves every button: toggles flip
 * the static flags on MainActivity and save them as "Y"/"N", so they apply at once and after
 * restart. The update and logout buttons ask for confirmation first.
 */
package com.pellaro.aoao.core.activity;

import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pellaro.aoao.core.R;
import com.pellaro.aoao.core.base.Core;
import com.pellaro.aoao.core.utils.UpdateManager;

/**
 * 系统设置界面
 *
 */
public class SetupActivity extends BaseActivity
{
	private String myVerName;
	private String sysVerName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup);
		
		TextView view = (TextView)findViewById(R.id.setupMyVersion);
		myVerName = getVersion();
		view.setText(myVerName);
		// The update button shows the server version read from the saved attributes.
		sysVerName = getAttr("sysServerVersionName2");
		Button btnVer = (Button)findViewById(R.id.setupUpdateBtn);
		btnVer.setText(sysVerName);
		btnVer.setOnClickListener(onSetupBtnClick);
		
		Button btnVoi = (Button)findViewById(R.id.setupVoice);
		Button btnVoiBtn = (Button)findViewById(R.id.setupVoiceBtn);
		Button btnVib = (Button)findViewById(R.id.setupVibrate);
		
		btnVoi.setOnClickListener(onSetupBtnClick);
		btnVib.setOnClickListener(onSetupBtnClick);
		btnVoiBtn.setOnClickListener(onSetupBtnClick);
		
		findViewById(R.id.setupLogoutBtn).setOnClickListener(onSetupBtnClick);
		
		// Initial states use the same defaults as MainActivity: voice and vibration are on unless
		// "N", button voice is off unless "Y".
		setSetupBtnStatus(btnVoi, !"N".equals(getAttr("sysSetupVoice")));
		setSetupBtnStatus(btnVoiBtn, "Y".equals(getAttr("sysSetupVoiceBtn")));
		setSetupBtnStatus(btnVib, !"N".equals(getAttr("sysSetupVibrate")));
	}
	private View.OnClickListener onSetupBtnClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			final Button btn = (Button)view;
			btnVoice();
			int id = btn.getId();
			String key = null;
			boolean isOn = false;
			if(id == R.id.setupVoice)
			{
				key = "sysSetupVoice";//语音
				// Writes the flipped value to MainActivity's flag and to isOn, so the flag, the
				// saved attribute and the button stay in step.
				MainActivity.isVoiceSetupOn = isOn = !MainActivity.isVoiceSetupOn;
			}
			else if(id == R.id.setupVoiceBtn)
			{
				key = "sysSetupVoiceBtn";//按钮语音
				MainActivity.isVoiceBtnSetupOn = isOn = !MainActivity.isVoiceBtnSetupOn;
			}
			else if(id == R.id.setupVibrate)
			{
				key = "sysSetupVibrate";//震动
				MainActivity.isVibrateSetupOn = isOn = !MainActivity.isVibrateSetupOn;
			}
			else if(id == R.id.setupUpdateBtn)
			{
				// The versions are compared as exact strings, so any difference, not only a higher
				// server version, offers the download.
				if(myVerName.equals(sysVerName))
				{
					toast("已是最新版本，不用更新");
				}
				else
				{
					confirm("更新至最新版本？", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							UpdateManager manager = new UpdateManager(SetupActivity.this);
							// 显示下载对话框
							manager.showDownloadDialog();
							dialog.dismiss();
						}
					},null);
				}
			}
			else if(id == R.id.setupLogoutBtn)
			{
				confirm("确定要退出登陆吗？", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Logout runs on the shared main activity, then this screen closes.
						Core.mainActivity.Logout();
						finish();
					}
				},null);
			}
			// Only the three toggles set a key; the update and logout branches leave it null and
			// skip saving.
			if(key!=null)
			{
				setAttr(key, isOn?"Y":"N");
				setSetupBtnStatus(btn, isOn);
			}
		}
	};
	
	/**
	 * 设置按钮的显示状态
	 * @param btn
	 * @param isOn
	 */
	private void setSetupBtnStatus(Button btn, boolean isOn)
	{
		int resId = isOn?R.drawable.el_tag_btn_on:R.drawable.el_tag_btn_off;
		btn.setBackgroundResource(resId);
		btn.setText(isOn?"已开启":"已关闭");
	}
	
	public String getVersion() 
	{
		// "未知" is returned when the package lookup throws.
		String version = "未知";
		try {
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			version = pi.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}
}
