package com.pelvaro.work.rsa.softtoken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.pelvaro.work.rsa.softtoken.asynctasks.RSATokenImportTask;
import com.pelvaro.work.rsa.softtoken.asynctasks.params.RSATokenImportTaskParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.Executor;

/** Soft token import from a file and from a link, its passcodes, and deletion. */
@RunWith(RobolectricTestRunner.class)
public class RSASoftTokenTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final int[] outcome = new int[1];

    private int runImport(String data, String password, RSATokenImportTask.TokenSource source) {
        outcome[0] = -1;
        new RSATokenImportTask(new IRSATokenImportCallback() {
            public void onTokenImportSuccess() { outcome[0] = 0; }
            public void onTokenImportFailure(int reason) { outcome[0] = reason; }
        }).executeOnExecutor(new Executor() {
            public void execute(Runnable r) { r.run(); }
        }, new RSATokenImportTaskParams(context, data, password, source));
        shadowOf(Looper.getMainLooper()).idle();
        return outcome[0];
    }

    @Test
    public void importFromFileGivesPasscodesAndReplacesTheOldToken() throws Exception {
        File file = new File(context.getCacheDir(), "token.sdtid");
        FileWriter w = new FileWriter(file);
        w.write("serial=000111222333\nexpires=2099-12-31\nseed=00112233445566778899aabbccddeeff\npassword=tokenpw\n");
        w.close();

        assertEquals(2, runImport("file://" + file.getAbsolutePath(), "wrong", RSATokenImportTask.TokenSource.TokenSourceContentUri));
        assertFalse(new RSATokenManager(context).isTokenInstalled());

        assertEquals(0, runImport("file://" + file.getAbsolutePath(), "tokenpw", RSATokenImportTask.TokenSource.TokenSourceContentUri));
        assertEquals("000111222333", new RSATokenManager(context).getSerialNumber());

        RSAPasscodeGenerator generator = RSAUtil.createPasscodeGenerator(context);
        String passcode = new String(RSAUtil.handlePinToPasscodeConversion(generator, "4711".toCharArray(), "t", "m", context));
        assertTrue(passcode, passcode.matches("4711[0-9]{8}"));
        assertEquals("", new String(RSAUtil.handlePinToPasscodeConversion(generator, "47".toCharArray(), "t", "m", context)));

        // A token from a link replaces the one held before.
        assertEquals(0, runImport("serial=000999888777;expires=2099-01-01;seed=0a0b0c0d0e0f", "", RSATokenImportTask.TokenSource.TokenSourceHttpUri));
        RSATokenManager manager = new RSATokenManager(context);
        assertEquals("000999888777", manager.getSerialNumber());
        assertEquals(6, runImport("serial=1;seed=00", "", RSATokenImportTask.TokenSource.TokenSourceHttpUri));
        assertEquals(7, runImport("serial=2;expires=2001-01-01;seed=00", "", RSATokenImportTask.TokenSource.TokenSourceHttpUri));

        manager.deleteToken();
        assertFalse(new RSATokenManager(context).isTokenInstalled());
        assertEquals(null, RSAUtil.createPasscodeGenerator(context));
    }

    @Test
    public void importFromDocumentProviderUri() throws Exception {
        // A document provider (or mail attachment) hands the token over as content, not as a file path.
        Uri document = Uri.parse("content://com.example.documents/document/42");
        shadowOf(context.getContentResolver()).registerInputStream(document,
                new ByteArrayInputStream("serial=000444555666\nexpires=2099-12-31\nseed=00112233445566778899aabbccddeeff\n".getBytes("UTF-8")));
        assertEquals(0, runImport(document.toString(), "", RSATokenImportTask.TokenSource.TokenSourceContentUri));
        assertEquals("000444555666", new RSATokenManager(context).getSerialNumber());
    }

    @Test
    public void importSuccessScreenShowsPasscodeForDefaultPin() throws Exception {
        runImport("serial=000555;expires=2099-01-01;seed=0a0b0c0d", "", RSATokenImportTask.TokenSource.TokenSourceHttpUri);
        RSATokenImportSuccessActivity activity = Robolectric.buildActivity(RSATokenImportSuccessActivity.class).setup().get();
        activity.findViewById(com.tellelin.avenger.R.id.tokenimportButtonGeneratePin).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RSAShowPinPasscodeActivity.class.getName(), started.getComponent().getClassName());
        RSAShowPinPasscodeActivity shown = Robolectric.buildActivity(RSAShowPinPasscodeActivity.class, started).setup().get();
        CharSequence text = ((android.widget.TextView) ((android.view.ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0)).getText();
        assertTrue(text.toString(), text.toString().matches("0000[0-9]{8}"));
        assertTrue(activity.isFinishing());
    }
}
