/*
 * Launches the app's launcher activity under Robolectric against the stub server and waits until
 * the product grid has items. It then gives the card images time to load, prints every visible
 * text and saves a PNG of the whole window. The launcher class is looked up through the package
 * manager, so it follows whatever the manifest declares. The closing assertion only checks that
 * some visible text contains 元.
 */
package com.meltavik.sim;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * Starts the app here, where Robolectric is its host: `mvn -q test -Dtest=StartApp`.
 * Runs the stand-in server, points 网络服务 at it, launches the manifest's MAIN/LAUNCHER Activity,
 * prints the texts on screen and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test public void start() throws Exception {
        String base = StubServer.base();
        System.out.println("stand-in server: " + base);
        StubServer.pointAppAt(RuntimeEnvironment.getApplication(), base, "13800138000");
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolves the MAIN/LAUNCHER intent limited to this package; get(0) takes the first match
        // and throws if the manifest declares none.
        String cls = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0).activityInfo.name;
        // asSubclass makes the cast checked, so a launcher entry that is not an Activity fails
        // here with ClassCastException.
        final Activity a = Robolectric.buildActivity(Class.forName(cls).asSubclass(Activity.class), main).setup().get();
        StubServer.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                GridView gv = a.findViewById(R.id.gvProducts);
                // findViewById returns null while the current layout has no gvProducts view, so
                // the null check keeps the poll from throwing before the grid exists.
                return gv != null && gv.getAdapter().getCount() > 0;
            }
        });
        // pause waits in real time, because Robolectric's clock does not move on its own, and then
        // idles the looper so pending image callbacks run.
        StubServer.pause(1500);   // the card pictures
        View root = a.getWindow().getDecorView();
        // Measuring and laying out again at the window's current size gives views filled in by
        // loaded data their final bounds before they are read and drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("== " + cls + " ==\n" + texts);
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        FileOutputStream out = new FileOutputStream("target/start-screen.png");
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screenshot: target/start-screen.png");
        assertTrue(texts.toString().contains("元"));
    }

    /**
     * Depth-first walk that appends each non-empty TextView text on its own line. A view that is
     * not VISIBLE is skipped together with all its children, and buttons and edit fields are
     * TextViews, so they are listed too.
     */
    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
