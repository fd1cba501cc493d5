/*
 * Shows a language picker, saves the chosen language code and a "language was chosen" flag in the
 * private "my_prefs" preferences, then opens IntroActivity2 and closes itself. onCreate must run
 * first so that the editor field exists before a button click uses it.
 */
package com.quanevo.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.quanevo.app.activities.IntroActivity2;

public class ChooseLanguageActivity extends AppCompatActivity {
    SharedPreferences.Editor editor;
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(getResources().getColor(R.color.statusBarColor));

        setContentView(R.layout.activity_choose_language);
        // Both fields point at the same "my_prefs" file, so values written through the editor
        // appear in prefs.
        editor = getSharedPreferences("my_prefs", MODE_PRIVATE).edit();
        prefs = getSharedPreferences("my_prefs", MODE_PRIVATE);
    }

    /**
     * The clicked view's id picks the code: English stores "en" and Hebrew stores "iw". Any other
     * view saves nothing but still moves on.
     */
    public void onLanguageSelected(View view) {
        if (view.getId() == R.id.btn_english_lang) {
            editor.putString("langSelected", "en").apply();
            editor.putBoolean("HasUserSelectedLanguage", true).apply();
        } else if (view.getId() == R.id.btn_hebrew_lang) {
            editor.putString("langSelected", "iw").apply();
            editor.putBoolean("HasUserSelectedLanguage", true).apply();
        }
        Intent intent = new Intent(this, IntroActivity2.class);
        startActivity(intent);
        finish();
        // Placed after finish so the fade covers the switch from this screen to the intro.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
}
