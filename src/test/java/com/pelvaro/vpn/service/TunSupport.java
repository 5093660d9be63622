package com.pelvaro.vpn.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.pelvaro.vpn.config.ConfigBytes;
import com.pelvaro.work.certificatehandling.UserAcceptedCertsCache;
import com.pelvaro.work.vpnutils.VpnServiceCallbacks;
import com.pelvaro.work.vpnutils.VpnServiceMessenger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts and stops the VPN service as the app does, and stands in for the system's tun device:
 * packets the apps send are read from file tunIn, packets written to the tun land in file tunOut.
 */
class TunSupport {
    static final int TUN_IP = 0x7F000002; // a loopback address the service's listener can bind here

    /** The system's VpnService.Builder: it takes the addresses and routes and hands over the tun. */
    @Implements(VpnService.Builder.class)
    public static class ShadowTunBuilder {
        static ParcelFileDescriptor tun;
        @RealObject VpnService.Builder real;

        @Implementation
        protected ParcelFileDescriptor establish() {
            return tun;
        }

        @Implementation
        protected VpnService.Builder addAddress(InetAddress address, int prefixLength) {
            return real;
        }

        /** The platform parses with an Android-only InetAddress method. */
        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) throws UnknownHostException {
            return real.addRoute(InetAddress.getByName(address), prefixLength);
        }
    }

    /**
     * The tun descriptor: its number (what the native reader uses) names tunIn, found in /proc as
     * reflection into FileDescriptor is closed on Java 17; writes go to the file it was opened on.
     */
    @Implements(ParcelFileDescriptor.class)
    public static class ShadowTunFd extends ShadowParcelFileDescriptor {
        static File tunIn;

        @Implementation
        @Override
        protected int getFd() {
            for (File fd : new File("/proc/self/fd").listFiles()) {
                try {
                    if (Files.readSymbolicLink(fd.toPath()).equals(tunIn.toPath().toAbsolutePath())) {
                        return Integer.parseInt(fd.getName());
                    }
                } catch (IOException e) {
                    // closed meanwhile
                }
            }
            return super.getFd();
        }

        /** The platform's close, too, reaches the descriptor by reflection. */
        @Implementation
        @Override
        protected void close() throws IOException {
            RandomAccessFile file = ReflectionHelpers.getField(this, "file");
            if (file != null) file.close();
        }
    }

    /** The VPN process ends itself (System.exit) once stopped; here the exit is caught. */
    static class ExitCaught extends SecurityException {
        final int status;

        ExitCaught(int status) {
            this.status = status;
        }
    }

    final Context ctx = RuntimeEnvironment.getApplication();
    final List<String> events = new CopyOnWriteArrayList<>();
    final File tunOut = new File(ctx.getFilesDir(), "tun-out");
    final FileOutputStream tunIn;
    /** The uid of the app's sockets: the test's own, or an app's uid as root (whose sockets the VPN leaves out). */
    final int appUid;
    /** Starts the service with DEBUG set, as a debug build would (the app itself always sends false). */
    boolean debug;
    final VpnServiceCallbacks callbacks = new VpnServiceCallbacks() {
        public void onVPNSessionTimeout(int profile) { events.add("timeout"); }
        public void onVPNInvalidCookie(int profile) { events.add("invalid cookie"); }
        public void OnVPNEstablished(int profile) { events.add("established"); }
        public void OnVPNError(int error, int profile) { events.add("error " + error); }
        public void OnVPNDisconnected(int profile) { events.add("disconnected"); }
        public void onVPNRestartDemanded(int profile) { events.add("restart"); }
    };

    TunSupport() throws IOException {
        File in = new File(ctx.getFilesDir(), "tun-in");
        tunIn = new FileOutputStream(in);
        ShadowTunFd.tunIn = in;
        tunOut.createNewFile();
        ShadowTunBuilder.tun = ParcelFileDescriptor.open(tunOut, ParcelFileDescriptor.MODE_READ_WRITE);
        // an active Wi-Fi network, named as the platform names it
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        int uid = (Integer) Files.getAttribute(Paths.get("/proc/self"), "unix:uid");
        appUid = uid != 0 ? uid : 10057;
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).applicationInfo.uid = appUid;
    }

    /**
     * As Android does, gives the app's uid to its socket on the local port, found in /proc/net/TABLE
     * or TABLE6 (tcp, udp): the tables the VPN reads to tell the app's packets.
     */
    void ownByApp(String table, int localPort) throws IOException {
        String socket = null;
        for (String t : new String[] {table, table + "6"}) {
            for (String row : Files.readAllLines(Paths.get("/proc/net", t))) {
                String[] f = row.trim().split("\\s+");
                if (f[1].endsWith(String.format(":%04X", localPort)) && !f[9].equals("0")) socket = "socket:[" + f[9] + "]";
            }
        }
        for (File fd : new File("/proc/self/fd").listFiles()) {
            Path p = fd.toPath();
            String link;
            try {
                link = Files.readSymbolicLink(p).toString();
            } catch (IOException e) {
                continue; // closed meanwhile
            }
            if (link.equals(socket)) {
                Files.setOwner(p, p.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName("" + appUid));
                return;
            }
        }
        throw new AssertionError("no socket on port " + localPort);
    }

    /** The app connects (VpnServiceMessenger) with a saved config; Android then starts the service it asked for. */
    void start(String gateway, int vpnFlag, int[][] routes, String... suffixes) throws IOException {
        File cfg = new File(ctx.getFilesDir(), "vpn.cfg");
        try (FileOutputStream out = new FileOutputStream(cfg)) {
            out.write(ConfigBytes.build(vpnFlag, 2, TUN_IP, routes, suffixes));
        }
        VpnServiceMessenger app = VpnServiceMessenger.instance();
        app.registerCallback(callbacks);
        assertTrue(app.connect(ctx, 1, gateway, "NSC_AAAC=abc", "agent", new ArrayList<>(Arrays.asList(ctx.getPackageName())),
                cfg.getAbsolutePath(), null, null, new UserAcceptedCertsCache(), false, null));
        startAsked();
    }

    /** Android starts the VPN service that the app asked for. */
    void startAsked() {
        Intent started = shadowOf((Application) ctx).getNextStartedService();
        while (started != null && !started.getComponent().getClassName().equals(CitrixVpnServiceWrapper.class.getName())) {
            started = shadowOf((Application) ctx).getNextStartedService(); // the app's other services
        }
        assertNotNull("the VPN service was not asked for", started);
        if (debug) started.putExtra("DEBUG", true);
        Robolectric.buildService(CitrixVpnServiceWrapper.class, started).create().startCommand(0, 1);
    }

    /** The app asks the service to stop (6001); the VPN process then exits with status 0. */
    void stop() throws Exception {
        assertEquals("the VPN process exits", Integer.valueOf(0), exitStatus(() -> {
            assertTrue(VpnServiceMessenger.instance().stopVPNService());
            shadowOf(Looper.getMainLooper()).idle();
        }));
        awaitEvent("disconnected");
        VpnServiceMessenger.instance().removeCallback(callbacks);
        tunIn.close();
    }

    interface Step {
        void run() throws Exception;
    }

    /** Runs the step, catching the VPN process's exit: its status, or null when it did not exit. */
    Integer exitStatus(Step step) throws Exception {
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitCaught(status);
            }
        });
        try {
            step.run();
            return null;
        } catch (ExitCaught e) {
            return e.status;
        } finally {
            System.setSecurityManager(before);
        }
    }

    void awaitEvent(String event) throws InterruptedException {
        for (int i = 0; i < 800 && !events.contains(event); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("no " + event + ", got " + events, events.contains(event));
    }
}
