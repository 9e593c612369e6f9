/*
 * An ImageView whose measured height is derived from its width using the screen's long-to-short
 * side ratio, so that the preview has the proportions of the screen.
 */
package com.server.auditor.ssh.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PreviewConnectionImageView extends ImageView {
    public PreviewConnectionImageView(Context context) {
        super(context);
    }

    public PreviewConnectionImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreviewConnectionImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The long side is divided by the short side, so the ratio is the same in portrait and
        // landscape. For example, a 1080x1920 display gives 1.777…, and a measured width of 540
        // yields a height of (int) 303.75 = 303.
        float bitmapAspectRatio = (float) (Math.max(getResources().getDisplayMetrics().heightPixels,
                getResources().getDisplayMetrics().widthPixels) /
                (float) Math.min(getResources().getDisplayMetrics().heightPixels,
                        getResources().getDisplayMetrics().widthPixels));
        int newWidth = getMeasuredWidth();
        int newHeight = (int) (newWidth / bitmapAspectRatio);
        setMeasuredDimension(newWidth, newHeight);
    }
}
