/*
 * Builds the body on the caller's thread from the SDK config, the client's udid and tgid, and the
 * subclass's fill. The POST and its parsing run in the background, and the outcome comes back
 * through one Listener callback. Host, listener and fields are all read when send runs, so changes
 * made after send don't reach a request already under way.
 */
package com.ixderia.sgsdk.tgsdklib.request;

import com.ixderia.sgsdk.tgsdklib.TGSDK;
import com.ixderia.sgsdk.tgsdklib.TGSDKUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

// A JSON request to the TGSDK server that the SDK config names: POSTed to http://host/path off
// the main thread, its answer handed to the listener on the main thread.
public abstract class BaseRequest {
	/**
	 * Each send ends in exactly one of these, on the main thread, unless listener was null when
	 * send ran.
	 */
	public interface Listener {
		void onSuccess(BaseRequest request, JSONObject result);

		void onFailure(BaseRequest request, String error);
	}

	public Listener listener = null;
	private final String hostKey;
	private final String path;

	protected BaseRequest(String hostKey, String path) {
		this.hostKey = hostKey;
		this.path = path;
	}

	// adds what this request carries besides who sends it
	protected abstract void fill(JSONObject body) throws JSONException;

	public void send() {
		final String host = TGSDK.getSDKConfig(hostKey);
		// Captured now: replacing listener after send still reports to the one set before it.
		final Listener to = listener;
		final JSONObject body = new JSONObject();
		TGSDK client = TGSDK.getInstance();
		try {
			// every init form leaves these in the SDK config, not all of them in the fields
			body.put("appid", TGSDK.getSDKConfig("appid"));
			body.put("channelid", TGSDK.getSDKConfig("channelid"));
			body.put("publisherid", TGSDK.getSDKConfig("publisherid"));
			body.put("udid", client.udid);
			body.put("tgid", client.tgid);
			// A JSONException here is only printed, so the request still goes out with the keys
			// put before it.
			fill(body);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		TGSDKUtil.runInBackground(new Runnable() {
			@Override
			public void run() {
				JSONObject result = null;
				String error = null;
				try {
					result = post(host, body.toString());
				} catch (Exception e) {
					// Some exceptions carry no message; toString keeps the failure text non-null.
					error = e.getMessage() != null ? e.getMessage() : e.toString();
				}
				final JSONObject answer = result;
				final String failure = error;
				TGSDKUtil.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						// With no listener the answer is dropped, though the request was still
						// sent.
						if (to == null)
							return;
						// A null answer means post threw, so failure holds that exception's text.
						if (answer != null)
							to.onSuccess(BaseRequest.this, answer);
						else
							to.onFailure(BaseRequest.this, failure);
					}
				});
			}
		});
	}

	private JSONObject post(String host, String body) throws IOException, JSONException {
		// A null or empty host entry fails before any connection, with a message naming the config
		// key.
		if (host == null || host.length() == 0)
			throw new IOException(hostKey + " is not set in the SDK config");
		HttpURLConnection connection = (HttpURLConnection) new URL("http://" + host + "/" + path).openConnection();
		try {
			connection.setConnectTimeout(TGSDKUtil.TIMEOUT);
			connection.setReadTimeout(TGSDKUtil.TIMEOUT);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			int status = connection.getResponseCode();
			// For a non-200 status the body comes from the error stream, which may be null; read
			// turns that into empty text.
			String text = read(status == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream());
			// A 404 with the body "nope" fails with the message "HTTP 404 nope"; a 200 whose body
			// isn't a JSON object fails in the parse below.
			if (status != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + status + " " + text);
			return new JSONObject(text);
		} finally {
			// Runs whether the exchange succeeded or threw, releasing the connection.
			connection.disconnect();
		}
	}

	/**
	 * Reads the stream to its end in 4096-byte chunks, decodes it as UTF-8 and closes it; a null
	 * stream gives "".
	 */
	private static String read(InputStream in) throws IOException {
		if (in == null)
			return "";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) != -1)
			bytes.write(buffer, 0, count);
		in.close();
		return bytes.toString("UTF-8");
	}
}
