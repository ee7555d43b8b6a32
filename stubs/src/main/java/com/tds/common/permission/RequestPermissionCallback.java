package com.tds.common.permission;

import java.util.List;

/** Small stand-in replacement for the permission result callback of the outside shared library com.tds.common. */
public interface RequestPermissionCallback {
    void onResult(boolean allGranted, List<String> permissionsGranted, List<String> permissionsDenied);
}
