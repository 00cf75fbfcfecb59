package com.sylemex.everoulibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sylemex.everoulibrary.exceptions.InitializationErrorException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EverouManagerTest {

    @Test
    public void devicesAreRefusedBeforeInit() {
        EverouManager manager = EverouManager.getInstance(RuntimeEnvironment.getApplication());
        assertThrows(InitializationErrorException.class, manager::getDevices);
        assertEquals("https://locks.example",
                RuntimeEnvironment.getApplication().getString(R.string.api_url));
    }
}
