/*
 * Runs the account-entry screen: an introduction pager with a sliding dot cursor, a choice frame,
 * phone and password login, a two-step registration (SMS code check, then nickname, sex and
 * avatar), and QQ sign-in. The registration step is kept as the text of the actEntryRegStep
 * EditText; getCurrentStep reads it so onResume, showRegFrm and onNextClick can pick the right
 * frame. SMS events arrive through one static EventHandler whose registration is tracked by the
 * static SmssdkHasInit flag and dropped on create, destroy and login. Every path ends in the
 * static enterMainAct, which calls UserApi.login, stores the login info and opens MainActivity; a
 * QQ account the server does not know is sent back into the registration detail step instead.
 */
package com.pellaro.aoaoa;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.easemob.util.NetUtils;
import com.pellaro.aoao.core.R;
import com.pellaro.aoao.core.activity.BaseActivity;
import com.pellaro.aoao.core.activity.MainActivity;
import com.pellaro.aoao.core.base.ActivityCode;
import com.pellaro.aoao.core.base.Core;
import com.pellaro.aoao.core.base.G;
import com.pellaro.aoao.core.base.GValue;
import com.pellaro.aoao.core.base.UAgent;
import com.pellaro.aoao.core.element.CircleImageView;
import com.pellaro.aoao.core.json.JsonLoginRsl;
import com.pellaro.aoao.core.json.JsonUser;
import com.pellaro.aoao.core.myapi.DmCallback;
import com.pellaro.aoao.core.myapi.UserApi;
import com.pellaro.aoao.core.utils.ImageUtil;
import com.pellaro.aoao.core.utils.StringUtil;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.fb.FeedbackAgent;

import java.io.File;

import org.json.JSONObject;

/**
 *	账号录入管理
 */
public class EntryActivity extends BaseActivity {
	
	/**
	 * Static, so it is shared by every instance; initSMSSDK sets it, and onCreate, onDestroy and
	 * the static enterMainAct clear it after unregistering, so the next phone step registers a
	 * handler bound to the current instance.
	 */
	private static boolean SmssdkHasInit = false;
	/**
	 * Read from the app metadata in onCreate; being static, each new instance overwrites them.
	 */
	private static String YYB_APPKEY;
	private static String MOB_APPKEY;
	private static String MOB_SECRET;
	
	/**
	 * Step values written into actEntryRegStep; an empty step means no registration is in
	 * progress. REG_STEP_LOGIN is set by startStepLogin just before the register request is sent.
	 */
	private static final String REG_STEP_PHONE = "phone";
	private static final String REG_STEP_DETAIL = "detail";
	private static final String REG_STEP_LOGIN = "login";

	private static final String TAG = "DM_EntryActivity";
	
	private View actEntryIntroduceFrm,actEntryChooseFrm,actEntryLoginFrm,actEntryRegFrm,actEntryRegPhoneFrm;
	private CircleImageView txButton;
	private EditText  regPhoneNum;
	private TextView actEntryRegTitle;
	private static EventHandler eventHandler;
	/**
	 * The chosen avatar file, uploaded through ImageUtil.saveImage before registering;
	 * startStepLogin needs either this or regTxUrl to be non-null.
	 */
	private File txFile = null;
	private String regTxUrl = null;
	/**
	 * "0" or "1", null until a sex button or the confirm dialog sets it; the dialog maps "我是男生" to
	 * "1" and "我是女生" to "0".
	 */
	private String regSexTag;
	private View actEntryRegDetailFrm;
	private Tencent mTencent = null;
	private boolean isThridPartyOn = false;
	/**
	 * Tells BaseUiListener what the next QQ response holds: false means the login token, true
	 * means the user info. resetQQLogin clears it.
	 */
	private boolean hasQQLogin = false;
	private BaseUiListener qqListener = new BaseUiListener();
	private boolean isThridPartyReging = false;
	/**
	 * Once the sex dialog has been answered, finishStepDetail goes straight to startStepLogin on
	 * later attempts.
	 */
	private boolean hasConfirmSex = false;
	
	
	/**
	 * 引导页
	 */
	private ViewPager pager;
	/**
	 * Resource ids of the introduction images, copied from SplashActivity.introduceIds; the page
	 * count and the dot count both come from its length.
	 */
	private int[]  ids = null;
	/**
	 * Index of the previously selected page; moveCursorTo animates from it, so it must be updated
	 * only after the animation starts.
	 */
	private int curPos = 0;		//当前页的下标

	/**
	 * 引导页轮播的游标
	 */
	private ImageView curDot;//游标,动画
	private LinearLayout dotContain;//父局部
	/**
	 * Set to the cursor dot's width on every pre-draw; the dot sits at offset times the page
	 * index, e.g. width 30 puts page 2 at x 60.
	 */
	private int offset;		//每页之间的偏移量,红点移动的距离
	/**
	 * Message codes for handler: TO_THE_END is posted 500 ms after landing on the last page,
	 * LEAVE_FROM_END 100 ms after leaving it.
	 */
	private static final int TO_THE_END = 0;
	private static final int LEAVE_FROM_END = 1;
	Handler handler = new Handler()
	{
		
		@Override
		public void handleMessage(Message msg)
		{
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_entry);
		super.onCreate(savedInstanceState);
		actEntryIntroduceFrm = findViewById(R.id.actEntryIntroduceFrm);
		actEntryChooseFrm =  findViewById(R.id.actEntryChooseFrm);
		actEntryLoginFrm = findViewById(R.id.actEntryLoginFrm);
		actEntryRegFrm = findViewById(R.id.actEntryRegFrm);
		actEntryRegPhoneFrm = findViewById(R.id.actEntryRegPhoneFrm);
		actEntryRegDetailFrm = findViewById(R.id.actEntryRegDetailFrm);
		txButton = (CircleImageView) findViewById(R.id.regTx);
		regPhoneNum = (EditText) findViewById(R.id.regPhoneNum);
		actEntryRegTitle = (TextView) findViewById(R.id.actEntryRegTitle);
		// Keys for the QQ SDK and the SMS SDK, needed before onQQBtnClick or initSMSSDK run.
		YYB_APPKEY = G.getAppIns().getAppMeta("YYB_APPKEY");
		MOB_APPKEY = G.getAppIns().getAppMeta("MOB_APPKEY");
		MOB_SECRET = G.getAppIns().getAppMeta("MOB_SECRET");
		// Must be assigned before initIntroduce, which builds the dots and the pager adapter from
		// it.
		ids = SplashActivity.introduceIds;
		initIntroduce();
		UAgent.Start(this);
		// Clearing the flag as well makes startStepPhone or getVerificationCode register a fresh
		// handler tied to this instance.
		if( SmssdkHasInit ){
			SMSSDK.unregisterAllEventHandler();//短信回调属于旧界面，本界面重新注册
			SmssdkHasInit = false;
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		doStart();
	}
	
	/**
	 * Runs on every onStart. With a saved phone and password it logs in at once, with "N" for
	 * askYrqlAutoMatch; otherwise a "Y" clearFlag in the launching intent erases the saved pair.
	 * isEmpty is called directly, so Core.getAttr must not return null here.
	 */
	public void doStart(){
		
		String userPhone = Core.getAttr(this, "userPhone");
		String password = Core.getAttr(this, "userPassword");
		if( !userPhone.isEmpty() && !password.isEmpty()){
			enterMainAct(userPhone, password, "N");
			unmask();
		}else{
			 String clearFlag = getIntent().getStringExtra("clearFlag");
			 if( "Y".equals(clearFlag) ){
				 Core.setAttr(this, "userPhone", null);
				 Core.setAttr(this, "userPassword", null);
			 }
			 unmask();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e(TAG, "requestCode:"+requestCode );
		// 其余请求码的结果交给QQ SDK处理
		if(
			requestCode != ActivityCode.MAIN_CHOOSE_PIC_ZOOM 
			&& requestCode != ActivityCode.MAIN_CHOOSE_PIC_HANDLED 
			&& requestCode != ActivityCode.MAIN_CAMERA_PIC_ZOOM 
			&& requestCode != 0
		){
			Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
		}
	}
	
	// 第三方授权无确定按钮，故而在此不做主方面处理，第三方处理结果在回调中进行
	public void onQQBtnClick(View view){
		UAgent.raise(this,"onQQLoginBtnClick");
		// mTencent stays non-null until resetQQLogin, so taps during a pending QQ attempt do
		// nothing.
		if( mTencent == null ){
			mTencent = Tencent.createInstance(YYB_APPKEY , getApplicationContext());
			mask("跳转QQ中，请稍候...");
			// Without a valid session, QQ login is requested with the get_simple_userinfo scope,
			// and the first callback to qqListener then carries the token.
			if (!mTencent.isSessionValid()) {
				mTencent.login(this, "get_simple_userinfo", qqListener);
            }else{
				hasQQLogin = true;//已有授权，直接取用户信息
				new UserInfo(this, mTencent.getQQToken()).getUserInfo(qqListener);
            }
		}
	}

	public void onHelpBtnClick(View view){
		// Reports the button text joined to the current step, e.g. a step of "detail" gives
		// "<button text>,detail".
		String source = ((TextView)view).getText()+","+getCurrentStep();
		UAgent.raise(this, "onLoginHelpBtnClick", "src", source);		
		mask("");
		FeedbackAgent ufeedbackAgent = new FeedbackAgent(this);
		ufeedbackAgent.sync();
		ufeedbackAgent.startFeedbackActivity();
	}
	@Override
	protected void onResume() {
		super.onResume();
		UAgent.onPageStart(TAG);
		UAgent.onResume(this);
		GValue.init(this);
		// Rebuilds the visible frame from the stored step; an empty step falls back to the
		// introduction frame, which includes returning after showChooseFrm cleared the step.
		String currentStep = getCurrentStep();
		if( !isThridPartyOn ){
			if( REG_STEP_PHONE.equals(currentStep) ){
				startStepPhone();
			}else if( REG_STEP_DETAIL.equals(currentStep) ){
				startStepDetail();
			}else if( REG_STEP_LOGIN.equals(currentStep) ){
				startStepDetail();//注册请求已发出，回到资料页等待结果
			}else{
				actEntryIntroduceFrm.setVisibility(View.VISIBLE);
				actEntryChooseFrm.setVisibility(View.GONE);
				actEntryLoginFrm.setVisibility(View.GONE);
				actEntryRegFrm.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		UAgent.onPageEnd(TAG);
		UAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		if( SmssdkHasInit ){
			SMSSDK.unregisterAllEventHandler();//短信回调持有本界面
			SmssdkHasInit = false;
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean needRaise = true;
		// Back on any frame other than the choice frame returns to the choice frame, and super is
		// skipped so the activity does not close; on the choice frame Back behaves normally.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& !actEntryChooseFrm.isShown()) {
			onKeyBack(null);
			needRaise = false;
		}
		
		if (needRaise) {
			return super.onKeyDown(keyCode, event);
		} else {
			return false;
		}
		
	}
	
	public void onKeyBack(View view) {
		showChooseFrm(view);
		isThridPartyReging = false;
	}
	
	/**
	 * The flag is set before initSDK, so even when initSDK throws (the exception is only logged)
	 * the handler below is still registered and later calls will not initialise again.
	 */
	private void initSMSSDK(){
		SmssdkHasInit = true;
        // 初始化SDK
        try{
        	SMSSDK.initSDK(this, MOB_APPKEY, MOB_SECRET);
        }catch(Exception e){
        	Log.e(TAG, "initSMSSDK:X"+e.getMessage());
        }
        Handler handler = new Handler(){
        	
        	public void handleMessage(Message msg) {
        		super.handleMessage(msg);
        	}
        };
        // One handler serves both SMS requests; UI work is posted through runOnUiThread.
        // data.toString() is called before any check, so data must be non-null.
        eventHandler = new EventHandler() {
        	public void afterEvent(int event, final int result, final Object data) {
        		Log.e(TAG, "result:" + result + "SMSdata:" + data.toString());
        		// Any result other than -1 counts as failure for every event: an alert is posted
        		// and data is cast to Throwable; the cast is inside the try, so another type is
        		// only logged.
        		if (result == -1) {
            		//短信回调成功
            		if (event == 3){ //提交验证码成功
            			//直接开始下一步
            			runOnUiThread(new Runnable() {
            				public void run() {
            					UAgent.raise("sendVerifyCode");
            					EntryActivity.this.startStepDetail();
            				}
							
						});
            		}else if (event == 2) {//获取验证码成功
            			runOnUiThread(
            					new Runnable() {
									public void run() {
										try{
											unmask();
											toast("验证码短信已发出");
										}catch(Exception e){}
									}
            					}
            			);
                    }
                }else{
                	try{
	                	runOnUiThread(
	                			new Runnable() {
	        						public void run() {
	        							try{
	        								alert("验证码错误，请重新获取。");
	        							}catch(Exception e){}
	        						}
	                			}
	                	);
	                	((Throwable)data).printStackTrace();
                	}catch(Exception e){
                		Log.e(TAG, e.getMessage());
                	}
                }

                // Each event, successful or not, is also copied into a Message (arg1 event, arg2
                // result, obj data) for the local handler.
                Message msg = new Message();
        		msg.arg1 = event;
        		msg.arg2 = result;
        		msg.obj = data;
        		handler.sendMessage(msg);
        	}
        };
        SMSSDK.registerEventHandler(eventHandler); //注册短信回调
	}
	
	/**
	 * 显示选择界面
	 * @param view
	 */
	public void showChooseFrm(View view){
		hideKeyboard();
		// Clearing the step ends any registration in progress, so the next showRegFrm starts again
		// from the phone step.
		setCurrentStep(null);
		actEntryChooseFrm.setVisibility(View.VISIBLE);
		actEntryIntroduceFrm.setVisibility(View.GONE);
		actEntryLoginFrm.setVisibility(View.GONE);
		actEntryRegFrm.setVisibility(View.GONE);
	}
	
	/**
	 * 显示登录界面
	 * @param view
	 */
	public void showLoginFrm(View view){
		actEntryIntroduceFrm.setVisibility(View.GONE);
		actEntryChooseFrm.setVisibility(View.GONE);
		actEntryLoginFrm.setVisibility(View.VISIBLE);
		actEntryRegFrm.setVisibility(View.GONE);
	}
	
	/**
	 * 显示注册界面
	 * @param v
	 */
	public void showRegFrm(View v){
		actEntryIntroduceFrm.setVisibility(View.GONE);
		final String currentStep = getCurrentStep();
		UAgent.raise(this, "signStepOne");
		
		// An empty or phone step opens the phone step and a detail step reopens details; a login
		// step, with a request in flight, matches neither branch, so only the introduction frame
		// is hidden.
		if( TextUtils.isEmpty(currentStep) || REG_STEP_PHONE.equals(currentStep)  || isThridPartyOn ){
			startStepPhone();
		}else if( REG_STEP_DETAIL.equals(currentStep) ){
			startStepDetail();
		}
	}
	
	public void onNextClick(View v){
		// Any step other than phone, including an empty one, goes through the detail checks.
		if( REG_STEP_PHONE.equals(getCurrentStep()) ){
			finishStepPhone();
			UAgent.raise(this, "signStepOne");
		}else{
			finishStepDetail();
			UAgent.raise(this, "signStepTwo");
		}
	}
	
	public void onSexBtnClick(View v){
		int id = v.getId();
		// regSexBtn0 gives "0"; any other view, including regSexBtn1, gives "1".
		setSexTag( id == R.id.regSexBtn0 ? "0" : "1" );
	}
	
	private void setSexTag(String sexTag){
		regSexTag = sexTag;
		if( regSexTag == "0" ){
			findViewById(R.id.regSexBtn0).setBackgroundResource(R.drawable.btn_reg_sex_left_on);
			findViewById(R.id.regSexBtn1).setBackgroundResource(R.drawable.btn_reg_sex_right);
		}else{
			findViewById(R.id.regSexBtn1).setBackgroundResource(R.drawable.btn_reg_sex_right_on);
			findViewById(R.id.regSexBtn0).setBackgroundResource(R.drawable.btn_reg_sex_left);
		}
	}
	
	/**
	 * 用户登录
	 * @param v
	 */
	public void onLoginBtnClick(View v){
		final String phoneNum = getInputString(R.id.loginPhone);
		final String pwd = getInputString(R.id.loginPwd);
		if(phoneNum.isEmpty()){
			alert("手机号不能为空");
		}else if(pwd.isEmpty()){
			alert("密码不能为空");
		}else {
			// After the mask appears, the login call waits 500 ms on a new Handler before
			// starting.
			mask("正在登陆...");
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					enterMainAct(phoneNum, pwd, "N");
				}
			}, 500);
		}
	}
	
	InputMethodManager imm;
	
	public void onEditTextFrmClick(View v){
		if( imm == null ){
			imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		}
		// toggleSoftInput shows the keyboard if hidden and hides it if shown.
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	private String getCurrentStep(){
		// getText is never null for an EditText, so the result is "" when no step is set;
		// setCurrentStep(null) also leaves "".
		return getInputString(R.id.actEntryRegStep);
	}

	private void setCurrentStep(String currStep){
		Log.v(TAG, "setCurrentStep:"+currStep);
		((EditText)findViewById(R.id.actEntryRegStep)).setText(currStep);
	}
	
	private void startStepPhone(){
		//确保初始化一次
		if( !SmssdkHasInit ) {
			try{
				initSMSSDK();
			}catch(Exception e){
				Log.e(TAG, "startStepPhone Error");
				e.printStackTrace();
				alert("初始化验证码功能失败："+e.getMessage());
			}
		}
		if( isThridPartyOn ){
			((EditText)findViewById(R.id.regPhoneNum)).setText(null);
			((EditText)findViewById(R.id.regPwd)).setText(null);
			isThridPartyOn = false;
		}
		setCurrentStep(REG_STEP_PHONE);
		actEntryChooseFrm.setVisibility(View.GONE);
		actEntryLoginFrm.setVisibility(View.GONE);
		actEntryRegFrm.setVisibility(View.VISIBLE);
		actEntryRegPhoneFrm.setVisibility(View.VISIBLE);
		actEntryRegDetailFrm.setVisibility(View.GONE);
		actEntryRegTitle.setText("注册(1/2)");
	}
		
	private void finishStepPhone(){
		String phoneNum = getInputString(R.id.regPhoneNum);
		String pwd = getInputString(R.id.regPwd);
		String yanZNum =getInputString(R.id.regYanZnum);
		// Checks run in order: phone format, then code, then password. Only the code is submitted,
		// with country code "86"; the password is read again at startStepLogin, and the move to
		// details happens in the SMS handler on success.
		if ( !phoneNum.isEmpty()  && StringUtil.isMobile(phoneNum) ) {
			if(yanZNum.isEmpty()){
				alert("验证码不能为空");
			}else if(pwd.isEmpty() ){
				alert("密码不能为空");
			}else{
				SMSSDK.submitVerificationCode("86", phoneNum, yanZNum);
			}
		} else {
			alert("手机号码格式错误");
		}
	}
	
	/**
	 * Handles a QQ user the server does not find: nickname and sex come from QQ, the
	 * "TQQ"-prefixed id fills both phone and password, and startStepDetail skips SMS verification.
	 * QQ sex 1 selects regSexBtn1, i.e. tag "1".
	 */
	private void onRegForNoUserFound(JsonUser info){
		findViewById(R.id.thirdPartyLoading).setVisibility(View.GONE);
		showLoginFrm(null);
		isThridPartyReging = true;
		String uuid = info.getHuanXinId();
		int sex = info.getUserSex();
		this.onSexBtnClick( findViewById( 1==sex? R.id.regSexBtn1:R.id.regSexBtn0 ));
		((EditText)findViewById(R.id.regNick)).setText(info.getUserName());
		((EditText)findViewById(R.id.regPhoneNum)).setText(uuid);
		((EditText)findViewById(R.id.regPwd)).setText(uuid);
		// Replaces the login frame just shown with the registration frame, showing only the detail
		// sub-frame.
		startStepDetail();
	}
	
	private void startStepDetail(){
		setCurrentStep(REG_STEP_DETAIL);
		actEntryChooseFrm.setVisibility(View.GONE);
		actEntryLoginFrm.setVisibility(View.GONE);
		actEntryRegFrm.setVisibility(View.VISIBLE);
		actEntryRegDetailFrm.setVisibility(View.VISIBLE);
		actEntryRegPhoneFrm.setVisibility(View.GONE);
		hideKeyboard();
		actEntryRegTitle.setText("注册");
	}
	
	private void finishStepDetail(){
		// Validation order is sex, nickname, then avatar; each failure stops with one alert.
		if(regSexTag == null ){
			alert("请选择男生或女生");
		}else{
			final String regNick = getInputString(R.id.regNick);
			if( TextUtils.isEmpty(regNick) ){
				alert("请输入你的昵称");
			}else if( txFile == null && regTxUrl == null ){
				alert("请选择头像图片");
			}else{
				if( !hasConfirmSex ){
					// The dialog answer replaces the earlier choice: a tag of "0" becomes "1" if
					// the user taps "我是男生".
					confirm("请确认您的性别，一旦设置不能修改", "我是男生", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							hasConfirmSex = true;
							setSexTag("1");
							startStepLogin();
						}
						
					},"我是女生", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							hasConfirmSex = true;
							setSexTag("0");
							startStepLogin();
						}
					});
				}else{
					startStepLogin();
				}
			}
		}
	}
	
	private String getInputString(int id){
		// The cast means id must name an EditText.
		return ((EditText)findViewById(id)).getText().toString();
	}
	
	/**
	 * Reached from the dialog and directly, so every field is checked again: an empty phone or
	 * password returns to the phone step, an empty nickname or sex to the detail step. The step is
	 * set to login first, so a resume during the request reopens the detail frame.
	 */
	private void startStepLogin(){
		setCurrentStep(REG_STEP_LOGIN);
		if( txFile == null && regTxUrl == null ){
			startStepDetail();
			toast("请选择头像图片");
		}else{
			// Values are captured as finals because the upload and register callbacks run later.
			final File file = txFile;
			final String phone = getInputString(R.id.regPhoneNum);
			final String pwd = getInputString(R.id.regPwd);
			final String userName = getInputString(R.id.regNick);
			final String userSex = regSexTag;
			if( TextUtils.isEmpty(phone) ){
				startStepPhone();
				alert("手机号码信息为空，请重新填写");
			}else if( TextUtils.isEmpty(pwd) ){
				startStepPhone();
				alert("用户密码为空，请重新填写");
			}else if( TextUtils.isEmpty(userName) ){
				startStepDetail();
				alert("用户昵称为空，请重新填写");
			}else if( TextUtils.isEmpty(userSex) ){
				startStepDetail();
				alert("用户性别为空，请重新填写");
			}else{
				mask("正在注册...");
				// A local file wins over regTxUrl; the upload callback passes the stored image URL
				// on to doRegister.
				if( txFile != null ){
					ImageUtil.saveImage(file, new DmCallback() {
						
						@Override
						public void onSucc(Object obj) {
							final String txUrl = (String)obj;
							EntryActivity.this.doRegister(userName,phone,pwd,txUrl,userSex);
							
						}
						
						@Override
						public void onError(Object obj) {
							super.onError(obj);
							EntryActivity.this.runOnUiThread(new Runnable(){
								@Override
								public void run() {
									alert("上传头像发生错误");
									startStepDetail();
								}
							});
						}
					});
				}else{
					EntryActivity.this.doRegister(userName, phone, pwd, regTxUrl, userSex);
				}
			}
		}
	}
	
	/**
	 * On success the step is cleared and finishRegister logs in with the new phone and password;
	 * on error the detail step is shown again so the user can retry.
	 */
	private void doRegister(final String userName,final String phone,final String pwd,String txUrl,String userSex){
		UserApi.register(userName, phone, pwd, txUrl, userSex, EntryActivity.this, new DmCallback() {
			@Override
			public void onSucc(Object obj) {
				EntryActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setCurrentStep(null);
						finishRegister(phone, pwd);
					}
				});
			}

			@Override
			public void onError(Object obj) {
				super.onError(obj);
				unmask();
				alert("注册用户发生错误");
				EntryActivity.this.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						startStepDetail();
					}
				});
			}
		});
	}
	
	private void finishRegister(String userPhone,String password){
		UAgent.raise(this, "signSucess");
		// "Y" for askYrqlAutoMatch is passed only after a fresh registration; every other login in
		// this activity passes "N".
		enterMainAct(userPhone, password , "Y");
	}
	
	//验证手机号
	public void getVerificationCode(View v) {
		// Registers the SMS handler if needed before asking for a code; the mask stays until the
		// handler reports the send or an error.
		if( !SmssdkHasInit ){
			initSMSSDK();
		}
		
		String phoneNum = regPhoneNum.getText().toString();
		if ( !phoneNum.isEmpty() && StringUtil.isMobile(phoneNum) ) {
			EditText yz = (EditText)findViewById(R.id.regYanZnum);
			yz.requestFocus();
			UAgent.raise("getVerifyCode");
			mask("正发送短信...");
			SMSSDK.getVerificationCode("86", phoneNum);
		} else {
			toast("手机号格式有误");
		}
	}
	
	public void showChoosePicDialog(View v){
		alert("请上传真实头像","头像将会被模糊处理，上传真实头像更容易匹配一日情侣",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// A picked file becomes txFile and the avatar shows it blurred with 25 as the blur
				// argument; onE keeps the earlier choice.
				showChoosePhoto(new ChoosePhotoCallback(){
					public void onS(File file){
						txFile = file;
						Bitmap bmp = ImageUtil.getBitmapFromLocal(file.getAbsolutePath());
						txButton.setImageBitmap( ImageUtil.blurPic(txButton,bmp,25) );
					}
					
					@Override
					public void onE(){
					}
				});
			}
		});
	}
	
	/**
	 * 创建图片
	 * @param id
	 * @return
	 */
	private ImageView buildImageView(int id)
	{
		ImageView iv = new ImageView(this);
		Bitmap bitmap = ImageUtil.getBitmapByRes(this, id);
		iv.setImageBitmap(bitmap);
		// The resource id tag lets destroyItem evict the matching cached bitmap.
		iv.setTag(id);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		iv.setLayoutParams(params);
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		return iv;
	}
	
	/**
	 * 初始化
	 */
	private void initIntroduce()
	{
		// getView must run before initDot, which fills dotContain, and before the pre-draw
		// listener, which reads curDot.
		getView();
		initDot();
		curDot.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener(){
			@Override
			public boolean onPreDraw()
			{
				offset = curDot.getWidth();
				return true;
			}
		});
		GuidePagerAdapter adapter = new GuidePagerAdapter(ids);
		pager.setAdapter(adapter);
		pager.clearAnimation();
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
			@Override
			public void onPageSelected(int position)
			{
				// The adapter count equals ids.length, so pos equals position. With 4 pages,
				// landing on 3 posts TO_THE_END; moving from 3 to 2 posts LEAVE_FROM_END.
				int pos = position % ids.length;
				moveCursorTo(pos);
				if(pos == ids.length - 1)
				{
					handler.sendEmptyMessageDelayed(TO_THE_END, 500);
				}else if(curPos == ids.length - 1)
				{
					handler.sendEmptyMessageDelayed(LEAVE_FROM_END, 100);
				}
				curPos = pos;
				super.onPageSelected(position);
			}
		});
	}
	
	/**
	 * 初始化控件
	 */
	private void getView()
	{
		dotContain = (LinearLayout) this.findViewById(R.id.dot_contain);
		pager = (ViewPager) this.findViewById(R.id.contentPager);
		curDot = (ImageView) this.findViewById(R.id.cur_dot);
	}
	
	/**
	 * 添加游标
	 * @return
	 */
	private boolean initDot()
	{
		boolean rel = false;
		// One dot per page, each with weight 1.0 so the dots share the width equally; with no
		// pages nothing is added and false is returned.
		if( ids.length > 0 ){
			LinearLayout.LayoutParams params = null;
			for(int i = 0; i < ids.length; i++){
				ImageView dotView = new ImageView(this);
				dotView.setImageResource(R.drawable.dot1_w);
				params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
				dotView.setLayoutParams(params);
				dotContain.addView(dotView);
			}
			rel=true;
		}
		return rel;
	}
	
	/**
	 * 移动游标
	 * @param position
	 */
	private void moveCursorTo(int position)
	{
		AnimationSet animationSet = new AnimationSet(true);
		// Moves from offset*curPos to offset*position relative to the dot's laid-out place, e.g.
		// offset 30 from page 1 to 2 slides 30 to 60; fillAfter keeps it at the end.
		TranslateAnimation tAnim = new TranslateAnimation(
				offset * curPos,
				offset * position,
				0,
				0);
		animationSet.addAnimation(tAnim);
		animationSet.setDuration(300);
		animationSet.setFillAfter(true);
		curDot.startAnimation(animationSet);
	}
	
	/**
	 * 加载引导页的页面滑动器
	 * 
	 */
	class GuidePagerAdapter extends PagerAdapter
	{
		/**
		 * The same array the activity holds; getCount and instantiateItem index into it.
		 */
		private int[] ids;
		public GuidePagerAdapter(int[] ids)
		{
			this.ids = ids;
		}
		
		/**
		 * pager销毁原位置的图片
		 */
		@Override
		public void destroyItem(View container,int position,Object object)
		{
			// Drops the bitmap cached for this page's resource id, asks for a GC, and removes the
			// view from the pager.
			ImageView view = (ImageView)object;
			Integer id = (Integer)view.getTag();
			ImageUtil.removeCache(id);
			System.gc();
			((ViewPager)container).removeView(view);
		}

		@Override
		public void finishUpdate(View container)
		{
		}

		@Override
		public int getCount()
		{
			return ids.length;
		}

		@Override
		public Object instantiateItem(View container, int position)
		{
			// A new ImageView is built each time and returned as its own key, so isViewFromObject
			// compares identity.
			View view = buildImageView(ids[position]);
			view.setDrawingCacheEnabled(false);
			((ViewPager)container).addView(view,0);
			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader)
		{
		}

		@Override
		public Parcelable saveState()
		{
			// No state is saved, so restoreState has nothing to restore.
			return null;
		}

		@Override
		public void startUpdate(View container)
		{
		}
		
	}
	
	//----------------------QQ 第三方处理-------------------------
	
	private class BaseUiListener implements IUiListener {
        /**
         * One listener serves both QQ calls; hasQQLogin tells the token response apart from the
         * user-info response.
         */
        @Override
        public void onComplete(Object response) {
        	doComplete((JSONObject)response);
        }
       
        protected void doComplete(JSONObject values) {
        	// 返回内容含有access_token，不写入日志
        	Log.e(TAG, "QQ onComplete");
        	// The token response sets openid and token on mTencent, flags hasQQLogin, and asks for
        	// user info with this same listener.
        	if( !hasQQLogin ){
        		try{
		        	hasQQLogin = true;
		        	mTencent.setOpenId(values.getString("openid"));//返回的openId
		        	mTencent.setAccessToken(values.getString("access_token"), values.getString("expires_in"));
		        	UserInfo userInfo = new UserInfo(EntryActivity.this, mTencent.getQQToken());
		        	userInfo.getUserInfo(qqListener);
		        	Log.e(TAG, "QQ COMP: USER INFO");
        		}catch(Exception e){
        			e.printStackTrace();
        			Log.e(TAG,"Error:"+e.getMessage());
        			toast("授权错误，请重新尝试");
        			resetQQLogin();
        		}
        	}else{
        		try{
        			// Builds a user from QQ data: gender "男" gives 1, anything else 0, and the id
        			// is "TQQ" plus the openid, which enterMainAct uses as phone and password.
        			JsonUser user = new JsonUser();
        			user.setUserName(values.getString("nickname"));
        			user.setUserSex("男".equals(values.getString("gender"))?1:0);
        			user.setHuanXinId("TQQ"+mTencent.getOpenId());
        			Log.e(TAG, user.toString());
        			enterMainAct(user);
        		}catch(Exception e){
        			Log.e(TAG,"Error:"+e.getMessage());
        			toast("授权错误，请重新尝试");
        			resetQQLogin();
        		}
        	}
        }
       
        @Override
        public void onError(UiError e) {
        	Log.e(TAG,"code:" + e.errorCode + ", msg:"
					+ e.errorMessage + ", detail:" + e.errorDetail);
        	toast("授权错误，请重新尝试");
        	resetQQLogin();
        }
       
        @Override
        public void onCancel() {
        	Log.e(TAG, "onCancel");
        	toast("授权被取消");
        	resetQQLogin();
        }
    }
	
	// 本次QQ登录未成功，可再点QQ按钮重新开始
	private void resetQQLogin(){
		// onQQBtnClick acts only when mTencent is null, so nulling it here re-enables the button.
		mTencent = null;
		hasQQLogin = false;
		unmask();
	}
	
	/**
	 * 进入主界面
	 */
	public void enterMainAct(JsonUser info){
		
		// The QQ id serves as both phone and password; the user object goes along so a NOT_FOUND
		// reply can prefill registration.
		enterMainAct(info.getHuanXinId(), info.getHuanXinId(), "N", info);
	}
	
	/**
	 * 继续不勾选条件的enterMainAct
	 * @param userPhone
	 * @param password
	 * @param askYrqlAutoMatch
	 */
	public void enterMainAct(final String userPhone, final String password ,final String askYrqlAutoMatch){
		enterMainAct(userPhone, password, askYrqlAutoMatch, null);
	}
	
	public void enterMainAct(final String userPhone, final String password ,final String askYrqlAutoMatch,JsonUser info){
		enterMainAct(userPhone, password, askYrqlAutoMatch, info, this);
	}
	
	/**
	 * Static so any BaseActivity can log in; only an EntryActivity gets the registration fallback.
	 * SMS handlers are dropped first because login leaves the entry screen.
	 */
	public static void enterMainAct(final String userPhone, final String password ,final String askYrqlAutoMatch,final JsonUser user,final BaseActivity activity){
		activity.mask("登陆中...");
		activity.hideKeyboard();
		activity.setAttr("sysLoginFlag", "N");
		UAgent.raise(activity, "loginStart");
		UAgent.raise(activity, "loginDmStart");
		if(SmssdkHasInit){
			SMSSDK.unregisterAllEventHandler();
			SmssdkHasInit = false;
		}
		UserApi.login(userPhone, password,new DmCallback() {
			   	    	
				   @Override
				   public void onSucc(Object obj) {
					   UAgent.raise(activity, "loginDmSuccs");
					   activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									//保存myInfo
									JsonLoginRsl myInfo = G.getMyInfo();
									activity.setAttr("sysMyLoginInfo", myInfo.getJson().toString());
									
									// When the version is not allowed an alert is shown and
									// MainActivity is not opened.
									if( !JsonLoginRsl.isVersionAllow ){
										activity.alert("当前版本太久，请更新到最新版本再使用");
									}else{
				            			Intent intent = new Intent(activity, MainActivity.class);
				        				intent.putExtra("userPhone", userPhone);
				        				intent.putExtra("password", password);
				        				intent.putExtra("askYrqlAutoMatch", askYrqlAutoMatch);
				        				activity.startActivity(intent);
				        				activity.unmask();
				        				activity.finish();
									}
								}
				   		});
				   }
				   
				   @Override
				   public void onError(Object obj) {
					   super.onError(obj);
					   activity.unmask();
					   if (!NetUtils.hasNetwork(activity)){
						   UAgent.raise(activity, "loginDmError","eMsg","bad network");
						   activity.toast(activity.getResources().getString(R.string.the_current_network));
					   }else{
						   // A String error is shown as is; a JSONObject with success "N" shows
						   // its msg. Other objects, or a JSONObject whose success is not "N",
						   // leave msg null, so nothing is shown but the event is still raised
						   // with null.
						   String msg = null;
						   if( obj != null ){
							   try {
								  if( obj instanceof String ){
									  msg = (String)obj;
								  }else if( obj instanceof JSONObject ){
									  JSONObject rsl = (JSONObject)obj;
									  if( "N".equals( rsl.getString("success")) ){
										  // Ids starting with "T" (the "TQQ" QQ ids) that the
										  // server does not find go to registration instead of an
										  // error, and the early return skips the error event.
										  if( userPhone.startsWith("T") && "NOT_FOUND".equals( rsl.getString("errCode"))){
											  if(activity instanceof EntryActivity){
												  activity.runOnUiThread(new Runnable() {
													   @Override
														public void run() {
														   activity.toast("请填写注册信息");
														   ((EntryActivity)activity).onRegForNoUserFound(user);
													   }
												   });
											  }
											  return;
										  }else{
											  Log.e(TAG, rsl.toString());
											  msg = "登陆失败:"+rsl.getString("msg");
										  }
									  }
								  }
							  } catch (Exception e) {
								  e.printStackTrace();
								  msg = "登陆失败，发生未知错误A:"+e.getMessage();
							  }
						   }else{
							   msg = "登陆失败，发生未知错误001";
						   }
						   if( null != msg ){
							   Log.e(TAG, "login errorMsg:"+msg);
							   activity.toast(msg);
						   }
						   UAgent.raise(activity, "loginDmError","eMsg",msg);
					   }
				   }
				   
			   });
	   
	}
	
}
