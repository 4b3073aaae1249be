/*
 * Checks the URLs WebServiceBase builds, and checks that the login and achievement clients treat a
 * refused call as failure. The server is a WebServiceStandIn started fresh before each test and
 * stopped after it.
 */
package com.garmevik.uAccess.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.garmevik.datatypes.APTable;
import com.garmevik.datatypes.MacAddress;
import com.garmevik.datatypes.Precision;
import com.garmevik.uAccess.AccessPointInfoBuilder;
import com.garmevik.uAccess.Activity.LoginResult;
import com.garmevik.uAccess.AppPreferences;

import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import webstub.WebServiceStandIn;

/** The web-service client rules that sign-in and the AP collector rest on. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceRulesTest {
	WebServiceStandIn server;

	@Before
	public void start() throws Exception {
		server = WebServiceStandIn.start();
	}

	@After
	public void stop() {
		server.stop();
	}

	/** {base}/v1/{service}/{segments}/ then authid, apiKey and the extra parameters. */
	@Test
	public void urlHasVersionServiceSegmentsAuthKeyAndParameters() {
		Hashtable<String, String> extra = new Hashtable<String, String>();
		extra.put("range", "500");
		// buildUrl puts a slash after each segment, then authid before apiKey, then the extra
		// parameters.
		assertEquals("http://h/v1/accesspoints/37.4/-122.1/?authid=A&apiKey=K&range=500",
				new WebServiceBase("http://h", 1, "K", "A", "accesspoints").buildUrl(new String[] { "37.4", "-122.1" }, extra));
		// A base ending in a slash and a segment ending in one still give single slashes, and with
		// no auth id there is no authid parameter.
		assertEquals("http://h/v1/users/alice/auth/?apiKey=K",
				new WebServiceBase("http://h/", 1, "K", "users").buildPathUrl(new String[] { "alice", "auth/" }));
		// With a null key the URL has no query at all.
		assertEquals("http://h/v1/achievements/", new WebServiceBase("http://h", 1, null, "achievements").buildBaseUrl());
	}

	/** A refusal is a body without the fields the clients read: no login, no counts, no list. */
	@Test
	public void bodyWithoutTheReadFieldsIsNoSuccess() throws Exception {
		LoginClient login = new LoginClient(AppPreferences.getServicesUrl(), "OTHER_KEY");
		assertFalse(login.login("alice", "secret").isSuccessful());
		assertNull(login.getUserId());
		// The same name and password pass with the app's own key, so the refusal above comes from
		// the key alone.
		assertEquals(LoginResult.LoginSuccessful,
				new LoginClient(AppPreferences.getServicesUrl(), AppPreferences.getAppKey()).login("alice", "secret"));

		AchievementClient stranger = new AchievementClient(AppPreferences.getServicesUrl(), "NOBODY", AppPreferences.getAppKey());
		APTable aps = new APTable();
		MacAddress mac = MacAddress.parse("00:1A:2B:3C:4D:99");
		aps.put(mac, new AccessPointInfoBuilder(mac, "Open").setRssi(-60)
				.setLocation(37.4221, -122.0841, Precision.Fine, 30).setErrorMetric(500).build());
		assertFalse(stranger.updateAchievements(aps));
		assertEquals(0, stranger.getNewAccessPointsTotal());
		assertNull(stranger.getAchievements());
		assertFalse(server.hasAccessPoint("00:1A:2B:3C:4D:99"));
	}
}
