/*
 * Keeps one background thread connected to an MQTT broker, sends gateway commands over either the
 * gateway's local server link or MQTT, and applies gateway replies to the shared gateway model.
 * The run loop builds a client, connects, subscribes to every gateway topic and the user topic,
 * then blocks in wait_sec until connectionLost or stopCnet wakes it; while alive it retries after
 * a 10 s pause. Incoming messages pass through messageArrived: user-topic messages become logout,
 * notification or plug dialogs via mqttHdr, and gateway-topic messages go to parseMsg, which
 * updates GateItem state, writes to SmartDB and pings the registered UI handler. An operation
 * started with sendMSG(Handler, ...) records the caller's handler, operation id and gateway; a
 * matching reply posts message 101 to that handler, otherwise the delayed 101 armed at send time
 * arrives as a timeout.
 */
package com.velvono.newsmart.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.velvono.newsmart.R;
import com.velvono.newsmart.activity.MsgActivity;
import com.velvono.newsmart.data.ActionItem;
import com.velvono.newsmart.data.DelayAction;
import com.velvono.newsmart.data.DevItem;
import com.velvono.newsmart.data.DeviceAction;
import com.velvono.newsmart.data.GateContainer;
import com.velvono.newsmart.data.GateItem;
import com.velvono.newsmart.data.LinkItem;
import com.velvono.newsmart.data.NotifyAction;
import com.velvono.newsmart.data.PlugItem;
import com.velvono.newsmart.data.SceneItem;
import com.velvono.newsmart.data.UserInfo;
import com.velvono.newsmart.fragment.MainFragment;
import com.velvono.newsmart.view.LogoutDialog;
import com.velvono.newsmart.view.MsgNotifyDialog;
import com.velvono.newsmart.view.SelectPlugDialog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;

public class CnetMqtt extends Thread implements MqttCallback
{
	/**
	 * Operation ids passed as the what argument of sendMSG(Handler, ...); parseMsg compares them
	 * with the stored what to decide which reply completes the pending operation.
	 */
	public final static int 	DEVICE_NAME_RESULT 	= 1;
	public final static int 	DEVICE_DELETE_RESULT= 2;
	public final static int 	SCENE_UPDATE_RESULT = 3;
	public final static int 	SCENE_DELETE_RESULT = 4;
	public final static int 	FACTORY_RESULT 		= 5;
	public final static int 	DEVICE_ADD_RESULT 	= 6;
	public final static int 	PLUG_UPDATE_RESULT 	= 7;
	public final static int 	FILE_RECOVERY_RESULT= 8;
	
	private final boolean		encryption = false;
	private String 				host = "";
	private MqttConnectOptions 	options;
	private MqttClient 			client = null;
	/**
	 * Loop flag of run; only notifyThread changes it, under this object's monitor.
	 */
	private boolean 			alive = true;
	private Context 			context = null;
	//the local server of the gateway
	private CnetServer 			local = null;
	private SmartDB 			db = null;
	
	/**
	 * Replaced by getInstance whenever the previous thread has finished.
	 */
	private static CnetMqtt instance = null;
	/**
	 * the connect manager of mqtt
	 * @param ctx - the application's context
	 */
	private CnetMqtt(Context ctx)
	{
		context = ctx;
		local = CnetServer.getInstance(context);
		db = SmartDB.getInstance(ctx);
		host = System.getProperty("smart.mqtt", "tcp://mqtt.broker.example:1883");
		// Started last, so that context, local, db and host are already set when run reads them.
		this.start();	//start thread
	}
	/**
	 * connect to the MQTT
	 * @throws Exception - any error
	 */
	private void init() throws Exception
	{
		// A fresh client with the phone id as client id is built on every connect attempt, and its
		// in-memory persistence is dropped with it.
		client = new MqttClient(host, NetUtils.getPhoneId(), new MemoryPersistence());
		client.setCallback(this);
		
		options = new MqttConnectOptions();
		// With a clean session the broker keeps no subscriptions, so run subscribes again after
		// every successful connect.
		options.setCleanSession(true);
		options.setConnectionTimeout(10);		//set timeout is 10s
		options.setKeepAliveInterval(60); 		//set heart is 60s
	}
	
	public static synchronized CnetMqtt getInstance(Context ctx)
	{
		// A null context never creates anything and may return null.
		if (ctx == null){
			return instance;
		}
		// isAlive turns false once run has exited after stopCnet, so the next call with a context
		// builds and starts a new thread.
		if (instance == null || !instance.isAlive()){
			Logcat.w("new CnetMqtt instance");
			instance = new CnetMqtt(ctx.getApplicationContext());
		}
		return instance;
	}
	
	public synchronized void stopCnet()
	{
		// Cleared first so a getInstance call during shutdown builds a new instance instead of
		// returning this stopping one.
		instance = null;
		try
		{
			client.disconnect();
		}
		catch (Exception e)
		{
			Logcat.e("CnetMqtt close client error======>\n" + e.toString());
			e.printStackTrace();
		}
		
		// Clears alive and wakes run, so the loop ends instead of reconnecting.
		this.notifyThread(false);
		local.stopCnet();
	}
	
	public boolean changeSub(boolean sub, String topic)
	{
		Logcat.v("changeSub===>client=" + client + " topic=" + topic);
		// Returns false without a live connection; run uses this result to decide whether to
		// refresh the family data.
		if (topic == null || topic.isEmpty() || client == null || !client.isConnected()){
			return false;
		}
		
		try
		{
			if (sub){
				client.subscribe(topic);
			}else{
				client.unsubscribe(topic);
			}
		}
		catch (Exception e)
		{
			Logcat.e("changeSub error==>\n" + e.toString());
			e.printStackTrace();
			return false;
		}
		
		Logcat.i("changeSub done sub=" + sub);
		return true;
	}
	
	public void changeSub(boolean sub, GateItem gate)
	{
		List<GateItem> l = new ArrayList<GateItem>();
		l.add(gate);
		changeSub(sub, l);
	}
	
	/**
	 * Any exception ends the loop, so gates after index i are left unchanged; the logged i tells
	 * where it stopped.
	 */
	public void changeSub(boolean sub, List<GateItem> gates)
	{
		Logcat.v("changeSub sub=" + sub + "===>client=" + client + " topic.size=" + gates.size());
		if (client == null || !client.isConnected()){
			return ;
		}
		
		int i = 0;
		try
		{
			if (sub){
				for (i=0; i<gates.size(); i++){
					String t = gates.get(i).getSub();
					Logcat.e("subscribe===>" + t);
					client.subscribe(t);
				}
			}else{
				for (i=0; i<gates.size(); i++){
					String t = gates.get(i).getSub();
					Logcat.e("unsubscribe===>" + t);
					client.unsubscribe(t);
				}
			}
		}
		catch (Exception e)
		{
			Logcat.e("changeSub error==>i=" + i + "\n" + e.toString());
			e.printStackTrace();
		}
		Logcat.i("changeSub done sub=" + sub);
	}
	/**
	 * refresh all gate status
	 * @return the status for the locat/net
	 */
	public boolean[] refresh(List<GateItem> gates)
	{
		// result[0] is the MQTT connection, result[1] whether the local server currently has a
		// gateway.
		boolean[] result = new boolean[2];
		result[0] = client != null && client.isConnected();
		result[1] = local.isCnet() != null;
		Logcat.e("refresh dev mqtt_connect=" + result[0] + " local_server_connect=" + result[1] + " mGates.size()=" + gates.size());
		//not connect
		if (!result[0] && !result[1]){
			return result;
		}
		//send refresh msg
		GateContainer g = GateContainer.getInstance(context);
		boolean is_admin = g.getIsAdmin();
		// need_plug is true while the container holds no plug list yet.
		boolean need_plug = g.getPlugs() == null;
		for (int i = 0; i < gates.size(); i++){
			GateItem item = gates.get(i);
			// Cleared before the requests so the replies rebuild the gate's state.
			item.clear();
			// Four requests per gate; send ignores a null message, so any of these builders
			// returning null just skips that request.
			send(item.getPub(), item.nodes());
			send(item.getPub(), item.scenes());
			send(item.getPub(), item.plugs(is_admin, need_plug));
			send(item.getPub(), item.file(is_admin));	//check backup
		}
		
		return result;
	}
	
	/**
	 * Same four requests for one gate, with no connection check and no clear.
	 */
	public void refresh(GateItem new_gate)
	{
		Logcat.e("refresh new gate=" + new_gate);
		send(new_gate.getPub(), new_gate.nodes());
		send(new_gate.getPub(), new_gate.scenes());
		GateContainer g = GateContainer.getInstance(context);
		boolean is_admin = g.getIsAdmin();
		boolean need_plug = g.getPlugs() == null;
		send(new_gate.getPub(), new_gate.plugs(is_admin, need_plug));
		send(new_gate.getPub(), new_gate.file(is_admin));	//check backup
	}
	/****************************************************************************************/
	private byte[] operaLock = new byte[0];
	/**
	 * UI handler guarded by lock; parseMsg posts what 0 when devices change and what 100 when
	 * scenes change, each 500 ms later.
	 */
	private Handler hdr = null;
	private Handler operaHdr = null;
	private int what = 0;
	private String operamac = "";
	
	/**
	 * Drops the pending operation so later replies no longer notify its handler.
	 */
	public void clearStatus() 
	{
		synchronized (operaLock){
			what = 0;
			operaHdr = null;
			operamac = "";
		}
	}
	/**
	 * When the device has been added in the gateway, you need Set what, in order to receive the device_new
	 * @param cur 	 The handler which receives the operation result
	 * @param what 	 The operation id
	 * @param mac  	 The gateway mac
	 * @param topic  Them message topic which is send to
	 * @param msg 	 The json message to send
	 * @param sec 	 The timeout in seconds
	 */
	public void sendMSG(Handler cur, int what, String mac, String topic, String msg, int sec) 
	{
		Logcat.v("send operation MSG to gateway: " + mac);
		
		synchronized(operaLock){
			operaHdr = cur;
			this.what = what;
			// The operation is matched on the second topic segment, e.g. topic "x/0A1B/y" gives
			// "0A1B", while the timeout message carries the mac argument.
			operamac = topic.split("/")[1];
			
			// Removing message 101 first keeps an earlier operation's timeout from firing against
			// this one; the timeout carries arg1 0 and obj mac, e.g. sec 10 posts it after 10000
			// ms.
			operaHdr.removeMessages(101);	// a previous operation's pending timeout
			Message m = operaHdr.obtainMessage(101, mac);
			operaHdr.sendMessageDelayed(m, sec * 1000);
		}
		
		// Sent only after the timeout is armed, on its own thread.
		sendMSG(topic, msg);
	}
	public void sendMSG(final String topic, final String msg)
	{
		// A new thread per message keeps the caller, possibly the UI thread, from blocking on
		// network I/O.
		new Thread(){
			@Override
			public void run() {
				send(topic, msg);
			}
		}.start();
	}
	
	private void send(String topic, String msg)
	{
		if (msg == null){
			return ;
		}
		
		// Encoded with the platform default charset.
		byte[] bytes = msg.getBytes();
		Logcat.w("sendMSG--the topic: " + topic + " msg.size=" + bytes.length);
		if (topic == null || topic.isEmpty()){
			Logcat.e("send fail! error topic");
			return ;
		}
		// Mac of the gateway reachable through the local server, or null when none is.
		String mac = local.isCnet();
		//LAN
		Logcat.e("local mac==" + mac);
		// A gateway reached over LAN gets the message locally; if local.sendMSG fails the code
		// falls through to MQTT.
		if (topic.split("/")[1].equalsIgnoreCase(mac)){
			Logcat.w("sendMSG by local server==>msg: " + msg);
			if (local.sendMSG(bytes)){
				return ;
			}
		}
		//WAN - MQTT
		Logcat.w("sendMSG by mqtt==>msg: " + msg);
		if (client == null || !client.isConnected()){
			Logcat.e("send fail! not connect mqtt");
			return ;
		}
		
		try
		{
			// Published with MqttMessage's default QoS and retain settings.
			client.publish(topic, new MqttMessage(bytes));
		}
		catch (Exception e)
		{
			Logcat.e("publish error==>\n" + e.toString());
			e.printStackTrace();
		}
	}
	/**
	 * lock guards hdr and topic_id_list.
	 */
	private byte[] lock = new byte[0];
	/**
	 * Macs whose stored scenes have already been wiped by the first scene_info seen by this
	 * instance.
	 */
	private List<String> topic_id_list = new ArrayList<String>();
	/**
	 * parse the json string, update item with gate
	 * @param mac - the gateway's mac
	 * @param info - the json string
	 */
    public void parseMsg(String mac, String info)
	{
		// Serializes parsing between the MQTT callback thread and other callers.
		synchronized(this){
			Logcat.v("parseMsg ---mac:" + mac + " msg: " + info);
			//get the gate
			GateContainer gc = GateContainer.getInstance(context);
			GateItem gate = gc.getGate(mac);
			Logcat.e("get gate=" + gate);
			// Messages from a gateway the container does not know are dropped.
			if (gate != null){
				try {
					JSONObject jobj = new JSONObject(info);
					// Only the first matching key in this chain is handled per message.
					if(jobj.has("device_list")){
						JSONArray devs = jobj.getJSONArray("device_list");
						List<DevItem> mDevs = new ArrayList<DevItem>();
						for(int i = 0; i < devs.length(); i++){
							try
							{
								// A bad entry is logged and skipped; the other devices are still
								// kept.
								mDevs.add(new DevItem(devs.getJSONObject(i), gate.getGateId(), gate.getPub()));
							}
							catch (Exception e)
							{
								Logcat.e("new dev error====>" + mac + "\n" + e.toString());
								e.printStackTrace();
							}
						}
						// Replaces the whole device list and stores the raw message for this
						// gateway.
						gate.setmDevs(mDevs);
						db.insertDev(mac, info);	//save db
						synchronized(lock){
							if(hdr != null){
								hdr.sendEmptyMessageDelayed(0, 500);
							}
						}
					}else if(jobj.has("device_status")){
						JSONObject dev_stat = jobj.getJSONObject("device_status");
						String id = dev_stat.getString("device_id");
						int point = dev_stat.getInt("endpoint");
						int state = dev_stat.getInt("state");
						Logcat.e("get node status==>device_id=" + id + " endpoint=" + point + " state=" + state);
						// The UI is pinged only when updateState reports a change.
						if(gate.updateState(id, point, state)){
							synchronized(lock){
								if(hdr != null){
									hdr.sendEmptyMessageDelayed(0, 500);
								}
							}
						}
					}else if(jobj.has("device_name_result")){
						JSONObject handle_result = jobj.getJSONObject("device_name_result");
						String id = handle_result.getString("device_id");
						String name = handle_result.getString("name");
						// After a successful rename the device list is requested again so the
						// gateway's list is re-sent.
						boolean result = gate.renameDev(id, name);
						if(result){
							send(gate.getPub(), gate.nodes());
							synchronized(lock){
								if(hdr != null){
									hdr.sendEmptyMessageDelayed(0, 500);
								}
							}
							synchronized(operaLock){
								Logcat.v("device_name_result ---operamac: " + operamac + " what=" + what);
								// The pending operation completes only if both the gateway and the
								// operation id match.
								if (operamac.equalsIgnoreCase(mac) && operaHdr != null && what == DEVICE_NAME_RESULT){
									operaHdr.removeMessages(101);
									Message m = operaHdr.obtainMessage(101);
									m.arg1 = R.string.rename_suc;
									operaHdr.sendMessage(m);
								}
							}
						}
					}else if(jobj.has("device_new")){
						JSONObject device_new = jobj.getJSONObject("device_new");
						try
						{
							DevItem mDev = new DevItem(device_new, gate.getGateId(), gate.getPub());
							gate.addDev(mDev);
							send(gate.getPub(), gate.nodes());
							synchronized(lock){
								if(hdr != null){
									hdr.sendEmptyMessageDelayed(0, 500);
								}
							}
							synchronized(operaLock){
								Logcat.v("device_new ---operamac: " + operamac + " what=" + what);
								if (operamac.equalsIgnoreCase(mac) && operaHdr != null && what == DEVICE_ADD_RESULT){
									operaHdr.removeMessages(101);
									Message m = operaHdr.obtainMessage(101);
									m.arg1 = R.string.search_suc;
									// The new device is handed to the waiting handler with the
									// success text.
									m.obj = mDev;
									operaHdr.sendMessage(m);
								}
							}
						}
						catch (Exception e)
						{
							Logcat.e("new dev error====>" + mac + "\n" + e.toString());
							e.printStackTrace();
						}
						
						
					}else if(jobj.has("device_delete_result")){
						JSONObject result = jobj.getJSONObject("device_delete_result");
						boolean res = gate.delDev(result.getString("device_id"));
						if(res){
							send(gate.getPub(), gate.nodes());
							synchronized(lock){
								if(hdr != null){
									hdr.sendEmptyMessageDelayed(0, 500);
								}
							}
							synchronized(operaLock){
								Logcat.v("device_delete_result ---operamac: " + operamac + " what=" + what);
								if (operamac.equalsIgnoreCase(mac) && operaHdr != null && what == DEVICE_DELETE_RESULT){
									operaHdr.removeMessages(101);
									Message m = operaHdr.obtainMessage(101);
									m.arg1 = R.string.delete_suc;
									operaHdr.sendMessage(m);
								}
							}
						}
					}else if(jobj.has("factory_result")){
						// No model change here; the reply only completes a pending reset.
						synchronized(operaLock){
							Logcat.v("factory_result ---operamac: " + operamac + " what=" + what);
							if (operamac.equalsIgnoreCase(mac) && operaHdr != null && what == FACTORY_RESULT){
								operaHdr.removeMessages(101);
								Message m = operaHdr.obtainMessage(101);
								m.arg1 = R.string.reset_success;
								operaHdr.sendMessage(m);
							}
						}
					}else if(jobj.has("scene_info")){//回推 scene 没有 result
						// The first scene_info per gateway in this instance deletes that gateway's
						// stored scenes, so the database is rebuilt from the pushed scenes; later
						// ones only insert.
						synchronized(lock){
							if(topic_id_list != null){
								if(!topic_id_list.contains(mac)){
									topic_id_list.add(mac);
									MainFragment.deleteSceneFromDb(mac);
								}
							}
						}
						JSONObject scene_info = jobj.getJSONObject("scene_info");
						parseScene(gate, scene_info);
						// Re-serialized and re-parsed only to read scene_id as a string for the
						// database key.
						String info2 = jobj.getJSONObject("scene_info").toString();
						JSONObject js2 = new JSONObject(info2);
						db.insertScene(mac, js2.getString("scene_id"), info2);	//save db	
						synchronized(lock){
							if(hdr != null){
								hdr.sendEmptyMessageDelayed(100, 500);
							}
						}
					}else if(jobj.has("scene_update_result")){
						// Handled like scene_info but with no database wipe, and it completes a
						// pending save.
						JSONObject scene_info = jobj.getJSONObject("scene_update_result");
						parseScene(gate, scene_info);
						String info2 = jobj.getJSONObject("scene_update_result").toString();
						JSONObject js2 = new JSONObject(info2);
						db.insertScene(mac, js2.getString("scene_id"), info2);	//save db	
						synchronized(lock){
							if(hdr != null){
								hdr.sendEmptyMessageDelayed(100, 500);
							}
						}
						synchronized(operaLock){
							Logcat.v("scene_update_result ---operamac: " + operamac + " what=" + what);
							if (operamac.equalsIgnoreCase(mac) && operaHdr != null && what == SCENE_UPDATE_RESULT){
								operaHdr.removeMessages(101);
								Message m = operaHdr.obtainMessage(101);
								m.arg1 = R.string.save_suc;
								operaHdr.sendMessage(m);
							}
						}
					}else if(jobj.has("scene_delete_result")){
						JSONObject result = jobj.getJSONObject("scene_delete_result");
						// scene_id is read as an int for the model and as a string for the
						// database.
						boolean res = gate.delScene(result.getInt("scene_id"));
						if(res){
							String info2 = jobj.getJSONObject("scene_delete_result").toString();
							JSONObject js2 = new JSONObject(info2);
							db.deleteScene(mac, js2.getString("scene_id"));	//delete db	
							synchronized(lock){
								if(hdr != null){
									hdr.sendEmptyMessageDelayed(100, 500);
								}
							}
							synchronized(operaLock){
								Logcat.v("scene_delete_result ---operamac: " + operamac + " what=" + what);
								if (operamac.equalsIgnoreCase(mac) && operaHdr != null && what == SCENE_DELETE_RESULT){
									operaHdr.removeMessages(101);
									Message m = operaHdr.obtainMessage(101);
									m.arg1 = R.string.delete_suc;
									operaHdr.sendMessage(m);
								}
							}
						}
					}else if(jobj.has("swinforeport") && gc.getIsAdmin() && gate.getPlugs() == null){
						// Matched entries are removed from this list, so each name matches once;
						// e.g. reported "A" 1 with list "A" 2 adds A to mPlugs, while equal
						// versions add nothing.
						List<PlugItem> fwPlugs = gc.getPlugs();
						if(fwPlugs == null){
							// Leaves parseMsg entirely, setting no plugs for the gate.
							return ;
						}
						JSONArray plugs = jobj.getJSONArray("swinforeport");
						List<PlugItem> mPlugs = new ArrayList<PlugItem>();
						for(int i = 0; i < plugs.length(); i++){
							try
							{
								JSONObject plug = plugs.getJSONObject(i);
								String name = plug.getString("name");
								String ver = plug.getString("version");
								Logcat.e("checkPlug: " + name + "==>version: " + ver);
								for(int p = 0; p < fwPlugs.size(); p++)
								{
									PlugItem fw = fwPlugs.get(p);
									if (name.equals(fw.getName()))
									{
										String new_ver = fw.getVer();
										Logcat.i("findPlug===>new_ver: " + new_ver);
										fwPlugs.remove(p);
										if(!ver.equals(new_ver))
											mPlugs.add(fw);
										break;
									}
								}
							}
							catch (Exception e)
							{
								Logcat.e("parse plug error====>" + mac + "\n" + e.toString());
								e.printStackTrace();
							}
							
						}
						// Set even when empty, which also stops later reports from being applied
						// to this gate.
						gate.setPlugs(mPlugs);
						if(mPlugs.size() > 0){
							// The selection dialog is shown from mqttHdr's thread, not the MQTT
							// callback thread.
							Message m = mqttHdr.obtainMessage(1);
							m.obj = gate;
							mqttHdr.sendMessage(m);
						}
					}else if(jobj.has("gateway_backup_result") && GateContainer.getInstance(context).getIsAdmin() && gate.getFile() == null){
						JSONObject file_result = jobj.getJSONObject("gateway_backup_result");
						// A newer version accepted by setFile triggers a backup check over HTTP.
						if(gate.setFile(file_result.getString("version")))
							HttpUtil.getInstance(context).checkBackup(gate);
					}else if(jobj.has("cmd_result")){

                        // Completes a plug update or a recovery by matching org_cmd with the
                        // pending id; arg1 1 marks a reply, arg2 holds the value and obj the
                        // description.
                        JSONObject cmd_result = jobj.getJSONObject("cmd_result");
						synchronized(operaLock){
							Logcat.v("cmd_result ---operamac: " + operamac + " what=" + what);
							if (operamac.equalsIgnoreCase(mac) && operaHdr != null){
								String org_cmd = cmd_result.getString("org_cmd");
								if((org_cmd.equals("route_control_update") && what == PLUG_UPDATE_RESULT)
										|| (org_cmd.equals("gateway_recovery") && what == FILE_RECOVERY_RESULT)){
									operaHdr.removeMessages(101);
									Message m = operaHdr.obtainMessage(101);
									m.arg1 = 1;
									m.arg2 = cmd_result.getInt("value");
									m.obj = cmd_result.getString("description");
									operaHdr.sendMessage(m);
								}
							}
						}
					}
				} catch (Exception e) {
					Logcat.e("parseMsg json error====>\n" + e.toString());
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * parse the scene string, update item with gate
	 * @param gate - the gate item
	 * @param s_info - the json string
	 * @throws Exception 
	 */
	public void parseScene(GateItem gate, JSONObject s_info) throws Exception
	{
		// Missing required keys throw; parseMsg then catches and skips the database write.
		int id = s_info.getInt("scene_id");
		int type = s_info.getInt("scene_type");
		String name = s_info.getString("scene_name");

		SceneItem s = new SceneItem(id, type, name, gate.getGateId(), gate.getPub());
		
		if(s_info.has("scene_enable")){
			// Only the value 1 means true.
			s.setEnable(s_info.getInt("scene_enable") == 1);
		}
		
		if(s_info.has("scene_show")){
			s.setShow(s_info.getInt("scene_show") == 1);
		}
		
		if(s_info.has("time")){
			JSONObject time = s_info.getJSONObject("time");
			s.setTime(time.getString("start_time"), time.getString("end_time"));
		}

		List<LinkItem> links = new ArrayList<LinkItem>();
		// Only kind 1 conditions become links; other kinds are skipped.
		JSONArray con_array = s_info.getJSONArray("condition");
		for (int i = 0; i < con_array.length(); i++){
			JSONObject con = con_array.getJSONObject(i);
			if (con.getInt("kind") == 1){//关联条件
				LinkItem l = new LinkItem(con.getString("device_id"),
						con.getInt("endpoint"), con.getInt("state"));
				links.add(l);
			}
		}
		s.setLinks(links);
		
		List<ActionItem> actions = new ArrayList<ActionItem>();
		JSONArray act_ays = s_info.getJSONArray("result");
		for (int i = 0; i < act_ays.length(); i++)
		{
			ActionItem a = null;
			JSONObject act = act_ays.getJSONObject(i);
			// Kinds 0, 1 and 2 become delay, device and notify actions; any other kind is dropped.
			switch (act.getInt("kind"))
			{
			case 0:	//延迟
				a = new DelayAction(act.getInt("delay_time"));
				break;
			case 1:	//控制设备
				a = new DeviceAction(act.getString("device_id"), act.getInt("endpoint"), act.getInt("action"));
				break;
			case 2:	//信息提示
				a = new NotifyAction(act.getString("msg"));
				break;
			}
			if (a != null){
				actions.add(a);
			}
		}
		s.setActions(actions);
		
		gate.addScene(s);
	}
	/****************************************************************************************/
	@Override
	public void connectionLost(Throwable cause) 
	{
		Logcat.e("connectionLost----------");
		// Wakes run with alive still true, so it pauses 10 s and reconnects.
		this.notifyThread(true);
	}
	@Override
	public void deliveryComplete(IMqttDeliveryToken token) 
	{
		Logcat.d("deliveryComplete---------" + token.isComplete());
	}
	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception 
	{
		String info = message.toString();
		Logcat.d("messageArrived---topicName=" + topic + "--recv msg===>" + info);
		
		// Anything not on the user's own topic is treated as a gateway message.
		if (UserInfo.getInstance(context).getTopic().equals(topic)){//user
			try {
				JSONObject jobj = new JSONObject(info);
				int code = jobj.getInt("code");
				// Codes 50000 and 50011 show a logout dialog with the server's text; code 1 passes
				// the "message" value on as a notification id.
				if(code == 50000 || code == 50011)//被顶掉
				{
					Message m = mqttHdr.obtainMessage(0);
					m.obj = jobj.getString("msg");
					mqttHdr.sendMessage(m);
				}else if(code == 1)
				{
					Message m = mqttHdr.obtainMessage(2);
					m.arg1 = jobj.getInt("message");
					mqttHdr.sendMessage(m);
				}
			}
			catch (Exception e) {
				Logcat.e("messageArrived json error===>\n" + e.toString());
				e.printStackTrace();
			}
		}else{	//gate
			// The gateway mac is the topic's second segment.
			parseMsg(topic.split("/")[1], info);
		}
	}
	
	/**
	 * The no-argument Handler binds to the looper of the thread that creates this instance, so
	 * getInstance must first run on a thread with a looper.
	 */
	private Handler mqttHdr = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:	//select plugs
				new SelectPlugDialog(context, (GateItem)msg.obj);
				break;
			case 0:	//logout
				new LogoutDialog(context, (String)msg.obj);
				break;
			case 2:	//message notify
				// A notification and dialog appear only when setMessage returns true; the fixed id
				// makes each notification replace the previous one.
				if(GateContainer.getInstance(context).setMessage(msg.arg1)){
					PendingIntent pd = PendingIntent.getActivity(context, 0, new Intent(context, MsgActivity.class), 0);
					NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
					Notification notification = new Notification.Builder(context)
					.setContentTitle(context.getString(R.string.app_name))
					.setContentText(context.getString(R.string.has_msg_notify))
					.setContentIntent(pd)
					.setWhen(System.currentTimeMillis())
					.setSmallIcon(R.drawable.app_icon)
					.build();
					// Removed when tapped, and played with the default sound.
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					notification.defaults |= Notification.DEFAULT_SOUND;
					mNotificationManager.notify(123456, notification);
					
					new MsgNotifyDialog(context);
				}
				break;
			}
		}
	};
	/**
	 * set hdr
	 * @param h - the target handler
	 */
	public void setHdr(Handler h){
		// Replaces any earlier handler; only one UI handler receives refresh pings.
		synchronized(lock){
			hdr = h;
		}
	}
	/**
	 * cancel hdr
	 * @param h - the target handler
	 */
	public void cancelHdr(Handler h){
		synchronized(lock){
			// Clears only when h is still current, so a late cancel from an old screen leaves a
			// newer handler registered.
			if (hdr == h){
				hdr = null;
			}
		}
	}
	
	@Override
	public void run()
	{
		GateContainer gc = GateContainer.getInstance(context);
		while (alive){
			try{
				init();
				Logcat.v("start connect mqtt...uri==>" + host);
				client.connect(options);
				Logcat.i("connect mqtt success. start receive");
				
				//重新sub
				changeSub(true, gc.getGates());
				//sub the user topic
				if(changeSub(true, UserInfo.getInstance(context).getTopic())){	
					// The family is fetched only when the user topic was subscribed and auto
					// refresh is off.
					if(!MConfig.auto_refresh){	//updata family	
						HttpUtil.getInstance(context).getFamily();
					}
				}
				// Blocks while connected until connectionLost or stopCnet calls notifyThread.
				wait_sec(0);
			}
			catch (Exception e)
			{
				Logcat.e("connect mqtt error===>\n" + e.toString());
				e.printStackTrace();
			}

			// Pause before the next attempt; it returns at once once alive is false.
			wait_sec(10000);
		}
		Logcat.v("quit connect mqtt");
	}
	
	private synchronized void wait_sec(int sec) 
	{
		if(alive)
		{
			try 
			{
				if(sec > 0){
					// Object.wait takes milliseconds, so the 10000 passed by run is 10 s.
					wait(sec);
				}else if(client.isConnected()){
					wait();
				}
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	private synchronized void notifyThread(boolean b) 
	{
		// Once alive is false it stays false, so later calls do nothing.
		if(alive){
			alive = b;
			notifyAll();
		}
	}
}
