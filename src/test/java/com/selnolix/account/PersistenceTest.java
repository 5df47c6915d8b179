/*
 * Checks that Persistence round-trips a token and a user profile through encrypted preference
 * files, and that data it cannot read comes back as absent. onDisk reads a file's raw XML under
 * shared_prefs, so the tests can assert that plain values never appear there.
 */
package com.selnolix.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import com.selnolix.account.data.AccessToken;
import com.selnolix.account.data.UserInfo;
import com.selnolix.account.persistence.Persistence;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class PersistenceTest extends SdkTestCase {

    private static AccessToken token(String value) {
        AccessToken token = new AccessToken();
        token.setAccess_token(value);
        token.setRefresh_token("refresh-" + value);
        token.setToken_type("Bearer");
        token.setExpires_in("7200");
        return token;
    }

    private String onDisk(String name) throws Exception {
        // The file names passed in, access_token_list and user_info, are the ones Persistence
        // writes to.
        return new String(Files.readAllBytes(new File(context.getDataDir(), "shared_prefs/" + name + ".xml").toPath()));
    }

    @Test
    public void savesReadsAndClearsEncrypted() throws Exception {
        Persistence persistence = Persistence.getInstance(context);
        long before = System.currentTimeMillis();
        persistence.saveAccessToken(token("tok-plain-123"));
        UserInfo user = new UserInfo();
        user.setOpenId("openid-plain-456");
        user.setUserName("alice");
        user.setAvatar("a.png");
        persistence.saveUserInfo(user);

        AccessToken stored = persistence.getAccessToken();
        assertEquals("tok-plain-123", stored.getAccess_token());
        assertEquals("refresh-tok-plain-123", stored.getRefresh_token());
        assertEquals("7200", stored.getExpires_in());
        // Saving stamps start_time with the current time, so it cannot be earlier than before.
        assertFalse(stored.getStart_time() < before);
        UserInfo storedUser = persistence.getUserInfo();
        assertEquals("openid-plain-456", storedUser.getOpenId());
        assertEquals("alice", storedUser.getUserName());
        // A field that was never set reads back as an empty string, not null.
        assertEquals("", storedUser.getNickname());

        assertFalse(onDisk("access_token_list").contains("tok-plain-123"));
        assertFalse(onDisk("user_info").contains("openid-plain-456"));
        // The stored name "openid" is encrypted as well, not just its value.
        assertFalse(onDisk("user_info").contains("openid"));

        persistence.clearAccessToken();
        persistence.clearUserInfo();
        // After clearing, both getters return null, not empty objects.
        assertNull(persistence.getAccessToken());
        assertNull(persistence.getUserInfo());
    }

    @Test
    public void unreadableValuesGiveTheDefault() {
        Persistence persistence = Persistence.getInstance(context);
        persistence.saveAccessToken(token("tok"));
        SharedPreferences raw = context.getSharedPreferences("access_token_list", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = raw.edit();
        for (String key : raw.getAll().keySet()) {
            // Keeps every encrypted name but replaces each value with text that is not ciphertext,
            // so lookups still find entries that then fail to decrypt.
            editor.putString(key, "not a cipher text");
        }
        editor.commit();

        // A value that fails to decrypt makes getAccessToken return null instead of throwing.
        assertNull(persistence.getAccessToken());
    }
}
