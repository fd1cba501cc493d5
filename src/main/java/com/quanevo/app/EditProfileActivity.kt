/*
 * Loads the signed-in user's profile from the server, fills an edit form with it, and sends the
 * edited fields back, either with or without a new picture. onCreate reads userID from the
 * "my_prefs" preferences, finds the views and starts callGetMyProfileApi, whose success path
 * passes the UserDetail to showProfileData. onPickPhoto stores a chosen image in profilePicFile
 * and previews it, and onUpdateProfile then uses that field to choose between the multipart call
 * and the plain update call. All three network calls reuse the pd dialog field and read replies
 * the same way: status 200 succeeds, 401 logs out through UCApplication, and anything else shows a
 * popup.
 */
package com.quanevo.app

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.quanevo.app.Models.Common
import com.quanevo.app.Models.UserDetail
import com.quanevo.app.Utils.CommonMethods
import com.quanevo.app.activities.UCApplication
import com.quanevo.app.api.RetroApiClient
import com.quanevo.app.api.RetroApiInterface
import com.quanevo.app.prefernce.AppPreference
import com.yanzhenjie.album.Album
import com.yanzhenjie.album.AlbumConfig
import com.yanzhenjie.album.api.widget.Widget

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File
import java.io.IOException

import android.app.ProgressDialog

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EditProfileActivity : AppCompatActivity() {
    lateinit var mProfilePicIV: CircleImageView
    lateinit var mPickPhotoBtn: ImageButton
    lateinit var mNameTV: TextView
    lateinit var mNameET: EditText
    lateinit var mMobNoET: EditText
    lateinit var mEmailET: EditText
    lateinit var mAddressET: EditText
    lateinit var mCityET: EditText
    lateinit var mStateET: EditText
    lateinit var mPostCodeET: EditText
    lateinit var mBankInfoET: EditText
    lateinit var mDescriptionET: EditText
    /**
     * Set only by onPickPhoto, and only for a jpg, jpeg or png path; while it is null, updates go
     * without a picture. Nothing clears it after a successful upload, so a later update in the
     * same screen sends the same file again.
     */
    var profilePicFile: File? = null
    var deviceTokenFromFCM: String? = null
    lateinit var userID: String
    lateinit var prefs: SharedPreferences
    /**
     * Reassigned by each API call just before it enqueues, and dismissed in both of that call's
     * callbacks, so each request has its own dialog.
     */
    lateinit var pd: ProgressDialog
    /**
     * Opened on the same "my_prefs" file as prefs; it is written only after a successful update.
     */
    lateinit var editor : SharedPreferences.Editor


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor=resources.getColor(R.color.statusBarColor)
        setContentView(R.layout.activity_edit_profile)


        editor = getSharedPreferences("my_prefs", Context.MODE_PRIVATE).edit()
        prefs = getSharedPreferences("my_prefs", Context.MODE_PRIVATE)
        // The !! throws in onCreate if no "userID" has been stored in "my_prefs", so the screen
        // cannot open without one.
        userID = prefs.getString("userID", null)!!
        Log.d("userID", "" + userID)
        // The push token as the service, sign-in and the product list keep it; a missing one reads
        // as an empty string, so the !! in both update calls holds.
        deviceTokenFromFCM = AppPreference.getInstance(this).deviceToken

        // The picker opened in onPickPhoto loads its thumbnails through this MediaLoader, so this
        // must run before the user can pick a photo.
        Album.initialize(
            AlbumConfig.newBuilder(this)
                .setAlbumLoader(MediaLoader())
                .build()
        )

        mProfilePicIV = findViewById(R.id.profile_pic_iv)
        mPickPhotoBtn = findViewById(R.id.pick_photo_btn)
        mNameTV = findViewById(R.id.name_tv)

        mNameET = findViewById(R.id.profile_name_edtTxt)
        mMobNoET = findViewById(R.id.profile_mobile_no_edtTxt)
        // The mobile number is shown but cannot be edited, yet both update calls still send its
        // text.
        mMobNoET.isEnabled = false
        mEmailET = findViewById(R.id.profile_email_edtTxt)
        mAddressET = findViewById(R.id.profile_address_edtTxt)
        mCityET = findViewById(R.id.profile_city_edtTxt)
        mStateET = findViewById(R.id.profile_state_edtTxt)
        mPostCodeET = findViewById(R.id.profile_post_code_edtTxt)
        mBankInfoET = findViewById(R.id.profile_bank_info_edtTxt)
        mDescriptionET = findViewById(R.id.profile_description_edtTxt)

        //Disable editing of email and bank info
        mEmailET.isEnabled=false
        mBankInfoET.isEnabled=false
        mNameTV.visibility = View.GONE
        // The request is asynchronous, so the line below runs before any reply arrives.
        callGetMyProfileApi()

        // showProfileData sets the same text again once the profile arrives; the view is hidden
        // either way.
        mNameTV.text = userID
    }

    private fun callGetMyProfileApi() {
        pd = CommonMethods.showProgressDialog(this, resources.getString(R.string.please_wait))

        val retroApiInterface: RetroApiInterface =
            RetroApiClient.getClient().create(RetroApiInterface::class.java)
        val call: Call<Common?>? = retroApiInterface.getMyProfile(userID!!)
        call!!.enqueue(object : Callback<Common?> {
            override fun onResponse(call: Call<Common?>, response: Response<Common?>) {
                pd.dismiss()
                // A reply with no body (an HTTP error) shows the generic error.
                val common: Common? = response.body()
                // status is compared through equals, so it must hold the integer 200 to match. For
                // example, a body with status 401 takes the logout branch.
                if (common != null && common.status != null && common.status.equals(200)) {
                    showProfileData(common.userDetail)
                } else if (common != null && common.status != null && common.status.equals(401)) {
                    (application as UCApplication).logout()
                } else {
                    // If there is no body, or the body has a null message, the generic string
                    // resource is shown instead.
                    CommonMethods.showPopUpWithOk(common?.message ?: resources.getString(R.string.something_wrong_message), this@EditProfileActivity)
                }
            }

            override fun onFailure(call: Call<Common?>, t: Throwable) {
                pd.dismiss()
                CommonMethods.showPopUpWithOk(
                    resources.getString(R.string.something_wrong_message),
                    this@EditProfileActivity
                )
            }
        })
    }

    fun showProfileData(userDetail : UserDetail) {

        // A picture value of exactly "user.jpg" skips loading and leaves whatever image the layout
        // gives the view. Any other value is appended to the fixed server base URL and loaded,
        // with the placeholder shown meanwhile.
        if (!userDetail.profilePicture.equals("user.jpg")) {
            Glide.with(this)
                .load(Uri.parse("http://203.0.113.10:8000/" + userDetail.profilePicture))
                .placeholder(getDrawable(R.mipmap.user_profile_placeholder))
                .into(mProfilePicIV)
        }
        // Only the name is guarded by an emptiness check. The fields below are set as delivered,
        // even when they are null.
        if (!CommonMethods.isEmptyString(userDetail.name)) {
            mNameET.setText(userDetail.name)
        }
        mNameTV.text = userID
        if (userDetail.phoneNumber != null && userDetail.phoneNumber != null) {
            mMobNoET.setText(userDetail.phoneNumber)
        }
        // Email is filled for display only; it was disabled in onCreate and is not sent by either
        // update call.
        mEmailET.setText(userDetail.email)
        mAddressET.setText(userDetail.address)
        mCityET.setText(userDetail.city)
        mStateET.setText(userDetail.state)
        mPostCodeET.setText(userDetail.postCode)
        mDescriptionET.setText(userDetail.description)
    }

    /**
     * Opens the picker in single-choice mode with the camera allowed, two columns and the dark
     * theme. The result callback both records the file and shows it.
     */
    fun onPickPhoto(view: View?) {
        Album.image(this) // Image selection mode.
            .singleChoice() // Single mode.
            .camera(true)
            .columnCount(2) // The number of columns in the page list.
            .widget(
                Widget.newDarkBuilder(this)
                    .build()
            )
            .onResult { result ->
                val file = File(result.get(0).path)
                try {
                    // Only a jpg, jpeg or png file is kept for upload
                    if (file.absolutePath.contains(".jpg") || file.absolutePath.contains(".jpeg") || file.absolutePath.contains(
                            ".png"
                        )
                    ) {
                        profilePicFile = file
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                val options = BitmapFactory.Options()
                // decodeFile returns null for a file it cannot decode, and setImageBitmap(null)
                // then clears the view.
                val bitmap: Bitmap? = BitmapFactory.decodeFile(file.absolutePath, options)
                mProfilePicIV.setImageBitmap(bitmap)

            }
            .start()
    }

    /**
     * Picks the endpoint by whether profilePicFile is set; only the multipart call sends
     * a picture, and both send the same text fields.
     */
    fun onUpdateProfile(view: View?) {
        if (profilePicFile == null)
            callUpdateProfileWithoutPicApi()
        else
            callUpdateProfileApi()
    }

    private fun callUpdateProfileApi() {
        pd = CommonMethods.showProgressDialog(this, resources.getString(R.string.please_wait))


        val retroApiInterface: RetroApiInterface =
            RetroApiClient.getClient().create(RetroApiInterface::class.java)

        // Only reached from onUpdateProfile when profilePicFile is non-null, which the
        // !! in prepareFilePart relies on.
        val imgPart = prepareFilePart(" ", profilePicFile)
        // Arguments in order: userID, name, push token, a literal 0, mobile, address, city, state,
        // post code, description and the image part. The email and bank info fields are not sent.
        val call: Call<Common?>? = retroApiInterface.updateProfile(
            userID!!,
            mNameET.text.toString(),
            deviceTokenFromFCM!!,
            0,
            mMobNoET.text.toString(),
            mAddressET.text.toString(),
            mCityET.text.toString(),
            mStateET.text.toString(),
            mPostCodeET.text.toString(),
            mDescriptionET.text.toString(),
            imgPart
        )
        call!!.enqueue(object : Callback<Common?> {
            override fun onResponse(call: Call<Common?>, response: Response<Common?>) {
                pd.dismiss()
                val common: Common? = response.body()
                if (common != null && common.status != null && common.status.equals(200)) {
                    CommonMethods.showPopUpWithOk(common.message, this@EditProfileActivity)
                    // On success, only the name is copied to the local preferences. apply() writes
                    // it in the background, and no other field is stored locally.
                    editor.putString("user_name", mNameET.text.toString()).apply() // store the updated name in preferences
                } else if (common != null && common.status != null && common.status.equals(401)) {
                    (application as UCApplication).logout()
                } else {
                    CommonMethods.showPopUpWithOk(common?.message ?: resources.getString(R.string.something_wrong_message), this@EditProfileActivity)
                }
            }

            override fun onFailure(call: Call<Common?>, t: Throwable) {
                pd.dismiss()
                CommonMethods.showPopUpWithOk(
                    resources.getString(R.string.something_wrong_message),
                    this@EditProfileActivity
                )
            }
        })
    }

    private fun callUpdateProfileWithoutPicApi() {
        pd = CommonMethods.showProgressDialog(this, resources.getString(R.string.please_wait))
        val retroApiInterface: RetroApiInterface =
            RetroApiClient.getClient().create(RetroApiInterface::class.java)
        // Same argument list and order as callUpdateProfileApi, without the image part.
        val call: Call<Common?>? = retroApiInterface.updateProfileWithoutPic(
            userID!!,
            mNameET.text.toString(),
            deviceTokenFromFCM!!,
            0,
            mMobNoET.text.toString(),
            mAddressET.text.toString(),
            mCityET.text.toString(),
            mStateET.text.toString(),
            mPostCodeET.text.toString(),
            mDescriptionET.text.toString()
        )
        call!!.enqueue(object : Callback<Common?> {
            override fun onResponse(call: Call<Common?>, response: Response<Common?>) {
                pd.dismiss()
                val common: Common? = response.body()
                if (common != null && common.status != null && common.status.equals(200)) {
                    CommonMethods.showPopUpWithOk(common.message, this@EditProfileActivity)
                    // Same local name update as after the picture upload, so both paths leave
                    // "user_name" in the same state.
                    editor.putString("user_name", mNameET.text.toString()).apply() // store the updated name in preferences
                } else if (common != null && common.status != null && common.status.equals(401)) {
                    (application as UCApplication).logout()
                } else {
                    CommonMethods.showPopUpWithOk(common?.message ?: resources.getString(R.string.something_wrong_message), this@EditProfileActivity)
                }
            }

            override fun onFailure(call: Call<Common?>, t: Throwable) {
                pd.dismiss()
                CommonMethods.showPopUpWithOk(
                    resources.getString(R.string.something_wrong_message),
                    this@EditProfileActivity
                )
            }
        })
    }

    private fun prepareFilePart(partName: String, file: File?): MultipartBody.Part {
        val requestFile: RequestBody = RequestBody.create(
            MediaType.parse("image/*"), file!!
        )
        // MultipartBody.Part is used to send also the actual file name
        return MultipartBody.Part.createFormData(partName, file.getName(), requestFile)
    }

    fun onBack(view: View?) {
        // Closes the screen without sending anything, so unsaved edits and a picked photo are
        // dropped.
        finish()
    }
}
