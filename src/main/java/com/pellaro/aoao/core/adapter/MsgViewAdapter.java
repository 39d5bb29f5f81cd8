/*
 * Renders chat messages from a caller-owned list. Image messages get their bitmap, caption, date
 * label and optional task tag, and every other type is handed to an embedded MsgViewTxt control. A
 * long press on an image opens MenuActivity for a result, carrying the row position. The host must
 * pass that result on to onActivityResult, which reads the position back and either copies a text
 * message's body to the clipboard or saves an image message's bitmap to the gallery. Row rendering
 * and saving both fetch bitmaps through getBitmapFromImageMsg, and row dates come from getDateStr.
 */
package com.pellaro.aoao.core.adapter;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.easemob.chat.EMMessage;
import com.easemob.chat.EMMessage.Type;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.pellaro.aoao.core.R;
import com.pellaro.aoao.core.activity.BaseActivity;
import com.pellaro.aoao.core.activity.MenuActivity;
import com.pellaro.aoao.core.base.ActivityCode;
import com.pellaro.aoao.core.base.G;
import com.pellaro.aoao.core.base.GValue;
import com.pellaro.aoao.core.element.MsgViewTxt;
import com.pellaro.aoao.core.myapi.DmCallback;
import com.pellaro.aoao.core.utils.ImageUtil;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MsgViewAdapter extends BaseAdapter implements ListAdapter {
	private final static String TAG="DM_MsgViewAdapter";
	public static final String IMAGE_DIR = "chat/image/";
	private BaseActivity activity;
	/**
	 * Stored as given, not copied. Positions sent to MenuActivity and read back later index
	 * straight into it, so editing the list between the long press and the result changes which
	 * message is acted on.
	 */
	private List<EMMessage> msgList;

	/**
	 * The context must be a BaseActivity, because it is cast here and its mask, toast and
	 * startActivityForResult are used later.
	 */
	public MsgViewAdapter(Context context, List<EMMessage> msgList) {
		this.activity = (BaseActivity) context;
		this.msgList=msgList;
	}

	@Override
	public int getCount() {
		return msgList.size();
	}

	@Override
	public Object getItem(int position) {
		return msgList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		final EMMessage msg = msgList.get(position);
		// A new row inflates the layout and keeps its child views in a ViewHolder stored as the
		// tag. A recycled row reuses that holder, so every visibility and listener below is set
		// again on each call.
		if (convertView == null) {
			try {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(activity).inflate(R.layout.el_msg_view, null);
				holder.imageView = (ImageView) convertView.findViewById(R.id.msgViewImage);
				holder.yrqlTaskTagOfImg = (Button) convertView.findViewById(R.id.yrqlTaskTagOfImg);
				holder.textView = (TextView) convertView.findViewById(R.id.msgViewText);
				holder.textView.setAutoLinkMask(Linkify.WEB_URLS);
				holder.dateText = (TextView) convertView.findViewById(R.id.msgViewDateText);
				holder.msgViewTxtCtl = (MsgViewTxt) convertView.findViewById(R.id.msgViewTxtCtl);
				convertView.setTag(holder);
				
				
				// Makes the image view a square with side GValue.getSW().
				ViewGroup.LayoutParams LP = holder.imageView.getLayoutParams();
				LP.width = LP.height = GValue.getSW();
				holder.imageView.setLayoutParams(LP);
			} catch (Exception e) {
				Log.e(TAG,"error:"+e.getMessage());
			}
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// A message counts as a task only when its yrql_task attribute is non-empty; a missing
		// attribute throws and leaves it false.
		boolean isYrqlTask = false;
		try {
			isYrqlTask = !TextUtils.isEmpty(msg.getStringAttribute("yrql_task"));
		} catch (EaseMobException e) {
		}
		
		final String dateStr=getDateStr(msg.getMsgTime());
		// Comparing the sender with G.getHxId() picks which of the two label prefixes the date
		// gets. Text rows pass this flag on to MsgViewTxt instead.
		final boolean isFromMe=msg.getFrom().equals(G.getHxId());
		
		// Image rows show the image, caption and date views and hide the text control, while other
		// types do the reverse. Both branches set yrqlTaskTagOfImg, so a recycled row never keeps
		// a stale tag.
		if(msg.getType()==Type.IMAGE) {
			holder.imageView.setVisibility(View.VISIBLE);
			holder.textView.setVisibility(View.VISIBLE); 
			holder.dateText.setVisibility(View.VISIBLE);
			holder.msgViewTxtCtl.setVisibility(View.GONE);
			// The listener captures this row's position for MenuActivity to send back. The ordinal
			// of Type.IMAGE goes along as the type extra.
			holder.imageView.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					activity.startActivityForResult(new Intent(activity, MenuActivity.class).putExtra("position", position).putExtra("type",  Type.IMAGE.ordinal()), ActivityCode.MSG_CONTEXT_MENU_OPEN);
					return true;
				}
			});
			final ImageView imageView = holder.imageView;
			// The bitmap can arrive on a worker or loader thread, so setting it is posted to the
			// UI thread. Passing the view lets the tag check skip rows recycled before the load
			// ends.
			getBitmapFromImageMsg(msg,holder.imageView,new DmCallback(){
				@Override
				public void onSucc(Object obj) {
					final Bitmap bm=(Bitmap)obj;
					activity.runOnUiThread(new Runnable() {
						public void run() { imageView.setImageBitmap(bm); }
					});
				}
			});
			String text="";
			// A missing text attribute leaves the caption empty rather than failing the row.
			try { text = msg.getStringAttribute("text"); } catch (EaseMobException e) { e.printStackTrace(); }
			holder.dateText.setText((isFromMe?"我发于 ":"TA发于 ")+dateStr);
			holder.textView.setText(text); 											
			if(isYrqlTask) {
				holder.yrqlTaskTagOfImg.setVisibility(View.VISIBLE);
				String taskText="";
				try { taskText = msg.getStringAttribute("yrql_task_text"); } catch (EaseMobException e) { e.printStackTrace(); }
				holder.yrqlTaskTagOfImg.setText(taskText);
			} else {
				holder.yrqlTaskTagOfImg.setVisibility(View.GONE);
			}
		} else {
			holder.yrqlTaskTagOfImg.setVisibility(View.GONE);
			holder.imageView.setVisibility(View.GONE);
			holder.textView.setVisibility(View.GONE); 
			holder.dateText.setVisibility(View.GONE);
			holder.msgViewTxtCtl.setVisibility(View.VISIBLE);
			holder.msgViewTxtCtl.handleMsg(msg,isFromMe,dateStr,position,activity);
		}
		
		return convertView;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The chosen action is read from resultCode and the row from the position extra. A missing
		// extra defaults to -1 and the action is skipped.
		switch (resultCode) {
		case ActivityCode.MSG_CONTEXT_MENU_COPY: //复制
			int postition = data.getIntExtra("position", -1);
			if(postition>=0){
				EMMessage msg=msgList.get(postition);
				if(msg!=null){
					// Copy requires the message at that position to carry a TextMessageBody.
					TextMessageBody body=(TextMessageBody)msg.getBody();
					Log.v("DM_TMP",body.getMessage());
					ClipboardManager cmb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
					cmb.setText(body.getMessage());
				}
			}
			break;
		case ActivityCode.MSG_CONTEXT_MENU_SAVE: //保存到相册
			postition = data.getIntExtra("position", -1);
			if(postition>=0){
				EMMessage msg=msgList.get(postition);
				if(msg!=null){
					// The activity stays masked until the callback unmasks it, on success or on
					// error.
					activity.mask("正在保存图片....");
					getBitmapFromImageMsg(msg,null,new DmCallback(){
						@Override
						public void onSucc(Object obj) {
							Bitmap bmp=(Bitmap)obj;
							// The bitmap is inserted through MediaStore with an empty title and
							// description. The scan that follows covers the whole external storage
							// root: MediaScannerConnection on API 19 and up, a scan broadcast
							// below that.
							MediaStore.Images.Media.insertImage(activity.getContentResolver(), bmp, "", "");
							if (Build.VERSION.SDK_INT >= 19){
						        String[] paths = new String[]{ Environment.getExternalStorageDirectory().toString()}; 
						        MediaScannerConnection.scanFile(activity, paths, null, null);  
							} else {
								Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);   
							    String uri = Environment.getExternalStorageDirectory().toString();
							    intent.setData(Uri.fromFile(new File(uri)));
							    Log.v(TAG,"file changed, send broadcast:"+intent.toString());
							    activity.sendBroadcast(intent);
						    } 							
							activity.unmask();
							activity.toast("图片已保存到图库");
							}
							@Override
							public void onError(Object obj) {
								activity.unmask();
								activity.toast("图片保存失败");
							}
						});
					}
				}
			break;
		}
	}
	
	/**
	 * Formats a timestamp against local midnight. After today's 00:00 it gives a morning or
	 * afternoon word plus the 24-hour HH:mm, so 15:07 today gives the afternoon word then 15:07.
	 * After yesterday's 00:00 it gives the yesterday word plus HH:mm, and anything older gives a
	 * two-digit month, a dash and a two-digit day. before() is strict, so a message at exactly
	 * midnight falls into the earlier range.
	 */
	private String getDateStr(long time){
		String dateStr="";		
		Date date=new Date(time);	
		Calendar calendar = Calendar.getInstance();
		// Clearing the time fields leaves today's midnight in the default time zone.
		calendar.set(Calendar.HOUR_OF_DAY, 0); calendar.set(Calendar.MINUTE, 0); calendar.set(Calendar.SECOND, 0); calendar.set(Calendar.MILLISECOND, 0);
		Date dateStart=calendar.getTime();//今天的0点整
		if(dateStart.before(date)){//今天0点后，算今天
			dateStr+=date.getHours()<12?"上午":"下午";
			dateStr+=getNumStr(date.getHours())+":"+getNumStr(date.getMinutes());
		} else {			
			// Moving the same calendar back one day gives yesterday's midnight for the second
			// range.
			calendar.add(Calendar.DATE, -1);//昨天0点整
			Date dBefore = calendar.getTime();   
			if(dBefore.before(date)){//昨天0点后，算昨天
				dateStr+="昨天"+getNumStr(date.getHours())+":"+getNumStr(date.getMinutes());
			} else {//算昨天以前
				DateFormat df = new SimpleDateFormat("MM-dd");
				dateStr=df.format(date);
			}
    	}
		return dateStr;
	}
	
	
	/**
	 * The body must be an ImageMessageBody. The local file is used when it exists, otherwise the
	 * remote URL is loaded. The path used is stored as the view's tag, and cb runs only if the tag
	 * still matches, so a row recycled for another message never gets this bitmap. With a null
	 * view, cb always runs. A local file is decoded on a worker thread, and the tag is checked once
	 * it is decoded. A failed or cancelled remote load calls cb.onError.
	 */
	private void getBitmapFromImageMsg(EMMessage msg,final ImageView imageView,final DmCallback cb){
		ImageMessageBody imgBody = (ImageMessageBody) msg.getBody();
		final String remotePath = imgBody.getRemoteUrl();
		final String path = imgBody.getLocalUrl();
		File file=new File(path);
		if(file.exists()){
			if(imageView!=null)
				imageView.setTag(path);
			new Thread(new Runnable() {
				public void run() {
					// cb.onSucc is called on this worker thread, which is why callers post the
					// bitmap to the UI thread.
					Bitmap bm = ImageUtil.getBitmapFromLocal(path);
					if (imageView != null) {
						if (path.equals(imageView.getTag())) {
							cb.onSucc(bm);
						}
					} else {
						cb.onSucc(bm);
					}
				}
			}).start();
		} else {
			if(imageView!=null)
				imageView.setTag(remotePath);
			ImageUtil.loadBitmapImage(remotePath, new ImageLoadingListener(){
				@Override
				public void onLoadingStarted(String imageUri, View view) {}
				@Override
				public void onLoadingFailed(String imageUri, View view,FailReason failReason) { cb.onError(failReason); }
				@Override
				public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
					if (imageView != null) {
						if (remotePath.equals(imageView.getTag())) {
							cb.onSucc(loadedImage);
						}
					} else {
						cb.onSucc(loadedImage);
					}
				}
				@Override
				public void onLoadingCancelled(String imageUri, View view) { cb.onError(null); }
			});
		}
	}
	
	
	/**
	 * Left-pads to two digits: 7 becomes 07 and 15 stays 15. Longer values are returned unchanged.
	 */
	private String getNumStr(int num){
		String nS=""+num;
		if(nS.length()==1)
			nS="0"+nS;
		return nS;
	}

	
	
	/**
	 * Caches a row's child views so recycled rows skip findViewById.
	 */
	class ViewHolder {
		ImageView imageView;
		Button yrqlTaskTagOfImg;
		TextView textView,dateText;
		MsgViewTxt msgViewTxtCtl;
	}
}
