package com.tellelin.avenger.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import com.melveren.npcommon.services.FileCommand;
import com.melveren.npcommon.services.FileServiceHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class ManagerFileTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final ServerLink server = new ServerLink(ctx);

	private FileCommand send(FileCommand cmd) throws Exception {
		new ManagerFile(ctx, server, ServerLink.command(new FileServiceHandler(cmd)));
		return ((FileServiceHandler) server.last()).getCmdList().get(0);
	}

	private static FileCommand cmd(int code, String path) {
		FileCommand c = new FileCommand(code);
		c.setPath(path);
		return c;
	}

	@Test
	public void putAppendGetDeleteAndRmdir() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "inbox");
		assertEquals(5, send(cmd(4, "%98%\\inbox")).getCommandCode());

		FileCommand put = cmd(3, "%98%\\inbox\\a.txt");
		put.setContent("hello ".getBytes());
		assertEquals(5, send(put).getCommandCode());
		FileCommand append = new FileCommand(11);
		append.setContent("world".getBytes());
		assertEquals(5, send(append).getCommandCode());
		File file = new File(dir, "a.txt");
		assertEquals("hello world", new String(Files.readAllBytes(file.toPath())));

		FileCommand get = cmd(9, "%98%\\inbox\\a.txt");
		FileCommand info = send(get);
		CRC32 crc = new CRC32();
		crc.update("hello world".getBytes());
		assertEquals(10, info.getCommandCode());
		assertEquals(11, info.getFileSize());
		assertEquals(crc.getValue(), info.getOption());

		assertEquals(6, send(cmd(2, "%98%\\inbox")).getCommandCode()); // not empty, not recursive
		assertEquals(5, send(cmd(1, "%98%\\inbox\\a.txt")).getCommandCode());
		assertEquals(6, send(cmd(1, "%98%\\inbox\\a.txt")).getCommandCode()); // already gone
		assertEquals(5, send(cmd(2, "%98%\\inbox")).getCommandCode());
		assertFalse(dir.exists());
	}
}
