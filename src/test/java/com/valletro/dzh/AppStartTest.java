/*
 * Starts the app from its launcher activity, follows the intent it fires to the login screen, and
 * prints the texts that screen shows. The visible texts come from a recursive walk of the decor
 * view. The test passes when the login button's label is among them. When Robolectric runs in
 * native graphics mode, it also lays the view tree out at 480 by 800 and saves it as a PNG;
 * otherwise it stops after the text check.
 */
package com.valletro.dzh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valletro.enterprise.EnterpriseLoginActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

/**
 * Starts the app from its launcher as the system does and follows it to its first screen; also the
 * README's start command, which prints the screen's visible texts and, where Robolectric draws
 * natively (-Drobolectric.graphicsMode=NATIVE), draws it to target/start/first-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void theLauncherOpensTheLoginScreen() throws Exception {
        // setup() runs create, start and resume; the launcher starts the next screen during these,
        // and the shadow records it.
        Activity launcher = Robolectric.buildActivity(SwitchActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(EnterpriseLoginActivity.class.getName(), next.getComponent().getClassName());

        // The recorded intent is handed on unchanged, so the login screen sees the launcher's
        // extras.
        Activity screen = Robolectric.buildActivity(EnterpriseLoginActivity.class, next).setup().visible().get();
        // Work posted to the main looper during startup runs here, before the texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        View root = screen.getWindow().getDecorView();
        List<String> texts = new ArrayList<String>();
        collectTexts(root, texts);
        System.out.println("First screen: " + screen.getClass().getSimpleName());
        for (String text : texts) {
            System.out.println("  " + text);
        }
        assertTrue(texts.contains(screen.getString(com.valletro.fcfl.R.string.enterprise_login_button)));
        // Drawing needs the native graphics mode; in the default mode the text check is the whole
        // test.
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) {
            return;
        }

        // The bitmap and the exact measure specs share the same 480 by 800 size, so the layout
        // fills the image.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and mkdirs creates target/start if
        // needed.
        File png = new File("target/start/first-screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Drawn to " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth first in child order. A view that is not VISIBLE is skipped with its
     * whole subtree, and empty texts are not collected.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
