package de.branorex.MGCBB;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

/**
 * Does Android's part of running the app under Robolectric, for the tests and the start command:
 * it creates the service that GeraeteBildschirm binds (DemoService or GatewayService, by the
 * Intent extra "Demomodus"), hands its binder to every screen that binds it, and builds each
 * screen that the app starts.
 */
final class App {

	static Service service;
	/** The class created for DemoService's binder; a test may give a subclass after start(). */
	static Class<? extends DemoService> demoService;

	private App() {
	}

	/** Starts the app as a new process: no click made yet, no room deleted, the demo's own service. */
	static Startbildschirm start() {
		AlreProtokoll.mLastClickTime = 0;
		RaumKontrolle.senderWeg = false;
		demoService = DemoService.class;
		Startbildschirm start = Robolectric.buildActivity(Startbildschirm.class).setup().get();
		idle();
		return start;
	}

	/** Builds the screen that {@code from} started last. */
	static <T extends Activity> T next(Activity from) {
		return App.<T>nextController(from).get();
	}

	/** Builds the screen that {@code from} started last and keeps its controller (to pause or close it). */
	@SuppressWarnings("unchecked")
	static <T extends Activity> ActivityController<T> nextController(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started", intent);
		try {
			Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
			if (screen == GeraeteBildschirm.class) {
				bind(intent.getBooleanExtra("Demomodus", true) ? DemoService.class : GatewayService.class);
			}
			ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
			idle();
			return controller;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	static void click(Activity activity, int id) {
		click(activity.findViewById(id));
	}

	/**
	 * Clicks a view as a user would, who does not double-click (AlreProtokoll.noDoubleClick), then
	 * lets the main thread run what it posted.
	 */
	static void click(View view) {
		assertNotNull("no view", view);
		idleFor(1600);
		view.performClick();
		idle();
	}

	/** Moves a slider as a user's finger does (the change comes from the user). */
	static void slide(SeekBar bar, int progress) {
		ReflectionHelpers.callInstanceMethod(ProgressBar.class, bar, "setProgressInternal",
				ClassParameter.from(int.class, progress), ClassParameter.from(boolean.class, true),
				ClassParameter.from(boolean.class, false));
		idle();
	}

	/** Draws a view once, as Android does before a finger reaches it (the touch views size their boxes there). */
	static void draw(View view) {
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** A finger put down at the first point (x, y), moved over the next ones and lifted at the last. */
	static void drag(View view, float... xy) {
		int last = xy.length - 2;
		for (int i = 0; i <= last; i += 2) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == last ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(0, i, action, xy[i], xy[i + 1], 0));
		}
		idle();
	}

	static void bind(Class<? extends Service> serviceClass) {
		Class<? extends Service> made = serviceClass == DemoService.class ? demoService : serviceClass;
		Service created = Robolectric.buildService(made).create().get();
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
