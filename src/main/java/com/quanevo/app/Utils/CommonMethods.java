/*
 * Static helpers and app-wide state shared across screens: dialogs sized to a fraction of the
 * screen width, location checks, reverse geocoding, great-circle distance, and converters between
 * time strings in fixed patterns. Each time helper builds its own SimpleDateFormat per call and
 * swallows parse failures, returning an empty string, zero, null or the input instead of throwing.
 * timeRemainingForPickup reads the static nextPickupTime, so that field must be set before it is
 * called.
 */
package com.quanevo.app.Utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.quanevo.app.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class CommonMethods {
    /**
     * Mutable static fields shared by all code in the process with no synchronization; they keep
     * their values until reassigned or the process restarts.
     */
    public static double currentLat, currentLon;
    /**
     * These strings start empty rather than null, so callers can call methods on them without a
     * null check.
     */
    public static String currentDriverID = "", currentDriverName = "", currentDriverProductType = "", currentDriverProductTypeH = "", currentDriverBoxId = "", currentDriverBoxUniqueId = "", couponCodeFromQR = "";
    public static double currentDriverDistance;
    /**
     * Read by timeRemainingForPickup with the 24-hour pattern "HH:mm"; any other form makes that
     * method return 0.
     */
    public static String nextPickupTime = "";
    public static boolean dataNeedsRefreshedAfterDriversScreen = false;
    public static int basketCount;

    public static void showPopUpWithOk(String message, Context context) {
        try {
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.pop_up_ok);
            // Not cancelable by back press or outside touch, so the OK button is the only way to
            // close it.
            dialog.setCancelable(false);

            final TextView messageTV = dialog.findViewById(R.id.messageTV);
            final Button okBTN = dialog.findViewById(R.id.ok_btn);

            messageTV.setText(message);
            okBTN.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    dialog.dismiss();
                }
            });

            // 85% of the screen width in pixels, truncated to int; a 1080 px wide screen gives
            // 918.
            int width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.85);

            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the amount layout without setting any text, and its add button only dismisses the
     * dialog. Unlike showPopUpWithOk, exceptions here reach the caller.
     */
    public static void showAmountPopUp(String message, Context context) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.pop_up_amount);
        dialog.setCancelable(false);

        final Button okBTN = dialog.findViewById(R.id.add_btn);

        okBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });

        // 65% of the screen width: a 1080 px wide screen gives 702.
        int width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.65);

        dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    /**
     * The returned dialog is already showing and can be cancelled by the user; the caller keeps it
     * and must dismiss it when the work ends.
     */
    public static ProgressDialog showProgressDialog(final Context context, final String message) {
        ProgressDialog dialog = new ProgressDialog(context, R.style.MyAlertDialogStyle);
        dialog.setMessage(message);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(true);
        dialog.show();

        return dialog;
    }

    /**
     * function to verify if the location services of the mobile are ON or OFF
     *
     * @return return true if location is ON or else return false
     */
    public static boolean isLocationEnabled(Context context) {
        // KitKat and later expose a single location mode; a missing setting is treated as location
        // off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                return locationMode != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }

        } else {
            // Before KitKat the setting is a list of allowed providers, so an empty or null list
            // means location is off.
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }

    }

    /**
     * Reads a UTC timestamp in the pattern yyyy-MM-dd'T'HH:mm:ss and writes it in the device zone
     * as HH:mm dd MMM yyyy; unparsable input yields an empty string.
     */
    public static String timestampStringToDateString(String timestampString) {
        SimpleDateFormat readFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        readFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        SimpleDateFormat writeFormat = new SimpleDateFormat("HH:mm dd MMM yyyy");
        writeFormat.setTimeZone(TimeZone.getDefault());

        String dateString = "";

        try {
            Date date = readFormat.parse(timestampString);
            dateString = writeFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return dateString;
    }

    /**
     * True for null, empty or whitespace-only input: "  " trims to "" and returns true, while " a
     * " returns false.
     */
    public static boolean isEmptyString(final String s) {
        if (!TextUtils.isEmpty(s))
            return TextUtils.isEmpty(s.trim());
        return TextUtils.isEmpty(s);
    }

    /**
     * Reverse-geocodes to the first result's address lines, each followed by a newline; returns an
     * empty string when the geocoder gives null or throws.
     */
    public static String getCompleteAddressString(Context context, double LATITUDE, double LONGITUDE) {
        String strAdd = "";
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocation(LATITUDE, LONGITUDE, 1);
            if (addresses != null) {
                Address returnedAddress = addresses.get(0);
                StringBuilder strReturnedAddress = new StringBuilder("");

                // getMaxAddressLineIndex is the last valid index, hence the <= bound.
                for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                    strReturnedAddress.append(returnedAddress.getAddressLine(i)).append("\n");
                }
                strAdd = strReturnedAddress.toString();
                Log.e("UC", "My Current loction address" + strReturnedAddress.toString());
            } else {
                Log.e("UC", "My Current loction address No Address returned!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("UC", "My Current loction address Cannot get Address!");
        }
        return strAdd;
    }

    /**
     * Milliseconds from now until nextPickupTime, comparing time of day only. Now 10:15:30 with a
     * pickup of "11:00" gives 44 min 30 s, or 2,670,000. A pickup time already past gives a
     * negative value, and a parse failure gives 0.
     */
    public static long timeRemainingForPickup() {
        long timeDifference = 0;
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
            SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("HH:mm:ss");
            // Formatting and then parsing with HH:mm:ss drops today's date, so the current time
            // lands on the same epoch day as the dateless pickupDate and the two can be
            // subtracted.
            Date currentDate = simpleDateFormat1.parse(simpleDateFormat1.format(Calendar.getInstance().getTime()));
            Date pickupDate = simpleDateFormat.parse(nextPickupTime);
            timeDifference = pickupDate.getTime() - currentDate.getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return timeDifference;
    }

    public static double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    public static double rad2deg(double rad) {
        return (rad * 180.0 / Math.PI);
    }

    /**
     * Spherical law of cosines on inputs in degrees, returning kilometres.
     */
    public static double getDistance(double lat1, double lon1, double lat2, double lon2) {
        Log.e("UCUSER", "Lat1:" + lat1 + " Lon1:" + lon1 + " Lat2:" + lat2 + " Lon2:" + lon2);
        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
        dist = Math.acos(dist);
        dist = rad2deg(dist);
        // Degrees of arc times 60 gives nautical miles, times 1.1515 statute miles, then times
        // 1.60934 kilometres; one degree along the equator gives about 69.09 miles, or 111.19 km.
        dist = dist * 60 * 1.1515;
        dist = dist * 1.60934;
        return (dist);
    }

    /**
     * Reads a weekday-date-time string as UTC and rewrites it in the device zone with the same
     * pattern; on any failure the input is returned unchanged.
     */
    public static String getUTCTimeInLocalTime(String utcTime) {
        try {
            Log.e("UC_USER", "Provided time : " + utcTime);
            SimpleDateFormat utcFormat  = new SimpleDateFormat("EEEE, dd MMM yyyy HH:mm", Locale.US);
            utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            SimpleDateFormat appFormat  = new SimpleDateFormat("EEEE, dd MMM yyyy HH:mm", Locale.US);
            appFormat.setTimeZone(TimeZone.getDefault());

            Log.e("UC", "Current Time in UTC : " + utcFormat.format(new Date()) + " Current Time in " + TimeZone.getDefault().getDisplayName() + " : " + appFormat.format(new Date()));
            Log.e("UC", utcTime + "Converted Time" + appFormat.format(utcFormat.parse(utcTime)));
            return appFormat.format(utcFormat.parse(utcTime));
        } catch (Exception e) {
            Log.e("UC", e.getMessage());
        }

        return utcTime;
    }

    /**
     * When both strings fall on the same calendar day, shows the date once followed by the start
     * and end times; otherwise joins both whole strings with a hyphen. With isTimerPresent the
     * text carries HTML font tags, gray for the date and black for the times. Returns an empty
     * string on failure.
     */
    public static String prepareTimeRange(String timeStart, String timeEnd, Boolean isTimerPresent) {
        String displayedText = "";
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, dd MMM yyyy", Locale.US);
            // parse(String) stops after the date part and ignores the trailing time, so this
            // compares calendar days only.
            if (dateFormat.format(dateFormat.parse(timeStart)).equalsIgnoreCase(dateFormat.format(dateFormat.parse(timeEnd)))) {
                String[] startDateAndTime, endDateAndTime;
                // Splitting the pattern weekday, day, month, year, time on spaces puts HH:mm at
                // index 4.
                startDateAndTime = timeStart.split(" ");
                endDateAndTime = timeEnd.split(" ");

                if (isTimerPresent) {
                    displayedText = "<font color=#999999>" + dateFormat.format(dateFormat.parse(timeStart)) + "</font> <font color=#000000>" + startDateAndTime[4] + " - " + endDateAndTime[4] + "</font>";
                } else {
                    displayedText = dateFormat.format(dateFormat.parse(timeStart)) + " " + startDateAndTime[4] + " - " + endDateAndTime[4];
                }
            } else {
                if (isTimerPresent) {
                    displayedText = "<font color=#000000>" + timeStart + "-" + timeEnd + "</font>";
                } else {
                    displayedText = timeStart + "-" + timeEnd;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("UC", "Time exception : " + e.toString());
        }

        return displayedText;
    }

    /**
     * Parses the full weekday-date-time pattern in the device zone; returns null if the text does
     * not match.
     */
    public static Date getPickupTimerDate(String time) {
        SimpleDateFormat formatter = new SimpleDateFormat("EEEE, dd MMM yyyy HH:mm", Locale.US);
        formatter.setTimeZone(TimeZone.getDefault());

        Date date = null;
        try {
            date = formatter.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }
}
