package com.velvono.newsmart;

import android.app.Activity;

import host.Renderer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app under Robolectric as a user opening it would, and prints each screen it reaches
 * (texts, and a PNG under target/screens). Not part of the plain test run:
 * mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @BeforeClass
    public static void hosts() throws Exception {
        Screens.hosts();
    }

    @Test
    public void start() throws Exception {
        Screens.grant(true);
        Screens.phone(true);
        new Renderer("Living Room TV");
        Activity screen = Screens.launch();
        Screens.show(screen, "0-" + screen.getClass().getSimpleName());
        Screens.idle(500);
        Activity login = Screens.next();
        Screens.idle(1000);
        Screens.show(login, "1-" + login.getClass().getSimpleName());
        // A new user registers with the code the SMS brought, signs in, and lands on home under the add-family guide.
        AccountTest.register(login, "13600000000", "Newcomer", "start123");
        AccountTest.click(login, R.id.signInBtn);
        for (int i = 2; i < 5 && (screen = i == 2 ? AccountTest.screen() : Screens.next()) != null; i++) {
            Screens.idle(1000);
            Screens.show(screen, i + "-" + screen.getClass().getSimpleName());
        }
    }
}
