/*
 * Checks, under Robolectric and against a local server started once before the tests, that the
 * library's manager refuses an unknown API key and, after init with a known key, lists that key's
 * devices. Each library call runs on a worker thread and the test waits for its result.
 */
package com.sylemex.everoulibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sylemex.everoulibrary.exceptions.InvalidAPIKeyException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import es.ellarix.gymup.AppTestCase;
import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class EverouManagerTest {

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    // The library waits for its answers, so it runs off the main thread, as EverouService runs it.
    private static <T> T offMainThread(Callable<T> call) throws Exception {
        Future<T> result = Executors.newSingleThreadExecutor().submit(call);
        // If waitFor gives up, the test fails here instead of blocking in get.
        assertTrue(AppTestCase.waitFor(result::isDone));
        try {
            return result.get();
        } catch (ExecutionException e) {
            // Unwraps the ExecutionException so that assertThrows sees the call's own
            // InvalidAPIKeyException.
            throw (Exception) e.getCause();
        }
    }

    @Test
    public void aKnownKeyGetsItsDevicesAndAnUnknownOneIsRefused() throws Exception {
        EverouManager manager = EverouManager.getInstance(RuntimeEnvironment.getApplication());
        // Both init calls go to the one manager instance, the refused key first.
        assertThrows(InvalidAPIKeyException.class, () -> offMainThread(() -> manager.init("unknown-key")));

        offMainThread(() -> manager.init("evk-laura-1234"));
        assertEquals(2, offMainThread(manager::getDevices).size());
    }
}
