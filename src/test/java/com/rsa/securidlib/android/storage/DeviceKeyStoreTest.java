package com.rsa.securidlib.android.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentValues;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceKeyStoreTest {
    @Test
    public void storesKeysAndRecoversSameSeedAfterMacKeyLoss() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DeviceKeyStore store = new DeviceKeyStore(context);
        DatabaseHelper helper = DatabaseHelper.getInstance(context);
        store.initializeKeys(helper.getWritableDatabase());
        byte[] seed = store.recoverSeed();
        assertFalse(java.util.Arrays.equals(new byte[16], seed));

        ContentValues lost = new ContentValues();
        lost.putNull("KEYVALUEMAC");
        helper.getWritableDatabase().update("datas", lost, null, null);
        assertArrayEquals(seed, store.recoverSeed());
        assertArrayEquals(seed, store.recoverSeed());
    }
}
