// Stands in for the accessors the kotlin-android-extensions plugin generates for activity_enter_mobile.
package kotlinx.android.synthetic.main.activity_enter_mobile

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import com.hbb20.CountryCodePicker
import com.quanevo.app.R

val Activity.next_btn: Button get() = findViewById(R.id.next_btn)
val Activity.et_mobile_number: EditText get() = findViewById(R.id.et_mobile_number)
val Activity.cc_country_code: CountryCodePicker get() = findViewById(R.id.cc_country_code)
