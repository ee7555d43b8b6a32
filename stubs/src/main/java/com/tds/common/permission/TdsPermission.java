/*
 * request reports at once when every permission is already granted; otherwise it adds a
 * PermissionFragment, commits it immediately so requestPermissions can run on it, and asks for the
 * missing ones with request code 1. The result splits the asked permissions into granted and
 * denied, removes the fragment, shows the settings dialog only when something was denied and a
 * PermissionConfig was given, then calls the callback once, clearing it so repeats are ignored.
 */
package com.tds.common.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Small stand-in replacement for the runtime permission helper of the outside shared library
 * com.tds.common: asks for the missing permissions through a headless fragment.
 */
public class TdsPermission {

    private static final String TAG = "TdsPermissionFragment";

    private final Activity activity;
    private String[] permissions = new String[0];
    private PermissionConfig config;

    private TdsPermission(Activity activity) {
        this.activity = activity;
    }

    public static TdsPermission with(Activity activity) {
        return new TdsPermission(activity);
    }

    public static TdsPermission with(Fragment fragment) {
        return new TdsPermission(fragment.getActivity());
    }

    public TdsPermission permission(String[] permissions) {
        this.permissions = permissions;
        return this;
    }

    public TdsPermission forwardSetting(PermissionConfig config) {
        this.config = config;
        return this;
    }

    public TdsPermission request(RequestPermissionCallback callback) {
        List<String> granted = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        for (String p : permissions) {
            if (activity.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED) {
                granted.add(p);
            } else {
                missing.add(p);
            }
        }
        if (missing.isEmpty()) {
            callback.onResult(true, granted, Collections.<String>emptyList());
            return this;
        }
        PermissionFragment fragment = new PermissionFragment();
        fragment.asked = missing;
        fragment.granted = granted;
        fragment.config = config;
        fragment.callback = callback;
        activity.getFragmentManager().beginTransaction().add(fragment, TAG).commitNowAllowingStateLoss();
        fragment.requestPermissions(missing.toArray(new String[0]), 1);
        return this;
    }

    /** Headless fragment that receives the permission result. */
    public static class PermissionFragment extends Fragment {
        List<String> asked;
        List<String> granted;
        PermissionConfig config;
        RequestPermissionCallback callback;

        public PermissionFragment() {
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != 1 || callback == null) {
                return;
            }
            List<String> granted = new ArrayList<>(this.granted);
            List<String> denied = new ArrayList<>();
            for (String p : asked) {
                boolean ok = false;
                for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                    if (p.equals(permissions[i])) {
                        ok = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                    }
                }
                if (ok) {
                    granted.add(p);
                } else {
                    denied.add(p);
                }
            }
            final Activity activity = getActivity();
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (!denied.isEmpty() && config != null && activity != null) {
                new AlertDialog.Builder(activity)
                        .setTitle(config.title)
                        .setMessage(config.content)
                        .setPositiveButton(config.button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", activity.getPackageName(), null));
                                activity.startActivity(intent);
                            }
                        })
                        .show();
            }
            RequestPermissionCallback cb = callback;
            callback = null;
            cb.onResult(denied.isEmpty(), granted, denied);
        }
    }
}
