/*
 * Builds and refreshes the slide-out side menu once the current user's info can be read from
 * UserApi. While that info is null, initMenu reschedules itself every 1000 ms through a Handler.
 * On the first run, or when forced, it looks up the menu's views, sizes them from
 * GValue.getSW(0.75) and GValue.getSH(), and wires the avatar, name and button listeners. Later
 * opens only refresh the avatar and the sizes. The touch listener shared by the buttons swaps
 * their background while pressed and dispatches by view id on release.
 */
package com.pellaro.aoao.core.contrler;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellaro.aoao.core.R;
import com.pellaro.aoao.core.activity.MainActivity;
import com.pellaro.aoao.core.activity.SetupActivity;
import com.pellaro.aoao.core.activity.UserInfoActivity;
import com.pellaro.aoao.core.base.Core;
import com.pellaro.aoao.core.base.GValue;
import com.pellaro.aoao.core.element.SlideMenu;
import com.pellaro.aoao.core.json.JsonUser;
import com.pellaro.aoao.core.myapi.UserApi;
import com.pellaro.aoao.core.utils.ImageUtil;

public class SlideMenuUI{

	private static final String TAG="DM_SlideMenuUI";
	private ImageView bgImg,slideTxView;
	/**
	 * Set to GValue.getSW(0.75) during initMenu and zero before that; the background, the linear
	 * layout and the main view all take it as their width.
	 */
	public int menuWidth=0;
	private TextView slideMyName;
	private SlideMenu slideMenu;
	/**
	 * Cached from UserApi once initialization succeeds; together with a non-null slideTxView it
	 * marks that the views exist, which enables the refresh path.
	 */
	private JsonUser myInfo;
	private View mainLayout;
	private MainActivity mainActivity;


	/**
	 * Returns true only when user info was available, or the menu was already initialized and
	 * force is false. A retried call's result is discarded, so callers must not rely on a false
	 * result being followed by another call.
	 */
	public boolean initMenu(final SlideMenu menu, final boolean force){
		slideMenu=menu;
		boolean hasInitResult=true;
		mainActivity=Core.mainActivity;

		if( UserApi.getMyInfo()==null ){
			// The Handler posts to the calling thread's looper, and each retry that still finds no
			// user info schedules the next one.
			new Handler().postDelayed(new Runnable(){
				@Override
				public void run(){
					initMenu(menu, force);
				}
			}, 1000);
			hasInitResult=false;
		}else{

			// refresh everytime when menu open
			if(slideTxView!=null && myInfo!=null){
				ImageUtil.displayImage(slideTxView, myInfo.getTxImage());
				ViewGroup.LayoutParams bgImgLY=bgImg.getLayoutParams();
				bgImgLY.width=menuWidth=GValue.getSW(0.75);
				bgImgLY.height=GValue.getSH();
				bgImg.setLayoutParams(bgImgLY);

				ViewGroup.LayoutParams LP=mainLayout.getLayoutParams();
				LP.width=menuWidth;
				LP.height=GValue.getSH();
				mainLayout.setLayoutParams(LP);
			}

			// With force true and the views already looked up, bgImg is non-null, so the block
			// below is skipped and only the name and images are reloaded; the listeners are never
			// attached twice.
			if(menu.hasInit&&force==false)return true;

			if(bgImg==null){
				bgImg=(ImageView)slideMenu.findViewById(R.id.slideBackgroudImg);
				ViewGroup.LayoutParams bgImgLY=bgImg.getLayoutParams();
				bgImgLY.width=menuWidth=GValue.getSW(0.75);
				bgImgLY.height=GValue.getSH();
				bgImg.setLayoutParams(bgImgLY);

				mainLayout=slideMenu.findViewById(R.id.slideLinearLy);
				ViewGroup.LayoutParams LP=mainLayout.getLayoutParams();
				LP.width=menuWidth;
				LP.height=GValue.getSH();
				mainLayout.setLayoutParams(LP);


				View main=slideMenu.findViewById(R.id.slideMain);
				// These two sizes are written into the existing params without calling
				// setLayoutParams, unlike the two views above.
				main.getLayoutParams().width=menuWidth;
				main.getLayoutParams().height=GValue.getSH();


				slideTxView=(ImageView)slideMenu.findViewById(R.id.slideTxView);
				slideMyName=(TextView)slideMenu.findViewById(R.id.slideMyName);
				slideTxView.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						MainActivity.voice(MainActivity.myVoice.btnVoice);
						UserInfoActivity.open(mainActivity);
					}
				});
				slideMyName.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						MainActivity.voice(MainActivity.myVoice.btnVoice);
						// Tapping the name passes the current user info to UserInfoActivity.open,
						// while tapping the avatar opens it with the activity alone.
						UserInfoActivity.open(mainActivity,UserApi.getMyInfo());
					}
				});


				Button slideIntroduceBtn=(Button)slideMenu.findViewById(R.id.slideIntroduceBtn);
				Button slideCmmBtn=(Button)slideMenu.findViewById(R.id.slideCmmBtn);
				Button slideShareBtn=(Button)slideMenu.findViewById(R.id.slideShareBtn);
				// All four buttons share one listener, which tells them apart by view id.
				slideIntroduceBtn.setOnTouchListener(onBtnTouchListener);
				slideCmmBtn.setOnTouchListener(onBtnTouchListener);
				slideShareBtn.setOnTouchListener(onBtnTouchListener);

				slideMenu.findViewById(R.id.slideSetupBtn).setOnTouchListener(onBtnTouchListener);
			}

			// Checked again so that hasInit is set only when info is present; otherwise the method
			// returns false and hasInit is left unchanged.
			if( UserApi.getMyInfo()!=null ){
				myInfo= UserApi.getMyInfo();
				menu.hasInit=true;

				slideMyName.setText(myInfo.getUserName());
				refreshImage();

				Log.v(TAG, "slideMenuUi has Init");
			}else{
				hasInitResult=false;
			}
		}
		return hasInitResult;
	}

	public boolean onOpenMenu(SlideMenu menu){
		return initMenu(menu, false);
	}

	/**
	 * Holds no state to release and always reports success.
	 */
	public boolean onCloseMenu(){
		return true;
	}

	private void refreshImage(){
		// The background and the avatar both show the user's avatar image; the background call
		// passes the extra argument 12.
		ImageUtil.displayImage(bgImg, myInfo.getTxImage(), 12);
		ImageUtil.displayImage(slideTxView, myInfo.getTxImage());
	}

	private View.OnTouchListener onBtnTouchListener=new View.OnTouchListener(){
		@Override
		public boolean onTouch(View view,MotionEvent event){
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				view.setBackgroundResource(R.drawable.btn_corner_bg_press);
				break;
			case MotionEvent.ACTION_UP:
				view.setBackgroundResource(R.drawable.btn_corner_bg);
				MainActivity.voice(MainActivity.myVoice.btnVoice);
				int id=view.getId();
				if(id==R.id.slideShareBtn){
					showShare();
				}else if(id==R.id.slideIntroduceBtn){
					Core.mainActivity.openIntroduce();
				}else if(id==R.id.slideCmmBtn){
					// The menu is closed before the FAQ activity opens; the other buttons leave it
					// open.
					slideMenu.closeMenu();
					Core.mainActivity.opendFaqAct();
				}else if(id==R.id.slideSetupBtn){
					showSetupWin();
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				view.setBackgroundResource(R.drawable.btn_corner_bg);
				break;
			}
			// Returning false lets the button's own touch handling run as well, so it keeps
			// receiving the rest of the gesture.
			return false;
		}
	};
	private void showShare(){
	}


	/**
	 * Starts SetupActivity from the main activity captured in initMenu, so initMenu must have run
	 * first.
	 */
	private void showSetupWin(){
		Intent intent=new Intent(mainActivity, SetupActivity.class);
		mainActivity.startActivity(intent);
	}
}
