/*
 * Wraps one key string read from JSON; there is no setter.
 */
package com.selnolix.account.data;

public class ConfidenceKey {
    private String key;

    public String getKey() {
        return key;
    }
}
