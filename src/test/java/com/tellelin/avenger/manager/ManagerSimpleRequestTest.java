package com.tellelin.avenger.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;

import com.melveren.npcommon.Serializer;
import com.melveren.npcommon.services.SimpleRequestCommand;
import com.melveren.npcommon.services.SimpleRequestServiceHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ManagerSimpleRequestTest {
	private final Application ctx = RuntimeEnvironment.getApplication();
	private final ServerLink server = new ServerLink(ctx);

	@Test
	public void serverMessageIsShownAndAcknowledged() throws Exception {
		SimpleRequestCommand message = new SimpleRequestCommand(0);
		message.setFunctionCode(5);
		message.setId(77);
		message.setBuffer(";Meeting moved to 10:00".getBytes("UTF-8"));
		new ManagerSimpleRequest(ctx, server, ServerLink.command(new SimpleRequestServiceHandler(message)));

		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = shadowOf(nm).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("Meeting moved to 10:00", String.valueOf(shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));

		SimpleRequestCommand ack = ((SimpleRequestServiceHandler) server.last()).getCmdList().get(0);
		assertEquals(5, ack.getFunctionCode());
		assertEquals(77, ack.getId());
		assertEquals(0, ack.getResult());
	}

	@Test
	public void newIconReplacesTheOldOne() throws Exception {
		File appData = new File(Environment.getDataDirectory(), "data/" + ctx.getPackageName());
		appData.mkdirs(); // made by Android when the app is installed
		byte[] oldIcon = "old icon".getBytes("UTF-8");
		byte[] newIcon = "new icon".getBytes("UTF-8");
		sendIcon(7, oldIcon);
		sendIcon(7, newIcon);
		File stored = new File(appData, "icone/7.png");
		assertArrayEquals(newIcon, Files.readAllBytes(stored.toPath()));
	}

	private void sendIcon(int id, byte[] image) throws Exception {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		Serializer.writeInt4(buffer, id);
		Serializer.writeBytes(buffer, image);
		SimpleRequestCommand icon = new SimpleRequestCommand(0);
		icon.setFunctionCode(2);
		icon.setId(id);
		icon.setBuffer(buffer.toByteArray());
		new ManagerSimpleRequest(ctx, server, ServerLink.command(new SimpleRequestServiceHandler(icon)));
	}
}
