/*
 * Holds one request/response trace as fields and turns it into a JSON object for reporting. An
 * instance is either rebuilt from a stored JSON log string or filled by prepare. prepare sets
 * device data and maps the command bundle to a request type plus selected parameters. Setters add
 * the trace ID, times, response code and an encoded pass ID. toJson then writes only the fields
 * that are set.
 */
package com.cmcc.sso.report;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.cmcc.proxy.ErrorMessages;
import com.cmcc.sso.config.PathHelper;
import com.cmcc.sso.support.Base64Util;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReportRequest {
	private String traceId = null;
	private String requestTime = null;
	private String responseTime = null;
	private String requestType = null;
	private JSONObject request = null;
	private JSONObject response = null;
	private String appId = null;
	private String sdkVersion = null;
	private String deviceId = null;
	private String networkType = null;
	private String passId = null;

	public ReportRequest() {
	}

	/**
	 * Reads back the keys toJson writes, except responseTime, response and passid. optString gives
	 * an empty string for absent keys, which toJson skips again. Malformed input throws
	 * JSONException.
	 */
	public ReportRequest(String log) throws JSONException {
		JSONObject json = new JSONObject(log);
		traceId = json.optString("traceId");
		requestTime = json.optString("requestTime");
		appId = json.optString("appid");
		request = json.optJSONObject("request");
		requestType = json.optString("requestType");
		sdkVersion = json.optString("sdkVersion");
		deviceId = json.optString("deviceId");
		networkType = json.optString("networkType");
	}

	public final JSONObject toJson() {
		JSONObject json = new JSONObject();
		// A key is written only when its field is non-empty or non-null, so unset fields are left
		// out rather than written as null or an empty string. A JSON error is printed, and the
		// partly filled object is still returned.
		try {
			if(!TextUtils.isEmpty(traceId))
				json.put("traceId", traceId);
			if(!TextUtils.isEmpty(requestTime))
				json.put("requestTime", requestTime);
			if(!TextUtils.isEmpty(responseTime))
				json.put("responseTime", responseTime);
			if(!TextUtils.isEmpty(requestType))
				json.put("requestType", requestType);
			if(request != null)
				json.put("request", request);
			if(response != null)
				json.put("response", response);
			if(!TextUtils.isEmpty(appId))
				json.put("appid", appId);
			if(!TextUtils.isEmpty(sdkVersion))
				json.put("sdkVersion", sdkVersion);
			if(!TextUtils.isEmpty(deviceId))
				json.put("deviceId", deviceId);
			if(!TextUtils.isEmpty(networkType))
				json.put("networkType", networkType);
			if(!TextUtils.isEmpty(passId))
				json.put("passid", passId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	public final void prepare(Context context, Command command) {
		sdkVersion = PathHelper.SDK_VERSION;
		deviceId = ErrorMessages.getDeviceId(context);
		// Only codes 4 and 2 get names; any other value, for example 0, is reported as "disabled".
		int type = ErrorMessages.getNetworkType(context);
		if (type == 4)
			networkType = "mobile";
		else if (type == 2)
			networkType = "wifi";
		else
			networkType = "disabled";
		Bundle data = command.getBundle();
		// -1 marks a missing ID, which matches no case in fillRequest and so adds nothing.
		int commandId = data.getInt("commandid", -1);
		int nextCommandId = data.getInt("nextcommandid", -1);
		try {
			fillRequest(commandId, data);
			// The follow-up command fills the same request object after the first. Its requestType
			// replaces the first one's, and its parameters are merged in. For example, commandid 2
			// then nextcommandid 3 ends as getAccessToken with appkey, packagename, logintype,
			// issipapp and username.
			if (nextCommandId > 0)
				fillRequest(nextCommandId, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Passwords are left out of the report on purpose.
	private void fillRequest(int cmdId, Bundle data) throws JSONException {
		// Creating the object only when absent lets a second call add to what the first put in.
		if (request == null)
			request = new JSONObject();
		// Cases 1 and 15 share autoLogin. Cases without parameters only set the type. An unlisted
		// ID leaves both the type and the request unchanged.
		switch (cmdId) {
		case 1:
		case 15:
			requestType = "autoLogin";
			break;
		case 2:
			request.put("appkey", data.getString("appkey"));
			request.put("packagename", data.getString("packagename"));
			requestType = "checkAppSign";
			break;
		case 3:
			request.put("logintype", data.getString("logintype"));
			request.put("issipapp", data.getString("issipapp"));
			request.put("username", data.getString("username"));
			requestType = "getAccessToken";
			break;
		case 4:
			request.put("issipapp", data.getString("issipapp"));
			request.put("username", data.getString("username"));
			requestType = "getAccessTokenBySelected";
			break;
		case 5:
			request.put("issipapp", data.getString("issipapp"));
			request.put("username", data.getString("username"));
			requestType = "getAccessTokenByPassword";
			break;
		case 6:
			request.put("issipapp", data.getString("issipapp"));
			request.put("username", data.getString("username"));
			requestType = "getAccessTokenBySmsCode";
			break;
		case 7:
			requestType = "getAccountList";
			break;
		case 8:
			requestType = "changeAccount";
			break;
		case 9:
			requestType = "cleanSso";
			break;
		case 10:
			request.put("validcode", data.getString("validcode"));
			request.put("username", data.getString("username"));
			requestType = "registerUser";
			break;
		case 11:
			request.put("validcode", data.getString("validcode"));
			request.put("username", data.getString("username"));
			requestType = "resetPassword";
			break;
		case 12:
			request.put("username", data.getString("username"));
			requestType = "changePassword";
			break;
		case 13:
			request.put("busitype", data.getString("busitype"));
			requestType = "getSmsCode";
			break;
		case 14:
			requestType = "cancelLogin";
			break;
		case 16:
			requestType = "dataSmsForSelect";
			break;
		case 17:
			request.put("busitype", data.getString("busitype"));
			request.put("username", data.getString("username"));
			request.put("validcode", data.getString("validcode"));
			requestType = "checkSmsCode";
			break;
		case 18:
			request.put("username", data.getString("username"));
			request.put("validcode", data.getString("validcode"));
			requestType = "registerForRandom";
			break;
		case 19:
			request.put("username", data.getString("username"));
			request.put("validcode", data.getString("validcode"));
			requestType = "resetForRandom";
			break;
		case 33:
			requestType = "setConnectUrl";
			break;
		case 34:
			requestType = "checkCompatibility";
			break;
		case 35:
			requestType = "checkNetVersion";
			break;
		case 36:
			requestType = "getSimInfo";
			break;
		case 37:
			requestType = "sendMessage";
			break;
		case 38:
			requestType = "dial";
			break;
		case 39:
			// simno is read with Bundle.getInt, so a missing key gives 0.
			request.put("simno", data.getInt("simno"));
			request.put("issipapp", data.getString("issipapp"));
			requestType = "getTokenBySimId";
			break;
		default:
			break;
		}
	}

	public final void setTraceId(String traceId) {
		this.traceId = traceId;
	}

	public final void setResponse(JSONObject retData) {
		// Only resultCode is kept from the returned data; optInt gives 0 when it is absent or not
		// a number.
		JSONObject resp = new JSONObject();
		try {
			resp.put("resultCode", retData.optInt("resultCode"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		response = resp;
	}

	public final void setRequestTime(String requestTime) {
		this.requestTime = requestTime;
	}

	public final void setResponseTime(String responseTime) {
		this.responseTime = responseTime;
	}

	public final void setAppId(String appId) {
		this.appId = appId;
	}

	public final void setPassId(String passId){
		// A null or empty pass ID is ignored and any earlier value stays. Otherwise its bytes in
		// the platform default charset are encoded with Base64Util before being stored.
		if(!TextUtils.isEmpty(passId))
			this.passId = Base64Util.encode(passId.getBytes());
	}
}
