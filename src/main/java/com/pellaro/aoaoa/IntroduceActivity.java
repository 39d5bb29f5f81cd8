/*
 * Shows a swipeable guide of full-screen images taken from SplashActivity.introduceIds, with one
 * dot per page and a separate cursor dot that slides to the current page. Each page change drives
 * the cursor animation and posts delayed handler messages. These show the start button after
 * landing on the last page and hide it again on leaving. Leaving the screen, by the button or
 * Back, drops every guide bitmap from ImageUtil's cache. It then finishes with RESULT_OK and an
 * intent naming MainActivity, so the caller decides what to open.
 */
package com.pellaro.aoaoa;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pellaro.aoao.core.activity.BaseActivity;
import com.pellaro.aoao.core.activity.MainActivity;
import com.pellaro.aoao.core.base.Core;
import com.pellaro.aoao.core.base.UAgent;
import com.pellaro.aoao.core.utils.ImageUtil;

public class IntroduceActivity extends BaseActivity {
	
	private static final String TAG = "DM_IntroduceActivity";
	private LinearLayout dotContain;//指引小黄点
	private ViewPager pager;// 引导页面
	private int[] ids = null;// 引导页面资源集合
	
	private ImageView curDot;//指示当前介绍位置的小黄点。
	private int offset;//移动的距离，由于使用translateanim只能选择像素当作参数，所以无法使用百分比，所以需要算出一个小黄点的宽度当作像素。
	
	/**
	 * Index of the previously selected page. moveCursorTo and the leave-last-page check read it
	 * before onPageSelected overwrites it.
	 */
	private int curPos = 0;
	
	/**
	 * Handler message codes that show or hide the start button.
	 */
	private static final int TO_THE_END = 0;
	private static final int LEAVE_FROM_END = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ids must be set before init(), because both the dots and the adapter are sized from it.
		ids = SplashActivity.introduceIds;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(com.pellaro.aoao.core.R.layout.activity_introduce);
		init();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Core.setActivityOn(this, "INTRODUCE");
		UAgent.onPageStart(TAG);
		UAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		UAgent.onPageEnd(TAG);
		UAgent.onPause(this);
	}
	
	// 创建图片视图
	private ImageView buildImageView(int id) {
		ImageView iv = new ImageView(this);
		Bitmap bitmap = ImageUtil.getBitmapByRes(this, id);
		iv.setImageBitmap(bitmap);
		iv.setTag(id);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		iv.setLayoutParams(params);
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		return iv;
	}
	
	private void init() {
		getView();
		initDot();
		// offset stays 0 until the first draw, so a page change before then would not move the
		// cursor.
		curDot.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {			
			@Override
			public boolean onPreDraw() {
				offset = curDot.getWidth();
				return true;
			}
		});
		GuidePagerAdapter adapter = new GuidePagerAdapter(ids);
		pager.setAdapter(adapter);
		pager.clearAnimation();
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// getCount equals ids.length, so position is already in range and the modulo
				// leaves it unchanged.
				int pos = position % ids.length;
				moveCursorTo(pos);
				// Arriving on the last page shows the button after 500 ms. Leaving it cancels any
				// pending show and hides the button after 100 ms. With five pages, going from page
				// 4 to page 3 takes the second branch because curPos is still 4.
				if (pos == ids.length -1) {
					handler.sendEmptyMessageDelayed(TO_THE_END, 500);
				}else if (curPos == ids.length - 1) {
					handler.removeMessages(TO_THE_END);
					handler.sendEmptyMessageDelayed(LEAVE_FROM_END, 100);
				}
				curPos = pos;
				super.onPageSelected(position);
			}
		});
	}
	
	//“立即开启”按钮。
	private Button start;
	
	/**
	 * Created on the main thread. start is assigned in getView before any page change can post a
	 * message.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == TO_THE_END) {
				start.setVisibility(View.VISIBLE);
			}else if(msg.what == LEAVE_FROM_END){
				start.setVisibility(View.INVISIBLE);
			}
		};
	};
	
	private void getView() {
		dotContain = (LinearLayout) findViewById(com.pellaro.aoao.core.R.id.dot_contain);
		pager = (ViewPager) findViewById(com.pellaro.aoao.core.R.id.contentPager);
		curDot = (ImageView) findViewById(com.pellaro.aoao.core.R.id.cur_dot);
		start = (Button) findViewById(com.pellaro.aoao.core.R.id.introduceOpen);
		start.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				onStartMain();
			}
		});
	}
	
	// 进入主界面
	private void onStartMain() {
		// Bitmaps for all pages are dropped from the cache, not only those the pager still holds,
		// and then a garbage collection is requested.
		int id;
		for(int i = 0; i<ids.length; i++){
			id = ids[i];
			ImageUtil.removeCache(id);
		}
		System.gc();
		Intent intent = new Intent(this, MainActivity.class);
		// MainActivity is not started here; the intent goes back to whoever launched this screen,
		// through setResult.
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// Back leaves through the same path as the start button. Returning false reports the key
		// as unhandled, though the activity is already finishing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onStartMain();
			ret = false;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	// 引导页面数据适配器
	class GuidePagerAdapter extends PagerAdapter {
		
		//图片资源id
		private int[] ids;

		public GuidePagerAdapter(int[] ids) {
			this.ids = ids;
		}

		@Override
		public int getCount() {
			return ids.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			// The tag set in buildImageView is the resource id, so the page's bitmap is evicted
			// from the cache when the pager discards the page.
			ImageView view = (ImageView) object;
			Integer id = (Integer) view.getTag();
			ImageUtil.removeCache(id);
			System.gc();
			((ViewPager) container).removeView(view);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// A new ImageView is built for each instantiation and inserted at child index 0.
			View view = buildImageView(ids[position]);
			view.setDrawingCacheEnabled(false);
			((ViewPager) container).addView(view, 0);
			return view;
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}
	}
	
	/**
	 * Adds one dot per page with equal layout weight, so the dots share the row evenly. Returns
	 * true only when there is at least one page.
	 */
	private boolean initDot() {
		boolean ret = false;
		// 为每个引导页创建一个指示小点
		if (this.ids.length > 0) {
			for (int i = 0; i < this.ids.length; i++) {
				ImageView dotView = new ImageView(this);
				dotView.setImageResource(com.pellaro.aoao.core.R.drawable.dot1_w);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
				dotView.setLayoutParams(params);
				dotContain.addView(dotView);
			}
			ret = true;
		}
		return ret;
	}
	
	private void moveCursorTo(int position){
		AnimationSet animationSet = new AnimationSet(true);
		// Animates from the old page's position to the new one. For example, with offset 20 px,
		// going from page 1 to page 3 moves from x=20 to x=60. fillAfter keeps the dot at the end
		// point, since the animation does not move the view itself.
		TranslateAnimation tAnim = new TranslateAnimation(offset * curPos,offset * position, 0, 0);  
        animationSet.addAnimation(tAnim);  
        animationSet.setDuration(300);  
        animationSet.setFillAfter(true);  
        curDot.startAnimation(animationSet);  
	}
}
