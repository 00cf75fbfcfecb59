package es.ellarix.gymup;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): launches MainActivity, the launcher, under Robolectric with the
 * stand-in server running, prints the text of the visible screen and saves a screenshot in
 * target/start.png. Run only on request (mvn test -Dtest=StartApp).
 */
public class StartApp extends AppTestCase {

    @Test
    public void launch() throws Exception {
        start();
        waitFor(() -> current() != null);
        System.out.println("=== " + current().getClass().getSimpleName() + " ===");
        System.out.println(screenText(activity));
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", "start.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }
}
