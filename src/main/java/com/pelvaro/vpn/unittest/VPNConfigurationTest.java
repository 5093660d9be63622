/*
 * Parses a version 16 configuration command from a byte array and logs what it reports: server
 * build version, major and minor version, route list, suffix list and app home page. The bytes
 * come either from the built-in sample buffer or from an array the caller supplies. runtest does
 * the parsing and the logging in one pass.
 */
package com.pelvaro.vpn.unittest;

import com.pelvaro.vpn.config.VPNConfigCommandV16;

import java.nio.ByteBuffer;
import java.util.logging.Logger;

public class VPNConfigurationTest {

	private static final Logger LOGGER = Logger
			.getLogger(VPNConfigurationTest.class.getName());

	// Sample V16 configuration command used when no buffer is supplied.
	ByteBuffer cfg = ByteBuffer.wrap(new byte[]{1, 0, 6, 0, -126, -126, 9, 8, 1, 0, 0, 0, 10, 102, -1, 48, 0, 0, 0, 0, 0, 0, 0,
			3, 5, 0, 0, 0, 2, 0, 1, 0, 0, 0, 32, 0, 0, 0, 0, 0, 0, 0, 0, 0, 57, 46, 50, 46, 53, 53, 46, 52, 0, 97,
			110, 97, 110, 100, 107, 0, 0, 0, 3, 0, 0, 0, 0, 0, 102, 10, -1, -1, 102, 10, 1, 0, -1, -1, 0, 0, 0, 0,
			1, 0, 0, 0, 0, 0, 0, 10, -1, -1, -1, 10, 1, 0, -1, -1, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 10, -1, -1, -1,
			10, 1, 0, -1, -1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 30, -84, -1, -1, 30, -84, 1, 0, -1, -1, 0, 0, 0, 0, 2,
			0, 0, 0, 0, 0, 30, -84, -1, -1, 30, -84, 1, 0, -1, -1, 0, 0, 0, 0, 99, 105, 116, 114, 105, 116, 101, 46,
			110, 101, 116, 0, 101, 110, 103, 105, 110, 101, 101, 114, 105, 110, 103, 46, 110, 101, 116, 115, 99, 97,
			108, 101, 114, 46, 99, 111, 109, 0, 104, 116, 116, 112, 115, 58, 47, 47, 98, 108, 114, 114, 101, 99,
			101, 105, 118, 101, 114, 46, 99, 105, 116, 114, 105, 116, 101, 46, 110, 101, 116, 0, 3, 99, 111, 110,
			102, 46, 101, 120, 101, 0});


	public VPNConfigurationTest() {
	}

	/**
	 * ByteBuffer.wrap shares the caller's array without copying it, so later changes to that array
	 * show up in runtest. The supplied array replaces the sample.
	 */
	public VPNConfigurationTest(byte[] buffer) {
		this.cfg = ByteBuffer.wrap(buffer);
	}

	public void runtest() {
		// array() passes the whole backing array, whatever the buffer's position is. The second
		// argument is always the literal "0".
		VPNConfigCommandV16 conf1 = new VPNConfigCommandV16(cfg.array(), "0");
		int majorVer1 = conf1.getMajorVersion();
		int minorVer1 = conf1.getMinorVersion();
		LOGGER.info("ServerBuildVer = " + conf1.getServerBuildVersion());
		LOGGER.info("MajorVer = " + majorVer1 + " :MinorVer = " + minorVer1);
		LOGGER.info("RouteList = " + conf1.getRoutesList());
		LOGGER.info("Suffixes = " + conf1.getSuffixList());
		LOGGER.info("AppHomePage = " + conf1.getAppHomePage());
	}
}
