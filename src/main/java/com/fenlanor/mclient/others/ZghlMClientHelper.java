/*
 * Wraps a cloud door-access service for an Android client. Nearly every public method builds a
 * parameter map and sends it through the shared OkGoHttp singleton, with a DataCallBack adapter
 * that reports to a ZghlStateListener; many success paths first cache parts of the reply in
 * SpUtil. A session is set up in order. initOauthTest or initOauthProduct fetches an app-level
 * OAuth token and base URL. requestLoginCode and loginByCode, or ensureOauthThenLogin, then obtain
 * a user token. refreshMainData or getRooms fill the default-room and key caches that later calls
 * and getters read. The Authorization header is set on OkGoHttp and is swapped by the OAuth, login
 * and token-refresh paths, so the order of these calls decides which credential a request carries.
 */
package com.fenlanor.mclient.others;

import android.os.Build;
import android.text.TextUtils;

import com.fenlanor.mclient.client.ZghlFileListener;
import com.fenlanor.mclient.client.ZghlMClient;
import com.fenlanor.mclient.client.ZghlMqttListener;
import com.fenlanor.mclient.client.ZghlStateListener;
import com.fenlanor.mclient.client.beans.AllRooms;
import com.fenlanor.mclient.client.beans.AppConfigInfo;
import com.fenlanor.mclient.client.beans.CallUpInfo;
import com.fenlanor.mclient.client.beans.FaceConfig;
import com.fenlanor.mclient.client.beans.FreshMainData;
import com.fenlanor.mclient.client.beans.LoginInfo;
import com.fenlanor.mclient.client.beans.MQFromPY;
import com.fenlanor.mclient.client.beans.MqttData;
import com.fenlanor.mclient.client.beans.MqttInfo;
import com.fenlanor.mclient.client.beans.Oauth;
import com.fenlanor.mclient.client.beans.RoomInfo;
import com.fenlanor.mclient.client.beans.SipInfo;
import com.fenlanor.mclient.client.beans.TokenInfo;
import com.fenlanor.mclient.client.utils.AppUUID;
import com.fenlanor.mclient.client.utils.LogUtil;
import com.fenlanor.mclient.client.utils.NetDataFormat;
import com.fenlanor.mclient.client.utils.ZghlUtil;
import com.fenlanor.mclient.http.OkGoHttp;
import com.fenlanor.mclient.utils.RSAUtils;
import com.fenlanor.mclient.utils.SpUtil;
import com.fenlanor.mclient.utils.TOTP;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Used as one shared instance through getInstance. Its only instance state is the MQTT listener
 * and the data interceptor; everything else is kept in SpUtil or in static fields.
 */
public class ZghlMClientHelper {

    /**
     * Keys for SpUtil entries. KEY_TOKEN_TYPE and KEY_OAUTH_TOKEN are only read and written
     * through the Global accessors, together with the SPsConstants keys for app id, secret, expiry
     * and base URL. All other keys go through the plain put, get and remove calls.
     */
    private static final String KEY_COUNTRY_CODE = "country_code";
    private static final String KEY_USER_PHONE = "user_phone";
    private static final String KEY_TOKEN_TYPE = "token_type";
    private static final String KEY_OAUTH_TOKEN = "oauth_token";
    private static final String KEY_LOGIN_TOKEN = "login_token";
    private static final String KEY_LOGIN_TOKEN_EXPIRE = "login_token_expire";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_REFRESH_TOKEN_EXPIRE = "refresh_token_expire";
    private static final String KEY_AD_TOKEN = "ad_token";
    private static final String KEY_SECRET_KEY = "secret_key";
    private static final String KEY_USER_IS_LOGIN = "sp_islogin";
    private static final String KEY_UID = "uid";
    private static final String KEY_USER_REALNAME = "user_realname";
    private static final String KEY_USER_NICKNAME = "user_nickname";
    private static final String KEY_NORMAL = "key_normal";
    private static final String KEY_NORMAL_LOCK = "key_normal_lock";
    private static final String KEY_ACS_ID_ALL = "acs_id_all";
    private static final String KEY_HAS_FACE = "has_face";
    private static final String KEY_FACE_NUM = "face_num";
    private static final String KEY_FRESH_PROJECT_UIDS = "fresh_data_project_uids";
    private static final String KEY_FRESH_LOCK = "fresh_data_lock";
    private static final String KEY_FRESH_COPLOCK = "fresh_data_coplock";
    private static final String KEY_FRESH_LOCAL_PHONE = "fresh_data_local_phone";
    private static final String KEY_FRESH_COUPONCOUNT = "fresh_data_couponcount";
    private static final String KEY_FRESH_APPCFG = "fresh_data_appcfg";
    private static final String KEY_MQTT_INFO = "mqtt_info";
    private static final String KEY_MQTT_INFO_TOPICS = "mqtt_info_topics";
    private static final String KEY_MQTT_CALL_UP_INFO = "mqtt_call_up_info";
    private static final String KEY_SIP_INFO_JSON = "sip_sip";
    private static final String KEY_SIP_IP = "sip_ip";
    private static final String KEY_SIP_PORT = "sip_port";
    private static final String KEY_SIP_PASSWORD = "sip_password";
    private static final String KEY_DEF_ROOM = "def_room";
    private static final String KEY_DEF_PROJECT_NAME = "def_project_name";
    private static final String KEY_DEF_ROOM_NAME = "def_room_name";
    private static final String KEY_DEF_ROOM_UID = "def_room_uid";
    private static final String KEY_DEF_ROOM_ID = "def_room_id";
    private static final String KEY_DEF_ROOM_DND = "def_room_dnd";
    private static final String KEY_DEF_ROOM_IDENTITY = "def_room_identity";
    private static final String KEY_DEF_ROOM_TRANSFER_PHONE = "def_room_transfer_phone";
    private static final String KEY_DEF_ROOM_TUYA_HOME_ID = "def_room_tuya_home_id";
    private static final String KEY_DEF_ROOM_ACCREDIT = "def_room_accredit";
    private static final String KEY_DEF_ROOM_FACE_CONFIG = "def_room_face_config";
    private static final String KEY_DEF_ROOM_FACE_MODE = "def_room_face_mode";
    private static final String KEY_DEF_ROOM_FACE_VIDEO_URL = "def_room_face_video_url";
    private static final String KEY_DEF_ROOM_FACE_EXPIRE_TIME = "def_room_face_expire_time";
    private static final String KEY_DEF_ROOM_PROJECT_ID = "def_room_project_id";
    private static final String KEY_DEF_ROOM_BUILDING_UID = "def_room_building_uid";
    /**
     * Stored identity value that isDefRoomIdentityOwner treats as owner. Any other stored value,
     * including the empty default, reads as not owner.
     */
    private static final String DEF_ROOM_IDENTITY_OWNER = "1";

    private static ZghlMClientHelper instance;

    /**
     * Lazily creates the shared instance. The second null check inside the lock stops two threads
     * that both passed the first check from each building an instance.
     */
    public static ZghlMClientHelper getInstance() {
        if (instance == null) {
            synchronized (ZghlMClientHelper.class) {
                if (instance == null) {
                    instance = new ZghlMClientHelper();
                }
            }
        }
        return instance;
    }

    /**
     * 自动云端登录
     *
     * @param phone
     * @param listener
     */
    public void ensureOauthThenLogin(final String phone, final ZghlStateListener listener) {
        // When the cached OAuth token, expiry and base URL are all usable, it logs in at once.
        // Otherwise it refreshes OAuth with the saved app credentials first and logs in only if
        // that succeeds, so a refresh failure reaches the caller and no login request is sent.
        if (isOauthValid()) {
            loginWithFixedCode(phone, listener);
        } else {
            refreshOauth(new ZghlStateListener() {
                @Override
                public void onSuccess(int code, String result) {
                    loginWithFixedCode(phone, listener);
                }

                @Override
                public void onError(int code, String result) {
                    listener.onError(code, result);
                }
            });
        }
    }

    /**
     * 登录验证码
     *
     * @param phone
     * @param countryCode
     * @param listener
     */
    public void requestLoginCode(String phone, String countryCode, final ZghlStateListener listener) {
        // Wipes the previous user's cached session before asking for a code. It then strips every
        // plus sign from the country code and saves it for loginByCode; for example "+86" is
        // stored and sent as "86".
        clearSession();
        String code = countryCode.replaceAll("\\+", "");
        SpUtil.put(KEY_COUNTRY_CODE, code);
        Map<String, String> map = new HashMap<>();
        map.put("phone", phone);
        map.put("package", ZghlUtil.getPackage());
        map.put("country_code", code);
        // The code request carries the app-level OAuth header, because clearSession has just
        // removed any user login token.
        OkGoHttp.replaceHeader(OkGoHttp.AUTHORIZATION_HEADER, getAuthorizationHeader(true));
        OkGoHttp.getInstance().get("getLoginCode", UrlConfig.getLoginCodeUrl(), map, new DataCallBack(listener));
    }

    /**
     * 登录
     *
     * @param phone
     * @param code
     * @param listener
     */
    public void loginByCode(String phone, String code, final ZghlStateListener listener) {
        // The country code is read before clearSession and written back after it, so it survives
        // the wipe. If requestLoginCode never stored one, "86" is used.
        String countryCode = (String) SpUtil.get(KEY_COUNTRY_CODE, "86");
        clearSession();
        SpUtil.put(KEY_COUNTRY_CODE, countryCode);
        Map<String, String> map = new HashMap<>();
        // Spaces are removed from the phone, so "138 1234 5678" is sent as "13812345678". The
        // later fields describe the device, the app build and a fixed SDK version string.
        map.put("phone", phone.replaceAll(" ", ""));
        map.put("code", code);
        map.put("country_code", countryCode);
        map.put("client_guid", AppUUID.getUUID());
        map.put("client_app_version", ZghlUtil.getAppVersionCode() + "");
        map.put("client_sdk_version", "204");
        map.put("client_platform", "ANDROID");
        map.put("package", ZghlUtil.getPackage());
        map.put("client_mobile", Build.BRAND + "_" + ZghlUtil.getModel());
        map.put("client_android_version", Build.VERSION.SDK_INT + "");
        // The OAuth header is used here as well, since no login token exists until
        // handleLoginResponse stores one.
        OkGoHttp.addHeader(OkGoHttp.AUTHORIZATION_HEADER, getAuthorizationHeader(true));
        OkGoHttp.getInstance().post("login", UrlConfig.getLoginUrl(), map, new DataCallBack(new ZghlStateListener() {
            @Override
            public void onSuccess(int code, String result) {
                // Success goes through handleLoginResponse, which caches the user, tokens, MQTT
                // and SIP data before telling the caller. Errors pass straight to the caller's
                // listener.
                handleLoginResponse(code, result, listener);
            }

            @Override
            public void onError(int code, String result) {
                listener.onError(code, result);
            }
        }));
    }

    /**
     * 固定验证码登录
     *
     * @param phone
     * @param listener
     */
    public void loginWithFixedCode(String phone, final ZghlStateListener listener) {
        // Delegates to loginByCode with a fixed literal code, so it inherits that method's session
        // wipe, country-code handling and caching.
        loginByCode(phone, "1234", listener);
    }

    /**
     * 清除会话
     */
    public void clearSession() {
        // Calls only SpUtil.clear. clearLocalData also calls clearGlobal, the counterpart for
        // entries written with putGlobal, such as the OAuth token, app credentials and base URL.
        SpUtil.clear();
    }

    /**
     * 获取由手机号后几位和TOTP码组成的验证码
     *
     * @return
     */
    public String getTotpCode() {
        // Joins the stored phone from index 7 onward with the code from TOTP.getCode for that
        // phone. TOTP.secretKey is assigned in refreshMainData. For an 11-digit phone such as
        // "13812345678" the prefix is "5678". The stored phone needs at least 7 characters, or
        // substring throws.
        String phone = (String) SpUtil.get(KEY_USER_PHONE, "");
        String phoneLast8Bit = phone.substring(7, phone.length());
        String code = TOTP.getCode(phone);
        return phoneLast8Bit + code;
    }

    /**
     * 获取授权头
     *
     * @param isOauth
     * @return
     */
    public String getAuthorizationHeader(boolean isOauth) {
        // With isOauth true it returns the token type plus the app OAuth token, even when that
        // token is empty. Otherwise the user login token is used, the OAuth token is the fallback,
        // and an empty string comes back when both are missing. For example, login token "abc"
        // with type "Bearer" gives "Bearer abc". The type defaults to "Bearer" until fetchOauth
        // stores the server's value.
        String tokenType = (String) SpUtil.getGlobal(KEY_TOKEN_TYPE, "Bearer");
        String oauth = (String) SpUtil.getGlobal(KEY_OAUTH_TOKEN, "");
        if (isOauth) {
            return tokenType + " " + oauth;
        } else {
            String token = (String) SpUtil.get(KEY_LOGIN_TOKEN, "");
            String localToken = TextUtils.isEmpty(token) ? oauth : token;
            return TextUtils.isEmpty(localToken) ? "" : tokenType + " " + localToken;
        }
    }

    /**
     * 获取登录授权头
     *
     * @return
     */
    public String getLoginAuthorization() {
        String token = (String) SpUtil.get(KEY_LOGIN_TOKEN, "");
        // Unlike getAuthorizationHeader, the prefix here is always the literal "Bearer" and there
        // is no OAuth fallback. With no login token it returns the empty string unchanged.
        return TextUtils.isEmpty(token) ? token : "Bearer " + token;
    }

    /**
     * 检查更新
     *
     * @param listener
     */
    public void checkUpdate(ZghlStateListener listener) {
        // Sends the platform name and the numeric version code. The server reply reaches the
        // listener through DataCallBack without local caching.
        Map<String, String> map = new HashMap<>();
        map.put("type", "android");
        map.put("version", ZghlUtil.getAppVersionCode() + "");
        OkGoHttp.getInstance().get("checkUpdate", UrlConfig.getCheckUpdateUrl(), map, new DataCallBack(listener));
    }

    /**
     * Mqtt 监听器
     */
    private ZghlMqttListener mqttListener;

    /**
     * 数据拦截器
     */
    private DataInterceptor dataInterceptor;

    /**
     * Pair of hooks: one maps outgoing request parameters, the other maps response text. This
     * class only stores the instance; other code reads it back through getDataInterceptor.
     */
    public interface DataInterceptor {
        Map<String, String> encodeParams(Map<String, String> params);

        String decodeContent(String content);
    }

    /**
     * 返回base地址
     *
     * @return
     */
    public String getBaseUrl() {
        return UrlConfig.getBaseUrl();
    }

    /**
     * 设置Mqtt监听器
     *
     * @param listener
     */
    public void setMqttListener(ZghlMqttListener listener) {
        this.mqttListener = listener;
    }

    /**
     * 返回设置的Mqtt监听器
     *
     * @return
     */
    public ZghlMqttListener getMqttListener() {
        return mqttListener;
    }

    /**
     * 设置数据拦截器
     *
     * @param interceptor
     */
    public void setDataInterceptor(DataInterceptor interceptor) {
        this.dataInterceptor = interceptor;
    }

    /**
     * 返回设置的数据拦截器
     *
     * @return
     */
    public DataInterceptor getDataInterceptor() {
        return dataInterceptor;
    }

    /**
     * Static flag shared by every caller. initOauthTest sets it and initOauthProduct clears it;
     * refreshOauth and fetchOauth reuse it to choose the OAuth server URL. It stays false until an
     * init method runs.
     */
    private static boolean testMode;

    /**
     * 初始化云端接口 测试版
     *
     * @param appId
     * @param appSecret
     * @param listener
     */
    public void initOauthTest(String appId, String appSecret, final ZghlStateListener listener) {
        // The flag is set before the URL is built so that later refreshes use the same server.
        // isForce is false, so a still-valid cached token completes the call without a request.
        testMode = true;
        fetchOauth(appId, appSecret, UrlConfig.getOauthServerUrl(testMode), false, listener);
    }

    /**
     * 初始化云端接口 正式版
     *
     * @param appId
     * @param appSecret
     * @param listener
     */
    public void initOauthProduct(String appId, String appSecret, final ZghlStateListener listener) {
        testMode = false;
        fetchOauth(appId, appSecret, UrlConfig.getOauthServerUrl(testMode), false, listener);
    }

    /**
     * 刷新授权 云端授权
     *
     * @param listener
     */
    public void refreshOauth(ZghlStateListener listener) {
        // Clears the cached OAuth token, expiry and base URL first, so nothing stale remains if
        // the request fails. clearOauth leaves the app id and secret in place, which is why they
        // can still be read on the next lines.
        clearOauth();
        String app_id = (String) SpUtil.getGlobal(SPsConstants.APP_ID, "");
        String app_secret = (String) SpUtil.getGlobal(SPsConstants.APP_SECRET, "");
        if (!TextUtils.isEmpty(app_id) && !TextUtils.isEmpty(app_secret)) {
            // The fetch is forced. If no init call ever saved credentials, the listener gets -1
            // with "please init first" instead.
            fetchOauth(app_id, app_secret, UrlConfig.getOauthServerUrl(testMode), true, listener);
        } else {
            if (listener != null) {
                listener.onError(-1, "please init first");
            }
        }
    }

    /**
     * 获取云端授权
     *
     * @param app_id    app_id
     * @param app_secret    app_secret
     * @param url    授权服务器链接
     * @param isForce    是否强制刷新
     * @param listener
     */
    public void fetchOauth(String app_id, String app_secret, String url, boolean isForce, final ZghlStateListener listener) {
        // A request is made only when forced or when isOauthValid fails. Otherwise the else branch
        // reports 200 "OK" at once, without any network call.
        if (isForce || !isOauthValid()) {
            // An empty URL, or one that does not start with "http", is replaced by the server for
            // the current test or production mode.
            if (TextUtils.isEmpty(url) || !url.startsWith("http")) {
                url = UrlConfig.getOauthServerUrl(testMode);
            }
            // The credentials are saved as given, before the request, so refreshOauth can repeat
            // the fetch later even if this attempt fails.
            SpUtil.putGlobal(SPsConstants.APP_ID, app_id);
            SpUtil.putGlobal(SPsConstants.APP_SECRET, app_secret);
            Map<String, String> map = new HashMap<String, String>();
            map.put("grant_type", "client_credentials");
            // Only the values sent on the wire are RSA-encrypted; the stored copies above keep the
            // original text.
            String encrypt_app_id = RSAUtils.encrypt(app_id);
            String encrypt_app_secret = RSAUtils.encrypt(app_secret);
            map.put("app_id", encrypt_app_id);
            map.put("app_secret", encrypt_app_secret);
            // Blanks the shared Authorization header so that an earlier OAuth or login token is
            // not sent to the token endpoint.
            OkGoHttp.replaceHeader(OkGoHttp.AUTHORIZATION_HEADER, "");
            OkGoHttp.getInstance().post("getOauthorization", url, map, new DataCallBack(new ZghlStateListener() {
                @Override
                public void onSuccess(int code, String result) {
                    // A reply that does not parse into Oauth is reported as -1 "UN_ERROR" and
                    // nothing is stored. A parsed reply stores the expiry, token and type globally
                    // and makes its host and path the new base URL before the listener hears "OK".
                    Oauth oauth = NetDataFormat.getDataByT(Oauth.class, result);
                    if (oauth == null) {
                        if (listener != null) {
                            listener.onError(-1, "UN_ERROR");
                        }
                    } else {
                        SpUtil.putGlobal(SPsConstants.OAUTH_EXPIRES, oauth.getExpires());
                        SpUtil.putGlobal(KEY_OAUTH_TOKEN, oauth.getAccess_token());
                        SpUtil.putGlobal(KEY_TOKEN_TYPE, oauth.getToken_type());
                        saveBaseUrl(oauth.getHost(), oauth.getPath());
                        if (listener != null) {
                            listener.onSuccess(code, "OK");
                        }
                    }
                }

                @Override
                public void onError(int code, String result) {
                    if (listener != null) {
                        listener.onError(code, result);
                    }
                }
            }));

        } else {
            if (listener != null) {
                listener.onSuccess(200, "OK");
            }
        }

    }

    /**
     * 获取所有钥匙
     *
     * @param listener
     */
    public void getAllKeys(ZghlStateListener listener) {
        // Plain GET; the key list goes to the listener without local caching, unlike
        // refreshMainData.
        String url = UrlConfig.getAllKeysUrl();
        OkGoHttp.getInstance().get("getAllKeys", url, null, new DataCallBack(listener));
    }

    /**
     * 更新普通/单元索引
     *
     * @param normal
     * @param listener
     */
    public void editNormalKey(String normal, ZghlStateListener listener) {
        Map<String, String> map = new HashMap<>();
        map.put("normal", normal);
        // After the PUT succeeds, refreshMainData reloads the keys. The caller's listener
        // therefore gets that method's outcome (keyNormal as JSON, or its error), not the PUT
        // body. A failed PUT goes straight to onError.
        OkGoHttp.getInstance().put("editNomalKey", UrlConfig.getNormalKeyUrl(), map, new DataCallBack(new ZghlStateListener() {
            @Override
            public void onSuccess(int code, String result) {
                refreshMainData(listener);
            }

            @Override
            public void onError(int code, String result) {
                if (listener != null) {
                    listener.onError(code, result);
                }
            }
        }));
    }

    /**
     * 返回保存的普通/单元索引 key
     *
     * @return
     */
    public String getNormalLockKey() {
        // Written by refreshMainData from the reply's keyNormal field; empty until the first
        // successful refresh.
        return (String) SpUtil.get(KEY_NORMAL_LOCK, "");
    }

    /**
     * 返回保存的普通钥匙数据
     *
     * @return
     */
    public String getNormalKey() {
        return (String) SpUtil.get(KEY_NORMAL, "");
    }

    /**
     * 获取最新锁数据
     *
     * @return
     */
    public int getFreshLock() {
        // The Integer cast relies on refreshMainData having stored an int. The value is 0 before
        // any refresh.
        return (Integer) SpUtil.get(KEY_FRESH_LOCK, 0);
    }

    /**
     * 获取最新 coplock 数据
     *
     * @return
     */
    public String getFreshCoplock() {
        return (String) SpUtil.get(KEY_FRESH_COPLOCK, "");
    }

    /**
     * 获取项目 uid 列表
     *
     * @return
     */
    public String getFreshProjectUids() {
        return (String) SpUtil.get(KEY_FRESH_PROJECT_UIDS, "");
    }

    /**
     * 获取默认社区，楼栋，房间
     *
     * @return
     */
    public String getDefRoom() {
        // Full default-room JSON written by saveDefRoom; empty after it clears the room.
        return (String) SpUtil.get(KEY_DEF_ROOM, "");
    }

    /**
     * 获取本地电话
     *
     * @return
     */
    public String getFreshLocalPhone() {
        return (String) SpUtil.get(KEY_FRESH_LOCAL_PHONE, "");
    }

    /**
     * 最新优惠券数据
     *
     * @return
     */
    public int getFreshCouponCount() {
        // Written by refreshMainData and by saveCouponCount; 0 before either runs.
        return (Integer) SpUtil.get(KEY_FRESH_COUPONCOUNT, 0);
    }

    /**
     * 最新APP常用配置
     *
     * @return
     */
    public String getFreshAppConfig() {
        return (String) SpUtil.get(KEY_FRESH_APPCFG, "");
    }

    /**
     * 获取我的小区
     *
     * @return
     */
    public String getDefProjectName() {
        return (String) SpUtil.get(KEY_DEF_PROJECT_NAME, "");
    }

    /**
     * 获取我的房间名字
     *
     * @return
     */
    public String getDefRoomName() {
        return (String) SpUtil.get(KEY_DEF_ROOM_NAME, "");
    }

    /**
     * 获取我的房间uid
     *
     * @return
     */
    public String getDefRoomUid() {
        return (String) SpUtil.get(KEY_DEF_ROOM_UID, "");
    }


    /**
     * 获取我的房间id 云平台
     *
     * @return
     */
    public String getDefRoomIdOrUid() {
        // Prefers the room id stored by refreshMainData and falls back to the default room uid
        // from saveDefRoom. When both are missing the result is "".
        String room_id = (String) SpUtil.get(KEY_DEF_ROOM_ID, "");
        if (room_id.isEmpty()) {
            room_id = (String) SpUtil.get(KEY_DEF_ROOM_UID, "");
        }
        return room_id;
    }


    /**
     * 获取默认房间免打扰设置
     *
     * @return
     */
    public String getDefRoomDnd() {
        return (String) SpUtil.get(KEY_DEF_ROOM_DND, "");
    }


    /**
     * 获取用户手机
     *
     * @return
     */
    public String getUserPhone() {
        return (String) SpUtil.get(KEY_USER_PHONE, "");
    }

    /**
     * 获取用户uid
     *
     * @return
     */
    public String getUid() {
        return (String) SpUtil.get(KEY_UID, "");
    }

    /**
     * 获取显示用的用户名，无昵称时使用隐藏中间位的手机号
     *
     * @return
     */
    public String getDisplayUserName() {
        // With no nickname, it masks the stored phone. "13812345678" becomes "138****5678". A 4 to
        // 7 character phone such as "1234" keeps only its first three characters, giving
        // "123****". A missing or shorter phone gives "unknow".
        String user_nickname = (String) SpUtil.get(KEY_USER_NICKNAME, "");
        if (TextUtils.isEmpty(user_nickname)) {
            user_nickname = (String) SpUtil.get(KEY_USER_PHONE, "");
            if (!TextUtils.isEmpty(user_nickname) && user_nickname.length() >= 4) {
                user_nickname = user_nickname.substring(0, 3) + "****" + user_nickname.substring(Math.min(7, user_nickname.length()), user_nickname.length());
            } else {
                user_nickname = "unknow";
            }
        }
        return user_nickname;
    }

    /**
     * 获取当前房间云平台tuya id
     *
     * @return
     */
    public long getDefRoomTuyaHomeId() {
        // The Long cast needs a long in the store. saveDefRoom and saveTuyaHomeId write it, and
        // the value is 0 when nothing is stored or after the default room is cleared.
        return (Long) SpUtil.get(KEY_DEF_ROOM_TUYA_HOME_ID, 0L);
    }

    /**
     * 保存tuya id
     *
     * @param roomTuyaHomeId
     */
    public void saveTuyaHomeId(long roomTuyaHomeId) {
        SpUtil.put(KEY_DEF_ROOM_TUYA_HOME_ID, roomTuyaHomeId);
    }

    /**
     * 是否为房间所有者
     *
     * @return
     */
    public boolean isDefRoomIdentityOwner() {
        // TextUtils.equals is null-safe, so a missing identity simply compares as not owner.
        return TextUtils.equals((String) SpUtil.get(KEY_DEF_ROOM_IDENTITY, ""), DEF_ROOM_IDENTITY_OWNER);
    }

    /**
     * 默认房间是否已授权
     *
     * @return
     */
    public boolean isDefRoomAccredit() {
        // Only the exact string "Y" counts as authorized; any other value or a missing entry gives
        // false.
        return TextUtils.equals((String) SpUtil.get(KEY_DEF_ROOM_ACCREDIT, ""), "Y");
    }

    /**
     * 返回房间所属的呼叫电话
     *
     * @return
     */
    public String getDefRoomTransferPhone() {
        return (String) SpUtil.get(KEY_DEF_ROOM_TRANSFER_PHONE, "");
    }

    /**
     * 刷新主页信息
     *
     * @param listener
     */
    public void refreshMainData(final ZghlStateListener listener) {
        // Only the app version code is sent. Which user and rooms the data belongs to is left to
        // the current Authorization header.
        String url = UrlConfig.getMainDataUrl();
        Map<String, String> map = new HashMap<>();
        map.put("client_app_version", ZghlUtil.getAppVersionCode() + "");
        OkGoHttp.getInstance().get("freshMainData", url, map, new DataCallBack(new ZghlStateListener() {
            @Override
            public void onSuccess(int code, String result) {
                // The TOTP secret saved at login is loaded before parsing, so it is set even when
                // this reply fails to parse. The literal default applies only when no login has
                // stored a key.
                TOTP.secretKey = (String) SpUtil.get(KEY_SECRET_KEY, "YOUR_TOTP_SECRET");
                FreshMainData freshMainData = NetDataFormat.getDataByT(FreshMainData.class, result);
                if (freshMainData == null) {
                    if (listener != null) {
                        listener.onError(code, "UN_ERROR");
                    }
                } else {
                    // saveDefRoom runs first. A reply without a room, or with a room that has no
                    // uid, wipes every cached default-room key.
                    saveDefRoom(freshMainData.getRoom());
                    SpUtil.put(KEY_NORMAL, freshMainData.getNormal());
                    SpUtil.put(KEY_NORMAL_LOCK, freshMainData.getKeyNormal());
                    // The door id list and project uids are stored as JSON text. parseQrCode reads
                    // the door list back to decide whether a scanned door can open without a
                    // server check.
                    SpUtil.put(KEY_ACS_ID_ALL, NetDataFormat.toJSONString(freshMainData.getAll()));
                    // Both face entries come from one count. set_face 2 stores has_face true and
                    // face_num 2; set_face 0 stores false and 0.
                    SpUtil.put(KEY_HAS_FACE, freshMainData.getSet_face() > 0);
                    SpUtil.put(KEY_FACE_NUM, freshMainData.getSet_face());
                    SpUtil.put(KEY_FRESH_PROJECT_UIDS, NetDataFormat.toJSONString(freshMainData.getProject_uid()));
                    SpUtil.put(KEY_DEF_ROOM_ID, freshMainData.getroom_id());
                    SpUtil.put(KEY_FRESH_LOCK, freshMainData.getLock());
                    SpUtil.put(KEY_FRESH_COPLOCK, freshMainData.getCopLock());
                    SpUtil.put(KEY_FRESH_LOCAL_PHONE, freshMainData.getLocal_phone());
                    SpUtil.put(KEY_FRESH_COUPONCOUNT, freshMainData.getCouponCount());
                    SpUtil.put(KEY_FRESH_APPCFG, freshMainData.getAppConfig());
                    // Topics are replaced only when the reply has an mqtt_topic block. Otherwise
                    // the topics saved by saveMqttInfo at login are kept.
                    if (freshMainData.getMqtt_topic() != null) {
                        SpUtil.put(KEY_MQTT_INFO_TOPICS, NetDataFormat.toJSONString(freshMainData.getMqtt_topic().getSubscribe_topic()));
                    }
                    if (listener != null) {
                        // The caller receives only keyNormal serialized as JSON, not the whole
                        // reply.
                        listener.onSuccess(code, NetDataFormat.toJSONString(freshMainData.getKeyNormal()));
                    }
                }
            }

            @Override
            public void onError(int code, String result) {
                if (listener != null) {
                    listener.onError(code, result);
                }
            }
        }));
    }

    /**
     * 是否有默认房间
     *
     * @return
     */
    public boolean hasDefRoom() {
        // A default room exists exactly when a uid is cached. Only saveDefRoom writes or removes
        // that key, and it does so through refreshMainData and getRooms.
        String defRoomUid = (String) SpUtil.get(KEY_DEF_ROOM_UID, "");
        return !TextUtils.isEmpty(defRoomUid);
    }

    /**
     * sipInfo
     *
     * @return
     */
    public SipInfo getSipInfo() {
        // Parses the JSON that saveSipInfo wrote at login. That JSON is the re-serialized SipInfo,
        // not the raw server text.
        return NetDataFormat.getDataByT(SipInfo.class, (String) SpUtil.get(KEY_SIP_INFO_JSON, ""));
    }

    /**
     * 开门
     *
     * @param guid
     * @param listener
     */
    public void openDoor(String guid, ZghlStateListener listener) {
        Map<String, String> map = new HashMap<>();
        map.put("guid", guid);
        // Only the door guid is sent. The outcome reaches the listener through DataCallBack
        // without local caching.
        OkGoHttp.getInstance().post("openDoor", UrlConfig.getOpenDoorUrl(), map, new DataCallBack(listener));
    }

    /**
     * okGoGet
     *
     * @param map
     * @param url
     * @param listener
     */
    public void getRequest(Map<String, String> map, String url, ZghlStateListener listener) {
        // Generic pass-throughs. Each verb uses one fixed request tag for all its calls, whatever
        // the URL.
        OkGoHttp.getInstance().get("okGoGET", url, map, new DataCallBack(listener));
    }

    /**
     * okGoPost
     *
     * @param map
     * @param url
     * @param listener
     */
    public void postRequest(Map<String, String> map, String url, ZghlStateListener listener) {
        OkGoHttp.getInstance().post("okGoPOST", url, map, new DataCallBack(listener));
    }

    /**
     * okGoPut
     *
     * @param map
     * @param url
     * @param listener
     */
    public void putRequest(Map<String, String> map, String url, ZghlStateListener listener) {
        OkGoHttp.getInstance().put("okGoPUT", url, map, new DataCallBack(listener));
    }


    /**
     * okGoDelete
     *
     * @param map
     * @param url
     * @param listener
     */
    public void deleteRequest(Map<String, String> map, String url, ZghlStateListener listener) {
        OkGoHttp.getInstance().delete("okGoDelete", url, map, new DataCallBack(listener));
    }


    /**
     * 返回本月最后一天 23:59 作为默认过期时间
     *
     * @return
     */
    public String getDefaultExpireDate() {
        // Gives the last day of the current month. On 10 March, adding a month gives 10 April, and
        // setting day 0 then rolls back to 31 March, formatted as "yyyy-MM-dd" plus " 23:59". On
        // 31 January, adding a month lands in late February, and day 0 gives 31 January.
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, 1);
        calendar.set(Calendar.DAY_OF_MONTH, 0);
        return sd.format(calendar.getTime()) + " 23:59";
    }


    /**
     * 取消下载
     */
    public void cancelDownload() {
        // Cancels by the "downloadFile" tag, which every downloadFile call uses, so it stops any
        // download started through this helper.
        OkGoHttp.getInstance().cancelRequest("downloadFile");
    }

    /**
     * 自定义下载文件名
     *
     * @param url
     * @param filePath
     * @param fileName
     * @param listener
     */
    public void downloadFile(String url, String filePath, String fileName, ZghlFileListener listener) {
        // Sent as a POST; DataFileCallBack gets the target directory, file name and listener for
        // the saved file.
        OkGoHttp.getInstance().downloadByPost("downloadFile", url, new DataFileCallBack(filePath, fileName, listener));
    }

    /**
     * 保存默认房间信息
     *
     * @param roomInfo
     */
    public void saveDefRoom(RoomInfo roomInfo) {
        // A null room, or one without a uid, removes every default-room key. KEY_DEF_ROOM_ID is
        // not on this list because refreshMainData writes it separately.
        if (roomInfo == null || TextUtils.isEmpty(roomInfo.getUid())) {
            SpUtil.remove(KEY_DEF_ROOM_UID);
            SpUtil.remove(KEY_DEF_ROOM_DND);
            SpUtil.remove(KEY_DEF_PROJECT_NAME);
            SpUtil.remove(KEY_DEF_ROOM_NAME);
            SpUtil.remove(KEY_DEF_ROOM_TRANSFER_PHONE);
            SpUtil.remove(KEY_DEF_ROOM_IDENTITY);
            SpUtil.remove(KEY_DEF_ROOM);
            SpUtil.remove(KEY_DEF_ROOM_TUYA_HOME_ID);
            SpUtil.remove(KEY_DEF_ROOM_ACCREDIT);
            SpUtil.remove(KEY_DEF_ROOM_FACE_CONFIG);
            SpUtil.remove(KEY_DEF_ROOM_FACE_MODE);
            SpUtil.remove(KEY_DEF_ROOM_FACE_VIDEO_URL);
            SpUtil.remove(KEY_DEF_ROOM_FACE_EXPIRE_TIME);
            SpUtil.remove(KEY_DEF_ROOM_PROJECT_ID);
            SpUtil.remove(KEY_DEF_ROOM_BUILDING_UID);
        } else {
            SpUtil.put(KEY_DEF_PROJECT_NAME, roomInfo.getProject_name());
            // The display name joins project, building and room with hyphens; project "P",
            // building "B" and room "101" give "P-B-101".
            SpUtil.put(KEY_DEF_ROOM_NAME, roomInfo.getProject_name() + "-" + roomInfo.getBuilding_name() + "-" + roomInfo.getRoom_name());
            SpUtil.put(KEY_DEF_ROOM_UID, roomInfo.getUid());
            SpUtil.put(KEY_DEF_ROOM_DND, roomInfo.getUr_dnd());
            SpUtil.put(KEY_DEF_ROOM_IDENTITY, roomInfo.getUr_identity());
            SpUtil.put(KEY_DEF_ROOM_TRANSFER_PHONE, roomInfo.getUr_transfer_phone());
            SpUtil.put(KEY_DEF_ROOM_TUYA_HOME_ID, roomInfo.getTuya_home_id());
            SpUtil.put(KEY_DEF_ROOM_ACCREDIT, roomInfo.getApp_accredit());

            // Face keys are written only when the room has a face config. Without one, any face
            // values cached for an earlier room stay in place.
            if (roomInfo.getFace_config() != null) {
                SpUtil.put(KEY_DEF_ROOM_FACE_CONFIG, NetDataFormat.toJSONString(roomInfo.getFace_config()));
                SpUtil.put(KEY_DEF_ROOM_FACE_MODE, roomInfo.getFace_config().getCharge_mode());
                SpUtil.put(KEY_DEF_ROOM_FACE_VIDEO_URL, roomInfo.getFace_config().getFace_video_url());
                SpUtil.put(KEY_DEF_ROOM_FACE_EXPIRE_TIME, roomInfo.getFace_config().getExpire_time());
            }
            // Project id and building uid come from this room's fields. getRooms overwrites both
            // straight after this call.
            SpUtil.put(KEY_DEF_ROOM_PROJECT_ID, roomInfo.getProject_id());
            SpUtil.put(KEY_DEF_ROOM_BUILDING_UID, roomInfo.getBuilding_uid());
            SpUtil.put(KEY_DEF_ROOM, NetDataFormat.toJSONString(roomInfo));
        }
    }

    /**
     * 设置默认房间
     */
    public void setDefRoom(String room_uid, final ZghlStateListener listener) {
        // The room uid is appended to the URL with no added separator. This method stores nothing
        // locally; the cached default room changes only when refreshMainData or getRooms runs
        // afterwards.
        String url = UrlConfig.getSetDefRoomUrl() + room_uid;
        OkGoHttp.getInstance().put("setDefRoom", url, null, new DataCallBack(listener));
    }

    /**
     * 获取七牛token
     *
     * @param size
     * @param listener
     */
    public void getQiniuToken(int size, ZghlStateListener listener) {
        Map<String, String> map = new HashMap<>();
        // The size is sent as a decimal string. The token in the reply is not cached here.
        map.put("size", size + "");
        OkGoHttp.getInstance().get("getQiNiuToken", UrlConfig.getQiniuTokenUrl(), map, new DataCallBack(listener));
    }

    /**
     * 申请钥匙
     *
     * @param recordType    记录类型
     * @param user_id_card    身份证
     * @param projectId    小区 id
     * @param buildId    楼栋 id
     * @param roomId    房间 id
     * @param user_realname    真实姓名
     * @param identityType    证明类型
     * @param recordRemark    申请备注
     * @param fileNameList    上传的证件文件名称.
     * @param listener
     */
    public void applyKeys(String recordType, String user_id_card, String projectId, String buildId, String roomId, String user_realname, String identityType, String recordRemark, List<String> fileNameList, ZghlStateListener listener) {
        Map<String, String> map = new HashMap<>();
        map.put("record_type", recordType);
        // The id card is left out when empty; applyVisitorKey relies on this by passing "".
        if (!TextUtils.isEmpty(user_id_card)) {
            map.put("user_id_card", user_id_card);
        }
        map.put("record_identity", identityType);
        map.put("user_realname", user_realname);
        map.put("project_id", projectId);
        map.put("building_id", buildId);
        map.put("room_id", roomId);
        map.put("record_remark", recordRemark);
        // One to three file names go into record_id_card_a, b and c in order. A null list, an
        // empty list or more than three names adds none of these fields.
        if (fileNameList != null) {
            if (fileNameList.size() == 1) {
                map.put("record_id_card_a", fileNameList.get(0));
            } else if (fileNameList.size() == 2) {
                map.put("record_id_card_a", fileNameList.get(0));
                map.put("record_id_card_b", fileNameList.get(1));
            } else if (fileNameList.size() == 3) {
                map.put("record_id_card_a", fileNameList.get(0));
                map.put("record_id_card_b", fileNameList.get(1));
                map.put("record_id_card_c", fileNameList.get(2));
            }
        }
        OkGoHttp.getInstance().post("applyKeys", UrlConfig.getApplyKeysUrl(), map, new DataCallBack(listener));
    }

    /**
     * 申请访客钥匙
     *
     * @param projectId    小区 id
     * @param buildId    楼栋 id
     * @param roomId    房间 id
     * @param identityType    身份类型
     * @param recordRemark    申请备注
     * @param listener
     */
    public void applyVisitorKey(String projectId, String buildId, String roomId, String identityType, String recordRemark, final ZghlStateListener listener) {
        // Visitor requests use record type "2", the real name cached at login, no id card and no
        // files.
        String user_realname = (String) SpUtil.get(KEY_USER_REALNAME, "");
        applyKeys("2", "", projectId, buildId, roomId, user_realname, identityType, recordRemark, null, listener);
    }

    /**
     * 获取钥匙记录列表
     *
     * @param page    页码
     * @param listener
     */
    public void getKeyRecords(int page, ZghlStateListener listener) {
        String url = UrlConfig.getApplyKeysRecordUrl();
        Map<String, String> map = new HashMap<>();
        map.put("page", page + "");
        // The page size is fixed at 10 and the page number comes from the caller.
        map.put("size", "10");
        OkGoHttp.getInstance().get("applyKeysRecord", url, map, new DataCallBack(listener));
    }

    /**
     * 获取社区列表
     *
     * @param listener
     */
    public void getCommunities(ZghlStateListener listener) {
        // The same "getCommunity" tag is used for the unfiltered list and for
        // getCommunitiesByRegion.
        OkGoHttp.getInstance().get("getCommunity", UrlConfig.getCommunityUrl(), null, new DataCallBack(listener));
    }

    /**
     * 根据区域id获取社区列表
     *
     * @param region_id    区域id
     * @param listener
     */
    public void getCommunitiesByRegion(String region_id, ZghlStateListener listener) {
        Map<String, String> map = new HashMap<>();
        map.put("region_id", region_id);
        OkGoHttp.getInstance().get("getCommunity", UrlConfig.getCommunityUrl(), map, new DataCallBack(listener));
    }

    /**
     * 获取小区的楼栋列表
     *
     * @param areaId    小区 id
     * @param listener
     */
    public void getBuildings(String areaId, ZghlStateListener listener) {
        Map<String, String> map = new HashMap<>();
        map.put("project_id", areaId);
        OkGoHttp.getInstance().get("getBuildings", UrlConfig.getBuildingsUrl(), map, new DataCallBack(listener));
    }

    /**
     * 搜索小区
     *
     * @param project_name    小区名称
     * @param page    页码
     * @param listener
     */
    public void searchCommunity(String project_name, int page, ZghlStateListener listener) {
        Map<String, String> map = new HashMap<>();
        map.put("project_name", project_name);
        map.put("page", "" + page);
        // The search page size is fixed at 20.
        map.put("size", "20");
        OkGoHttp.getInstance().get("searchCommunity", UrlConfig.getSearchCommunityUrl(), map, new DataCallBack(listener));
    }

    /**
     * 根据房间uid查询社区
     *
     * @param listener
     */
    public void searchCommunityByRoom(String roomUid, ZghlStateListener listener) {
        // The room uid is appended after a slash. The tag is shared with searchCommunity.
        OkGoHttp.getInstance().get("searchCommunity", UrlConfig.getCommunityByRoomUrl() + "/" + roomUid, null, new DataCallBack(listener));
    }

    /**
     * 根据楼栋列表 获取房间列表
     *
     * @param building_uid    楼栋 id
     * @param listener
     */
    public void getRoomsByBuilding(String building_uid, ZghlStateListener listener) {
        String url = UrlConfig.getBuildingRoomsUrl();
        Map<String, String> map = new HashMap<>();
        map.put("building_id", building_uid);
        OkGoHttp.getInstance().get("getRooms", url, map, new DataCallBack(listener));
    }

    /**
     * 获取我的房间列表
     *
     * @param listener
     */
    public void getRooms(final ZghlStateListener listener) {
        String url = UrlConfig.getRoomsUrl();
        Map<String, String> map = new HashMap<>();
        // Only the first page of up to 50 rooms is read. A default room beyond that page is not
        // picked up.
        map.put("page", "1");
        map.put("size", "50");
        OkGoHttp.getInstance().get("getRooms", url, map, new DataCallBack(new ZghlStateListener() {
            @Override
            public void onSuccess(int code, String result) {
                AllRooms allRooms = NetDataFormat.getDataByT(AllRooms.class, result);
                if (allRooms != null && allRooms.getData() != null && allRooms.getData().size() > 0) {
                    int size = allRooms.getData().size();
                    for (int i = 0; i < size; i++) {
                        RoomInfo roomInfo = allRooms.getData().get(i);
                        // The loop stops at the first room marked "Y", so a later duplicate mark
                        // is ignored.
                        if ("Y".equals(roomInfo.getUr_default_room())) {//设置我的默认的房间
                            saveDefRoom(roomInfo);
                            // saveDefRoom has just stored project_id and building_uid. These two
                            // lines replace them with p_id and building_id, so they must stay
                            // after that call.
                            SpUtil.put(KEY_DEF_ROOM_PROJECT_ID, roomInfo.getP_id());
                            SpUtil.put(KEY_DEF_ROOM_BUILDING_UID, roomInfo.getBuilding_id());
                            break;
                        }
                    }
                }
                if (listener != null) {
                    // The listener gets the whole parsed list re-serialized, whether or not a
                    // default room was found.
                    listener.onSuccess(code, NetDataFormat.toJSONString(allRooms));
                }
            }

            @Override
            public void onError(int code, String result) {
                if (listener != null) {
                    listener.onError(code, result);
                }
            }
        }));
    }

    /**
     * 获取国家区号列表
     *
     * @param listener
     */
    public void getCountryCode(ZghlStateListener listener) {
        OkGoHttp.getInstance().get("getCountryCode", UrlConfig.getCountryCodeUrl(), null, new DataCallBack(listener));
    }

    /**
     * 注册面部识别
     *
     * @param faceImg    头像地址
     * @param listener
     */
    public void registerFace(String faceImg, ZghlStateListener listener) {
        Map<String, String> map = new HashMap<>();
        map.put("face_image", faceImg);
        OkGoHttp.getInstance().post("registerMyFace", UrlConfig.getRegisterFaceUrl(), map, new DataCallBack(new ZghlStateListener() {
            @Override
            public void onSuccess(int code, String result) {
                // The local face flag and count are set right away, without waiting for
                // refreshMainData; the count becomes 1.
                SpUtil.put(KEY_HAS_FACE, true);
                SpUtil.put(KEY_FACE_NUM, 1);
                if (listener != null) {
                    listener.onSuccess(code, result);
                }
            }

            @Override
            public void onError(int code, String result) {
                if (listener != null) {
                    listener.onError(code, result);
                }
            }
        }));
    }

    /**
     * 删除人脸识别
     *
     * @param guid
     * @param listener
     */
    public void deleteFace(String guid, ZghlStateListener listener) {
        String url = UrlConfig.getFaceUrl() + "/" + guid;
        OkGoHttp.getInstance().delete("deleteFace", url, null, new DataCallBack(new ZghlStateListener() {
            @Override
            public void onSuccess(int code, String result) {
                // Deleting a face resets the flag to false and the count to 0 locally.
                SpUtil.put(KEY_HAS_FACE, false);
                SpUtil.put(KEY_FACE_NUM, 0);
                if (listener != null) {
                    listener.onSuccess(code, result);
                }
            }

            @Override
            public void onError(int code, String result) {
                if (listener != null) {
                    listener.onError(code, result);
                }
            }
        }));
    }

    /**
     * 获取face信息
     *
     * @param listener
     */
    public void getFaceInfo(ZghlStateListener listener) {
        String url = UrlConfig.getFaceUrl();
        OkGoHttp.getInstance().get("getFaceInfo", url, null, new DataCallBack(listener));
    }

    /**
     * 获取默认房间的人脸配置
     *
     * @return
     */
    public FaceConfig getFaceConfig() {
        return NetDataFormat.getDataByT(FaceConfig.class, (String) SpUtil.get(KEY_DEF_ROOM_FACE_CONFIG, ""));
    }

    /**
     * 是否设置面部信息
     *
     * @return
     */
    public boolean hasFace() {
        // False until refreshMainData, registerFace or deleteFace writes the flag.
        return (Boolean) SpUtil.get(KEY_HAS_FACE, false);
    }

    /**
     * 返回人脸数量
     *
     * @return
     */
    public int getFaceNum() {
        // The default of -1 means no count was ever recorded, which tells it apart from the 0 that
        // deleteFace or refreshMainData store.
        return (Integer) SpUtil.get(KEY_FACE_NUM, -1);
    }


    /**
     * 获取人脸上传的七牛token
     *
     * @param listener
     */
    public void getFaceQiniuToken(ZghlStateListener listener) {
        String url = UrlConfig.getFaceQiniuTokenUrl();
        OkGoHttp.getInstance().get("getFaceQiNiuToken", url, null, new DataCallBack(listener));
    }

    /**
     * 保存优惠券数量
     *
     * @param couponCount
     */
    public void saveCouponCount(int couponCount) {
        SpUtil.put(KEY_FRESH_COUPONCOUNT, couponCount);
    }

    /**
     * 注册家庭成员头像
     *
     * @param roomUid
     * @param faceImg    头像地址
     * @param listener
     */
    public void registerFamilyFace(String roomUid, String faceImg, ZghlStateListener listener) {
        Map<String, String> map = new HashMap<>();
        map.put("uid", roomUid);
        map.put("face_image", faceImg);
        // The room uid goes under "uid" together with the image address. This call does not touch
        // the local face flag or count.
        OkGoHttp.getInstance().post("registerMyFamilyFace", UrlConfig.getFamilyFaceUrl(), map, new DataCallBack(listener));
    }

    /**
     * 获取授权的房间
     *
     * @param listener
     */
    public void getOauthRoomList(ZghlStateListener listener) {
        String url = UrlConfig.getOauthRoomListUrl();
        OkGoHttp.getInstance().get("getUrlOauthroomList", url, null, new DataCallBack(listener));
    }

    /**
     * 授权
     *
     * @param map
     * @param listener
     */
    public void addOauth(Map<String, String> map, ZghlStateListener listener) {
        OkGoHttp.getInstance().post("addOauth", UrlConfig.getAddOauthUrl(), map, new DataCallBack(listener));
    }

    /**
     * 修改授权
     *
     * @param uid
     * @param map
     * @param listener
     */
    public void editOauth(String uid, Map<String, String> map, ZghlStateListener listener) {
        // The uid is joined to getOauthUrl with no added slash, the same as in deleteOauth.
        String url = UrlConfig.getOauthUrl() + uid;
        OkGoHttp.getInstance().put("editOauth", url, map, new DataCallBack(listener));
    }


    /**
     * 删除授权
     *
     * @param uid
     * @param listener
     */
    public void deleteOauth(String uid, ZghlStateListener listener) {
        String url = UrlConfig.getOauthUrl() + uid;
        OkGoHttp.getInstance().delete("deleteOauth", url, null, new DataCallBack(listener));
    }

    /**
     * 上传文件到私有服务器
     *
     * @param url
     * @param map
     * @param dataFile
     * @param listener
     */
    public void uploadPrivateFile(String url, Map<String, String> map, File dataFile, ZghlStateListener listener) {
        // The file and the map go to the caller's URL through OkGoHttp.uploadFile. Nothing from
        // the reply is cached.
        OkGoHttp.getInstance().uploadFile("uploadFile2Private", url, map, dataFile, new DataCallBack(listener));
    }

    /**
     * 检测授权
     *
     * @param phone
     * @param listener
     */
    public void checkOauth(String phone, ZghlStateListener listener) {
        String url = UrlConfig.getCheckOauthUrl();
        Map<String, String> map = new HashMap<>();
        map.put("phone", phone);
        OkGoHttp.getInstance().get("checkOauth", url, map, new DataCallBack(listener));
    }

    /**
     * 获取私有库的token
     *
     * @param url
     * @param map
     * @param listener
     */
    public void getPrivateToken(String url, Map<String, String> map, ZghlStateListener listener) {
        // Uses getDirect rather than get; the caller supplies the full URL and the parameters.
        OkGoHttp.getInstance().getDirect("getPrivateToken", url, map, new DataCallBack(listener));
    }

    /**
     * 获取私有库的token列表
     *
     * @param url
     * @param map
     * @param listener
     */
    public void getPrivateTokenList(String url, Map<String, String> map, ZghlStateListener listener) {
        OkGoHttp.getInstance().getDirect("getPrivateTokenList", url, map, new DataCallBack(listener));
    }

    /**
     * 获取临时密码
     */
    public void getTempPasswordForDefRoom(ZghlStateListener listener) {
        // Uses the cached default room uid, which is "" when no default room is set.
        String defRoomUid = (String) SpUtil.get(KEY_DEF_ROOM_UID, "");
        getTempPassword(defRoomUid, listener);
    }

    /**
     * 获取临时密码
     *
     * @param roomUid    房间uid
     * @param listener
     */
    public void getTempPassword(String roomUid, ZghlStateListener listener) {
        String url = UrlConfig.getTempPasswordUrl() + roomUid;
        OkGoHttp.getInstance().get("getTempPassword", url, null, new DataCallBack(listener));
    }


    /**
     * 更新电话
     *
     * @param transferPhone
     * @param listener
     */
    public void updateTransferPhone(String transferPhone, ZghlStateListener listener) {
        String def_room_uid = (String) SpUtil.get(KEY_DEF_ROOM_UID, "");
        updateTransferPhoneForRoom(def_room_uid, transferPhone, listener);
    }

    /**
     * 更新默认房间转移电话
     *
     * @param roomUid
     * @param transferPhone
     * @param listener
     */
    public void updateTransferPhoneForRoom(String roomUid, final String transferPhone, final ZghlStateListener listener) {
        // Both the room uid and the phone go in the URL path. On success the phone is cached as
        // the default room's transfer phone, whatever room uid was passed.
        String url = UrlConfig.getTransferPhoneUrl() + roomUid + "/" + transferPhone;
        OkGoHttp.getInstance().put("upDateTransferPhone", url, null, new DataCallBack(new ZghlStateListener() {
            @Override
            public void onSuccess(int code, String result) {
                saveTransferPhone(transferPhone);
                if (listener != null) {
                    listener.onSuccess(code, result);
                }
            }

            @Override
            public void onError(int code, String result) {
                if (listener != null) {
                    listener.onError(code, result);
                }
            }
        }));
    }

    /**
     * 保存转接电话
     *
     * @param transferPhone
     */
    private void saveTransferPhone(String transferPhone) {
        SpUtil.put(KEY_DEF_ROOM_TRANSFER_PHONE, transferPhone);
    }

    /**
     * 发送免费短信
     *
     * @param phone    手机
     * @param listener
     */
    public void sendFreeSms(String phone, ZghlStateListener listener) {
        // Sends for the cached default room; the uid is "" when none is set.
        String roomUid = (String) SpUtil.get(KEY_DEF_ROOM_UID, "");
        sendFreeSmsToRoom(roomUid, phone, listener);

    }

    /**
     * 发送手机验证码
     */
    public void sendFreeSmsToRoom(String roomUid, String phone, ZghlStateListener listener) {
        String url = UrlConfig.getFreeSmsUrl();
        Map<String, String> map = new HashMap<>();
        map.put("uid", roomUid);
        map.put("phone", phone);
        OkGoHttp.getInstance().post("sendFreeSMS", url, map, new DataCallBack(listener));
    }

    /**
     * 获取广告
     *
     * @param listener
     */
    public void getAdByBuilding(ZghlStateListener listener) {
        // Uses the building uid cached by saveDefRoom or getRooms, or "" when none is set.
        String buildingUid = (String) SpUtil.get(KEY_DEF_ROOM_BUILDING_UID, "");
        Map<String, String> map = new HashMap<>();
        map.put("building_uid", buildingUid);
        OkGoHttp.getInstance().get("getAD", UrlConfig.getAdUrl(), map, new DataCallBack(listener));
    }

    /**
     * 获取广告
     */
    public void getAdByRoom(ZghlStateListener listener) {
        // The default room uid is added after a slash, so with no default room the URL ends in a
        // bare slash.
        String defRoomUid = (String) SpUtil.get(KEY_DEF_ROOM_UID, "");
        OkGoHttp.getInstance().get("getAD", UrlConfig.getAdUrl() + "/" + defRoomUid, null, new DataCallBack(listener));
    }

    /**
     * 统一广告，参数根据用户缓存的社区和手机号组装
     *
     * @param listener
     */
    public void getUnifiedAd(ZghlStateListener listener) {
        // Project id and phone come from the caches filled by getRooms, saveDefRoom and login. num
        // asks for one entry.
        String projectId = (String) SpUtil.get(KEY_DEF_ROOM_PROJECT_ID, "");
        String userPhone = (String) SpUtil.get(KEY_USER_PHONE, "");
        Map<String, String> map = new HashMap<>();
        map.put("project_id", projectId + "");
        map.put("user_phone", userPhone + "");
        map.put("num", "1");
        OkGoHttp.getInstance().get("getAD", UrlConfig.getUnifiedAdUrl(), map, new DataCallBack(2, listener));
    }

    /**
     * adList
     */
    public void getAdList(ZghlStateListener listener) {
        // The ad host comes from the app config JSON cached by refreshMainData. It must start with
        // "http"; otherwise the listener gets -1 "UN_ERROR" and no request is sent.
        AppConfigInfo appConfigInfo = NetDataFormat.getDataByT(AppConfigInfo.class, getFreshAppConfig());
        if (appConfigInfo != null && !TextUtils.isEmpty(appConfigInfo.getAd_host()) && appConfigInfo.getAd_host().startsWith("http")) {
            String url = appConfigInfo.getAd_host() + "/openapi/v1/appad";
            String ad_token = (String) SpUtil.get(KEY_AD_TOKEN, "");
            // "Bearer " is added only when an ad token was cached at login. getWithHeader sends it
            // on this request instead of the shared header.
            ad_token = TextUtils.isEmpty(ad_token) ? ad_token : "Bearer " + ad_token;
            String projectId = (String) SpUtil.get(KEY_DEF_ROOM_PROJECT_ID, "");
            String userPhone = (String) SpUtil.get(KEY_USER_PHONE, "");
            Map<String, String> map = new HashMap<>();
            map.put("project_id", projectId + "");
            map.put("user_phone", userPhone + "");
            OkGoHttp.getInstance().getWithHeader("getAD", OkGoHttp.AUTHORIZATION_HEADER, ad_token, url, map, new DataCallBack(2, listener));
        } else {
            if (listener != null) {
                listener.onError(-1, "UN_ERROR");
            }
        }
    }

    /**
     * 获取弹框广告
     *
     * @param listener
     */
    public void getPopupAd(ZghlStateListener listener) {
        AppConfigInfo appConfigInfo = NetDataFormat.getDataByT(AppConfigInfo.class, getFreshAppConfig());
        if (appConfigInfo != null && !TextUtils.isEmpty(appConfigInfo.getAd_host()) && appConfigInfo.getAd_host().startsWith("http")) {
            // Same flow as getAdList against the popup path, with num fixed at 1.
            String url = appConfigInfo.getAd_host() + "/openapi/v1/appad/popup";
            String ad_token = (String) SpUtil.get(KEY_AD_TOKEN, "");
            ad_token = TextUtils.isEmpty(ad_token) ? ad_token : "Bearer " + ad_token;
            String projectId = (String) SpUtil.get(KEY_DEF_ROOM_PROJECT_ID, "");
            String userPhone = (String) SpUtil.get(KEY_USER_PHONE, "");
            Map<String, String> map = new HashMap<>();
            map.put("project_id", projectId + "");
            map.put("user_phone", userPhone + "");
            map.put("num", "1");
            OkGoHttp.getInstance().getWithHeader("getAD", OkGoHttp.AUTHORIZATION_HEADER, ad_token, url, map, new DataCallBack(2, listener));
        } else {
            if (listener != null) {
                listener.onError(-1, "UN_ERROR");
            }
        }
    }


    /**
     * 获取第三方服务列表
     *
     * @param listener
     */
    public void getThirdServices(ZghlStateListener listener) {
        String url = UrlConfig.getThirdServiceUrl();
        OkGoHttp.getInstance().get("getThirdService", url, null, new DataCallBack(listener));
    }

    /**
     * 获取公告列表
     *
     * @param listener
     */
    public void getNoticeList(int page, ZghlStateListener listener) {
        Map<String, String> map = new HashMap<>();
        map.put("page", page + "");
        map.put("size", "30");
        // The notice page size is fixed at 30; getUnreadNotices instead passes the caller's count
        // as num.
        OkGoHttp.getInstance().get("getNoticeList", UrlConfig.getNoticeUrl(), map, new DataCallBack(listener));
    }

    /**
     * 获取未读公告
     */
    public void getUnreadNotices(int num, ZghlStateListener listener) {
        Map<String, String> map = new HashMap<>();
        map.put("num", num + "");
        OkGoHttp.getInstance().get("getNoticeUnRead", UrlConfig.getUnreadNoticeUrl(), map, new DataCallBack(listener));
    }

    /**
     * 删除公告
     */
    public void deleteNotice(String uid, ZghlStateListener listener) {
        String url = UrlConfig.getNoticeUrl() + "/" + uid;
        OkGoHttp.getInstance().delete("deleteNotice", url, null, new DataCallBack(listener));
    }

    /**
     * 处理来自Py的消息推送请求
     *
     * @param message
     */
    public void handleCallUpPush(String message) {
        // The envelope is parsed first; its m field is re-serialized and parsed again as MQFromPY.
        // The f value sits on the envelope, not inside m, so it is copied across before saving.
        MqttData data = NetDataFormat.getDataByT(MqttData.class, message);
        MQFromPY m = NetDataFormat.getDataByT(MQFromPY.class, NetDataFormat.toJSONString(data.getM()));
        m.setF(data.getF());
        saveCallUpInfo(m);
    }

    /**
     * 保存呼叫的信息
     *
     * @param m
     */
    public void saveCallUpInfo(MQFromPY m) {
        // A single slot: each new call replaces the stored call info, so getCallUpInfo always
        // returns the latest one.
        SpUtil.remove(KEY_MQTT_CALL_UP_INFO);
        CallUpInfo callUpInfo = new CallUpInfo(m.getSip(), m.getUrl(), m.getGuid(), m.getMySip(), m.getComm(), m.getName(), m.getF(), m.getTimestamp());
        SpUtil.put(KEY_MQTT_CALL_UP_INFO, NetDataFormat.toJSONString(callUpInfo));
    }

    /**
     * 获取保存的呼叫信息
     *
     * @return
     */
    public CallUpInfo getCallUpInfo() {
        return NetDataFormat.getDataByT(CallUpInfo.class, (String) SpUtil.get(KEY_MQTT_CALL_UP_INFO, ""));
    }

    /**
     * 获取Mqtt订阅主题
     *
     * @return
     */
    public List<String> getMqttTopics() {
        // Reads the JSON array written by saveMqttInfo at login or replaced by refreshMainData.
        return NetDataFormat.getDataByTArray((String) SpUtil.get(KEY_MQTT_INFO_TOPICS, ""), String.class);
    }

    /**
     * 返回Mqtt数据
     *
     * @return
     */
    public MqttInfo getMqttInfo() {
        // Returns the raw MQTT JSON stored by saveMqttInfo, parsed again on every call.
        return NetDataFormat.getDataByT(MqttInfo.class, (String) SpUtil.get(KEY_MQTT_INFO, ""));
    }

    /**
     * 设置房间免打扰
     *
     * @param json
     * @param listener
     */
    public void setRoomAlarm(String json, ZghlStateListener listener) {
        Map<String, String> map = new HashMap<>();
        // The caller's JSON goes unchanged as one "dnds" form field.
        map.put("dnds", json);
        OkGoHttp.getInstance().post("setRoomAlarm", UrlConfig.getRoomAlarmUrl(), map, new DataCallBack(listener));
    }

    /**
     * 获取开门信息
     *
     * @param page    page
     * @param size    size
     * @param date    Y-m时间
     * @param listener
     */
    public void getOpenDoorRecords(int page, int size, String date, ZghlStateListener listener) {
        // Uses the cached default room uid and passes the date on as the month parameter.
        String uid = (String) SpUtil.get(KEY_DEF_ROOM_UID, "");
        getOpenDoorRecordsByRoom(uid, page, size, date, listener);
    }

    /**
     * 获取指定房间的开门记录
     *
     * @param listener
     */
    public void getOpenDoorRecordsByRoom(String uid, int page, int size, String month, ZghlStateListener listener) {
        String url = UrlConfig.getOpenDoorRecordUrl();
        Map<String, String> map = new HashMap<>();
        map.put("uid", uid);
        map.put("page", page + "");
        map.put("size", size + "");
        map.put("month", month + "");
        OkGoHttp.getInstance().get("getOpenDoorRecord", url, map, new DataCallBack(listener));
    }

    /**
     * 删除房间
     *
     * @param uid
     * @param listener
     */
    public void deleteRoom(String uid, ZghlStateListener listener) {
        String url = UrlConfig.getRoomUrl() + "/" + uid;
        OkGoHttp.getInstance().delete("deleteRoom", url, null, new DataCallBack(listener));
    }

    /**
     * 添加反馈
     *
     * @param content
     * @param listener
     */
    public void sendFeedback(String content, List<String> pictureNameList, ZghlStateListener listener) {
        Map<String, String> map = new HashMap<>();
        String uid = (String) SpUtil.get(KEY_DEF_ROOM_UID, "");
        map.put("uid", uid);
        map.put("content", content);
        // Picture names become indexed fields pictures[0], pictures[1] and so on, in list order; a
        // null or empty list adds none.
        if (pictureNameList != null && pictureNameList.size() > 0) {
            int size = pictureNameList.size();
            for (int i = 0; i < size; i++) {
                map.put("pictures[" + i + "]", pictureNameList.get(i));
            }
        }
        map.put("client_mobile", Build.BRAND + "_" + ZghlUtil.getModel());
        map.put("client_guid", AppUUID.getUUID());
        // The version name gets a "v" prefix, so "1.0" is sent as "v1.0". The remaining fields
        // identify the device and OS release.
        map.put("client_app_version", "v" + ZghlUtil.getAppVersionName());
        map.put("client_app_name", ZghlUtil.getAppName());
        map.put("client_os", Build.VERSION.RELEASE);
        OkGoHttp.getInstance().post("feedBack", UrlConfig.getFeedbackUrl(), map, new DataCallBack(listener));
    }


    /* *******************************内部方法*******************************/

    /**
     * 保存基础地址
     *
     * @param host
     * @param path
     */
    public void saveBaseUrl(String host, String path) {
        // Host and path are joined with no separator, so host "H" and path "/p" give "H/p".
        // UrlConfig.refreshBaseUrl runs after all three entries are written so that it sees the
        // new values.
        SpUtil.putGlobal(SPsConstants.BASE_URL_HOST, host);
        SpUtil.putGlobal(SPsConstants.BASE_URL_PATH, path);
        SpUtil.putGlobal(SPsConstants.BASE_URL, host + path);
        UrlConfig.refreshBaseUrl();
    }

    /**
     * 检查云端授权是否有效
     *
     * @return
     */
    public boolean isOauthValid() {
        // Expiry is compared in seconds since the epoch. clearOauth removes all three entries, so
        // after it runs this returns false until fetchOauth succeeds again.
        long oauth_expires = (long) SpUtil.getGlobal(SPsConstants.OAUTH_EXPIRES, 0L);
        String authToken = (String) SpUtil.getGlobal(KEY_OAUTH_TOKEN, "");
        String baseUrl = (String) SpUtil.getGlobal(SPsConstants.BASE_URL, "");
        long current = System.currentTimeMillis() / 1000;
        if (current < oauth_expires && !TextUtils.isEmpty(authToken) && !TextUtils.isEmpty(baseUrl)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 登录回调
     *
     * @param code
     * @param result
     * @param listener
     */
    private void handleLoginResponse(int code, String result, ZghlStateListener listener) {
        // An unparsable reply gives -1 "UN_ERROR" and nothing is stored. Otherwise the login flag,
        // the user fields, both tokens with their expiries, the ad token and the TOTP secret are
        // cached before the listener hears "OK".
        LoginInfo loginInfo = NetDataFormat.getDataByT(LoginInfo.class, result);
        if (loginInfo == null) {
            listener.onError(-1, "UN_ERROR");
        } else {
            SpUtil.put(KEY_USER_IS_LOGIN, true);
            SpUtil.put(KEY_UID, loginInfo.getUser().getUid());
            SpUtil.put(KEY_USER_PHONE, loginInfo.getUser().getUser_phone());
            SpUtil.put(KEY_USER_REALNAME, loginInfo.getUser().getUser_realname());
            SpUtil.put(KEY_USER_NICKNAME, loginInfo.getUser().getUser_nickname());
            SpUtil.put(KEY_LOGIN_TOKEN, loginInfo.getAccess_token());
            SpUtil.put(KEY_LOGIN_TOKEN_EXPIRE, loginInfo.getAccess_token_expire());
            SpUtil.put(KEY_REFRESH_TOKEN, loginInfo.getRefresh_token());
            SpUtil.put(KEY_REFRESH_TOKEN_EXPIRE, loginInfo.getRefresh_token_expire());
            SpUtil.put(KEY_AD_TOKEN, loginInfo.getAd_token());
            SpUtil.put(KEY_SECRET_KEY, loginInfo.getSecret_key());
            // MQTT and SIP data may arrive as plain JSON or as encrypted text; the two helpers
            // handle both forms before success is reported.
            saveMqttInfo(loginInfo.getMqtt());
            saveSipInfo(loginInfo.getSip());
            listener.onSuccess(code, "OK");
        }
    }

    public static String rsaPrivateKey = "YOUR_RSA_PRIVATE_KEY";

    /**
     * 保存服务器回调的Mqtt信息
     *
     * @param mqtt_info_json
     */
    private void saveMqttInfo(String mqtt_info_json) {
        // Text that is empty or not wrapped in braces is taken as RSA-encrypted, then decrypted
        // and trimmed.
        if(TextUtils.isEmpty(mqtt_info_json) ||
                !mqtt_info_json.startsWith("{") || !mqtt_info_json.endsWith("}")){
            mqtt_info_json = RSAUtils.decrypt(mqtt_info_json);
            mqtt_info_json = mqtt_info_json.trim();
        }
        // The shape is checked again after decryption. If it still fails, the method returns and
        // the previously stored MQTT data stays.
        if (TextUtils.isEmpty(mqtt_info_json) || !mqtt_info_json.startsWith("{") || !mqtt_info_json.endsWith("}")) {
            return;
        }
        MqttInfo mqttInfo = NetDataFormat.getDataByT(MqttInfo.class, mqtt_info_json);
        if (mqttInfo != null) {
            // The JSON text is stored as received, and the topic list is stored separately as a
            // JSON array for getMqttTopics.
            SpUtil.put(KEY_MQTT_INFO, mqtt_info_json);
            SpUtil.put(KEY_MQTT_INFO_TOPICS, NetDataFormat.toJSONString(mqttInfo.getSubscribe_topic()));
        }
    }

    /**
     * 保存SipInfo
     *
     * @param sip_info_json
     */
    private void saveSipInfo(String sip_info_json) {
        if(TextUtils.isEmpty(sip_info_json) ||
                !sip_info_json.startsWith("{") || !sip_info_json.endsWith("}")){
            // Same decryption rule as saveMqttInfo, but with no second shape check; the parse
            // below decides whether anything is stored.
            sip_info_json = RSAUtils.decrypt(sip_info_json);
            sip_info_json = sip_info_json.trim();
        }
        SipInfo sipInfo = NetDataFormat.getDataByT(SipInfo.class, sip_info_json);
        if (sipInfo != null) {
            // The parsed object is re-serialized for getSipInfo, and IP, port and password are
            // also stored as separate entries.
            SpUtil.put(KEY_SIP_INFO_JSON, NetDataFormat.toJSONString(sipInfo));
            SpUtil.put(KEY_SIP_IP, sipInfo.getIp());
            SpUtil.put(KEY_SIP_PORT, sipInfo.getPort());
            SpUtil.put(KEY_SIP_PASSWORD, sipInfo.getPassword());
        }
    }

    /**
     * 清除云端授权数据
     */
    public void clearOauth() {
        // Only token, expiry and base URL entries are removed. Token type and app credentials
        // stay, and refreshOauth reads the credentials right after this call.
        SpUtil.removeGlobal(SPsConstants.OAUTH_EXPIRES);
        SpUtil.removeGlobal(KEY_OAUTH_TOKEN);
        SpUtil.removeGlobal(SPsConstants.BASE_URL_HOST);
        SpUtil.removeGlobal(SPsConstants.BASE_URL_PATH);
        SpUtil.removeGlobal(SPsConstants.BASE_URL);
    }

    /**
     * 清除本地保存的数据
     */
    public void clearLocalData() {
        // Clears both stores, so a full re-init with initOauthTest or initOauthProduct is needed
        // before refreshOauth can work again.
        SpUtil.clear();
        SpUtil.clearGlobal();
    }

    /**
     * 刷新登录token，失败时通知需要重新登录
     *
     * @param code
     * @param result
     * @param listener
     */
    public void refreshLoginToken(ZghlStateListener listener, int code, String result) {
        // The expired login token is dropped first. Even if the refresh fails,
        // getAuthorizationHeader(false) then falls back to the OAuth token.
        SpUtil.remove(KEY_LOGIN_TOKEN);
        SpUtil.remove(KEY_LOGIN_TOKEN_EXPIRE);
        long expire = (long) SpUtil.get(KEY_REFRESH_TOKEN_EXPIRE, 0L);
        String refreshToken = (String) SpUtil.get(KEY_REFRESH_TOKEN, "");
        long current = System.currentTimeMillis() / 1000;
        // The refresh token is used while the current second is at or before its expiry. This is
        // an inclusive check, unlike the strict one in isOauthValid.
        if (current <= expire && !TextUtils.isEmpty(refreshToken)) {
            String tokenType = (String) SpUtil.getGlobal(KEY_TOKEN_TYPE, "Bearer");
            OkGoHttp okGoHttp = OkGoHttp.getInstance();
            // The shared header is switched to the refresh token for this request. Later requests
            // keep that header until another path replaces it.
            OkGoHttp.replaceHeader(OkGoHttp.AUTHORIZATION_HEADER, tokenType + " " + refreshToken);
            okGoHttp.get("freshToken", UrlConfig.getRefreshTokenUrl(), null, new DataCallBack(1, new ZghlStateListener() {
                @Override
                public void onSuccess(int code, String result) {
                    TokenInfo tokenInfo = NetDataFormat.getDataByT(TokenInfo.class, result);
                    if (tokenInfo == null) {
                        if (listener != null) {
                            listener.onError(-1, "UN_ERROR");
                        }
                        return;
                    }
                    SpUtil.put(KEY_LOGIN_TOKEN, tokenInfo.getAccess_token());
                    SpUtil.put(KEY_LOGIN_TOKEN_EXPIRE, tokenInfo.getAccess_token_expire());
                    if (listener != null) {
                        // Only the new access token and its expiry are stored. The listener gets a
                        // retry message instead of the token, so the caller has to repeat its
                        // original request.
                        listener.onSuccess(code, "请再试一次！");
                    }
                }

                @Override
                public void onError(int code, String result) {
                    // A failed refresh logs out through ZghlMClient and sends "need_relogin" to
                    // that client's MQTT listener, which is separate from this helper's own
                    // mqttListener field.
                    ZghlMClient.getInstance().logout();
                    if (ZghlMClient.getInstance().getMqttListener() != null) {
                        ZghlMClient.getInstance().getMqttListener().onReceiveMessage("need_relogin", "" + result);
                    }
                    if (listener != null) {
                        listener.onError(code, result);
                    }
                }
            }));
        } else {
            // Without a usable refresh token, the caller gets back the code and result that
            // triggered the refresh, and "need_relogin" is broadcast.
            listener.onError(code, result);
            if (ZghlMClient.getInstance().getMqttListener() != null) {
                ZghlMClient.getInstance().getMqttListener().onReceiveMessage("need_relogin", "" + result);
            }
        }
    }

    /**
     * 解析门禁二维码，本地有该门禁时直接返回指令，否则到服务器校验
     *
     * @param result
     * @param listener
     * @return
     */
    public String parseQrCode(String result, ZghlStateListener listener) {
        // Only text with the "XW:" prefix is handled. It is base64-decoded from index 2 onward,
        // and anything else gets -1 with an empty message and returns "".
        if (result != null && result.startsWith("XW:")) {
            String content = new String(ZghlUtil.base64Decode(result.substring(2, result.length())));
            String reversed, guid;
            // The decoded text must be longer than 8 characters. It is reversed; the first 8
            // characters of the reversed text become the order and the rest become the guid. A
            // reversed value "ABCDEFGH1234" gives order "ABCDEFGH" and guid "1234".
            if (content.length() > 8) {
                reversed = ZghlUtil.reverse(content);

                LogUtil.e("result", reversed);

                guid = reversed.substring(8, reversed.length());
                LogUtil.e("id form QR", guid);
                String acs_id_all = (String) SpUtil.get(KEY_ACS_ID_ALL, "");
                boolean offlineOpen = false;
                if (!TextUtils.isEmpty(acs_id_all)) {
                    List<String> acs_id_array = NetDataFormat.getDataByTArray(acs_id_all, String.class);
                    if (acs_id_array != null && acs_id_array.size() > 0) {
                        int size = acs_id_array.size();
                        for (int i = 0; i < size; i++) {
                            String savedId = acs_id_array.get(i);
                            LogUtil.e("id form mylist", savedId);
                            // The guid is matched case-insensitively against the door ids that
                            // refreshMainData cached. The first match allows an offline open.
                            if (TextUtils.equals(guid.toLowerCase(), savedId.toLowerCase())) {
                                offlineOpen = true;
                                break;
                            }
                        }
                    }
                }
                String order = reversed.substring(0, 8);
                // A local match reports 200 with the order and also returns it, so callers can use
                // either the return value or the listener.
                if (offlineOpen) {
                    if (listener != null) {
                        listener.onSuccess(200, order);
                    }
                    return order;
                } else {
                    // Without a local match the server is asked only when a listener exists.
                    // "no_local_data" is returned in both cases.
                    if (listener != null) {
                        checkGuidOnServer(guid, order, listener);
                    }
                    return "no_local_data";
                }
            } else {
                if (listener != null) {
                    listener.onError(-1, "");
                }
            }
        } else {
            if (listener != null) {
                listener.onError(-1, "");
            }
        }
        return "";
    }

    /**
     * 检测服务器锁
     *
     * @param guid
     * @param order
     * @param callback
     */
    private void checkGuidOnServer(String guid, final String order, final ZghlStateListener callback) {
        // The guid is appended to the check URL. On success the caller gets the order parsed from
        // the QR code, not the server body. Errors are reported as -2, apart from the -1 that
        // parseQrCode uses for unreadable codes.
        String url = UrlConfig.getCheckGuidUrl() + guid;
        OkGoHttp.getInstance().get("checkGuidByNet", url, null, new DataCallBack(new ZghlStateListener() {

            @Override
            public void onSuccess(int code, String result) {
                if (callback != null) {
                    callback.onSuccess(code, order);
                }
            }

            @Override
            public void onError(int errorCode, String result) {
                if (callback != null) {
                    callback.onError(-2, result);
                }
            }
        }));
    }


}
