/*
 * Plays a splash animation and then routes to the first real screen. onCreate logs the
 * signing-certificate hashes, goes fullscreen, and posts a runnable that measures how far the logo
 * sits below the top text and stores it in FINAL_POSITION. A second runnable, one second later,
 * calls slideUp. slideUp moves the logo up by that distance, fades the back logo when the move
 * ends, and 200 ms later opens IntroActivity2 or ChooseLanguageActivity depending on whether a
 * language has been chosen.
 */
package com.quanevo.app.activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanevo.app.ChooseLanguageActivity;
import com.quanevo.app.R;

import java.security.MessageDigest;

public class SplashScreen extends Activity {

    /**
     * Vertical distance in pixels from tv_top down to the logo. It stays 0 until the posted
     * measurement runs, and in that case the slide moves nothing.
     */
    private float FINAL_POSITION = 0f;

    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    private final int SPLASH_DISPLAY_LENGTH = 1000;

    ImageView appLogo;
    ImageView appLogoBack;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        printHashKey(SplashScreen.this);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.splashscreen);

        prefs = getSharedPreferences("my_prefs", MODE_PRIVATE);
        editor = getSharedPreferences("my_prefs", MODE_PRIVATE).edit();

        final TextView tv_top = findViewById(R.id.tv_top);
        appLogo = findViewById(R.id.app_logo);
        appLogoBack = findViewById(R.id.app_logo_back);

        // GET X AND Y NEW VIEW COORDINATES
        tv_top.post(new Runnable() {
            @Override
            public void run() {
                // post() runs after layout, so getLocationOnScreen returns real coordinates. For
                // example, text at Y 120 and a logo at Y 900 give FINAL_POSITION 780.
                int[] location = new int[2];
                tv_top.getLocationOnScreen(location);

                Log.e("UC_USER", "View position :: X " + location[0] + "" +
                        " Y " + location[1]);

                final int[] location2 = new int[2];
                appLogo.getLocationOnScreen(location2);

                Log.e("UC_USER", "Center View position :: X " + location2[0] + "" +
                        " Y " + location2[1]);

                FINAL_POSITION = location2[1] - location[1];

                Log.e("UC_USER", "Final position " + FINAL_POSITION);

            }
        });

        // Start the logo animation after a short delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                slideUp(appLogo, appLogoBack);
            }
        }, SPLASH_DISPLAY_LENGTH);
    }

    public void slideUp(View view, final View logoBack){
        // A negative translationY moves the view up. With FINAL_POSITION 780 the logo ends 780 px
        // higher, level with the top of tv_top, after 1000 ms.
        ObjectAnimator animation = ObjectAnimator.ofFloat(view, "translationY", -FINAL_POSITION);
        animation.setDuration(1000);
        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The back logo fades only after the slide finishes, and the navigation below
                // waits a further 200 ms.
                logoBack.animate().alpha(0f);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Left (back pressed) before this runs: the app was closed, go nowhere.
                        if (isFinishing()) return;
                        // The flag defaults to false, so a first run goes to language selection.
                        // finish() keeps the splash off the back stack, and
                        // overridePendingTransition right after it replaces the default transition
                        // with a fade.
                        if(prefs.getBoolean("HasUserSelectedLanguage", false)) {
                            Intent intent = new Intent(SplashScreen.this, IntroActivity2.class);
                            startActivity(intent);
                            finish();
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        } else {
                            Intent intent = new Intent(SplashScreen.this, ChooseLanguageActivity.class);
                            startActivity(intent);
                            finish();
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        }
                    }
                }, 200);


            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animation.start();
    }

    /**
     * Computes a SHA digest of each signing certificate of this package and logs it
     * Base64-encoded, where flag 0 is Base64.DEFAULT. Any Exception from the package lookup or the
     * digest is caught and logged, so it does not escape into onCreate.
     */
    public static void printHashKey(Context pContext) {
        try {
            PackageInfo info = pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String hashKey = new String(Base64.encode(md.digest(), 0));
                Log.i("AppLog", "key:" + hashKey + "=");
            }
        } catch (Exception e) {
            Log.e("AppLog", "error:", e);
        }
    }
}
