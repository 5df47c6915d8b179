package com.selnolix.account.data;

/**
 * A service message: an error body (code, message) or a polling message (type).
 */
public class Message {
    private String code;
    private String message;
    private String type;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getType() {
        return type;
    }
}
