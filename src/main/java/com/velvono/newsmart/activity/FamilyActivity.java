/*
 * Shows the current family screen: its name, the member list, the first bound gateway and the
 * user's role. From here the user can rename or quit the family, invite, promote or remove
 * members, and rename, delete or reset the gateway. Requests go through HttpUtil or CnetMqtt with
 * the handler hdr, whose replies arrive as messages keyed by what. The dialog field doubles as a
 * busy flag: a new request starts only while it is null, and each reply closes and clears it.
 * Family data is read from the GateContainer singleton.
 */
package com.velvono.newsmart.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.adapter.MemberAdapter;
import com.velvono.newsmart.data.GateContainer;
import com.velvono.newsmart.data.GateItem;
import com.velvono.newsmart.data.UserItem;
import com.velvono.newsmart.utils.CnetMqtt;
import com.velvono.newsmart.utils.HttpUtil;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.utils.Util;
import com.velvono.newsmart.utils.swipemenulistview.SwipeMenu;
import com.velvono.newsmart.utils.swipemenulistview.SwipeMenuCreator;
import com.velvono.newsmart.utils.swipemenulistview.SwipeMenuItem;
import com.velvono.newsmart.utils.swipemenulistview.SwipeMenuListView;
import com.velvono.newsmart.view.EditDialog;
import com.velvono.newsmart.view.HintDialog;
import com.velvono.newsmart.view.LoadDialog;
import com.velvono.newsmart.view.LogoutDialog;
import com.velvono.newsmart.view.ResetDialog;

import java.util.List;

public class FamilyActivity extends Activity implements View.OnClickListener{
	
	private Context context;
	private GateContainer gateC = null;
	private GateItem gate = null;
	private TextView title = null;
	private TextView name = null;
	private TextView right = null;
	private SwipeMenuListView listView = null;
	private MemberAdapter adapter;
	/**
	 * Receives the replies to every request started here; arg1 holds the result code and obj the
	 * server message, where 0 means success and 50000 or 50011 opens the logout dialog.
	 */
	private Handler hdr = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A result that comes after the screen is gone shows nothing; 101 still clears the operation.
			if(isDestroyed() && msg.what != 101) return;
			switch(msg.what){		
				
			// On a successful gateway delete the gateway area is rebuilt from the container, e.g.
			// with no gateways left the bind entry comes back.
			case 26://delete gate
				if(dialog != null){
					dialog.closeDialog();
					dialog = null;
				}
				if(msg.arg1 == 0){
					HintDialog.showToast(context, R.string.delete_suc, null);
					refreshGate();
				}else if(msg.arg1 == 50000 || msg.arg1 == 50011){
					new LogoutDialog(context, (String)msg.obj);
				}else{
					// Failure text is built from code and message, e.g. arg1 = 3 and obj "busy"
					// give "code:3,msg:busy".
					String str = String.format("code:%d,msg:%s", msg.arg1, msg.obj);
					HintDialog.showHint(context, R.string.delete_fail, str);
				}
				break;
			case 27://rename gateway
				if(dialog != null){
					dialog.closeDialog();
					dialog = null;
				}
				if(msg.arg1 == 0){
					HintDialog.showToast(context, R.string.rename_suc, null);
					refreshGate();
				}else if(msg.arg1 == 50000 || msg.arg1 == 50011){
					new LogoutDialog(context, (String)msg.obj);
				}else{
					String str = String.format("code:%d,msg:%s", msg.arg1, msg.obj);
					HintDialog.showHint(context, R.string.rename_fail, str);
				}
				break;
			case 28://delete user of family
				if(dialog != null){
					dialog.closeDialog();
					dialog = null;
				}
				// On success only the member list is reloaded from the container's users; the
				// gateway area is left as it is.
				if(msg.arg1 == 0){
					HintDialog.showToast(context, R.string.delete_suc, null);
					if(adapter != null) {
						adapter.setList(gateC.getUsers());
					}
				}else if(msg.arg1 == 50000 || msg.arg1 == 50011){
					new LogoutDialog(context, (String)msg.obj);
				}else{
					String str = String.format("code:%d,msg:%s", msg.arg1, msg.obj);
					HintDialog.showHint(context, R.string.delete_fail, str);
				}
				break;
			case 29://quit family
				if(dialog != null){
					dialog.closeDialog();
					dialog = null;
				}
				// After leaving the family this screen is closed, since its data no longer
				// applies.
				if(msg.arg1 == 0){
					HintDialog.showToast(context, R.string.quit_suc, null);
					finish();
				}else if(msg.arg1 == 50000 || msg.arg1 == 50011){
					new LogoutDialog(context, (String)msg.obj);
				}else{
					String str = String.format("code:%d,msg:%s", msg.arg1, msg.obj);
					HintDialog.showHint(context, R.string.quit_fail, str);
				}
				break;
			case 34://rename family
				if(dialog != null){
					dialog.closeDialog();
					dialog = null;
				}
				if(msg.arg1 == 0){
					HintDialog.showToast(context, R.string.rename_suc, null);
					// The new name is read back from the container, not from the edit dialog, and
					// written to both the header and the name row.
					String gname = gateC.getFamilyName();
					name.setText(gname);
					title.setText(gname);
				}else if(msg.arg1 == 50000 || msg.arg1 == 50011){
					new LogoutDialog(context, (String)msg.obj);
				}else{
					String str = String.format("code:%d,msg:%s", msg.arg1, msg.obj);
					HintDialog.showHint(context, R.string.rename_fail, str);
				}
				break;
			
			case 38://transfer admin
				if(dialog != null){
					dialog.closeDialog();
					dialog = null;
				}
				if(msg.arg1 == 0){
					HintDialog.showToast(context, R.string.transfer_suc, (String)msg.obj);
					// A fresh instance of this screen is started and this one finished, so
					// onCreate runs again and refresh() rebuilds the role label and swipe menu
					// from the container's admin flag.
					Intent it = new Intent(context, FamilyActivity.class);
					startActivity(it);
					finish();
				}else if(msg.arg1 == 50000 || msg.arg1 == 50011){
					new LogoutDialog(context, (String)msg.obj);
				}else{
					String str = String.format("code:%d,msg:%s", msg.arg1, msg.obj);
					HintDialog.showHint(context, R.string.transfer_fail, str);
				}
				break;
				
			case 101://mqtt result
				// The MQTT client status is cleared and any queued 101 messages are dropped, so a
				// later duplicate cannot act a second time.
				CnetMqtt.getInstance(context).clearStatus();
				hdr.removeMessages(101);
				// A toast or hint appears only if a wait dialog was open, so a reply with no
				// pending reset is silent; a positive arg1 is used directly as a string resource
				// id.
				if(dialog != null){
					dialog.closeDialog();
					dialog = null;
					if(msg.arg1 > 0){
						HintDialog.showToast(context, msg.arg1, null);
					}else{
						HintDialog.showHint(context, R.string.link_opt_error, (String)msg.obj);
					}
				}
				break;
			}
			
		}
	};
	/**
	 * Wait dialog of the request in flight; while non-null no new request starts, and every reply
	 * case closes and nulls it.
	 */
	private LoadDialog dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logcat.e("FamilyActivity onCreate: "+this);
		setContentView(R.layout.activity_family);
		context = this;
		gateC = GateContainer.getInstance(context);
		
		// title must be looked up before initView, which writes the family name into it.
		title = (TextView)findViewById(R.id.titleText);
		View back = findViewById(R.id.backBtn);
		back.setOnClickListener(this);
		back.setVisibility(View.VISIBLE);
		initView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Logcat.v("FamilyActivity onResume");
		// Re-reads the gateway each time the screen comes back, so changes made on other screens,
		// such as binding a gateway, show up.
		refreshGate();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logcat.e("FamilyActivity onDestroy: "+this);
		// Closes any open wait dialog; replies that arrive later are ignored by the handler except
		// the 101 case.
		if(dialog != null){
			dialog.closeDialog();
			dialog = null;
		}
	}
	
	/**
	 * Sets the role label and the member list's swipe behaviour from the container's admin flag.
	 */
	private void refresh(){
		if(gateC.getIsAdmin() == true){
			right.setText(R.string.admin);
			
			// create a MenuCreator
			SwipeMenuCreator creator = new SwipeMenuCreator() {

				// The order of the items fixes the index passed to onMenuItemClick: 0 is transfer
				// admin, 1 is delete member.
				@Override
				public void create(SwipeMenu menu) {
					// create "transfer admin" item
					SwipeMenuItem transferItem = new SwipeMenuItem(
							context.getApplicationContext());
					transferItem.setBackground(new ColorDrawable(ContextCompat.getColor(context, R.color.blue)));
					transferItem.setWidth(Util.dp2px(context, 60));
					transferItem.setIcon(R.drawable.transfer);
					menu.addMenuItem(transferItem);
					// create "delete" item
					SwipeMenuItem deleteItem = new SwipeMenuItem(
							context.getApplicationContext());
					deleteItem.setBackground(new ColorDrawable(ContextCompat.getColor(context, R.color.red)));
					deleteItem.setWidth(Util.dp2px(context, 60));
					deleteItem.setIcon(R.drawable.ic_delete);
					menu.addMenuItem(deleteItem);
				}
			};
			listView.setMenuCreator(creator);
			// a plain item click only shows a hint
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					HintDialog.showToast(context, R.string.oper_hint, null);
					return;
				}
			});
		}else{
			right.setText(R.string.common);
			// Non-admins get no swipe menu and no item click handling, so transfer and delete
			// cannot be reached.
			listView.setMenuCreator(null);
			listView.setOnItemClickListener(null);
		}
	}
	
	/**
	 * Only the first gateway in the container is shown and kept in gate for the edit, delete and
	 * reset actions; an empty list sets gate to null.
	 */
	private void refreshGate(){
		List<GateItem> gates = gateC.getGates();
		if(gates.size() > 0){
			gate = gates.get(0);
		}else{
			gate = null;
		}
		Logcat.v("family refresh gate===>"+gate);
		// With no gateway the bind entry is shown in place of the gateway details.
		if(gate == null){
			findViewById(R.id.menu_gate).setVisibility(View.VISIBLE);
			findViewById(R.id.lyt_gate).setVisibility(View.GONE);
		}else{//show gate info
			findViewById(R.id.menu_gate).setVisibility(View.GONE);
			findViewById(R.id.lyt_gate).setVisibility(View.VISIBLE);
			TextView nameTxt = (TextView)findViewById(R.id.name);
			TextView idTxt = (TextView)findViewById(R.id.devId);
			nameTxt.setText(gate.getName());
			idTxt.setText(gate.getGateId());
		}
	}
	
	/**
	 * Wires the click targets, fills in the family name, builds the member list and applies the
	 * role rules through refresh().
	 */
	private void initView(){
		findViewById(R.id.lyt_name).setOnClickListener(this);
		findViewById(R.id.lyt_code).setOnClickListener(this);
		findViewById(R.id.btn_add).setOnClickListener(this);
		findViewById(R.id.btn_quit).setOnClickListener(this);
		findViewById(R.id.menu_gate).setOnClickListener(this);
		findViewById(R.id.delete).setOnClickListener(this);
		findViewById(R.id.edit).setOnClickListener(this);
		findViewById(R.id.reset).setOnClickListener(this);
		
		name = (TextView)findViewById(R.id.txt_name);
		right = (TextView)findViewById(R.id.txt_admin);
		
		String gname = gateC.getFamilyName();
		name.setText(gname);
		title.setText(gname);
		
		listView = (SwipeMenuListView)findViewById(R.id.listView);
		adapter = new MemberAdapter(context, gateC.getUsers());
		listView.setAdapter(adapter);
		refresh();
		
		listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				Logcat.v("onMenuItemClick pos="+position+" index="+index);
				// A position the adapter cannot resolve gives null and the tap is ignored.
				final UserItem item = adapter.getItem(position);
				if(item == null){
					return false;
				}
				
				switch (index) {
				case 0:
					HintDialog.showAsk(context, R.string.is_transfer, 
							item.getNickname(context), new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The busy check runs when the confirm is pressed; if transferAdmin
							// returns false no wait dialog opens and nothing else is shown.
							if(FamilyActivity.this.dialog == null){
								HttpUtil ht = HttpUtil.getInstance(context);
								if(ht.transferAdmin(hdr, gateC.getFamilyId(), 
										item.getPhone()) == true){
									FamilyActivity.this.dialog = new LoadDialog(context, R.string.transfering);
								}
							}
						}
					}, null);
					break;
				case 1:
					HintDialog.showAsk(context, R.string.is_del_member, 
							item.getNickname(context), new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Same busy check as the transfer branch; the member is identified by
							// phone.
							if(FamilyActivity.this.dialog == null){
								HttpUtil ht = HttpUtil.getInstance(context);
								if(ht.delUser(hdr, gateC.getFamilyId(), 
										item.getPhone()) == true){
									FamilyActivity.this.dialog = new LoadDialog(context, R.string.deleting);
								}
							}
						}
					}, null);
					break;
				}
				return false;
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.backBtn:
			finish();
			break;
		
		case R.id.btn_add:
			startActivity(new Intent(this, InviteActivity.class));
			break;
		
		case R.id.btn_quit:
			// Admins and ordinary members see different confirm texts, but both send the same
			// quitFamily request.
			boolean isadm = gateC.getIsAdmin();
			if(isadm == true){//is admin
				HintDialog.showAsk(context, R.string.quit_family_ask2, 
						null, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(FamilyActivity.this.dialog == null){
							HttpUtil ht = HttpUtil.getInstance(context);
							if(ht.quitFamily(hdr, gateC.getFamilyId()) == true){
								FamilyActivity.this.dialog = new LoadDialog(context, R.string.quiting);
							}
						}
					}
				}, null);
			}else{//common member
				HintDialog.showAsk(context, R.string.quit_family_ask, 
						null, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(FamilyActivity.this.dialog == null){
							HttpUtil ht = HttpUtil.getInstance(context);
							if(ht.quitFamily(hdr, gateC.getFamilyId()) == true){
								FamilyActivity.this.dialog = new LoadDialog(context, R.string.quiting);
							}
						}
					}
				}, null);
			}
			break;
		
		case R.id.lyt_name:
			final EditDialog dlg = new EditDialog(context, gateC.getFamilyName());
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener(){
				@Override
				public void onDismiss(DialogInterface dialog) {
					Logcat.v("EditDialog onDismiss");
					String gname = dlg.getName();
					// Only a non-empty name that differs from the current one is sent, e.g.
					// dismissing with the name unchanged sends nothing.
					if(gname.isEmpty() == true){return;}
					if(gname.equals(gateC.getFamilyName()) == false){
						if(FamilyActivity.this.dialog == null){
							HttpUtil ht = HttpUtil.getInstance(context);
							if(ht.renameFamily(hdr, gateC.getFamilyId(), gname) == true){
								FamilyActivity.this.dialog = new LoadDialog(context, R.string.renaming);
							}
						}
					}
				}
			});
			break;
		
		case R.id.lyt_code:
			startActivity(new Intent(this, QRCodeActivity.class));
			break;
			
		case R.id.menu_gate:
			startActivity(new Intent(this, BindGatewayActivity.class));
			break;
			
		case R.id.delete:
			// delete, edit and reset act on the gateway chosen by refreshGate and do nothing when
			// none is bound.
			if(gate == null){
				return;
			}
			HintDialog.showAsk(context, R.string.is_del_gate, 
					gate.getName(), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(FamilyActivity.this.dialog == null){
						HttpUtil ht = HttpUtil.getInstance(context);
						if(ht.delGate(hdr, gate.getGateId()) == true){
							FamilyActivity.this.dialog = new LoadDialog(context, R.string.deleting);
						}
					}
				}
			}, null);
			break;
			
		case R.id.edit:
			if(gate == null){
				return;
			}
			final EditDialog dlg2 = new EditDialog(context, gate.getName());
			dlg2.setOnDismissListener(new DialogInterface.OnDismissListener(){
				@Override
				public void onDismiss(DialogInterface dialog) {
					Logcat.v("EditDialog onDismiss");
					String gname = dlg2.getName();
					if(gname.isEmpty() == true){return;}
					// The new gateway name is compared with the gateway's current name, so an
					// unchanged name sends no request.
					if(gname.equals(gate.getName()) == false){
						if(FamilyActivity.this.dialog == null){
							HttpUtil ht = HttpUtil.getInstance(context);
							if(ht.renameGate(hdr, gate.getGateId(), gname) == true){
								FamilyActivity.this.dialog = new LoadDialog(context, R.string.renaming);
							}
						}
					}
				}
			});
			break;
			
		case R.id.reset:
			if(gate == null){
				return;
			}
			// Reset is offered to admins only; other users just get a hint.
			if(gateC.getIsAdmin() == true){
				new ResetDialog(context, new ResetDialog.CallBack(){
					@Override
					public void onSet(int which) {
						// Unlike the HTTP actions, the wait dialog opens before sending; the reset
						// kind picked in the dialog is turned into the payload by gate.factory,
						// and the reply is handled by the 101 case.
						if(FamilyActivity.this.dialog == null){//wait dialog
							FamilyActivity.this.dialog = new LoadDialog(context, R.string.resetting);
							CnetMqtt mqtt = CnetMqtt.getInstance(context);
							mqtt.sendMSG(hdr, 5, gate.getName(), 
									gate.getPub(), gate.factory(which), 10);
						}
					}
				});
			}else{
				HintDialog.showHint(context, R.string.not_admin, null);
			}
			break;
			
		default:
			break;
		}
	}
	

}
