// Stand-in for the camera vendor SDK (com.macrovideo.sdk): the preset-set button of the preset list, a plain ImageView here.
package com.macrovideo.sdk.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundCornerImageView extends ImageView {
    public RoundCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
