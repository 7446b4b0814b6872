/*
 * Abstract binding for the fragment_remote layout, holding the fifteen views that have ids and the
 * three bindable variables cap, tip and click. The static inflate and bind methods go through
 * DataBindingUtil and the mapper in DataBinderMapperImpl, which yields RemoteBindingImpl for a
 * root tagged layout/fragment_remote_0. That subclass fills the view fields through the protected
 * constructor and implements the setters.
 */
package com.velvono.newsmart;

import android.databinding.Bindable;
import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Subclasses must supply setCap, setTip and setClick; the getters only return the protected fields
 * that those setters write.
 */
public abstract class RemoteBinding extends android.databinding.ViewDataBinding {

    // views
    @NonNull
    public final ImageButton btnBack;
    @NonNull
    public final ImageButton btnDown;
    @NonNull
    public final ImageButton btnHome;
    @NonNull
    public final ImageButton btnKey;
    @NonNull
    public final ImageButton btnLeft;
    @NonNull
    public final ImageButton btnMenu;
    @NonNull
    public final ImageButton btnMute;
    @NonNull
    public final ImageButton btnOk;
    @NonNull
    public final ImageButton btnRight;
    @NonNull
    public final ImageButton btnShut;
    @NonNull
    public final ImageButton btnUp;
    @NonNull
    public final ImageButton btnVolDown;
    @NonNull
    public final ImageButton btnVolUp;
    @NonNull
    public final LinearLayout keyboardViewPlace1;
    /**
     * Filled from slot 1 of the bindings array built in RemoteBindingImpl.
     */
    @NonNull
    public final TextView tvWifi;

    // variables
    @Bindable
    protected boolean mCap;
    /**
     * mCap and mTip start false and mClick starts null until a setter or setVariable runs.
     */
    @Bindable
    protected boolean mTip;
    @Bindable
    protected View.OnClickListener mClick;

    // methods
    protected RemoteBinding(android.databinding.DataBindingComponent bindingComponent, View root,
                            int localFieldCount, ImageButton btnBack, ImageButton btnDown,
                            ImageButton btnHome, ImageButton btnKey, ImageButton btnLeft,
                            ImageButton btnMenu, ImageButton btnMute, ImageButton btnOk,
                            ImageButton btnRight, ImageButton btnShut, ImageButton btnUp,
                            ImageButton btnVolDown, ImageButton btnVolUp,
                            LinearLayout keyboardViewPlace1, TextView tvWifi) {
        // localFieldCount tells the base class how many observable fields to track;
        // RemoteBindingImpl passes 0.
        super(bindingComponent, root, localFieldCount);
        this.btnBack = btnBack;
        this.btnDown = btnDown;
        this.btnHome = btnHome;
        this.btnKey = btnKey;
        this.btnLeft = btnLeft;
        this.btnMenu = btnMenu;
        this.btnMute = btnMute;
        this.btnOk = btnOk;
        this.btnRight = btnRight;
        this.btnShut = btnShut;
        this.btnUp = btnUp;
        this.btnVolDown = btnVolDown;
        this.btnVolUp = btnVolUp;
        this.keyboardViewPlace1 = keyboardViewPlace1;
        this.tvWifi = tvWifi;
    }
    /**
     * setVariable in RemoteBindingImpl routes BR.cap to this setter, so the two ways of setting
     * the value agree.
     */
    public abstract void setCap(boolean Cap);
    public boolean getCap() {
        return mCap;
    }

    public abstract void setTip(boolean Tip);
    public boolean getTip() {
        return mTip;
    }

    public abstract void setClick(@Nullable View.OnClickListener Click);
    @Nullable
    public View.OnClickListener getClick() {
        return mClick;
    }

    /**
     * Inflates fragment_remote under root with the default component; attachToRoot has its usual
     * LayoutInflater meaning.
     */
    @NonNull
    public static RemoteBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
                                              boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static RemoteBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
                                              boolean attachToRoot, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // The layout id is fixed, so these factories can only produce bindings for
        // fragment_remote.
        return android.databinding.DataBindingUtil.<RemoteBinding>inflate(inflater, com.velvono.newsmart.R.layout.fragment_remote, root, attachToRoot, bindingComponent);
    }
    /**
     * With no parent, the layout is inflated detached, as if root were null and attachToRoot
     * false.
     */
    @NonNull
    public static RemoteBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static RemoteBinding inflate(@NonNull LayoutInflater inflater,
                                              @Nullable android.databinding.DataBindingComponent bindingComponent) {
        return android.databinding.DataBindingUtil.<RemoteBinding>inflate(inflater, com.velvono.newsmart.R.layout.fragment_remote, null, false, bindingComponent);
    }
    /**
     * Binds a view that was already inflated from fragment_remote.
     */
    public static RemoteBinding bind(@NonNull View view) {
        return bind(view, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static RemoteBinding bind(@NonNull View view,
                                           @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // The cast holds because the mapper returns RemoteBindingImpl for this layout; a root with
        // a different or missing tag makes the mapper throw instead.
        return (RemoteBinding)bind(bindingComponent, view, com.velvono.newsmart.R.layout.fragment_remote);
    }
}
