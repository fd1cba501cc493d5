/*
 * Shows the products of the currently chosen driver box and hosts the side drawer menu, language
 * picker, basket badge and login/logout control. onCreate applies the stored locale, builds views
 * and picks a driver from intent extras or from the static driver fields on CommonMethods.
 * onResume then reloads products, basket count and online status from those fields, opens a
 * socket.io connection whose events patch product quantities or replace the driver, and registers
 * a local broadcast receiver that reloads on request. Retrofit calls return asynchronously and
 * update the shared progress dialog pd, the product list and the badge, while an unauthorized
 * (401) status hands over to the application's logout. ProductListAdapter and the drivers dropdown
 * call back in through the implemented interfaces for dialogs, navigation, basket refreshes,
 * socket emits and fly animations.
 */
package com.quanevo.app.activities;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.iwgang.countdownview.CountdownView;

import com.bumptech.glide.Glide;
import com.facebook.login.LoginManager;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quanevo.app.CustomViews.ExpandableHeightGridView;
import com.quanevo.app.Interfaces.DriversDropDownInterface;
import com.quanevo.app.Interfaces.MethodCallerInterface;
import com.quanevo.app.Interfaces.UpdateProductListener;
import com.quanevo.app.Models.Common;
import com.quanevo.app.Models.Driver;
import com.quanevo.app.Models.DriverBoxResponse;
import com.quanevo.app.Models.DriverBoxesData;
import com.quanevo.app.Models.ProductItem;
import com.quanevo.app.R;
import com.quanevo.app.Utils.BroadCastConstant;
import com.quanevo.app.Utils.CircleAnimationUtil;
import com.quanevo.app.Utils.CommonMethods;
import com.quanevo.app.adapters.DriversDropDownAdapter;
import com.quanevo.app.adapters.ProductListAdapter;
import com.quanevo.app.api.RetroApiClient;
import com.quanevo.app.api.RetroApiInterface;
import com.quanevo.app.customInterface.OnTimerStart;
import com.quanevo.app.prefernce.AppPreference;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import locationprovider.davidserrano.com.LocationProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements five callback interfaces so that ProductListAdapter and DriversDropDownAdapter, which
 * receive this activity as their listener, can drive progress dialogs, navigation, refreshes,
 * socket emits and animations here.
 */
public class ProductListActivity extends AppCompatActivity implements MethodCallerInterface, DriversDropDownInterface, OnTimerStart, UpdateProductListener, ProductListAdapter.StartFlyAnimation {

    /**
     * The "my_prefs" store holds the keys langSelected, deviceID, userID, user_name and
     * isUserSignedIn that this activity reads on create and resume.
     */
    SharedPreferences prefs;

    // Flow related booleans
    public boolean dataNeedsRefreshed = false;
    /**
     * Set by onBasketClick; onResume consumes it by updating the login label and basket count,
     * then resets it to false.
     */
    public boolean basketCountNeedsRefreshed = false;
    /**
     * Guards the location callback so the "online" status is sent with real coordinates once, on
     * the first fix only.
     */
    public boolean userStatusUpdated = false;
    /**
     * Set before the drivers screen is opened; onResume then copies the driver held on
     * CommonMethods into currentDriverID and the header, then clears the flag.
     */
    public boolean isBackFromDriversScreen = false;
    /**
     * Set before the sign-in screen is opened so onResume refreshes the login label and the basket
     * count for the user who may now be signed in.
     */
    public boolean isBackFromLoginScreen = false;
    /**
     * Set when the settings menu item is tapped; onResume compares lastLanguageSelected with the
     * stored language and recreates the activity if they differ.
     */
    public boolean isBackFromSettingsScreen = false;

    /**
     * Two entries: position 0 is stored as "en" and position 1 as "iw" in onItemSelected.
     */
    private Spinner spinnerLanguage;
    private ImageView ivDropdown;


    // UI related member variables
    TextView mNoOnBasketTV;
    /**
     * Rebuilt by showData on every successful product fetch; socket updates and onResume reach the
     * current instance through this field.
     */
    ProductListAdapter mProductListAdapter;
    RecyclerView mProductListRV;
    ImageView mBulletListStrip10;
    ExpandableHeightGridView menuList;
    LinearLayout mHelpLL;
    LinearLayout mMenuLL;
    ImageButton mCloseMenuBtn;
    ImageButton mBackFromHelpBtn;
    ImageView mProfilePicIV;
    TextView mDrvrPrdctTypeTV;
    LinearLayout mCountDownLL;
    LinearLayout llShowBoxes;
    CountdownView mCountDownView;
    TextView mLogInOutTV;
    /**
     * Holds one progress dialog; each showProgressDialog call replaces the reference, and the
     * Retrofit callbacks dismiss whichever dialog it points to when they return.
     */
    ProgressDialog pd;
    /**
     * Created in showDriversDropDownPopUp and dismissed in fetchAnotherDriverProducts when a
     * driver row is picked.
     */
    Dialog driversDropDownDialog;


    // Location related variables
    double currentLat = 0;
    double currentLon = 0;

    // Values to be passed to next calls
    public String userID;
    /**
     * The ANDROID_ID, cached in prefs on first launch; sent as the session identifier with
     * product, basket, cart and logout requests so guests have a basket too.
     */
    public String deviceID;
    /**
     * Language code read at creation; used to choose the header label in setDriverInfo and
     * compared in onResume to detect a change made in settings.
     */
    public String lastLanguageSelected;

    // menu lists
    private String[] menuListArray;
    /**
     * Order must match onHelpItemClick, where position 4 and above all open the same screen.
     */
    private String[] helpListArray;


    DrawerLayout drawer;
    private LocationProvider.LocationCallback locationCallback;
    private LocationProvider locationProvider;
    SharedPreferences.Editor editor;

    private TextView tvUserName;

    private GoogleSignInClient mGoogleSignInClient;

    private ConstraintLayout flCart, clNoDrivers, clOverlay, clCartExpiry;
    private TextView tvGotIt, tvNoDriverFound, timer;
    private ShimmerFrameLayout shimmerCheckout;
    private long FIRST_CLICK;
    /**
     * 1 means the next back press only warns; 2 means a warning was shown and the exit window is
     * open.
     */
    private int EXIT_CLICK = 1;
    /**
     * Row highlighted in the language dropdown; also the position last chosen.
     */
    private int mSelectedIndex = 0;
    /**
     * Lets the first onItemSelected call after the listener is attached pass without restarting,
     * so restoring the saved language in onCreate does not loop.
     */
    private boolean isFirstTime = true;

    /**
     * True from the exit timer's first tick until it finishes; a back press while it is true
     * closes the activity.
     */
    private boolean isAppExitTimerRunning = false;
    /**
     * Same window for logout: a second tap on the logout label while true performs the logout.
     */
    private boolean isAppLogoutTimerRunning = false;

    private CountDownTimer appExitTimer;
    private CountDownTimer mCountDownTimer;
    private CountDownTimer appLogoutTimer;

    /**
     * Recreated by configureSocket on each resume and disconnected in onPause.
     */
    private Socket mSocket;
    private AppPreference appPreference;


    /**
     * Driver and box picked for display, filled from intent extras, from CommonMethods, or from
     * the drivers screen result.
     */
    String dID = "", dName = "", dProductType = "", dProductTypeH = "", dBoxID = "", dBoxUniqueID = "";
    double dDistance = 0;
    /**
     * Copy of the last fetched products, also handed to the adapter; socket quantity updates
     * change its entries in place.
     */
    List<ProductItem> productsList;
    /**
     * Socket product updates for any other driver are ignored by comparing against this ID.
     */
    public String currentDriverID;
    BroadcastReceiver mReceiver;
    /**
     * Chooses between English and alternate box labels in showDropDown.
     */
    String languageToLoad;


    /**
     * The locale has to be applied before setContentView and fillInMenuArray so layouts and menu
     * strings resolve in the chosen language.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set Status bar background color
        getWindow().setStatusBarColor(getResources().getColor(R.color.statusBarColor));

        // get the device details and make one and store it in preference for future use
        prefs = getSharedPreferences("my_prefs", MODE_PRIVATE);
        editor = getSharedPreferences("my_prefs", MODE_PRIVATE).edit();

        languageToLoad = prefs.getString("langSelected", "en");
        lastLanguageSelected = languageToLoad;
        // Locale.setDefault plus updateConfiguration on the base context's resources make later
        // getString calls use the stored language, defaulting to "en" when none was saved.
        Locale locale = new Locale(languageToLoad);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.setLocale(locale);
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        // Set UI layout
        setContentView(R.layout.activity_product_list);

        shimmerCheckout = findViewById(R.id.shimmer_checkout);


        //Google configuration
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // Kept so googleLogout can sign the cached Google account out after a server logout.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);


        // Fill menu and help arrays
        fillInMenuArray();
        fillInHelpArray();


        // Get device ID
        if (prefs.getString("deviceID", "").equals("")) {
            deviceID = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
            editor.putString("deviceID", deviceID);
            editor.apply();
        } else {
            deviceID = prefs.getString("deviceID", "");
        }
        Log.d("print ", deviceID);



        // Get user ID if the user has already logged in
        userID = prefs.getString("userID", "");

        //Setup the location provider
        setLocationProvider();

        appPreference = AppPreference.Companion.getInstance(ProductListActivity.this);


        // UI Views initialialization
        tvUserName = findViewById(R.id.tv_user_name);
        flCart = findViewById(R.id.fl_cart_item);
        clNoDrivers = findViewById(R.id.cl_no_drivers);
        timer = findViewById(R.id.timer);
        clCartExpiry = findViewById(R.id.cl_cart_expiry);
        mProductListRV = findViewById(R.id.product_list_rv);
        mMenuLL = findViewById(R.id.menu_ll);
        mHelpLL = findViewById(R.id.help_ll);
        mBulletListStrip10 = findViewById(R.id.bullet_list_strip_10);
        mBackFromHelpBtn = findViewById(R.id.btn_back_from_help);
        mCloseMenuBtn = findViewById(R.id.btn_close_menu);
        mProfilePicIV = findViewById(R.id.profile_pic_iv);
        mDrvrPrdctTypeTV = findViewById(R.id.drvr_prdct_type_tv);
        mNoOnBasketTV = findViewById(R.id.number_on_basket_tv);
        mLogInOutTV = findViewById(R.id.log_in_out_tv);
        mCountDownLL = findViewById(R.id.countdown_ll);
        llShowBoxes = findViewById(R.id.llShowBoxes);
        mCountDownView = findViewById(R.id.count_down_view);
        drawer = findViewById(R.id.drawer_layout);
        // Makes the drawer start closed regardless of restored state.
        drawer.closeDrawer(GravityCompat.START);
        tvNoDriverFound = findViewById(R.id.tv_no_driver_found);


        // Drawer close listener
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                super.onDrawerClosed(drawerView);
                mHelpLL.setVisibility(View.INVISIBLE);
                mBackFromHelpBtn.setVisibility(View.INVISIBLE);
                mMenuLL.setVisibility(View.VISIBLE);
                mCloseMenuBtn.setVisibility(View.VISIBLE);
            }
        });

        // Returning true consumes the long press so no click or context menu follows it.
        llShowBoxes.setOnLongClickListener(view -> {

            return true;
        });

        String desiredLanguage = prefs.getString("langSelected", "en");
        Log.e("UC_USER", "SELECTED LANGUAGE " + desiredLanguage);

        // Index order must match the "en"/"iw" mapping in onItemSelected and the mSelectedIndex
        // choice below.
        String[] languages = {"English", "עִברִית"};

        //getting the reference of spinner from the layout
        spinnerLanguage = findViewById(R.id.spinner_language);
//getting the array adapter
        ArrayAdapter adapter = new ArrayAdapter<String>(this, R.layout.item_language, languages) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setTextColor(getResources().getColor(R.color.grey_color_3));
                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Uses the closed-view layout for dropdown rows too, then restyles it per row.
                TextView view = (TextView) super.getView(position, convertView, parent);
                if (position == mSelectedIndex) {
                    view.setTextColor(getResources().getColor(R.color.theme_yellow));
                    view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_yellow, 0);
                } else {
                    view.setTextColor(getResources().getColor(R.color.grey_color_3));
                    view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                return view;
            }


        };

        spinnerLanguage.setAdapter(adapter);
        // Any stored value other than "en" selects position 1.
        if (desiredLanguage.equalsIgnoreCase("en")) {
            mSelectedIndex = 0;
        } else {
            mSelectedIndex = 1;
        }
        spinnerLanguage.setSelection(mSelectedIndex);

        // Stores the chosen code with commit, which writes synchronously and reports success, so
        // the value is on disk before the activity restarts and onCreate reads it again.
        spinnerLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                mSelectedIndex = position;
                if (mSelectedIndex == 0) {
                    if (editor.putString("langSelected", "en").commit()) {
                        Log.e("UC_USER", "Language saved");
                    } else {
                        Log.e("UC_USER", "Language is not saved");
                    }
                } else {
                    if (editor.putString("langSelected", "iw").commit()) {
                        Log.e("UC_USER", "Language saved");
                    } else {
                        Log.e("UC_USER", "Language is not saved");
                    }
                }
                // Skips the restart on the first callback; afterwards the drawer is closed and the
                // activity is finished and restarted with the same intent to rebuild all strings
                // in the new locale.
                if (isFirstTime) {
                    isFirstTime = false;

                } else {
                    drawer.closeDrawer(Gravity.START, false);
                    finish();
                    startActivity(getIntent());
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ivDropdown = findViewById(R.id.iv_dropdown);
        // The dropdown arrow opens the same spinner menu as tapping the spinner.
        ivDropdown.setOnClickListener(view -> {
            spinnerLanguage.showContextMenu();
        });

        // Dismissed by the callbacks of fetchProducts, fetchBoxList or getNearestDriver, or hidden
        // below when no driver is known.
        pd = CommonMethods.showProgressDialog(ProductListActivity.this, getResources().getString(R.string.fetching_products));

        // Set the adapter

        ArrayAdapter menuListAdapter = new ArrayAdapter<String>(this, R.layout.list_item_center, menuListArray);
        menuList = findViewById(R.id.menu_list);
        menuList.setExpanded(true);
        menuList.setAdapter(menuListAdapter);
        // Drawer item taps are routed by position, so the adapter order above defines the
        // behaviour.
        menuList.setOnItemClickListener((parent, component, pos, id) -> {
            onMenuItemClick(pos);
        });


        // Set the help
        ArrayAdapter helpListAdapter = new ArrayAdapter<String>(this, R.layout.list_item_center, helpListArray);
        GridView helpList = findViewById(R.id.help_list);
        helpList.setAdapter(helpListAdapter);
        helpList.setOnItemClickListener((parent, component, pos, id) -> {
            onHelpItemClick(pos);
        });


        // fetch device token
        getFirebaseDeviceToken();


        // Get products and show
        if (getIntent() != null) {
            if (getIntent().hasExtra("dID")) {

                currentDriverID = dID = getIntent().getExtras().getString("dID");
                dName = getIntent().getExtras().getString("dName");
                dProductType = getIntent().getExtras().getString("dProductType");
                dProductTypeH = getIntent().getExtras().getString("dProductTypeH");

                dDistance = getIntent().getExtras().getDouble("dDistance");
                dBoxID = getIntent().getExtras().getString("dBoxID");
                dBoxUniqueID = getIntent().getExtras().getString("dBoxUniqueID");


                // Save Driver info in common methods so that this can be used later
                CommonMethods.currentDriverID = currentDriverID;
                CommonMethods.currentDriverDistance = dDistance;
                CommonMethods.currentDriverBoxId = dBoxID;
                CommonMethods.currentDriverBoxUniqueId = dBoxUniqueID;
                CommonMethods.currentDriverName = dName;
                CommonMethods.currentDriverProductType = dProductType;
                CommonMethods.currentDriverProductTypeH = dProductTypeH;
                // Taken once: a restart with this Intent keeps the driver picked since
                getIntent().removeExtra("dID");


            } else {
                // Restores the driver from the static fields, e.g. after the language restart,
                // whose intent no longer carries "dID".
                if (CommonMethods.currentDriverID != null && !CommonMethods.currentDriverID.equalsIgnoreCase("")) {
                    currentDriverID = dID = CommonMethods.currentDriverID;
                    dName = CommonMethods.currentDriverName;
                    dProductType = CommonMethods.currentDriverProductType;
                    dProductTypeH = CommonMethods.currentDriverProductTypeH;
                    dDistance = CommonMethods.currentDriverDistance;
                    dBoxID = CommonMethods.currentDriverBoxId;
                    dBoxUniqueID = CommonMethods.currentDriverBoxUniqueId;
                    clNoDrivers.setVisibility(View.GONE);
                } else {
                    // No fetch will follow, because onResume skips the product request when the
                    // static driver ID is empty, so the loading dialog is hidden here.
                    pd.hide();
                    clNoDrivers.setVisibility(View.VISIBLE);
                    mProductListRV.setVisibility(View.GONE);

                    // The badge and login label are still set so a guest without a driver sees the
                    // basket count.
                    setLogInOutTvText();
                    callGetBasketCountApi();
                }

            }
        } else {
            clNoDrivers.setVisibility(View.VISIBLE);
            mProductListRV.setVisibility(View.GONE);
        }

    }


    /**
     * Builds a popup listing boxesList, filled by fetchBoxList, with English or alternate labels;
     * an empty list gives an empty menu.
     */
    private void showDropDown(View v) {
        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.PopupMenu);
        PopupMenu popupMenu = new PopupMenu(ctw, v);
        for (DriverBoxesData box : boxesList) {
            if (languageToLoad.equalsIgnoreCase("en")){
                popupMenu.getMenu().add(box.productType);
            } else {
                popupMenu.getMenu().add(box.productTypeH);
            }

        }

        popupMenu.setOnMenuItemClickListener(item -> {
            // Choosing the label already shown in the header does nothing; otherwise the header
            // text changes and the matching box is loaded.
            if (!mDrvrPrdctTypeTV.getText().toString().equalsIgnoreCase(item.getTitle().toString())){
                mDrvrPrdctTypeTV.setText(item.getTitle());

                for (DriverBoxesData box : boxesList) {
                    if (languageToLoad.equalsIgnoreCase("en")){
                        // Labels are matched case-insensitively, and the break means the first box
                        // with that label wins when several share it.
                        if (box.productType.equalsIgnoreCase(item.getTitle().toString())){
                            CommonMethods.currentDriverBoxId = box.boxId;
                            CommonMethods.currentDriverProductType = box.productType;
                            fetchProducts(currentDriverID, box.boxId);
                            break;
                        }
                    } else {
                        if (box.productTypeH.equalsIgnoreCase(item.getTitle().toString())){
                            CommonMethods.currentDriverBoxId = box.boxId;
                            CommonMethods.currentDriverProductType = box.productTypeH;
                            fetchProducts(currentDriverID, box.boxId);
                            break;
                        }
                    }

                }
            }

            return true;
        });
        popupMenu.show();
    }

    /**
     * Builds an HTML greeting whose name part is wrapped in a colour tag and parsed with
     * Html.fromHtml; a missing or empty user_name shows "Guest".
     */
    public void setLeftMenuHeaderText() {
        String headerText = "Hey ";
        if (languageToLoad.equalsIgnoreCase("en")) {
            headerText = "Hey ";
        } else {
            headerText = "היי ";
        }
        // The null check covers a key never written; the empty check covers the value cleared by
        // callLogoutApi.
        if (prefs.getString("user_name", null) == null || prefs.getString("user_name", "").equalsIgnoreCase("")) {
            headerText = headerText + "<font color=#FFB500>" + "Guest" + "</font>!";
        } else {
            String user_name = prefs.getString("user_name", "");
            headerText = headerText + "<font color=#FFB500>" + user_name + "</font>!";
        }
        tvUserName.setText(Html.fromHtml(headerText));
    }

    /**
     * Builds a send link with a URL-encoded text, pins the intent to the messaging app's package,
     * and starts it only if some activity resolves it, so an absent app does nothing instead of
     * crashing.
     */
    public void onWhatsappBtnClick(View view) {
        try {

            String contentToSend = "Hello";
            String toPhone = "+972500000000";
            String url = "https://api.whatsapp.com/send?phone=" + toPhone + "&text=" + URLEncoder.encode(contentToSend, "UTF-8");
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.setPackage("com.whatsapp");
            i.setData(Uri.parse(url));
            if (i.resolveActivity(getPackageManager()) != null) {
                startActivity(i);
            }
        } catch (Exception e) {
            // Reached if encoding or starting the activity throws; the message is shown as a
            // toast.
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }


    /**
     * Creates a socket.io client, attaches the four event handlers and connects; it runs on every
     * resume because onPause disconnects.
     */
    public void configureSocket() {
        try {
            String address = "http://203.0.113.10:8000";

            mSocket = IO.socket(address);
            Log.e("UC User", mSocket.id());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("UC User", e.getMessage());
        }

        // Event names are matched to the server's emits; socket.io delivers them off the main
        // thread, so each handler below posts its work with runOnUiThread.
        mSocket.on(Socket.EVENT_CONNECT, onConnect);

        mSocket.on("updateQuantity", onProductUpdate);

        mSocket.on("driverPosition", onLocationUpdate);

        mSocket.on("driverInactive", onDriverStatusChanged);

        // Connect the socket
        mSocket.connect();

    }

    /**
     * Reads a JSON payload; when visibility_on_app is 0 the first entry of box_drivers has its
     * products removed from this device's cart, and in both cases a new nearest driver is
     * requested.
     */
    private Emitter.Listener onDriverStatusChanged = os -> runOnUiThread(() -> {
        Log.i("FIREBASE_NOTIFICATION", "Emitter.Listener");
        try {

            JSONObject jsonObject = new JSONObject(os[0].toString());
            // getInt throws when visibility_on_app is absent, which jumps to the catch and skips
            // the rest of the handler.
            Log.e("UC_USER", "Current Driver ID :" + CommonMethods.currentDriverID + " Driver Visisbility :" + jsonObject.getInt("visibility_on_app"));

            if (jsonObject.has("box_drivers")) {
                JSONArray boxDriversArray = jsonObject.getJSONArray("box_drivers");
                // Only the first element of box_drivers is used; an empty array throws into the
                // catch.
                JSONObject boxDrivers = boxDriversArray.getJSONObject(0);
                String driverID = boxDrivers.get("driver_id").toString();
                if (jsonObject.has("visibility_on_app") && jsonObject.getInt("visibility_on_app") == 0) {
                    deleteDriverProductFromCart(boxDrivers.get("driver_id").toString());
                }

                // Replaces the shown driver with the first one the server returns, which also
                // refetches products.
                getNearestDriver();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    });

    // Log driver location updates received from the socket
    private Emitter.Listener onLocationUpdate = args -> runOnUiThread(new Runnable() {
        @Override
        public void run() {

            Log.e("UC User", "Recieved location data :" + args[0].toString());

        }
    });

    // Respond to socket change of product update
    private Emitter.Listener onProductUpdate = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            runOnUiThread(() -> {


                Gson gson = new Gson();
                ProductItem item = gson.fromJson(args[0].toString(), new TypeToken<ProductItem>() {
                }.getType());
                Log.e("UC User", "Recieved data :" + item.toString());

                // Check to see which product needs cart quantity updated
                int positionToUpdate = -1;
                // Skipped when no products are loaded yet or the update is for another driver.
                if (productsList != null && productsList.size() > 0 && item.getDriverId().equalsIgnoreCase(currentDriverID)) {
                    for (int i = 0; i < productsList.size(); i++) {
                        // Linear search by product ID: with IDs A, B, C and an update for B,
                        // position 1 is updated; an unknown ID leaves -1 and nothing changes.
                        if (productsList.get(i).getProductID().equalsIgnoreCase(item.getProductID())) {
                            positionToUpdate = i;
                            break;
                        }
                    }


                    if (positionToUpdate != -1) {
                        productsList.get(positionToUpdate).setQuantity(item.getQuantity());
                        // Redraws one row; showData disabled item animations so this does not
                        // flash.
                        mProductListAdapter.notifyItemChanged(positionToUpdate);
                    }
                }
            });
        }
    };


    // Respond to successfully socket connection
    private Emitter.Listener onConnect = os -> runOnUiThread(new Runnable() {
        @Override
        public void run() {

            Log.e("UC User", "Socket is connected");

        }
    });

    /**
     * Asks the server for drivers around the coordinates stored on CommonMethods (0,0 before the
     * first fix) and takes the first entry of the returned list as the new current driver.
     */
    private void getNearestDriver() {
        RetroApiInterface retroApiInterface = RetroApiClient.getClient().create(RetroApiInterface.class);

        Log.e("UC", "Current Lat : " + CommonMethods.currentLat + " Current Lon : " + CommonMethods.currentLon);

        Call<Common> nearestDriverCall = retroApiInterface.getNearestDriver(CommonMethods.currentLat, CommonMethods.currentLon, deviceID, 1);

        nearestDriverCall.enqueue(new Callback<Common>() {
            @Override
            public void onResponse(Call<Common> call, Response<Common> response) {

                // Dismissed on every response before any branch so no outcome leaves the dialog
                // up.
                pd.dismiss();
                Common responseFromServer = response.body();

                if (responseFromServer != null) {
                    if (responseFromServer.getStatus() == 200) {

                        if (responseFromServer.getDriversList() != null && responseFromServer.getDriversList().size() > 0) {
                            // Uses list position 0; any ordering comes from the server.
                            Driver driver = responseFromServer.getDriversList().get(0);

                            currentDriverID = driver.getDriverId();
                            String driverName = driver.getDriverName();
                            String productType = driver.getProductType();
                            String productTypeH = driver.getProductTypeH();
                            double distance = driver.getDistance();
                            String boxId = driver.getBoxId();
                            String boxUniqueID = driver.getBoxUniqueId();

                            // Show driver information on the screen
                            setDriverInfo(currentDriverID, driverName, productType, productTypeH, distance, boxId, boxUniqueID);

                            // Save Driver info in common methods so that this can be used later
                            CommonMethods.currentDriverID = currentDriverID;
                            CommonMethods.currentDriverName = driverName;
                            CommonMethods.currentDriverProductType = productType;
                            CommonMethods.currentDriverProductTypeH = productTypeH;
                            CommonMethods.currentDriverDistance = distance;
                            CommonMethods.currentDriverBoxId = boxId;
                            CommonMethods.currentDriverBoxUniqueId = boxUniqueID;

                            // Get products and show
                            fetchProducts(currentDriverID, boxId);

                        } else {
                            // Clearing the static ID makes onResume and the refresh receiver skip
                            // fetching until a driver is chosen.
                            CommonMethods.currentDriverID = "";
                            clNoDrivers.setVisibility(View.VISIBLE);
                            mProductListRV.setVisibility(View.GONE);
                            mDrvrPrdctTypeTV.setText("");
                        }

                    } else if (responseFromServer.getStatus() != null && responseFromServer.getStatus() == 401) {
                        // An unauthorized status hands control to the application's logout.
                        UCApplication ucApplication = (UCApplication) getApplication();
                        ucApplication.logout();
                    } else {
                        CommonMethods.showPopUpWithOk(responseFromServer.getMessage(), ProductListActivity.this);
                    }
                } else {
                    // A null body means the response was not successful or could not be parsed, so
                    // a generic message is shown.
                    CommonMethods.showPopUpWithOk(getResources().getString(R.string.something_wrong_message), ProductListActivity.this);
                }
            }

            @Override
            public void onFailure(Call<Common> call, Throwable t) {
                pd.dismiss();
                CommonMethods.showPopUpWithOk(getResources().getString(R.string.something_wrong_message), ProductListActivity.this);
            }
        });

    }


    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            return;
        }

        openExitAppDialog();
    }


    /**
     * Runs after onCreate and on every return: reloads user and driver state, honours the refresh
     * flags set before navigating away, then reopens the socket and receiver that onPause or an
     * earlier resume dropped.
     */
    @Override
    public void onResume() {
        super.onResume();
        // A return from another screen restarts the two-press exit sequence.
        EXIT_CLICK = 1;

        // Empty when no user is logged in
        userID = prefs.getString("userID", "");
        Log.d("print ", userID + " <-- userID");

        // Populate the product list app launch
        if (CommonMethods.currentDriverID != null && !CommonMethods.currentDriverID.equalsIgnoreCase("")) {
            setDriverInfo(CommonMethods.currentDriverID, CommonMethods.currentDriverName, CommonMethods.currentDriverProductType, CommonMethods.currentDriverProductTypeH, CommonMethods.currentDriverDistance, CommonMethods.currentDriverBoxId, CommonMethods.currentDriverBoxUniqueId);
            fetchProducts(CommonMethods.currentDriverID, CommonMethods.currentDriverBoxId);
            callGetBasketCountApi();
            setLogInOutTvText();
        }


        // Reports the user online with the current coordinates, which are 0,0 until the first
        // location fix.
        callUpdateUserStatusApi("online");


        // Shows the cached count immediately; callGetBasketCountApi replaces it when its response
        // arrives.
        changeNoOnBasket(CommonMethods.basketCount);

        // Keep the adapter's user ID in sync with the current user
        if (mProductListAdapter != null) {
            mProductListAdapter.userID = userID;
        }

        // onActivityResult runs before onResume, so a driver returned from the drivers screen is
        // already in the static fields read here.
        if (isBackFromDriversScreen) {
            dataNeedsRefreshed = CommonMethods.dataNeedsRefreshedAfterDriversScreen;
            currentDriverID = CommonMethods.currentDriverID;
            setDriverInfo(currentDriverID, CommonMethods.currentDriverName, CommonMethods.currentDriverProductType, CommonMethods.currentDriverProductTypeH, CommonMethods.currentDriverDistance, CommonMethods.currentDriverBoxId, CommonMethods.currentDriverBoxUniqueId);
            isBackFromDriversScreen = false;
        }
        if (CommonMethods.currentDriverID != null && !CommonMethods.currentDriverID.equalsIgnoreCase("")) {
            // When set, a loading dialog is shown and products are fetched; both the local flag
            // and the static one from the drivers screen are then cleared so the next resume does
            // not refetch.
            if (dataNeedsRefreshed) {
                pd = CommonMethods.showProgressDialog(ProductListActivity.this, getResources().getString(R.string.loading_data));

                currentDriverID = CommonMethods.currentDriverID;
                fetchProducts(currentDriverID, CommonMethods.currentDriverBoxId);


                dataNeedsRefreshed = false;
                CommonMethods.dataNeedsRefreshedAfterDriversScreen = false;
            }
        }
        if (basketCountNeedsRefreshed) {
            setLogInOutTvText();
            callGetBasketCountApi();
            basketCountNeedsRefreshed = false;
        }
        if (isBackFromLoginScreen) {
            setLogInOutTvText();
            callGetBasketCountApi();
            isBackFromLoginScreen = false;
        }
        if (isBackFromSettingsScreen) {
            isBackFromSettingsScreen = false;
            // Restarts only when the stored language differs from the one this instance was built
            // with.
            if (!lastLanguageSelected.equals(prefs.getString("langSelected", "en"))) {
                recreate();
            }
        }

        // A new socket is made on each resume because onPause disconnected the previous one.
        configureSocket();

        initReceiver();

        // Called last so the greeting reflects the userID and user_name read during this resume.
        setLeftMenuHeaderText();
    }

    /**
     * Registers a local receiver for the REFRESH_SCREEN action that reloads products and the
     * basket count for the driver on CommonMethods.
     */
    public void initReceiver() {
        // Drop the receiver registered by an earlier resume
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        }

        // Built fresh after the old one is unregistered, so only one receiver is ever registered
        // and a broadcast triggers one reload instead of one per past resume.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                fetchProducts(CommonMethods.currentDriverID, CommonMethods.currentDriverBoxId);
                callGetBasketCountApi();
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadCastConstant.Companion.getREFRESH_SCREEN());
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        // The offline status request is enqueued before teardown; its result is ignored.
        callUpdateUserStatusApi("offline");
        super.onDestroy();


        Log.d("onDestroy", "onDestroy called");

        // Removes the receiver left registered by the last resume.
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        }
    }

    public void onMenuBtnClick(View view) {
        drawer.openDrawer(GravityCompat.START);
    }

    public void onMenuClose(View view) {
        drawer.closeDrawer(GravityCompat.START, true);

    }

    /**
     * Positions follow menuListArray: 0 drivers list, 1 deals, 2 orders, 3 favorites, 4 help
     * panel, 5 settings; positions 1, 2, 3 and 5 require isUserSignedIn and otherwise only show a
     * toast.
     */
    public void onMenuItemClick(int pos) {

        Intent intentToNavigate;

        if (pos == 0) {
            // Both flags make onResume copy the newly chosen driver into the header and refetch
            // its products.
            dataNeedsRefreshed = true;
            isBackFromDriversScreen = true;
            intentToNavigate = new Intent(this, DriversListActivity.class);
            drawer.closeDrawer(GravityCompat.START, false);
            // Request code 101 is the one onActivityResult checks to read the chosen driver's
            // extras.
            startActivityForResult(intentToNavigate, 101);
        } else if (pos == 1) {
            if (!prefs.getBoolean("isUserSignedIn", false)) {
                Toast.makeText(this, getResources().getString(R.string.sign_in_first), Toast.LENGTH_SHORT).show();
            } else {
                drawer.closeDrawer(GravityCompat.START, false);
                startActivity(new Intent(this, DealsActivity.class));
            }
        } else if (pos == 2) {

            if (!prefs.getBoolean("isUserSignedIn", false)) {
                Toast.makeText(this, getResources().getString(R.string.sign_in_first), Toast.LENGTH_SHORT).show();
            } else {
                drawer.closeDrawer(GravityCompat.START, false);
                startActivity(new Intent(this, MyOrdersActivity.class));
            }
        } else if (pos == 3) {
            if (!prefs.getBoolean("isUserSignedIn", false)) {
                Toast.makeText(this, getResources().getString(R.string.sign_in_first), Toast.LENGTH_SHORT).show();
            } else {
                // Favorites can change product state, so the list is refetched on return.
                dataNeedsRefreshed = true;
                drawer.closeDrawer(GravityCompat.START, false);
                startActivity(new Intent(this, FavoritesActivity.class));
            }
        } else if (pos == 4) {
            // Swaps the drawer content to the help list without closing it; onBackFromHelp or
            // closing the drawer swaps it back.
            mMenuLL.setVisibility(View.INVISIBLE);
            mCloseMenuBtn.setVisibility(View.INVISIBLE);
            mHelpLL.setVisibility(View.VISIBLE);
            mBackFromHelpBtn.setVisibility(View.VISIBLE);
        } else if (pos == 5) {
            // Set before the sign-in check, so onResume performs the language comparison even
            // after a signed-out tap; with no change it does nothing.
            isBackFromSettingsScreen = true;
            if (!prefs.getBoolean("isUserSignedIn", false)) {
                Toast.makeText(this, getResources().getString(R.string.sign_in_first), Toast.LENGTH_SHORT).show();
            } else {
                drawer.closeDrawer(GravityCompat.START, false);
                startActivity(new Intent(this, SettingsActivity.class));
            }

        }


    }

    /**
     * Positions 0 to 3 map to the first four help entries; any other position opens
     * SecurityActivity, the screen for the last entry.
     */
    public void onHelpItemClick(int pos) {
        Intent intentToNavigate;

        if (pos == 0) {
            intentToNavigate = new Intent(this, AboutUsActivity.class);
        } else if (pos == 1) {
            intentToNavigate = new Intent(this, FaqActivity.class);
        } else if (pos == 2) {
            intentToNavigate = new Intent(this, PrivacyPolicyActivity.class);
        } else if (pos == 3) {
            intentToNavigate = new Intent(this, TermsOfUseActivity.class);
        } else {
            intentToNavigate = new Intent(this, SecurityActivity.class);
        }
        // The drawer closes without animation so it is already shut when the user returns.
        drawer.closeDrawer(GravityCompat.START, false);
        startActivity(intentToNavigate);
    }

    /**
     * Reverses the help swap made by menu position 4.
     */
    public void onBackFromHelp(View view) {
        mHelpLL.setVisibility(View.INVISIBLE);
        mBackFromHelpBtn.setVisibility(View.INVISIBLE);
        mMenuLL.setVisibility(View.VISIBLE);
        mCloseMenuBtn.setVisibility(View.VISIBLE);
    }


    public void onProductClick(View view) {
        startActivity(new Intent(this, ProductDetailsActivity.class));
    }

    public void onAddToBasket(View view) {
        startActivity(new Intent(this, SignInActivity.class));
    }

    /**
     * Both flags make onResume refresh the badge and the product list when the basket screen
     * closes, since basket edits change quantities.
     */
    public void onBasketClick(View view) {
        basketCountNeedsRefreshed = true;
        dataNeedsRefreshed = true;
        startActivity(new Intent(this, BasketActivity.class));
    }

    /**
     * Only the header label is shown: productType when this instance was built in "en",
     * productTypeH otherwise.
     */
    @SuppressLint("DefaultLocale")
    public void setDriverInfo(String driverID, String name, String productType, String productTypeH, double distance, String boxID, String boxUniqueID) {


        // Driver Box information
        if (lastLanguageSelected.equalsIgnoreCase("en")) {
            mDrvrPrdctTypeTV.setText(productType);
        } else {
            mDrvrPrdctTypeTV.setText(productTypeH);
        }


        // Distance
        if (distance <= 0.05) {
        } else {
            String distanceSTR = String.format("%.1f", distance);
        }

    }

    /**
     * Starts empty and is replaced by fetchBoxList on a 200 response; showDropDown reads it.
     */
    List<DriverBoxesData> boxesList = new ArrayList<>();

    /**
     * Requests the driver's boxes, then, if driverID is not blank, the products for that driver
     * and box using userID (empty for guests) and deviceID as the session; a 200 response rebuilds
     * the list through showData.
     */
    public void fetchProducts(String driverID, String boxID) {
        // Runs even for a blank driverID; the box request is sent with that value.
        fetchBoxList(driverID);
        if (driverID != null && !driverID.trim().equalsIgnoreCase("")) {
            RetroApiInterface retroApiInterface = RetroApiClient.getClient().create(RetroApiInterface.class);

            Log.e("UC", "Driver ID : " + driverID + " User ID : " + userID + " Session ID : " + deviceID + " Box ID : " + boxID);

            Call<Common> getProducts = retroApiInterface.getProductsOfDriver(driverID, this.userID, deviceID, boxID);

            getProducts.enqueue(new Callback<Common>() {
                @Override
                public void onResponse(Call<Common> call, Response<Common> response) {
                    // Dismissed on every response and failure, so a caller that showed pd can rely
                    // on this request to close it.
                    pd.dismiss();
                    Common productData = response.body();

                    if (productData != null) {
                        if (productData.getStatus() == 200) {
                            List<ProductItem> products = productData.getDriverProductData();

                            showData(products);
                        } else if (productData.getStatus() != null && productData.getStatus() == 401) {
                            UCApplication ucApplication = (UCApplication) getApplication();
                            ucApplication.logout();
                        } else {
                            CommonMethods.showPopUpWithOk(productData.getMessage(), ProductListActivity.this);
                        }
                    } else {
                        // A null body covers non-2xx responses and unparsable ones.
                        CommonMethods.showPopUpWithOk(getResources().getString(R.string.something_wrong_message), ProductListActivity.this);
                    }
                }

                @Override
                public void onFailure(Call<Common> call, Throwable t) {

                    Log.e("UC", "Error : " + t.getMessage());
                    pd.dismiss();
                    // A network failure reaches this handler and the one in fetchBoxList, so two
                    // popups can appear for one outage.
                    CommonMethods.showPopUpWithOk(getResources().getString(R.string.something_wrong_message), ProductListActivity.this);
                }
            });
        }
    }

    /**
     * Replaces boxesList with the driver's boxes on a 200 status; 401 logs out and other statuses
     * show the server message.
     */
    private void fetchBoxList(String driverID) {

        RetroApiInterface retroApiInterface = RetroApiClient.getClient().create(RetroApiInterface.class);
        Call<DriverBoxResponse> getBoxes = retroApiInterface.getDriverBoxes(driverID);
        getBoxes.enqueue(new Callback<DriverBoxResponse>() {
            @Override
            public void onResponse(Call<DriverBoxResponse> call, Response<DriverBoxResponse> response) {
                pd.dismiss();
                DriverBoxResponse driverBoxesData = response.body();

                if (driverBoxesData != null) {
                    if (driverBoxesData.getStatus() != null && driverBoxesData.getStatus() == 200) {
                        boxesList = driverBoxesData.getData();

                    } else if (driverBoxesData.getStatus() != null && driverBoxesData.getStatus() == 401) {
                        UCApplication ucApplication = (UCApplication) getApplication();
                        ucApplication.logout();
                    } else {
                        CommonMethods.showPopUpWithOk(driverBoxesData.getMessage(), ProductListActivity.this);
                    }
                } else {
                    CommonMethods.showPopUpWithOk(getResources().getString(R.string.something_wrong_message), ProductListActivity.this);
                }
            }

            @Override
            public void onFailure(Call<DriverBoxResponse> call, Throwable t) {

                Log.e("UC", "Error : " + t.getMessage());
                pd.dismiss();
                CommonMethods.showPopUpWithOk(getResources().getString(R.string.something_wrong_message), ProductListActivity.this);
            }
        });
    }


    /**
     * Handles the drivers screen started with request code 101; the chosen driver's extras are
     * copied into the fields and the statics before onResume reads them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 101) {
            // A cancelled drivers screen typically returns no data, leaving the current driver in
            // place.
            if (data != null) {
                Log.e("UC", "Received data " + data);


                currentDriverID = dID = data.getExtras().getString("dID");
                dName = data.getExtras().getString("dName");
                dProductType = data.getExtras().getString("dProductType");

                dDistance = data.getExtras().getDouble("dDistance");
                dBoxID = data.getExtras().getString("dBoxID");
                dBoxUniqueID = data.getExtras().getString("dBoxUniqueID");

                Log.e("UC_USER", "Driver ID : " + dID + " Driver Name : " + dName + " Product Type : " + dProductType);

                // Save Driver info in common methods so that this can be used later
                CommonMethods.currentDriverID = dID;
                CommonMethods.currentDriverName = dName;
                CommonMethods.currentDriverProductType = dProductType;
                CommonMethods.currentDriverDistance = dDistance;
                CommonMethods.currentDriverBoxId = dBoxID;
                CommonMethods.currentDriverBoxUniqueId = dBoxUniqueID;
            }
        }
    }

    /**
     * Copies the products into a new list and binds a new adapter with the item count, so each
     * fetch fully replaces what is shown; an empty list shows an empty list view.
     */
    public void showData(List<ProductItem> products) {

        productsList = new ArrayList<>();
        productsList.addAll(products);
        int numberOfItems = productsList.size();

        mProductListRV.setLayoutManager(new LinearLayoutManager(this));
        mProductListAdapter = new ProductListAdapter(this, ProductListActivity.this, numberOfItems, productsList, this, ProductListActivity.this, this);
        mProductListRV.setAdapter(mProductListAdapter);
        // Turning off item animations keeps the single-row updates from socket events from
        // cross-fading.
        mProductListRV.setItemAnimator(null);
        mProductListRV.setVisibility(View.VISIBLE);
        // Having products means a driver exists, so the no-drivers panel is hidden.
        clNoDrivers.setVisibility(View.GONE);
    }

    /**
     * Builds a location callback and starts requests; fixes are stored both here and on
     * CommonMethods because getNearestDriver reads the static copies.
     */
    public void setLocationProvider() {
        // Setup the location callback function
        locationCallback = new LocationProvider.LocationCallback() {
            @Override
            public void onNewLocationAvailable(float lat, float lon) {
                currentLat = lat;
                currentLon = lon;
                CommonMethods.currentLat = currentLat;
                CommonMethods.currentLon = currentLon;

                // The first fix triggers one extra "online" update, now with real coordinates
                // instead of 0,0.
                if (!userStatusUpdated) {
                    callUpdateUserStatusApi("online");
                    userStatusUpdated = true;
                }

                // Only signed-in users have their location and reverse-geocoded address sent, once
                // per fix.
                if (userID != null && !userID.isEmpty()) {
                    String address = CommonMethods.getCompleteAddressString(ProductListActivity.this, currentLat, currentLon);
                    updateUserLocation(currentLat, currentLon, address);
                }
            }

            @Override
            public void locationServicesNotEnabled() {

            }

            @Override
            public void updateLocationInBackground(float lat, float lon) {

            }

            @Override
            public void networkListenerInitialised() {

            }

            @Override
            public void locationRequestStopped() {

            }
        };

        // Start location provider
        locationProvider = new LocationProvider.Builder()
                .setContext(this)
                .setListener(locationCallback)
                .create();
        locationProvider.requestLocation();
    }


    /**
     * Sends the status with userID, deviceID and current coordinates; the response is only logged
     * and failures are ignored.
     */
    public void callUpdateUserStatusApi(String status) {
        Call<Common> updateUserOnlineStatus = RetroApiClient.getClient().create(RetroApiInterface.class).updateUserOnlineStatus(userID, deviceID, currentLat, currentLon, status, "0");

        updateUserOnlineStatus.enqueue(new Callback<Common>() {
            @Override
            public void onResponse(Call<Common> call, Response<Common> response) {
                Log.e("UC", response.message());
            }

            @Override
            public void onFailure(Call<Common> call, Throwable t) {

            }
        });
    }


    /**
     * Called by the adapter around its own requests; each call replaces pd, and hidePD dismisses
     * whichever dialog pd holds then.
     */
    @Override
    public void showPD() {
        pd = CommonMethods.showProgressDialog(ProductListActivity.this, getResources().getString(R.string.loading_data));
    }

    @Override
    public void hidePD() {
        pd.dismiss();
    }

    /**
     * Passes the product's ID, driver, cart quantity, stock as the maximum quantity, the header
     * label, cart expiry time and box ID; the refresh flag makes the list reload on return.
     */
    @Override
    public void goToProductDetails(ProductItem productItem) {
        dataNeedsRefreshed = true;
        Intent productDetailsIntent = new Intent(this, ProductDetailsActivity.class);
        productDetailsIntent.putExtra("productID", productItem.getProductID());
        productDetailsIntent.putExtra("driverID", productItem.getDriverId());
        productDetailsIntent.putExtra("cartQuantity", productItem.getCartQuantity());
        productDetailsIntent.putExtra("maxQuantity", productItem.getQuantity());
        // The product type comes from the header text, so it is in whichever language the header
        // shows.
        productDetailsIntent.putExtra("productType", mDrvrPrdctTypeTV.getText().toString());
        productDetailsIntent.putExtra("productCartTime", productItem.getCartExpireTime());
        productDetailsIntent.putExtra("box_id", productItem.getBoxId());
        startActivity(productDetailsIntent);
    }


    /**
     * Reads the basket count for this user and device, updates the badge and caches it in
     * CommonMethods.basketCount so onResume can show it before the next response.
     */
    @Override
    public void callGetBasketCountApi() {

        Call<Common> getBasketCountCall = RetroApiClient.getClient().create(RetroApiInterface.class).getBasketCount(userID, deviceID);
        Log.i("userID", userID);
        Log.i("deviceID", deviceID);
        getBasketCountCall.enqueue(new Callback<Common>() {
            @Override
            public void onResponse(Call<Common> call, Response<Common> response) {
                Common successResponse = response.body();


                // errorBody is set for non-2xx responses; a JSON error whose status reads "401"
                // logs out, and other errors are only logged.
                if (response.errorBody() != null){
                    try {
                        JSONObject jObjError = null;
                        jObjError = new JSONObject(response.errorBody().string());

                        if (jObjError.get("status").toString().equalsIgnoreCase("401")) {
                            Log.i("Tasksdfdsf", "::::Logout");
                            UCApplication ucApplication = (UCApplication) getApplication();
                            ucApplication.logout();
                        }
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                    }
                }


                // For non-2xx responses body is null, so only the error branch above acts.
                if (successResponse != null) {
                    if (successResponse.getStatus() == 200) {
                        changeNoOnBasket(successResponse.getBasketCount());
                        CommonMethods.basketCount = successResponse.getBasketCount();
                        Log.i("basketCount", successResponse.getBasketCount().toString());
                    } else if (successResponse.getStatus() != null && successResponse.getStatus() == 401) {
                        UCApplication ucApplication = (UCApplication) getApplication();
                        ucApplication.logout();
                    }
                }
            }

            @Override
            public void onFailure(Call<Common> call, Throwable t) {

            }
        });
    }


    public void updateUserLocation(double lat, double lon, String address) {

        // Coordinates go out as strings via concatenation, e.g. 32.5 becomes "32.5"; responses and
        // failures are ignored.
        Call<JsonObject> call = RetroApiClient.getClient().create(RetroApiInterface.class).updateUserLocation(userID, "" + lat, "" + lon, address);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }
        });

    }


    @Override
    public void listenData(ProductItem items) {

    }

    /**
     * Adapter callback that reloads the list for the driver and box stored on CommonMethods.
     */
    @Override
    public void getProductsList() {
        fetchProducts(CommonMethods.currentDriverID, CommonMethods.currentDriverBoxId);
    }

    /**
     * A positive count starts and shows the checkout shimmer; zero or a negative count stops and
     * hides it. The number is shown in both cases, e.g. 3 shows "3" with the shimmer running.
     */
    public void changeNoOnBasket(int numOfProducts) {
        if (numOfProducts > 0) {
            mNoOnBasketTV.setTextColor(getResources().getColor(R.color.white));
            shimmerCheckout.startShimmer();
            shimmerCheckout.showShimmer(true);
            shimmerCheckout.setVisibility(View.VISIBLE);
        } else {
            mNoOnBasketTV.setTextColor(getResources().getColor(R.color.white));
            shimmerCheckout.stopShimmer();
            shimmerCheckout.hideShimmer();
            shimmerCheckout.setVisibility(View.GONE);
        }

        mNoOnBasketTV.setText(Integer.toString(numOfProducts));
        Log.i("count", Integer.toString(numOfProducts));
    }

    public void setLogInOutTvText() {
        if (prefs.getBoolean("isUserSignedIn", false)) {
            mLogInOutTV.setText(getResources().getString(R.string.logout));
        } else {
            mLogInOutTV.setText(getResources().getString(R.string.login));
        }
    }

    /**
     * Signed-in users go through the two-tap logout confirmation; others are sent to sign in with
     * a flag so onResume refreshes the label and basket.
     */
    public void onLogInOutClick(View view) {
        if (prefs.getBoolean("isUserSignedIn", false)) {
            openConfirmLogoutPopUp();
        } else {
            drawer.closeDrawer(GravityCompat.START, false);
            isBackFromLoginScreen = true;
            startActivity(new Intent(ProductListActivity.this, SignInActivity.class));
        }
    }


    /**
     * Confirms logout by a second tap instead of a dialog: the first tap toasts and starts a
     * two-second timer, and a tap while the timer runs calls callLogoutApi.
     */
    public void openConfirmLogoutPopUp() {

        if (isAppLogoutTimerRunning) {
            callLogoutApi();
        } else {
            Toast.makeText(ProductListActivity.this, getResources().getString(R.string.msg_logout), Toast.LENGTH_LONG).show();
            // CountDownTimer delivers its first tick right after start, so the flag turns on at
            // once and stays on for about two seconds until onFinish.
            appLogoutTimer = new CountDownTimer(2000, 1000) {

                public void onTick(long millisUntilFinished) {
                    Log.e("UC_USER", "PASSED SECONDS :: " + millisUntilFinished);
                    isAppLogoutTimerRunning = true;


                }

                public void onFinish() {
                    Log.e("UC_USER", "TIMER COMPLETED");
                    isAppLogoutTimerRunning = false;

                }
            }.start();
            return;
        }
    }


    /**
     * Logs out on the server and, on a 200 status, clears the stored sign-in state and reloads the
     * screen as a guest.
     */
    public void callLogoutApi() {
        pd = CommonMethods.showProgressDialog(ProductListActivity.this, getResources().getString(R.string.please_wait));

        Call<Common> logoutCall = RetroApiClient.getClient().create(RetroApiInterface.class).logout(userID, deviceID);

        logoutCall.enqueue(new Callback<Common>() {
            @Override
            public void onResponse(Call<Common> call, Response<Common> response) {
                pd.dismiss();
                Common successResponse = response.body();

                // A non-2xx reply whose JSON status reads "401" goes to the application's logout.
                if (response.errorBody() != null){
                    try {
                        JSONObject jObjError = null;
                        jObjError = new JSONObject(response.errorBody().string());

                        if (jObjError.get("status").toString().equalsIgnoreCase("401")) {
                            UCApplication ucApplication = (UCApplication) getApplication();
                            ucApplication.logout();
                        }
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                    }
                }


                if (successResponse != null && successResponse.getStatus() != null && successResponse.getStatus() == 200) {
                    Toast.makeText(ProductListActivity.this, successResponse.getMessage(), Toast.LENGTH_SHORT).show();
                    editor.putBoolean("isUserSignedIn", false).apply();
                    editor.putString("userID", "").apply();
                    editor.putString("user_name", "").apply();
                    // userID is cleared before the basket and product calls below, so they are
                    // sent as the guest device session.
                    userID = "";
                    if (mProductListAdapter != null) {
                        mProductListAdapter.userID = null;
                    }
                    callGetBasketCountApi();
                    fetchProducts(CommonMethods.currentDriverID, CommonMethods.currentDriverBoxId);
                    setLogInOutTvText();
                    // Social sessions are ended after the server logout so the next sign-in starts
                    // fresh.
                    LoginManager.getInstance().logOut();
                    googleLogout();
                    setLeftMenuHeaderText();
                } else if (successResponse != null && successResponse.getStatus() != null && successResponse.getStatus() == 401) {
                    UCApplication ucApplication = (UCApplication) getApplication();
                    ucApplication.logout();
                } else if(successResponse != null && successResponse.getMessage() != null){
                    CommonMethods.showPopUpWithOk(successResponse.getMessage(), ProductListActivity.this);
                } else {
                    CommonMethods.showPopUpWithOk("Ooppss.. something went wrong", ProductListActivity.this);
                }

            }

            @Override
            public void onFailure(Call<Common> call, Throwable t) {
                pd.dismiss();
                CommonMethods.showPopUpWithOk(getResources().getString(R.string.something_wrong_message), ProductListActivity.this);
            }
        });
    }

    /**
     * Registers the messaging token with userID and deviceID; once any response arrives the basket
     * count is refreshed, and a network failure shows a generic popup.
     */
    public void sendDeviceTokenToServer(String deviceFCMToken) {
        RetroApiInterface retroApiInterface = RetroApiClient.getClient().create(RetroApiInterface.class);
        Call<JsonObject> call = retroApiInterface.updateDeviceToken(userID, "0", deviceFCMToken, "" + deviceID);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                Log.e("UC", "Success response of device token api " + response.toString());
                JsonObject successResponse = response.body();
                callGetBasketCountApi();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                CommonMethods.showPopUpWithOk(getResources().getString(R.string.something_wrong_message), ProductListActivity.this);
            }
        });

    }


    private void googleLogout() {

        // signOut is only called when a Google account is cached on the device.
        if (GoogleSignIn.getLastSignedInAccount(ProductListActivity.this) != null) {
            mGoogleSignInClient.signOut();
        }
    }

    /**
     * Loads the user's profile and shows its picture, built by joining the server base address
     * with the returned relative path, with a placeholder while loading.
     */
    public void callGetProfileDataForPic() {
        RetroApiInterface retroApiInterface = RetroApiClient.getClient().create(RetroApiInterface.class);

        Call<Common> callToGetUserData = retroApiInterface.getMyProfile(userID);
        callToGetUserData.enqueue(new Callback<Common>() {
            @Override
            public void onResponse(Call<Common> call, Response<Common> response) {

                Common responseFromServer = response.body();

                if (responseFromServer.getStatus() == 200) {
                    String profilePicTag = "http://203.0.113.10:8000/" + responseFromServer.getUserDetail().getProfilePicture();
                    Glide.with(ProductListActivity.this).load(Uri.parse(profilePicTag)).placeholder(getDrawable(R.mipmap.user_profile_placeholder)).into(mProfilePicIV);
                }
            }

            @Override
            public void onFailure(Call<Common> call, Throwable t) {

            }
        });
    }

    /**
     * Offers continue or checkout; checkout goes through onBasketClick so the refresh flags are
     * set before the basket opens.
     */
    @Override
    public void showContinueOrCheckoutPopUp() {
        // ----------------------- POP UP DIALOG DESIGNING STARTS HERE ----------------------

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.pop_up_continue_or_checkout);
        dialog.setCancelable(true);

        Button continueBtn = dialog.findViewById(R.id.continue_btn_on_pop_up);
        Button checkoutBtn = dialog.findViewById(R.id.checkout_btn_on_pop_up);

        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        checkoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                onBasketClick(mNoOnBasketTV);
            }
        });

        // 75% of the screen width, e.g. 1080 px gives 810 px.
        int popUpWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.75);
        final Window window = dialog.getWindow();

        window.setLayout(popUpWidth, WindowManager.LayoutParams.WRAP_CONTENT);


        dialog.show();
    }

    /**
     * Opens the drivers screen without a request code, so onActivityResult does not run and
     * onResume takes the driver from the CommonMethods fields.
     */
    public void onDriverDetailsClickInHeader(View view) {
        dataNeedsRefreshed = true;
        isBackFromDriversScreen = true;
        startActivity(new Intent(this, DriversListActivity.class));
    }


    /**
     * Lists drivers in a dialog 75% of the screen wide; up to 5 rows wrap their content, and more
     * than 5 fix the height at 60% of the screen so the list scrolls.
     */
    public void showDriversDropDownPopUp(List<Driver> driversList) {
        // ----------------------- POP UP DIALOG DESIGNING STARTS HERE ----------------------

        driversDropDownDialog = new Dialog(this);
        driversDropDownDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        driversDropDownDialog.setContentView(R.layout.pop_up_drivers_dropdown);
        driversDropDownDialog.setCancelable(true);

        RecyclerView mAnotherDriversRV = driversDropDownDialog.findViewById(R.id.drivers_dropdown_rv);

        // Setup the adapter
        DriversDropDownAdapter mDriversDropDownAdapter = new DriversDropDownAdapter(this, driversList, this);
        mAnotherDriversRV.setLayoutManager(new LinearLayoutManager(this));
        mAnotherDriversRV.setAdapter(mDriversDropDownAdapter);

        int popUpWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.75);
        int popUpHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        // With 6 drivers on a 2000 px tall screen the dialog is 1200 px high.
        if (driversList.size() > 5) {
            popUpHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.6);
        }
        final Window window = driversDropDownDialog.getWindow();

        window.setLayout(popUpWidth, popUpHeight);

        driversDropDownDialog.show();


    }

    /**
     * Closes the dropdown, shows a wait dialog that fetchProducts dismisses, loads the picked
     * driver and stores it on CommonMethods so later resumes and refresh broadcasts use it.
     */
    @Override
    public void fetchAnotherDriverProducts(Driver driver) {
        driversDropDownDialog.dismiss();
        pd = CommonMethods.showProgressDialog(this, getString(R.string.please_wait));
        fetchProducts(driver.getDriverId(), driver.getBoxId());
        setDriverInfo(driver.getDriverId(), driver.getDriverName(), driver.getProductType(), driver.getProductTypeH(), driver.getDistance(), driver.getBoxId(), driver.getBoxUniqueId());
        CommonMethods.currentDriverID = driver.getDriverId();
        CommonMethods.currentDriverDistance = driver.getDistance();
        CommonMethods.currentDriverBoxId = driver.getBoxId();
        CommonMethods.currentDriverName = driver.getDriverName();
        CommonMethods.currentDriverProductType = driver.getProductType();
    }


    /**
     * Item order here defines the positions checked in onMenuItemClick; strings resolve in the
     * locale set in onCreate.
     */
    public void fillInMenuArray() {
        Resources r = getResources();
        menuListArray = new String[]{r.getString(R.string.menu_item_menus), r.getString(R.string.menu_item_deals), r.getString(R.string.menu_item_orders), r.getString(R.string.menu_item_favorites), r.getString(R.string.menu_item_help), r.getString(R.string.menu_item_my_profile)};
    }

    /**
     * Item order here defines the positions checked in onHelpItemClick.
     */
    public void fillInHelpArray() {
        Resources r = getResources();
        helpListArray = new String[]{r.getString(R.string.menu_item_about_us), r.getString(R.string.help_item_faq), r.getString(R.string.help_item_privacy), r.getString(R.string.help_item_terms), r.getString(R.string.help_item_accessibility)};
    }


    /**
     * Shows the cart expiry panel and replaces any running countdown so only one timer updates it.
     */
    private void showCartExpiryTimerLayout(long timeToShowInMilliSeconds) {
        clCartExpiry.setVisibility(View.VISIBLE);

        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }

        mCountDownTimer = new CountDownTimer(timeToShowInMilliSeconds, 1000) {

            public void onTick(long millisUntilFinished) {
                // Shows whole seconds left, e.g. 45500 ms left shows 45.
                timer.setText(Html.fromHtml("<b>" + millisUntilFinished / 1000 + "</b>" + " seconds"));
            }

            // At zero the panel hides and the cart is emptied on the server.
            public void onFinish() {
                timer.setText("Done");
                clCartExpiry.setVisibility(View.GONE);
                removeCartItems();
            }
        }.start();

    }

    /**
     * Deletes this user's and device's cart items, then clears the stored expiry time and
     * refreshes the badge and products on any response; failures are ignored.
     */
    private void removeCartItems() {
        RetroApiInterface apiInterface = RetroApiClient.getClient().create(RetroApiInterface.class);
        Call<JsonObject> call = apiInterface.deleteCartProducts(String.valueOf(userID), deviceID);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                Log.e("UC", "Success response " + response.toString());
                AppPreference.Companion.getInstance(ProductListActivity.this).setCartExpiryTime("");
                callGetBasketCountApi();
                try {
                    // Exceptions from the refetch are swallowed so the cart cleanup result is not
                    // affected.
                    fetchProducts(currentDriverID, CommonMethods.currentDriverBoxId);
                } catch (Exception e) {

                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }
        });

    }

    @Override
    public void startTimer(long timeleft) {

    }

    @Override
    public void stopTimer() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        clCartExpiry.setVisibility(View.GONE);
    }

    /**
     * Emits the product as JSON on "update_product_quantity" only while the socket is connected;
     * emits while disconnected, such as after onPause, are dropped.
     */
    @Override
    public void emitData(ProductItem object) {
        if (mSocket != null && mSocket.connected()) {
            Log.e("UC USER", "Emitting product : " + new Gson().toJson(object));
            mSocket.emit("update_product_quantity", new Gson().toJson(object));
        }
    }

    /**
     * Requests the messaging token; on success it is stored in AppPreference and then sent to the
     * server, and on failure only a warning is logged.
     */
    public void getFirebaseDeviceToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w("UC_USER", "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        String fcmToken = task.getResult();
                        Log.e("Urban Coconut", "Firebase device token received");
                        appPreference.setDeviceToken(fcmToken);
                        sendDeviceTokenToServer(fcmToken);

                    }
                });
    }

    /**
     * Removes this device's cart items from the given driver and refreshes the badge on any
     * response.
     */
    private void deleteDriverProductFromCart(String driverID) {
        Call<Common> call = RetroApiClient.getClient().create(RetroApiInterface.class).removeDriverProductFromCart(driverID, deviceID);

        call.enqueue(new Callback<Common>() {
            @Override
            public void onResponse(Call<Common> call, Response<Common> response) {

                Log.e("UC_USER", "Products deleted");
                callGetBasketCountApi();
            }

            @Override
            public void onFailure(Call<Common> call, Throwable t) {
                Log.e("UC_USER", "Products deletion issue : " + t.getMessage());

            }
        });

    }

    @Override
    protected void onPause() {
        // Disconnecting stops socket events while the screen is hidden; onResume builds a new
        // socket.
        super.onPause();
        if (mSocket != null && mSocket.connected()) {
            mSocket.disconnect();
        }
    }


    /**
     * Two-press exit: with EXIT_CLICK at 1 a toast shows and a two-second timer starts; a second
     * press while it runs finishes the activity, e.g. presses at 0 s and 1 s exit, while a second
     * press at 3 s shows the toast again.
     */
    private void openExitAppDialog() {
        if (EXIT_CLICK == 1) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_exit_app), Toast.LENGTH_SHORT).show();
            EXIT_CLICK++;
            appExitTimer = new CountDownTimer(2000, 1000) {

                public void onTick(long millisUntilFinished) {
                    Log.e("UC_USER", "PASSED SECONDS :: " + millisUntilFinished);
                    isAppExitTimerRunning = true;


                }

                // Resetting EXIT_CLICK lets the next press start a new warning cycle.
                public void onFinish() {
                    Log.e("UC_USER", "TIMER COMPLETED");
                    isAppExitTimerRunning = false;
                    EXIT_CLICK = 1;

                }
            }.start();
            return;
        }
        // Also reached when EXIT_CLICK is 2 after the timer finished, but onFinish has already
        // reset it to 1 by then.
        if (isAppExitTimerRunning) {
            finish();
        }
    }

    private void startFlyAnimation(View view) {

        // Sends the tapped view toward the cart container flCart over 300 ms; the listener methods
        // are empty, so nothing happens when it ends.
        new CircleAnimationUtil().attachActivity(this).setTargetView(view).setMoveDuration(300).setDestView(flCart).setAnimationListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        }).startAnimation();


    }

    /**
     * Adapter callback when a product is added, delegating to the fly animation.
     */
    @Override
    public void OnStartFlyAnimation(View view) {
        startFlyAnimation(view);
    }

    /**
     * Adapter callback for an unauthorized response, handled like the 401 branches here by the
     * application's logout.
     */
    @Override
    public void logoutFromApp() {
        UCApplication ucApplication = (UCApplication) getApplication();
        ucApplication.logout();
    }
}
