/*
 * Shows a set of titled points on a Google map in a full-screen activity that native code starts,
 * and tells native code when the activity closes. show packs a native handle, the titles and a
 * flat latitude/longitude array into intent extras. onCreate reads these into parallel point and
 * marker lists, then asks for the map asynchronously. When the map arrives, the markers are added
 * and the camera is fitted to all points, with zoom held to at most 17. Static helpers check Play
 * services and do one-result geocoding in either direction.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * nativePtr comes from the "native" extra, stays 0 until extras are read, and is handed back on
 * finish. points and markerOptions are filled together, one entry per title, in the same order.
 */
public class MapImpl extends FragmentActivity implements OnMapReadyCallback {
	
	// Native handle
	private long nativePtr = 0L;
	
	// Map
	private GoogleMap map;
	
	// Set once the map is asked for; onMapReady is pending while map is still null
	private boolean mapRequested;
	
	//Points to display on map
	private final ArrayList<LatLng> points = new ArrayList<LatLng>();
	
	//Markers options to add to map
	private ArrayList<MarkerOptions> markerOptions = new ArrayList<MarkerOptions>();
	
	private native void NativeOnFinish(long nativeHandle);
	
	/**
	 * Needs App.sActivity to be set. Any result other than SUCCESS shows the library's error
	 * dialog with request code 1 and returns false.
	 */
	@Keep
	public static boolean checkPlayServices() {
		Activity activity = App.sActivity;
    	int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity.getApplicationContext());
    	if (resultCode != ConnectionResult.SUCCESS) {
    		Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, activity, 1);
    		errorDialog.show();
    		return false;
    	}
    	return true;
	}
	
	/**
	 * Asks for at most one match; an empty list or any exception yields null.
	 */
	@Keep
	public static Address getAddressByLocation(Geocoder geocoder, double latitude, double longitude) {
		try {
			List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
			if (addresses.size() > 0)
				return addresses.get(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	@Keep
	public static Geocoder getGeoCoder() {
		return new Geocoder(App.sActivity);
	}
	
	/**
	 * Same one-result lookup by place name, but only IOException is caught here, so other
	 * exceptions reach the caller.
	 */
	@Keep
	public static Address getLocationByAddress(Geocoder geocoder, String address) {
		try {
			List<Address> addresses = geocoder.getFromLocationName(address, 1);
			if (addresses.size() > 0)
				return addresses.get(0);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	private void initMap() {
		// Skips the request while one is pending or once the map is set, so onCreate followed by
		// onResume does not attach the callback twice.
		if (map == null && !mapRequested) {
			mapRequested = true;
			((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
		}
	}
	
	private void applyCameraAndMarkers() {
		if (!points.isEmpty()) {
			// The bounds fit waits for the first camera change. That listener then replaces itself
			// with one that, on the next change, brings zoom above 17 back to 17 and clears
			// itself, so each step runs once. With no points, no fit is set up, but the markers
			// are still added.
			map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition position) {
					LatLngBounds.Builder builder = new LatLngBounds.Builder();
					for (Iterator<LatLng> i = points.iterator(); i.hasNext();)
						builder.include(i.next());
								
		        	// The bounds include every point, padded by 50 pixels.
		        	map.a(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
		        	
		        	map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
						@Override
						public void onCameraChange(CameraPosition position) {
							if (position.zoom > 17)
								map.a(CameraUpdateFactory.newLatLngZoom(position.target, 17));
							map.setOnCameraChangeListener(null);
						}
					});
				}
			});
		}
		
		for (MarkerOptions marker : markerOptions)
			map.addMarker(marker);
	}
	
	/**
	 * coords holds one latitude/longitude pair per title, latitude first, so two titles need four
	 * doubles.
	 */
	@Keep
	public static void show(long nativePtr, String[] titles, double coords[]) {
		Activity activity = App.sActivity;
		Intent intent = new Intent(activity, MapImpl.class);
		Bundle extras = new Bundle();
		extras.putLong("native", nativePtr);
		extras.putStringArray("titles", titles);
		extras.putDoubleArray("coords", coords);
		intent.putExtras(extras);
		activity.startActivity(intent);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		applyCameraAndMarkers();
	}
	
	@Override
	public void finish() {
		// Native code is told before the activity closes; the handle is 0 if no extras were read.
		NativeOnFinish(nativePtr);	
		super.finish();
	}
	
	void setupWindow() {
		// Window features must be requested before setContentView, which is why onCreate calls
		// setupWindow first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	void readIntentExtras() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			nativePtr = extras.getLong("native");
			String[] titles = extras.getStringArray("titles");
			double[] coords = extras.getDoubleArray("coords");
			if (coords != null && coords.length > 0) {
				// The loop count follows titles, and point i reads coords[2i] and coords[2i+1].
				// For example, titles {"A","B"} with coords {55.7,37.6,59.9,30.3} put A at
				// (55.7,37.6) and B at (59.9,30.3).
				for (int i = 0; i < titles.length; i++) {
					LatLng latLng = new LatLng(coords[i * 2], coords[i * 2 + 1]);
					points.add(latLng);
					markerOptions.add(new MarkerOptions().position(latLng).dQ(titles[i]));
				}
			}
		}
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setupWindow();
    	setContentView(R.layout.map_impl);
    	// Extras are read before the map is requested, so both lists are full when onMapReady
    	// applies them.
    	readIntentExtras();
    	initMap();
    }

	@Override
	protected void onResume() {
		super.onResume();
		// After the first request this call does nothing, because of the guard in initMap.
		initMap();
	}
}
