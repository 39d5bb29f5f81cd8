/*
 * Backs a grid of user buttons with a static list of JsonUser entries. setUserJsonList loads the
 * list, sorts it by the saved order and inserts fixed entries for yrql, each web app and pellaRo.
 * popUser moves one user to the front and persists the result through SaveUserListInfo. The static
 * helpers search either the list or the grid's visible children. Because the list and the grid are
 * static, every instance shares the state set by the latest constructor.
 */
package com.pellaro.aoao.core.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.pellaro.aoao.core.R;
import com.pellaro.aoao.core.base.Core;
import com.pellaro.aoao.core.element.CircleImageView;
import com.pellaro.aoao.core.element.UserBtn;
import com.pellaro.aoao.core.json.JsonUser;
import com.pellaro.aoao.core.myapi.UserApi;
import com.pellaro.aoao.core.utils.ImageUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsrBtnAdapter extends BaseAdapter implements ListAdapter {
	private final static String TAG="DM_UsrBtnAdapter";
	private Context context;
	/**
	 * Static and shared by every instance and the static helpers; setUserJsonList clears it before
	 * refilling.
	 */
	public 	static ArrayList<JsonUser> usrList = new ArrayList<JsonUser>();
	/**
	 * getUserBtn and refreshYrqlTx return early while this is still null.
	 */
	private static GridView usrListView;
	private String orderStr = null;
	/**
	 * Taken from UserApi.webApps the first time setUserJsonList finds it non-null, then kept.
	 */
	JSONArray apps=null;
	
	public UsrBtnAdapter(Context context,GridView usrListView) {
		this.context = context;
		UsrBtnAdapter.usrListView=usrListView;
		orderStr = Core.mainActivity.getAttr("AoAoUserListOrder");
		String userDataStr = Core.mainActivity.getAttr("AoAoUserList");
		// An empty saved list still yields the fixed buttons. A parse failure is swallowed and
		// leaves usrList as it was.
		if (userDataStr == null || userDataStr.isEmpty())
			userDataStr = "[]";
		try { setUserJsonList(new JSONArray(userDataStr)); } catch (Exception e) {}
	}
	
	@Override
	public int getCount() {
		return usrList.size();
	}

	@Override
	public Object getItem(int position) {
		return usrList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		JsonUser user = usrList.get(position);
		if (convertView == null) {
			try {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.el_user_btn, null);
				holder.userName = (TextView) convertView.findViewById(R.id.usrBtnUsrName);
				holder.msgCount = (TextView) convertView.findViewById(R.id.usrBtnMsgCount);
				holder.imageView = (CircleImageView) convertView.findViewById(R.id.usrBtnImage);		
				convertView.setTag(holder);
			} catch (Exception e) {
				Log.e(TAG,e.getMessage());
			}
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The root of el_user_btn must be a UserBtn for this cast.
		UserBtn userBtn=(UserBtn)convertView;
		userBtn.setUser(user);		
		
		userBtn.RefreshImage();	
		if(user.specialBtn==3){
			if(UserBtn.hasYrqlLikeMe)
				user.imageSrc=R.drawable.btn_yrql_love;
			else
				user.imageSrc=R.drawable.btn_yrql;		
		}
		holder.userName.setText(user.getUserName());
		
		// A failed unread count shows as 0, and 0 hides the badge.
		Integer n=0;
		try {	n=user.getUnreadMsgCount();	} catch (Exception e) {}
		holder.msgCount.setText(n.toString());
		holder.msgCount.setVisibility((n==0?View.GONE:View.VISIBLE));			
		return convertView;
	}

	/**
	 * Only entries with specialBtn 0 are saved, so the fixed buttons never are. Each id in the
	 * order string is followed by a comma, for example "a,b,", which is the form the sort
	 * searches.
	 */
	public void SaveUserListInfo(){
		JSONArray list = new JSONArray();
		String userOrder="";
		for (int i = 0; i < usrList.size(); i++) {
			JsonUser user=usrList.get(i);
			if(user.specialBtn==0){
				list.put(user.getJson());
				userOrder+=user.getHuanXinId()+",";
			}
		}		
		Core.mainActivity.setAttr("AoAoUserList", list.toString());
		Core.mainActivity.setAttr("AoAoUserListOrder", userOrder);
	}
	
	/**
	 * Only the first setUserJsonList call per instance collects userId:msgCount pairs; later calls
	 * push an empty string.
	 */
	boolean hasPushMsgCount=false;
	
	public void setUserJsonList(JSONArray list){
		usrList.clear();
		String msgCountHis="";
		for (int i = 0; i < list.length(); i++) {
			try {
				JSONObject obj=list.getJSONObject(i);
				JsonUser user=new JsonUser(obj);
				if(!hasPushMsgCount)
					msgCountHis+=user.getUserId()+":"+user.getMsgCount()+";";
				Long yrqlTimeLeft=user.getYrqlTimeLeft();
				// An entry is dropped when its time left is present and zero or less.
				if(yrqlTimeLeft==null || yrqlTimeLeft>0){
					usrList.add(user);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		hasPushMsgCount=true;
		UserApi.pushMsgCountHis(msgCountHis);
		
		JsonUser.getHelperBtn(usrList);
		// Read again so the sort uses the order most recently saved.
		orderStr = Core.mainActivity.getAttr("AoAoUserListOrder");
		Collections.sort(usrList, new Comparator<JsonUser>() {
			@Override
			public int compare(JsonUser u1, JsonUser u2) {
				// Entries with a null HuanXinId sort last. Ids missing from orderStr come after
				// listed ones, and listed ones follow their position in the saved order (each id
				// is matched whole, between commas).
				int ret=1;
				if(u1.getHuanXinId()==null)
					ret=1;
				else if(u2.getHuanXinId()==null)
					ret=-1;
				else {
					// With orderStr "a,b,", the search string is ",a,b,", so a is found at 0 and b
					// at 2, and a sorts first; an unlisted c gives -1 and sorts after both.
					int m1=(","+orderStr).indexOf(","+u1.getHuanXinId()+",");
					int m2=(","+orderStr).indexOf(","+u2.getHuanXinId()+",");
					if(m1==m2) ret=0;
					else if(m1<0) ret=1;
					else if(m2<0) ret=-1;
					else ret=m1-m2;
				}
				return ret;
				}
			});
		
		// The fixed buttons go after the first four sorted entries, or at the end when there are
		// fewer. The yrql button comes first, then one button per web app, then the pellaRo button.
		// With six entries and two apps, they land at 4, 5–6 and 7.
		int index=4;
		if(usrList.size()<=4) index=usrList.size();
		usrList.add(index,JsonUser.getYrqlBtn());index++;
		if(apps==null)
			apps=UserApi.webApps;
		if(apps!=null){
			JsonUser.appBtnCount=apps.length();
			for (int i = 0; i < apps.length(); i++) {
				try {
					usrList.add(index,JsonUser.getAppBtn(apps.getJSONObject(i)));index++;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		usrList.add(index,JsonUser.pellaRoBtn());//加一个AoAoApp的媚眼
		notifyDataSetChanged();
	}
	
	/**
	 * If the id is already at index 0, this only refreshes and scrolls to the top. Otherwise the
	 * match moves to the front, and a user entry then sitting at index 3 moves to index
	 * appBtnCount+5. After that the grid refreshes, scrolls to the top and the order is saved. An
	 * unknown id skips the move but still runs the index-3 step and the save.
	 */
	public void popUser(String huanxinid) {
		if (huanxinid != null) {
			for (int i = 0; i < usrList.size(); i++) {
				JsonUser user = usrList.get(i);
				if (huanxinid.equals(user.getHuanXinId())) {
					if (i == 0) {
						notifyDataSetChanged();	usrListView.setSelection(0);
						return;
					}
					usrList.remove(i);
					usrList.add(0, user);
					break;
				}
			}
			if (usrList.size() > 3) {
				JsonUser tmp = usrList.get(3);
				if (tmp.isUser()) {
					usrList.remove(3);
					usrList.add(JsonUser.appBtnCount+5, tmp);
				}
			}
			notifyDataSetChanged();	usrListView.setSelection(0);
			SaveUserListInfo();
		}
	}

	/**
	 * Matches on userId and returns the first hit; userId must be non-null.
	 */
	public static JsonUser getUser(String userId) {
		for (int i = 0; i < usrList.size(); i++) {
			JsonUser user = usrList.get(i);
			if (userId.equals(user.getUserId())) {
				return user;
			}
		}
		return null;
	}

	/**
	 * Only the grid's current children are searched, so a user that is in usrList but not on
	 * screen yields null.
	 */
	public static UserBtn getUserBtn(String hxId){
		if(usrListView==null)
			return null;
		int count=usrListView.getChildCount();
		for(int i=0;i<count;i++){
			UserBtn ubtn=(UserBtn)usrListView.getChildAt(i);
			JsonUser user=ubtn.getUser();
			if(hxId.equals(user.getHuanXinId())){
			return ubtn;
			}
		}
		return null;
	}
	
	/**
	 * Every visible button is refreshed, and yrql entries first have their cached avatar removed.
	 */
	public static void refreshYrqlTx() {
		if(usrListView==null)
			 return;
		int count = usrListView.getChildCount();
		for (int i = 0; i < count; i++) {
			UserBtn ubtn = (UserBtn) usrListView.getChildAt(i);
			JsonUser user = ubtn.getUser();
			if (user.isYrql()) {
				ImageUtil.removeTxBitmapCache(user, true);
				ubtn.RefreshImage();
			} else {
     			ubtn.RefreshImage();
			}
		}
	}
	
	/**
	 * Counts across the whole list, not just the visible buttons.
	 */
	public static int getYrqlCount(){
		int count=0;
		for(JsonUser user:usrList)
			if(user.isYrql()) 
				count++;
		return count;
	}
	
	class ViewHolder {
		TextView userName,msgCount;
		CircleImageView imageView;
	}
}
