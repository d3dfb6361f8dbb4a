package com.calsaren.flyptv;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import com.calsaren.flyptv.util.ComUtils;
import com.calsaren.flyptv.util.FloatPlayer;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import wei.mark.standout.ui.Window;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the Android host's part under Robolectric: started service intents are delivered to their
 * services, and files are served from 127.0.0.1.
 */
public class Host {
	static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	static Application app;

	static {
		// The code reads and writes //sdcard/playlist.m3u and //sdcard/tvprog.xml.
		new File("/sdcard").mkdirs();
	}

	/**
	 * Starts the app as its launcher would: MainActivity, the services it started, then the activity
	 * it asks for. Answers the activity, or the float window service.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static Object start() throws ClassNotFoundException {
		Robolectric.buildActivity(MainActivity.class).setup();
		runServices();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (next != null)
			return Robolectric.buildActivity((Class) Class.forName(next.getComponent().getClassName()), next).setup().get();
		return service(FloatWindow.class);
	}

	/** Delivers every started service intent, in order, as the system would. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static void runServices() {
		if (app != RuntimeEnvironment.getApplication()) {
			// A new test: its services start anew, and so do the statics a new process would have.
			app = RuntimeEnvironment.getApplication();
			services.clear();
			for (FloatPlayer p : new FloatPlayer[]{FloatWindow.player, SecondWindow.player})
				if (p != null) p.release();
			FloatWindow.player = SecondWindow.player = null;
			FloatWindow.thisWindow = SecondWindow.thisWindow = null;
			try {
				Field focused = Window.class.getDeclaredField("focusedWindow");
				focused.setAccessible(true);
				focused.set(null, null);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			FloatWindow.progUpdTask = null;
			ComUtils.baseLocale = null;
		}
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class cls;
			try {
				cls = Class.forName(intent.getComponent().getClassName());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			ServiceController c = services.get(cls);
			if (c == null) {
				c = Robolectric.buildService(cls, intent).create();
				services.put(cls, c);
			} else
				c.withIntent(intent);
			c.startCommand(0, 1);
			stopStopped();
		}
		stopStopped();
	}

	/** Destroys the services that stopped themselves. */
	static void stopStopped() {
		services.values().removeIf(c -> {
			if (!shadowOf(c.get()).isStoppedBySelf()) return false;
			c.destroy();
			return true;
		});
	}

	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(Class<T> cls) {
		ServiceController<? extends Service> c = services.get(cls);
		return c == null ? null : (T) c.get();
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static boolean idleUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean()) return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/** Serves the given paths from 127.0.0.1; answers 404 for any other. */
	public static HttpServer serve(Map<String, byte[]> files) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] body = files.get(ex.getRequestURI().getPath());
			// So that the JDK's URL.getContent() gives a stream, as Android's does, not an image.
			ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
			ex.close();
		});
		server.start();
		return server;
	}

	public static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}
}
