/*
 * Two-label toggle with one TextView for on and one for off, of which only the label for the
 * current state is visible. A click disables the view and slides the incoming label in over 250
 * ms. isOn flips when the slide starts, and the new state goes to the callback when it ends, after
 * which the view is enabled again. initState sets the state directly, with no animation and no
 * callback.
 */
package com.velvono.newsmart.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.utils.Logcat;

public class SwitchView extends RelativeLayout
{
    public interface SwitchCallBack
    {
        void onSwitchChangeListner(boolean isOn);
    }

    /**
     * Starts on, so setState in the constructor shows the on label until initState says otherwise.
     */
    private boolean isOn = true;

    private SwitchCallBack callback = null;

    private TextView onTxt = null;
    private TextView offTxt = null;

    public SwitchView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.switch_view, this, true);

        offTxt = (TextView) findViewById(R.id.txt_off);
        onTxt = (TextView) findViewById(R.id.txt_on);

        // 获取自定义的语言文字，通过按钮显示的文字进行切换
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.myswitch);
        // Index 0 of the myswitch styleable is the off text and index 1 the on text. A missing
        // attribute yields 0, which setText cannot resolve as a string, so both must be given in
        // the layout XML.
        int offResid = ta.getResourceId(0, 0);
        int onResid = ta.getResourceId(1, 0);
        offTxt.setText(offResid);
        onTxt.setText(onResid);

        // 回收TypedArray的资源，若不写这句将继续占有这些数据
        ta.recycle();

        setState();
        setFocusable(true);
        setClickable(true);

        setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                changeState();
            }
        });
    }

    /**
     * 命令开关处于开状态或关状态
     *
     * @param isOn
     */
    public void initState(boolean isOn)
    {
        Logcat.i("SwitchView initState: " + isOn);
        this.isOn = isOn;
        setState();
    }

    /**
     * 获取开关状态
     *
     * @return true--开状态，false--关状态
     */
    public boolean getState()
    {
        Logcat.i("SwitchView getState: " + isOn);
        return isOn;
    }

    public void setOnSwitchChangeListner(SwitchCallBack callback)
    {
        this.callback = callback;
    }

    private void changeState()
    {
        Logcat.i("changeState from: " + isOn + " to: " + !isOn);
        // A disabled view does not fire click events, so a second tap during the 250 ms slide
        // cannot start another flip; onAnimationEnd enables the view again.
        this.setEnabled(false);
        // The label about to show starts 40% of the parent width to the right when turning off, or
        // 40% to the left when turning on, and slides to its resting place.
        if (isOn)
            offTxt.startAnimation(createTransAnim(0.4f, 0));
        else
            onTxt.startAnimation(createTransAnim(-0.4f, 0));
    }

    private void setState()
    {
        if (isOn)
        {
            onTxt.setVisibility(VISIBLE);
            offTxt.setVisibility(INVISIBLE);
        }
        else
        {
            onTxt.setVisibility(INVISIBLE);
            offTxt.setVisibility(VISIBLE);
        }
    }

    private Animation createTransAnim(float startx, float endx)
    {
        TranslateAnimation trans = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT,
                startx, TranslateAnimation.RELATIVE_TO_PARENT, endx,
                TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT, 0);
        trans.setDuration(250);
        trans.setAnimationListener(new Animation.AnimationListener()
        {

            @Override
            public void onAnimationStart(Animation animation)
            {
                Logcat.d("Trans onAnimationStart isOn: " + isOn);
                // isOn flips at the start of the slide, not the end. This way setState makes the
                // incoming label visible for the whole slide, and getState already returns the new
                // value during it.
                isOn = !isOn;
                setState();
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                Logcat.d("Trans onAnimationEnd isOn: " + isOn);
                if (null != callback)
                {
                    // The listener fires once per click, after the slide, with the new value;
                    // initState never calls it.
                    callback.onSwitchChangeListner(isOn);
                }
                SwitchView.this.setEnabled(true);
            }
        });
        return trans;
    }
}
