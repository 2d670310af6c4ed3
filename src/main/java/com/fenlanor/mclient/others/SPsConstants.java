/*
 * Holds the string keys shared across the client, grouped by area, as the inline comments show.
 * OkGoHttp reads BASE_URL through SpUtil.getGlobal to build absolute request URLs.
 */
package com.fenlanor.mclient.others;

public class SPsConstants {

    //对讲
    public final static String MQTT_INFO = "mqtt_info";
    /**
     * Each value is the constant's name in lower case, except for a few shortened forms noted
     * below. Where a key stores data, changing its string means values saved under the old string
     * are no longer found.
     */
    public final static String MQTT_INFO_TOPICS = "mqtt_info_topics";
    public final static String MQTT_CALL_UP_INFO = "mqtt_call_up_info";
    public final static String SIP_SIP = "sip_sip";
    public final static String SIP_NAME = "sip_name";
    public final static String SIP_IP = "sip_ip";
    public final static String SIP_PORT = "sip_port";
    public final static String SIP_PASSWORD = "sip_password";

    public static final String KEY_NORMAL = "key_normal";  // 普通门禁
    public static final String KEY_NORMAL_LOCK = "key_normal_lock";  // 普通门禁是否锁住
    public static final String ACS_ID_ALL = "acs_id_all"; //门禁key分组id
    public static final String FRESH_DATA_PROJECT_UIDS = "fresh_data_project_uids";
    public static final String FRESH_DATA_LOCK = "fresh_data_lock";
    public static final String FRESH_DATA_COPLOCK = "fresh_data_coplock";
    public static final String FRESH_DATA_LOCAL_PHONE = "fresh_data_local_phone";
    /**
     * The value drops the underscore between "coupon" and "count", so it differs from the
     * lower-case name; use the constant rather than a string built from the name.
     */
    public static final String FRESH_DATA_COUPON_COUNT = "fresh_data_couponcount";
    /**
     * The value is the shortened "appcfg", not the lower-case name.
     */
    public static final String FRESH_DATA_APP_CONFIG = "fresh_data_appcfg";

    public final static String HAS_FACE = "has_face";
    public final static String FACE_NUM = "face_num";

    public final static String DEF_PROJECT_NAME = "def_project_name";
    public final static String DEF_ROOM_ID = "def_room_id";
    public final static String DEF_ROOM_UID = "def_room_uid";
    public final static String DEF_ROOM_DND = "def_room_dnd";
    public final static String DEF_ROOM_NAME = "def_room_name";
    public final static String DEF_ROOM_IDENTITY = "def_room_identity";
    public final static String DEF_ROOM_TRANSFER_PHONE = "def_room_transfer_phone";
    public final static String DEF_ROOM_TUYA_HOME_ID = "def_room_tuya_home_id";//涂鸦家庭ID
    public final static String DEF_ROOM = "def_room";
    public final static String SP_VERSION_CODE = "sp_version_code";
    public final static String DEF_ROOM_PROJECT_MANAGER = "def_room_project_manager";

    /**
     * The value has no underscore between "is" and "login", unlike the constant's name.
     */
    public final static String SP_IS_LOGIN = "sp_islogin";
    public final static String DEF_ROOM_BUILDING_UID = "def_room_building_uid";//楼栋UID
    public final static String DEF_ROOM_PROJECT_ID = "def_room_project_id";//项目ID
    public final static String DEF_ROOM_ACCREDIT = "def_room_accredit";//房间用户授权
    public final static String SP_SD_DEADLINE = "sp_sd_deadline";
    public final static String DEF_ROOM_FACE_CONFIG = "def_room_face_config";
    public final static String SP_FIRST_LAUNCH_QR = "sp_first_launch_qr";
    public final static String DEF_ROOM_FACE_MODE = "def_room_face_mode";//人脸机型
    public final static String COUNTRY_CODE = "country_code";//国家码
    public final static String DEF_ROOM_FACE_VIDEO_URL = "def_room_face_video_url"; //门口机地址
    public final static String APP_ID = "app_id";// 应用ID
    public final static String DEF_ROOM_FACE_EXPIRE_TIME = "def_room_face_expire_time";
    public final static String APP_SECRET = "app_secret"; //应用秘钥

    //oauth
    public final static String OAUTH_TOKEN = "oauth_token";
    public final static String OAUTH_EXPIRES = "oauth_expires";
    public final static String SP_ALL_ROOMS = "sp_all_rooms";
    /**
     * A separate key from BASE_URL; OkGoHttp reads only BASE_URL, so a value stored here does not
     * change the URLs it builds.
     */
    public final static String SP_BASE_URL = "sp_base_url";


    /**
     * Read by OkGoHttp on each relative-path request and placed in front of the path exactly as
     * stored.
     */
    public final static String BASE_URL = "base_url";

    /**
     * BASE_URL_HOST and BASE_URL_PATH are distinct keys; OkGoHttp reads neither of them when it
     * prefixes URLs.
     */
    public final static String BASE_URL_HOST = "base_url_host";
    public final static String BASE_URL_PATH = "base_url_path";

    //登录
    public final static String TOKEN_TYPE = "token_type"; //token_type
    public final static String UID = "uid"; //uid
    public final static String USER_REALNAME = "user_realname";//真实姓名
    public final static String USER_NICKNAME = "user_nickname";//昵称
    public final static String USER_PHONE = "user_phone";//手机号
    public final static String USER_TOTP = "user_totp";//动态密码
    public final static String LOGIN_TOKEN = "login_token";//登录令牌
    public final static String LOGIN_TOKEN_EXPIRE = "login_token_expire";//登录令牌过期时间
    public final static String REFRESH_TOKEN = "refresh_token";//刷新令牌
    public final static String REFRESH_TOKEN_EXPIRE = "refresh_token_expire";//刷新令牌过期时间
    public final static String AD_TOKEN = "ad_token";//访问令牌
    
    public final static String SECRET_KEY = "secret_key";
}
