/*
 * Starts one activity of the app under the test framework, takes a PNG screenshot of its window
 * and prints its visible texts. The single test picks the activity, then creates the first service
 * that can answer binds and registers its binder so binds from the screen reach it. It then starts
 * the activity and, for about two seconds, runs every service the activity starts while idling the
 * main looper. Only after that does it draw the decor view into a bitmap, write the file and walk
 * the view tree for texts. The field `running` links the bind setup to the service loop.
 */
package com.velrovan.nikitalagurohani;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts one screen as the launcher would and takes a screenshot of it, as a person would see it.
 * -Dactivity=NAME (simple or fully qualified class name; default: the manifest's launcher
 * activity), -Dshot=PATH for the PNG. The shown texts are printed, one per line. As the system
 * would, the first bindable service of the manifest is created and answers binds with its binder
 * (the test framework keeps one such answer), and the services the screen starts are run.
 * Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** The created service, held as the system holds a running one. */
    private Service running;

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String pkg = context.getPackageName();
        // An empty property means no name was given, so the launcher query below decides the
        // activity.
        String name = System.getProperty("activity", "");
        Intent intent;
        if (name.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
            // The intent is restricted to this package, so only the app's own launcher entries are
            // found; when there are several, the first one is taken.
            List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(intent, 0);
            if (found.isEmpty()) {
                throw new AssertionError("the manifest names no launcher activity");
            }
            name = found.get(0).activityInfo.name;
        } else {
            intent = new Intent();
            // A name without a dot is taken as a simple class name in the app package, so "Main"
            // becomes pkg + ".Main"; a name with any dot is used as given.
            if (!name.contains(".")) {
                name = pkg + "." + name;
            }
        }
        intent.setClassName(pkg, name);
        for (ServiceInfo info : context.getPackageManager()
                .getPackageInfo(pkg, PackageManager.GET_SERVICES).services) {
            Class<? extends Service> service = Class.forName(info.name).asSubclass(Service.class);
            // Services whose public onBind is inherited from IntentService are skipped, since that
            // onBind returns null and so has no binder to hand out; only the first other service
            // is bound.
            if (service.getMethod("onBind", Intent.class).getDeclaringClass() != IntentService.class) {
                Intent bind = new Intent().setClassName(pkg, info.name);
                running = Robolectric.buildService(service, bind).create().get();
                shadowOf(RuntimeEnvironment.getApplication())
                        .setComponentNameAndServiceForBindService(bind.getComponent(), running.onBind(bind));
                break;
            }
        }
        // The host has no audio decoder: every source the screen plays reads as a one-second track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        // As the system would, each service the screen starts is created once and handed its
        // intents; an IntentService works on its own thread, so the main looper is idled meanwhile.
        Map<String, Service> started = new HashMap<>();
        // The bound service is entered under its class name, so a start request for it reuses this
        // instance rather than creating a second one.
        started.put(running.getClass().getName(), running);
        // Twenty rounds with a 100 ms pause each give background work about two seconds to post
        // its results.
        for (int round = 0; round < 20; round++) {
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                String service = next.getComponent().getClassName();
                // A service is created on its first start request only; later intents for the same
                // class go to the same instance, as on a device.
                if (!started.containsKey(service)) {
                    started.put(service, Robolectric.buildService(
                            Class.forName(service).asSubclass(Service.class), next).create().get());
                }
                // The round number serves as the start id.
                started.get(service).onStartCommand(next, 0, round);
            }
            Thread.sleep(100);
            // Idling delivers whatever the service threads posted to the main thread since the
            // last round.
            shadowOf(Looper.getMainLooper()).idle();
        }

        View root = activity.getWindow().getDecorView();
        // The bitmap has the decor view's laid-out size, so the picture covers the whole window as
        // drawn after setup().visible().
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File shot = new File(System.getProperty("shot", "target/screen.png")).getAbsoluteFile();
        // Creates the output folder, for example target/ under the default path, before the file
        // is written.
        shot.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + shot);
        printTexts(root);
    }

    /** Prints the text of every shown TextView under the view, in tree order. */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        // A view that is both a TextView and a ViewGroup would be handled by both branches; empty
        // texts are not printed.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                System.out.println(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
