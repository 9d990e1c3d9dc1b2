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
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts one screen as the launcher would and takes a screenshot of it, as a person would see it.
 * -Dactivity=NAME (simple or fully qualified class name; default: the manifest's launcher
 * activity), -Dshot=PATH for the PNG. The shown texts are printed, one per line. As the system
 * would, the first bindable service of the manifest is created and answers binds with its binder
 * (the test framework keeps one such answer).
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
        String name = System.getProperty("activity", "");
        Intent intent;
        if (name.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
            List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(intent, 0);
            if (found.isEmpty()) {
                throw new AssertionError("the manifest names no launcher activity");
            }
            name = found.get(0).activityInfo.name;
        } else {
            intent = new Intent();
            if (!name.contains(".")) {
                name = pkg + "." + name;
            }
        }
        intent.setClassName(pkg, name);
        for (ServiceInfo info : context.getPackageManager()
                .getPackageInfo(pkg, PackageManager.GET_SERVICES).services) {
            Class<? extends Service> service = Class.forName(info.name).asSubclass(Service.class);
            if (service.getMethod("onBind", Intent.class).getDeclaringClass() != IntentService.class) {
                Intent bind = new Intent().setClassName(pkg, info.name);
                running = Robolectric.buildService(service, bind).create().get();
                shadowOf(RuntimeEnvironment.getApplication())
                        .setComponentNameAndServiceForBindService(bind.getComponent(), running.onBind(bind));
                break;
            }
        }
        Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File shot = new File(System.getProperty("shot", "target/screen.png")).getAbsoluteFile();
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
