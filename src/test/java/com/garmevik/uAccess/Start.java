/*
 * Runs the app from its launch activity inside a Host until the screen stops changing. It
 * optionally fills in and submits the login form from system properties, and waits for a started
 * service's first status broadcast. It then prints the visible view texts and draws the window to
 * a PNG file.
 */
package com.garmevik.uAccess;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmevik.uAccess.Activity.Launch;
import com.garmevik.uAccess.Activity.Login;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The program's start in its host (the README's start command): launches Launch as the launcher
 * would, with the radio stand-in's networks on the air, follows the activities the app starts,
 * prints the screen it reaches (its visible texts) and saves it as target/screen.png. With -Dlogin=NAME -Dpassword=PW it logs in on the Login
 * screen as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Host host = new Host();
		// The air around the server's seed position: two of its APs and a secured home network.
		host.radio.add("00:1A:2B:3C:4D:01", "CafeCorner", "", -60, 2437, null)
				.add("00:1A:2B:3C:4D:02", "LibraryNet", "[WPA2-PSK-CCMP]", -70, 2412, "readmore123")
				.add("02:1C:00:00:00:07", "HomeNet", "[WPA2-PSK-CCMP]", -45, 2462, "letmein");
		try {
			Activity screen = host.launch(Launch.class);
			String login = System.getProperty("login");
			// The login step runs only when both the property is set and the launch ended on the
			// Login screen.
			if (login != null && screen instanceof Login) {
				// Any dialog shown over the screen is dismissed before the fields are filled in.
				dismissDialog();
				((EditText) screen.findViewById(R.id.txt_username)).setText(login);
				((EditText) screen.findViewById(R.id.txt_password)).setText(System.getProperty("password", ""));
				screen.findViewById(R.id.login_button).performClick();
				// The wait ends when the app leaves Login or shows any toast, whichever comes
				// first.
				host.await(() -> !(host.current() instanceof Login) || ShadowToast.getLatestToast() != null);
				screen = host.settle();
			}
			// A started service shows once its workflow thread has broadcast its first status.
			host.await(() -> host.service() == null || Arrays.stream(shadowOf(host.app).getBroadcastIntents().toArray(new Intent[0]))
					.anyMatch(sent -> "com.garmevik.uAccess.SERVICE_STATUS_UPDATE".equals(sent.getAction())));
			screen = host.settle();
			show(screen);
		} finally {
			host.close();
		}
	}

	private static void dismissDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null)
			dialog.dismiss();
	}

	private static void show(Activity screen) throws Exception {
		System.out.println("=== " + screen.getClass().getSimpleName() + " ===");
		View root = screen.getWindow().getDecorView();
		print(root);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("--- dialog ---");
			print(dialog.getWindow().getDecorView());
		}
		// createBitmap throws on a zero width or height, so the decor view must already be laid
		// out. The file path is relative to the working directory, whose target folder must exist.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screen.png");
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("(saved " + file + ")");
	}

	private static void print(View view) {
		// A hidden view ends the walk for its whole subtree.
		if (!view.isShown())
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// TextView covers EditText and Button too: it prints the text, else the hint in
			// parentheses, else nothing.
			String shown = text.getText().length() > 0 ? text.getText().toString() : "";
			if (shown.length() == 0 && text.getHint() != null)
				shown = "(" + text.getHint() + ")";
			if (shown.length() > 0)
				System.out.println(view.getClass().getSimpleName() + ": " + shown);
		} else if (view instanceof ImageView && view.getContentDescription() != null) {
			System.out.println(view.getClass().getSimpleName() + ": [" + view.getContentDescription() + "]");
		}
		// Children are visited depth-first in layout order.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
