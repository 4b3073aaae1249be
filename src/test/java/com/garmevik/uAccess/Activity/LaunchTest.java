/*
 * Checks where Launch sends the user. Each test launches it through a new Host and then asserts
 * which activity is current. The stack size of 1 proves that Launch finished itself after handing
 * over to the next screen.
 */
package com.garmevik.uAccess.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.garmevik.uAccess.AppPreferences;
import com.garmevik.uAccess.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** Launch routes a new user to Login and a logged-in user to Honeycomb, and finishes. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	Host host;

	@Before
	public void start() throws Exception {
		host = new Host();
	}

	@After
	public void stop() {
		host.close();
	}

	@Test
	public void newUserIsTakenToLogin() {
		assertTrue(host.launch(Launch.class) instanceof Login);
		assertEquals(1, host.stackSize());
	}

	@Test
	public void loggedInUserIsTakenToHoneycomb() {
		// Setting the stored login flag before launch is the only thing that changes the route.
		new AppPreferences(host.app).setUserLoggedIn(true);
		assertTrue(host.launch(Launch.class) instanceof Honeycomb);
		assertEquals(1, host.stackSize());
	}

	@Test
	public void rootedDeviceShowsTheAlertUntilOk() throws Exception {
		// The tests' PATH is one folder; an su there that reads its input makes the device look
		// rooted.
		File su = new File(System.getenv("PATH"), "su");
		// Writes a shell script that reads and discards its input, then makes it executable so the
		// rooted check finds a working su.
		su.getParentFile().mkdirs();
		Files.write(su.toPath(), "#!/bin/sh\nexec /bin/cat >/dev/null\n".getBytes());
		su.setExecutable(true);
		try {
			Activity launch = host.launch(Launch.class);
			assertTrue(launch instanceof Launch);
			// Ok is the only way out of the alert, and it finishes Launch rather than moving on to
			// another screen.
			launch.findViewById(com.garmevik.uAccess.R.id.Ok).performClick();
			assertTrue(launch.isFinishing());
		} finally {
			// Deleted in finally so that later tests run on a device that does not look rooted.
			su.delete();
		}
	}
}
