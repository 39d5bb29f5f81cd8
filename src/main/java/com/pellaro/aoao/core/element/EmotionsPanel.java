/*
 * Builds a three-page emoji picker inside a container and connects it to an EditText. The
 * constructor splits the expression resource names into pages of 20, 20 and the remainder up to
 * SmileUtils.visibleEEs.length, and adds a delete key to each page. getGridChildView turns each
 * page into a grid, and ViewPagerDot slides a cursor over the page dots as pages change. A shift
 * button shows the panel and the soft keyboard in turn, never both. Grid taps either append emoji
 * text found by reflection on SmileUtils or delete the emoji token or character before the cursor.
 */
package com.pellaro.aoao.core.element;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pellaro.aoao.core.R;
import com.pellaro.aoao.core.adapter.ExpressionAdapter;
import com.pellaro.aoao.core.adapter.ExpressionPagerAdapter;
import com.pellaro.aoao.core.utils.SmileUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class EmotionsPanel {
	
	private Activity activity;
	private View panel;
    private EditText mEditTextContent;
    private ViewPager expressionViewpager;
    private ViewPagerDot pagerDot;

    /**
     * Requires at least 40 expression names and a visibleEEs length between 40 and the list size;
     * otherwise subList throws.
     */
    public EmotionsPanel(final Activity act, final FrameLayout container, EditText edittext, View shiftbtn, final InputMethodManager mInputMgr) {
    	this.activity = act;
    	this.mEditTextContent = edittext;
    	
        this.panel = LayoutInflater.from(this.activity).inflate(R.layout.emotions_panel, null);
        
        this.expressionViewpager = (ViewPager) this.panel.findViewById(R.id.vPager);
        
        List<String> reslist = InputerBar.getExpressionRes();
        List<View> views = new ArrayList<View>();
        List<String> rlist = new ArrayList<String>();
        
        rlist.addAll(reslist.subList(0, 20));
        rlist.add("delete_expression");
        View gv1 = getGridChildView(rlist,R.layout.expression_gridview);
        views.add(gv1);
        // Clearing is safe because getGridChildView copies the list before handing it to the
        // adapter.
        rlist.clear();
        
        rlist.addAll(reslist.subList(20, 40));
        rlist.add("delete_expression");
        gv1 = getGridChildView(rlist,R.layout.expression_gridview);
        views.add(gv1);
        rlist.clear();

        rlist.addAll(reslist.subList(40, SmileUtils.visibleEEs.length));
        rlist.add("delete_expression");
        gv1 = getGridChildView(rlist,R.layout.expression_gridview);
        views.add(gv1);

        this.expressionViewpager.setAdapter(new ExpressionPagerAdapter(views));
        
        container.addView(panel);
        
        this.pagerDot = new ViewPagerDot(this.expressionViewpager);
        // The dot count is fixed at 3 to match the three pages built above.
        this.pagerDot.initDot(3);
        
        shiftbtn.setOnClickListener(new View.OnClickListener() {
        	
            @Override
            public void onClick(View arg0) {
            	// A visible panel is hidden and the keyboard shown; a hidden panel is shown and
            	// the keyboard hidden.
            	if(container.getVisibility()==View.VISIBLE){
            		container.setVisibility(View.GONE);
            		mInputMgr.showSoftInput(mEditTextContent, 0);
            	}else{
            		container.setVisibility(View.VISIBLE);
            		mInputMgr.hideSoftInputFromWindow(mEditTextContent.getWindowToken(), 0);
            	}
            }
        });
    }


    private View getGridChildView(final List<String> listX,int gridViewRes) {
        View view = View.inflate(this.activity, gridViewRes, null);
        ExpandGridView gv = (ExpandGridView) view.findViewById(R.id.gridview);
        List<String> list = new ArrayList<String>();
        // Copied so that the caller can reuse and clear its own list.
        list.addAll(listX);

        final ExpressionAdapter expressionAdapter = new ExpressionAdapter(this.activity, 1, list);
        gv.setAdapter(expressionAdapter);
        
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	
	    	@Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        	String filename = (String) expressionAdapter.getItem(position);
	       	 	try {
	                // A name starting with "ee_" is read as a public static String field of
	                // SmileUtils with that name; the converted text is appended at the end of the
	                // text, not at the cursor.
	                if (filename.startsWith("ee_")) {
	                    Class<?> clz = Class.forName("com.pellaro.aoao.core.utils.SmileUtils");
	                    Field field = clz.getField(filename);
	                    mEditTextContent.append(SmileUtils.getSmiledText(EmotionsPanel.this.activity, (String) field.get(null)));
	                } else {
	                    if ("delete_expression".equals(filename)) {
	                        if (!TextUtils.isEmpty(mEditTextContent.getText())) {
	                        	
	                            int selectionStart = mEditTextContent.getSelectionStart();// 获取光标的位置
	                            
	                            if (selectionStart > 0) {
	                            	String tempStr = mEditTextContent.getText().toString().substring(0, selectionStart);
	                                // Finds the last "[" before the cursor. For "ab[xy]" with the
	                                // cursor at 6, i is 2; if "[xy]" is a SmileUtils key,
	                                // positions 2 to 6 are deleted, leaving "ab", otherwise only
	                                // "]" is removed.
	                                int i = tempStr.lastIndexOf("[");// 获取最后一个表情的位置
	                                if (i != -1) {
	                                    CharSequence cs = tempStr.substring(i, selectionStart);
	                                    if (SmileUtils.containsKey(cs.toString()))
	                                    	mEditTextContent.getEditableText().delete(i, selectionStart);
	                                    else
	                                    	mEditTextContent.getEditableText().delete(selectionStart - 1, selectionStart);
	                                } else {
	                                	// With no "[" before the cursor, one character is deleted.
	                                	mEditTextContent.getEditableText().delete(selectionStart - 1, selectionStart);
	                                }
	                            }
	                        }
	                    }
	                }
	       		} catch (Exception e) { e.printStackTrace(); }
	       	}
       	
		});
        
        return view;
    }


	/**
	 * Searches only the inflated panel; ViewPagerDot relies on this to find its dot views.
	 */
	public View findViewById(int id) {
		return panel.findViewById(id);
	}


	public class ViewPagerDot{

	    private int pageSize=1;
	    private int curPos=0;
	    /**
	     * The width of the cursor dot, in pixels; the cursor moves one offset per page.
	     */
	    private int offset;
		private LinearLayout dotContain;
		private ImageView curDot;
		
		public ViewPagerDot(ViewPager vPager){
			curDot=(ImageView)findViewById(R.id.cur_dot);
			dotContain=(LinearLayout)findViewById(R.id.dot_contain);
			vPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
	            @Override
	            public void onPageSelected(int position) {
	                moveCursorTo(position, 300);
	                super.onPageSelected(position);
	            }
	        });
			curDot.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					// Refreshed on every draw pass; returning true lets drawing proceed.
					offset = curDot.getWidth();
					return true;
				}
			});
		}
		
		/**
		 * Each dot gets weight 1, so the dots share the container width equally; a size of 0 or
		 * less leaves the container empty and returns false.
		 */
		boolean initDot(int sizeX){
			pageSize=sizeX;
			dotContain.removeAllViews();
			if(pageSize>0){
				ImageView dotView;
				for(int i=0;i<pageSize;i++){
					dotView=new ImageView(activity);
					dotView.setImageResource(R.drawable.dot1_w);
					dotView.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
					dotContain.addView(dotView);
				}
				return true;
			}
			return false;
		}
		
		private void moveCursorTo(int toPos,int duration){
			AnimationSet animationSet=new AnimationSet(true);
			// Moving from page 0 to page 2 with an offset of 20 animates from 0 to 40 px;
			// setFillAfter holds the end position, and curPos is updated so the next move starts
			// from it.
			TranslateAnimation tAnim = new TranslateAnimation(curPos*offset, toPos*offset, 0, 0);
			curPos=toPos;
			animationSet.addAnimation(tAnim);
			animationSet.setDuration(duration);
			animationSet.setFillAfter(true);
			curDot.startAnimation(animationSet);
		}
	}
	
}
