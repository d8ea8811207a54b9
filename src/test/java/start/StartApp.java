package start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dz.algerietelecom.rd.e_paiement.Activities.MainActivity;
import dz.algerietelecom.rd.e_paiement.Host;

/**
 * The start command's host, not a test: starts the payment server stand-in, points remote config
 * at it, lets Robolectric start App and then the launcher activity as Android would, and writes
 * the main screen to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @BeforeClass
    public static void startServer() throws Exception {
        Host.startServer();
    }

    @Test
    public void start() throws Exception {
        Host.awaitConfig();
        System.out.println("Remote config from " + System.getProperty("remoteconfig.url") + ": "
                + (FirebaseRemoteConfig.getInstance().getString("API_USER").isEmpty() ? "not fetched" : "active"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen: " + png.getAbsolutePath());
    }
}
