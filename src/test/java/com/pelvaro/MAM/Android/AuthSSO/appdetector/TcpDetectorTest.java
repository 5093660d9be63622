package com.pelvaro.MAM.Android.AuthSSO.appdetector;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** Which app owns a loopback connection to the proxy, from /proc/net/tcp and tcp6 text. */
@RunWith(RobolectricTestRunner.class)
public class TcpDetectorTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private int appUid;
    private TcpDetector detector;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        appUid = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).uid;
        detector = new TcpDetector(new AllowedApp(new ArrayList<String>(Arrays.asList(context.getPackageName(), "not.installed")), context));
        // the proxy accepted a socket from port 0xC350 on its port 0x1F90
        detector.initialize("c350", "1f90");
    }

    /** One entry as the kernel writes it. */
    private static String tcp(int slot, int local, int remote, int state, int uid) {
        return String.format("%4d: %08X:%04X %08X:%04X %02X %08X:%08X %02X:%08X %08X %5d %8d %d 1 0000000000000000 20 4 0 10 -1",
                slot, 0x0100007F, local, 0x0100007F, remote, state, 0, 0, 0, 0, 0, uid, 0, 1000 + slot);
    }

    private static String tcp6(int slot, int local, int remote, int state, int uid) {
        String ip = "0000000000000000FFFF00000100007F";
        return String.format("%4d: %s:%04X %s:%04X %02X %08X:%08X %02X:%08X %08X %5d %8d %d 1 0000000000000000 20 4 0 10 -1",
                slot, ip, local, ip, remote, state, 0, 0, 0, 0, 0, uid, 0, 1000 + slot);
    }

    private String file(String... lines) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), ("  sl  local_address rem_address   st tx_queue rx_queue tr tm->when retrnsmt   uid  timeout inode\n"
                + String.join("\n", lines) + "\n").getBytes());
        return f.getPath();
    }

    @Test
    public void theAppsOwnEstablishedConnectionIsAllowed() throws Exception {
        String path = file(tcp(0, 0x1F90, 0, 0x0A, 0), tcp(1, 0x1F90, 0xC350, 0x01, 0), tcp(2, 0xC350, 0x1F90, 0x01, appUid));
        assertEquals(1, detector.appDetectTcp(path, false));
        assertEquals(1, detector.appDetectTcp(file(tcp6(3, 0xC350, 0x1F90, 0x01, appUid)), true));
    }

    @Test
    public void otherAppsClosedEntriesAndRootAreRefused() throws Exception {
        assertEquals(0, detector.appDetectTcp(file(tcp(0, 0xC350, 0x1F90, 0x01, appUid + 1)), false));
        assertEquals(0, detector.appDetectTcp(file(tcp(0, 0xC350, 0x1F90, 0x06, appUid)), false));
        assertEquals(0, detector.appDetectTcp(file(tcp6(0, 0xC350, 0x1F90, 0x01, 0)), true));
        assertEquals(0, detector.appDetectTcp(tmp.getRoot() + "/missing", false));
    }
}
