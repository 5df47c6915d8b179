/*
 * Checks UUCWrapper's lifecycle: getInstance returns one object, init completes with true and
 * installs a LocalAccountManager, a second init keeps that same manager, and clean completes with
 * true.
 */
package com.selnolix.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.selnolix.account.wrapper.UUCWrapper;
import com.selnolix.account.wrapperImp.KKAccountManager;
import com.selnolix.account.wrapperImp.LocalAccountManager;

import org.junit.Test;

public class UUCWrapperTest extends SdkTestCase {

    @Test
    public void initSetsUpOneLocalManagerAndCleanCompletes() throws Exception {
        UUCWrapper wrapper = UUCWrapper.getInstance(context);
        assertSame(wrapper, UUCWrapper.getInstance(context));

        Result<Boolean> init = new Result<>();
        wrapper.init("app", "sign", init);
        assertEquals(Boolean.TRUE, init.get());
        KKAccountManager manager = wrapper.getKKAccountManager();
        assertTrue(manager instanceof LocalAccountManager);

        // This second init's result is not awaited; the next assertion only needs the manager to
        // be the same object.
        wrapper.init("app", "sign", new Result<>());
        assertSame(manager, wrapper.getKKAccountManager());

        Result<Boolean> clean = new Result<>();
        wrapper.clean(clean);
        assertEquals(Boolean.TRUE, clean.get());
    }
}
