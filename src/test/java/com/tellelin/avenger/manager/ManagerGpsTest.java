package com.tellelin.avenger.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.melveren.npcommon.services.GpsCommand;
import com.melveren.npcommon.services.GpsServiceHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ManagerGpsTest {
	private final Application ctx = RuntimeEnvironment.getApplication();
	private final ServerLink server = new ServerLink(ctx);

	private GpsCommand ping() throws Exception {
		new ManagerGps(ctx, server, ServerLink.command(new GpsServiceHandler(new GpsCommand(0))));
		return ((GpsServiceHandler) server.last()).getCmdList().get(0);
	}

	@Test
	public void pingAnswersTheLastFixOrCodeOneWithoutFix() throws Exception {
		shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		assertEquals(1, ping().getReturnCode());

		server.answers.clear();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.85);
		fix.setLongitude(2.35);
		fix.setTime(1700000000000L);
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		GpsCommand answer = ping();
		assertEquals(0, answer.getReturnCode());
		List<GpsCommand.Gps> fixes = answer.getGpsList();
		assertEquals(1, fixes.size());
		assertEquals(0, fixes.get(0).getProvider());
		assertEquals("48.85", fixes.get(0).getLatitude());
		assertEquals(1700000000000L, fixes.get(0).getTimestamp());
	}
}
