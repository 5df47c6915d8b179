/*
 * Server endpoints and grant-type values for the account service. Every URL is built by appending
 * a path to SERVER_URL, so changing that one base moves every request at once.
 */
package com.selnolix.account.wrapperImp;

public class CommonConstant {
    public static final String SERVER_URL = "https://accounts.service.example/";
    public static final String QR_CODE_API_URL = SERVER_URL + "api/qrcode";
    public static final String USER_INFO_URL = SERVER_URL + "api/info";
    public static final String LOGOUT_URL = SERVER_URL + "api/logout";

    /**
     * LocalAccountManager sends this as grant_type when it exchanges the stored user-center token
     * for an app-scoped token.
     */
    public static final String APPLY_TOKEN_GRANT_TYPE = "apply_token";
    public static final String REFRESH_TOKEN_GRANT_TYPE = "refresh_token";

    public static final String ACCESS_TOKEN_URL = SERVER_URL + "oauth2/access_token";
    public static final String CHECK_ACCESS_TOKEN_URL = SERVER_URL + "api/expire";

    public static final String CONFIDENCE_KEY_SHP_NAME = "confidence_key";
    public static final String CONFIDENCE_KEY_URL = SERVER_URL + "api/confidence_key";
}
