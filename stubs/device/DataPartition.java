// Stand-in for the device's data partition (/data): Environment.getDataDirectory() answers a folder of
// the test's own (in Robolectric's temp area for the test, new for every test) that holds
// data/PACKAGE, the installed app's data folder, as on a device, where the app keeps files of its own
// (its certificates, pda.jks ...). A Robolectric shadow of android.os.Environment, listed once in
// src/test/resources/robolectric.properties; it extends Robolectric's own shadow of the class, which
// keeps the external storage.
package device;

import android.app.ActivityThread;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

@Implements(Environment.class)
public class DataPartition extends ShadowEnvironment {

    @Implementation
    protected static File getDataDirectory() {
        Path data = RuntimeEnvironment.getTempDirectory().createIfNotExists("data-partition");
        try {
            // the app's package as the device knows it (the application may still be being made)
            Files.createDirectories(data.resolve("data").resolve(ActivityThread.currentPackageName()));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return data.toFile();
    }
}
