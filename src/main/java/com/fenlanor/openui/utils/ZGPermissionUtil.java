/*
 * Thin static bridge to RxPermissions. Each check or request builds a fresh RxPermissions for the
 * given Fragment or FragmentActivity, and the two overloads of each method behave alike.
 * requestPermissions turns the library's single all-granted Boolean into OnPermissionCallback
 * calls. On refusal, it works out which of the requested permissions are still missing and passes
 * only those to onDenied.
 */
package com.fenlanor.openui.utils;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.tbruyelle.rxpermissions3.RxPermissions;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

public class ZGPermissionUtil {

    /**
     * 权限申请回调
     */
    public interface OnPermissionCallback {
        /**
         * 权限全部授予
         */
        void onGranted();

        /**
         * 权限被拒绝
         *
         * @param permission 未授予的权限
         */
        void onDenied(List<String> permission);
    }

    /**
     * 检查权限是否被撤销
     *
     * @param fragment   上下文对象
     * @param permission String格式的权限
     */
    public static boolean isPermissionRevoked(Fragment fragment, String permission) {
        // Nothing is cached; every call wraps the fragment in a new RxPermissions before asking.
        return new RxPermissions(fragment).isRevoked(permission);
    }
    /**
     * 检查权限是否被撤销
     *
     * @param fragmentActivity   上下文对象
     * @param permission String格式的权限
     */
    public static boolean isPermissionRevoked(FragmentActivity fragmentActivity, String permission) {
        return new RxPermissions(fragmentActivity).isRevoked(permission);
    }

    /**
     * 检查权限是否被授予
     *
     * @param fragment 上下文对象
     * @param permission 权限
     */
    public static boolean isPermissionGranted(Fragment fragment, String permission) {
        return new RxPermissions(fragment).isGranted(permission);
    }
    /**
     * 检查权限是否被授予
     *
     * @param fragmentActivity 上下文对象
     * @param permission 权限
     */
    public static boolean isPermissionGranted(FragmentActivity fragmentActivity, String permission) {
        return new RxPermissions(fragmentActivity).isGranted(permission);
    }

    /**
     * 请求权限
     *
     * @param fragment 上下文对象
     * @param callback 回调
     * @param permissions 权限
     */
    public static void requestPermissions(Fragment fragment, final OnPermissionCallback callback, final String... permissions) {
        // The same rxPermissions object serves the request and the later per-permission isGranted
        // checks inside the consumer.
        final RxPermissions rxPermissions = new RxPermissions(fragment);
        rxPermissions.request(permissions).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(@NonNull Boolean granted) throws Exception {
                // RxPermissions emits true only when every requested permission is granted. One
                // refusal therefore sends the whole request to onDenied.
                if (granted) {
                    callback.onGranted();
                } else {

                    // Keeps the order of the argument list. For example, asking for CALL_PHONE,
                    // RECORD_AUDIO and CAMERA with only CAMERA granted yields [CALL_PHONE,
                    // RECORD_AUDIO].
                    int length = permissions.length;
                    List<String> deniedPermissions = new ArrayList<>();
                    for (int i = 0; i < length; i++) {
                        if (!rxPermissions.isGranted(permissions[i]))
                            deniedPermissions.add(permissions[i]);
                    }
                    callback.onDenied(deniedPermissions);
                }
            }
        });
    }
    /**
     * 请求权限
     *
     * @param fragmentActivity 上下文对象
     * @param callback 权限回调
     * @param permissions 权限
     */
    public static void requestPermissions(FragmentActivity fragmentActivity, final OnPermissionCallback callback, final String... permissions) {
        final RxPermissions rxPermissions = new RxPermissions(fragmentActivity);
        // Same flow as the Fragment overload, with the activity as the anchor for RxPermissions.
        rxPermissions.request(permissions).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(@NonNull Boolean granted) throws Exception {
                if (granted) {
                    callback.onGranted();
                } else {

                    int length = permissions.length;
                    List<String> deniedPermissions = new ArrayList<>();
                    for (int i = 0; i < length; i++) {
                        // Rechecks each permission after the dialog has closed, so onDenied lists
                        // only the permissions that are still not granted.
                        if (!rxPermissions.isGranted(permissions[i]))
                            deniedPermissions.add(permissions[i]);
                    }
                    callback.onDenied(deniedPermissions);
                }
            }
        });
    }
}
