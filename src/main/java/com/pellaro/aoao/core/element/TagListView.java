/*
 * Fills a LineBreakLayout with one button per comma-separated tag, inflated from tagRes and
 * sharing one optional click listener; refreshTags first removes every child, so a null or empty
 * string leaves the layout empty.
 */
package com.pellaro.aoao.core.element;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

public class TagListView{
	private int tagRes;
	private Activity activity;
	private LineBreakLayout breakLayout;
	private View.OnClickListener clickListener;

	public TagListView(LineBreakLayout breakLayout, Activity activity,int tagRes,View.OnClickListener clickListener){
		this.tagRes=tagRes;
		this.activity=activity;
		this.breakLayout=breakLayout;
		this.clickListener=clickListener;
	}

	public void refreshTags(String tagString){
		breakLayout.removeAllViews();
		if(!TextUtils.isEmpty(tagString)){
			// split drops trailing empty entries, so "a,b," gives two buttons.
			String[] mTags=tagString.split(",");
			for(String str:mTags){
				Button tag=(Button) LayoutInflater.from(activity).inflate(tagRes, null);
				tag.setText(str);
				if(clickListener!=null)
					tag.setOnClickListener(clickListener);
				breakLayout.addView(tag);
			}
		}
	}
	
	public void setVisibility(int v){
		breakLayout.setVisibility(v);
	}
}
