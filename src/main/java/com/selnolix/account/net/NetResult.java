/*
 * Plain holder for one HTTP exchange: status code, business code and body text, all Strings. The
 * tests compare getBusinessCode with ErrorCode constants when a request is refused before it is
 * sent, and search getResponse for content.
 */
package com.selnolix.account.net;

/**
 * An HTTP status and body, with the business code NetRequests sets on failure.
 */
public class NetResult {
    private String httpCode;
    private String businessCode;
    private String response;

    public NetResult() {
    }

    public NetResult(String httpCode, String businessCode, String response) {
        this.httpCode = httpCode;
        this.businessCode = businessCode;
        this.response = response;
    }

    public String getHttpCode() {
        return httpCode;
    }

    public void setHttpCode(String httpCode) {
        this.httpCode = httpCode;
    }

    public String getBusinessCode() {
        return businessCode;
    }

    public void setBusinessCode(String businessCode) {
        this.businessCode = businessCode;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }
}
