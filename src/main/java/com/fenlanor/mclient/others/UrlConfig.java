/*
 * Central table of API endpoints. Most getters return fixed relative paths, but the OAuth token
 * URL is absolute and built from a JVM system property. baseUrl is only a cached copy of the value
 * in the global preference file. refreshBaseUrl must run after that stored value changes, and
 * getBaseUrl returns whatever the last refresh loaded.
 */
package com.fenlanor.mclient.others;

import com.fenlanor.mclient.utils.SpUtil;

/**
 * 接口地址。接口路径是相对地址，由 OkGoHttp 加上保存的基础地址；授权服务器在平台地址下，平台地址由
 * 设置 fenlanor.platform.url 给出。
 */
public class UrlConfig {

    public static final String PLATFORM_URL_SETTING = "fenlanor.platform.url";

    /**
     * Public and mutable; it stays empty until refreshBaseUrl runs.
     */
    public static String baseUrl = "";

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static void refreshBaseUrl() {
        // Reads the global file, which SpUtil.clear() leaves untouched, so the base address
        // survives a logout. SharedPreferences.getString throws ClassCastException if this key
        // holds a non-String value.
        baseUrl = (String) SpUtil.getGlobal(SPsConstants.BASE_URL, "");
    }

    public static String getPlatformUrl() {
        // The property is read on every call, so setting it takes effect immediately; without it
        // the built-in default host is used.
        return System.getProperty(PLATFORM_URL_SETTING, "https://platform.example");
    }

    public static String getOauthServerUrl(boolean testMode) {
        // Example: with testMode true the result is the platform URL plus
        // /open_test/openapi/v3/oauth/token, and with false it is the platform URL plus
        // /open/openapi/v3/oauth/token. The result is absolute and does not depend on baseUrl.
        return getPlatformUrl() + (testMode ? "/open_test" : "/open") + "/openapi/v3/oauth/token";
    }

    public static String getLoginCodeUrl() {
        return "/user/login/code";
    }

    public static String getLoginUrl() {
        return "/user/login";
    }

    public static String getRefreshTokenUrl() {
        return "/user/token/refresh";
    }

    public static String getCheckUpdateUrl() {
        return "/app/version";
    }

    public static String getMainDataUrl() {
        return "/home/main";
    }

    public static String getAllKeysUrl() {
        return "/keys";
    }

    public static String getNormalKeyUrl() {
        return "/keys/normal";
    }

    public static String getApplyKeysUrl() {
        return "/keys/apply";
    }

    public static String getApplyKeysRecordUrl() {
        return "/keys/apply/records";
    }

    public static String getOpenDoorUrl() {
        return "/door/open";
    }

    public static String getOpenDoorRecordUrl() {
        return "/door/records";
    }

    public static String getCheckGuidUrl() {
        // Ends with a slash, as do getSetDefRoomUrl, getTempPasswordUrl, getTransferPhoneUrl and
        // getOauthUrl, so text appended to it becomes a further path segment.
        return "/door/check/";
    }

    public static String getQiniuTokenUrl() {
        return "/upload/token";
    }

    public static String getCommunityUrl() {
        return "/communities";
    }

    public static String getSearchCommunityUrl() {
        return "/communities/search";
    }

    public static String getCommunityByRoomUrl() {
        return "/communities/room";
    }

    public static String getBuildingsUrl() {
        return "/buildings";
    }

    public static String getBuildingRoomsUrl() {
        return "/buildings/rooms";
    }

    public static String getRoomsUrl() {
        // Returns the same path as getRoomUrl, and getRegisterFaceUrl matches getFaceUrl. Each
        // getter is separate, so editing one leaves its twin unchanged.
        return "/rooms";
    }

    public static String getRoomUrl() {
        return "/rooms";
    }

    public static String getSetDefRoomUrl() {
        return "/rooms/default/";
    }

    public static String getTempPasswordUrl() {
        return "/rooms/temp_password/";
    }

    public static String getTransferPhoneUrl() {
        return "/rooms/transfer_phone/";
    }

    public static String getRoomAlarmUrl() {
        return "/rooms/alarm";
    }

    public static String getCountryCodeUrl() {
        return "/country_codes";
    }

    public static String getRegisterFaceUrl() {
        return "/faces";
    }

    public static String getFaceUrl() {
        return "/faces";
    }

    public static String getFaceQiniuTokenUrl() {
        return "/faces/upload/token";
    }

    public static String getFamilyFaceUrl() {
        return "/faces/family";
    }

    public static String getOauthRoomListUrl() {
        return "/authorizations/rooms";
    }

    public static String getAddOauthUrl() {
        return "/authorizations";
    }

    public static String getOauthUrl() {
        return "/authorizations/";
    }

    public static String getCheckOauthUrl() {
        return "/authorizations/check";
    }

    public static String getFreeSmsUrl() {
        return "/sms/free";
    }

    public static String getAdUrl() {
        return "/ads";
    }

    public static String getUnifiedAdUrl() {
        return "/ads/unified";
    }

    public static String getThirdServiceUrl() {
        return "/third_services";
    }

    public static String getNoticeUrl() {
        return "/notices";
    }

    public static String getUnreadNoticeUrl() {
        return "/notices/unread";
    }

    public static String getFeedbackUrl() {
        return "/feedback";
    }
}
