/*
 * Fetches the VPN configuration from a server and stores it as a file. The method checks its
 * inputs, resolves the server name to an IP address, and builds connection parameters. A
 * ConfigDataConnection then fills a ConfigEventHandler with the response body, and the calls run
 * in order: connect, getCfg, then read the content. The body is parsed into VPNConfigCommandV16,
 * whose XML text goes to the support bundle. The raw bytes are written with FileUtils.
 */
package com.pelvaro.vpn.config;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.pelvaro.vpn.http.ConnectionFactory;
import com.pelvaro.vpn.log.VpnLogger;
import com.pelvaro.vpn.service.ConnectionParameters;
import com.pelvaro.vpn.stackdriver.ConfigDataConnection;
import com.pelvaro.vpn.util.FileUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.InvalidParameterException;

import javax.net.ssl.SSLException;

public class GetConfiguration {
    private static final String TAG = GetConfiguration.class.getName();

    public static String getConfigurationFile(Context context, String serverName, String portName, String schemeName, String cookie, String userAgent, String fileName) throws UnknownHostException, SSLException, IOException {
        ConnectionFactory connectionFactory = new ConnectionFactory();
        String errorMsg;
        errorMsg = null;
        Log.d(TAG, "server:" + serverName + " port:" + portName + " scheme:" + schemeName + " userAgent:" + userAgent);
        // The server is checked before the cookie, so when both are null or empty the message is
        // "server is null".
        if (TextUtils.isEmpty(serverName)) {
            errorMsg = "server is null";
        } else if (TextUtils.isEmpty(cookie)) {
            errorMsg = "cookie is null";
        }
        if (errorMsg != null) {
            throw new InvalidParameterException(errorMsg);
        }
        // The name is resolved once, and the same IP goes both into the connection parameters and
        // to the parser as its gateway address.
        String ip = InetAddress.getByName(serverName).getHostAddress();
        ConnectionParameters connectionParams = new ConnectionParameters(ip, serverName, portName, schemeName, cookie, userAgent);
        ConfigEventHandler configHandler = new ConfigEventHandler();
        Log.d(TAG, "fetching /cfg");
        ConfigDataConnection csgConnection = new ConfigDataConnection(connectionFactory, connectionParams, configHandler);
        csgConnection.connect();
        csgConnection.getCfg();
        Log.d(TAG, "/cfg returned 200");
        byte[] content = configHandler.getContent();
        VPNConfigCommandV16 vpnConfig = new VPNConfigCommandV16(content, ip);
        vpnConfig.initConfig();
        VpnLogger.addVpnConfigToSupportBundle(context, vpnConfig.toString().getBytes());
        // The bytes saved are the unchanged response body, not the parsed form.
        return FileUtils.write(context, serverName, fileName, content);
    }

}
