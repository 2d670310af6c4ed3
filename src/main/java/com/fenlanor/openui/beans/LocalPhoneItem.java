/*
 * Immutable name and phone pair, stored exactly as given, with no formatting or null checks.
 */
package com.fenlanor.openui.beans;

/**
 * 要导入通讯录的联系人
 */
public class LocalPhoneItem {

    private final String name;
    private final String phone;

    public LocalPhoneItem(String name, String phone) {
        this.name = name;
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }
}
