/*
 * Keeps one full-screen overlay window that shows a snapshot of a view floating where the caller
 * places it, as a drag image. getInstance builds it on first use, and the overlay is added to the
 * WindowManager at once, invisible. showItem copies a view into a bitmap and places it, updatepos
 * moves it as the caller tracks a position, and hideItem hides it and resets kind. destroyItem
 * removes the window and clears the singleton so the next getInstance builds a new one. The window
 * takes neither touch nor focus, so input reaches whatever lies beneath it.
 */
package com.velvono.newsmart.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.utils.Logcat;

import java.lang.reflect.Field;

public class ToastWindow
{
	private static ToastWindow instance = null;
	
    private WindowManager mWM = null;
    private WindowManager.LayoutParams mParams = null;
    private View layout = null;
    private ImageView itemImg = null;

    private Context context = null;
    private int screenW = 0;
    private int screenH = 0;
    private int stateH = 0;

    private float density = 0;
    private int DW = 0;
    private int DH = 0;

    private int kind = 0;

    private ToastWindow(Context c)
    {
        context = c;
        initItemView();
        instance = this;
    }

    /**
     * Once an instance exists, the context passed on later calls is ignored. The constructor
     * itself stores the new object in instance.
     */
    public static synchronized ToastWindow getInstance(Context context)
    {
    	if (instance != null) return instance;
    	Logcat.w("new ToastWindow instance");
        return new ToastWindow(context);
	}
    
    public int getScreenH() {
    	return screenH;
	}
    
    public int getKind() {
    	return kind;
	}

    /**
     * Reads the platform's internal status_bar_height dimension by reflection. If any step fails,
     * the stack trace is printed and 0 is returned, and drag images then sit that much lower.
     */
    private int getStatusBarHeight() {
        int statusBarHeight = 0;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object o = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(o).toString());
            statusBarHeight = context.getResources().getDimensionPixelSize(x);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return statusBarHeight;
    }

    private void initItemView() {
        mWM = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        layout = View.inflate(context, R.layout.layout_item_view, null);
        itemImg = layout.findViewById(R.id.item_view);

        itemImg.setAlpha(0.8f);
        layout.setVisibility(View.INVISIBLE);

        DisplayMetrics dm = new DisplayMetrics();
        mWM.getDefaultDisplay().getMetrics(dm);
        density = dm.density;
        Logcat.v("density= " + density + " screenWidth= " + dm.widthPixels + " screenHeight= " + dm.heightPixels);

        Point size = new Point();
        mWM.getDefaultDisplay().getSize(size);
        screenW = size.x;
        screenH = size.y;
        stateH = getStatusBarHeight();
        Logcat.v("point screenWidth= " + screenW + " screenHeight= " + screenH + " stateBarHeight= " + stateH);

        mParams = new WindowManager.LayoutParams();
        // Covers the whole display with FLAG_NOT_TOUCHABLE and FLAG_NOT_FOCUSABLE, so the overlay
        // never takes input. The image inside is moved with setX and setY rather than by moving
        // the window.
        mParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        mParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        mParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        mParams.format = PixelFormat.TRANSLUCENT;

        // SDK 26 and up use the application overlay type, exactly 25 uses TYPE_APPLICATION, and 24
        // and below use TYPE_TOAST.
        if (Build.VERSION.SDK_INT >= 26)
            mParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else if (Build.VERSION.SDK_INT > 24)
            mParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        else
            mParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        StringBuilder sb = new StringBuilder();
        sb.append("ToastWindow need set ")
                .append(mParams.type == WindowManager.LayoutParams.TYPE_SYSTEM_ALERT ? "TYPE_SYSTEM_ALERT" : "TYPE_TOAST")
                .append(" type=").append(mParams.type).append(" sdk=").append(Build.VERSION.SDK_INT);
        Logcat.e(sb.toString());

        mParams.x = 0;
        mParams.y = 0;

        // The window is added only here and is afterwards just updated; destroyItem is the
        // matching removal.
        mWM.addView(layout, mParams);
    }

    public void showItem(View v, int k) {
        int w = v.getWidth();
        int h = v.getHeight();
        // DW and DH are the offsets from a point to the image's top-left corner: half the view
        // size plus 2 dp, and for y also the status bar height. Example: a 200×100 view at density
        // 2 with a 48 px status bar gives DW 104 and DH 102.
        DW = w/2 + (int)(density * 2);
        DH = h/2 + (int)(density * 2) + stateH;
        kind = k;
        
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.draw(c);

        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        // Centre of the view on screen. With the example view at (40, 300) this is (140, 350),
        // which kind 2 turns into an image at (36, 248).
        int x = loc[0] + w/2;
        int y = loc[1] + h/2;

        Logcat.v("showItem==>kind=" + kind + " x=" + x + " y=" + y + " DW=" + DW + " DH=" + DH);

        // Kind 1 passes x as -1 to pin the image to the left edge, kind 2 follows both axes, and
        // other kinds keep the last position.
        switch (kind) {
            case 1:
                updatepos(-1, y);
                break;
            case 2:
                updatepos(x, y);
                break;
            default:
                break;
        }

        layout.setVisibility(View.VISIBLE);
        itemImg.setImageBitmap(b);
        mWM.updateViewLayout(layout, mParams);
    }

    public void updatepos(int x, int y) {
        y = y - DH;
        // Any negative x means the left edge, without the DW offset.
        if (x < 0) x = 0;
        else x = x - DW;
        itemImg.setX(x);
        itemImg.setY(y);
    }

    public void hideItem() {
        layout.setVisibility(View.INVISIBLE);
        mWM.updateViewLayout(layout, mParams);
		// kind 0 marks that no image is shown, which getKind then reports.
		kind = 0;
    }

    public void destroyItem() {
        try {
            mWM.removeView(layout);
        } catch (Exception ex) {
            Logcat.e("destroyItem error===>" + ex.toString());
            ex.printStackTrace();
        }
        // Cleared even when removal failed, so the next getInstance makes a new window.
        instance = null;
    }
}
