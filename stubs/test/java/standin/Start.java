package standin;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import acti.mobile.client.site.MainMobileClientActivity;

/**
 * The start command: does the host's part and no more. It starts the stand-in server on the ports
 * of its data file and prints each device's address and accounts, then starts the launcher activity
 * under Robolectric with the intent Android gives a launcher, prints the screen's visible text and
 * writes the screen to {@code target/start.png}; then it stops the server and exits.
 * <p>
 * {@code mvn -B -q test-compile exec:java -Dexec.mainClass=standin.Start -Dexec.classpathScope=test}
 * (an argument names another data file).
 */
public class Start {

	public static void main(String[] args) throws Exception {
		// What the pom gives the tests.
		System.setProperty("javax.xml.parsers.SAXParserFactory", "host.AndroidSAXParserFactory");
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		String file = args.length > 0 ? args[0] : "stubs/standin/world.txt";
		World world = World.load(Paths.get(file));
		StandInServer server = StandInServer.start(world, false);
		Result result;
		try {
			System.out.println("Stand-in server (" + file + ") on " + server.host() + ":");
			for (World.Device dev : world.devices.values()) {
				StringBuilder accounts = new StringBuilder();
				for (World.Account a : dev.accounts.values()) {
					accounts.append(accounts.length() > 0 ? ", " : "").append(a.name).append(" / ").append(a.password);
				}
				System.out.printf("  %-8s %-18s host %s port %-6d %s%n", dev.name, dev.kind, server.host(), server.port(dev.name),
						accounts.length() == 0 ? "(no account)" : "accounts: " + accounts);
			}
			result = new JUnitCore().run(Screen.class);
			for (Failure f : result.getFailures()) {
				System.out.println(f.getTrace());
			}
		} finally {
			server.stop();
		}
		// Robolectric's looper threads would keep the JVM alive.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Launches the launcher activity as Android does and shows what it draws. */
	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Screen {

		@Test
		public void launch() throws Exception {
			Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClassName(RuntimeEnvironment.getApplication(), MainMobileClientActivity.class.getName())
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			MainMobileClientActivity activity = Robolectric.buildActivity(MainMobileClientActivity.class, intent).setup().get();
			ShadowLooper.idleMainLooper();
			View root = activity.getWindow().getDecorView();
			root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 1080, 1920);
			StringBuilder text = new StringBuilder();
			visibleText(root, text);
			System.out.println("Screen (" + activity.getClass().getSimpleName() + "):");
			System.out.print(text);
			Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			Path png = Paths.get("target", "start.png");
			Files.createDirectories(png.getParent());
			try (OutputStream out = new FileOutputStream(png.toFile())) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen written to " + png);
		}

		private static void visibleText(View view, StringBuilder out) {
			if (!view.isShown()) {
				return;
			}
			if (view instanceof TextView) {
				CharSequence t = ((TextView) view).getText();
				if (t != null && t.toString().trim().length() > 0) {
					out.append("  ").append(t.toString().trim()).append('\n');
				}
			}
			if (view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) view;
				for (int i = 0; i < group.getChildCount(); i++) {
					visibleText(group.getChildAt(i), out);
				}
			}
		}
	}
}
