/*
 * Renders one chat message row (text, sticker or voice) inside a single inflated layout that holds
 * a left and a right variant of each part. handleMsg picks the branch from the message type and
 * its extendType attribute. Each reset method first calls initView, which looks up child views
 * once, places the row with a left or right gravity and sets the avatar. The reset method then
 * shows the parts for that kind of message and hides the rest. Because a row may be reused for
 * another message, every reset method sets or clears the click and long-click listeners and the
 * visibility of the parts it does not use.
 */
package com.pellaro.aoao.core.element;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.pellaro.aoao.core.R;
import com.pellaro.aoao.core.activity.ChatActivity;
import com.pellaro.aoao.core.activity.GameActivity;
import com.pellaro.aoao.core.activity.MenuActivity;
import com.pellaro.aoao.core.activity.UserInfoActivity;
import com.pellaro.aoao.core.adapter.ExpressionAdapter;
import com.pellaro.aoao.core.base.ActivityCode;
import com.pellaro.aoao.core.base.Core;
import com.pellaro.aoao.core.base.GValue;
import com.pellaro.aoao.core.utils.ImageUtil;
import com.pellaro.aoao.core.utils.SmileUtils;
import com.pellaro.aoao.core.utils.SystemUtils;
import com.pellaro.aoao.core.utils.WeGameUtil;

public class MsgViewTxt extends LinearLayout{
	private static final String TAG = "DM_MsgViewTxt";
	ImageView imageView = null;
	TextView dateViewLeft, dateViewRight;
	TextView textViewLeft=null;
	TextView textViewRight=null;
	/**
	 * Set by initView to the inverse of its argument; setText reads it to pick which container,
	 * text view and date view get filled.
	 */
	public boolean isLeft = true;
	private View leftCntView, rightCntView, msgViewVoiceIdRight, msgViewVoiceIdLeft, msgViewTextSendingBar, msgViewTextFailSend;
	TextView msgViewVioceSizeRight,msgViewVioceSizeLeft;
	ImageView msgViewVoiceLeft,msgViewVoiceRight;	//语音的播放按钮
	ImageView msgViewStickerLeft,msgViewStickerRight;
	/**
	 * Cached in initView as the bounds for a voice bar's width, and stay 0 until that first call.
	 */
	private int maxVoiceViewWidth=0,minVoiceViewWidth=0;
	private Context ctx;
	
	public MsgViewTxt(Context context) {	
        super(context);  
        ctx = context;
	}
	
	/**
	 * Only the constructors taking an AttributeSet inflate el_msg_view_txt into this view, so the
	 * lookups in initView and getImageView find their children only after one of them ran.
	 */
	public MsgViewTxt(Context context, AttributeSet attrs, int defStyle) {   
		super(context, attrs, defStyle);   
		ctx = context;
		LayoutInflater.from(context).inflate(R.layout.el_msg_view_txt, this,true);  
	}   
	
	public MsgViewTxt(Context context, AttributeSet attrs) {   
		this(context, attrs, 0);    
		ctx = context;
	}   	
	
	/**
	 * Looks the avatar up once and caches it; when the layout has no such view it logs and returns
	 * null.
	 */
	public ImageView getImageView(){
		if(imageView==null)
			imageView = (ImageView)findViewById(R.id.msgViewTxtImgView);
		if(imageView==null) Log.v(TAG, "MsgViewNull...");
		return imageView;
	}

	/**
	 * An argument of true gives the own avatar, a click that opens the own profile, and the
	 * sending or failed indicator from msg.status; false gives the other user's avatar and a click
	 * that shows that user's info.
	 */
	private void initView(boolean isLeft, EMMessage msg){
		// Lookups and width limits run only on the first call, while textViewLeft is still null; a
		// reused row keeps them.
		if(textViewLeft==null){
			maxVoiceViewWidth = GValue.getSW(.5);
			minVoiceViewWidth = GValue.getSW(.06);
			leftCntView=findViewById(R.id.msgViewTxtLeftCnt);
			rightCntView=findViewById(R.id.msgViewTxtRightCnt); 
		    dateViewLeft = (TextView)findViewById(R.id.msgViewTxtDateRight);
		    dateViewRight = (TextView)findViewById(R.id.msgViewTxtDateLeft);
			textViewLeft=(TextView)findViewById(R.id.msgViewTxtTextViewRight);
			textViewRight=(TextView)findViewById(R.id.msgViewTxtTextViewLeft);
			msgViewVoiceIdRight =findViewById(R.id.msgViewVoiceIdRight);
			msgViewVoiceIdLeft =findViewById(R.id.msgViewVoiceIdLeft);
			msgViewVioceSizeRight = (TextView)findViewById(R.id.msgViewVioceSizeRight);
			msgViewVioceSizeLeft = (TextView)findViewById(R.id.msgViewVioceSizeLeft);
			msgViewVoiceLeft=(ImageView)findViewById(R.id.msgViewVoiceLeft);
			msgViewVoiceRight=(ImageView)findViewById(R.id.msgViewVoiceRight);
			msgViewStickerLeft=(ImageView)findViewById(R.id.msgViewStickerLeft);
			msgViewStickerRight=(ImageView)findViewById(R.id.msgViewStickerRight);
			msgViewTextSendingBar=findViewById(R.id.msgViewTextSendingBar);
			msgViewTextFailSend=findViewById(R.id.msgViewTextFailSend);
			// Text bubbles are held between 12% and 70% of GValue.getSW(); with a value of 1080
			// that is 129 to 756 pixels.
			int maxWidth=(int)(GValue.getSW()* 0.7),minWidth=(int)(GValue.getSW()* 0.12);
			textViewLeft.setMaxWidth(maxWidth);
			textViewRight.setMaxWidth(maxWidth);
			textViewLeft.setMinWidth(minWidth);
			textViewRight.setMinWidth(minWidth);
			// Web URLs in the message text become tappable links.
			textViewLeft.setAutoLinkMask(Linkify.WEB_URLS);
			textViewRight.setAutoLinkMask(Linkify.WEB_URLS);
		}
		// The field stores the inverse of the argument, so an argument of true gives RIGHT gravity
		// here and fills the other text side in setText.
		this.isLeft = !isLeft;
        // Requires the row to carry FrameLayout.LayoutParams; any other params type fails this
        // cast, and a row without params throws when gravity is set.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)getLayoutParams();
		if(this.isLeft){
			lp.gravity = Gravity.LEFT;
			lp.setMargins(0, 20, 0, 20);
		}else{
			lp.gravity = Gravity.RIGHT;
			lp.setMargins(0, 20, 0, 20);
		}
		setLayoutParams(lp);
		// Both indicators are hidden first, so a reused row shows neither unless this message is
		// still in progress or has failed.
		msgViewTextSendingBar.setVisibility(View.GONE);
		msgViewTextFailSend.setVisibility(View.GONE);
		if(isLeft){
			getImageView().setImageBitmap(ChatActivity.myTxBitmap);
			getImageView().setOnClickListener(myTxClickListener);
			if (msg.status == EMMessage.Status.INPROGRESS) {
				msgViewTextSendingBar.setVisibility(View.VISIBLE);
            } else if (msg.status == EMMessage.Status.FAIL) {
            	msgViewTextFailSend.setVisibility(View.VISIBLE);
            }
		}
		else{
			// On API 14 and above the avatar is given a software layer before its image is set.
			if (SystemUtils.getSystemVersion() >= 14)
				getImageView().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			// A cached blurred bitmap is used when present; otherwise ImageUtil loads the current
			// user's image with the argument 20.
			if (ChatActivity.userTxBitmapBlur == null)
				ImageUtil.displayImage(getImageView(), ChatActivity.currentUser, 20);
			else
				getImageView().setImageBitmap(ChatActivity.userTxBitmapBlur);
			getImageView().setOnClickListener(userTxClickListener);
		}
	}	

	private View.OnClickListener userTxClickListener = new OnClickListener(){
		@Override
		public void onClick(View arg0) {
			ChatActivity.showUsrInfo();
		}
	};

	private View.OnClickListener myTxClickListener = new OnClickListener(){
		@Override
		public void onClick(View arg0) {
			UserInfoActivity.open(ChatActivity.chatActivity);
		}
	};

	/**
	 * The field isLeft, not a parameter, picks which container, text and date views are filled and
	 * which voice icon is shown, so initView must run before this.
	 */
	public void setText(Spannable span, String date){
		if(isLeft){
			msgViewVoiceLeft.setVisibility(View.GONE);
			msgViewVoiceRight.setVisibility(View.VISIBLE);			
			rightCntView.setVisibility(View.VISIBLE);
			leftCntView.setVisibility(View.GONE);
			textViewLeft.setText(span, TextView.BufferType.SPANNABLE);
			dateViewLeft.setText(date);
		}
		else{
			msgViewVoiceLeft.setVisibility(View.VISIBLE);
			msgViewVoiceRight.setVisibility(View.GONE);			
			leftCntView.setVisibility(View.VISIBLE);
			rightCntView.setVisibility(View.GONE);
			textViewRight.setText(span, TextView.BufferType.SPANNABLE);
			dateViewRight.setText(date);
		}
	}	
	
	/**
	 * Sets up a text row; index is the adapter position passed on to the context menu.
	 */
	public void resetViewAttr(boolean isLeft, Spannable txtMsg, String dateStr, final int index, EMMessage msg){
		initView(isLeft, msg);
		setText(txtMsg, dateStr);
		msgViewVoiceIdRight.setVisibility(View.GONE);	
		msgViewVoiceIdLeft.setVisibility(View.GONE);	
		msgViewStickerLeft.setVisibility(View.GONE);
		msgViewStickerRight.setVisibility(View.GONE);
		
		// Clears any click listener left from a voice or game-invite use of this row; handleMsg
		// may attach a game-invite listener after this call returns.
		setOnClickListener(null);
		setOnLongClickListener(new OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				Activity a = ChatActivity.chatActivity;
				// The menu activity gets the position and the TXT type ordinal, and its result
				// returns to the chat activity under request code MSG_CONTEXT_MENU_OPEN.
				a.startActivityForResult(new Intent(a, MenuActivity.class)
				.putExtra("position", index)
				.putExtra("type", EMMessage.Type.TXT.ordinal()), 
						ActivityCode.MSG_CONTEXT_MENU_OPEN);
				return true;
			}
		});
	}
	
	public void resetStickerAttr(boolean isLeft, EMMessage msg){
		initView(isLeft, msg);
		msgViewVoiceIdRight.setVisibility(View.GONE);
		msgViewVoiceIdLeft.setVisibility(View.GONE);
		rightCntView.setVisibility(View.GONE);
		leftCntView.setVisibility(View.GONE);
		// A sticker row neither plays nor opens the menu, whatever a reused row last held.
		setOnClickListener(null);
		setOnLongClickListener(null);
		// resId stays 0 when an attribute is missing or stickerCode is not an integer, and
		// setImageResource(0) then shows no image.
		int resId = 0;
		try{
			int sCode = Integer.parseInt(msg.getStringAttribute("stickerCode"));
			resId = ExpressionAdapter.getStickerResId(ctx, msg.getStringAttribute("stickerName"), sCode);
		}catch(Exception e){
			Log.e("DM_TMP", e.getMessage());
		}
		if(isLeft){
			msgViewStickerLeft.setVisibility(View.VISIBLE);
			msgViewStickerRight.setVisibility(View.GONE);
			msgViewStickerLeft.setImageResource(resId);
		}else{
			msgViewStickerLeft.setVisibility(View.GONE);
			msgViewStickerRight.setVisibility(View.VISIBLE);
			msgViewStickerRight.setImageResource(resId);
		}
	}
	
	public void resetVoiceAttr(boolean isLeft, EMMessage msg, String dateStr){
		initView(isLeft, msg);
		VoiceMessageBody vbody = (VoiceMessageBody)msg.getBody();
		int len = vbody.getLength();
		// width grows with the length up to 15 seconds
		int w = ((len>15? 15: len)*maxVoiceViewWidth)/15;
		// Multiplying before dividing keeps integer precision: with a maximum of 540 and a minimum
		// of 65, 6 s gives 216, 40 s is capped at 540, and 1 s gives 36, which is raised to 65.
		w = w<this.minVoiceViewWidth? this.minVoiceViewWidth: w;

		ImageView visibleView=null;
		
		if(isLeft){
			visibleView=msgViewVoiceLeft;
			msgViewVoiceRight.setVisibility(View.GONE);	
			msgViewVoiceIdRight.setVisibility(View.GONE);
			msgViewVoiceIdLeft.setVisibility(View.VISIBLE);
			msgViewVioceSizeRight.setVisibility(View.GONE);
			msgViewVioceSizeLeft.setVisibility(View.VISIBLE);
			// The label is the length followed by two apostrophes, for example 6''.
			msgViewVioceSizeLeft.setText(len+"''");
			msgViewVioceSizeLeft.setWidth(w);
		}else{
			visibleView=msgViewVoiceRight;
			msgViewVoiceLeft.setVisibility(View.GONE);
			msgViewVoiceIdRight.setVisibility(View.VISIBLE);
			msgViewVoiceIdLeft.setVisibility(View.GONE);
			msgViewVioceSizeLeft.setVisibility(View.GONE);
			msgViewVioceSizeRight.setVisibility(View.VISIBLE);
			msgViewVioceSizeRight.setText(len+"''");
			msgViewVioceSizeRight.setWidth(w);
		}
		visibleView.setVisibility(View.VISIBLE);
		// A tap on the row goes to a VoicePlayClickListener built with the message and the play
		// icon on the shown side; long-press is cleared, so voice rows open no menu.
		setOnClickListener(new VoicePlayClickListener(
			msg, visibleView, 
			null,
			ChatActivity.chatActivity.msgViewAdapter,
			Core.mainActivity,
			""
			));
		setOnLongClickListener(null);
		rightCntView.setVisibility(View.GONE);
		leftCntView.setVisibility(View.GONE);
		msgViewStickerLeft.setVisibility(View.GONE);
		msgViewStickerRight.setVisibility(View.GONE);
	}
	
	/**
	 * TXT messages whose extendType is sticker go to resetStickerAttr, other TXT messages to
	 * resetViewAttr, and VOICE to resetVoiceAttr; any other type leaves the row as it was.
	 */
	public void handleMsg(EMMessage msg, boolean isLeft, String date, final int index, Activity activity){
		if (msg.getType() == EMMessage.Type.TXT) {
			String extType=null;
			// A message without extendType throws here; the exception is ignored and extType stays
			// null, which is handled as plain text.
			try {
				extType = msg
						.getStringAttribute("extendType");
			} catch (Exception e) {
			}
			if( extType==null || !"sticker".equals(extType) ){
				TextMessageBody txtBody = (TextMessageBody) msg.getBody();
				Spannable span = SmileUtils.getSmiledText(activity, txtBody.getMessage());
				resetViewAttr(isLeft,span,  date, index, msg);
				// Game invites keep the text layout and add a tap that opens the game at gameUrl;
				// if that attribute is missing, the row keeps no click listener.
				if( "gameInvite".equals(extType) ){
					try{
						final String gameUrl = msg.getStringAttribute("gameUrl");
						setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								GameActivity.open(ChatActivity.chatActivity, WeGameUtil.getIface(), gameUrl);
							}
						});

					}catch(EaseMobException e ){
						e.printStackTrace();

					}
				}
			}else{
				resetStickerAttr(isLeft, msg);
			}
			
		} else if (msg.getType() == EMMessage.Type.VOICE) {
			resetVoiceAttr(isLeft, msg, date);
		}	
	}
}
