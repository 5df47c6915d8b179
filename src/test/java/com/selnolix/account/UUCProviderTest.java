/*
 * Checks UUCProvider against the UserCenterProvider stub, which answers queries from Persistence,
 * so a test controls what the user center reports by saving or clearing the stored user. One test
 * covers reading the openid and the login fallback when none is stored; the other covers the
 * observer fed by STATE_CHANGED broadcasts and its removal.
 */
package com.selnolix.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.ContentObserver;
import android.os.Looper;

import com.selnolix.account.data.UserInfo;
import com.selnolix.account.persistence.Persistence;
import com.selnolix.account.provider.BusinessConstant;
import com.selnolix.account.provider.UUCProvider;
import com.selnolix.account.stubs.UserCenterProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.atomic.AtomicInteger;

public class UUCProviderTest extends SdkTestCase {
    private UUCProvider provider;

    @Before
    public void registerUserCenter() {
        // Registering the stub under the authority of BusinessConstant.AUTHIORITY_URI makes the
        // resolver given to UUCProvider route its queries to the stub.
        Robolectric.setupContentProvider(UserCenterProvider.class, BusinessConstant.AUTHIORITY_URI.getAuthority());
        provider = new UUCProvider(context, context.getContentResolver());
    }

    @Test
    public void openIdComesFromTheUserCenterOrOpensItsLogin() {
        UserInfo user = new UserInfo();
        user.setOpenId("u1");
        Persistence.getInstance(context).saveUserInfo(user);
        assertEquals("u1", provider.getOpenID());

        // With no stored user the stub returns a cursor with no row, so getOpenID(true) is
        // expected to give null and start the login activity, which Robolectric records instead of
        // launching.
        Persistence.getInstance(context).clearUserInfo();
        assertNull(provider.getOpenID(true));
        assertEquals("com.selnolix.account.login", shadowOf(context).getNextStartedActivity().getAction());
    }

    @Test
    public void observerHearsLoginLogoutAndProfileChangesUntilUnregistered() {
        AtomicInteger changes = new AtomicInteger();
        provider.registerObserver(new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changes.incrementAndGet();
            }
        });
        // Types 1, 2 and 3 are each expected to notify the observer once and type 0 not at all,
        // which gives the expected count of 3.
        for (int type : new int[]{1, 2, 3, 0}) {
            context.sendBroadcast(new Intent("com.selnolix.uuc.STATE_CHANGED").putExtra("type", type));
        }
        // Broadcasts are delivered on the main looper, so it must be idled before the count is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, changes.get());

        // After unregistering, a further type 1 broadcast must leave the count at 3.
        provider.unRegisterObserver();
        context.sendBroadcast(new Intent("com.selnolix.uuc.STATE_CHANGED").putExtra("type", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, changes.get());
    }
}
