package com.tds.common.permission;

/** Small stand-in replacement for the permission settings-dialog texts of the outside shared library com.tds.common. */
public class PermissionConfig {
    public final String title;
    public final String content;
    public final String button;

    public PermissionConfig(String title, String content, String button) {
        this.title = title;
        this.content = content;
        this.button = button;
    }
}
