// The host's part of starting the app here: Robolectric stands in for the device. Runs the API
// server stand-in, binds the playback service as Android would, starts MainActivity (appKey from
// -DappKey), waits for its tabs, prints what the screen shows and writes target/screenshot.png.
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.SubAppMainActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.media.MediaPlaybackService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import apiserver.ApiServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        TheChurchApp app = (TheChurchApp) RuntimeEnvironment.getApplication();
        ApiServer server = ApiServer.start(Uri.parse(app.getString(ui.R.string.api_base_url)).getPort());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class),
                Robolectric.setupService(MediaPlaybackService.class).onBind(null));
        String appKey = System.getProperty("appKey");
        Intent intent = new Intent(app, MainActivity.class);
        if (appKey != null) {
            // As MainActivity.launchApp does: the root app first, then the sub-app over it.
            Robolectric.buildActivity(MainActivity.class).setup();
            waitForTabs(TheChurchApp.getCurrentActivity());
            server.delays.put("/apps/" + appKey + "/setup.json", 3000); // time to see the loading screen
            MainActivity.launchApp(appKey, app, Intent.FLAG_ACTIVITY_NEW_TASK);
            intent = shadowOf(app).getNextStartedActivity();
        }
        Class<? extends MainActivity> screen = intent.getComponent().getClassName().equals(SubAppMainActivity.class.getName())
                ? SubAppMainActivity.class : MainActivity.class;
        // Not yet visible: a visible MainActivity holds its first frame until the content is ready.
        ActivityController<? extends MainActivity> controller = Robolectric.buildActivity(screen, intent).create().start().postCreate(null).resume();
        Activity activity = controller.get();
        for (int i = 0; i < 30 && appKey != null && activity.findViewById(ui.R.id.loading_image_view_container).getVisibility() != View.VISIBLE; i++) {
            idle();
        }
        if (appKey != null) {
            System.out.println("Loading screen: " + ((TextView) activity.findViewById(ui.R.id.loading_text_view)).getText());
            screenshot(activity, "target/loading.png");
        }
        controller.visible();
        waitForTabs(activity);
        System.out.println("Title: " + activity.getTitle());
        ViewGroup tabs = activity.findViewById(ui.R.id.bottom_tabbar);
        for (int i = 0; tabs != null && i < tabs.getChildCount(); i++) {
            System.out.println("Tab " + (i + 1) + ": " + ((TextView) tabs.getChildAt(i)).getText() + (tabs.getChildAt(i).isSelected() ? " (selected)" : ""));
        }
        screenshot(activity, "target/screenshot.png");
        server.stop();
    }

    private static void waitForTabs(Activity activity) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ViewGroup tabs = activity.findViewById(ui.R.id.bottom_tabbar);
            if (tabs != null && tabs.getChildCount() > 0 && tabs.isShown()) {
                idle();
                return;
            }
            idle();
        }
    }

    private static void idle() throws InterruptedException {
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void screenshot(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 320, 470);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }
}
