/*
 * The start command (README): starts the VK stand-in server with a seed (-Dseed=FILE, the shipped
 * one by default), runs MainActivity under Robolectric, signs in through the stand-in, waits until
 * the documents page lists the seed's documents, prints the texts on screen and writes the screen
 * to a PNG.
 */
package stubs.vk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lorledex.vkdrive.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

    @Test
    public void start() throws Exception {
        try (VkServer server = VkServer.start(System.getProperty("seed", VkServer.DEFAULT_SEED))) {
            server.routeAndTrust();
            Host.grantStorage();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Host.signIn(activity);
            final View screen = activity.getWindow().getDecorView();
            final String title = server.data().documentsOf(server.userId()).get(0).title;
            Host.waitFor(() -> Host.texts(screen).contains(title));
            for (String text : Host.texts(screen))
                System.out.println(text);
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/screen.png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + png);
        }
    }
}
