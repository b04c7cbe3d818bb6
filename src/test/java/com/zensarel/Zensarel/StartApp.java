package com.zensarel.Zensarel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zensarel.Zensarel.login.OnboardingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app in its host, Robolectric, as a phone's launcher does (the manifest's MAIN/LAUNCHER
 * activity), against the backend stand-in, and saves what the screen shows as
 * target/start.png. With -Dstart.signin=true the user signs in first through onboarding, with
 * the account in facebook.account, and the app is started again. Run it with
 * mvn test -Dtest=StartApp [-Dstart.signin=true] [-Dfacebook.account="1001:Ann Lee"].
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppHarness {

    private static final String account = System.getProperty("facebook.account", "1001:Ann Lee");

    @Test
    public void start() throws IOException {
        System.setProperty("facebook.account", account);
        if (Boolean.getBoolean("start.signin")) {
            signIn();
        }
        Activity screen = launch().get();
        Intent next = shadowApp().getNextStartedActivity();
        if (next != null) {
            screen = Robolectric.buildActivity(OnboardingActivity.class, next).setup().get();
        }
        settle(3000);
        animate(screen);

        View decor = screen.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("start: " + screen.getClass().getSimpleName() + " shown, saved " + file.getAbsolutePath());
    }
}
