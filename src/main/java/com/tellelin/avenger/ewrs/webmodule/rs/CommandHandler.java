/*
 * Base for command handlers: the constructor stores the context, command code, request and
 * response and takes the transport from the request, so subclasses can read and write it in
 * handle.
 */
package com.tellelin.avenger.ewrs.webmodule.rs;

import android.content.Context;

import com.tellelin.avenger.ewrs.webserver.IRequest;
import com.tellelin.avenger.ewrs.webserver.IResponse;
import com.tellelin.avenger.ewrs.webserver.ITransport;

import java.io.IOException;

public abstract class CommandHandler {

	public static final int NRET_CONTINUE = 0;
	public static final int NRET_STOP = 1;

	public Context context;
	public int cmd;
	public IRequest req;
	public IResponse res;
	public ITransport transport;

	public CommandHandler(Context ctx, int cmd, IRequest req, IResponse res) {
		this.context = ctx;
		this.cmd = cmd;
		this.req = req;
		this.res = res;
		this.transport = req.getTransport();
	}

	public void startResponse() throws IOException {
		res.output(null);
	}

	public abstract boolean handle() throws IOException;

	/**
	 * Delegates the check to RemoteSupportModule with this handler's context.
	 */
	public final boolean hasPermission(String permission) {
		return RemoteSupportModule.hasPermission(context, permission);
	}
}
