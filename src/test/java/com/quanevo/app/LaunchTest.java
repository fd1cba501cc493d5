/*
 * Finds the launcher activity through the package manager, starts it, advances the main looper
 * four seconds past its animation and reports the class of the next activity it started. A first
 * run goes to the language chooser; with HasUserSelectedLanguage set, the same launch goes to the
 * intro. Unlike the other tests, this one does not use ServerTest.
 */
package com.quanevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;


import com.quanevo.app.activities.IntroActivity2;
import com.quanevo.app.activities.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The manifest's launcher activity, after its animation, opens the language chooser or the intro. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /** Starts the launcher activity as Android does and returns the screen it opens after its animation. */
    @SuppressWarnings("unchecked")
    static String launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher class is resolved from the launch intent rather than named, so the test
        // follows whichever activity the manifest marks as launcher.
        Class<? extends Activity> splash = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(splash, launcher).setup().get();
        // idleMainLooper runs the tasks posted up to four seconds ahead, without real waiting.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void firstRunOpensLanguageChooserAndLaterRunsTheIntro() throws Exception {
        assertEquals(ChooseLanguageActivity.class.getName(), launch());

        // The flag is set between the two launches; the preferences persist within the test, so
        // the second launch sees it.
        RuntimeEnvironment.getApplication().getSharedPreferences("my_prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("HasUserSelectedLanguage", true).commit();
        assertEquals(IntroActivity2.class.getName(), launch());
    }

    @Test
    public void backPressedOnTheSplashOpensNothingAfterIt() {
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Back is pressed before the animation ends; after the same four seconds of looper time,
        // nothing must have been started.
        splash.onBackPressed();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);

        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
