package cn.melveno.cbd88;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import cn.melveno.cbd88.widget.PullToRefreshWebView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android does, from the manifest's launcher entry, with Robolectric as its host;
 * prints what the screen shows and saves a screenshot as target/screenshot.png. It asserts nothing:
 * run it with `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/** The launcher activity of the packaged manifest, created, started, resumed and shown. */
	static Activity launch() throws ClassNotFoundException {
		Context app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> activity =
				Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(activity, launcher).setup().visible().get();
	}

	@Test
	public void start() throws Exception {
		Activity activity = launch();
		WebView webView = ((PullToRefreshWebView) activity.findViewById(R.id.pull_refresh_webview))
				.getRefreshableView();
		System.out.println("application: " + activity.getApplication().getClass().getName());
		System.out.println("activity:    " + activity.getClass().getName());
		System.out.println("WebView URL: " + shadowOf(webView).getLastLoadedUrl());
		for (int id : new int[] {R.id.menu_btn, R.id.home_btn, R.id.share_btn, R.id.back_btn}) {
			System.out.println(activity.getResources().getResourceEntryName(id) + ": "
					+ (activity.findViewById(id).isShown() ? "shown" : "hidden"));
		}
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/screenshot.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot:  " + png.getAbsolutePath());
	}
}
