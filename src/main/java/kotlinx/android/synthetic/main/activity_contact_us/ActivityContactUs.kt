// Stands in for the accessors the kotlin-android-extensions plugin generated for activity_contact_us.
package kotlinx.android.synthetic.main.activity_contact_us

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.quanevo.app.R

/**
 * Each accessor repeats findViewById on every read instead of keeping the view. It finds a view
 * only after the activity has set a layout that holds that id, and that view must be of the
 * declared class, or the read fails on the cast.
 */
val Activity.root_layout: LinearLayout get() = findViewById(R.id.root_layout)
val Activity.cl_bottom: ConstraintLayout get() = findViewById(R.id.cl_bottom)
val Activity.fl_cart: ConstraintLayout get() = findViewById(R.id.fl_cart)
val Activity.cu_name_edtTxt: EditText get() = findViewById(R.id.cu_name_edtTxt)
val Activity.cu_email_edtTxt: EditText get() = findViewById(R.id.cu_email_edtTxt)
val Activity.cu_message_edtTxt: EditText get() = findViewById(R.id.cu_message_edtTxt)
val Activity.tv_header: TextView get() = findViewById(R.id.tv_header)
val Activity.btn_whatsapp: Button get() = findViewById(R.id.btn_whatsapp)
