/*
 * Builds a tag picker that keeps its selection as a comma-wrapped string such as ",a,b,", so each
 * tag is tested with indexOf(",tag,"). getContentView must run before any click or getResultStr,
 * since it sets that string and the layout; setCreateAble must come before it for the create
 * button to appear. A click toggles a tag after asking the optional listener, and the create
 * button prompts for a new tag.
 */
package com.pellaro.aoao.core.element;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.pellaro.aoao.core.R;
import com.pellaro.aoao.core.activity.BaseActivity;
import com.pellaro.aoao.core.myapi.DmCallback;

import java.util.ArrayList;
import java.util.List;

public class TagSelector {
	private BaseActivity activity;
	private String myTagStr;
	private List<String> tags=new ArrayList<String>();
	private LineBreakLayout breakLayout;
	private int maxTagNum=3;
	private String createTagStr="创建我的标签";
	private boolean createAble=false;
	
	public TagSelector(BaseActivity activity,String[] mTags){
		for(String s:mTags)
			tags.add(s);
		this.activity=activity;
	}
	
	public void setCreateAble(){
		this.createAble=true;
	}
	
	onTagClickListener clickListener=null;
	public void setOnTagClickListener(onTagClickListener l){
		this.clickListener=l;
	}
	
	public View getContentView(String mTags){
		View contentView = LayoutInflater.from(activity).inflate(R.layout.el_tagslist_layout, null);
		breakLayout = (LineBreakLayout) contentView.findViewById(R.id.myInfoTags);
		this.myTagStr=mTags;
		if (TextUtils.isEmpty(myTagStr)) {
			myTagStr = ",";
		}else{
			// Selected tags missing from the list are put at the front one at a time, so "x,y"
			// ends up as y, x ahead of the given tags.
			for(String t: myTagStr.split(",")){
				boolean has = false;
				for(String t2: tags)
					if(t.equals(t2)){
						has = true;
						break;
					}
				if(!has) tags.add(0, t);
			}
			myTagStr = ","+ myTagStr+",";
		}
		if(createAble){
			addTag(createTagStr, -1);
		}
		for(int i = 0;i<tags.size();i++){
			addTag(tags.get(i), -1);
		}
		return contentView;
	}
	
	private void addTag(String str,int index){
		Button tag=(Button)LayoutInflater.from(activity).inflate(R.layout.el_tags, null);
		tag.setText(str);
		tag.setTag(str);
		if(myTagStr.indexOf(","+str+",")>=0){
			tag.setBackgroundResource(R.drawable.el_tag_btn_on);
		}
		// The create button's own background replaces the selected one.
		if(createTagStr.equals(str)){
			tag.setBackgroundResource(R.drawable.el_tag_btn_create);
		}
		tag.setOnClickListener(onTagClick);
		if(index<0)
			breakLayout.addView(tag);
		else
			breakLayout.addView(tag, index);
	}
	
	public void setMaxTagNum(int maxNum){
		this.maxTagNum=maxNum;
	}
	
	/**
	 * Returns selected tags in list order: list a, b, c with ",c,a," gives "a,c", and no selection
	 * gives an empty string.
	 */
	public String getResultStr(){
		String tmp = "";
		for (String t : tags)
			if (myTagStr.indexOf("," + t + ",") >= 0) {
				tmp = tmp + t + ",";
			}
		return tmp.length()>0? tmp.substring(0, tmp.length()-1): "";
	}
	
	private View.OnClickListener onTagClick=new View.OnClickListener() {

		@Override
		public void onClick(View tag) {
			BaseActivity.btnVoice();
			if(createTagStr.equals(tag.getTag().toString())){
				activity.prompt("自定义标签", null, new DmCallback(){
					@Override
					public void onSucc(Object obj) {
						// A null or duplicate name is ignored; a new one goes to index 1, just
						// after the create button at index 0.
						if (obj != null && !tags.contains(obj.toString())) {
							String newTag = obj.toString();
							tags.add(newTag);
							addTag(newTag, 1);
						}
					}
				});
			}else{
				// The listener gets the comma-wrapped form, such as ",a,"; returning false leaves
				// the selection unchanged.
				String str = "," + tag.getTag().toString() + ",";
				if (myTagStr.indexOf(str) >= 0) {
					if(clickListener==null || clickListener.onCancel(str)){
						tag.setBackgroundResource(R.drawable.el_tag_btn_off);
						// For example, ",a,b," with a removed becomes ",b,".
						myTagStr = myTagStr.replace(str, ",");
					}
				} else {
					// With n tags selected the split gives n + 1 entries, so a new pick is
					// refused once n reaches maxTagNum; a value of 0 or less means no limit.
					// The listener is asked only about a pick that is not refused.
					if (maxTagNum > 0 && myTagStr.split(",").length > maxTagNum) {
						activity.alert("标签太多啦", "请选择最适合你的3个标签~", null);
					} else if(clickListener==null || clickListener.onSelect(str)){
						tag.setBackgroundResource(R.drawable.el_tag_btn_on);
						myTagStr = myTagStr + tag.getTag().toString() + ",";
					}
				}
			}
		}
	};
	
	public interface onTagClickListener{
		public boolean onCancel(String tag);
		public boolean onSelect(String tag);
	}
}
