// A plain stand-in for the TGSDK game server, on this machine only: plain HTTP on 127.0.0.1, answering init, counter and account requests from what they carry.
package tgsdk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TGSDKServerStub {
	// Each request received, as {"path": ..., "body": {...}}, in order.
	public final List<JSONObject> received = Collections.synchronizedList(new ArrayList<JSONObject>());
	// The config pairs the init answer hands out (e.g. heartbeatInterval).
	public final JSONObject config = new JSONObject();
	public final String registerDate = LocalDate.now().toString();
	// When not 0, every request is answered with this status and no body.
	public volatile int failStatus = 0;

	private final HttpServer server;
	private final String country;
	private final JSONArray scenes = new JSONArray();

	public TGSDKServerStub(String country, String... scenes) throws IOException {
		this.country = country;
		for (String scene : scenes)
			this.scenes.put(scene);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	// host:port, as the SDK config takes it
	public String host() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	// the bodies received on the path, in order
	public List<JSONObject> bodies(String path) {
		List<JSONObject> bodies = new ArrayList<JSONObject>();
		synchronized (received) {
			for (JSONObject request : received)
				if (request.optString("path").equals(path))
					bodies.add(request.optJSONObject("body"));
		}
		return bodies;
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		JSONObject answer = new JSONObject();
		try {
			String path = exchange.getRequestURI().getPath().substring(1);
			JSONObject body = new JSONObject(read(exchange.getRequestBody()));
			received.add(new JSONObject().put("path", path).put("body", body));
			if (failStatus != 0) {
				status = failStatus;
			} else if (path.equals("init")) {
				String tgid = body.optString("tgid");
				if (tgid.isEmpty())
					tgid = "tg" + Integer.toHexString((body.optString("appid") + "/" + body.optString("udid")).hashCode());
				answer.put("tgid", tgid).put("register_date", registerDate).put("country_id", country)
						.put("scenes", scenes).put("config", config);
			} else if (path.equals("counter")) {
				answer.put("ok", true).put("event", body.optString("event")).put("seq", body.optInt("seq"));
			} else if (path.matches("(partner|platform)/(login|bind|register)")) {
				if (body.optString("token").isEmpty()) {
					status = 403;
					answer.put("error", "empty token");
				} else {
					answer.put("ok", true).put("userid", body.optString("userid"));
				}
			} else {
				status = 404;
			}
		} catch (Exception e) {
			status = 400;
		}
		byte[] bytes = answer.length() > 0 ? answer.toString().getBytes("UTF-8") : new byte[0];
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		in.transferTo(bytes);
		return bytes.toString("UTF-8");
	}
}
