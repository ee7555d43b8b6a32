/*
 * newInstance stores the four texts in the fragment arguments and keeps the click stub in a plain
 * field. onCreateDialog builds a platform AlertDialog from those arguments, and its buttons call
 * the stub's matching method before the dialog closes. ClickStub's methods do nothing by default,
 * so a caller overrides only the one it needs.
 */
package com.tapsdk.moment.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A two-button alert; a button calls its ClickStub method, and the alert closes.
 */
public class Alert extends DialogFragment {
    public static final String TAG = "Alert";
    /**
     * Not kept in the arguments, so an Alert that the system recreates from saved state has a null
     * stub, and its buttons then only close it.
     */
    private ClickStub clickStub;

    public static class ClickStub {
        public void onPositive() {
        }

        public void onNegative() {
        }
    }

    public static Alert newInstance(String title, String content, String positive, String negative,
                                    boolean cancelable, ClickStub clickStub) {
        Alert alert = new Alert();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("content", content);
        args.putString("positive", positive);
        args.putString("negative", negative);
        alert.setArguments(args);
        // On a DialogFragment this governs back press and outside touches; false leaves the two
        // buttons as the only way out.
        alert.setCancelable(cancelable);
        alert.clickStub = clickStub;
        return alert;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setMessage(args.getString("content"))
                .setPositiveButton(args.getString("positive"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A null stub is allowed; the button then just closes the alert.
                        if (clickStub != null) {
                            clickStub.onPositive();
                        }
                    }
                })
                .setNegativeButton(args.getString("negative"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (clickStub != null) {
                            clickStub.onNegative();
                        }
                    }
                })
                .create();
    }
}
