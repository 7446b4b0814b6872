/*
 * A dialog for choosing between resetting and switching to a channel from 11 to 26. The
 * constructor shows it at once, which builds the layout in onCreate. Checking the switch option
 * reveals a wheel of two-digit channel numbers. Confirm opens a second confirmation through
 * HintDialog. Accepting it passes the channel to the callback, with 0 meaning reset, and then
 * cancels this dialog.
 */
package com.velvono.newsmart.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.velvono.newsmart.R;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.utils.wheelview.adapter.ArrayWheelAdapter;
import com.velvono.newsmart.utils.wheelview.widget.WheelView;

import java.util.ArrayList;

public class ResetDialog extends Dialog implements android.view.View.OnClickListener{
	
	/**
	 * Inclusive bounds: wheel position 0 maps to channel 11 and position 15 to 26, so the wheel
	 * has 16 entries.
	 */
	public static final int 	ChannelMin = 11;
	public static final int 	ChannelMax = 26;
	
	private Context context = null;
	
	private WheelView wheel = null;
	private RadioButton switchRb = null;
	
	private CallBack cb = null;
	
	public interface CallBack {
		public void onSet(int channel);
	}
		
	
	/**
	 * context and cb are assigned before showDialog because show() runs onCreate, which reads
	 * context.
	 */
	public ResetDialog(Context context, CallBack cb) {
		super(context, R.style.DialogStyle);
		this.context = context;
		this.cb = cb;
		
		showDialog();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_reset);
		RadioButton resetRb = (RadioButton)findViewById(R.id.rb_reset);
		String resetHint = String.format("<br/><font color=\"#999999\"><small>%s</small></font>",
				context.getString(R.string.reset_hint));
		resetRb.setText(Html.fromHtml(context.getString(R.string.reset) + resetHint));
		
		switchRb = (RadioButton)findViewById(R.id.rb_switch);
		String switchHint = String.format("<br/><font color=\"#999999\"><small>%s</small></font>",
				context.getString(R.string.switch_hint));
		switchRb.setText(Html.fromHtml(context.getString(R.string.switch_channel) + switchHint));

		// INVISIBLE rather than GONE keeps the channel area's space, so the layout does not jump
		// when the option toggles.
		switchRb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				Logcat.v("switchRb onCheckedChanged==>" + checked);
				View channelLyt = findViewById(R.id.lyt_channel);
				channelLyt.setVisibility(checked? View.VISIBLE : View.INVISIBLE);
				
			}
		});
		
		
		WheelView.WheelViewStyle style = new WheelView.WheelViewStyle();
		style.selectedTextColor = context.getResources().getColor(R.color.green_light);// 滚轮选中的item的颜色
		style.textColor = 0xff888888;// 滚轮item的颜色
		style.selectedTextSize = 20;// 滚轮选中的item的字体大小
		
		wheel = (WheelView)findViewById(R.id.channel);
		wheel.setWheelAdapter(new ArrayWheelAdapter<String>(context)); // 文本数据源
		wheel.setSkin(WheelView.Skin.Holo); // Holo皮肤
		wheel.setWheelData(createNum()); // 数据集合
		wheel.setStyle(style); // 修改样式
		
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_confirm).setOnClickListener(this);

	}
	
	/**
	 * Builds "11" through "26" in order, so a wheel index plus ChannelMin gives the channel.
	 */
	private ArrayList<String> createNum(){
		ArrayList<String> items = new ArrayList<String>();
		for (int i = ChannelMin; i <= ChannelMax; i++) {
			items.add(String.format("%02d", i));
		}
		return items;
	}
	
	private void showDialog(){
		if (!isShowing()){
			show();
		}
	}
	
	private void closeDialog(){
		if (isShowing()){
			cancel();
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			closeDialog();
			break;
		case R.id.btn_confirm:
			// Stays 0 when reset is chosen; 0 falls outside ChannelMin..ChannelMax, so the hint
			// below picks the reset text.
			int channel = 0;
			if (switchRb.isChecked()){
				// Converts the wheel index to a channel, e.g. position 3 gives 3 + 11 = 14.
				channel = wheel.getCurrentPosition() + ChannelMin;
			}
			
			Logcat.v("get channel: " + channel);
			
			String hint = (channel < ChannelMin || channel > ChannelMax) ? context.getString(R.string.reset_selected) :
				String.format(context.getString(R.string.switch_selected), channel);
			// A final copy lets the anonymous listener read the chosen channel.
			final int ch = channel;
			HintDialog.showAsk(context, R.string.confirm_again, hint,
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (cb != null){
								cb.onSet(ch);
							}
							// Runs after the callback; closeDialog cancels only while the dialog
							// is still showing.
							closeDialog();
							
						}
					}, null);
			
			break;
		default:
			break;
		}
		
	}

}
