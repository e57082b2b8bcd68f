package com.zennetor.android.weather;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the launcher activity, as Android starts it from the manifest, with the
 * device near Oslo; once the forecast is in, the screen goes to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		AppSupport.startAt(59.91, 10.75);
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class
				.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		AppSupport.waitUntil("the forecast", () -> ((AWeatherFc) activity).getListAdapter() != null
				&& ((AWeatherFc) activity).getListAdapter().getCount() > 0);
		AppSupport.screenshot(activity, "target/start.png");
	}
}
