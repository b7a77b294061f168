/*
 * Keeps DataManager's mobile location current for as long as the service runs. On creation it
 * registers for network and GPS updates on the main looper, with at least 5000 ms and 10 m between
 * updates. It also seeds the value from the passive provider's last known fix. Each fix is stored
 * as a GPSAttribute with GPS enabled and latitude and longitude as decimal strings. onDestroy
 * unregisters the listener.
 */
package acti.mobile.client;

import acti.data.struct.DataManager;
import acti.data.struct.GPSAttribute;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.NonNull;

public class LocationListenerService extends Service implements LocationListener  {
    private LocationManager locationManager;
    private GPSAttribute myLatLng;

    public LocationListenerService() {
    }

    @Override
    public void onCreate() {
        initLocationManager();
        // requestLocationUpdates throws SecurityException unless location permission has already
        // been granted, so the service must start only after that.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10, this,getMainLooper());
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, this,getMainLooper());
        // The last known fix may be null when no provider has one yet. setLocation then leaves the
        // stored location unchanged.
        setLocation(locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER));

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the process is killed, the system restarts the service and delivers the last intent
        // again.
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void initLocationManager() {
        if (locationManager == null) {
            locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        }
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        // A new GPSAttribute is made for every fix rather than changing the one already given to
        // DataManager.
        if (location != null) {
            myLatLng = new GPSAttribute();
            myLatLng.setGPSEnable(true);
            myLatLng.setLatitude(String.valueOf(location.getLatitude()));
            myLatLng.setLongitude(String.valueOf(location.getLongitude()));
            DataManager.getInstance().setMobileLocation(myLatLng);
        }
    }
    private void setLocation(Location location) {
        if (location != null) {
            myLatLng = new GPSAttribute();
            myLatLng.setGPSEnable(true);
            myLatLng.setLatitude(String.valueOf(location.getLatitude()));
            myLatLng.setLongitude(String.valueOf(location.getLongitude()));
            if(DataManager.getInstance() != null){
                DataManager.getInstance().setMobileLocation(myLatLng);
            }
        }
    }
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

}
