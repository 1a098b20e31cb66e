package com.pelverex.ai.util;

import strings.StringConcat;

/**
 * Constant strings shared across the app: key names for user profile, filter, guide, notice and
 * consent values, the container names prefsName and appSettingsName, two product codes, and
 * endpoint URLs. Every URL is built at class initialization by StringConcat.buildUrl from a
 * scheme, a host and a path. All of them use the same host, so moving hosts means editing each
 * call.
 */
public abstract class AppConstants {
    public static final String userNameKey          = "userName";
    public static final String userPhoneKey         = "userPhone";
    public static final String userIdKey            = "userid";
    public static final String userAvatarKey        = "userAvatar";
    public static final String userTagsKey          = "user_tags";
    public static final String userGenderKey        = "user_gender";
    public static final String userCityKey          = "user_city";
    public static final String userIdentityKey      = "user_identity";
    public static final String savedElementIdKey    = "savedElementId";
    public static final String profileRefreshDoneKey = "profile_refresh_v2_done";
    public static final String matchFilterGenderKey  = "match_filter_gender";
    public static final String friendsProfileFilterGuideKey = "friends_profile_filter_split_guide_shown";
    public static final String friendNoticeKey       = "friend_notice";
    public static final String prefsName            = "MyPrefs";
    public static final String userPrefsName        = "user_prefs";
    public static final String foregroundServiceAuthKey = "foreground_service_authorized";
    public static final String appSettingsName      = "app_settings";
    public static final String privacyAgreedKey     = "privacy_policy_agreed";

    /**
     * phoneGoUrlSecondary gets exactly the same three arguments as phoneGoUrl below, so the two
     * strings are equal. If they must stay equal, change them together.
     */
    public static final String phoneGoUrlSecondary = StringConcat.buildUrl("https://", "www.app-service.example", "/jy/go/phone.aspx?ituid=116&");
    public static final String productCodeA = "131";
    public static final String alipayCreateUrl  = StringConcat.buildUrl("https://", "www.app-service.example", "/PayAPI/api/alipay/create");
    public static final String productCodeB = "132";
    public static final String expressTrackUrl  = StringConcat.buildUrl("https://", "www.app-service.example", "/ExpressQuery/api/express/track");

    public static final String appLogUrl = StringConcat.buildUrl("https://", "www.app-service.example", "/jy/log/116/app/");

    /**
     * weChatUrl and phoneGoUrl end with '&' after an existing query parameter, so callers can
     * append further parameters directly.
     */
    public static final String weChatUrl = StringConcat.buildUrl("https://", "www.app-service.example", "/jy/go/we.aspx?ituid=116&");
    public static final String phoneGoUrl = StringConcat.buildUrl("https://", "www.app-service.example", "/jy/go/phone.aspx?ituid=116&");
}
