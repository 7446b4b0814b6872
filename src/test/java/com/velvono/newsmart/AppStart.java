package com.velvono.newsmart;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ListView;

import host.Renderer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app under Robolectric as a user opening it would, and prints each screen it reaches
 * (texts, and a PNG under target/screens). Not part of the plain test run:
 * mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = AppStart.Phone.class)
public class AppStart {
    /** The app on a phone that is on Wi-Fi and holds media before the app starts. */
    public static class Phone extends SmartLauncher {
        @Override
        public void onCreate() {
            try {
                Screens.phone(true);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    @BeforeClass
    public static void hosts() throws Exception {
        Screens.hosts();
    }

    @Test
    public void start() throws Exception {
        Screens.grant(true);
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
        Activity home = AccountTest.screen();
        for (int i = 2; i < 5 && (screen = i == 2 ? home : Screens.next()) != null; i++) {
            Screens.idle(1000);
            Screens.show(screen, i + "-" + screen.getClass().getSimpleName());
        }
        // From home's remote tab the user opens the phone's media: its photos, its documents, then the first document.
        home.findViewById(R.id.lyt_remote).performClick();
        Screens.idle(500);
        home.findViewById(R.id.dlnaBtn).performClick();
        Activity media = AccountTest.screen();
        int[] tabs = {R.id.lyt_photo, R.id.lyt_doc};
        for (int t = 0; t < tabs.length; t++) {
            media.findViewById(tabs[t]).performClick();
            settle();
            Screens.show(media, (5 + t) + "-" + media.getClass().getSimpleName());
        }
        ViewGroup pages = media.findViewById(R.id.viewpager);
        ((ListView) pages.getChildAt(3).findViewById(R.id.listView)).getChildAt(0).performClick();
        Activity doc = AccountTest.screen();
        settle();
        Screens.show(doc, "7-" + doc.getClass().getSimpleName());
    }

    /** Lets the app's threads work for 2 s while the main looper runs. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            Screens.idle(100);
        }
    }
}
