/*
 * Hosts both the sign-in and the sign-up screen in one activity by swapping two sibling layouts,
 * and sends five entry paths to backend calls. Email sign-in uses userLogin, email sign-up uses
 * userRegistration, and Google, Facebook and Insta logins use userRegistrationWithoutPhone, each
 * with its own single-letter type code. Every backend callback reads the returned Common, writes
 * user fields through the shared "my_prefs" editor, then either finishes or opens
 * EnterMobileActivity with a user id when no phone number is on record. The sign-up screen also
 * sends and verifies a phone OTP, keeping the outcome in isVerified, which changeVerifyStatus
 * shows as an icon. deviceID and the FCM device token are obtained in onCreate and sent with every
 * login and registration request.
 */
package com.quanevo.app.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.hbb20.CountryCodePicker;
import com.mukesh.OnOtpCompletionListener;
import com.mukesh.OtpView;
import com.quanevo.app.InstaAuthDialog;
import com.quanevo.app.Interfaces.InstaAuthListener;
import com.quanevo.app.Models.Common;
import com.quanevo.app.R;
import com.quanevo.app.Utils.CommonMethods;
import com.quanevo.app.api.RetroApiClient;
import com.quanevo.app.api.RetroApiInterface;
import com.quanevo.app.prefernce.AppPreference;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements InstaAuthListener so that InstaAuthDialog can hand its token back through
 * onInstaTokenReceived. It implements OnConnectionFailedListener because enableAutoManage in
 * onCreate registers this activity as the failure listener of googleApiClient.
 */
public class SignInActivity extends AppCompatActivity implements InstaAuthListener, GoogleApiClient.OnConnectionFailedListener{

    //View Declarations
    EditText mEmailEdtTxt_SignIn,mConfPassEdtTxt,mNameEdtTxt,mPassEdtTxt_SignIn,mEmailEdtTxt_SignUp,mPassEdtTxt_SignUp;
    /**
     * Mobile field on the sign-up layout. Its text watcher resets verification, and
     * sendOTPToMobile reads and normalises its value.
     */
    EditText mobile_editText;
    LinearLayout mInstaSignInLL,mFacebookSignInLL,mGoogleSignInLL;
    /**
     * btnVerified both starts the OTP send when tapped and shows the verification state as its
     * right-hand compound drawable.
     */
    private TextView tvSignup,tvSignin,tvTnc,tvForgotPassword,btnVerified;
    private ImageView ivBack,ivGoogle;
    private AppCompatCheckBox cbRememberMe,cbTermsPolicy;
    private LoginButton fbLogin;
    private GoogleSignInClient mGoogleSignInClient;
    GoogleApiClient googleApiClient;
    /**
     * Created in setUpFacebookLogin. onActivityResult forwards every result to it, so it must
     * exist before any activity result can arrive, which is why setUpFacebookLogin runs inside
     * onCreate.
     */
    private CallbackManager callbackManager;
    /**
     * Holds the OTP dialog that is currently open. verifyOTP marks the number verified only while
     * this dialog is still showing.
     */
    private Dialog otpDialog;
    View mSignInLayout,mSignUpLayout;
    /**
     * deviceID comes from prefs and is "" when the key was never stored. deviceTokenFromFCM comes
     * from AppPreference or from the asynchronous fetch, and stays null until one of them supplies
     * it.
     */
    String deviceID,deviceTokenFromFCM;
    /**
     * Request code that links startActivityForResult in onGoogleSignInClick to the matching branch
     * in onActivityResult.
     */
    private static final int GOOGLE_SIGN_IN = 100;
    InstaAuthDialog authenticationDialog;
    /**
     * Set by onInstaTokenReceived before RequestInstagramAPI starts. The task appends this field,
     * not a parameter, to the user-info URL, so the assignment must come first.
     */
    private String instaToken = null;
    private CountryCodePicker ccCountryCode;
    private AppPreference appPreference;

    //Shared Prefs
    SharedPreferences prefs;
    /**
     * A single editor is shared by all the callbacks below. Values that are put without apply stay
     * pending and are written by the next apply on this same editor.
     */
    SharedPreferences.Editor editor;
    ProgressDialog pd;
    /**
     * Verification state of the sign-up number. 0 means unverified with no icon, 1 means the OTP
     * was accepted (verified icon), and 2 means it was rejected (red clear icon). Changing the
     * country or shortening the number sets it back to 0.
     */
    private int isVerified = 0;
    /**
     * Mobile number without its leading zero. sendOTPToMobile sets it, and it is prefixed with the
     * country code for both the send request and the dialog text.
     */
    String mNum = "";
    /**
     * Last complete code entered in the OTP view. The check button sends it only when it is
     * exactly 4 characters long.
     */
    String finalOTP = "";
    /**
     * Filled from the "_id" of the "found" object in a successful verifyOTP response.
     */
    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(getResources().getColor(R.color.statusBarColor));
        setContentView(R.layout.activity_sign_in);

        // The editor and prefs both point at the "my_prefs" file, so anything the editor applies
        // is visible through prefs on the next read.
        editor = getSharedPreferences("my_prefs", MODE_PRIVATE).edit();

        prefs = getSharedPreferences("my_prefs", MODE_PRIVATE);
        deviceID = prefs.getString("deviceID", "");
        appPreference = AppPreference.Companion.getInstance(SignInActivity.this);
        Log.d("logfirebasetoken", "pref value = " + appPreference.getDeviceToken());
        // A stored non-empty token is reused. Otherwise the asynchronous fetch runs, and it also
        // saves the token for the next launch.
        if (appPreference.getDeviceToken() != null && !appPreference.getDeviceToken().equals("")) {
            deviceTokenFromFCM = appPreference.getDeviceToken();
        } else {
            // The fetch returns before the token arrives, so a login started before it completes
            // sends a null token.
            getFirebaseDeviceToken();
        }

        //get reference of sign in id
        mSignInLayout = findViewById(R.id.sign_in_layout);
        tvSignup = mSignInLayout.findViewById(R.id.tv_signup);
        String tapToSignup = getResources().getString(R.string.msg_tap_to_sign_up);
        // Html.fromHtml renders the markup held in the string resource as styled text.
        tvSignup.setText(Html.fromHtml(tapToSignup));
        mInstaSignInLL = mSignInLayout.findViewById(R.id.login_with_insta_ll);
        mFacebookSignInLL = mSignInLayout.findViewById(R.id.login_with_fb_ll);
        mGoogleSignInLL = mSignInLayout.findViewById(R.id.loginWithGoogleLL);
        fbLogin = mSignInLayout.findViewById(R.id.login_button);
        cbRememberMe = mSignInLayout.findViewById(R.id.cb_remember_me);
        mEmailEdtTxt_SignIn = mSignInLayout.findViewById(R.id.email_editText);
        mPassEdtTxt_SignIn = mSignInLayout.findViewById(R.id.password_editText);
        ivGoogle = mSignInLayout.findViewById(R.id.iv_google);
        tvForgotPassword = mSignInLayout.findViewById(R.id.tv_forgot_password);
        tvForgotPassword.setOnClickListener(view -> {
            startActivity(new Intent(SignInActivity.this, ForgotPasswordActivity.class));
        });

        // The fields are prefilled only when rememberMe is true. Email and password are each
        // restored only if that key holds a non-null value, and callLoginApi is what writes all
        // three keys.
        if(prefs.contains("rememberMe") && prefs.getBoolean("rememberMe", false) ) {
            if (prefs.contains("userEmail") && prefs.getString("userEmail", null) != null)
                mEmailEdtTxt_SignIn.setText(prefs.getString("userEmail", null));
            if (prefs.contains("userPassword") && prefs.getString("userPassword", null) != null)
                mPassEdtTxt_SignIn.setText(prefs.getString("userPassword", null));
            cbRememberMe.setChecked(true);
        }
        else
            cbRememberMe.setChecked(false);




        //get reference of sign up id
        mSignUpLayout = findViewById(R.id.sign_up_layout);
        mobile_editText = mSignUpLayout.findViewById(R.id.mobile_editText);
        mEmailEdtTxt_SignUp = mSignUpLayout.findViewById(R.id.email_editText);
        mPassEdtTxt_SignUp = mSignUpLayout.findViewById(R.id.password_editText);
        mConfPassEdtTxt = mSignUpLayout.findViewById(R.id.confPass_editText);
        mNameEdtTxt = mSignUpLayout.findViewById(R.id.name_editText);
        cbTermsPolicy = mSignUpLayout.findViewById(R.id.cb_terms_policy);
        tvSignin = mSignUpLayout.findViewById(R.id.tv_signin);
        tvTnc = mSignUpLayout.findViewById(R.id.tv_tnc);
        // Defaults to "en" when no language was stored. It selects both the consent sentence and
        // the span offsets that match it.
        String langSelected = prefs.getString("langSelected", "en");


        // Makes the "Terms of Use" part of the consent text open TermsOfUseActivity.
        ClickableSpan tncLink = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                startActivity(new Intent(SignInActivity.this, TermsOfUseActivity.class));
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ds.underlineColor = getResources().getColor(R.color.white);
                }
                ds.setColor(getResources().getColor(R.color.colorPrimary));
            }
        };

        // Same as tncLink, but opens PrivacyPolicyActivity instead.
        ClickableSpan privacyLink = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                startActivity(new Intent(SignInActivity.this, PrivacyPolicyActivity.class));
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ds.underlineColor = getResources().getColor(R.color.white);
                }
                ds.setColor(getResources().getColor(R.color.colorPrimary));
            }
        };
        SpannableString tncText;
        // Any value other than "en", case-insensitively, falls through to the second sentence.
        if (langSelected.equalsIgnoreCase("en")) {
            tncText = new SpannableString("I accept Terms of Use and Privacy Policy");
            // Span ends are exclusive. "Terms of Use" starts at index 9 and is 12 characters long,
            // so it covers 9 to 21.
            tncText.setSpan(tncLink, 9, 21, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // "Privacy Policy" starts at index 26 and is 14 characters long, so it ends at 40,
            // which is the full length of the sentence.
            tncText.setSpan(privacyLink, 26, 40, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            tncText = new SpannableString("אני מקבל את תנאי השימוש ו מדיניות הפרטיות");
            // These offsets are counted for this exact sentence. Any change to its wording
            // requires the four numbers to be counted again.
            tncText.setSpan(tncLink, 12, 23, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tncText.setSpan(privacyLink, 26, 41, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tvTnc.setText(tncText);
        // Without LinkMovementMethod the TextView does not pass touches to the ClickableSpans, so
        // the links would not respond.
        tvTnc.setMovementMethod(LinkMovementMethod.getInstance());
        String tapToSignin = getResources().getString(R.string.msg_tap_to_sign_in);
        tvSignin.setText(Html.fromHtml(tapToSignin));

        ccCountryCode = mSignUpLayout.findViewById(R.id.ccSignUp);
        // The picker starts on IL. Its selected code is prefixed to the number for both sending
        // and verifying the OTP.
        ccCountryCode.setCountryForNameCode("IL");
        // A verification only holds for the number it was made against. Changing the country
        // clears it, and the icon is redrawn only if the state was not already 0.
        ccCountryCode.setOnCountryChangeListener(() -> {
            if (isVerified != 0) {
                isVerified = 0;
                changeVerifyStatus();
            }
        });
        btnVerified = mSignUpLayout.findViewById(R.id.btn_verified);
        btnVerified.setOnClickListener(view -> {
            // false means a successful send also opens the OTP dialog. The resend button inside
            // the dialog passes true instead.
            sendOTPToMobile(false);
        });
        mobile_editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit that leaves fewer than 10 characters clears the verification. For
                // example, a verified "0123456789" with one digit deleted has length 9 and is
                // reset, while edits that keep the length at 10 or more do not reset it.
                if (s.toString().length() < 10) {
                    if (isVerified != 0) {
                        isVerified = 0;
                        changeVerifyStatus();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // For google sign in
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle
        // and reports failures to onConnectionFailed.
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        //  Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        mGoogleSignInLL.setOnClickListener(view -> {
            onGoogleSignInClick();
        });

        // now for fb login
        mFacebookSignInLL.setOnClickListener(view -> fbLogin.performClick());

        mInstaSignInLL.setOnClickListener(view -> {
            // A new dialog is made on every tap. It delivers its token through
            // onInstaTokenReceived, because this activity is passed as the listener.
            authenticationDialog = new InstaAuthDialog(this, this);
            authenticationDialog.setCancelable(true);
            authenticationDialog.show();
        });

        //printing package key hash
        getKeyHash();
        // Runs last in onCreate. It creates the callbackManager that onActivityResult depends on.
        setUpFacebookLogin();
    }

    /**
     * Asks Firebase Messaging for the registration token. The result is delivered later, on the
     * listener.
     */
    public void getFirebaseDeviceToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                // On failure it only logs and returns, so deviceTokenFromFCM keeps its previous
                // value and nothing is stored.
                if (!task.isSuccessful()) {
                    Log.w("UC_USER", "Fetching FCM registration token failed", task.getException());
                    return;
                }
                // Get new FCM registration token
                deviceTokenFromFCM = task.getResult();
                Log.e("Urban Coconut", "Firebase device token " + deviceTokenFromFCM);
                // Saving the token lets the next onCreate take the cached branch and skip this
                // fetch.
                appPreference.setDeviceToken(deviceTokenFromFCM);
            }
        });
    }

    /**
     * Runs the user-info GET in doInBackground, off the main thread. The body is parsed in
     * onPostExecute, which runs on the main thread and may start the backend login.
     */
    private class RequestInstagramAPI extends AsyncTask<Void, String, String> {

        @Override
        protected String doInBackground(Void... voids) {

            HttpClient httpclient = new DefaultHttpClient();
            // The URL is the string resource, then the token, then a fields selector asking for id
            // and username.
            HttpGet httpget = new HttpGet(getResources().getString(R.string.get_user_info_url) + instaToken + "&fields=id,username");
            try {
                HttpResponse response = httpclient.execute(httpget);
                HttpEntity entity = response.getEntity();
                return EntityUtils.toString(entity);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Reached after an IOException. The null result makes onPostExecute show "Login
            // error!".
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {

                try {
                    JSONObject jobj = new JSONObject(result);
                    // The id and username are expected inside a "data" object. If "data" is
                    // missing, a JSONException is thrown, and after it is caught the user sees no
                    // message.
                    jobj = jobj.getJSONObject("data");
                    // The backend login starts only when an id is present. Without one, the method
                    // ends silently.
                    if (jobj.has("id")) {
                        String instaUserId = jobj.getString("id");
                        Log.d("instaID and username ", instaUserId + " " + jobj.getString("username"));
                        callLoginApiAfterInstaLogIn(instaUserId, jobj.getString("username"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getApplicationContext(), "Login error!", Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Registers or logs in the Insta account. The Insta id goes in the identifier slot, "0" in
     * both password slots, and "I" as the type.
     */
    public void callLoginApiAfterInstaLogIn(String instaUserId, String instaUserName) {
        pd = CommonMethods.showProgressDialog(this, "logging in...");
        RetroApiInterface rai = RetroApiClient.getClient().create(RetroApiInterface.class);
        rai.userRegistrationWithoutPhone(instaUserId, "0", "0", deviceTokenFromFCM, 0, deviceID, "I", "user", instaUserName).enqueue(new Callback<Common>() {
            @Override
            public void onResponse(Call<Common> call, Response<Common> response) {
                pd.dismiss();
                Common resp = response.body();
                // On status 200, registerData means a new account, which goes to phone entry.
                // userData means an existing one. If both are null, nothing further happens.
                if (resp != null && resp.getStatus() == 200) {
                    if (resp.getRegisterData() != null) {
                        startActivity(new Intent(SignInActivity.this, EnterMobileActivity.class)
                                .putExtra("user_id", resp.getRegisterData().getId() + ""));
                    } else if (resp.getUserData() != null) {
                        editor.putString("userID", resp.getUserData().getId()).apply();
                        editor.putString("user_name", resp.getUserData().getName()).apply();
                        editor.putString("user_email", resp.getUserData().getEmail()).apply();
                        editor.putString("user_phone", resp.getUserData().getPhoneNumber()).apply();
                        // An existing user with a non-empty phone is marked signed in and the
                        // activity finishes. Without a phone, the user is sent to
                        // EnterMobileActivity to add one.
                        if (resp.getUserData().getPhoneNumber() != null && !resp.getUserData().getPhoneNumber().equalsIgnoreCase("")) {
                            editor.putBoolean("isUserSignedIn", true).apply();
                            Toast.makeText(SignInActivity.this, resp.getMessage(), Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            startActivity(new Intent(SignInActivity.this, EnterMobileActivity.class)
                                    .putExtra("user_id", resp.getUserData().getId() + ""));
                        }
                    }
                } else {
                    // A missing body falls back to the generic error text. Otherwise the server's
                    // own message is shown.
                    CommonMethods.showPopUpWithOk(resp != null ? resp.getMessage() : getResources().getString(R.string.something_wrong_message), SignInActivity.this);
                }
            }

            @Override
            public void onFailure(Call<Common> call, Throwable t) {
                pd.dismiss();
                CommonMethods.showPopUpWithOk(getResources().getString(R.string.something_wrong_message), SignInActivity.this);
            }
        });
    }

    /**
     * While the sign-up layout is showing, back returns to sign-in instead of closing. It also
     * makes the Google row visible again.
     */
    @Override
    public void onBackPressed() {
        if (mSignUpLayout.getVisibility() == View.VISIBLE) {
            mSignUpLayout.setVisibility(View.INVISIBLE);
            mSignInLayout.setVisibility(View.VISIBLE);
            mGoogleSignInLL.setVisibility(View.VISIBLE);
        } else
            finish();
    }

    /**
     * Same behaviour as onBackPressed, for the back control wired by a View argument.
     */
    public void backClick(View view) {
        if (mSignUpLayout.getVisibility() == View.VISIBLE) {
            mSignUpLayout.setVisibility(View.INVISIBLE);
            mSignInLayout.setVisibility(View.VISIBLE);
            mGoogleSignInLL.setVisibility(View.VISIBLE);
        } else
            finish();
    }

    @Override
    public void onInstaTokenReceived(String token) {
        // A null token means no login took place, so the method does nothing.
        if (token == null) {
            return;
        } else {
            instaToken = token;
            getUserInstaInfoByAccessToken(token);
        }
    }

    private void getUserInstaInfoByAccessToken(String token) {
        RequestInstagramAPI requestInstagramAPI = new RequestInstagramAPI();
        requestInstagramAPI.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the Google request code is decoded here. Facebook results come through the
        // callbackManager call below.
        if (requestCode == GOOGLE_SIGN_IN) {
            Task<GoogleSignInAccount> account = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleGoogleSignInResult(account);
        }
        // Called for every request code, including GOOGLE_SIGN_IN, so the Facebook LoginButton
        // receives its own result.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void onGoogleSignInClick() {
        // The intent comes from the auto-managed googleApiClient. Its result comes back through
        // onActivityResult with GOOGLE_SIGN_IN.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        startActivityForResult(signInIntent, GOOGLE_SIGN_IN);
    }

    private void handleGoogleSignInResult(Task<GoogleSignInAccount> result) {
        try {
            //Login Success
            GoogleSignInAccount account = result.getResult(ApiException.class);
            Log.d("googleLogin", "email = " + account);
            String email = account.getEmail();
            String name = account.getDisplayName();
            Log.d("googleLogin", "email = " + email);
            callLoginApiAfterGoogleLogIn(email, name);
        } catch (ApiException e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Registers or logs in the Google account, sending the email as the identifier and "G" as the
     * type.
     */
    public void callLoginApiAfterGoogleLogIn(String googleEmailId, String googleName) {
        // If field contains phone number and phone number is not null,
        // call main activity , else call enterMobileAtiivty

        pd = CommonMethods.showProgressDialog(this, "logging in...");
        RetroApiInterface rai = RetroApiClient.getClient().create(RetroApiInterface.class);
        rai.userRegistrationWithoutPhone(googleEmailId, "0", "0", deviceTokenFromFCM, 0, deviceID, "G", "user", googleName).enqueue(new Callback<Common>() {
            @Override
            public void onResponse(Call<Common> call, Response<Common> response) {
                pd.dismiss();
                Common resp = response.body();
                Log.d("loginresponse ", String.valueOf(resp != null ? resp.getStatus() : null));
                Log.d("loginresponse ", String.valueOf(resp));
                // Convert the response to JSON to read user_data.phone_number
                Gson gson = new Gson();
                String json = gson.toJson(resp);
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(json);
                    String phNo = jsonObject.getJSONObject("user_data").get("phone_number").toString();
                    // An empty phone string with user data opens phone entry and returns before
                    // the status is checked.
                    if (phNo == null || phNo.equalsIgnoreCase("")) {
                        if (resp != null && resp.getUserData() != null) {
                            startActivity(new Intent(SignInActivity.this, EnterMobileActivity.class)
                                    .putExtra("user_id", resp.getUserData().getId() + ""));

                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (resp != null && resp.getStatus() == 200) {
                    //New user profile
                    editor.putBoolean("rememberMe", false);
                    if (resp.getRegisterData() != null) {
                        startActivity(new Intent(SignInActivity.this, EnterMobileActivity.class)
                                .putExtra("user_id", resp.getRegisterData().getId() + ""));

                    } else if (resp.getUserData() != null) {
                        editor.putString("userID", resp.getUserData().getId().toString()).apply();
                        editor.putString("user_name", resp.getUserData().getName()).apply();
                        editor.putString("user_email", resp.getUserData().getEmail()).apply();
                        editor.putString("user_phone", resp.getUserData().getPhoneNumber()).apply();
                        //populate old user
                        if (resp.getUserData().getPhoneNumber() != null && !resp.getUserData().getPhoneNumber().equalsIgnoreCase("")) {
                            editor.putBoolean("isUserSignedIn", true).apply();
                            Toast.makeText(SignInActivity.this, resp.getMessage(), Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            // Existing user without a phone number
                            startActivity(new Intent(SignInActivity.this, EnterMobileActivity.class)
                                    .putExtra("user_id", resp.getUserData().getId() + ""));
                        }
                    }
                } else { //invalid case
                    CommonMethods.showPopUpWithOk(resp != null ? resp.getMessage() : getResources().getString(R.string.something_wrong_message), SignInActivity.this);

                }
            }

            @Override
            public void onFailure(Call<Common> call, Throwable t) {
                pd.dismiss();
                CommonMethods.showPopUpWithOk(getResources().getString(R.string.something_wrong_message), SignInActivity.this);
            }
        });
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Checks email first, then password. The first empty field shows its message, and the request
     * is sent only when both are filled.
     */
    public void onSignIn(View view) {
        if (mEmailEdtTxt_SignIn.getText().toString().equals(""))
        {
            CommonMethods.showPopUpWithOk(getResources().getString(R.string.email_empty), this);
        }
        else if (mPassEdtTxt_SignIn.getText().toString().equals("")) {
            CommonMethods.showPopUpWithOk(getResources().getString(R.string.password_empty), this);
        }else {
            callLoginApi();
        }
    }

    /**
     * Sends the typed email and the Base64 password to userLogin. On success it stores the user
     * fields and finishes.
     */
    public void callLoginApi() {
        byte[] postData = mPassEdtTxt_SignIn.getText().toString().getBytes();
        // With Base64.DEFAULT the output ends in a newline; for example, "abc" becomes "YWJj\n".
        String encodedPass = Base64.encodeToString(postData, Base64.DEFAULT);
        pd = CommonMethods.showProgressDialog(this,"logging in...");
        RetroApiInterface rai = RetroApiClient.getClient().create(RetroApiInterface.class);
        int markerID = 0;
        rai.userLogin(mEmailEdtTxt_SignIn.getText().toString(), encodedPass,
                deviceTokenFromFCM, markerID, deviceID).enqueue(new Callback<Common>() {
            @Override
            public void onResponse(Call<Common> call, Response<Common> response) {
                pd.dismiss();
                Common common = response.body();
                Gson gson = new Gson();
                String json = gson.toJson(common);
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(json);
                    // Same phone check as the Google flow. Here the id passed on is getUserId
                    // rather than getId.
                    String phNo = jsonObject.getJSONObject("user_data").get("phone_number").toString();
                    if (phNo == null || phNo.equalsIgnoreCase("")) {
                        // If field contains phone number and phone number is not null,
                        // call main activity , else call enterMobileAtiivty
                        if (common != null && common.getUserData() != null) {
                            startActivity(new Intent(SignInActivity.this, EnterMobileActivity.class)
                                    .putExtra("user_id", common.getUserData().getUserId() + ""));
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (common != null && common.getStatus() == 200) {
                    // When checked, both the email and the typed password are kept, so that the
                    // next onCreate can prefill them.
                    if (cbRememberMe.isChecked()) {
                        editor.putBoolean("rememberMe", true);
                        editor.putString("userEmail", mEmailEdtTxt_SignIn.getText().toString()).apply();
                        editor.putString("userPassword", mPassEdtTxt_SignIn.getText().toString()).apply();
                    } else {
                        // Unchecking clears only the password. This change is written by the apply
                        // on the next line, because the editor is shared.
                        editor.putBoolean("rememberMe", false).remove("userPassword");
                    }
                    editor.putBoolean("isUserSignedIn", true).apply();
                    // This path reads getUserData on every 200 response, so it relies on the
                    // server always returning user data with that status.
                    editor.putString("userID", common.getUserData().getUserId().toString()).apply();
                    editor.putString("user_name", common.getUserData().getName()).apply();
                    editor.putString("user_email", common.getUserData().getEmail()).apply();
                    editor.putString("user_phone", common.getUserData().getPhoneNumber()).apply();
                    Toast.makeText(SignInActivity.this, common.getMessage(), Toast.LENGTH_LONG).show();
                    finish();
                } else {

                    // Prefers the server's message. A missing body or message gets a fixed
                    // fallback text.
                    if (common != null && common.getMessage() != null) {
                        CommonMethods.showPopUpWithOk(common.getMessage(), SignInActivity.this);

                    } else {
                        CommonMethods.showPopUpWithOk("Ooppss.. something went wrong, please try again", SignInActivity.this);
                    }
                }
            }

            @Override
            public void onFailure(Call<Common> call, Throwable t) {
                pd.dismiss();
                Log.e("UC", String.valueOf(t.getMessage()));
                CommonMethods.showPopUpWithOk(getResources().getString(R.string.something_wrong_message), SignInActivity.this);
            }
        });
    }

    /**
     * Checks in order email, password, confirm password and consent box. The first failing check
     * shows its popup and stops.
     */
    public void onSignUp(View view) {

        if (mEmailEdtTxt_SignUp.getText().toString().equals(""))
        {
            CommonMethods.showPopUpWithOk(getResources().getString(R.string.email_empty), this);
        }else if (mPassEdtTxt_SignUp.getText().toString().equals("")) {
            CommonMethods.showPopUpWithOk(getResources().getString(R.string.password_empty), this);
        } else if (mConfPassEdtTxt.getText().toString().equals("")) {
            CommonMethods.showPopUpWithOk(getResources().getString(R.string.conf_password_empty), this);
        } else if (!cbTermsPolicy.isChecked()) {
            CommonMethods.showPopUpWithOk(getResources().getString(R.string.terms_privacy_unchecked), this);
        } else {
            callRegistrationApi();

        }
    }

    /**
     * Both passwords are Base64-encoded and sent separately, with type "O" and role "user".
     */
    public void callRegistrationApi() {
        pd = CommonMethods.showProgressDialog(this,"signing up...");
        RetroApiInterface rai = RetroApiClient.getClient().create(RetroApiInterface.class);
        byte[] postDataPass = mPassEdtTxt_SignUp.getText().toString().getBytes();
        String encodedPass = Base64.encodeToString(postDataPass, Base64.DEFAULT);
        String encodedConfPass = Base64.encodeToString(mConfPassEdtTxt.getText().toString().getBytes(), Base64.DEFAULT);
        String loginType = "O";
        String role = "user";
        int markerID = 0;
        rai.userRegistration(mEmailEdtTxt_SignUp.getText().toString(), encodedPass,
                encodedConfPass, deviceTokenFromFCM, markerID, deviceID, loginType, role, mNameEdtTxt.getText().toString()).enqueue(new Callback<Common>() {
            @Override
            public void onResponse(Call<Common> call, Response<Common> response) {
                pd.dismiss();
                Common resp = response.body();
                if (resp != null && resp.getStatus() == 200) {
                    // A 200 response is expected to carry registerData. Its id is passed to phone
                    // entry.
                    startActivity(new Intent(SignInActivity.this, EnterMobileActivity.class)
                            .putExtra("user_id", resp.getRegisterData().getId() + ""));
                } else {
                    CommonMethods.showPopUpWithOk(resp != null ? resp.getMessage() : getResources().getString(R.string.something_wrong_message), SignInActivity.this);
                }
            }

            @Override
            public void onFailure(Call<Common> call, Throwable t) {
                pd.dismiss();
                CommonMethods.showPopUpWithOk(getResources().getString(R.string.something_wrong_message), SignInActivity.this);
            }
        });
    }


    /**
     * Swaps the layouts by visibility only, so the entered text in both forms is kept.
     */
    public void goToSignUp(View view) {
        mSignInLayout.setVisibility(View.INVISIBLE);
        mSignUpLayout.setVisibility(View.VISIBLE);
    }

    public void goToSignIn(View view) {
        mSignUpLayout.setVisibility(View.INVISIBLE);
        mSignInLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Logs the Base64 SHA-1 digest of each signing certificate of this package. Lookup and
     * algorithm errors are ignored.
     */
    public void getKeyHash() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String keyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                Log.e("KeyHash:", keyHash);
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NoSuchAlgorithmException e) {
        }
    }

    /**
     * Logs out first, so that any cached Facebook session is cleared and the button starts a new
     * login.
     */
    public void setUpFacebookLogin() {

        LoginManager.getInstance().logOut();
        FacebookSdk.sdkInitialize(this);
        // Requests read access to the email and public profile, which the graph request below
        // needs.
        fbLogin.setReadPermissions(Arrays.asList(
                "email", "public_profile"));

        // Create a CallbackManager to manage the login responses.
        callbackManager = CallbackManager.Factory.create();

        fbLogin.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {

                // Fetches the profile with the new token. Its fields are given by the parameters
                // bundle set below.
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        (object, response) -> {
                            try {
                                JSONObject json = response.getJSONObject();
                                String emailID = "";
                                String name = "";
                                if (json.has("email"))
                                    emailID = json.getString("email");
                                if (json.has("name"))
                                    name = json.getString("name");
                                // A profile without an email uses the name as the identifier, so
                                // "A B" with no email sends "A B" twice.
                                if (emailID == null || emailID.equals("")) {
                                    emailID = name;
                                }
                                callLoginApiAfterFacebookLogIn(emailID, name);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                Bundle parameters = new Bundle();

                parameters.putString("fields", "id,name,email");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                // Runs only if a token is still present after the cancel. It repeats the profile
                // request, but without the name fallback for a missing email.
                if (AccessToken.getCurrentAccessToken() != null) {
                    GraphRequest request = GraphRequest.newMeRequest(
                            AccessToken.getCurrentAccessToken(),
                            (object, response) -> {
                                try {

                                    JSONObject json = response.getJSONObject();
                                    String emailID = "";
                                    String name = "";
                                    if (json.has("email"))
                                        emailID = json.getString("email");
                                    if (json.has("name"))
                                        name = json.getString("name");

                                    callLoginApiAfterFacebookLogIn(emailID, name);


                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });
                    Bundle parameters = new Bundle();
                    parameters.putString("fields", "id,name,email");
                    request.setParameters(parameters);
                    request.executeAsync();
                }
            }

            @Override
            public void onError(FacebookException exception) {
                exception.printStackTrace();
            }
        });
    }

    /**
     * Registers or logs in the Facebook account with type "F". It follows the Google response
     * handling, except that any existing user is marked signed in once past the phone check.
     */
    public void callLoginApiAfterFacebookLogIn(String fbEmailID, String fbName) {
        pd = CommonMethods.showProgressDialog(this,"logging in...");
        RetroApiInterface rai = RetroApiClient.getClient().create(RetroApiInterface.class);
        int markerID = 0;
        rai.userRegistrationWithoutPhone(fbEmailID, "0", "0", deviceTokenFromFCM, markerID, deviceID, "F", "user", fbName).enqueue(new Callback<Common>() {
            @Override
            public void onResponse(Call<Common> call, Response<Common> response) {
                pd.dismiss();
                Common resp = response.body();
                Log.d("loginresponse ", String.valueOf(resp != null ? resp.getStatus() : null));
                Gson gson = new Gson();
                String json = gson.toJson(resp);
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(json);
                    String phNo = jsonObject.getJSONObject("user_data").get("phone_number").toString();
                    if (phNo == null || phNo.equalsIgnoreCase("")) {
                        if (resp != null && resp.getUserData() != null) {
                            startActivity(new Intent(SignInActivity.this, EnterMobileActivity.class)
                                    .putExtra("user_id", resp.getUserData().getId() + ""));
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                // A null body shows the generic message. A non-200 status shows the server's
                // message.
                if (resp != null) {
                    if (resp.getStatus() == 200) {
                        //New user profile
                        editor.putBoolean("rememberMe", false);
                        if (resp.getRegisterData() != null) {
                            startActivity(new Intent(SignInActivity.this, EnterMobileActivity.class)
                                    .putExtra("user_id", resp.getRegisterData().getId() + ""));
                        } else if (resp.getUserData() != null) {
                            editor.putBoolean("isUserSignedIn", true).apply();
                            editor.putString("userID", resp.getUserData().getId()).apply();
                            editor.putString("user_name", resp.getUserData().getName()).apply();
                            editor.putString("user_email", resp.getUserData().getEmail()).apply();
                            editor.putString("user_phone", resp.getUserData().getPhoneNumber()).apply();
                            Toast.makeText(SignInActivity.this, resp.getMessage(), Toast.LENGTH_LONG).show();
                            finish();
                        }
                    } else {
                        CommonMethods.showPopUpWithOk(resp.getMessage(), SignInActivity.this);
                    }
                } else {
                    CommonMethods.showPopUpWithOk(getResources().getString(R.string.something_wrong_message), SignInActivity.this);
                }

            }

            @Override
            public void onFailure(Call<Common> call, Throwable t) {
                pd.dismiss();
                CommonMethods.showPopUpWithOk(getResources().getString(R.string.something_wrong_message), SignInActivity.this);
            }
        });
    }

    /**
     * Requires at least 9 characters, drops one leading zero, then requires 9 again. "0123456789"
     * becomes "123456789" and passes, while "012345678" becomes 8 characters and is rejected.
     */
    public void sendOTPToMobile(boolean isResend) {
        if (!mobile_editText.getText().toString().equals("") && (mobile_editText.getText().toString().length() >= 9)) {

            mNum = mobile_editText.getText().toString();

            if (mNum.startsWith("0"))
                mNum = mNum.subSequence(1, mNum.length()).toString();
            if (mNum.length() < 9) {
                CommonMethods.showPopUpWithOk(getResources().getString(R.string.mobile_empty), this);
                return;
            }
            pd = CommonMethods.showProgressDialog(this,"Sending OTP...");
            Call<JsonObject> sendOTPCall = RetroApiClient.getClient().create(RetroApiInterface.class)
                    .sendOTP(ccCountryCode.getSelectedCountryCodeWithPlus()+ mNum);
            Toast.makeText(getApplicationContext(), "An OTP is sent to your mobile number", Toast.LENGTH_SHORT).show();
            try {
                sendOTPCall.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // A missing response or body ends silently, with no message shown.
                        if (response == null || response.body() == null)
                            return;

                        Log.e("UC", "OTP Response " + response.body().toString());
                        if (!response.body().has("status") || response.body().get("status").getAsInt() != 200) {
                            CommonMethods.showPopUpWithOk(getResources().getString(R.string.something_wrong_message), SignInActivity.this);

                        } else {
                            Toast.makeText(getApplicationContext(), "An OTP is sent to your mobile number", Toast.LENGTH_SHORT).show();
                            // A resend comes from inside the open dialog, so the dialog is opened
                            // again only for a first send.
                            if (!isResend)
                                openOTPCodeVerifyDialog(ccCountryCode.getSelectedCountryCodeWithPlus() + mNum);
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        CommonMethods.showPopUpWithOk(getResources().getString(R.string.something_wrong_message), SignInActivity.this);
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // This runs once enqueue returns, so the progress dialog is closed before the
                // response arrives.
                pd.dismiss();
            }
        } else {
            CommonMethods.showPopUpWithOk(getResources().getString(R.string.mobile_empty), this);
        }
    }

    /**
     * Builds a full-width, untitled OTP dialog. It wires a completion listener, a cancel icon, a
     * resend button and a check button to the number given here.
     */
    public void openOTPCodeVerifyDialog(String phoneNumber) {
        otpDialog = new Dialog(this);
        otpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        otpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        otpDialog.setContentView(R.layout.dialog_otp_verify);
        otpDialog.setCancelable(true);
        otpDialog.show();
        // Applied after show so the window takes the full screen width with content height.
        otpDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        TextView msg = otpDialog.findViewById(R.id.tv_header_msg);
        String smsText = getString(R.string.msg_sent_code_to_number);
        // The resource text carries the placeholder "NUMBER", which is replaced by the full
        // number.
        smsText = smsText.replace("NUMBER", phoneNumber);
        Log.e("UC", smsText);
        msg.setText(smsText);
        OtpView otpView = otpDialog.findViewById(R.id.otp_code);
        otpView.setOtpCompletionListener(new OnOtpCompletionListener() {
            @Override
            public void onOtpCompleted(String otp) {
                // Only a completed entry updates finalOTP, so it keeps the last full code until a
                // new one is finished.
                finalOTP = otp;
            }
        });
        ImageView ivCancel = otpDialog.findViewById(R.id.iv_cancel);
        ivCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                otpDialog.dismiss();
            }
        });
        Button resendButton = otpDialog.findViewById(R.id.btn_resend);
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendOTPToMobile(true);
            }
        });
        Button checkButton = otpDialog.findViewById(R.id.btn_check);
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A check tapped with fewer or more than 4 stored characters does nothing.
                if (finalOTP.length() == 4) {
                    verifyOTP(phoneNumber, finalOTP);
                }
            }
        });
    }

    /**
     * Sends the number and code to verifySignUpOTP. The outcome updates isVerified and, on
     * success, stores the returned user id.
     */
    public void verifyOTP(String mobileNumber, String otp) {

        pd = CommonMethods.showProgressDialog(SignInActivity.this,"Sending OTP...");
        Call<JsonObject> sendOTPSignUp = RetroApiClient.getClient().create(RetroApiInterface.class)
                .verifySignUpOTP(mobileNumber, otp);
        try {
            sendOTPSignUp.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    pd.dismiss();
                    if (response == null || response.body() == null)
                        return;
                    Log.e("UC", "OTP Response " + response.body().toString());
                    // A missing or non-200 status sets state 2, redraws the icon and shows the
                    // generic error.
                    if (!response.body().has("status") || response.body().get("status").getAsInt() != 200) {
                        isVerified = 2;
                        changeVerifyStatus();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.something_wrong_message), Toast.LENGTH_SHORT).show();
                    } else {
                        // A 200 response counts as verified only if it includes "found". Its "_id"
                        // is taken only while the dialog is still open.
                        if (response.body().has("found")) {
                            JsonObject userData = response.body().getAsJsonObject("found");

                            if (otpDialog != null && otpDialog.isShowing()) {
                                otpDialog.dismiss();
                                isVerified = 1;
                                userId = userData.get("_id").getAsString();
                                Log.e("UC", "User ID : " + userId);
                                changeVerifyStatus();
                            }
                        } else {
                            // A 200 response without "found" is treated as a wrong code.
                            isVerified = 2;
                            Toast.makeText(getApplicationContext(), "Invalid OTP!", Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    CommonMethods.showPopUpWithOk(getResources().getString(R.string.something_wrong_message), SignInActivity.this);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally {
            // Like sendOTPToMobile, this closes the progress dialog once enqueue returns.
            // onResponse also dismisses it.
            pd.dismiss();
        }

    }


    /**
     * Draws state 1 as the verified icon and state 2 as the red clear icon. Any other value
     * removes the right-hand drawable.
     */
    void changeVerifyStatus() {
        if (isVerified == 1) {
            btnVerified.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(SignInActivity.this, R.drawable.ic_verified), null);
        } else if (isVerified == 2) {
            btnVerified.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(SignInActivity.this, R.drawable.ic_red_clear), null);
        } else {
            btnVerified.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }
}
