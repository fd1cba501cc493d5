/*
 * Entry screen that gets the terms accepted and location enabled and permitted, then finds the
 * nearest driver and opens the product list. onCreate applies the saved language, stores the
 * device id and starts location when it already can. Terms acceptance, a permission grant or a
 * returned settings screen each lead to checkAndShow_GPS_or_Hi. Each new location calls the
 * nearest-driver endpoint. Navigation needs both the driver response and the end of the welcome
 * animation: isNearestDriverFound and the searching layout's alpha let whichever finishes last
 * call goToHomeScreen, which opens ProductListActivity after 2.5 s and finishes this screen.
 */
package com.quanevo.app.activities;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.quanevo.app.Models.Common;
import com.quanevo.app.R;
import com.quanevo.app.Models.Driver;
import com.quanevo.app.Utils.CommonMethods;
import com.quanevo.app.activities.ProductListActivity;
import com.quanevo.app.activities.UCApplication;
import com.quanevo.app.api.RetroApiClient;
import com.quanevo.app.api.RetroApiInterface;

import java.util.Locale;

import locationprovider.davidserrano.com.LocationProvider;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class IntroActivity2 extends AppCompatActivity {

    /**
     * Views looked up in onCreate; most of them fade in or out by alpha rather than visibility,
     * and the driver handshake reads that alpha.
     */
    ImageButton mBtnTnC_Ok;
    TextView mTnCTextView;
    LinearLayout mTNC_linearLayout, mSearching_linearLayout;
    TextView mTitleString1, mTitleString2, mFoundTxtVw, mSearchingTxtVw;
    ImageView mHiImageView;
    ImageButton mBtnEnableGPS;
    /**
     * Set only by setLocationManager; the LocationProvider path below does not use them.
     */
    private LocationManager mLocationManager;
    private LocationListener mLocationListener;

    /**
     * 0.0 until the first location arrives; callNearestDriverApi sends whatever is stored here.
     */
    double currentLat = 0.0, currentLon = 0.0;

    /**
     * Request code for the fine-location prompt, matched in onRequestPermissionsResult.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    /**
     * Set together with nearestDriver by the API callback and read when the searching layout
     * finishes fading in. With that layout's alpha they decide which of the two events opens the
     * next screen; both run on the main thread.
     */
    boolean isNearestDriverFound = false;

    Driver nearestDriver;

    /**
     * editor and prefs share the "my_prefs" file; apply writes to disk asynchronously but is
     * visible to prefs reads at once.
     */
    SharedPreferences.Editor editor;
    SharedPreferences prefs;
    /**
     * Empty unless the user is signed in; shown as the second title line after the welcome
     * animation.
     */
    String userName = "";

    private LocationProvider locationProvider;
    private LocationProvider.LocationCallback locationCallback;
    /**
     * Read from prefs in onCreate; deviceID is sent with every nearest-driver call.
     */
    public String deviceID;
    public String userID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(getResources().getColor(R.color.statusBarColor));
        editor = getSharedPreferences("my_prefs", MODE_PRIVATE).edit();
        prefs = getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        // The saved language code, "en" when none is stored, becomes the default locale. This runs
        // before setContentView so the layout and the getString calls below use that language.
        String language = prefs.getString("langSelected", "en");
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.setLocale(locale);
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());

        setContentView(R.layout.activity_intro);
        // First run: ANDROID_ID is read once and saved, and later launches reuse the saved value.
        if (prefs.getString("deviceID", "").equals("")) {
            deviceID = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            editor.putString("deviceID", deviceID);
            editor.apply();
        } else {
            deviceID = prefs.getString("deviceID", "");
        }
        Log.d("print ", deviceID);

        // An empty string when no user id has been saved.
        userID = prefs.getString("userID", "");
        /**
         * Start requesting the location right away if location is enabled and permission is already granted
         */
        if (CommonMethods.isLocationEnabled(IntroActivity2.this) && checkLocationPermission()) {
            // Starting here means a location, and thus a driver request, can be under way before
            // the terms are shown or accepted.
            setLocationProvider();
        }

        if (prefs.getBoolean("isUserSignedIn", false)) {
            userName = prefs.getString("user_name", "");
        }


        mBtnTnC_Ok = findViewById(R.id.btn_tnc_ok);
        mTnCTextView = findViewById(R.id.t_n_c_txtvw);
        mTNC_linearLayout = findViewById(R.id.tnc_linearLayout);
        mBtnEnableGPS = findViewById(R.id.btn_enableGPS);
        mHiImageView = findViewById(R.id.btn_Hi);
        mSearching_linearLayout = findViewById(R.id.searching_linearLayout);
        mFoundTxtVw = findViewById(R.id.found_txtVw);
        mSearchingTxtVw = findViewById(R.id.searching_txtVw);
        mTitleString1 = findViewById(R.id.title1_txtVw);
        mTitleString2 = findViewById(R.id.title2_txtVw);
        mTnCTextView.setMovementMethod(new ScrollingMovementMethod());

        // With the terms accepted on an earlier launch, the terms panel is hidden at once and the
        // location checks run immediately; otherwise they wait for onTnCokClick.
        if (prefs.getBoolean("HasUserAcceptedTNC", false) ) {
            mTNC_linearLayout.setVisibility(View.INVISIBLE);
           checkAndShow_GPS_or_Hi();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // 100 is the request code onEnableGPSBtnClick2 uses for the location-settings
            // resolution dialog; only an OK result goes on.
            case (100):
                if (resultCode == Activity.RESULT_OK) {
                    if (CommonMethods.isLocationEnabled(IntroActivity2.this)) {
                      // Same three steps as the enabled branch of checkAndShow_GPS_or_Hi.
                      setLocationProvider();
                        mBtnEnableGPS.setVisibility(View.GONE);
                        showHi_btn();

                    }
                }
                break;
            // 111 comes from the system location settings screen opened by onEnableGPSBtnClick.
            // That screen returns no meaningful result code, so only whether location is now
            // enabled is checked.
            case (111):
                if (CommonMethods.isLocationEnabled(IntroActivity2.this)) {
                   setLocationProvider();
                    mBtnEnableGPS.setVisibility(View.GONE);
                    showHi_btn();

                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A grant goes on once the terms are accepted; before that, their OK goes on.
        if (requestCode == MY_PERMISSIONS_REQUEST_LOCATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && prefs.getBoolean("HasUserAcceptedTNC", false)) {
            // A denial ends here; onEnableGPSBtnClick and onEnableGPSBtnClick2 both call
            // checkLocationPermission, which asks again.
            checkAndShow_GPS_or_Hi();
        }
    }

    public void onTnCokClick(View view) {
        // The flag is saved before the fade, so onRequestPermissionsResult, which checks it,
        // already sees the terms as accepted.
        editor.putBoolean("HasUserAcceptedTNC", true);
        editor.apply();
        mTNC_linearLayout.animate().alpha(0).setDuration(500).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Runs only after the 500 ms fade, so the location prompts appear once the terms
                // panel is gone.
                checkAndShow_GPS_or_Hi();

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        }).start();
    }

    public void checkAndShow_GPS_or_Hi() {
        // checkLocationPermission requests the permission as a side effect when it is missing.
        // Reaching the else branch without it therefore triggers the prompt, and the grant comes
        // back through onRequestPermissionsResult.
        if (CommonMethods.isLocationEnabled(IntroActivity2.this) && checkLocationPermission()) {

            // GPS is enabled and we have location permission, so display the Hi image
            if (checkLocationPermission()) {
                mBtnEnableGPS.setVisibility(View.GONE);
                // Avoids a second provider when onCreate has already started one.
                if (locationProvider == null) {
                    setLocationProvider();
                }
                showHi_btn();
            }
        } else {
            // Fades the button in; the later permission result or settings dialog decides what
            // follows.
            showEnableGPS_btn();

            if (checkLocationPermission()) {
                // With permission granted but location off, the Play services settings dialog is
                // tried at once instead of waiting for a tap.
                onEnableGPSBtnClick2(mBtnEnableGPS);
            }

        }

    }

    /**
     * Looks only at the GPS provider; the flow above uses CommonMethods.isLocationEnabled instead.
     */
    public boolean isGPSEnabled() {
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public void showEnableGPS_btn() {
        mBtnEnableGPS.animate().alpha(1).setDuration(500).start();
    }

    public void showHi_btn() {
        // The titles fade out while the Hi image fades in, all over 1000 ms.
        mTitleString2.animate().alpha(0).setDuration(1000).start();
        mTitleString1.animate().alpha(0).setDuration(1000).start();
        mHiImageView.animate().alpha(1).setDuration(1000).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // ViewPropertyAnimator keeps one listener per view across animate() calls, so the
                // listener is cleared before the fade-out below. Otherwise that fade's end would
                // run this block again.
                mHiImageView.animate().setListener(null);
                mTitleString2.setTextColor(Color.parseColor("#fce408"));
                mTitleString2.setText(userName);
                // Timing after the Hi image appears: the image fades out from 1000 to 1500 ms,
                // then the titles and the searching layout fade in from 1500 to 2500 ms.
                mTitleString2.animate().alpha(1).setStartDelay(1500).setDuration(1000).start();
                mTitleString1.setText(getResources().getString(R.string.welcome));

                mTitleString1.animate().alpha(1).setStartDelay(1500).setDuration(1000).start();
                mHiImageView.animate().alpha(0).setStartDelay(1000).setDuration(500).start();
                mSearching_linearLayout.animate().alpha(1).setStartDelay(1500).setDuration(1000).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // One side of the handshake: if the driver response already came,
                        // navigation starts here. Otherwise the response callback starts it,
                        // because this layout is now fully visible.
                        if (isNearestDriverFound) {
                            setDriverDetailsString(nearestDriver);
                            mFoundTxtVw.setAlpha(1);
                            goToHomeScreen(nearestDriver.getDriverId(), nearestDriver.getDriverName(), nearestDriver.getProductType(), nearestDriver.getDistance(), nearestDriver.getBoxId());
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                }).start();

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        }).start();
    }

    public void callNearestDriverApi() {
        RetroApiInterface apiInterface = RetroApiClient.getClient().create(RetroApiInterface.class);

        Log.d("locationlat and lon ", currentLat + " " + currentLon);
        // Sends the current coordinates, the stored device id and a fixed 0.
        apiInterface.getNearestDriver(currentLat, currentLon, deviceID, 0).enqueue(new Callback<Common>() {
            @Override
            public void onResponse(@NonNull Call<Common> call, @NonNull Response<Common> response) {
                Common common = response.body();

                // Status 200 means a driver was found; the first list entry is taken as
                // nearestDriver.
                if (common != null && common.getStatus() != null && common.getStatus() == 200) {
                    nearestDriver = common.getDriversList().get(0);
                    isNearestDriverFound = true;
                    // Alpha 1 means the searching layout's fade-in is done, so its end listener
                    // has already run and found no driver, and this callback must navigate.
                    if (mSearching_linearLayout.getAlpha() == 1) {
                        setDriverDetailsString(nearestDriver);
                        mFoundTxtVw.setAlpha(1);
                        goToHomeScreen(nearestDriver.getDriverId(), nearestDriver.getDriverName(), nearestDriver.getProductType(), nearestDriver.getDistance(), nearestDriver.getBoxId());
                    }
                } else if (common != null && common.getStatus() != null && common.getStatus() == 401) {
                    // A 401 logs the user out through the application object and shows nothing
                    // here.
                    UCApplication MyApp = (UCApplication) getApplication();
                    MyApp.logout();
                } else {
                    // Any other status shows the server's message, or the generic message when the
                    // body is null, as Retrofit leaves it for a non-2xx response.
                    CommonMethods.showPopUpWithOk(common != null ? common.getMessage() : getResources().getString(R.string.something_wrong_message), IntroActivity2.this);

                }
            }

            @Override
            public void onFailure(Call<Common> call, Throwable t) {
                // Network or parsing failures end here with no retry; the next location update
                // makes the next call.
                CommonMethods.showPopUpWithOk(getResources().getString(R.string.something_wrong_message), IntroActivity2.this);
            }
        });
    }

    /**
     * Opens the system location settings screen with request code 111; while permission is
     * missing, only the permission prompt happens.
     */
    public void onEnableGPSBtnClick(View view) {
        if (checkLocationPermission()) {
            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 111);
        }

    }

    public void onEnableGPSBtnClick2(View view) {
        if (!checkLocationPermission()) {
            return;
        }
        // A high-accuracy request, so the settings check asks for the location mode that high
        // accuracy needs.
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        SettingsClient client = LocationServices.getSettingsClient(this);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {
                try {
                    LocationSettingsResponse response = task.getResult(ApiException.class);
                    // All location settings are satisfied. The client can initialize location
                    // requests here.
                } catch (ApiException exception) {
                    // Status codes other than RESOLUTION_REQUIRED, such as
                    // SETTINGS_CHANGE_UNAVAILABLE, fall through with nothing shown.
                    switch (exception.getStatusCode()) {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            // Location settings are not satisfied. But could be fixed by showing the
                            // user a dialog.
                            try {
                                // Cast to a resolvable exception.
                                ResolvableApiException resolvable = (ResolvableApiException) exception;
                                // Show the dialog by calling startResolutionForResult(),
                                // and check the result in onActivityResult().
                                resolvable.startResolutionForResult(IntroActivity2.this, 100);
                            } catch (IntentSender.SendIntentException | ClassCastException e) {
                                // Ignored.
                            }
                            break;
                    }
                }
            }
        });
    }

    /**
     * Returns true only when fine location is already granted. When it is not, it also starts an
     * asynchronous request, either directly or through an explanation dialog whose OK asks, and
     * returns false at once. The answer arrives later in onRequestPermissionsResult, so any caller
     * that tests this may prompt the user.
     */
    public boolean checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.title_location_permission)
                        .setMessage(R.string.text_location_permission)
                        .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //Prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions(IntroActivity2.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        MY_PERMISSIONS_REQUEST_LOCATION);
                            }
                        })
                        .create()
                        .show();


            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            }
            return false;
        } else {
            return true;
        }
    }


    public void setDriverDetailsString(Driver driver) {
        // Builds three coloured lines: product type in yellow, "name | id" in white, and distance
        // plus the km_away string in yellow.
        SpannableStringBuilder driverDetailString = new SpannableStringBuilder();
        String s = driver.getProductType() + "\n";
        SpannableString spannableString = new SpannableString(s);
        ForegroundColorSpan foregroundColorSpan1 = new ForegroundColorSpan(Color.parseColor("#fce408"));
        // Each span covers exactly its own piece before it is appended, so the colours stay
        // separate.
        spannableString.setSpan(foregroundColorSpan1, 0, s.length(), 0);
        driverDetailString.append(spannableString);

        s = driver.getDriverName() + " | " + driver.getDriverId() + "\n";
        spannableString = new SpannableString(s);
        ForegroundColorSpan foregroundColorSpan2 = new ForegroundColorSpan(Color.WHITE);
        spannableString.setSpan(foregroundColorSpan2, 0, s.length(), 0);
        driverDetailString.append(spannableString);


        // A double concatenates in Java's default form, so a distance of 2 prints as "2.0".
        s = driver.getDistance() + " " + getResources().getString(R.string.km_away);

        spannableString = new SpannableString(s);
        ForegroundColorSpan foregroundColorSpan3 = new ForegroundColorSpan(Color.parseColor("#fce408"));
        spannableString.setSpan(foregroundColorSpan3, 0, s.length(), 0);
        driverDetailString.append(spannableString);
        mSearchingTxtVw.setText(driverDetailString, TextView.BufferType.SPANNABLE);
    }

    /**
     * dID to dBoxID come from the caller, but the _h product type and the box unique id are read
     * from the nearestDriver field when the delayed task runs, so that field must be set by then.
     */
    public void goToHomeScreen(String dID, String dName, String dProductType, double dDistance, String dBoxID) {


        // Posted 2500 ms later on the main looper, because the Handler is created on the main
        // thread here.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(IntroActivity2.this, ProductListActivity.class);
                intent.putExtra("dID", dID);
                intent.putExtra("dName", dName);
                intent.putExtra("dProductType", dProductType);
                intent.putExtra("dDistance", dDistance);
                intent.putExtra("dBoxID", dBoxID);
                intent.putExtra("dProductTypeH", nearestDriver.getProductTypeH());
                intent.putExtra("dBoxUniqueID", nearestDriver.getBoxUniqueId());
                startActivity(intent);
                // finish removes this screen, so Back from the product list does not return to the
                // intro.
                finish();
            }
        }, 2500);


    }

    /**
     * A separate location source using LocationManager directly: GPS updates every 1000 ms with no
     * minimum distance, stopped after the first non-null fix so only one driver request is made.
     */
    public void setLocationManager() {

// Define a listener that responds to location updates
        mLocationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                Log.d("locationlat and lon ", "location changed");
                if (location != null) {
                    currentLat = location.getLatitude();
                    currentLon = location.getLongitude();
                  callNearestDriverApi();
                    // mLocationManager is assigned below, before updates are requested, so it is
                    // set by the time this runs.
                    mLocationManager.removeUpdates(mLocationListener);
                    Log.d("locationlat and lon ", currentLat + " " + currentLon + " not null");
                }
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onProviderDisabled(String provider) {
            }
        };
        // Acquire a reference to the system Location Manager
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Register the listener with the Location Manager to receive location updates
        if (checkLocationPermission()) {
            // The permission check must come first, since requestLocationUpdates throws
            // SecurityException without the permission.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mLocationListener);
        }
    }

    /**
     * Creates a provider whose only active callback stores each new position and calls the driver
     * endpoint; the other callbacks are empty.
     */
    public void setLocationProvider() {
        locationCallback = new LocationProvider.LocationCallback() {
            @Override
            public void locationServicesNotEnabled() {

            }

            @Override
            public void updateLocationInBackground(float latitude, float longitude) {

            }

            @Override
            public void networkListenerInitialised() {

            }

            @Override
            public void locationRequestStopped() {

            }

            @Override
            public void onNewLocationAvailable(float latitude, float longitude) {
                // The float coordinates widen to the double fields.
                currentLat = latitude;
                currentLon = longitude;
                callNearestDriverApi();
            }
        };
        locationProvider = new LocationProvider.Builder()
                .setContext(this)
                .setListener(locationCallback)
                .create();
        // Starts the request; every onNewLocationAvailable after this sends one more driver
        // request.
        locationProvider.requestLocation();
    }
}
