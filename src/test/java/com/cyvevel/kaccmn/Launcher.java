/*
 * Runs one launch of the app under Robolectric at a 360 by 640 dp screen: StandIns.start is called
 * first, a PrinterStandIn answers the printer service binding, and LoginActivity is built from the
 * package's launcher intent. The decor view is drawn into a bitmap of its laid-out size and
 * written as a PNG. The next activity the login screen started, if there is one, is printed by its
 * short class name.
 */
package com.cyvevel.kaccmn;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.smartdevice.aidl.PrinterStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.StandIns;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a device does: the stand-ins up, LoginActivity from the launcher intent.
 * Saves what the screen shows to target/login.png and names the screen it opened next.
 */
@RunWith(StandInRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

	@Test
	public void start() throws Exception {
		StandIns.start();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(null, new PrinterStandIn());
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();

		View root = login.getWindow().getDecorView();
		// Sized from the decor view, which has a width and height only because setup ran the
		// activity through layout.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		File file = new File("target/login.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Intent next = shadowOf(login).getNextStartedActivity();
		System.out.println("Login screen saved to " + file.getAbsolutePath()
				+ (next == null ? "" : "; it opened " + next.getComponent().getShortClassName()));
	}
}
