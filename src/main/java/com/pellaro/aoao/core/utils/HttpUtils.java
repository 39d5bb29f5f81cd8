/*
 * Sends blocking HTTP requests through HttpURLConnection and returns the whole response body as
 * one string. Thin wrappers parse that string into org.json objects. The shorter overloads pass
 * null headers and a null charset to the five-argument method, which does all the work. I/O
 * failures it catches are logged and come back as an empty string rather than an exception.
 * getMyCityByIp runs one such request on its own thread and matches the page text against the
 * province and city tables of CityData.
 */
package com.pellaro.aoao.core.utils;

import android.util.Log;

import com.pellaro.aoao.core.element.wheelView.CityData;
import com.pellaro.aoao.core.myapi.DmCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpUtils {
	public static final String METHOD_POST = "POST";
	public static final String METHOD_DELETE = "DELETE";
	public static final String METHOD_GET = "GET";
	public static final String METHOD_PUT = "PUT";
	
	/**
	 * 发起 HTTP 请求并返回响应文本
	 */
	public static String httpRequest(String requestUrl, String requestMethod, String outputStr) throws Exception{
		return httpRequest(requestUrl,requestMethod,outputStr,null,null);
	}
	
	public static String httpRequest(String requestUrl, String requestMethod, String outputStr,String[] requestAttr){
		return httpRequest(requestUrl,requestMethod,outputStr,requestAttr,null);
	}
	
	
	/**
	 * The request body, when given, is always encoded as UTF-8. charsetName (default utf-8) is
	 * used only to decode the response.
	 */
	public static String httpRequest(String requestUrl, String requestMethod, String outputStr,String[] requestAttr,String charsetName) {

		if(charsetName==null){
			charsetName = "utf-8";
		}
		
		String responseStr = "";
		StringBuffer buffer = new StringBuffer();
		HttpURLConnection httpUrlConn = null;
		try {
			URL url = new URL(requestUrl);
			httpUrlConn = (HttpURLConnection) url.openConnection();
			// Output is enabled only when there is a body, because getOutputStream below needs it.
			// A null outputStr sends no body.
			httpUrlConn.setDoOutput(null != outputStr);
			httpUrlConn.setDoInput(true);
			httpUrlConn.setUseCaches(false);
			// 设置请求方式（GET/POST）
			httpUrlConn.setRequestMethod(requestMethod);
			// 当requestAttr不为null时，调用httpUrlConn.setRequestProperty()
			if(requestAttr!=null){			
				// requestAttr holds alternating name/value pairs, and a trailing unpaired entry is
				// skipped. For example, {"Accept","text/html","X"} sets one header.
				for(int i=0;i+1<requestAttr.length;i+=2){
					httpUrlConn.setRequestProperty(requestAttr[i],requestAttr[i+1]);
				}
			}
			
			// Only GET connects explicitly. For other methods, getOutputStream or getInputStream
			// opens the connection.
			if ("GET".equalsIgnoreCase(requestMethod)){
				httpUrlConn.connect();
			}

			// 当有数据需要提交时
			if (null != outputStr) {
				OutputStream outputStream = httpUrlConn.getOutputStream();
				// 注意编码格式，防止中文乱码
				outputStream.write(outputStr.getBytes("UTF-8"));
				outputStream.close();
			}
			
			// 将返回的输入流转换成字符串
			InputStream inputStream = httpUrlConn.getInputStream();
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream, charsetName);
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

			String str = null;
			// readLine strips line breaks, so a multi-line body comes back joined without
			// newlines.
			while ((str = bufferedReader.readLine()) != null) {
				buffer.append(str);
			}
			bufferedReader.close();
			inputStreamReader.close();
			// 释放资源
			inputStream.close();
			
			
			// responseStr is assigned only after the full read succeeds, so a caught exception
			// leaves it empty. Exceptions not caught below, such as runtime ones, propagate after
			// the finally block disconnects.
			responseStr = buffer.toString();			
		} catch (ProtocolException pe){
			Log.e("DM_HttpUtils", "ProtocolException:" + pe.getMessage());	
			
			pe.printStackTrace();
		}catch (UnsupportedEncodingException uee) {
			Log.e("DM_HttpUtils", "UnsupportedEncodingException:" + uee.getMessage());
			uee.printStackTrace();
		} catch (IOException ie) {
			Log.e("DM_HttpUtils", "IOException:" + ie.getMessage());
			ie.printStackTrace();
		} finally {
			if(httpUrlConn!=null){httpUrlConn.disconnect();}
		}

		return responseStr;
	}
	
	
	/**
	 * 返回一个 JSONArray 对象
	 */
	public static JSONArray requestJSONArray(String requestUrl,
			String requestMethod, String outputStr) throws Exception {
		// An empty response from a failed request makes the JSON constructor throw, so callers of
		// these wrappers see such failures as exceptions.
		return new JSONArray(httpRequest(requestUrl,requestMethod,outputStr));
	}	
	
	/**
	 * 返回一个 JSONObject 对象
	 */
	public static JSONObject requestJSONObject(String requestUrl, String requestMethod, String outputStr) throws Exception {
		return new JSONObject(httpRequest(requestUrl,requestMethod,outputStr));
	}
	
	
	/**
	 * 返回一个 JSONObject 对象
	 */
	public static JSONObject requestJSONObject(String requestUrl,String requestMethod, String outputStr,String[] requestAttr) throws Exception {
		return new JSONObject(httpRequest(requestUrl,requestMethod,outputStr,requestAttr));
	}
	
	/**
	 * 	获取我的位置 
	 * 
	 * */
	public static void getMyCityByIp(final DmCallback cb){
		new Thread(
			new Runnable() {
				@Override
				public void run() {
					// The request blocks this thread, and the callback is then invoked on this
					// background thread, not the UI thread.
					String html = httpRequest("http://ip.qq.com", METHOD_GET, null, null,"gbk");
					
					int index = html.indexOf("<p>该IP所在地为：<span>");
					if(index < 0){
						cb.onSucc(null);
						return;
					}
					// Only up to 100 characters starting at the marker are searched, so matches
					// must lie close to the location text.
					html = html.substring(index,Math.min(index+100,html.length()));	
					
					String[] PROVINCES = CityData.PROVINCES;
					String[][] City = CityData.CITIES;
					// PROVINCES[i] and CITIES[i] are parallel arrays. The first province found
					// picks the city list, and the first city from that list found in the text
					// gives the result as "province,city".
					for(int i=0;i<PROVINCES.length;i++){
						String prov = PROVINCES[i];
						if(html.indexOf(prov)>0){
							String[] city = City[i];
							for(int j=0;j<city.length;j++){
								String c = city[j];
								if(html.indexOf(c)>0){
									cb.onSucc(prov+","+c);
									return;
								}
							}
							// A matched province with no matched city ends the search, so the
							// result falls through to null instead of trying later provinces.
							break;
						}
					}
					cb.onSucc(null);
				}
			}
		).start();
				
	}
}
