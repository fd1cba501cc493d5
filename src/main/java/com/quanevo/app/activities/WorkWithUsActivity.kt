package com.quanevo.app.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.quanevo.app.R
import java.io.File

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
        startActivityForResult(chooser, 1001)
    }

    protected override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            val uri = data!!.data
            val filePath = uri!!.path
            if (filePath != null && filePath.length > 0) {
                val file = File(filePath)
                sendMailIntent(file)
               }

        }
    }

    fun sendMailIntent(file: File) {

        val intent = Intent(Intent.ACTION_SEND);
        intent.type = "message/rfc822"

        intent.data = Uri.parse("careers@mail.example");
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf<String>("careers@mail.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, "testPDF");
        intent.putExtra(Intent.EXTRA_TEXT, "this is a PDF ");

        val uri = Uri.fromFile(file)

        intent.putExtra(Intent.EXTRA_STREAM, uri);

        try {
            startActivity(Intent.createChooser(intent, "UC"));

        } catch (ex: ActivityNotFoundException) {

        }
    }

}
