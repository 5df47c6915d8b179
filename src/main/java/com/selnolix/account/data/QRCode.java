/*
 * Carries one URI string read from a response, exposed only through a getter.
 */
package com.selnolix.account.data;

public class QRCode {
    private String uri;

    public String getUri() {
        return uri;
    }
}
