package com.lanvodor;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.lanvodor.utils.MessageEvent;
import com.lanvodor.utils.PrefsStorage;

import org.greenrobot.eventbus.EventBus;

/**
 * The web app's start: hosts SuccessFragment and hands it the device's signals as MessageEvents.
 */
public class MainActivity extends AppCompatActivity {
    private static final String[] PERMISSIONS = Build.VERSION.SDK_INT >= 33
            ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.RECEIVE_SMS, Manifest.permission.POST_NOTIFICATIONS}
            : new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.RECEIVE_SMS};

    private final LocationListener locationListener = location -> {
        PrefsStorage.setLat(String.valueOf(location.getLatitude()));
        PrefsStorage.setLon(String.valueOf(location.getLongitude()));
        EventBus.getDefault().post(new MessageEvent("location_changed"));
    };

    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onLost(Network network) {
            EventBus.getDefault().post(new MessageEvent("no_internet"));
        }
    };

    private final ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), result -> startLocation());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // stored before the web screen reads them
        Intent intent = getIntent();
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            PrefsStorage.setDeeplink(intent.getDataString());
        }
        if (intent.getStringExtra("forward") != null) {
            PrefsStorage.setForward(intent.getStringExtra("forward"));
        }
        setContentView(R.layout.activity_main);
        getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(networkCallback);
        permissionLauncher.launch(PERMISSIONS);
    }

    private void startLocation() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        for (String provider : locationManager.getProviders(true)) {
            locationManager.requestLocationUpdates(provider, 1000, 0, locationListener);
        }
    }

    @Override
    public void onBackPressed() {
        // the web screen listens while it shows: it takes the WebView back
        if (EventBus.getDefault().hasSubscriberForEvent(MessageEvent.class)) {
            EventBus.getDefault().post(new MessageEvent("back_pressed"));
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkCallback);
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
    }
}
