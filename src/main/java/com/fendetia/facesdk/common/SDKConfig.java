/*
 * Central constant table for the SDK. It holds the server endpoint URLs built from BASE_URL, the
 * JSON field names, the status, error, intent and result codes, the right names, and the storage
 * names and paths. The class has no instance state and no methods. Most fields are compile-time
 * constants, which Java inlines into the code that uses them, so callers must be recompiled after
 * a change here. SD_ROOT_PATH, TEMP_PATH and PICPATH are not constants: Environment is queried
 * when the class is initialized, and only once.
 */
package com.fendetia.facesdk.common;

import android.os.Environment;

/** 
* @ClassName: SDKConfig 
* @Description: SDK参数设定
*/
public class SDKConfig {
	/**
	 * SDK 版本号
	 */
    public static final String SDKVERSION = "20170706";
    /**
     * Human-readable label kept next to the numeric SDKVERSION; the two are separate strings, so a
     * version bump means editing both.
     */
    public static final String SDKVERSIONV = "V1.7.4";
    public static final String SDKCHANNEL="";
    /**
     * 服务器地址
     */
    public static final String BUILD_VERSION = "v1";
    /**
     * BASE_URL ends with a slash and embeds BUILD_VERSION, so changing BUILD_VERSION moves every
     * ACTION_* endpoint below at once.
     */
    public static final String BASE_URL = "https://apis.faceauth.example/" + BUILD_VERSION + "/";
    /**
     * 服务器交互接口
     */
    public static final String ACTION_GETAPPTOKEN = BASE_URL + "token/sdk_get_app_token";
    /**
     * Each endpoint is BASE_URL plus a relative path with no leading slash. For example,
     * ACTION_SDKLOGIN ends with v1/user/sdk_login because BASE_URL already supplies the separator.
     */
    public static final String ACTION_SDKLOGIN = BASE_URL + "user/sdk_login";
    public static final String ACTION_SDKLOGOUT = BASE_URL + "user/sdk_logout";
    public static final String ACTION_GETAUTH = BASE_URL + "user/request_auth_code";
    public static final String ACTION_SDKREQUESTTOKEN = BASE_URL + "app/request_token";
    public static final String ACTION_SDKACCESSTOKEN  = BASE_URL + "app/access_token";
    public static final String ACTION_USERAUTHORIZED  = BASE_URL + "app/user_authorized";
    public static final String ACTION_UIDAUTHORIZED   = BASE_URL + "app/uid_authorized";
    public static final String ACTION_OPENIDAUTHORIZED= BASE_URL + "app/openid_authorized";
    public static final String ACTION_UPDATEAPPINFO   = BASE_URL + "app/user_info";
    public static final String ACTION_UPDATEAPPUID    = BASE_URL + "app/uid";
    public static final String ACTION_CRASH           = BASE_URL + "logs/crash";
    public static final String ACTION_ANALYTICS       = BASE_URL + "logs/experiences";
    public static final String ACTION_USERADDBEHAVIOR = BASE_URL + "user/behavior";
    public static final String ACTION_APPADDBEHAVIOR  = BASE_URL + "app/behavior";    
    /**
     * Multi-segment paths such as user/secure_email/check are appended the same way; the constant
     * builds no query string or parameters.
     */
    public static final String ACTION_CHECKSECUREEMAIL= BASE_URL + "user/secure_email/check";
    public static final String ACTION_SENDSECUREEMAIL = BASE_URL + "user/secure_email/send_verify";
    public static final String ACTION_THAWACCOUNT       = BASE_URL + "app/request_thaw_account";
    public static final String ACTION_GETATTRIBUTES     = BASE_URL + "user/get_attributes";
    public static final String ACTION_APPGETATTRIBUTES  = BASE_URL + "app/get_attributes";
    public static final String ACTION_CHECKAPPTOKEN     = BASE_URL + "check/app_token";    
    public static final String ACTION_REQUESTREBUNDLEACCOUNT = BASE_URL + "app/request_rebundle_account";
    public static final String ACTION_ACTIVE            = BASE_URL + "logs/active";
    public static final String ACTION_GROUPCOMPARE      = BASE_URL + "group/compare";
    public static final String ACTION_VERIFY            = BASE_URL + "user/verify";
    public static final String ACTION_SOUPDATE          = BASE_URL + "sdk/update_files";
    public static final String ACTION_FASTSIGNUP        = BASE_URL + "user/fast_signup";
    public static final String ACTION_ONEKEYSIGNUP      = BASE_URL + "user/sdk_onekey_signup";
    public static final String ACTION_CHECKFAKEIDUSER   = BASE_URL + "user/fake_id";
    public static final String ACTION_LETVSIGNUP        = BASE_URL + "user/sdk_letv_signup";
    public static final String ACTION_HACK_DETECT      = BASE_URL + "app/liveness";//活体检测

    
    
    /**
     * Json解析Key
     */
    public static final String KEY_SDKVERSION      = "sdk_version";
    /**
     * JSON field names are case-sensitive strings, so each value must match the wire spelling
     * exactly, whatever the constant's name suggests.
     */
    public static final String KEY_STATUS          = "status";
    public static final String KEY_MESSAGE         = "message";
    public static final String KEY_ERRORCODE       = "error_code";
    public static final String KEY_DATA            = "data";
    public static final String KEY_APPID           = "app_id";
    public static final String KEY_APPSECRET       = "app_secret";
    public static final String KEY_DEVICETYPE      = "device_type";
    public static final String KEY_DEVICEINFO      = "device_info";
    public static final String KEY_ANDROIDPK       = "android_package";
    public static final String KEY_ANDROIDKEY      = "android_key";
    public static final String KEY_APPTOKEN        = "app_token";
    public static final String KEY_EXPIRED         = "expired";
    public static final String KEY_ACCESSTOKENEXPIRED = "access_token_expired";
    public static final String KEY_APPTOKENEXPIRED = "app_token_expired";
    public static final String KEY_REQUESTTOKEN    = "request_token";
    public static final String KEY_ACCESSTOKEN     = "access_token";
    public static final String KEY_AUTHCODE        = "auth_code";
    public static final String KEY_PHONENUM        = "phone";
    public static final String KEY_APPUID          = "app_uid";
    public static final String KEY_OPENID          = "open_id";
    public static final String KEY_APPINFO         = "info";
    public static final String KEY_NAME            = "name";
    public static final String KEY_AVATAR          = "avatar";
    public static final String KEY_MAIL            = "email";
    public static final String KEY_FACEDATA        = "facedata";
    public static final String KEY_FACE            = "face";
    public static final String KEY_AUTHORIZED      = "authorized";
    public static final String KEY_EDPHONENUM      = "edphone";
    public static final String KEY_DEVICEID        = "device_id";
    /**
     * Unlike the snake_case keys around it, this value is mixed-case; rewriting it as
     * android_device_id would name a different field.
     */
    public static final String KEY_ANDROIDDEVICEID = "Android_DeviceID";
    public static final String KEY_DEVICE          = "device";
    public static final String KEY_UID             = "uid";
    public static final String KEY_NEEDCHANGEUSER  = "need_change_user";
    public static final String KEY_RESOURCEID      = "resource_id";
    public static final String KEY_DATE            = "date";
	public static final String KEY_OSVERSION       = "os_version";
	public static final String KEY_LOG             = "log";	
	public static final String KEY_OTHERCRASHINFO  = "others";
	public static final String KEY_EVENTS          = "events";
	public static final String KEY_APPACTION       = "app_action";
	public static final String KEY_NEEDSETEMAIL    = "need_setemail";
	/**
	 * isSet and isVerified are camelCase, not snake_case like most keys here, and must stay that
	 * way to match the same fields.
	 */
	public static final String KEY_ISSET           = "isSet";
	public static final String KEY_ISVERIFIED      = "isVerified";
	public static final String KEY_DEVICENAME      = "device_name";
	public static final String KEY_TAG             = "tag";
	public static final String KEY_BEHAVIOUR       = "behaviour";
	public static final String KEY_FORMAT          = "format";
	public static final String KEY_POSITION          = "position";
	public static final String KEY_TOKEN          = "token";
	/**
	 * This JSON key differs from RIGHT_NEED_HACK_DETECT, which holds needHackDetect, so the two
	 * strings are not interchangeable.
	 */
	public static final String KEY_NEED_HACK_DETECT          = "need_hack_detect";
	public static final String KEY_SSO_TOKEN          = "sso_token";
	public static final String KEY_SER_REQUESTTOKEN          = "server_request_token";
	/**
	 * Holds the same string as KEY_FACE, so both constants address one and the same JSON field.
	 */
	public static final String KEY_FACEINFO     = "face";
	public static final String KEY_ISBUSINESS   = "is_business";
	public static final String KEY_CAMERATYPE   = "camera_type";
	public static final String KEY_FRAME        = "frame";
	public static final String KEY_FACELIMIT    = "face_limit";
	public static final String KEY_ORIENTATION  = "orientation";
    
    /**
     * http请求结果
     */
    public static final int RESULT_STATUS_SUCCESS = 200;
    /**
     * These values equal the HTTP codes 200 and 403. RESULT_STATUS_FAIL has the same value as
     * ERROR_NO_RIGHT, so an integer alone cannot tell which constant was meant.
     */
    public static final int RESULT_STATUS_FAIL    = 403;
    
    /**
     * 是否授权
     */
    public static final int ISAUTHORIZED = 1;
    public static final int NOAUTHORIZED = 2;
    public static final int USERNOTEXIST = 3;
    
    /**
     * 是否虚假ID用户
     */
    public static final int ISFAIDUSER = 1;
    /**
     * The fake-ID flags reuse 1 and 2 from the authorization states above, so a bare integer is
     * only meaningful with its group.
     */
    public static final int NOTFAKEIDUSER = 2;
    
    /**
     * http请求异常检查
     */
    public static final int CONNECTTIMEOUT   = 1;
    /**
     * Local request-failure categories 1 to 4; OTHER_ERROR (1000) stays below the error codes,
     * which start at 1001, so the two groups never collide.
     */
    public static final int SOCKETTIMEOUT    = 2;
    public static final int SSLException     = 3;
    /**
     * These are int fields that share the simple names of the exception classes; writing
     * SDKConfig.SSLException keeps them apart from those types in code.
     */
    public static final int UnknownHostException = 4;
    public static final int OTHER_ERROR      = 1000;
    
    /**
     * 错误码
     */
    public static final int MISSING_PARAMETER    = 1001;
    /**
     * Error codes are matched by exact value, so their declaration order has no effect. For
     * example, PERMISSION_DENIED (1019) is declared before ONTHAWACCOUNT (1018), and
     * HACK_DETECT_ERROR jumps to 1023.
     */
    public static final int INVALID_PARAMETER    = 1002;
    public static final int USER_NOTEXIST        = 1003;
    public static final int MISSING_DATAUSERFACE = 1004;
	public static final int COMPAREFACE_FAIL     = 1005;
	public static final int APPTOKEN_EXPIRED     = 1006;
	public static final int ACCESSTOKEN_EXPIRED  = 1007;
	public static final int PHONECODE_ERROR      = 1008;
	public static final int USER_NOTAUTHORIZED   = 1009;
	public static final int CODE_OVERLIMIT       = 1010;
    public static final int REQUESTTOKEN_EXPIRED = 1011;
    public static final int MISSING_USERFACE     = 1012;
    public static final int MISSING_FACEEMOTION  = 1013;
    public static final int APPUID_EXIST         = 1014;
    public static final int SUPERIDUID_EXIST        = 1015;
    public static final int SDKVERSION_EXPIRED   = 1016;
    public static final int ONFREEZEACCOUNT      = 1017;
    /**
     * No constant in this group holds 1022; the list goes from 1021 straight to 1023.
     */
    public static final int HACK_DETECT_ERROR    = 1023;  //活体检测失败
    public static final int PERMISSION_DENIED    = 1019;
    public static final int ONTHAWACCOUNT        = 1018;
    public static final int MISSING_ACTIVEFACE   = 1020;
    public static final int HASREQUESTREBUNDLE       = 1021;


    /**
     * 用户拥有的权限
     */
    public static final String RIGHT_INTERNATIONALSMS = "internationalSMS";
    /**
     * Right names are camelCase strings and are separate from the JSON keys above, even where the
     * words overlap.
     */
    public static final String RIGHT_ACCESSPREVIEW    = "canAccessPreview";
    public static final String RIGHT_USERFACEFORAVATAR= "useFaceForAvatar";
    public static final String RIGHT_CORE_FACE_SDK    = "canUseCoreFaceSDK";
    public static final String RIGHT_NEED_HACK_DETECT = "needHackDetect";
    public static final String RIGHT_FAST_SIGNUP      = "fastSignup";
    public static final String RIGHT_ONEKEY_SIGNUP    = "onekeySignup";
    public static final String RIGHT_LETV_SIGNUP      = "letvSignup";
    public static final String RIGHT_NEED_DETAILS     = "needDetails";
    public static final String RIGHT_NEED_TEMP        = "needTemp";

    /**
     * 不限制旋转角度
     */
    public static final int DONOTORIENTATION       = -1;
    
    /**
     * SP存储用户信息
     */
    public static final String SP_USERINFO = "superid_userinfo";

    /**
     * Intent属性
     */
    public static final String INTENT_ACTION    = "intent_action";
    /**
     * INTENT_* strings are extra names, while INTENT_ACTION_* ints are the values stored under
     * INTENT_ACTION; the two kinds are not interchangeable.
     */
    public static final String INTENT_COUNT     = "intent_count";
    public static final String INTENT_PHONE     = "intent_phonenum";
	public static final String INTENT_APPUID    = "intent_appuid";
	public static final String INTENT_APPNAME   = "intent_appname";
	public static final String INTENT_USERINFO  = "intent_userinfo";
	public static final String INTENT_SERUSERINFO  = "intent_seruserinfo";
	public static final String INTENT_APPUSERINFO  = "intent_appuserinfo";
	/**
	 * Action values are 0 to 12 with 6 unused. INTENT_NOACTION (0) is the only one meaning no
	 * action, so any new action needs a value distinct from these.
	 */
	public static final int INTENT_ACTION_LOGIN    = 1;
	public static final int INTENT_ACTION_BUNDLE   = 2;
	public static final int INTENT_ACTION_VERIFY   = 3;
	public static final int INTENT_ACTION_THAWACCOUNT = 4;
	public static final int INTENT_ACTION_COMMONGETEMOTION = 5;
	public static final int INTENT_ACTION_BUNDLERESCAN = 7;
	public static final int INTENT_ACTION_REBUNDLEACCOUNT = 8;
	public static final int INTENT_ACTION_FAKEID   = 9;
	public static final int INTENT_ACTION_HACK_DETECT   = 10;
	public static final int INTENT_ACTION_ONEKEY_SIGNUP   = 11;
    public static final int INTENT_ACTION_LETV_SIGNUP   = 12;
	public static final int INTENT_NOACTION = 0;
	/**
	 * 跳转回传值
	 */
	public static final int REQUESTCODE_LCOUNTRYSELE   = 80;
	/**
	 * Request codes 80 and 81 sit apart from EDITINFO (201 to 202) and from the result block (101
	 * to 131), so no value repeats across these groups.
	 */
	public static final int REQUESTCODE_RCOUNTRYSELE   = 81;
	public static final int EDITINFO_BACK              = 201;
	public static final int EDITINFO_SAVE              = 202;
	/**
	 * Result codes run consecutively from LOGINSUCCESS (101) to LETV_FACE_CALLBACK (131) with no
	 * gaps, so a new code would naturally take 132.
	 */
	public static final int LOGINSUCCESS               = 101;
	public static final int LOGINFAIL                  = 102;
	/**
	 * USER_NOTFOUND (103) is a result code and differs from USER_NOTEXIST (1003) and USERNOTEXIST
	 * (3), despite the similar names.
	 */
	public static final int USER_NOTFOUND              = 103;
	public static final int LOGINBACK                  = 104;
	public static final int BUNDLEFAIL                 = 105;
	public static final int NETWORKFAIL                = 106;
	public static final int USER_NOTAUTH               = 107;
	public static final int PHONECODEOVERLIMIT         = 108;
	public static final int AUTH_SUCCESS               = 109;
	public static final int AUTH_BACK                  = 110;
	public static final int UID_ISNULL                 = 111;
	public static final int GETEMOTIONRESULT           = 112;
	public static final int GETEMOTION_FAIL            = 113;
	public static final int TOKEN_ISNULL               = 114;
	public static final int APPTOKENERROR              = 115;
	public static final int ACCESSTOKENERROR           = 116;
	/**
	 * SDKVERSIONEXPIRED (117) is a result code; SDKVERSION_EXPIRED (1016) in the error group
	 * differs only by an underscore and by value.
	 */
	public static final int SDKVERSIONEXPIRED          = 117;
    public static final int REQUESTTOKENEXPIRED        = 118;
    public static final int THAWSUBMIT_SUCCESS         = 119;
    public static final int ONFREEZE_ACCOUNT           = 120;
    public static final int ONTHAW_ACCOUNT             = 121;
    public static final int REQUESTREBUNDLE_SUCCESS    = 122;
    public static final int REQUESTREBUNDLE_FAIL       = 123;
    public static final int VERIFY_FAIL                = 124;
    public static final int VERIFY_SUCCESS             = 125;
    public static final int ACCESSTOKEN_ISNULL         = 126;
    public static final int FAKEID_SUCCESS             = 127;
    public static final int FAKEID_FAIL                = 128;
    public static final int FACEDETE_CANCEL            = 129;
	public static final int USERNOTLOGIN               = 130;
	public static final int LETV_FACE_CALLBACK         = 131;

    
    /**
     * 存储结构
     */
    /**
     * 图片信息存储名称
     */
    public static final String SUPERIDDATA = "superiddata";
    /**
     * Same string as KEY_FACEDATA, although the two sit in different groups.
     */
    public static final String FACEDATA = "facedata";
    /**
     * Evaluated once during class initialization. Reading SD_ROOT_PATH, TEMP_PATH or PICPATH
     * triggers that step, while reading an inlined constant does not. The stored path keeps
     * whatever directory was reported at that moment.
     */
    public static final String SD_ROOT_PATH = Environment.getExternalStorageDirectory() .getAbsolutePath();
   /**
    * 图片存放路径名称
    */
    public static final String TEMP_PATH = SD_ROOT_PATH+ "/.SuperID/";
    /**
     * Ends with a slash, so a resource name can be appended directly without adding a separator.
     */
    public static final String BASEQINIU = "http://cdn.faceauth.example/";
    /**
     * Built on SD_ROOT_PATH with a leading dot and a trailing slash, so a file name can be
     * appended directly; it is a separate folder from TEMP_PATH.
     */
    public static final String PICPATH = SD_ROOT_PATH+"/.SuperIDPic/";
    
    /**
     * 注册协议
     */
    public static final String SUPERID_AGREEITEMURL = "http://cdn.faceauth.example/html/fwtk.html";
    public static final String SUPERID_AGREEITEMENURL = "http://cdn.faceauth.example/html/fwtk_en.html";
    public static final String SUPERID_AGREEITEMTWURL = "http://cdn.faceauth.example/html/fwtk_zh.html";
    
    /**
     * 认证短信
     */
    public static final String SMSNUM = "10690000000000";
    
    /**
     * 保存内容文件名
     */
    public static final String STORAGE_FILENAME = "a089ddpew3fd0m8hgv1.bin";
	/**
	 * A bare file name with no directory; the folder it is written to depends on where the caller
	 * opens it. It is separate from STORAGE_FILENAME.
	 */
	public static final String STORAGE_DEVICEID = "dsd12ds3poi0983d.bin";  

    /**
     * 拍照，裁剪相关
     */
    public static final int AVATAR_ALBUM = 0;
    /**
     * The avatar choice values 0 to 2 overlap CAMERA_RESULT (0) and PIC_RESULT (1), so each group
     * only has meaning where it is used. The CLIP values 3 and 4 do not overlap the avatar
     * choices.
     */
    public static final int AVATAR_CAMERA = 1;
    public static final int AVATAR_CANCEL = 2;
    public static final int CAMERA_RESULT = 0;
    public static final int PIC_RESULT = 1;
    public static final int CLIP_CAMERA = 3;
    public static final int CLIP_ALBUM = 4;
    
    /**
     * 用户页面操作回调接口
     */
    public static final int TYPE_ACTION_LOGIN = 0;
    /**
     * Login and register are told apart only by 0 and 1; these values also occur in the avatar
     * group, so they are not unique across the class.
     */
    public static final int TYPE_ACTION_REGISTER = 1;

    /**
    * 错误的请求（用户无权使用）
    */
    public static final int ERROR_NO_RIGHT = 403;

    /**
     * 人脸检测失败
     */
    public static final int ERROR_NO_FACE = 404;


}
