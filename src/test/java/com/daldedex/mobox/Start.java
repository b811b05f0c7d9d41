package com.daldedex.mobox;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.daldedex.mobox.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): launches the app twice as the launcher does, on a phone that has
 * the key store of stubs/, answers the permission request as a user would, and prints each screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();

        System.out.println("== First start");
        launch();
        Intent[] intro = new Intent[1];
        await(() -> (intro[0] = shadowOf(app).getNextStartedActivity()) != null);
        MoboxIntro introActivity = Robolectric.buildActivity(MoboxIntro.class, intro[0]).setup().get();
        idle();
        System.out.print(texts(introActivity.getWindow().getDecorView()));

        System.out.println("== Next start");
        MainActivity main = launch();
        answerFingerprintPermission(main);
        System.out.print(texts(main.getWindow().getDecorView()));
        Dialog dialog = dialog();
        if (dialog != null) {
            System.out.println("-- dialog");
            System.out.print(texts(dialog.getWindow().getDecorView()));
        }
    }
}
