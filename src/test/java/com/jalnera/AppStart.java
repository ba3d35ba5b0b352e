package com.jalnera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.jalnera.demo.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric, with the lock stand-in in range: run it with
 * mvn -q test -Dtest=AppStart. It prints the log and the path of a picture of the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		AppHost host = new AppHost();
		MainActivity activity = host.launchMain();
		for (int i = 0; i < 8; i++) {
			host.lock.advertise();
			long next = System.currentTimeMillis() + 500;
			AppHost.idleUntil(() -> System.currentTimeMillis() > next);
		}

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/app-start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to " + png.getAbsolutePath());
		host.stop();
	}
}
