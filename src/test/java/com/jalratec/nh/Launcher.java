/*
 * Runs the app end to end under Robolectric with native graphics, so the saved screenshot holds
 * real drawn pixels. Host supplies the setup, the delivery of each notification to the listener
 * and the waits between steps. The main screen is built twice, and its rows and image are read
 * only from the second instance.
 */
package com.jalratec.nh;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalratec.nh.activities.NotificationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the app as the phone would: opens the main screen, delivers the notifications of the
 * input file (-Dnotifications=FILE, lines of package|title|text) to the listener, runs the jobs
 * they schedule, reopens the main screen, prints its rows and writes it to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        // Host.start runs before any activity or service is built, as it does in every test class
        // here.
        Host.start();
        // This first instance is built before any notification is stored. It is never read,
        // because the rows checked below come from the instance built after the input is
        // delivered.
        Robolectric.buildActivity(NotificationActivity.class).setup();
        Host.idle();
        NotificationListener listener = Robolectric.setupService(NotificationListener.class);
        // The id goes up only for lines that are delivered, so blank and '#' lines use no number
        // and each notification gets its own id.
        int id = 1;
        // Without -Dnotifications the bundled sample file is read, relative to the working
        // directory.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("notifications", "src/test/resources/notifications.txt")))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                // The limit of 3 keeps any later '|' inside the text. For example, "com.a|Hi|x|y"
                // gives ["com.a", "Hi", "x|y"]. A line with fewer than two '|' has no fields[2]
                // and throws.
                String[] fields = line.split("\\|", 3);
                Host.post(listener, Host.notification(fields[0], id++, fields[1], fields[2]));
            }
        }

        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        Host.idle();
        ListView list = activity.findViewById(R.id.nolist);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row, so this does not depend on
            // the ListView having laid out its children.
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("ROW " + ((TextView) row.findViewById(R.id.appname)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.text)).getText() + " | " + ((TextView) row.findViewById(R.id.info)).getText());
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. A zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws. The stream is
        // closed even if compress fails.
        try (OutputStream out = new FileOutputStream("target/main-screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("SCREEN target/main-screen.png");
    }
}
