package com.garmevik.uAccess;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import webstub.WebServiceStandIn;

/**
 * The Android host's part that Robolectric leaves to its caller, shared by the tests and the
 * start command: it starts the web-service stand-in, creates the activities the app starts and
 * keeps them as a back stack (pausing the one below, resuming it when the top finishes and
 * handing it the top's result), creates the real uAccessService when the app starts it, hands its
 * binder to the app's binds, and destroys it when the app stops it.
 */
public class Host {
	static final String PACKAGE = "com.garmevik.uAccess";
	static final Intent BIND = new Intent(uAccessService.class.getName()).setPackage(PACKAGE);
	static final ComponentName SERVICE = new ComponentName(PACKAGE, uAccessService.class.getName());

	public final Application app = RuntimeEnvironment.getApplication();
	public final WebServiceStandIn server;
	ServiceController<uAccessService> service;
	final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	final List<Integer> requestCodes = new ArrayList<Integer>();
	/** Intents the app started for other apps (browser, share, settings). */
	public final List<Intent> external = new ArrayList<Intent>();

	public Host() throws IOException {
		server = WebServiceStandIn.start();
		// As on Android, unbinding does not call the connection's onServiceDisconnected.
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
	}

	/**
	 * Starts an activity as the launcher or the system would, plays the host until still and
	 * returns the activity then on top.
	 */
	public Activity launch(Class<? extends Activity> activity) {
		return launch(new Intent(app, activity));
	}

	public Activity launch(Intent intent) {
		open(intent, -1);
		return settle();
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent, int requestCode) {
		if (!stack.isEmpty())
			top().pause().stop();
		Class<? extends Activity> cls;
		try {
			cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		stack.add(Robolectric.buildActivity(cls, intent).setup());
		requestCodes.add(requestCode);
	}

	ActivityController<? extends Activity> top() {
		return stack.get(stack.size() - 1);
	}

	/** The activity on top of the back stack, or null when every activity has finished. */
	public Activity current() {
		return stack.isEmpty() ? null : top().get();
	}

	public int stackSize() {
		return stack.size();
	}

	/** The service the app started, or null while it is stopped. */
	public uAccessService service() {
		return service == null ? null : service.get();
	}

	/**
	 * Plays the host's part until nothing more happens: runs the main looper, starts and stops
	 * the service, opens started activities and closes finished ones. Returns the top activity.
	 */
	public Activity settle() {
		boolean moved = true;
		while (moved) {
			shadowOf(Looper.getMainLooper()).idle();
			moved = false;
			Intent intent;
			while ((intent = shadowOf(app).getNextStoppedService()) != null) {
				stopService();
				moved = true;
			}
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				startService(intent);
				moved = true;
			}
			ShadowActivity.IntentForResult forResult;
			while ((forResult = shadowOf(app).getNextStartedActivityForResult()) != null) {
				intent = forResult.intent;
				if (intent.getComponent() != null && PACKAGE.equals(intent.getComponent().getPackageName()))
					open(intent, forResult.requestCode);
				else
					external.add(intent);
				moved = true;
			}
			for (int i = stack.size() - 1; i >= 0; i--) {
				Activity activity = stack.get(i).get();
				if (activity.isFinishing()) {
					close(i);
					moved = true;
				}
			}
		}
		return current();
	}

	private void close(int index) {
		ActivityController<? extends Activity> closing = stack.remove(index);
		int requestCode = requestCodes.remove(index);
		boolean wasTop = index == stack.size();
		closing.pause().stop().destroy();
		if (wasTop && !stack.isEmpty()) {
			Activity below = top().get();
			if (requestCode >= 0) {
				ShadowActivity finished = shadowOf(closing.get());
				shadowOf(below).receiveResult(closing.getIntent(), finished.getResultCode(), finished.getResultIntent());
			}
			if (!below.isFinishing())
				top().restart().resume();
		}
	}

	private void startService(Intent intent) {
		if (service == null) {
			service = Robolectric.buildService(uAccessService.class, intent).create();
			IBinder binder = service.get().onBind(BIND);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(BIND, SERVICE, binder);
		}
		service.withIntent(intent).startCommand(0, 1);
	}

	private void stopService() {
		if (service != null) {
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(BIND, null, null);
			service.destroy();
			joinWorkflow();
			service = null;
		}
	}

	private void joinWorkflow() {
		try {
			service.get().workflowThread.join(10000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Settles the host until the condition holds, waiting for the app's own threads. */
	public void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		settle();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for the app");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			settle();
		}
	}

	/** Finishes every activity, stops the service and the server. */
	public void close() {
		while (!stack.isEmpty())
			stack.remove(stack.size() - 1).pause().stop().destroy();
		requestCodes.clear();
		stopService();
		server.stop();
	}
}
