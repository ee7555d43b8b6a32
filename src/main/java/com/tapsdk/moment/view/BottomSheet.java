/*
 * newInstance stores the item labels in the arguments and the listener in a field. onCreateDialog
 * builds a list AlertDialog anchored to the bottom of its window and passes the tapped row index
 * and label to the listener. A static weak reference to the last sheet built lets dismissWhenShow
 * close it from anywhere without keeping it from being garbage collected.
 */
package com.tapsdk.moment.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;

import java.lang.ref.WeakReference;

/**
 * A sheet of items at the bottom of the screen; picking one calls the listener and closes it.
 */
public class BottomSheet extends DialogFragment {
    public static final String TAG = "BottomSheet";
    /**
     * Set in onCreateDialog, so it always points at the most recently created sheet. An older
     * sheet still on screen is not reached by dismissWhenShow.
     */
    private static WeakReference<BottomSheet> showing;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onClick(int pos, String item);
    }

    public static BottomSheet newInstance(OnItemClickListener listener, String... items) {
        BottomSheet sheet = new BottomSheet();
        Bundle args = new Bundle();
        args.putStringArray("items", items);
        sheet.setArguments(args);
        sheet.listener = listener;
        return sheet;
    }

    /**
     * Closes the sheet that is showing, if any.
     */
    public static void dismissWhenShow() {
        BottomSheet sheet = showing == null ? null : showing.get();
        if (sheet != null && sheet.getDialog() != null && sheet.getDialog().isShowing()) {
            // Allowing state loss lets this run even after the host saved its state, where a plain
            // dismiss would throw.
            sheet.dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] items = getArguments().getStringArray("items");
        showing = new WeakReference<>(this);
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            // which is the row index into items, so items[which] is the label
                            // shown on the tapped row.
                            listener.onClick(which, items[which]);
                        }
                    }
                })
                .create();
        // A Dialog has its window from construction, so the gravity is in place before the sheet
        // first shows.
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        return dialog;
    }
}
