/*
 * Home screen of the chat client. onCreate checks the launch intent for credentials, builds the
 * slide menu, the recent-user grid and a sound pool, then either logs in to the chat service or
 * reuses a saved login flag. A Timer ticks every 10 s and, only while the activity is resumed,
 * recomputes on the UI thread the best paired user (most messages) shown in the large picture
 * frame. Sound and vibration flags are static so the settings screen can flip them, and voice and
 * Vibrate read them at call time.
 */
package com.pellaro.aoao.core.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.EMLog;
import com.pellaro.aoao.core.R;
import com.pellaro.aoao.core.adapter.UsrBtnAdapter;
import com.pellaro.aoao.core.base.ActivityCode;
import com.pellaro.aoao.core.base.Core;
import com.pellaro.aoao.core.base.G;
import com.pellaro.aoao.core.base.GValue;
import com.pellaro.aoao.core.base.UAgent;
import com.pellaro.aoao.core.contrler.SlideMenuUI;
import com.pellaro.aoao.core.element.Guide;
import com.pellaro.aoao.core.element.SlideMenu;
import com.pellaro.aoao.core.json.JsonLoginRsl;
import com.pellaro.aoao.core.json.JsonUser;
import com.pellaro.aoao.core.myapi.DmApi;
import com.pellaro.aoao.core.myapi.DmCallback;
import com.pellaro.aoao.core.myapi.UserApi;
import com.pellaro.aoao.core.myapi.YrqlApi;
import com.pellaro.aoao.core.utils.ImageUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

public class MainActivity extends Core
{
	public static final int LARGEST_WIDTH = 300;
	public static final int LARGEST_HEIGHT = 300;
	
	public String playMsgId;
	/**
	 * Hold the sample ids that soundPool.load returns in onCreate; voice and voiceForce pass these
	 * ids to SoundPool.play.
	 */
	public static class myVoice
	{
		public static int sendMsgVoice;
		public static int rcvVoice;
		//用户后退
		public static int backVoice;
		//按钮点击声音
		public static int btnVoice;
		//消息发送完成声音
		public static int sendCompletedVoice;
	}
	protected static AudioManager audioManager;
	//声音池
	public static SoundPool soundPool;
	//警报器
    private static Vibrator vibrator;
    /**
     * Stay false until onCreate reads the saved attributes; SetupActivity toggles them directly
     * and persists the new value.
     */
    public static boolean isVoiceSetupOn = false;
    public static boolean isVoiceBtnSetupOn = false;
    public static boolean isVibrateSetupOn = false;
    public static UsrBtnAdapter usrBtnAdapter;
	private static final String TAG = "DM_MainActivity";
	public static GridView usrListView;
	private View mainCoverFrm;
    public ImageView mainPicViewer;
    /**
     * Message count of maxMsgUsr; refreshBestLover only replaces an existing best user with one
     * whose count is strictly larger.
     */
    public static int maxMsgCount = -1;
    public static JsonUser maxMsgUsr = null;
    public SlideMenu slideMenu;
    public SlideMenuUI slideMenuUI;
    /**
	 * 提示控件的容器
	 */
	private TextView mainTipsText;
	private String askYrqlAutoMatch;
	public View mainBestYrqlFrm;
	public Guide guide;
    private boolean isFirstOnResume = true;
	/**
	 * Cleared in onPause and set again in onResume, so timer ticks do nothing while the activity
	 * is not in the foreground.
	 */
	boolean timerOn = true;
    Timer timer = new Timer();
	TextView bestYrqlTimeLeft;
	TextView bestYrqlTxBlur;
	TextView bestYrqlName;
    /**
     * Runs on the Timer's own thread, so every view update is handed to the UI thread through
     * runOnUiThread.
     */
    TimerTask task = new TimerTask()
	{	
		@Override
		public void run()
		{
			if (timerOn)
			{
				mainActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						refreshBestLover();
						if (maxMsgUsr != null && bestYrqlTimeLeft != null)
						{
							bestYrqlTimeLeft.setText(maxMsgUsr.getYrqlTimeLeftStr2());
							bestYrqlTxBlur.setText(maxMsgUsr.getTxImageBlurPercent()+"%");
						}
					}
				});
			}
		}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String userPhone = intent.getStringExtra("userPhone");
        String password = intent.getStringExtra("password");
        askYrqlAutoMatch = intent.getStringExtra("askYrqlAutoMatch");
    	// Missing credentials end the activity at once; no views, sound pool or timer are set up
    	// in that case.
    	if (TextUtils.isEmpty(password) || TextUtils.isEmpty(userPhone))
    	{
    		finish();
    	}
    	else
    	{
        	// Publishes this instance through the shared mainActivity reference used by the timer
        	// task, async callbacks and SetupActivity's logout.
        	mainActivity = this;
	        setContentView(R.layout.activity_main);
	        
	        View homeCameraFrm = findViewById(R.id.homeCameraFrm);
	        ViewGroup.LayoutParams hcParams = homeCameraFrm.getLayoutParams();
	        // Makes the camera frame as tall as GValue.getSW() reports; onResume repeats this
	        // after refreshing the screen size.
	        hcParams.height = GValue.getSW();
	        
	        vibrator=(Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	        audioManager=(AudioManager) getSystemService(Context.AUDIO_SERVICE);
	        // soundPool is static, so an earlier instance's pool is released before a new one
	        // replaces it.
	        if (soundPool != null) soundPool.release();
	        // Allows up to 10 simultaneous streams on the system audio stream.
	        soundPool=new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
	        myVoice.rcvVoice=soundPool.load(this, R.raw.rcv, 1);
	        myVoice.btnVoice=soundPool.load(this, R.raw.btn, 1);
	        myVoice.sendCompletedVoice=soundPool.load(this, R.raw.completed, 1);
	        
	    	mainTipsText=(TextView) findViewById(R.id.mainTipsText);
	    	mainCoverFrm=findViewById(R.id.mainCoverFrm);
	    	mainPicViewer=(ImageView) findViewById(R.id.mainPicViewer);
	    	mainBestYrqlFrm=findViewById(R.id.mainBestYrqlFrm);

		    slideMenu=(SlideMenu) findViewById(R.id.mainActivityslideMenu);
		    slideMenuUI=new SlideMenuUI();
		    slideMenuUI.initMenu(slideMenu,false);
		    findViewById(R.id.homeMenuBtn).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0)
				{					
					// The menu button toggles: open when the main screen is showing, close
					// otherwise.
					if (slideMenu.isMainScreenShowing())
					{
						slideMenu.openMenu();
					}
					else
					{
						slideMenu.closeMenu();
					}
				}
			});
	        
	        mainPicViewer.setOnClickListener(new View.OnClickListener()
			{				
				@Override
				public void onClick(View arg0)
				{
			        btnVoice();
					// A tap while the menu is open only closes it; otherwise it opens the chat
					// with the best user, or the pairing page when there is none.
					if (!slideMenu.isMainScreenShowing())
					{
						slideMenu.closeMenu();
					}
					else
					{
						if(maxMsgUsr != null)
						{
							showChatPage(MainActivity.this, maxMsgUsr);
						}
						else
						{
							showYrqlPage();
						}
					}
				}
			});

	        
	    	usrListView=(GridView) findViewById(R.id.gridview);
	    	usrListView.setSelector(new ColorDrawable(0)); 
	    	//从属性中获取最近聊天过的用户列表
	    	mainActivity.getAttr("AoAoUserList");
	    	usrBtnAdapter=new UsrBtnAdapter(mainActivity, usrListView);
	    	usrListView.setAdapter(usrBtnAdapter);

	    	//获取“好基友”数据
	    	bestYrqlTimeLeft=((TextView) mainActivity.findViewById(R.id.bestYrqlTimeLeft));
	    	bestYrqlTxBlur=((TextView) mainActivity.findViewById(R.id.bestYrqlTxBlur));
	    	bestYrqlName=((TextView) mainActivity.findViewById(R.id.bestYrqlName));
	    	
	    	// First tick after 10 s, then every 10 s until onDestroy cancels the timer.
	    	timer.schedule(task,10000,10000);  
	        
    		// Voice and vibration count as on unless stored as "N", while button clicks count as
    		// off unless stored as "Y"; SetupActivity uses the same defaults.
    		isVoiceSetupOn=!"N".equals(getAttr("sysSetupVoice"));
    		isVibrateSetupOn=!"N".equals(getAttr("sysSetupVibrate"));
    		isVoiceBtnSetupOn="Y".equals(getAttr("sysSetupVoiceBtn"));
    		
    		String loginFlag=getAttr("sysLoginFlag");
    		// Without the saved flag a fresh login starts, and onFinishLogin2HX later stores the
    		// flag. With it, the activity marks itself logged in and only reloads cached data. The
    		// password extra is only checked for emptiness; the login call takes its password from
    		// G.getMyInfo().
    		if (!"Y".equals(loginFlag))
	    	{
            	refreshFromAttrs();
            	login2HX(userPhone,G.getMyInfo().getPwd(),false);
	    	}
    		else
    		{
    			isLogining = false;
            	hasLogin = true;
	    		refreshFromAttrs();
    		}
	   
			UAgent.Start(this);
    	}
    }
    
    @Override
    protected void onResume()
    {
    	// Screen size is refreshed before the layout params that depend on it are set.
    	GValue.initScreenWH(this);
        super.onResume();
        setActivityOn(this,"HOME");
        View homeCameraFrm = findViewById(R.id.homeCameraFrm);
        
        ViewGroup.LayoutParams hcParams = homeCameraFrm.getLayoutParams();
        hcParams.height = GValue.getSW();
        
        View mfLvFrm = findViewById(R.id.mainLovestTag);
        ViewGroup.LayoutParams mfLvParams = mfLvFrm.getLayoutParams();
        mfLvParams.width = GValue.getSW(0.4);
        // The tag is a third as tall as it is wide, using integer division; for example, a width
        // of 301 gives a height of 100.
        mfLvParams.height = mfLvParams.width/3;
        
        ViewGroup.LayoutParams mcParams = mainCoverFrm.getLayoutParams();
        mcParams.height = GValue.getSW();
        mainCoverFrm.setLayoutParams(mcParams);
        
		if(isFirstOnResume)
		{
			isFirstOnResume = false;
		}
		
		slideMenuUI.initMenu(slideMenu, true);
		
		// The best-user frame is shown only when a best user and its blur label exist; otherwise
		// it is hidden.
		if(bestYrqlTxBlur!= null && maxMsgUsr != null)
		{
			bestYrqlTxBlur.setText(maxMsgUsr.getTxImageBlurPercent()+"%");
			mainActivity.mainBestYrqlFrm.setVisibility(View.VISIBLE);
		}
		else
		{
			mainActivity.mainBestYrqlFrm.setVisibility(View.GONE);
		}
		
        UsrBtnAdapter.refreshYrqlTx();
        UAgent.onPageStart(TAG);
        UAgent.onResume(this);
        timerOn = true;
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    	timerOn = false;
        UAgent.onPageEnd(TAG);
        UAgent.onPause(this);
    }
    
    @Override
    protected void onDestroy()
    {
    	// Stops the timer first so no tick posts UI work for a destroyed activity. Saving the user
    	// list is best effort, and any exception is swallowed.
    	timer.cancel();
    	try{
			usrBtnAdapter.SaveUserListInfo();
		}catch(Exception e){}
        super.onDestroy();      
    }

	/**
	 * 处理好友变化
	 * @param cmdMessage
	 * @param action
	 */
    public void handleFriendChange(EMMessage cmdMessage,String action)
    {
    	try
		{
    		// The message starts with the sender's name in quotes, and the action decides the
    		// suffix; for example, a name X with action friend_change_add becomes "X" followed by
    		// the became-friends text.
    		String msgStr="\""+cmdMessage.getStringAttribute("fromUser")+"\"";
    		if("friend_change_add".equals(action))
    		{
    			msgStr+="与你成为好友";
    		}
    		else if("friend_change_delete".equals(action))
    		{
    			// On removal, any open chat with that user is closed before the notice appears.
    			ChatActivity.closeIfIsUser(cmdMessage.getFrom());
    			msgStr+="已与您解除好友关系";
    		}
    		else
    		{
    			// An unknown action shows the action string itself as the toast text.
    			msgStr=action;
    		}
    		BaseActivity act=getActivityOn();
    		if(act!=null)
    			act.toast(msgStr);
    		// The list is reloaded for every action, so the grid and the best user follow the
    		// change.
    		mainActivity.refresFriendList(null);
		} catch (EaseMobException e) {
			e.printStackTrace();
			Log.e(TAG,"error:"+e.getMessage());
		}
    }
    
    public void startGuide()
    {
    }
    
    public void refreshBestLover()
    {
    	if(maxMsgUsr != null)
    	{
    		// Drops the current best user if its id is no longer in the adapter's list, so a
    		// deleted friend cannot stay featured.
    		boolean lastUsrHasDelete = true;
    		for(JsonUser usr : UsrBtnAdapter.usrList)
    		{
    			if(usr.getUserId().equals(maxMsgUsr.getUserId()))
    			{
    				lastUsrHasDelete = false;
    			}
    		}
    		if(lastUsrHasDelete)
    		{
    			maxMsgUsr = null;
    		}
    	}
    	
    	JsonUser lastUsr =  maxMsgUsr;
    	
    	// Only paired users compete, and ties keep the earlier one; with counts 3, 5, 5 the first
    	// user with 5 wins. A kept best user is compared against its stored maxMsgCount.
    	for(JsonUser usr : UsrBtnAdapter.usrList)
		{
    		if(usr.isYrql())
    		{
    			if(maxMsgUsr == null)
    			{
    				maxMsgUsr = usr;
	    			maxMsgCount = usr.getMsgCount();
    			}
	    		else if(usr.getMsgCount() > maxMsgCount)
	    		{
	    			maxMsgUsr = usr;
	    			maxMsgCount = usr.getMsgCount();
	    		}
    		}
		}
		
    	if(maxMsgUsr != null)
    	{
    		// A new best user hides the frame and goes through setBestLover, which shows the frame
    		// again after loading. An unchanged one only has its image redrawn.
    		if(maxMsgUsr != lastUsr)
    		{
    			mainActivity.mainBestYrqlFrm.setVisibility(View.GONE);
    			setBestLover(maxMsgUsr);
    		}
    		else
    		{
    			ImageUtil.displayUserTxImageHd(mainActivity.mainPicViewer, maxMsgUsr,null,null);
    		}
    	}
    	else if(maxMsgUsr == null)
    	{
    		mainActivity.mainBestYrqlFrm.setVisibility(View.GONE);
    		mainActivity.mainPicViewer.setImageResource(R.drawable.no_match_status);
    	}
    }
    
    public void setBestLover(JsonUser user)
    {
    	this.maxMsgUsr = user;
		// The labels are filled only after the image load reports success, and that callback is
		// moved to the UI thread before it touches any views.
		ImageUtil.displayUserTxImageHd(mainPicViewer, user,null,new DmCallback() {
			
			@Override
			public void onSucc(Object obj)
			{
				mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(bestYrqlTxBlur != null)
						{
							bestYrqlTxBlur.setText(user.getTxImageBlurPercent()+"%");
						}
						if(bestYrqlTimeLeft != null)
						{
							bestYrqlTimeLeft.setText(user.getYrqlTimeLeftStr2());
						}
						if(bestYrqlName != null)
						{
							bestYrqlName.setText(user.getUserName());
						}
						
						if(mainActivity.mainBestYrqlFrm!= null)
						{
							// This Handler is created on the UI thread, so the frame becomes
							// visible there 2 s after the labels are set.
							Handler hd = new Handler();
							hd.postDelayed(new Runnable() {
								public void run() {

									mainActivity.mainBestYrqlFrm.setVisibility(View.VISIBLE);
								}
							}, 2000);
						}
					}
				});
			}
		});
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Cancelled results are ignored; a non-cancelled return from the introduction screen calls
		// startGuide.
		if (resultCode != RESULT_CANCELED)
		{
			switch (requestCode) {
			case ActivityCode.INTRODUCE_RESULT_REQUEST_CODE:
				startGuide();
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	
	/**
	 * 播放指定的声音
	 * @param voice
	 */
	public static void voice(int voice)
	{
		// Nothing plays in silent ringer mode. Otherwise, a button click plays only when button
		// voice is on, and any other sound plays only when voice is on, because && binds tighter
		// than ||.
		if(audioManager == null || audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT  )
		{
			if(isVoiceSetupOn && voice!=myVoice.btnVoice //不是按钮点击声音 && 语音设置已开启
				|| 
			   voice==myVoice.btnVoice && isVoiceBtnSetupOn //是按钮点击声音 && 按钮语音设置已开启
			   )
				voiceForce(voice);
		}
	}
	
	/**
	 * 直接播放指定声音，不判断静音状态和语音设置
	 * @param resId
	 */
	public static void voiceForce(int resId)
	{
		// Plays at full volume on both channels, with priority 0, no loop and normal rate.
		soundPool.play(resId, 1,1,0,0,1);
	}
    
    @Override
	public void onFinishLogin2HX(String currentUserNick, String pwd)
    {		
		UAgent.raise("loginSuccs");
    	
    	G.getAppIns().setUserName(currentUserNick);
		G.getAppIns().setPassword(pwd);
		
		// 更新当前用户的nickname 成功则返回true 否则返回false
		boolean updatenick = EMChatManager.getInstance().updateCurrentUserNick(G.getUserName());

		if (!updatenick) {
			EMLog.e("LoginActivity", "update current user nick fail");
		}

		// Saving the flag and credentials lets the next onCreate skip a fresh login.
		setAttr("sysLoginFlag", "Y");
		setAttr("sysLastLoginPhone", currentUserNick);
		// Outside the production environment, an alert reports the test environment.
		if(!DmApi.isProcEnv())
		{
			alert("测试环境！");
		}
		setAttr("userPhone", currentUserNick);
		setAttr("userPassword", pwd);
		slideMenuUI.initMenu(slideMenu, true);
		isLogining = false;
		hasLogin = true;
	    findViewById(R.id.login_loading).setVisibility(View.GONE);
	    showTips("成功登陆");
	    usrListView.scrollTo(0, 0);
		YrqlApi.afterLogin(this,"Y".equals(askYrqlAutoMatch));
		EMChatManager.getInstance().loadAllConversations();
		
		// After 2 s the grid is redrawn and the paired-user images are refreshed, which gives the
		// conversation load time to finish first.
		Handler hd = new Handler();
		hd.postDelayed(new Runnable() {
			public void run() {
				usrBtnAdapter.notifyDataSetChanged();
				startGuide();
				UsrBtnAdapter.refreshYrqlTx();
			}
		}, 2000);
	}
    
    /**
     * 从系统属性加载数据
     */
    public void refreshFromAttrs()
    {
		GValue.init(this);
		Log.v(TAG,"refreshFromAttrs");
    	// The menu and friend list are rebuilt only when the cached login data could be restored.
    	if(JsonLoginRsl.initFromSysAttrs(this))
    	{
			slideMenuUI.initMenu(slideMenu, true);
			refresFriendList(null);
    	}
    }

    public void refresFriendList(final DmCallback cb)
	{
		UserApi.getMyFriendList(new DmCallback(){
			public void onSucc(final Object obj)
			{
				// The result arrives on a non-UI callback, so the adapter update and the caller's
				// callback are posted to the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						JSONArray rsl = (JSONArray)obj;
						usrBtnAdapter.setUserJsonList(rsl);
						if(cb != null)
						{
							cb.onSucc(obj);
						}
						// The grid is redrawn 600 ms after the list is set.
						Handler hd = new Handler();
						hd.postDelayed(new Runnable() {
							public void run() {
								usrBtnAdapter.notifyDataSetChanged();
							}
						}, 600);
					}
				});
			}

			public void onError(Object obj)
			{
				// Errors are only forwarded; with a null callback they are dropped silently.
				if(cb != null)
				{
					cb.onError(obj);
				}
			}
		});
	}
    
    /**
     * 显示提示信息
     * @param msg
     */
	@Override
	public void showTips(String msg)
	{
		mainTipsText.setText(msg);
	    // The tip grows from 40% to full size around its centre in 150 ms, stays for 1 s, then
	    // fades for 100 ms, so a tip lasts about 1.25 s.
	    ScaleAnimation sca=new ScaleAnimation(0.4f, 1.0f, 0.4f, 1.0f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
	    sca.setDuration(150);
	    sca.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				
				Handler hd = new Handler();
				hd.postDelayed(new Runnable() {
					public void run() {
						 AlphaAnimation fadeOut=new AlphaAnimation(1f, 0.1f);
						 fadeOut.setDuration(100);
						 fadeOut.setAnimationListener(new Animation.AnimationListener() {
							 @Override
							 public void onAnimationStart(Animation animation) {
							 }
							 
							 @Override
							 public void onAnimationRepeat(Animation animation) {
								 
							 }
							 
							 @Override
							 public void onAnimationEnd(Animation animation) {
								 // The fade ends at 10% opacity, so alpha is reset before hiding,
								 // ready for the next tip.
								 mainTipsText.setAlpha(1.0f);
								 mainTipsText.setVisibility(View.GONE);
							 }
						 });
						 mainTipsText.startAnimation(fadeOut);
					}
				}, 1000);
			}
		});
	    mainTipsText.setVisibility(View.VISIBLE);
	    mainTipsText.startAnimation(sca);
	}
	
	/**
	 * 震动默认时间：半秒
	 */
	public static void Vibrate() {
		Vibrate(500);
	}
	
	/**
	 * 指定时间进行震动（若关闭了震动设置则不进行震动）
	 * @param time 时间
	 */
	public static void Vibrate(Integer time) {
		// Vibrates only when vibration is enabled; vibrator is set in onCreate.
		if(isVibrateSetupOn)
			vibrator.vibrate(time);
	}
	
	/**
	 * 启动新手指南
	 */
	public void openIntroduce()
	{
		// Guide history is cleared before the introduction starts; its result comes back through
		// onActivityResult.
		clearGuideHistory();
		Intent intent = new Intent(this, G.introduceCls);
		startActivityForResult(intent, ActivityCode.INTRODUCE_RESULT_REQUEST_CODE);
		slideMenu.closeMenu();
	}
	
	/**
	 * 打开FAQ界面
	 */
	public void opendFaqAct()
	{
		Intent intent = new Intent(this,FAQActivity.class);
		startActivity(intent);
	}
	
    public interface onTaskFinish
	{
    	public void onS(Object obj);
    	public void onE(Object obj);
	}

}
