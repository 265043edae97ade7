package de.branorex.MGCBB;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Does Android's part of running the app under Robolectric, for the tests and the start command:
 * it creates the service that GeraeteBildschirm binds (DemoService or GatewayService, by the
 * Intent extra "Demomodus"), hands its binder to every screen that binds it, and builds each
 * screen that the app starts.
 */
final class App {

	static Service service;

	private App() {
	}

	static Startbildschirm start() {
		Startbildschirm start = Robolectric.buildActivity(Startbildschirm.class).setup().get();
		idle();
		return start;
	}

	/** Builds the screen that {@code from} started last. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started", intent);
		try {
			Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
			if (screen == GeraeteBildschirm.class) {
				bind(intent.getBooleanExtra("Demomodus", true) ? DemoService.class : GatewayService.class);
			}
			T activity = Robolectric.buildActivity(screen, intent).setup().get();
			idle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Clicks a view as a user would, then lets the main thread run what it posted. */
	static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull("no view " + id, view);
		view.performClick();
		idle();
	}

	static void bind(Class<? extends Service> serviceClass) {
		Service created = Robolectric.buildService(serviceClass).create().get();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), serviceClass);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), serviceClass), created.onBind(intent));
		service = created;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
