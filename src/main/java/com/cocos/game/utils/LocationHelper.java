/*
 * Answers a one-shot location request through JNI.onGetLocation. start asks both the GPS and the
 * network provider for updates. Whichever listener gets a fix first converts it to the requested
 * coordinate type, reports it as JSON and removes both registrations, so one request normally
 * yields one answer. The gpsRequested and networkRequested flags track which registrations are
 * live. They also decide whether a provider failure reports null or waits for the other provider.
 * The coordinate type, the altitude choice and the LocationManager are static fields that start
 * sets and the listeners read.
 */
package com.cocos.game.utils;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;

import com.cocos.game.JNI;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public final class LocationHelper {
    private static final String LOG_TAG = Cocos2dxActivity.class.getSimpleName();

    private static double X_PI = 52.35987755982988;
    private static double PI = Math.PI;

    // Krasovsky 1940
    //
    // a = 6378245.0, 1/f = 298.3
    // b = a * (1 - f)
    // ee = (a^2 - b^2) / a^2;
    private static double SEMI_MAJOR_AXIS = 6378245.0;
    private static double ECCENTRICITY_SQ = 0.006693421622965943;

    /**
     * Compared with "gcj02" and "bd09"; any other value leaves the provider's coordinates
     * unchanged. start must set it before a listener fires.
     */
    private static String currentCoordType;
    private static Boolean includeAltitude;
    private static LocationManager locationManager;
    /**
     * True while GPS updates are registered. start checks it so that calling again does not
     * register the same listener twice.
     */
    private static Boolean gpsRequested = false;
    private static Boolean networkRequested = false;
    private static LocationListener gpsListener = new LocationListener() {
        @Override
        public final void onLocationChanged(Location location) {
            if (location != null) {
                JSONObject result = new JSONObject();
                try {
                    double longitude = location.getLongitude();
                    double latitude = location.getLatitude();
                    // The network listener repeats this conversion and JSON building, so a change
                    // here must be made there too.
                    if (currentCoordType.equals("gcj02")) {
                        double[] lonlat = wgs84ToGcj02(longitude, latitude);
                        longitude = lonlat[0];
                        latitude = lonlat[1];
                    } else if (currentCoordType.equals("bd09")) {
                        double[] lonlat = wgs84ToGcj02(longitude, latitude);
                        double x = lonlat[0], y = lonlat[1];
                        // The bd09 point is built from the gcj02 point in polar form. Its radius
                        // and angle are nudged by small sine and cosine terms of the coordinates,
                        // and the result is then shifted by 0.0065 in longitude and 0.006 in
                        // latitude.
                        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * X_PI);
                        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * X_PI);
                        longitude = z * Math.cos(theta) + 0.0065;
                        latitude = z * Math.sin(theta) + 0.006;
                    }
                    result.put("longitude", longitude);
                    result.put("latitude", latitude);
                    result.put("speed", location.getSpeed());
                    result.put("accuracy", location.getAccuracy());
                    // Unboxes the Boolean set by start; altitude is left out of the JSON unless it
                    // was requested.
                    if (includeAltitude) {
                        result.put("altitude", location.getAltitude());
                    }
                    // Vertical accuracy needs API level 26 (O); older devices report 0.
                    result.put("verticalAccuracy", Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? location.getVerticalAccuracyMeters() : 0.0f);
                    result.put("horizontalAccuracy", location.getAccuracy());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // If a JSONException occurs, the fields put before it are still sent.
                JNI.onGetLocation(result.toString());
            } else {
                JNI.onGetLocation(null);
            }
            // Removing this listener, and the network one if it is still pending, makes this fix
            // the only answer. Clearing the flags lets the next start register again.
            locationManager.removeUpdates(this);
            gpsRequested = false;
            if (networkRequested) {
                networkRequested = false;
                locationManager.removeUpdates(networkListener);
            }
        }

        @Override
        public final void onStatusChanged(String provider, int status, Bundle extras) {
            // Only going out of service is a failure: GPS updates stop, and native code receives
            // null unless the network request is still pending to answer.
            if (status == LocationProvider.OUT_OF_SERVICE) {
                if (!networkRequested) JNI.onGetLocation(null);
                locationManager.removeUpdates(this);
                gpsRequested = false;
            }
        }

        @Override
        public final void onProviderEnabled(String provider) {
        }

        @Override
        public final void onProviderDisabled(String provider) {
        }
    };
    private static LocationListener networkListener = new LocationListener() {
        @Override
        public final void onLocationChanged(Location location) {
            if (location != null) {
                JSONObject result = new JSONObject();
                try {
                    double longitude = location.getLongitude();
                    double latitude = location.getLatitude();
                    if (currentCoordType.equals("gcj02")) {
                        double[] lonlat = wgs84ToGcj02(longitude, latitude);
                        longitude = lonlat[0];
                        latitude = lonlat[1];
                    } else if (currentCoordType.equals("bd09")) {
                        double[] lonlat = wgs84ToGcj02(longitude, latitude);
                        double x = lonlat[0], y = lonlat[1];
                        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * X_PI);
                        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * X_PI);
                        longitude = z * Math.cos(theta) + 0.0065;
                        latitude = z * Math.sin(theta) + 0.006;
                    }
                    result.put("longitude", longitude);
                    result.put("latitude", latitude);
                    result.put("speed", location.getSpeed());
                    result.put("accuracy", location.getAccuracy());
                    if (includeAltitude) {
                        result.put("altitude", location.getAltitude());
                    }
                    result.put("verticalAccuracy", Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? location.getVerticalAccuracyMeters() : 0.0f);
                    result.put("horizontalAccuracy", location.getAccuracy());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                JNI.onGetLocation(result.toString());
            } else {
                JNI.onGetLocation(null);
            }
            // After a network fix, the GPS registration is dropped as well, the same cleanup the
            // GPS listener does in reverse.
            locationManager.removeUpdates(this);
            networkRequested = false;

            if (gpsRequested) {
                gpsRequested = false;
                locationManager.removeUpdates(gpsListener);
            }
        }

        @Override
        public final void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public final void onProviderEnabled(String provider) {
        }

        @Override
        public final void onProviderDisabled(String provider) {
            // Losing the network provider ends this request; native code receives null unless the
            // GPS request is still pending to answer.
            if (!gpsRequested) JNI.onGetLocation(null);
            locationManager.removeUpdates(this);
            networkRequested = false;
        }
    };

    /**
     * Returns {longitude, latitude}. Points outside the box 72.004–137.8347 E and 0.8293–55.8271 N
     * come back unchanged, so (10, 50) is returned as is.
     */
    private static double[] wgs84ToGcj02(double lng, double lat) {
        if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271) {
            return new double[] { lng, lat };
        } else {
            // Inside the box, each offset is a polynomial plus sine series in the distance from
            // (105, 35). For the point (116, 39), _lng is 11 and _lat is 4.
            double _lng = lng - 105.0, _lat = lat - 35.0;
            double dlat = -100.0 + 2.0 * _lng + 3.0 * _lat + 0.2 * _lat * _lat + 0.1 * _lng * _lat + 0.2 * Math.sqrt(Math.abs(_lng));
            dlat += (20.0 * Math.sin(6.0 * _lng * PI) + 20.0 * Math.sin(2.0 * _lng * PI)) * 2.0 / 3.0;
            dlat += (20.0 * Math.sin(_lat * PI) + 40.0 * Math.sin(_lat / 3.0 * PI)) * 2.0 / 3.0;
            dlat += (160.0 * Math.sin(_lat / 12.0 * PI) + 320 * Math.sin(_lat * PI / 30.0)) * 2.0 / 3.0;

            double dlng = 300.0 + _lng + 2.0 * _lat + 0.1 * _lng * _lng + 0.1 * _lng * _lat + 0.1 * Math.sqrt(Math.abs(_lng));
            dlng += (20.0 * Math.sin(6.0 * _lng * PI) + 20.0 * Math.sin(2.0 * _lng * PI)) * 2.0 / 3.0;
            dlng += (20.0 * Math.sin(_lng * PI) + 40.0 * Math.sin(_lng / 3.0 * PI)) * 2.0 / 3.0;
            dlng += (150.0 * Math.sin(_lng / 12.0 * PI) + 300.0 * Math.sin(_lng / 30.0 * PI)) * 2.0 / 3.0;

            // The raw offsets are scaled to degrees by the ellipsoid's radii of curvature at this
            // latitude. Latitude uses the meridian radius a(1-e²)/(1-e²sin²φ)^1.5, and longitude
            // uses a·cosφ/√(1-e²sin²φ).
            double radlat = lat / 180.0 * PI;
            double magic = Math.sin(radlat);
            magic = 1 - ECCENTRICITY_SQ * magic * magic;
            double sqrtmagic = Math.sqrt(magic);
            dlat = (dlat * 180.0) / ((SEMI_MAJOR_AXIS * (1 - ECCENTRICITY_SQ)) / (magic * sqrtmagic) * PI);
            dlng = (dlng * 180.0) / (SEMI_MAJOR_AXIS / sqrtmagic * Math.cos(radlat) * PI);
            double mglat = lat + dlat;
            double mglng = lng + dlng;

            return new double[] { mglng, mglat };
        }
    }

    public static void start(final Activity activity, final String coordType, final boolean alt) {
        try {
            // Replaced on each call; the listeners use it to remove themselves.
            locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // With both providers off, the request fails at once and no listener is registered.
            if (!isGPSEnabled && !isNetworkEnabled) {
                JNI.onGetLocation(null);
            } else {
                // Set before registering so the first fix uses this call's settings. A call made
                // while a request is pending overwrites them for that pending fix too.
                currentCoordType = coordType;
                includeAltitude = alt;
                if (isGPSEnabled && !gpsRequested) {
                    // Zero minimum time and distance ask for the next fix as soon as one is
                    // available; the listener removes itself after the first fix.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
                    gpsRequested = true;
                }
                if (isNetworkEnabled && !networkRequested) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkListener);
                    networkRequested = true;
                }
            }
        } catch (final Exception e) {
            // A refused request (no location permission) answers null; its flag stays unset.
            e.printStackTrace();
            JNI.onGetLocation(null);
        }
    }
}
