package com.garvetec.control;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: screens opened from the intents the app starts and closed after each test,
 * the phone's main looper run until a condition holds, and controller stand-ins (stubs/).
 */
class Phone {

	static final List<ActivityController<?>> screens = new ArrayList<>();
	static final List<Process> controllers = new ArrayList<>();

	/** Opens the screen that the intent names, as Android does for a started activity. */
	static <T extends Activity> T open(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<T> activity = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> screen = Robolectric.buildActivity(activity, intent).setup();
		screens.add(screen);
		return screen.get();
	}

	static Intent to(Class<? extends Activity> activity) {
		return new Intent(RuntimeEnvironment.getApplication(), activity);
	}

	/** The next screen that the activity started, waiting for the app's background work. */
	static Intent next(Activity from) throws Exception {
		Intent[] started = new Intent[1];
		until(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null, 15000);
		return started[0];
	}

	static void until(BooleanSupplier done, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + ms + " ms");
			Thread.sleep(50);
		}
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** MainActivity keeps the selection in its own preferences. */
	static SharedPreferences stored() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
	}

	static void store(String ip, String snr) {
		stored().edit().putString("selected.ip", ip).putString("selected.snr", snr).commit();
	}

	/** Starts stubs/Controller.java with the given arguments and waits until it answers. */
	static BufferedReader controller(String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of("java", "stubs/Controller.java"));
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		controllers.add(process);
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		if (!"ready".equals(out.readLine())) throw new AssertionError("controller stand-in did not start");
		return out;
	}

	static void close() throws Exception {
		for (Process process : controllers) {
			process.destroy();
			process.waitFor();
		}
		controllers.clear();
		for (ActivityController<?> screen : screens) {
			try {
				screen.pause().stop().destroy();
			} catch (RuntimeException alreadyGone) {
			}
		}
		screens.clear();
	}
}
