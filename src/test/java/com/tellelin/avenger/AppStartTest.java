package com.tellelin.avenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvaro.work.common.activities.FTUActivity;
import com.pelvaro.work.common.activities.FirstRunTest;
import com.pelvaro.work.common.activities.LauncherActivity;
import com.tellelin.avenger.monitor.Monitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start, as Android runs it: Monitor, then the launcher, which sends a first run to the
 * first-run screen. Also the README's start command: it prints the texts the screen shows and
 * writes target/ftu.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest
{
    @Test
    public void firstRunOpensTheFirstRunScreen() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof Monitor);
        assertEquals(app, Monitor.getHandle());

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent next = FirstRunTest.waitForStarted(launcher);
        assertNotNull("the launcher started nothing", next);
        assertEquals(FTUActivity.class.getName(), next.getComponent().getClassName());

        FTUActivity ftu = Robolectric.buildActivity(FTUActivity.class, next).setup().get();
        View field = ftu.findViewById(R.id.emailOrServerAddress);
        assertNotNull(field);
        assertEquals(View.VISIBLE, field.getVisibility());

        View root = ftu.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("First-run screen shows:" + texts);

        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/ftu.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void collectTexts(View v, StringBuilder out)
    {
        if (v.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (v instanceof TextView)
        {
            TextView t = (TextView) v;
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (s != null && s.length() > 0)
            {
                out.append("\n  [").append(s).append(']');
            }
        }
        if (v instanceof ViewGroup)
        {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++)
            {
                collectTexts(g.getChildAt(i), out);
            }
        }
    }
}
