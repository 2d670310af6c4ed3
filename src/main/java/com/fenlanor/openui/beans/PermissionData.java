/*
 * Immutable row for DialogPermissionGroup, which prints the title and hint and uses granted to
 * choose the status text.
 */
package com.fenlanor.openui.beans;

/**
 * 权限组对话框的一行：权限名、用途说明、是否已授予
 */
public class PermissionData {

    private final String title;
    private final String hint;
    private final boolean granted;

    public PermissionData(String title, String hint, boolean granted) {
        this.title = title;
        this.hint = hint;
        this.granted = granted;
    }

    public String getTitle() {
        return title;
    }

    public String getHint() {
        return hint;
    }

    public boolean isGranted() {
        return granted;
    }
}
