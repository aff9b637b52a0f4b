package com.minovex.learnings;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.minovex.learnings.utils.DeviceUtil;

public class ViewUtils {

    /**
     * Adds a clickable close button at the top right of parent, above the views added before it.
     * Sizes and margins are in dp.
     */
    public static ImageView addCloseView(Context context, ViewGroup parent, int widthDp, int heightDp,
                                         int topMarginDp, int rightMarginDp) {
        ImageView closeView = new ImageView(context);
        closeView.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeView.setClickable(true);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                DeviceUtil.getPxFromDP(context, widthDp), DeviceUtil.getPxFromDP(context, heightDp),
                Gravity.TOP | Gravity.END);
        params.topMargin = DeviceUtil.getPxFromDP(context, topMarginDp);
        params.rightMargin = DeviceUtil.getPxFromDP(context, rightMarginDp);
        parent.addView(closeView, params);
        return closeView;
    }
}
