/*
 * Handles system messages carried as EaseMob chat EMMessage extension attributes. onSysAppMsgCount
 * sets a badge count on an app button. onSysCmdMessage drops expired commands and then shows a
 * toast, a confirm dialog or an image alert. The user's choice (0 or 1) goes to
 * onSysCmdMessageRsl, which reads the attributes for that choice and either opens a web page or
 * reports to a server procedure through DmApi.proc with the user id, command code, tag and index.
 */
package com.pellaro.aoao.core.contrler;

import android.content.DialogInterface;
import android.util.Log;

import com.easemob.chat.EMMessage;
import com.pellaro.aoao.core.activity.BaseActivity;
import com.pellaro.aoao.core.activity.WebActivity;
import com.pellaro.aoao.core.adapter.UsrBtnAdapter;
import com.pellaro.aoao.core.base.Core;
import com.pellaro.aoao.core.base.G;
import com.pellaro.aoao.core.element.UserBtn;
import com.pellaro.aoao.core.myapi.DmApi;
import com.pellaro.aoao.core.myapi.DmCallback;

import java.util.Date;

public class SysCmdMsgHandler{

	private static final String TAG = "DM_SysCmdMsgHandler";

	/**
	 * 系统 APP 消息数目通知
	 */
	public static void onSysAppMsgCount(EMMessage msg){
		// Any exception, such as a missing attribute, is swallowed, so a bad message leaves the
		// badge unchanged.
		try{
			String appId=msg.getStringAttribute("appId");
			String num=msg.getStringAttribute("num");
			UserBtn userBtn=UsrBtnAdapter.getUserBtn(appId);
			if(userBtn!=null){
				userBtn.setMsgNum(num);
			}
		}catch(Exception e){}
	}

	/**
	 * 系统命令
	 */
	public static void onSysCmdMessage(final EMMessage msg){
		String timeout_s = HxMsgHandler.getExtString(msg, "timeout");
		// timeout is an absolute time in epoch milliseconds, compared with the current time; a
		// non-numeric value throws NumberFormatException out of this method.
		if(timeout_s != null){
			long timeout = Long.parseLong(timeout_s);
			if(timeout<(new Date()).getTime()){
				Log.e(TAG,"SysCmd timeout");
				return;
			}
		}

		final String text = HxMsgHandler.getExtString(msg, "text");
		String action = HxMsgHandler.getExtString(msg, "action");

		// HINT only shows text and never produces a choice callback.
		if("HINT".equals(action)){
			Core.toastTry(text);
		}else{
			String btn1="";
			String btn2="";

			if("ALERT".equals(action)){
				String btns = HxMsgHandler.getExtString(msg, "btns");
				if(null == btns) return;
				// The limit of 100 keeps trailing empty pieces, so "OK," gives btn1 "OK" and btn2
				// ""; "OK" alone leaves btn2 null.
				String[] btn_ss = btns.split(",",100);
				btn1 = btn_ss[0];
				btn2 = btn_ss.length > 1 ? btn_ss[1] : null;
			}else{
				btn1 = HxMsgHandler.getExtString(msg, "btn1");
				btn2 = HxMsgHandler.getExtString(msg, "btn2");

				String image = HxMsgHandler.getExtString(msg, "image");
				// For actions other than HINT and ALERT, an image attribute selects the image
				// alert, with blur defaulting to 0 and title defaulting to an empty string.
				if(image != null){
					String blur_S = HxMsgHandler.getExtString(msg, "blur");
					String title = HxMsgHandler.getExtString(msg, "title");
					int blur = 0;
					if(blur_S !=null) blur = Integer.parseInt(blur_S);
					if(title == null) title = "";
					Core.alertWithImage(image, text, title, btn1, btn2, blur,new DmCallback(){
						@Override
						public void onSucc(Object object){
							// The alert reports its choice as an object whose string form is
							// parsed as the 0-based button index.
							int rsl = Integer.parseInt(object.toString());
							onSysCmdMessageRsl(msg, rsl);
						}
					});
					// Returning here prevents the plain confirm dialog below from also appearing.
					return;
				}
			}


			// 系统弹出框
			BaseActivity activity = Core.getActivityOn();
			// With no current activity the command is dropped, and no choice is reported.
			if(activity != null){
				activity.confirm(
						text, 
						btn1, 
						new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog,int which){
								dialog.dismiss();
								onSysCmdMessageRsl(msg, 0);
							}},
						btn2,
						new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog,int which){
								dialog.dismiss();
								onSysCmdMessageRsl(msg, 1);
							}
						}
						);
			}
		}


	}

	private static void onSysCmdMessageRsl(EMMessage msg,int rsl){
		Log.e(TAG, "onSysCmdMessageRsl:"+rsl);
		// Attribute keys are 1-based: choice 0 reads TAG1, type1, URL1 and PROC1, and "1" is also
		// sent as the index.
		String num = (rsl+1)+"";

		String cmdCode = HxMsgHandler.getExtString(msg, "CODE");
		String tag = HxMsgHandler.getExtString(msg, "TAG"+num);
		String onSelect = HxMsgHandler.getExtString(msg, "type"+num);
		// VIEW reports back only when a URL exists, using the fixed procedure "SJWINCMDMAIN" and
		// the tag "VIEW_CALLBACK" when none is given; any other type value does nothing.
		if("VIEW".equals(onSelect)){
			String URL = HxMsgHandler.getExtString(msg, "URL"+num);

			if(URL!=null){
				WebActivity.callWebApp(Core.getActivityOn(), URL);

				if(tag==null){
					tag = "VIEW_CALLBACK";
				}

				String proc = "SJWINCMDMAIN";
				onSysCmdMessageCallback(proc, cmdCode, num, tag);
			}
		}else if("PROC".equals(onSelect)){
			String proc = HxMsgHandler.getExtString(msg, "PROC"+num);
			onSysCmdMessageCallback(proc, cmdCode, num, tag);
		}
	}

	private static void onSysCmdMessageCallback(String proc,String cmdCode,String num,String tag){

		// The success callback is empty, and the arguments after it are key-value pairs; tag may
		// be null for PROC.
		DmApi.proc(proc, new DmCallback(){

			@Override
			public void onSucc(Object object){
			}}, "userId",G.getUserId(),
				"cmdCode", cmdCode,
				"tag", tag,
				"index", num);
	}
}
