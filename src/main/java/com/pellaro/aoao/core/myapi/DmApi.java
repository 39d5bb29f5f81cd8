/*
 * Helpers that post JSON to fixed server paths and report the result through DmCallback. Each call
 * that takes a callback starts its own Thread, so callbacks always run on a worker thread and any
 * UI work must be posted back by the receiver. Procedure calls (proc, procV2) pack name/value
 * pairs with boxParams and hand back the first object of the returned array. Dataset calls post a
 * dataset code and return either an object or an array. The subclasses only choose codes and
 * arguments.
 */
package com.pellaro.aoao.core.myapi;

import android.text.TextUtils;
import android.util.Log;

import com.pellaro.aoao.core.utils.HttpUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DmApi {
	private static final String TAG = "DM_DreamApi";
	
	public final static String baseSvrAddr = "http://api.example/lve";
	public final static String baseSvrAddrV2 = "http://api.example/lve";
	
	public static boolean isProcEnv(){
		return baseSvrAddr.equals("http://api.example/lve");
	}
	
	/**
	 * Posts data unchanged as the body, with the block code in the query, and passes the parsed
	 * object to cb. Any failure, including a parse failure, reaches cb.onError with the exception.
	 * cb is called without a null check.
	 */
	public static void saveBlock(final String blockCode, final String data, final DmCallback cb){
		Log.v(TAG,"saveBlock:"+blockCode);
		new Thread(){
			public void run() {
				try{
				JSONObject rsl;
				String url =baseSvrAddr + "/sys/s1?bid="+blockCode;	
				rsl = HttpUtils.requestJSONObject(url,"POST",data);
				cb.onSucc(rsl);
				}catch(Exception e){
					Log.e(TAG,"error:"+e.getMessage());
					cb.onError(e);
				}
			};
		}.start();
	}
	/**
	 * The reply text is parsed as a JSON array and only its first object is delivered. An empty
	 * body or an empty array gives onSucc(null), so callers must handle null. Exceptions from
	 * boxing, the request or parsing go to onError with the exception.
	 */
	public static void proc(final String procCode,final DmCallback cb, final String... Args){
		Log.v(TAG,"proc:"+procCode);
		
		new Thread(){
			public void run() {
				try{
				String url =baseSvrAddr + "/sys/p1?pid="+procCode;				
				String data = boxParams(Args);  //PROC params         
				String str = HttpUtils.httpRequest(url,"POST",
						data,null,null);
				Log.v(TAG,str);
				if(!TextUtils.isEmpty(str)){
					JSONArray ARR = new JSONArray(str);
					if(ARR.length()>0){
						JSONObject rsl= ARR.getJSONObject(0);
						if(cb!=null){cb.onSucc(rsl);}
					}else{
						cb.onSucc(null);
					}
				}else{
					cb.onSucc(null);
				}
				}catch(Exception e){
					if(e!=null&&e.getMessage()!=null){
						Log.e(TAG,e.getMessage());
					}
					if(cb!=null){cb.onError(e);}
				}
			};
		}.start();
		
	}
	/**
	 * Same flow as proc, but it targets baseSvrAddrV2 and also logs the boxed request body.
	 */
	public static void procV2(final String procCode,final DmCallback cb, final String... Args){
		Log.v(TAG,"proc:"+procCode);       
		
		new Thread(){
			public void run() {
				try{
				String url =baseSvrAddrV2 + "/sys/p1?pid="+procCode;				
				String data = boxParams(Args);  //PROC params         
				Log.v(DmApi.TAG,data);
				String str = HttpUtils.httpRequest(url,"POST",
						data,null,null);
				Log.v(DmApi.TAG,str);
				if(!TextUtils.isEmpty(str)){
					JSONArray ARR = new JSONArray(str);
					if(ARR.length()>0){
						JSONObject rsl= ARR.getJSONObject(0);
						if(cb!=null){cb.onSucc(rsl);}
					}else{
						cb.onSucc(null);
					}
				}else{
					cb.onSucc(null);
				}
				}catch(Exception e){
					if(e!=null&&e.getMessage()!=null){
						Log.e(TAG,e.getMessage());
					}
					if(cb!=null){cb.onError(e);}
				}
			};
		}.start();
		
	}
	
	public static void dataset(final String dsCode, final DmCallback cb){
		datasetRaw(dsCode, new DmCallback() {
			@Override
			public void onSucc(Object obj) {
				JSONObject rsl = (JSONObject)obj;
				try {
					cb.onSucc(rsl.getJSONArray(dsCode));
				} catch (JSONException e) {
					e.printStackTrace();
					cb.onError(obj);
				}
			}
			@Override
			public void onError(Object obj) {
				super.onError(obj);
				cb.onError(obj);
			}
		});
	}
	/**
	 * Passes the raw reply object through, so a caller that sent several comma-joined codes can
	 * read one array per code.
	 */
	public static void datasetMutil(final String dsCode, final DmCallback cb){
		datasetRaw(dsCode, new DmCallback() {
			@Override
			public void onSucc(Object obj) {
				cb.onSucc(obj);
			}
			@Override
			public void onError(Object obj) {
				super.onError(obj);
				cb.onError(obj);
			}
		});
	}
	/**
	 * Unlike datasetRaw, the code travels in the cs query parameter, the body carries boxed
	 * params, and the reply must be a JSON array.
	 */
	public static void datasetRaw2(final String dsCode, final DmCallback cb, final String...args){
		Log.v(TAG,"dataset:"+dsCode);
		
		String data="";
		// Boxing runs on the caller's thread. If it fails, the body stays empty and the request is
		// still sent.
		try {
			data = boxParams(args);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		final String data2 = data;
		
		new Thread(){
			public void run() {
				try{
				String url =baseSvrAddr + "/ds/d/?cs="+dsCode;				
				JSONArray rsl;
				rsl = HttpUtils.requestJSONArray(url,"POST",data2);
				cb.onSucc(rsl);
				}catch(Exception e){
					Log.e(TAG,"error:"+e.getMessage());
					cb.onError(e);
				}
			};
		}.start();
	}
	/**
	 * The dataset code itself is the POST body, and the reply is parsed as one JSON object, which
	 * dataset then reads by code.
	 */
	public static void datasetRaw(final String dsCode, final DmCallback cb){
		Log.v(TAG,"dataset:"+dsCode);
		
		new Thread(){
			public void run() {
				try{
				String url =baseSvrAddr + "/ds/";				
				JSONObject rsl;
				rsl = HttpUtils.requestJSONObject(url,"POST",dsCode);
				cb.onSucc(rsl);
				}catch(Exception e){
					Log.e(TAG,"error:"+e.getMessage());
					cb.onError(e);
				}
			};
		}.start();
		
	}
	
	// Wraps name/value pairs as {"params":{"@name":value,...}}, skipping null values
	private static String boxParams(String... args) throws JSONException{
		JSONObject params = new JSONObject("{}");
		// args must come as name/value pairs, so the count must be even. For example,
		// ("myId","7","city",null) yields {"params":{"@myId":"7"}}.
		for(int i=0;i<args.length;i+=2){
			if(args[i+1]!=null){
				params.put("@"+args[i], args[i+1]);	
			}
		}
		JSONObject rsl = new JSONObject("{}");
		rsl.put("params", params);
		return rsl.toString();
	}
	
	/**
	 * Forwards Args as name/value pairs to one fixed procedure.
	 */
	public static void shequApi(final DmCallback cb, final String...Args){
		proc("SJSHEQUACTION",cb,Args);
	}

}
