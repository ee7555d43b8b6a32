/*
 * Full-screen dialog shown after a failed load, built entirely in code, with a close button and a
 * tappable retry hint. onCreate builds the view tree through initView, and onStart then makes the
 * window full screen with the error background, extending into the display cutout on Android P and
 * later. Closing reports onClose before dismissing. Tapping the hint shows a loading animation and
 * checks the network: if it is up, the dialog reports onRefresh and dismisses; if not, the hint
 * comes back after five seconds. The callback may be null, and then both paths only change the
 * dialog.
 */
package com.tapsdk.moment.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tapsdk.moment.Utils;

public class NetworkErrorDialog extends Dialog {

    public interface RefreshCallback{
        void onRefresh();
        void onClose();
    }

    /**
     * Set by the caller; in portrait it moves the close button down by 30dp.
     */
    private boolean isNotch = false;
    private RefreshCallback refreshCallback;
    public NetworkErrorDialog(Context context, boolean notch, RefreshCallback refreshCallback) {
        super(context, Utils.getStyle(context, "dialog"));
        this.refreshCallback = refreshCallback;
        this.isNotch = notch;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(initView());
    }

    @Override
    protected void onStart() {
        super.onStart();
        Window window = getWindow();
        if(window != null){
            // Stretches the window to fill its parent and paints it with the error background. On
            // API 28 and later, the short-edges cutout mode and the layout-fullscreen flags let
            // the content draw under the cutout.
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(Utils.getDrawable(getContext(), "error_background"));

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(lp);

                View decorView = window.getDecorView();
                decorView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
        }
    }

    private View initView(){
        RelativeLayout root = new RelativeLayout(getContext());
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // In landscape the root also gets the error background, on top of the window background
        // set in onStart.
        if(getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            root.setBackgroundResource(Utils.getDrawable(getContext(), "error_background"));
        }

        ImageView close = new ImageView(getContext());
        close.setBackgroundResource(Utils.getDrawable(getContext(), "ttos_moment_close"));

        RelativeLayout.LayoutParams closeLp = new RelativeLayout.LayoutParams(Utils.dip2px(getContext(),60), Utils.dip2px(getContext(),60));
        closeLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // In landscape the close button sits 30dp in from the right edge. In portrait it moves
        // 30dp down only when isNotch is set; otherwise it stays in the top-right corner.
        if(getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            closeLp.setMargins(0, 0, Utils.dip2px(getContext(), 30), 0);
        }else if(isNotch){
            closeLp.setMargins(0, Utils.dip2px(getContext(), 30), 0, 0);
        }
        close.setLayoutParams(closeLp);
        root.addView(close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onClose runs before dismiss, so the callback is called while the dialog is still
                // showing.
                if(refreshCallback != null) {
                    refreshCallback.onClose();
                }
                dismiss();
            }
        });

        final LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER_HORIZONTAL);
        RelativeLayout.LayoutParams  contain_lp = new RelativeLayout.LayoutParams(Utils.dip2px(getContext(),210), Utils.dip2px(getContext(),150));
        contain_lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        container.setLayoutParams(contain_lp);

        ImageView imageView = new ImageView(getContext());
        imageView.setLayoutParams(new LinearLayout.LayoutParams(Utils.dip2px(getContext(), 140), Utils.dip2px(getContext(), 120)));
        imageView.setImageResource(Utils.getDrawable(getContext(), "network_error"));
        container.addView(imageView);

        final TextView tip = new TextView(getContext());
        tip.setTextSize(16);
        tip.setText(Utils.getTranslatedString("load_fail_hint"));
        tip.setTextColor(Color.WHITE);
        Drawable drawable = getContext().getResources().getDrawable(Utils.getDrawable(getContext(), "ic_refresh"));
        tip.setCompoundDrawablePadding(Utils.dip2px(getContext(),5));
        tip.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null);
        tip.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Copies the hint's wrap-content size into margin params so that a 5dp top margin
        // separates the hint from the image.
        ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(tip.getLayoutParams());
        marginLayoutParams.topMargin = Utils.dip2px(getContext(), 5);
        tip.setLayoutParams(marginLayoutParams);
        container.addView(tip);

        // Loading animation, hidden until a retry. It is added before the container, so both are
        // centered and the container is drawn above it.
        final TTMGifView ttmGifView = new TTMGifView(getContext());
        final RelativeLayout.LayoutParams load_lp = new RelativeLayout.LayoutParams(Utils.dip2px(getContext(), 24), Utils.dip2px(getContext(), 24));
        load_lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        ttmGifView.setMovieResource(Utils.getDrawable(getContext(), "ttos_moment_loading"));
        ttmGifView.setLayoutParams(load_lp);
        ttmGifView.setVisibility(View.INVISIBLE);
        root.addView(ttmGifView);
        root.addView(container);
        tip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Waits 500ms, then swaps the hint for the loading animation before checking
                // connectivity. A positive Utils.getNetworkState result counts as connected. Any
                // other value keeps the animation for 5000ms and then shows the hint again for
                // another try.
                tip.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        container.setVisibility(View.INVISIBLE);
                        ttmGifView.setVisibility(View.VISIBLE);
                        int state = Utils.getNetworkState(getContext());
                        if(state > 0){
                            if(refreshCallback != null) {
                                refreshCallback.onRefresh();
                            }
                            dismiss();
                        }else{
                            tip.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    container.setVisibility(View.VISIBLE);
                                    ttmGifView.setVisibility(View.INVISIBLE);
                                }
                            },5000);
                        }
                    }
                }, 500);
            }
        });
        return root;
    }

}
