// The app's start on this machine: Robolectric, as Android's host, launches SplashActivity as the
// launcher does, with the platform server stand-in running, and prints the screen reached and the
// page the WebView loaded.
package stubs.start;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.icesoft.voyent.vras.android.R;
import com.icesoft.voyent.vras.android.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import stubs.keystore.DeviceKeyStore;
import stubs.server.PlatformServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        DeviceKeyStore.install();
        PlatformServer server = new PlatformServer(0, new File("stubs/platform-data.json"), new File("target/server/server.p12"));
        System.out.println("Platform server stand-in on https://" + server.host());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        // Robolectric only records the intent SplashActivity starts, where Android would launch
        // that screen, so the test builds and drives the next activity itself from that intent.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, next).create();
        WebView webView = controller.get().findViewById(R.id.webview);
        String page = webView == null ? "none" : shadowOf(webView).getLastLoadedUrl();
        controller.start().postCreate(null).resume().visible();
        System.out.println("Screen reached: " + screen.getSimpleName());
        System.out.println("WebView loaded: " + page);
        server.stop();
    }
}
