/*
 * Drives the Login activity end to end under Robolectric. Each test launches it through Host,
 * fills the fields or clicks a button, then waits until another activity is current or a toast
 * appears. It then checks both the screen that follows and what AppPreferences holds afterwards. A
 * new Host is built before every test and closed after it, and settings reads the preferences of
 * that Host's application, which are the ones the activities write.
 */
package com.garmevik.uAccess.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import com.garmevik.uAccess.AppPreferences;
import com.garmevik.uAccess.Host;
import com.garmevik.uAccess.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Login screen with the real LoginTask and LoginClient against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * The auth id the test server hands back for alice; CollectorTest reuses it to appear logged
	 * in without going through this screen.
	 */
	static final String ALICE_ID = "3F2504E0-4F89-11D3-9A0C-0305E82C3301";
	Host host;
	AppPreferences settings;

	@Before
	public void start() throws Exception {
		host = new Host();
		// Host has to exist first, because settings wraps its application.
		settings = new AppPreferences(host.app);
	}

	@After
	public void stop() {
		host.close();
	}

	/**
	 * Types the credentials into the fields and clicks Login, so the real login path runs exactly
	 * as a user would trigger it.
	 */
	private Login submit(Login login, String user, String password) {
		login.usernameField.setText(user);
		login.passwordField.setText(password);
		login.findViewById(R.id.login_button).performClick();
		// Login ends in one of two ways: success leaves this activity and failure shows a toast.
		// Waiting for either one means the background login has finished before any assertion
		// runs. Returns the same Login so a caller can keep checking it.
		host.await(() -> host.current() != login || ShadowToast.getLatestToast() != null);
		return login;
	}

	/** The first-run help, the server's id stored, Honeycomb, then remembered fields. */
	@Test
	public void loginStoresTheServersIdAndRemembersTheUser() {
		Login first = (Login) host.launch(Login.class);
		// On the first run the help dialog opens by itself and has to be dismissed before the form
		// is used.
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		help.dismiss();
		// Checking remember me is what makes the second launch fill the fields in again.
		first.rememberMeCheckBox.setChecked(true);
		submit(first, "alice", "secret");

		// The only proof that the login succeeded is that Honeycomb is now the current activity.
		assertTrue(host.current() instanceof Honeycomb);
		assertEquals(ALICE_ID, settings.getAuthId());
		assertTrue(settings.isUserLoggedIn());
		assertTrue(settings.isServiceNeedsRunning());

		// The latest dialog is recorded before launching again, so the next assertion can show
		// that no new help dialog was created.
		Dialog latest = ShadowDialog.getLatestDialog();
		Login again = (Login) host.launch(Login.class);
		assertSame("the help shows only on the first run", latest, ShadowDialog.getLatestDialog());
		assertEquals("alice", again.usernameField.getText().toString());
		assertEquals("secret", again.passwordField.getText().toString());
		assertTrue(again.rememberMeCheckBox.isChecked());
	}

	/** A wrong password says so and stays on Login without an id. */
	@Test
	public void wrongPasswordShowsTheToastAndStays() {
		Login login = submit((Login) host.launch(Login.class), "alice", "wrong");

		assertSame(login, host.current());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("incorrect"));
		// A refused login stores no id and leaves the logged-in flag off.
		assertEquals("", settings.getAuthId());
		assertFalse(settings.isUserLoggedIn());
	}

	/** The Guest button enters guest mode; "always start as guest" makes Launch skip Login. */
	@Test
	public void guestEntryOpensHoneycombAndLaunchSkipsLoginLater() {
		Login login = (Login) host.launch(Login.class);
		// This box is the "always start as guest" choice that the later Launch depends on.
		login.guestCheckBox.setChecked(true);
		login.findViewById(R.id.Guest_button).performClick();
		host.settle();

		assertTrue(host.current() instanceof Honeycomb);
		assertEquals("", settings.getAuthId());
		assertTrue(settings.isRunningInGuestMode());
		// Guest mode switches off both the service and the data collection policy.
		assertFalse(settings.isServiceEnabled());
		assertFalse(settings.isDataCollectionPolicy());

		// Finishing Honeycomb and settling clears the way, so the next Launch has to choose its
		// route from the stored flags alone.
		host.current().finish();
		host.settle();
		assertTrue(host.launch(Launch.class) instanceof Honeycomb);
	}

	/** Register opens the browser at the portal's Register page. */
	@Test
	public void registerOpensThePortalPage() {
		host.launch(Login.class).findViewById(R.id.bRegister).performClick();
		host.settle();

		// The last intent in host.external is the one the Register click sent out of the app.
		Intent browser = host.external.get(host.external.size() - 1);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(host.server.getBaseUrl() + "/m/Register.aspx", browser.getDataString());
	}
}
