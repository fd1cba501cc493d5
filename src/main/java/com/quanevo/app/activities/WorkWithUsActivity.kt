/*
 * Lets the user pick a file of any type and hands it to a mail app as an attachment. uploadFile
 * opens a content chooser under request code 1001. onActivityResult accepts only that code with
 * RESULT_OK and a non-null URI, then passes the URI on. sendMailIntent builds the message and
 * opens a chooser.
 */
package com.quanevo.app.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.quanevo.app.R

class WorkWithUsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = resources.getColor(R.color.statusBarColor)
        setContentView(R.layout.activity_work_with_us)
    }

    fun onBack(view: View?) {
        finish()
    }

    fun uploadFile(view: View?) {

        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.setType("*/*")
        val chooser = Intent.createChooser(intent, "Choose a file")
        // 1001 must match the check in onActivityResult.
        startActivityForResult(chooser, 1001)
    }

    protected override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or a result for another request is ignored.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            val uri = data!!.data
            if (uri != null) {
                sendMailIntent(uri)
               }

        }
    }

    fun sendMailIntent(uri: Uri) {

        val intent = Intent(Intent.ACTION_SEND);
        intent.type = "message/rfc822"
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf<String>("careers@mail.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, "testPDF");
        intent.putExtra(Intent.EXTRA_TEXT, "this is a PDF ");

        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Gives the chosen mail app read access to the picked content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        // If no app can send the message, the exception is swallowed and nothing is shown.
        try {
            startActivity(Intent.createChooser(intent, "UC"));

        } catch (ex: ActivityNotFoundException) {

        }
    }

}
