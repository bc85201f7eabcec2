package com.ralrerel.stillpoint;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import com.ralrerel.stillpoint.keystore.AndroidKeyStoreStandIn;
import com.ralrerel.stillpoint.server.StubServer;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric is Stillpoint's host here. It runs the server replacement and points ServerApi at it, starts
 * MainActivity from the manifest's launcher intent, lets the first screen run and saves a PNG of the window.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class) @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = "w411dp-h860dp-xhdpi")
public class Start {
  @Test public void start() throws Exception {
    AndroidKeyStoreStandIn.install(); StubServer.ensureRunning();
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.ralrerel.stillpoint");
    ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(launch.getComponent(), 0);
    Activity activity = Robolectric.buildActivity(Class.forName(info.targetActivity != null ? info.targetActivity : info.name).asSubclass(Activity.class), launch).setup().get();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    View window = activity.getWindow().getDecorView();
    Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888); window.draw(new Canvas(shot));
    File png = new File(System.getProperty("start.png", "target/stillpoint-start.png")).getAbsoluteFile(); png.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(png)) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
    System.out.println("Stillpoint started: its first screen is saved at " + png);
  }
}
