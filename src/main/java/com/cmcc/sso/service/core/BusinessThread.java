/*
 * Worker thread that serves one request. run loads and initialises the native key store; proceed
 * then takes the next queued Command and records its bundle as data and its reply channel. execute
 * dispatches on commandid to a server request or a GBA bootstrap, and that step's callback class
 * carries the flow on. The callbacks finish through callbackResult or callbackBundle, which send
 * the bundle back over whichever channel is set and then record a report entry. data, command and
 * the two channel fields are the state every callback shares, so proceed must run before any of
 * them. Report upload runs apart from this, on a LogUploadThread, and is retried a minute later
 * when the server refuses it.
 */
package com.cmcc.sso.service.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cmcc.proxy.GbaClient;
import com.cmcc.sso.auth.AppSignAuth;
import com.cmcc.sso.auth.KeyHandlerNative;
import com.cmcc.sso.auth.LoginStateStore;
import com.cmcc.sso.auth.ResultCallback;
import com.cmcc.sso.auth.ServerRequest;
import com.cmcc.sso.config.PathHelper;
import com.cmcc.sso.report.Command;
import com.cmcc.sso.report.LogUploadThread;
import com.cmcc.sso.report.ReportRequest;
import com.cmcc.sso.service.IPCCallback;
import com.cmcc.sso.service.SimpleQuickHttpRequest;
import com.cmcc.sso.support.ConfigStore;
import com.cmcc.sso.support.HashUtils;
import com.cmcc.sso.support.NetworkUtil;
import com.cmcc.sso.support.ReportUploader;
import com.cmcc.sso.support.RsaCipherHelper;
import com.cmcc.sso.support.SsoLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs a request's commands against the authentication server and sends the reply back through
 * the request's channel: the SSO service's IPCCallback, or SimpleQuickHttpRequest's Callback in
 * the calling process. Every finished command leaves a report entry for upload.
 */
public final class BusinessThread extends Thread {
	/**
	 * 60 seconds before a refused log upload is tried again.
	 */
	private static final long RETRY_DELAY = 60 * 1000L;
	private static final int LOGIN_FAILED = 102203;
	private static final int GBA_FAILED = 102204;

	/**
	 * Static so that all BusinessThreads share one upload thread.
	 */
	static LogUploadThread logUploadThread = null;

	final Context context;
	Bundle data = null;
	IPCCallback packetChannel = null;
	SimpleQuickHttpRequest.Callback simpleChannel = null;
	/**
	 * A concurrent queue, because the creating thread adds packets before start and this thread
	 * polls them.
	 */
	private final Queue<Command> packets = new ConcurrentLinkedQueue<Command>();
	private Command command = null;
	/**
	 * Set only for a new request, so follow-on commands share the first command's request time in
	 * their reports.
	 */
	private String requestTime = null;

	public BusinessThread(Context context) {
		this.context = context;
	}

	public final void addPacket(Bundle bundle, IPCCallback channel) {
		packets.add(new Command(bundle, channel));
	}

	public final void addSimplePacket(Bundle bundle, SimpleQuickHttpRequest.Callback channel) {
		packets.add(new Command(bundle, channel));
	}

	@Override
	public final void run() {
		// The native library must be loaded and initialised before any command, because the login
		// callbacks use KeyHandlerNative.
		KeyHandlerNative.loadLibrary(context);
		KeyHandlerNative.init();
		proceed(this, true);
	}

	/** Runs the next queued command; a new request gets its request time and trace id. */
	static void proceed(BusinessThread thread, boolean newRequest) {
		// An empty queue just returns, which ends run and so this thread.
		Command command = thread.packets.poll();
		if (command == null)
			return;
		thread.command = command;
		thread.data = command.getBundle();
		// Only one of the two channel fields is set for each command; the other keeps its earlier
		// value, which is null on a new thread.
		if (command.getChannel() instanceof IPCCallback)
			thread.packetChannel = (IPCCallback) command.getChannel();
		else
			thread.simpleChannel = (SimpleQuickHttpRequest.Callback) command.getChannel();
		// Only a new request gets a fresh request time and, when none was given, a random UUID as
		// trace id; follow-on commands keep the earlier ones.
		if (newRequest) {
			thread.requestTime = String.valueOf(System.currentTimeMillis());
			if (TextUtils.isEmpty(thread.data.getString("traceid")))
				thread.data.putString("traceid", UUID.randomUUID().toString());
		}
		thread.execute();
	}

	private void execute() {
		String appid = data.getString("appid");
		String traceId = data.getString("traceid");
		String username = data.getString("username");
		String loginChannel = data.getString("loginChannel");
		switch (data.getInt("commandid")) {
		// Sign check: AppSignAuth sends the app's signature value, and SignCheckCallback continues
		// the flow.
		case 2:
			new AppSignAuth(context, appid, data.getString("appsign"), traceId)
					.send(new SignCheckCallback(this, appid));
			break;
		// Password login, with the sourceId taken from the stored app info.
		case 5:
			loginAndNotify(this, username, data.getString("password"), appInfo()[0], loginChannel, 5,
					traceId, null);
			break;
		// SM/sendcode request with busitype; DefaultDataCallback handles the reply.
		case 13:
			request("SM", "sendcode", "username", username, "busitype", data.getString("busitype"))
					.send(new DefaultDataCallback(this));
			break;
		// SM/login with the valid code; AuthResultCallback gets the login time taken here.
		case 6:
			request("SM", "login", "username", username, "validcode", data.getString("validcode"))
					.send(new AuthResultCallback(this, username, System.currentTimeMillis(), null,
							appInfo()[0], loginChannel, 6, traceId));
			break;
		// SM/check of a valid code for a busitype.
		case 17:
			request("SM", "check", "username", username, "busitype", data.getString("busitype"),
					"validcode", data.getString("validcode")).send(new ValidCodeCallback(this));
			break;
		// GBA login: sourceId, isSipApp, username and loginChannel are packed for
		// BtidLoginCallback, which runs once GbaClient finishes. isSipApp is null when the app
		// info has only one field.
		case 3:
			String[] appInfo = appInfo();
			Bundle login = new Bundle();
			login.putString("sourceId", appInfo[0]);
			login.putString("isSipApp", appInfo.length > 1 ? appInfo[1] : null);
			login.putString("username", username);
			login.putString("loginChannel", loginChannel);
			GbaClient.bootstrap(context, new BtidLoginCallback(this, login));
			break;
		case 9:
			// SS/logout for the user; ErrorPrefixCallback handles the reply.
			request("SS", "logout", "username", username).send(new ErrorPrefixCallback(this, username));
			break;
		case 35:
			// Sends SDK_VERSION, and VersionUpdateCallback handles the reply.
			request("VS", "check", "version", PathHelper.SDK_VERSION)
					.send(new VersionUpdateCallback(this));
			break;
		default:
			// An unknown command id is only logged, so the caller gets no reply for it.
			SsoLog.warn("unknown command " + data.getInt("commandid"));
		}
	}

	/** The app info that the sign check stored: sourceid,issipapp,epackage,esign. */
	private String[] appInfo() {
		// When nothing is stored, the empty string splits into one empty element, so appInfo()[0]
		// is "" and never throws.
		return ConfigStore.getString(context, data.getString("appid"), "").split(",");
	}

	/**
	 * Fills in appid and traceid from the current data.
	 */
	private ServerRequest request(String type, String action, String... pairs) {
		return new ServerRequest(context, type, action, data.getString("appid"),
				data.getString("traceid"), pairs);
	}

	/** Logs the user in with a password; the KS answered is saved and a token from it answers. */
	static void loginAndNotify(BusinessThread thread, String account, String password,
			String sourceId, String loginChannel, int loginType, String traceId, String openId) {
		// openId goes into data so that it travels back with the reply.
		if (openId != null)
			thread.data.putString("openid", openId);
		// The password is sent only in its RsaCipherHelper-encrypted form.
		new ServerRequest(thread.context, "LG", "login", thread.data.getString("appid"), traceId,
				"username", account,
				"password", RsaCipherHelper.getInstance(thread.context).encrypt(password),
				"sourceid", sourceId, "loginchannel", loginChannel,
				"logintype", String.valueOf(loginType))
				.send(new BtidTokenCallback(thread, sourceId, null, account, loginChannel));
	}

	final void handleLoginFailure() {
		callbackResult(this, LOGIN_FAILED);
	}

	final void handleGbaFailure(Bundle reply) {
		callbackResult(this, GBA_FAILED);
	}

	/** The calling package must be the registered one and be signed with the registered key. */
	static boolean checkSign(BusinessThread thread, String epackage, String esign) {
		// packagename is the calling app's own package, which AuthnHelperCore.execute puts into
		// the bundle.
		String caller = thread.data.getString("packagename");
		try {
			Signature[] signatures = thread.context.getPackageManager()
					.getPackageInfo(caller, PackageManager.GET_SIGNATURES).signatures;
			// Both must match: the package name exactly, and the hash of the first signature
			// ignoring case. Any exception, such as one for an unknown package, gives false.
			return caller.equals(epackage)
					&& HashUtils.hash(signatures[0].toByteArray()).equalsIgnoreCase(esign);
		} catch (Exception e) {
			SsoLog.warn("sign check of " + caller + " failed: " + e);
			return false;
		}
	}

	static void handleResult(BusinessThread thread, Bundle bundle, JSONArray jsonArray) {
		int resultCode = bundle.getInt("resultCode");
		if (jsonArray != null)
			thread.data.putString("list", jsonArray.toString());
		// The server's 103000 is reported as 102000, and any other code is passed on unchanged;
		// 102203 stays 102203.
		callbackResult(thread, 103000 == resultCode ? 102000 : resultCode);
	}

	static void callbackResult(BusinessThread thread, int resultCode) {
		// The code is written into the request data itself, so every field of the request goes
		// back with it.
		thread.data.putInt("resultCode", resultCode);
		callbackBundle(thread, thread.data);
	}

	static void callbackBundle(BusinessThread thread, Bundle bundle) {
		// The IPC channel takes precedence. With neither channel set, the reply is dropped but
		// still reported.
		if (thread.packetChannel != null)
			new CallbackRunnable(thread, thread.packetChannel, bundle).run();
		else if (thread.simpleChannel != null)
			new CallbackAndCancelRunnable(thread, thread.simpleChannel, bundle).run();
		// Every reply handed on, success or failure, leaves a report entry.
		thread.report(bundle);
	}

	final void cancelThread() {
		// With the queue empty, the next proceed finds nothing and the thread ends.
		packets.clear();
	}

	private void report(Bundle reply) {
		ReportRequest report = new ReportRequest();
		// The report reads command, data and requestTime of the current request, so it must run
		// before proceed moves to another command.
		report.prepare(context, command);
		report.setTraceId(data.getString("traceid"));
		report.setRequestTime(requestTime);
		report.setResponseTime(String.valueOf(System.currentTimeMillis()));
		// Only resultCode is reported, for example {"resultCode":102000}, and no other reply
		// field.
		report.setResponse(new JSONObject(
				Collections.singletonMap("resultCode", reply.getInt("resultCode"))));
		report.setAppId(data.getString("appid"));
		report.setPassId(LoginStateStore.getPassId(context, data.getString("username")));
		Bundle log = new Bundle();
		log.putString("log", report.toJson().toString());
		// LogUploadRunnable runs inline on this thread.
		new LogUploadRunnable(this, log).run();
	}

	/** Uploads the saved entries; they are dropped once the server took them, else retried later. */
	final void uploadLogs() {
		final JSONArray logs = NetworkUtil.getLogs(context);
		// An empty list means there is nothing to send and nothing to retry.
		if (logs.length() == 0)
			return;
		new ReportUploader(context, logs).upload(new ResultCallback() {
			@Override
			public void onResult(Bundle bundle) {
				if (103000 == bundle.getInt("resultCode"))
					NetworkUtil.dropLogs(context, logs.length());
				else
					new Handler(Looper.getMainLooper()).postDelayed(
							new DelayedCheckRunnable(BusinessThread.this), RETRY_DELAY);
			}
		});
	}

	static void checkUploadConfig(final BusinessThread thread) {
		// appid and traceid are null, so encode leaves them out of the request.
		new ServerRequest(thread.context, "LOG", "policy", null, null).send(new ResultCallback() {
			@Override
			public void onResult(Bundle bundle) {
				// Any other code keeps the stored policy and its time unchanged.
				if (103000 != bundle.getInt("resultCode"))
					return;
				// Upload is allowed only when the server answers upload=1, and the time is stored
				// so that the policy's age can be checked.
				ConfigStore.putBoolean(thread.context, NetworkUtil.UPLOAD_ALLOWED,
						"1".equals(bundle.getString("upload")));
				ConfigStore.putLong(thread.context, NetworkUtil.UPLOAD_CONFIG_TIME,
						System.currentTimeMillis());
			}
		});
	}

	/** Runs the upload check again on a new upload thread, unless one is running. */
	static void retryUpload(BusinessThread thread) {
		// isAlive is false both before start and after the thread finishes, so a finished upload
		// thread is replaced.
		if (logUploadThread == null || !logUploadThread.isAlive()) {
			logUploadThread = new LogUploadThread(thread.context,
					new UploadCheckRunnable(new LogUploadRunnable(thread, null)));
			logUploadThread.start();
		}
	}
}
