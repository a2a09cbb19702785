package com.ixroria.tpms;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.service.notification.StatusBarNotification;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixroria.materialhelptutorial.tutorial.MaterialTutorialActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import stubs.Host;
import stubs.TpmsReceiver;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app start (README): opens MainActivity under Robolectric as a tap on its launcher icon
 * would, with the stand-in receiver of stubs/ bonded as "TPMS", and plays the system's part for
 * what the app starts (the tutorial, its result, the service). It prints what each screen shows
 * and saves a PNG of the window under target/.
 * System properties: screen (monitor, battery, configure, change, settings), tyres (four kPa
 * readings FL,FR,RL,RR), qualifiers (e.g. large-land). The window is drawn with Robolectric's
 * native graphics where it has them (x86_64; see pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private final TpmsReceiver receiver = new TpmsReceiver();

    @After
    public void tearDown() throws Exception {
        Host.shutdown();
        receiver.stop();
    }

    @Test
    public void start() throws Exception {
        // Robolectric prints every broadcast it delivers to System.err.
        System.setErr(new PrintStream(new ByteArrayOutputStream()));
        RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers", ""));
        String[] kPa = System.getProperty("tyres", "240,235,230,245").split(",");
        for (int tyre = 0; tyre < 4; tyre++) {
            receiver.sensor(tyre, 0x1A2B3C + tyre * 0x111111, Integer.parseInt(kPa[tyre].trim()), 25 + tyre, 0, 3.0);
        }
        receiver.start();

        MainActivity main = Host.launch(MainActivity.class).get();
        ShadowActivity.IntentForResult help = shadowOf(main).peekNextStartedActivityForResult();
        if (help != null && MaterialTutorialActivity.class.getName().equals(help.intent.getComponent().getClassName())) {
            // The tutorial, paged through with its next button to the end, as a new user would.
            Activity tutorial = Robolectric.buildActivity(MaterialTutorialActivity.class, help.intent).setup().get();
            show(tutorial, "tutorial");
            while (!tutorial.isFinishing()) {
                tutorial.findViewById(R.id.tutorial_next).performClick();
                Host.step();
            }
            Host.answer(main, shadowOf(tutorial).getResultCode());
        }
        Host.waitFor(() -> main.getConnectState() == 2, 10000);
        Host.run(1500);

        String screen = System.getProperty("screen", "monitor");
        int item = main.getResources().getIdentifier(screen.equals("configure") ? "configure_sensors_item_menu"
                : screen.equals("change") ? "change_sensors_item_menu" : screen + "_item_menu", "id", main.getPackageName());
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(item));
        Host.run(1500);
        show(main, screen);

        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            System.out.println("Notification: " + n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    /** Prints the title and the visible texts of the window, and saves it as target/NAME.png. */
    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("=== " + name + " (" + activity.getClass().getSimpleName() + ")");
        TextView title = activity.findViewById(R.id.current_screen_textview);
        System.out.println("Title: " + (title != null ? title.getText() : activity.getTitle()));
        System.out.print(texts);

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", name + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
