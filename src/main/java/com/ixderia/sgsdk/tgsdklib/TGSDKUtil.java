package com.ixderia.sgsdk.tgsdklib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class TGSDKUtil {
	public final static String DEFAULT_CONFIG = "tgsdk_config.plist";
	// connect and read timeout of every request to the TGSDK server, in ms
	public final static int TIMEOUT = 3000;

	private static final ExecutorService executor = Executors.newCachedThreadPool();

	public static void debug(String msg) {
		if (TGSDK.getInstance().enableLog)
			Log.d(TGSDK.LOG_TAG, msg);
	}

	public static void warning(String msg) {
		Log.w(TGSDK.LOG_TAG, msg);
	}

	public static void runInBackground(Runnable r) {
		executor.execute(r);
	}

	public static void runOnMainThread(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	// The default config plist is optional: a missing or broken one is only logged.
	public static void loadConfigPlist(Context ctx) {
		try {
			loadConfigPlist(ctx, DEFAULT_CONFIG);
		} catch (Exception e) {
			debug("No config plist loaded from " + DEFAULT_CONFIG + ": " + e);
		}
	}

	// Reads <dict><key>k</key><string>v</string>...</dict> from the app's assets into the SDK config.
	public static void loadConfigPlist(Context ctx, String name) throws ParserConfigurationException, SAXException, IOException {
		InputStream in = ctx.getAssets().open(name);
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// the plist DTD named in the DOCTYPE is not fetched
			builder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			Element root = builder.parse(in).getDocumentElement();
			Node dict = root.getElementsByTagName("dict").item(0);
			String key = null;
			for (Node node = dict == null ? null : dict.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node.getNodeType() != Node.ELEMENT_NODE)
					continue;
				if (node.getNodeName().equals("key")) {
					key = node.getTextContent().trim();
				} else if (key != null) {
					TGSDK.setSDKConfig(key, node.getTextContent().trim());
					key = null;
				}
			}
		} finally {
			in.close();
		}
	}

	// Picks the site of tgPublicHost (comma-separated) that accepts a connection fastest and
	// keeps it as tgPublicHost. A single site is taken unmeasured unless force is set. The
	// callback hears, on the main thread, the chosen site or null when none answered.
	public static void testBestSite(final boolean force, final BestSiteCallback callback) {
		String hosts = TGSDK.getSDKConfig("tgPublicHost");
		final String[] sites = hosts == null ? new String[0] : hosts.split(",");
		runInBackground(new Runnable() {
			@Override
			public void run() {
				String best = null;
				long bestTime = Long.MAX_VALUE;
				for (String site : sites) {
					site = site.trim();
					if (site.length() == 0)
						continue;
					long time = (force || sites.length > 1) ? connectTime(site) : 0;
					if (time >= 0 && time < bestTime) {
						best = site;
						bestTime = time;
					}
				}
				final String chosen = best;
				runOnMainThread(new Runnable() {
					@Override
					public void run() {
						if (chosen != null)
							TGSDK.setSDKConfig("tgPublicHost", chosen);
						callback.onBestSite(chosen);
					}
				});
			}
		});
	}

	// nanoseconds to open a connection to host[:port], or -1 when it could not be opened
	private static long connectTime(String site) {
		Socket socket = new Socket();
		try {
			URI uri = new URI("http://" + site);
			long start = System.nanoTime();
			socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 80 : uri.getPort()), TIMEOUT);
			return System.nanoTime() - start;
		} catch (Exception e) {
			debug("Site " + site + " did not answer: " + e);
			return -1;
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
}
