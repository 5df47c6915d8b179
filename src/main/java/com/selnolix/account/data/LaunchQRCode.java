package com.selnolix.account.data;

/**
 * The LOGIN polling message, carrying the tokens issued for the user who confirmed the code.
 */
public class LaunchQRCode {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String access_token;
        private String refresh_token;
        private String expires_in;
        private String token_type;

        public String getAccess_token() {
            return access_token;
        }

        public String getRefresh_token() {
            return refresh_token;
        }

        public String getExpires_in() {
            return expires_in;
        }

        public String getToken_type() {
            return token_type;
        }
    }
}
