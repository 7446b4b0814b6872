/*
 * Wraps the app's server calls in background threads and reports each outcome to the caller as an
 * Android Handler message. Most public operations keep their own Thread field and refuse to start
 * while that thread is still alive. Each one waits briefly, sends one request through post, put,
 * delete or getStream, and parses the JSON reply. On a server code of 0 it updates the shared
 * UserInfo and GateContainer singletons before sending its message. The message's what names the
 * operation; arg1 holds the server code, -1 for network or other failures, -2 for JSON errors or
 * -3 for local checks; obj holds a text or a parsed item. A single screen handler, guarded by
 * lock, receives refresh messages after changes, while the private httpHdr opens dialogs and
 * passes the message count to GateContainer.
 */
package com.velvono.newsmart.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.velvono.newsmart.BuildConfig;
import com.velvono.newsmart.R;
import com.velvono.newsmart.data.AppItem;
import com.velvono.newsmart.data.CameraDev;
import com.velvono.newsmart.data.DevItem;
import com.velvono.newsmart.data.FamilyItem;
import com.velvono.newsmart.data.GateContainer;
import com.velvono.newsmart.data.GateItem;
import com.velvono.newsmart.data.MsgItem;
import com.velvono.newsmart.data.PlugItem;
import com.velvono.newsmart.data.RoomItem;
import com.velvono.newsmart.data.UserInfo;
import com.velvono.newsmart.view.BackupDialog;
import com.velvono.newsmart.view.LogoutDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HttpUtil {
	
	/** 连接超时 */
	private final int TIME_OUT_CONNECTION = 10*1000;
	/** 读取超时*/
	private final int TIME_OUT_SOCKET = 10*1000;
	
	/**url******/
	private final String URL_BASE = System.getProperty("smart.service", "https://service.example");
	/**
	 * Endpoint URLs are fixed when the singleton is built. Each one joins a path to the base read
	 * from system property smart.service, or to the default when that property is unset, so
	 * changing the property later has no effect on an existing instance.
	 */
	private final String URL_REG = URL_BASE+"/app/account/signUp";
	private final String URL_CODE = URL_BASE+"/app/account/createNumber";
	private final String URL_SIGN = URL_BASE+"/app/account/signIn";
	private final String URL_LOGOFF = URL_BASE+"/app/account/signOut";
	private final String URL_FIX_PWD = URL_BASE+"/app/account/changePwd";
	private final String URL_SET_PWD = URL_BASE+"/app/account/resetPwd";
	private final String URL_RENAME_NICK = URL_BASE+"/app/account/rename";
	private final String URL_SIGN_WX = URL_BASE+"/app/account/signInWeixin";
	
	private final String URL_CREATE_FAMILY = URL_BASE+"/app/family/add";
	private final String URL_QUERY_FAMILY = URL_BASE+"/app/family/findFamily";
	private final String URL_JOIN_FAMILY = URL_BASE+"/app/apply/join";
	private final String URL_GET_FAMILY = URL_BASE+"/app/family/all";
	private final String URL_BIND_GATE = URL_BASE+"/app/family/bindGateway";
	private final String URL_DEL_GATE = URL_BASE+"/app/family/unbindGateway";
	private final String URL_RENAME_GATE = URL_BASE+"/app/family/renameGateway";
	private final String URL_DEL_USER = URL_BASE+"/app/family/removeUser";
	private final String URL_QUIT_FAMILY = URL_BASE+"/app/family/exit";
	private final String URL_CREATE_ROOM = URL_BASE+"/app/room/add";
	private final String URL_DEL_ROOM = URL_BASE+"/app/room/remove";
	private final String URL_RENAME_ROOM = URL_BASE+"/app/room/update";
	private final String URL_ROOM_DEVICE = URL_BASE+"/app/room/bindDevice";
	private final String URL_RENAME_FAMILY = URL_BASE+"/app/family/renameFamily";
	private final String URL_INVITE_USER = URL_BASE+"/app/apply/invite";
	private final String URL_GET_MSG = URL_BASE+"/app/apply/list";
	private final String URL_DEAL_MSG = URL_BASE+"/app/apply/bearing";
	private final String URL_TRANSFER_ADMIN = URL_BASE+"/app/family/changeAdmin";
	private final String URL_ADD_CAMERA = URL_BASE+"/app/family/addCamera";
	private final String URL_DEL_CAMERA = URL_BASE+"/app/family/deleteCamera";
	private final String URL_RENAME_CAMERA = URL_BASE+"/app/family/updateCamera";
	
	private final String URL_CHECK_UPDATE = URL_BASE+"/web/apk/getVersion";
	/**
	 * The plug list comes from its own host, read from system property smart.plugins, not from the
	 * service base used by the other endpoints.
	 */
	private final String URL_CHECK_PLUG = System.getProperty("smart.plugins", "https://plugins.example")+"/web/plug/getAll";
	/**
	 * Ends in a slash because checkBackup appends the gate id as the final path segment.
	 */
	private final String URL_CHECK_BACKUP = URL_BASE+"/web/gateway/md5/";
	
	/**instance******/
	private static HttpUtil instance = null;
	/**
	 * Always the application context, set once in the constructor. It is used for string
	 * resources, shared preferences, singleton lookups and the dialogs opened by httpHdr.
	 */
	private Context context = null;
	/**
	 * Captured once at construction, so every worker thread reads and updates the same UserInfo,
	 * whose token goes into the Authorization header.
	 */
	private UserInfo user = null;
	/**
	 * The single screen handler that receives refresh messages. setHdr and cancelHdr write it and
	 * worker threads read it, all under lock, so it cannot turn null between the null check and
	 * the send.
	 */
	private Handler hdr = null;
	/**
	 * Zero-length array used only as the monitor object that guards hdr.
	 */
	private byte[] lock = new byte[0];
	
	/**
	 * Synchronized so that two concurrent first calls cannot build two instances. The application
	 * context is stored instead of ctx so the singleton does not keep an Activity alive; later
	 * calls ignore ctx completely.
	 */
	public static synchronized HttpUtil getInstance(Context ctx){
		if(null == instance){
			Logcat.w("new HttpUtil instance");
			instance = new HttpUtil(ctx.getApplicationContext());
		}
		return instance;
	}
	
	/**
	 * Private, so instances come only from getInstance. Field initializers, including the Handler
	 * in httpHdr, run on the calling thread before this body runs.
	 */
	private HttpUtil(Context ctx){
		this.context = ctx;
		user = UserInfo.getInstance(ctx);
	}
	
	/**
	 * Replaces any handler registered earlier, so only one screen receives refresh messages at a
	 * time.
	 */
	public void setHdr(Handler hdr){
		synchronized(lock){
			this.hdr = hdr;
		}
	}
	
	/**
	 * Clears the registration only if the given handler is still the current one. A screen that
	 * leaves after another screen has registered therefore does not remove the newer handler.
	 */
	public void cancelHdr(Handler hdr){
		synchronized(lock){
			if(this.hdr == hdr){
				this.hdr = null;
			}
		}
	}
	
	/***register/login******/
	private Thread regThd = null;
	/**
	 * Submits the sign-up form as given and reports what 1, with the server code in arg1 and, on a
	 * nonzero code, the server's msg in obj. Returns false without doing anything while an earlier
	 * registration thread is still running, and true once the new thread has started.
	 */
	public boolean register(final Handler h,final List<NameValuePair> params){
		// Every operation uses this guard: a finished or never-started thread lets a new request
		// through, while a live one rejects the call.
		if((null!=regThd) && regThd.isAlive()){
			Logcat.e("register ongoing!!!");
			return false;
		}
		regThd = new Thread(){
			@Override
			public void run() {
				int code = 0;
				String msg = "";
				try {
					// Half-second pause before the request. An interrupt here raises
					// InterruptedException, which lands in the generic catch and is reported as
					// -1.
					sleep(500);
					String result = HttpUtil.this.post(URL_REG,params,null);
					Logcat.i("register==>"+result);
					JSONObject json = new JSONObject(result);
					code = json.getInt("code");
					// Code 0 leaves msg empty, and so does a nonzero code whose reply has no msg
					// field.
					if(code!=0){
						if(json.has("msg"))msg = json.getString("msg");
					}
				} catch (JSONException e) {
					// JSONException has to be caught before Exception because it is a subclass. A
					// reply that is not JSON, or that has no code field, ends here with -2 and the
					// json_error text.
					Logcat.e("register json error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.json_error);
					code = -2;
				}catch(Exception e){
					// Every other failure, including HTTP, I/O and timeout errors, maps to -1 with
					// the net_error text.
					Logcat.e("register net error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.net_error);
					code = -1;
				}
				// With a null handler the call is fire-and-forget; the request still runs.
				if(null!=h){
					Message m = h.obtainMessage(1);
					m.arg1 = code;
					m.obj = msg;
					h.sendMessage(m);
				}			
			}
		};
		regThd.start();
		return true;
	}
	
	private Thread codeThd = null;
	/**
	 * Follows the same pattern as register against the code endpoint and reports what 2.
	 */
	public boolean getCode(final Handler h,final List<NameValuePair> params){
		if((null!=codeThd) && codeThd.isAlive()){
			Logcat.e("getCode ongoing!!!");
			return false;
		}
		codeThd = new Thread(){
			@Override
			public void run() {
				int code = 0;
				String msg = "";
				try {
					sleep(500);
					String result = HttpUtil.this.post(URL_CODE,params,null);
					Logcat.i("getCode==>"+result);
					JSONObject json = new JSONObject(result);
					code = json.getInt("code");
					if(code!=0){
						if(json.has("msg"))msg = json.getString("msg");
					}
				} catch (JSONException e) {
					Logcat.e("getCode json error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.json_error);
					code = -2;
				}catch(Exception e){
					Logcat.e("getCode net error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.net_error);
					code = -1;
				}
				if(null!=h){
					Message m = h.obtainMessage(2);
					m.arg1 = code;
					m.obj = msg;
					h.sendMessage(m);
				}			
			}
		};
		codeThd.start();
		return true;
	}
	
	private Thread loginThd = null;
	/**
	 * Signs in with phone, password and the device id from NetUtils, and reports what 3. On code 0
	 * it records the login path, stores the session in UserInfo, forwards the server's message
	 * count through httpHdr and loads the family list. The account key is the phone, a slash and
	 * the device id: phone 138 with device id ab gives 138/ab.
	 */
	public boolean login(final Handler h,final String phone,final String pwd){
		if((null!=loginThd) && loginThd.isAlive()){
			Logcat.e("login ongoing!!!");
			return false;
		}
		loginThd = new Thread(){
			@Override
			public void run() {
				int code = 0;
				String msg = "";
				try {
					sleep(500);
					String phoneId = NetUtils.getPhoneId();
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("phone",phone));
					params.add(new BasicNameValuePair("pwd",pwd));
					params.add(new BasicNameValuePair("phoneMac",phoneId));
					String result = HttpUtil.this.post(URL_SIGN,params,null);
					Logcat.i("login==>"+result);
					JSONObject json = new JSONObject(result);
					code = json.getInt("code");
					if(code==0){
						
						// Writing weixin_flag false marks this session as a phone login; wxLogin
						// writes true. commit writes synchronously, which blocks only this worker
						// thread.
						SharedPreferences.Editor editor = context.getSharedPreferences("login_path", Context.MODE_PRIVATE).edit();
						editor.putBoolean("weixin_flag", false);
						editor.commit();
						
						// These steps run in order after the code check. If the reply lacks
						// nickname, token, message or family, the steps before the failing read
						// have already taken effect and the caller receives -2.
						user.login(phone,json.getString("nickname"),json.getString("token"),phone+"/"+phoneId);
						// Sent through httpHdr rather than h, so case 2 there passes arg1 to
						// GateContainer.setMessage on httpHdr's thread.
						Message m = httpHdr.obtainMessage(2);
						m.arg1 = json.getInt("message");
						httpHdr.sendMessage(m);
						GateContainer.getInstance(context).setFamilyList(json.getJSONArray("family"));
					}else{
						if(json.has("msg"))msg = json.getString("msg");
					}
				} catch (JSONException e) {
					Logcat.e("login json error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.json_error);
					code = -2;
				}catch(Exception e){
					Logcat.e("login net error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.net_error);
					code = -1;
				}
				if(null!=h){
					Message m = h.obtainMessage(3);
					m.arg1 = code;
					m.obj = msg;
					h.sendMessage(m);
				}			
			}
		};
		loginThd.start();
		return true;
	}
	
	private Thread logoffThd = null;
	/**
	 * Signs out on the server and then clears local state whatever the result; a failed request is
	 * only logged. The handler gets an empty what 4 that carries no result code.
	 */
	public boolean logoff(final Handler h){
		if((null!=logoffThd) && logoffThd.isAlive()){
			Logcat.e("logoff ongoing!!!");
			return false;
		}
		logoffThd = new Thread(){
			@Override
			public void run() {
				try {
					sleep(500);
					// Sends no form body; the token alone identifies the session.
					String result = HttpUtil.this.post(URL_LOGOFF,null,user.getToken());
					Logcat.i("logoff==>"+result);
				} catch(Exception e){
					Logcat.e("logoff net error===>\n"+e.toString());
					e.printStackTrace();
				}
				// Runs after the try, so the local user and gate data are cleared even when the
				// network call failed.
				user.quit();
				GateContainer.getInstance(context).clear();
				if(null!=h){
					h.sendEmptyMessage(4);
				}			
			}
		};
		logoffThd.start();
		return true;
	}
	
	private Thread fixThd = null;
	/**
	 * Changes the password using the given form and the current token, and reports what 5. A
	 * successful change also ends the local session and clears GateContainer, so the user is
	 * signed out locally.
	 */
	public boolean fixPwd(final Handler h,final List<NameValuePair> params){
		if((null!=fixThd) && fixThd.isAlive()){
			Logcat.e("fixPwd ongoing!!!");
			return false;
		}
		fixThd = new Thread(){
			@Override
			public void run() {
				int code = 0;
				String msg = "";
				try {
					sleep(500);
					String result = HttpUtil.this.put(URL_FIX_PWD,params,user.getToken());
					Logcat.i("fixPwd==>"+result);
					JSONObject json = new JSONObject(result);
					code = json.getInt("code");
					if(code==0){
						user.quit();
						GateContainer.getInstance(context).clear();
					}else{
						if(json.has("msg"))msg = json.getString("msg");
					}
				} catch (JSONException e) {
					Logcat.e("fixPwd json error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.json_error);
					code = -2;
				}catch(Exception e){
					Logcat.e("fixPwd net error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.net_error);
					code = -1;
				}
				if(null!=h){
					Message m = h.obtainMessage(5);
					m.arg1 = code;
					m.obj = msg;
					h.sendMessage(m);
				}			
			}
		};
		fixThd.start();
		return true;
	}
	
	private Thread setThd = null;
	/**
	 * Resets a password with no token, so it works while signed out, and reports what 6.
	 */
	public boolean setPwd(final Handler h,final List<NameValuePair> params){
		if((null!=setThd) && setThd.isAlive()){
			Logcat.e("setPwd ongoing!!!");
			return false;
		}
		setThd = new Thread(){
			@Override
			public void run() {
				int code = 0;
				String msg = "";
				try {
					sleep(500);
					String result = HttpUtil.this.put(URL_SET_PWD,params,null);
					Logcat.i("setPwd==>"+result);
					JSONObject json = new JSONObject(result);
					code = json.getInt("code");
					if(code!=0){
						if(json.has("msg"))msg = json.getString("msg");
					}
				} catch (JSONException e) {
					Logcat.e("setPwd json error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.json_error);
					code = -2;
				}catch(Exception e){
					Logcat.e("setPwd net error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.net_error);
					code = -1;
				}
				if(null!=h){
					Message m = h.obtainMessage(6);
					m.arg1 = code;
					m.obj = msg;
					h.sendMessage(m);
				}			
			}
		};
		setThd.start();
		return true;
	}
	
	private Thread renameThd = null;
	/**
	 * Renames the account's nickname and reports what 7. The local nick changes only on code 0.
	 */
	public boolean renameNick(final Handler h,final String name){
		if((null!=renameThd) && renameThd.isAlive()){
			Logcat.e("renameNick ongoing!!!");
			return false;
		}
		renameThd = new Thread(){
			@Override
			public void run() {
				int code = 0;
				String msg = "";
				List<NameValuePair> params;
				try {
					sleep(500);
					params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("newName",name));
					String result = HttpUtil.this.put(URL_RENAME_NICK,params,user.getToken());
					Logcat.i("renameNick==>"+result);
					JSONObject json = new JSONObject(result);
					code = json.getInt("code");
					if(code==0){
						user.setNick(name);
					}else{
						if(json.has("msg"))msg = json.getString("msg");
					}
				} catch (JSONException e) {
					Logcat.e("renameNick json error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.json_error);
					code = -2;
				}catch(Exception e){
					Logcat.e("renameNick net error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.net_error);
					code = -1;
				}
				if(null!=h){
					Message m = h.obtainMessage(7);
					m.arg1 = code;
					m.obj = msg;
					h.sendMessage(m);
				}			
			}
		};
		renameThd.start();
		return true;
	}
	
	private Thread wxLoginThd = null;
	/**
	 * Signs in through WeChat OAuth in three requests and reports what 8. It exchanges scode for
	 * access_token and openid, fetches user info for unionid and nickname, then signs in on the
	 * service with the unionid sent as the phone field. Success follows the same steps as login,
	 * except that weixin_flag is set to true.
	 */
	public boolean wxLogin(final Handler h,final String scode){
		if((null!=wxLoginThd) && wxLoginThd.isAlive()){
			Logcat.e("wxLogin ongoing!!!");
			return false;
		}
		wxLoginThd = new Thread(){
			@Override
			public void run() {
				int code = 0;
				String msg = "";
				try {
					sleep(500);
					// The authorization code is appended to the query unencoded, together with the
					// app credentials from BuildConfig.
					String result = HttpUtil.this.getStream(System.getProperty("smart.weixin", "https://api.weixin.qq.com")+"/sns/oauth2/access_token"+
							"?appid="+BuildConfig.WX_APP_ID+
							"&secret="+BuildConfig.WX_APP_SECRET+
							"&code="+scode+"&grant_type=authorization_code",null);
					Logcat.i("URL_GET_TOKEN==>"+result);
					JSONObject json = new JSONObject(result);
					if(json.has("access_token") && json.has("openid")){
						String token = json.getString("access_token");
						String openid = json.getString("openid");
						//user info
						result = HttpUtil.this.getStream(System.getProperty("smart.weixin", "https://api.weixin.qq.com")+"/sns/userinfo?"+
								"access_token="+token+"&openid="+openid,null);
						Logcat.i("URL_GET_INFO==>"+result);
						json = new JSONObject(result);
						// Without unionid or nickname the user-info reply is treated as an error
						// object, using the same mapping as a failed token exchange.
						if(json.has("unionid") && json.has("nickname")){
							String phone = json.getString("unionid");
							String nick = json.getString("nickname");
							//login
							String phoneId = NetUtils.getPhoneId();
							List<NameValuePair> params = new ArrayList<NameValuePair>();
							params.add(new BasicNameValuePair("phone",phone));
							params.add(new BasicNameValuePair("nickname",nick));
							params.add(new BasicNameValuePair("pwd","123456"));
							params.add(new BasicNameValuePair("phoneMac",phoneId));
							result = HttpUtil.this.post(URL_SIGN_WX,params,null);
							Logcat.i("wxLogin==>"+result);
							json = new JSONObject(result);
							code = json.getInt("code");
							if(code==0){
								
								SharedPreferences.Editor editor = context.getSharedPreferences("login_path", Context.MODE_PRIVATE).edit();
								editor.putBoolean("weixin_flag", true);
								editor.commit();
								
								user.login(phone,json.getString("nickname"),
										json.getString("token"),phone+"/"+phoneId);
								Message m = httpHdr.obtainMessage(2);
								m.arg1 = json.getInt("message");
								httpHdr.sendMessage(m);
								GateContainer.getInstance(context).setFamilyList(json.getJSONArray("family"));
							}else{
								if(json.has("msg"))msg = json.getString("msg");
							}
						}else{
							// Uses WeChat's errcode and errmsg when present. If errcode is absent
							// or 0 there is no usable error, so -3 with wx_login_error is reported
							// instead; a reply with errcode 5 and errmsg bad gives arg1 5 and obj
							// bad.
							code = json.has("errcode") ? json.getInt("errcode") : 0;
							msg = json.has("errmsg") ? json.getString("errmsg") : msg;
							if(0 == code){
								msg = context.getString(R.string.wx_login_error);
								code = -3;
							}
						}
					}else{
						// Same mapping for a token exchange that returned no access_token or
						// openid.
						code = json.has("errcode") ? json.getInt("errcode") : 0;
						msg = json.has("errmsg") ? json.getString("errmsg") : msg;
						if(0 == code){
							msg = context.getString(R.string.wx_login_error);
							code = -3;
						}
					}
				} catch (JSONException e) {
					Logcat.e("wxLogin json error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.json_error);
					code = -2;
				}catch(Exception e){
					Logcat.e("wxLogin net error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.net_error);
					code = -1;
				}
				if(null!=h){
					Message m = h.obtainMessage(8);
					m.arg1 = code;
					m.obj = msg;
					h.sendMessage(m);
				}			
			}
		};
		wxLoginThd.start();
		return true;
	}
	
	/***family******/
	private Thread createThd = null;
	/**
	 * Creates a family with the given name and reports what 21. On success the returned newFamily
	 * object is added to GateContainer, and the screen handler gets 102 at once and 0 and 100
	 * after 500 ms.
	 */
	public boolean createFamily(final Handler h,final String name){
		if((null!=createThd) && createThd.isAlive()){
			Logcat.e("createFamily ongoing!!!");
			return false;
		}
		createThd = new Thread(){
			@Override
			public void run() {
				int code = 0;
				String msg = "";
				List<NameValuePair> params;
				try {
					sleep(1000);
					params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("name",name));
					String result = HttpUtil.this.post(URL_CREATE_FAMILY,params,user.getToken());
					Logcat.i("createFamily==>"+result);
					JSONObject json = new JSONObject(result);
					code = json.getInt("code");
					if(code==0){
						GateContainer.getInstance(context).addFamily(json.getJSONObject("newFamily"));
						synchronized(lock){
							if(hdr!=null){
								hdr.sendEmptyMessage(102);
								hdr.sendEmptyMessageDelayed(0, 500);
								hdr.sendEmptyMessageDelayed(100, 500);
							}
						}
					}else{
						if(json.has("msg"))msg = json.getString("msg");
					}
				} catch (JSONException e) {
					Logcat.e("createFamily json error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.json_error);
					code = -2;
				}catch(Exception e){
					Logcat.e("createFamily net error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.net_error);
					code = -1;
				}
				if(null!=h){
					Message m = h.obtainMessage(21);
					m.arg1 = code;
					m.obj = msg;
					h.sendMessage(m);
				}			
			}
		};
		createThd.start();
		return true;
	}
	
	private Thread queryThd = null;
	/**
	 * Looks up a family by id and reports what 22. msg is declared as an Object so that obj can
	 * carry either the FamilyItem built from the first data entry on success or an error text
	 * otherwise.
	 */
	public boolean queryFamily(final Handler h,final String familyId){
		if((null!=queryThd) && queryThd.isAlive()){
			Logcat.e("queryFamily ongoing!!!");
			return false;
		}
		queryThd = new Thread(){
			@Override
			public void run() {
				int code = 0;
				Object msg = "";
				FamilyItem item = null;
				try {
					sleep(500);
					// The id is URL-encoded as UTF-8 so that spaces and non-ASCII characters
					// survive in the query.
					String result = HttpUtil.this.getStream(URL_QUERY_FAMILY+"?familyId="+URLEncoder.encode(familyId,"UTF-8"),user.getToken());
					Logcat.i("queryFamily==>"+result);
					JSONObject json = new JSONObject(result);
					code = json.getInt("code");
					if(code==0){
						JSONArray array = json.getJSONArray("data");
						// A successful reply with an empty data array becomes -3 with
						// no_family_hint, so arg1 0 always comes with a non-null item.
						if(array.length()>0){
							item = new FamilyItem(array.getJSONObject(0));
						}else{
							code = -3;
							msg = context.getString(R.string.no_family_hint);
						}
					}else{
						if(json.has("msg"))msg = json.getString("msg");
					}
				} catch (JSONException e) {
					Logcat.e("queryFamily json error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.json_error);
					code = -2;
				}catch(Exception e){
					Logcat.e("queryFamily net error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.net_error);
					code = -1;
				}
				if(null!=h){
					Message m = h.obtainMessage(22);
					m.arg1 = code;
					m.obj = 0==code ? item : msg;
					h.sendMessage(m);
				}			
			}
		};
		queryThd.start();
		return true;
	}
	
	private Thread joinThd = null;
	/**
	 * Sends a join request for the family id and reports what 23. Local state is not changed.
	 */
	public boolean joinFamily(final Handler h,final String familyId){
		if((null!=joinThd) && joinThd.isAlive()){
			Logcat.e("joinFamily ongoing!!!");
			return false;
		}
		joinThd = new Thread(){
			@Override
			public void run() {
				int code = 0;
				String msg = "";
				List<NameValuePair> params;
				try {
					sleep(1000);
					params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("familyId",familyId));
					String result = HttpUtil.this.post(URL_JOIN_FAMILY,params,user.getToken());
					Logcat.i("joinFamily==>"+result);
					JSONObject json = new JSONObject(result);
					code = json.getInt("code");
					if(code!=0){
						if(json.has("msg"))msg = json.getString("msg");
					}
				} catch (JSONException e) {
					Logcat.e("joinFamily json error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.json_error);
					code = -2;
				}catch(Exception e){
					Logcat.e("joinFamily net error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.net_error);
					code = -1;
				}
				if(null!=h){
					Message m = h.obtainMessage(23);
					m.arg1 = code;
					m.obj = msg;
					h.sendMessage(m);
				}			
			}
		};
		joinThd.start();
		return true;
	}
	
	/**
	 * Synchronous: the request runs on the calling thread, so it cannot run on Android's main
	 * thread, where network access is refused. getAll calls it from its worker thread.
	 */
	public void getFamily(){
		Logcat.v("start getFamily");
		try {			
			String result = HttpUtil.this.getStream(URL_GET_FAMILY,user.getToken());
			Logcat.i("getFamily==>"+result);
			JSONObject json = new JSONObject(result);
			int code = json.getInt("code");
			// On code 0 it refreshes the nickname, forwards the message count to httpHdr, replaces
			// the family list and notifies the screen handler the same way createFamily does.
			if(code==0){
				user.setNick(json.getString("nickname"));
				Message m = httpHdr.obtainMessage(2);
				m.arg1 = json.getInt("message");
				httpHdr.sendMessage(m);
				GateContainer.getInstance(context).setFamilyList(json.getJSONArray("data"));
				synchronized(lock){
					if(hdr!=null){
						hdr.sendEmptyMessage(102);
						hdr.sendEmptyMessageDelayed(0, 500);
						hdr.sendEmptyMessageDelayed(100, 500);
					}
				}
			}else if(code==50000 || code==50011){
				Message m = httpHdr.obtainMessage(0);
				m.obj = json.getString("msg");
				httpHdr.sendMessage(m);
			}
		}catch(Exception e){
			Logcat.e("getFamily error===>\n"+e.toString());
			e.printStackTrace();
		}
	}
	
	private Thread getThd = null;
	/**
	 * Refreshes gate connections and then family data in one background thread. It takes no
	 * handler, so progress reaches the screen only through the handler registered with setHdr.
	 */
	public boolean getAll(){
		if((null!=getThd) && getThd.isAlive()){
			Logcat.e("getAll ongoing!!!");
			return false;
		}
		getThd = new Thread(){
			@Override
			public void run() {
				// CnetMqtt.refresh returns flags logged as net and local. The code reads indexes 0
				// and 1, so the array needs at least two entries.
				final boolean[] connected = CnetMqtt.getInstance(context).refresh(
						GateContainer.getInstance(context).getGates());
				synchronized(HttpUtil.this.lock){
					Logcat.v("getAll hdr="+HttpUtil.this.hdr+" net="+connected[0]+" local="+connected[1]);
					if(HttpUtil.this.hdr != null){
						// Removing any pending 24 first keeps at most one such message in the
						// queue, even after repeated calls.
						HttpUtil.this.hdr.removeMessages(24);
						Message m = HttpUtil.this.hdr.obtainMessage(24);
						// arg1 is 0 if either link is up and otherwise the resource id of
						// net_error. The delay is 2000 ms only when net is up and local is down,
						// and 1000 ms otherwise: net true with local false waits 2 s, while both
						// true or both false wait 1 s.
						m.arg1 = (connected[0] || connected[1]) ? 0 : R.string.net_error;
						HttpUtil.this.hdr.sendMessageDelayed(m, (connected[0] && !connected[1]) ? 2000 : 1000);
						HttpUtil.this.hdr.sendEmptyMessageDelayed(0, 500);
						HttpUtil.this.hdr.sendEmptyMessageDelayed(100, 500);
					}
				}
				// Without the net link the family list is not fetched at all, so the data held
				// locally stays as it was.
				if(!connected[0]) return;
				HttpUtil.this.getFamily();
			}
		};
		getThd.start();
		return true;
	}
	
	private Thread bindThd = null;
	/**
	 * Binds a gateway, given by name and mac, to the container's current family and reports what
	 * 25. On success it adds a GateItem locally and sends 102 to the screen handler.
	 */
	public boolean bindGate(final Handler h,final String name,final String mac){
		if((null!=bindThd) && bindThd.isAlive()){
			Logcat.e("bindGate ongoing!!!");
			return false;
		}
		bindThd = new Thread(){
			@Override
			public void run() {
				int code = 0;
				String msg = "";
				GateContainer gct = GateContainer.getInstance(context);
				List<NameValuePair> params;
				try {
					sleep(1000);
					params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("familyId",gct.getFamilyId()));
					params.add(new BasicNameValuePair("name",name));
					params.add(new BasicNameValuePair("mac",mac));
					String result = HttpUtil.this.post(URL_BIND_GATE,params,user.getToken());
					Logcat.i("bindGate==>"+result);
					JSONObject json = new JSONObject(result);
					code = json.getInt("code");
					if(code==0){
						gct.addGate(new GateItem(name,mac));
						synchronized(lock){
							if(hdr!=null){
								hdr.sendEmptyMessage(102);
							}
						}
					}else{
						if(json.has("msg"))msg = json.getString("msg");
					}
					// family_id is appended after a bar whatever the code was, so callers split
					// obj on the bar. Success with family_id F gives |F, failure with msg taken
					// gives taken|F, and a reply without family_id leaves msg unchanged.
					if(json.has("family_id")){
						msg += "|"+json.getString("family_id");
					}
				} catch (JSONException e) {
					Logcat.e("bindGate json error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.json_error);
					code = -2;
				}catch(Exception e){
					Logcat.e("bindGate net error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.net_error);
					code = -1;
				}
				if(null!=h){
					Message m = h.obtainMessage(25);
					m.arg1 = code;
					m.obj = msg;
					h.sendMessage(m);
				}			
			}
		};
		bindThd.start();
		return true;
	}
	
	private Thread delGateThd = null;
	/**
	 * Unbinds a gateway, reports what 26, and removes the gateway from GateContainer on success.
	 */
	public boolean delGate(final Handler h,final String mac){
		if((null!=delGateThd) && delGateThd.isAlive()){
			Logcat.e("delGate ongoing!!!");
			return false;
		}
		delGateThd = new Thread(){
			@Override
			public void run() {
				int code = 0;
				String msg = "";				
				try {
					sleep(500);
					// mac goes into the query exactly as given, without URL encoding.
					String result = HttpUtil.this.delete(URL_DEL_GATE+"?mac="+mac,user.getToken());
					Logcat.i("delGate==>"+result);
					JSONObject json = new JSONObject(result);
					code = json.getInt("code");
					if(code==0){
						GateContainer.getInstance(context).removeGate(mac);
					}else{
						if(json.has("msg"))msg = json.getString("msg");
					}
				} catch (JSONException e) {
					Logcat.e("delGate json error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.json_error);
					code = -2;
				}catch(Exception e){
					Logcat.e("delGate net error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.net_error);
					code = -1;
				}
				if(null!=h){
					Message m = h.obtainMessage(26);
					m.arg1 = code;
					m.obj = msg;
					h.sendMessage(m);
				}			
			}
		};
		delGateThd.start();
		return true;
	}
	
	private Thread renameGateThd = null;
	/**
	 * Renames a gateway and reports what 27. The local name changes only on code 0.
	 */
	public boolean renameGate(final Handler h,final String mac,final String name){
		if((null!=renameGateThd) && renameGateThd.isAlive()){
			Logcat.e("renameGate ongoing!!!");
			return false;
		}
		renameGateThd = new Thread(){
			@Override
			public void run() {
				int code = 0;
				String msg = "";
				List<NameValuePair> params;
				try {
					sleep(500);
					params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("mac",mac));
					params.add(new BasicNameValuePair("newName",name));
					String result = HttpUtil.this.put(URL_RENAME_GATE,params,user.getToken());
					Logcat.i("renameGate==>"+result);
					JSONObject json = new JSONObject(result);
					code = json.getInt("code");
					if(code==0){
						GateContainer.getInstance(context).renameGate(mac,name);
					}else{
						if(json.has("msg"))msg = json.getString("msg");
					}
				} catch (JSONException e) {
					Logcat.e("renameGate json error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.json_error);
					code = -2;
				}catch(Exception e){
					Logcat.e("renameGate net error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.net_error);
					code = -1;
				}
				if(null!=h){
					Message m = h.obtainMessage(27);
					m.arg1 = code;
					m.obj = msg;
					h.sendMessage(m);
				}			
			}
		};
		renameGateThd.start();
		return true;
	}
	
	private Thread delUserThd = null;
	/**
	 * Removes a member from a family and reports what 28. phone and familyId are concatenated into
	 * the query unencoded, and on success the member is removed from GateContainer by phone.
	 */
	public boolean delUser(final Handler h,final String familyId,final String userPhone){
		if((null!=delUserThd) && delUserThd.isAlive()){
			Logcat.e("delUser ongoing!!!");
			return false;
		}
		delUserThd = new Thread(){
			@Override
			public void run() {
				int code = 0;
				String msg = "";			
				try {
					sleep(500);
					String result = HttpUtil.this.delete(URL_DEL_USER
							+"?phone="+userPhone+"&familyId="+familyId,user.getToken());
					Logcat.i("delUser==>"+result);
					JSONObject json = new JSONObject(result);
					code = json.getInt("code");
					if(code==0){
						GateContainer.getInstance(context).removeUser(userPhone);
					}else{
						if(json.has("msg"))msg = json.getString("msg");
					}
				} catch (JSONException e) {
					Logcat.e("delUser json error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.json_error);
					code = -2;
				}catch(Exception e){
					Logcat.e("delUser net error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.net_error);
					code = -1;
				}
				if(null!=h){
					Message m = h.obtainMessage(28);
					m.arg1 = code;
					m.obj = msg;
					h.sendMessage(m);
				}			
			}
		};
		delUserThd.start();
		return true;
	}
	
	private Thread quitThd = null;
	/**
	 * Leaves the family with the given id, reports what 29, and drops that family from
	 * GateContainer on success.
	 */
	public boolean quitFamily(final Handler h,final String id){
		if((null!=quitThd) && quitThd.isAlive()){
			Logcat.e("quitFamily ongoing!!!");
			return false;
		}
		quitThd = new Thread(){
			@Override
			public void run() {
				int code = 0;
				String msg = "";
				List<NameValuePair> params;
				try {
					sleep(500);
					params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("familyId",id));
					String result = HttpUtil.this.post(URL_QUIT_FAMILY,params,user.getToken());
					Logcat.i("quitFamily==>"+result);
					JSONObject json = new JSONObject(result);
					code = json.getInt("code");
					if(code==0){
						GateContainer.getInstance(context).removeFamily(id);
					}else{
						if(json.has("msg"))msg = json.getString("msg");
					}
				} catch (JSONException e) {
					Logcat.e("quitFamily json error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.json_error);
					code = -2;
				}catch(Exception e){
					Logcat.e("quitFamily net error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.net_error);
					code = -1;
				}
				if(null!=h){
					Message m = h.obtainMessage(29);
					m.arg1 = code;
					m.obj = msg;
					h.sendMessage(m);
				}			
			}
		};
		quitThd.start();
		return true;
	}
	
	/***room******/
	private Thread roomThd = null;
	/**
	 * Creates a room in the container's current family and reports what 30. On success it adds a
	 * RoomItem locally, then sends 102 at once and 0 after 500 ms.
	 */
	public boolean createRoom(final Handler h,final String name){
		if((null!=roomThd) && roomThd.isAlive()){
			Logcat.e("createRoom ongoing!!!");
			return false;
		}
		roomThd = new Thread(){
			@Override
			public void run() {
				int code = 0;
				String msg = "";
				// Fetched before the try, so the request parameters and the local update use the
				// same container.
				GateContainer gct = GateContainer.getInstance(context);
				List<NameValuePair> params;
				try {
					sleep(1000);
					params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("familyId",gct.getFamilyId()));
					params.add(new BasicNameValuePair("name",name));
					String result = HttpUtil.this.post(URL_CREATE_ROOM,params,user.getToken());
					Logcat.i("createRoom==>"+result);
					JSONObject json = new JSONObject(result);
					code = json.getInt("code");
					if(code==0){
						gct.addRoom(new RoomItem(name));
						synchronized(lock){
							if(hdr!=null){
								hdr.sendEmptyMessage(102);
								hdr.sendEmptyMessageDelayed(0, 500);
							}
						}
					}else{
						if(json.has("msg"))msg = json.getString("msg");
					}
				} catch (JSONException e) {
					Logcat.e("createRoom json error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.json_error);
					code = -2;
				}catch(Exception e){
					Logcat.e("createRoom net error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.net_error);
					code = -1;
				}
				if(null!=h){
					Message m = h.obtainMessage(30);
					m.arg1 = code;
					m.obj = msg;
					h.sendMessage(m);
				}			
			}
		};
		roomThd.start();
		return true;
	}
	
	private Thread delRoomThd = null;
	/**
	 * Deletes a room by name and reports what 31. The name is URL-encoded, while familyId is
	 * appended as given.
	 */
	public boolean delRoom(final Handler h,final String name,final String familyId){
		if((null!=delRoomThd) && delRoomThd.isAlive()){
			Logcat.e("delRoom ongoing!!!");
			return false;
		}
		delRoomThd = new Thread(){
			@Override
			public void run() {
				int code = 0;
				String msg = "";				
				try {
					sleep(500);
					String result = HttpUtil.this.delete(URL_DEL_ROOM+"?name="
							+URLEncoder.encode(name,"UTF-8")+"&familyId="+familyId,user.getToken());
					Logcat.i("delRoom==>"+result);
					JSONObject json = new JSONObject(result);
					code = json.getInt("code");
					if(code==0){
						GateContainer.getInstance(context).removeRoom(name);
						synchronized(lock){
							if(hdr!=null){
								hdr.sendEmptyMessage(102);
								hdr.sendEmptyMessageDelayed(0, 500);
							}
						}
					}else{
						if(json.has("msg"))msg = json.getString("msg");
					}
				} catch (JSONException e) {
					Logcat.e("delRoom json error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.json_error);
					code = -2;
				}catch(Exception e){
					Logcat.e("delRoom net error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.net_error);
					code = -1;
				}
				if(null!=h){
					Message m = h.obtainMessage(31);
					m.arg1 = code;
					m.obj = msg;
					h.sendMessage(m);
				}			
			}
		};
		delRoomThd.start();
		return true;
	}
	
	private Thread renameRoomThd = null;
	/**
	 * Renames room old to name and reports what 32. The server request needs familyId, but the
	 * local rename matches by name only.
	 */
	public boolean renameRoom(final Handler h,final String old,final String name,final String familyId){
		if((null!=renameRoomThd) && renameRoomThd.isAlive()){
			Logcat.e("renameRoom ongoing!!!");
			return false;
		}
		renameRoomThd = new Thread(){
			@Override
			public void run() {
				int code = 0;
				String msg = "";
				List<NameValuePair> params;
				try {
					sleep(500);
					params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("oldName",old));
					params.add(new BasicNameValuePair("newName",name));
					params.add(new BasicNameValuePair("familyId",familyId));
					String result = HttpUtil.this.put(URL_RENAME_ROOM,params,user.getToken());
					Logcat.i("renameRoom==>"+result);
					JSONObject json = new JSONObject(result);
					code = json.getInt("code");
					if(code==0){
						GateContainer.getInstance(context).renameRoom(old,name);
						synchronized(lock){
							if(hdr!=null){
								hdr.sendEmptyMessage(102);
								hdr.sendEmptyMessageDelayed(0, 500);
							}
						}
					}else{
						if(json.has("msg"))msg = json.getString("msg");
					}
				} catch (JSONException e) {
					Logcat.e("renameRoom json error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.json_error);
					code = -2;
				}catch(Exception e){
					Logcat.e("renameRoom net error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.net_error);
					code = -1;
				}
				if(null!=h){
					Message m = h.obtainMessage(32);
					m.arg1 = code;
					m.obj = msg;
					h.sendMessage(m);
				}			
			}
		};
		renameRoomThd.start();
		return true;
	}
	
	private Thread bindDevThd = null;
	/**
	 * Assigns dev to room on the server and reports what 33. The request identifies the target by
	 * the current family id, the room name, the device's gate id and its device id.
	 */
	public boolean bindDev(final Handler h,final RoomItem room,final DevItem dev){
		if((null!=bindDevThd) && bindDevThd.isAlive()){
			Logcat.e("bindDev ongoing!!!");
			return false;
		}
		bindDevThd = new Thread(){
			@Override
			public void run() {
				int code = 0;
				String msg = "";
				GateContainer gct = GateContainer.getInstance(context);
				List<NameValuePair> params;
				try {
					sleep(500);
					params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("familyId",gct.getFamilyId()));
					params.add(new BasicNameValuePair("roomName",room.getName()));
					params.add(new BasicNameValuePair("mac",dev.getGateId()));
					params.add(new BasicNameValuePair("deviceId",dev.getDeviceId()));
					String result = HttpUtil.this.post(URL_ROOM_DEVICE,params,user.getToken());
					Logcat.i("bindDev==>"+result);
					JSONObject json = new JSONObject(result);
					code = json.getInt("code");
					if(code==0){
						// The device is first detached from every room and only then added to the
						// target, so moving it between rooms does not leave it in both.
						// updateFamilyJson runs after the room lists change, and then the device
						// records its new room name.
						List<RoomItem> rooms = gct.getRooms();
						for(int i=0;i<rooms.size();i++){
							rooms.get(i).removeDev(dev.getGateId(), dev.getDeviceId());
						}
						room.addDev(dev.getGateId(), dev.getDeviceId());
						gct.updateFamilyJson();
						dev.setRoom(room.getName());
						synchronized(lock){
							if(hdr!=null){
								hdr.sendEmptyMessageDelayed(0, 500);
							}
						}
					}else{
						if(json.has("msg"))msg = json.getString("msg");
					}
				} catch (JSONException e) {
					Logcat.e("bindDev json error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.json_error);
					code = -2;
				}catch(Exception e){
					Logcat.e("bindDev net error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.net_error);
					code = -1;
				}
				if(null!=h){
					Message m = h.obtainMessage(33);
					m.arg1 = code;
					m.obj = msg;
					h.sendMessage(m);
				}			
			}
		};
		bindDevThd.start();
		return true;
	}
	
	private Thread renameFamilyThd = null;
	/**
	 * Renames a family and reports what 34. The local update passes only the new name to
	 * setFamilyName, not familyId.
	 */
	public boolean renameFamily(final Handler h,final String familyId,final String name){
		if((null!=renameFamilyThd) && renameFamilyThd.isAlive()){
			Logcat.e("renameFamily ongoing!!!");
			return false;
		}
		renameFamilyThd = new Thread(){
			@Override
			public void run() {
				int code = 0;
				String msg = "";
				List<NameValuePair> params;
				try {
					sleep(500);
					params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("familyId",familyId));
					params.add(new BasicNameValuePair("newName",name));
					String result = HttpUtil.this.put(URL_RENAME_FAMILY,params,user.getToken());
					Logcat.i("renameFamily==>"+result);
					JSONObject json = new JSONObject(result);
					code = json.getInt("code");
					if(code==0){
						GateContainer.getInstance(context).setFamilyName(name);
					}else{
						if(json.has("msg"))msg = json.getString("msg");
					}
				} catch (JSONException e) {
					Logcat.e("renameFamily json error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.json_error);
					code = -2;
				}catch(Exception e){
					Logcat.e("renameFamily net error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.net_error);
					code = -1;
				}
				if(null!=h){
					Message m = h.obtainMessage(34);
					m.arg1 = code;
					m.obj = msg;
					h.sendMessage(m);
				}			
			}
		};
		renameFamilyThd.start();
		return true;
	}
	
	private Thread inviteThd = null;
	/**
	 * Invites a phone number to the container's current family and reports what 35. No local state
	 * changes.
	 */
	public boolean inviteUser(final Handler h,final String userPhone){
		if((null!=inviteThd) && inviteThd.isAlive()){
			Logcat.e("inviteUser ongoing!!!");
			return false;
		}
		inviteThd = new Thread(){
			@Override
			public void run() {
				int code = 0;
				String msg = "";
				List<NameValuePair> params;
				try {
					sleep(1000);
					params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("familyId",
							GateContainer.getInstance(context).getFamilyId()));
					params.add(new BasicNameValuePair("phone",userPhone));
					String result = HttpUtil.this.post(URL_INVITE_USER,params,user.getToken());
					Logcat.i("inviteUser==>"+result);
					JSONObject json = new JSONObject(result);
					code = json.getInt("code");
					if(code!=0){
						if(json.has("msg"))msg = json.getString("msg");
					}
				} catch (JSONException e) {
					Logcat.e("inviteUser json error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.json_error);
					code = -2;
				}catch(Exception e){
					Logcat.e("inviteUser net error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.net_error);
					code = -1;
				}
				if(null!=h){
					Message m = h.obtainMessage(35);
					m.arg1 = code;
					m.obj = msg;
					h.sendMessage(m);
				}			
			}
		};
		inviteThd.start();
		return true;
	}
	
	private Thread msgThd = null;
	/**
	 * Fetches apply messages and reports what 36. On code 0, obj is a list with one MsgItem per
	 * data entry, which may be empty; otherwise obj is an error text.
	 */
	public boolean getMsg(final Handler h){
		if((null!=msgThd) && msgThd.isAlive()){
			Logcat.e("getMsg ongoing!!!");
			return false;
		}
		msgThd = new Thread(){
			@Override
			public void run() {
				int code = 0;
				Object msg = "";
				List<MsgItem> items = new ArrayList<MsgItem>();
				try {
					sleep(500);
					String result = HttpUtil.this.getStream(URL_GET_MSG,user.getToken());
					Logcat.i("getMsg==>"+result);
					JSONObject json = new JSONObject(result);
					code = json.getInt("code");
					if(code==0){
						JSONArray array = json.getJSONArray("data");
						for(int i=0;i<array.length();i++){
							items.add(new MsgItem(array.getJSONObject(i)));
						}
					}else{
						if(json.has("msg"))msg = json.getString("msg");
					}
				} catch (JSONException e) {
					Logcat.e("getMsg json error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.json_error);
					code = -2;
				}catch(Exception e){
					Logcat.e("getMsg net error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.net_error);
					code = -1;
				}
				if(null!=h){
					Message m = h.obtainMessage(36);
					m.arg1 = code;
					m.obj = code==0 ? items : msg;
					h.sendMessage(m);
				}			
			}
		};
		msgThd.start();
		return true;
	}
	
	private Thread dealThd = null;
	/**
	 * Accepts or rejects the apply with id applyId and reports what 37. type is 1 when agree is
	 * true and 2 otherwise. pos comes back unchanged in arg2 so the caller can locate the row, and
	 * on success obj holds the caller's hint.
	 */
	public boolean dealMsg(final Handler h,final String applyId,
			final boolean agree,final String hint,final int pos){
		if((null!=dealThd) && dealThd.isAlive()){
			Logcat.e("dealMsg ongoing!!!");
			return false;
		}
		dealThd = new Thread(){
			@Override
			public void run() {
				int code = 0;
				String msg = "";
				List<NameValuePair> params;
				try {
					sleep(500);
					params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("type",agree?"1":"2"));
					params.add(new BasicNameValuePair("applyId",applyId));
					String result = HttpUtil.this.put(URL_DEAL_MSG,params,user.getToken());
					Logcat.i("dealMsg==>"+result);
					JSONObject json = new JSONObject(result);
					code = json.getInt("code");
					if(code==0){
						msg = hint;
					}else{
						if(json.has("msg"))msg = json.getString("msg");
					}
				} catch (JSONException e) {
					Logcat.e("dealMsg json error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.json_error);
					code = -2;
				}catch(Exception e){
					Logcat.e("dealMsg net error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.net_error);
					code = -1;
				}
				if(null!=h){
					Message m = h.obtainMessage(37);
					m.arg1 = code;
					m.arg2 = pos;
					m.obj = msg;
					h.sendMessage(m);
				}			
			}
		};
		dealThd.start();
		return true;
	}
	
	private Thread transferThd = null;
	/**
	 * Hands the admin role of family id to userPhone and reports what 38.
	 */
	public boolean transferAdmin(final Handler h,final String id,final String userPhone){
		if((null!=transferThd) && transferThd.isAlive()){
			Logcat.e("transferAdmin ongoing!!!");
			return false;
		}
		transferThd = new Thread(){
			@Override
			public void run() {
				int code = 0;
				String msg = "";
				List<NameValuePair> params;
				try {
					sleep(500);
					params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("familyId",id));
					params.add(new BasicNameValuePair("phone",userPhone));
					String result = HttpUtil.this.post(URL_TRANSFER_ADMIN,params,user.getToken());
					Logcat.i("transferAdmin==>"+result);
					JSONObject json = new JSONObject(result);
					code = json.getInt("code");
					if(code==0){
						GateContainer gct = GateContainer.getInstance(context);
						// After success, GateContainer sets the current user to 0 and the target
						// to 9. The result of the second call is reported as obj, and the local
						// admin flag is set to 0.
						gct.transferUser(user.getPhone(),0);
						msg = gct.transferUser(userPhone,9);
						gct.setIsAdmin(0);
					}else{
						if(json.has("msg"))msg = json.getString("msg");
					}
				} catch (JSONException e) {
					Logcat.e("transferAdmin json error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.json_error);
					code = -2;
				}catch(Exception e){
					Logcat.e("transferAdmin net error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.net_error);
					code = -1;
				}
				if(null!=h){
					Message m = h.obtainMessage(38);
					m.arg1 = code;
					m.obj = msg;
					h.sendMessage(m);
				}			
			}
		};
		transferThd.start();
		return true;
	}
	
	/***update******/
	private Thread checkThd = null;
	/**
	 * Asks for the latest app version without a token and reports what 39. On code 0, obj holds an
	 * AppItem built from the whole reply.
	 */
	public boolean checkUpdate(final Handler h){
		if((null!=checkThd) && checkThd.isAlive()){
			Logcat.e("checkUpdate ongoing!!!");
			return false;
		}
		checkThd = new Thread(){
			@Override
			public void run() {
				int code = 0;
				Object msg = "";
				AppItem item = null;
				try {
					sleep(500);
					String result = HttpUtil.this.getStream(URL_CHECK_UPDATE,null);
					Logcat.i("checkUpdate==>"+result);
					JSONObject json = new JSONObject(result);
					code = json.getInt("code");
					if(code==0){
						item = new AppItem(json);
					}else{
						if(json.has("msg"))msg = json.getString("msg");
					}
				} catch (JSONException e) {
					Logcat.e("checkUpdate json error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.json_error);
					code = -2;
				}catch(Exception e){
					Logcat.e("checkUpdate net error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.net_error);
					code = -1;
				}
				if(null!=h){
					Message m = h.obtainMessage(39);
					m.arg1 = code;
					m.obj = code==0 ? item : msg;
					h.sendMessage(m);
				}			
			}
		};
		checkThd.start();
		return true;
	}
	
	/***camera******/
	private Thread addCamThd = null;
	/**
	 * Registers a camera with the current family and reports what 40, sending its device id, name
	 * and arg. On success the same CameraDev object is added locally.
	 */
	public boolean addCamera(final Handler h,final CameraDev camera){
		if((null!=addCamThd) && addCamThd.isAlive()){
			Logcat.e("addCamera ongoing!!!");
			return false;
		}
		addCamThd = new Thread(){
			@Override
			public void run() {
				int code = 0;
				String msg = "";
				GateContainer gct = GateContainer.getInstance(context);
				List<NameValuePair> params;
				try {
					sleep(500);
					params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("familyId",gct.getFamilyId()));
					params.add(new BasicNameValuePair("cam_id",camera.getDeviceId()));
					params.add(new BasicNameValuePair("cam_name",camera.getName()));
					params.add(new BasicNameValuePair("arg",camera.getArg()));
					String result = HttpUtil.this.post(URL_ADD_CAMERA,params,user.getToken());
					Logcat.i("addCamera==>"+result);
					JSONObject json = new JSONObject(result);
					code = json.getInt("code");
					if(code==0){
						gct.addCamera(camera);
						synchronized(lock){
							if(hdr!=null){
								hdr.sendEmptyMessageDelayed(0, 500);
							}
						}
					}else{
						if(json.has("msg"))msg = json.getString("msg");
					}
				} catch (JSONException e) {
					Logcat.e("addCamera json error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.json_error);
					code = -2;
				}catch(Exception e){
					Logcat.e("addCamera net error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.net_error);
					code = -1;
				}
				if(null!=h){
					Message m = h.obtainMessage(40);
					m.arg1 = code;
					m.obj = msg;
					h.sendMessage(m);
				}			
			}
		};
		addCamThd.start();
		return true;
	}
	
	private Thread delCamThd = null;
	/**
	 * Deletes the camera with the given id from the current family and reports what 41. Both
	 * values go into the query unencoded.
	 */
	public boolean delCamera(final Handler h,final String id){
		if((null!=delCamThd) && delCamThd.isAlive()){
			Logcat.e("delCamera ongoing!!!");
			return false;
		}
		delCamThd = new Thread(){
			@Override
			public void run() {
				int code = 0;
				String msg = "";					
				GateContainer gct = GateContainer.getInstance(context);
				try {
					sleep(500);
					String result = HttpUtil.this.delete(URL_DEL_CAMERA
							+"?cam_id="+id+"&familyId="+gct.getFamilyId(),user.getToken());
					Logcat.i("delCamera==>"+result);
					JSONObject json = new JSONObject(result);
					code = json.getInt("code");
					if(code==0){
						gct.removeCamera(id);
						synchronized(lock){
							if(hdr!=null){
								hdr.sendEmptyMessageDelayed(0, 500);
							}
						}
					}else{
						if(json.has("msg"))msg = json.getString("msg");
					}
				} catch (JSONException e) {
					Logcat.e("delCamera json error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.json_error);
					code = -2;
				}catch(Exception e){
					Logcat.e("delCamera net error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.net_error);
					code = -1;
				}
				if(null!=h){
					Message m = h.obtainMessage(41);
					m.arg1 = code;
					m.obj = msg;
					h.sendMessage(m);
				}			
			}
		};
		delCamThd.start();
		return true;
	}
	
	private Thread renameCamThd = null;
	/**
	 * Renames the camera with the given id, reports what 42, and updates the local entry on
	 * success.
	 */
	public boolean renameCamera(final Handler h,final String id,final String name){
		if((null!=renameCamThd) && renameCamThd.isAlive()){
			Logcat.e("renameCamera ongoing!!!");
			return false;
		}
		renameCamThd = new Thread(){
			@Override
			public void run() {
				int code = 0;
				String msg = "";
				GateContainer gct = GateContainer.getInstance(context);
				List<NameValuePair> params;
				try {
					sleep(500);
					params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("familyId",gct.getFamilyId()));
					params.add(new BasicNameValuePair("cam_id",id));
					params.add(new BasicNameValuePair("cam_name",name));
					String result = HttpUtil.this.put(URL_RENAME_CAMERA,params,user.getToken());
					Logcat.i("renameCamera==>"+result);
					JSONObject json = new JSONObject(result);
					code = json.getInt("code");
					if(code==0){
						gct.renameCamera(id,name);
						synchronized(lock){
							if(hdr!=null){
								hdr.sendEmptyMessageDelayed(0, 500);
							}
						}
					}else{
						if(json.has("msg"))msg = json.getString("msg");
					}
				} catch (JSONException e) {
					Logcat.e("renameCamera json error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.json_error);
					code = -2;
				}catch(Exception e){
					Logcat.e("renameCamera net error===>\n"+e.toString());
					e.printStackTrace();
					msg = context.getString(R.string.net_error);
					code = -1;
				}
				if(null!=h){
					Message m = h.obtainMessage(42);
					m.arg1 = code;
					m.obj = msg;
					h.sendMessage(m);
				}			
			}
		};
		renameCamThd.start();
		return true;
	}
	
	/***gate plug******/
	private Thread plugThd = null;
	/**
	 * Loads the plug list into GateContainer in the background, with no handler, no initial pause
	 * and no token. Any failure is only logged, and a nonzero code leaves the earlier list in
	 * place.
	 */
	public boolean checkPlug(){
		if((null!=plugThd) && plugThd.isAlive()){
			Logcat.e("checkPlug ongoing!!!");
			return false;
		}
		plugThd = new Thread(){
			@Override
			public void run() {
				try {					
					String result = HttpUtil.this.getStream(URL_CHECK_PLUG,null);
					Logcat.i("checkPlug==>"+result);
					JSONObject json = new JSONObject(result);
					int code = json.getInt("code");
					if(code==0){
						List<PlugItem> plugs = new ArrayList<PlugItem>();
						JSONArray array = json.getJSONArray("data");
						for(int i=0;i<array.length();i++){
							plugs.add(new PlugItem(array.getJSONObject(i)));
						}
						GateContainer.getInstance(context).setPlugs(plugs);
					}
				} catch(Exception e){
					Logcat.e("checkPlug net error===>\n"+e.toString());
					e.printStackTrace();
				}		
			}
		};
		plugThd.start();
		return true;
	}
	
	private Thread backupThd = null;
	/**
	 * This Handler is built when the singleton is constructed, so it runs on that thread's Looper
	 * and the dialogs it opens are created there. what 0 opens LogoutDialog with a text, 1 opens
	 * BackupDialog for a GateItem, and 2 passes arg1 to GateContainer.setMessage; other values are
	 * ignored.
	 */
	private Handler httpHdr = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				new LogoutDialog(context,(String)msg.obj);
				break;
			case 1:
				new BackupDialog(context,(GateItem)msg.obj);
				break;
			case 2:
				GateContainer.getInstance(context).setMessage(msg.arg1);
				break;
			default:break;
			}
		}
	};
	/**
	 * Asks the backup endpoint about gate gi without a token. Code 0 opens BackupDialog through
	 * httpHdr; any other code or failure has no visible effect.
	 */
	public boolean checkBackup(final GateItem gi){
		if((null!=backupThd) && backupThd.isAlive()){
			Logcat.e("checkBackup ongoing!!!");
			return false;
		}
		backupThd = new Thread(){
			@Override
			public void run() {
				try {
					// The gate id becomes the last path segment: for gate G the request goes to
					// the backup path ending in md5/G.
					String result = HttpUtil.this.getStream(URL_CHECK_BACKUP+gi.getGateId(),null);
					Logcat.i("checkBackup==>"+result);
					JSONObject json = new JSONObject(result);
					int code = json.getInt("code");
					if(code==0){
						Message m = httpHdr.obtainMessage(1);
						m.obj = gi;
						httpHdr.sendMessage(m);
					}
				} catch(Exception e){
					Logcat.e("checkBackup net error===>\n"+e.toString());
					e.printStackTrace();
				}		
			}
		};
		backupThd.start();
		return true;
	}
	
	/**common utils*****/
	private Thread postJsonThd = null;
	/**
	 * Generic form POST to any url, with an optional token, reported as what 1 with the server's
	 * code and msg. Unlike the named operations, its error paths leave obj as an empty text.
	 */
	public boolean postJson(final Handler h,final String url,
			final List<NameValuePair> params,final String token){
		if((null!=postJsonThd) && postJsonThd.isAlive()){
			Logcat.e("postJson is alive");
			return false;
		}
		postJsonThd = new Thread(){
			@Override
			public void run() {
				int code = 0;
				String msg = "";
				try {
					sleep(500);
					String result = HttpUtil.this.post(url,params,token);
					Logcat.i("postJson==>"+result);
					JSONObject json = new JSONObject(result);
					code = json.getInt("code");
					// msg is required here: getString throws on a missing field, which turns a
					// reply whose code was already read into -2.
					msg = json.getString("msg");
				} catch (JSONException e) {
					Logcat.e("postJson json error===>\n"+e.toString());
					e.printStackTrace();
					code = -2;
				}catch(Exception e){
					Logcat.e("postJson net error===>\n"+e.toString());
					e.printStackTrace();
					code = -1;
				}
				if(null!=h){
					Message m = h.obtainMessage(1);
					m.arg1 = code;
					m.obj = msg;
					h.sendMessage(m);
				}			
			}
		};
		postJsonThd.start();
		return true;
	}
	
	private Thread getJsonThd = null;
	/**
	 * Generic GET reported as what 1, with the code and the content field. It skips the initial
	 * pause and, like postJson, sends an empty obj on errors. postJson and getJson have separate
	 * thread fields, so one of each can run at the same time.
	 */
	public boolean getJson(final Handler h,final String url,final String token){
		if((null!=getJsonThd) && getJsonThd.isAlive()){
			Logcat.e("getJson is alive");
			return false;
		}
		getJsonThd = new Thread(){
			@Override
			public void run() {
				int code = 0;
				String msg = "";
				try {
					String result = HttpUtil.this.getStream(url,token);
					Logcat.i("getJson==>"+result);
					JSONObject json = new JSONObject(result);
					code = json.getInt("code");
					msg = json.getString("content");
				} catch (JSONException e) {
					Logcat.e("getJson json error===>\n"+e.toString());
					e.printStackTrace();
					code = -2;
				}catch(Exception e){
					Logcat.e("getJson net error===>\n"+e.toString());
					e.printStackTrace();
					code = -1;
				}
				if(null!=h){
					Message m = h.obtainMessage(1);
					m.arg1 = code;
					m.obj = msg;
					h.sendMessage(m);
				}			
			}
		};
		getJsonThd.start();
		return true;
	}
	
	/**http utils*****/
	private String inputStream2String(InputStream in) throws Exception{
		// collect all bytes first so multi-byte characters are not split between reads
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads until read returns -1 and copies only the n bytes filled on each pass. The whole
		// buffer is then decoded with the platform default charset.
		byte[] b = new byte[4096];
		int n = 0;
		while((n=in.read(b))!=-1){
			out.write(b,0,n);
		}
		return new String(out.toByteArray());
	}
	
	/**
	 * GET helper: sends token as the raw Authorization header when it is non-null, reads the whole
	 * body into a String and closes the stream. Exceptions propagate to the caller's catch blocks.
	 */
	private String getStream(String url,String token) throws Exception{
		Logcat.v("start get Stream: url===>"+url);
		HttpClient client = HttpUtil.this.getClient();
		HttpGet get = new HttpGet(url);
		if(null!=token){
			get.setHeader("Authorization",token);
		}
		HttpResponse response = client.execute(get);
		InputStream in = response.getEntity().getContent();
		String result = inputStream2String(in);
		in.close();
		return result;
	}
	
	/**
	 * DELETE helper; every parameter travels in the URL and no body is sent.
	 */
	private String delete(String url,String token) throws Exception{
		Logcat.v("delete: url===>"+url);
		HttpClient client = HttpUtil.this.getClient();
		HttpDelete delete = new HttpDelete(url);
		if(null!=token){
			delete.setHeader("Authorization",token);
		}
		HttpResponse response = client.execute(delete);
		InputStream in = response.getEntity().getContent();
		String result = inputStream2String(in);
		in.close();
		return result;
	}
	
	/**
	 * POST helper. params become an application/x-www-form-urlencoded body in UTF-8, and null
	 * params send no body, as in logoff.
	 */
	private String post(String url,List<NameValuePair> params,String token) throws Exception{
		Logcat.v("start post: url===>"+url);
		HttpClient client = HttpUtil.this.getClient();
		HttpPost post = new HttpPost(url);
		if(null!=token){
			post.setHeader("Authorization",token);
		}
		if(null!=params){
			HttpEntity entity = new UrlEncodedFormEntity(params,"UTF-8");
			post.setEntity(entity);
		}
		HttpResponse response = client.execute(post);
		InputStream in = response.getEntity().getContent();
		String result = inputStream2String(in);
		in.close();
		return result;
	}
	
	/**
	 * Same as post but sends PUT; the rename, password and apply-handling calls use it.
	 */
	private String put(String url,List<NameValuePair> params,String token) throws Exception{
		Logcat.v("start put: url===>"+url);
		HttpClient client = HttpUtil.this.getClient();
		HttpPut put = new HttpPut(url);
		if(null!=token){
			put.setHeader("Authorization",token);
		}
		if(null!=params){
			HttpEntity entity = new UrlEncodedFormEntity(params,"UTF-8");
			put.setEntity(entity);
		}
		HttpResponse response = client.execute(put);
		InputStream in = response.getEntity().getContent();
		String result = inputStream2String(in);
		in.close();
		return result;
	}
	
	/**
	 * Builds a new client and connection manager for every request, so no connections or cookies
	 * are shared between calls. Both timeouts are 10 s; http uses port 80 and https uses port 443
	 * with the default SSL socket factory.
	 */
	public  HttpClient getClient(){
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, TIME_OUT_CONNECTION);
		HttpConnectionParams.setSoTimeout(params, TIME_OUT_SOCKET);
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http",PlainSocketFactory.getSocketFactory(),80));
		registry.register(new Scheme("https",SSLSocketFactory.getSocketFactory(),443));
		ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params,registry);	
		return new DefaultHttpClient(manager,params);
	}
}
