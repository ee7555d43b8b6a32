/*
 * Builds a small loading dialog entirely in code. The constructor picks a translucent, title-less
 * theme, hands the view built by initView to setContentView, then turns off dismissal by outside
 * touches. initView both creates the content, a container holding a TTMGifView that fills it, and
 * sizes and centres the dialog window to match that content.
 */
package com.tapsdk.moment.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.tapsdk.moment.Utils;
import com.tds.common.utils.UIUtils;

/**
 * A 24dp centred dialog showing the looping loading animation; touches outside do not dismiss it.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);

        setContentView(initView());
        setCanceledOnTouchOutside(false);
    }

    private View initView(){
        LinearLayout container = new LinearLayout(getContext());
        // The 24dp size here must match the window width and height set below; changing one
        // without the other leaves the window and content different sizes.
        container.setLayoutParams(new ViewGroup.LayoutParams(UIUtils.dp2px(getContext(), 24),UIUtils.dp2px(getContext(), 24)));

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        TTMGifView gifView = new TTMGifView(getContext());
        gifView.setMovieResource(Utils.getDrawable(getContext(), "ttos_moment_loading"));
        container.addView(gifView, layoutParams);

        // initView runs as the argument of setContentView, so requestWindowFeature here comes
        // before content is set, as Android requires.
        Window window = getWindow();

        if(window != null){
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            // Copying the current attributes keeps every other window setting; only width, height
            // and gravity are overridden.
            lp.copyFrom(getWindow().getAttributes());
            lp.width = UIUtils.dp2px(getContext(), 24);
            lp.height = UIUtils.dp2px(getContext(), 24);
            lp.gravity = Gravity.CENTER;
            // A transparent window background leaves just the animation visible over the screen
            // behind.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setAttributes(lp);
        }
        return container;
    }
}
