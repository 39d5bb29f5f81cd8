/*
 * Drives a guide overlay built from views already in the activity's layout: a mask that absorbs
 * touches, a guide image and a button. The constructor sizes the image in a 552:230 ratio and
 * places the button. The button runs the listener last passed to showGuide or show; with none, it
 * plays a sound and hides the mask. showGuide places the image at a point, or just below a target
 * view, and shows the mask. show hides the button and reveals it again after two seconds.
 */
package com.pellaro.aoao.core.element;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.pellaro.aoao.core.R;
import com.pellaro.aoao.core.activity.BaseActivity;
import com.pellaro.aoao.core.base.GValue;
import com.pellaro.aoao.core.utils.ImageUtil;

public class Guide{
	private ImageView	imageView;
    private Button		button;
    private View		mainGuideMask;
    private View.OnClickListener clickListener;
    
    BaseActivity activity;
    public Guide(BaseActivity activity){
    	this.activity = activity;
        this.imageView = (ImageView)findViewById(R.id.mainGuideImage);
        ViewGroup.LayoutParams lp = this.imageView.getLayoutParams();
        
//        图片大小参考： width:552  height:230
        lp.width  = GValue.getSW(0.8);
        // The height keeps the 552:230 ratio with integer division, so a width of 864 gives
        // 864*230/552 = 360.
        lp.height = lp.width*230/552;
        this.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        
        
        this.imageView.setLayoutParams(lp);

        
        this.button = (Button)findViewById(R.id.mainGuideButton);
        // The same Y value is restored when the default handler dismisses the guide.
        this.button.setY(GValue.getSW(0.5));

        this.mainGuideMask = findViewById(R.id.mainGuideMask);
        // Returning true consumes every touch, so views under the mask cannot be touched while the
        // guide is shown.
        this.mainGuideMask.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View view, MotionEvent event){
				return true;
			}});

        this.button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
            	// A supplied listener replaces the default behaviour entirely, so the mask stays
            	// visible unless that listener hides it.
            	if(Guide.this.clickListener != null){
            		Guide.this.clickListener.onClick(v);
            	}else{
            		BaseActivity.btnVoice();
                	Guide.this.mainGuideMask.setVisibility(View.GONE);
                	Guide.this.button.setY(GValue.getSW(0.5));
            	}
            }
        });
    }
    
    private View findViewById(int id){
    	return this.activity.findViewById(id);
    }
	
    public void showGuide(final View target,final int imageSrc,
    		final View.OnClickListener clickListener){
    	
    	// Uses the target's position within its own parent, placing the image at the target's left
    	// edge just below its bottom.
    	float x = target.getX();
    	float y = target.getY();
    	
    	showGuide(
    			x,
    			y+target.getHeight(),
    			imageSrc,
    			clickListener);
    }
    
    public void showGuide(final float x,final float y,final int imageSrc,
    		final View.OnClickListener clickListener){
    	// The listener stays stored until the next showGuide or show call; passing null restores
    	// the default dismissal.
    	this.clickListener 	= clickListener;
        this.imageView.setImageBitmap(ImageUtil.getBitmapByRes(this.activity, imageSrc));
        
        this.imageView.setX(x);
		this.imageView.setY(y);
		
		this.mainGuideMask.setVisibility(View.VISIBLE);
    }

    public View getMask(){return mainGuideMask;}

    /**
     * Loads the image without showing the mask.
     */
    public ImageView getImageView(int imageSrc){
        this.imageView.setImageBitmap(ImageUtil.getBitmapByRes(this.activity, imageSrc));
        return this.imageView;
    }

    public void show(final View.OnClickListener clickListener){
    	this.clickListener 	= clickListener;
    	
        this.button.setVisibility(View.GONE);
        this.mainGuideMask.setVisibility(View.VISIBLE);
        
        // The Handler posts to the calling thread's looper, and the button reappears 2000 ms later
        // even if the mask has been hidden by then.
        new Handler().postDelayed(new Runnable(){
			@Override
			public void run(){
	            Guide.this.button.setVisibility(View.VISIBLE);
			}}, 2000);
    }

    public void setButtonY(float y){
        this.button.setY(y);
    }
}
