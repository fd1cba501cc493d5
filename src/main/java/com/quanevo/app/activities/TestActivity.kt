/*
 * Demo screen with one SmallBangView that toggles on each tap. A tap on a selected view clears it
 * with no animation; a tap on an unselected view selects it and plays likeAnimation.
 */
package com.quanevo.app.activities

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.quanevo.app.R

import xyz.hanks.library.bang.SmallBangView

class TestActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test)
        findViewById<SmallBangView>(R.id.shine_button).setOnClickListener {
            if(findViewById<SmallBangView>(R.id.shine_button).isSelected){
                findViewById<SmallBangView>(R.id.shine_button).isSelected = false
            } else {
                findViewById<SmallBangView>(R.id.shine_button).isSelected = true
                findViewById<SmallBangView>(R.id.shine_button).likeAnimation()

            }
        }
    }
}
