/*
 * Immutable pair of a request Bundle and its reply channel. The channel is typed Object because
 * BusinessThread stores either an IPCCallback or a SimpleQuickHttpRequest.Callback in it.
 */
package com.cmcc.sso.report;

import android.os.Bundle;

/**
 * One queued request: its bundle and the channel that its reply goes back through.
 */
public final class Command {
	private final Bundle bundle;
	private final Object channel;

	public Command(Bundle bundle, Object channel) {
		this.bundle = bundle;
		this.channel = channel;
	}

	public final Bundle getBundle() {
		return bundle;
	}

	public final Object getChannel() {
		return channel;
	}
}
