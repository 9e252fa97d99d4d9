/*
 * Lets the user choose a home point and a geofence radius and saves them, with the zoom, through
 * GeofenceManager. onCreate reads the appliance, wires the search, radius, cancel and OK controls,
 * asks the map fragment for a map and connects a Google API client for location. onMapReady draws
 * a marker and circle at the saved home. onConnected checks location settings and, when no home is
 * saved yet, asks for one location fix that moves the camera, marker and circle there. Taps,
 * search and the radius dialog update the marker, circle, placeholder and zoom, and OK writes them
 * back; if Google Play services are unavailable, a placeholder view takes the map's role.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import jp.co.welrirel.hms.smartlink.AppModel;

import smartlink.appliance.Appliance;
import smartlink.appliance.GeofenceManager;
import smartlink.appliance.LayoutIds2;
import smartlink.appliance.Logger;
import smartlink.appliance.StringIds2;
import common.ViewIds;

public class LocationMapActivity extends BaseActivity implements
		OnMapReadyCallback,
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		LocationListener
{

	/**
	 * Request code for the location settings resolution; onActivityResult compares against it to
	 * recognise the settings dialog's answer.
	 */
	private static final int REQUEST_CHECK_SETTINGS = 900;
	private GoogleMap map;
	private GeofenceManager settings;
	private Marker marker;
	private Circle circle;
	private EditText searchField;

	/**
	 * Zoom level that OK saves with the home location; it is loaded from settings in onMapReady or
	 * showMapPlaceholder and is replaced by zoomToFit.
	 */
	private float zoom;
	private Handler handler = null;
	protected Appliance appliance = null;
	private String applianceName = null;
	private GoogleApiClient apiClient = null;
	/**
	 * Set to true by a map tap, a placeholder tap or a radius choice, and reset to false when OK
	 * is pressed.
	 */
	private boolean userAdjusted = false;
	// Set only where Google Play services cannot draw the map.
	private MapPlaceholderView placeholder = null;
	//GEOFENCE UNIT
	private static final String[] distanceLabels = {
		"200m", "500m", "1km", "2km", "5km", "10km"
	};
	/**
	 * Parallel to distanceLabels: the same index gives a label and its radius in metres, so a list
	 * position in the radius dialog indexes straight into this array.
	 */
	private static final int[] distanceValues = {
		200, 500, 1000, 2000, 5000, 10000
	};
	//マーカーの円の色(線部分)
	private static int strokeColor = Color.rgb(0x88, 0xbd, 0x45);
	//マーカーの円の色(塗られている部分)
	private static int fillColor = Color.argb(0x55, 0x88, 0xbd, 0x45);

	/**
	 *	画面遷移用intent作成
	 *	@param	intent	遷移用のIntent
	 *	@param	appliance	次の画面へ渡すAppliance
	 * 	@param	name	次の画面へ渡す製品名
	 */
	public static Intent createMapIntent(Intent intent, Appliance appliance,String name) {
	    // onCreate reads the extras back under these same keys and looks the appliance up by its
	    // key through AppModel.
	    intent.setAction("jp.co.welrirel.hms.smartlink.MAP");
	    intent.putExtra("appliance_id", appliance.getKey());
	    intent.putExtra("appliance_name", name);
	    return intent;
	}


	/**
	 * Geocodes the search text, asking for at most one result, and recentres on that result at the
	 * current zoom; only the camera moves, not the marker or circle. An empty result list or an
	 * IOException from the geocoder both end in the same "not found" toast.
	 */
	private void searchLocation() {
		if (map != null || placeholder != null) {

			Geocoder geocoder = new Geocoder(this, Locale.getDefault());
			try {
				List<Address> searchResults = geocoder.getFromLocationName(
						searchField.getText().toString(), 1);
				if (searchResults != null && searchResults.size() > 0) {
					LatLng target = new LatLng(
							searchResults.get(0).getLatitude(),
							searchResults.get(0).getLongitude());
					if (map != null) {
						map.moveCamera(CameraUpdateFactory.newLatLng(target));
					} else {
						placeholder.setCamera(target, zoom);
					}
				} else {
					showToast(StringIds2.location_not_found);
				}
			} catch (IOException e) {
				showToast(StringIds2.location_not_found);
			}

		}
	}

	/**
	 * Returns the shorter side of the visible map region in metres, or -1 when there is no map;
	 * for example a region 3000 m tall and 2000 m wide gives 2000.
	 */
	private float getVisibleMinSide() {
		if (map != null) {
			LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
			float height;
			{
				// Height is measured down the west edge, from the north-east latitude to the
				// south-west latitude at the same longitude.
				float[] h = new float[1];
				Location
						.distanceBetween(bounds.northeast.latitude,
								bounds.southwest.longitude, bounds.southwest.latitude,
								bounds.southwest.longitude, h);
				height = h[0];
			}
			float width;
			{
				// Width is measured along the north edge, from the west longitude to the east
				// longitude at the same latitude.
				float[] h = new float[1];
				Location
						.distanceBetween(bounds.northeast.latitude,
								bounds.southwest.longitude, bounds.northeast.latitude,
								bounds.northeast.longitude, h);
				width = h[0];
			}
			return height < width ? height : width;
		}

		return -1;

	}

	/**
	 * Returns without doing anything unless fine location permission is granted and the client is
	 * connected; otherwise it asks the fused provider for a single update, which arrives in
	 * onLocationChanged.
	 */
	private void requestLocationUpdates() {

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}

		if (apiClient == null || !apiClient.isConnected()) {
			return;
		}


		LocationRequest request = LocationRequest.create().setNumUpdates(1)
				.setInterval(5000)
				.setFastestInterval(16).setPriority(
						LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		LocationServices.FusedLocationApi.requestLocationUpdates(apiClient,
				request, this);
	}

	/**
	 *	引数の距離にズームレベルを調整する
	 *	@param distance	targetとなる距離(m)
	 */
	private void zoomToFit(float distance) {
		if (map != null) {

			// A negative value means no map, so the camera is left as it is.
			float minSize = getVisibleMinSide();
			if (minSize < 0) {
				return;
			}

			float zoom = map.getCameraPosition().zoom;
			if (Logger.debugEnabled) {
				Logger.debug(getClass(), "minSide=" + minSize + " apply to "
						+ distance + " at zoom=" + zoom);
			}

			// Each half zoom level scales the visible span by the square root of two, since a
			// whole level doubles the scale. Zooming out, for example, minSide 700 m and distance
			// 2000 m grows 700, 990, 1400, 1980, 2800 in four steps, so the zoom drops by 2.
			int count = 0;
			if (minSize < distance) {
				while (minSize < distance) {
					minSize *= 1.4142f;
					count++;
				}
				zoom -= count * 0.5f;
				if (zoom < map.getMinZoomLevel()) {
					zoom = map.getMinZoomLevel();
				}
			} else {
				// Zooming in shrinks by the same factor until the side is no longer above
				// distance, then backs off one step so the side still covers it: 5000 m for 1000 m
				// gives 3536, 2500, 1768, 1250, 884, five steps less one, so the zoom rises by 2
				// and the side becomes about 1250 m.
				while (minSize > distance) {
					minSize /= 1.4142f;
					count++;
				}
				--count;
				zoom += count * 0.5f;
				if (zoom > map.getMaxZoomLevel()) {
					zoom = map.getMaxZoomLevel();
				}

			}

			if (Logger.debugEnabled) {
				Logger.debug(getClass(), "zoom changes to " + zoom);
			}
			// Stored in the field so that OK saves the fitted zoom; the camera is centred on the
			// circle rather than on the old camera target.
			this.zoom = zoom;
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(circle.getCenter(), zoom));
		}
	}

	private void showToast(int message) {
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Moves whichever of the marker, circle and placeholder exist, so the same call serves both
	 * the map and the placeholder.
	 */
	private void updateMarkers(LatLng latlng) {
		if (marker != null) {
			marker.setPosition(latlng);
		}
		if (circle != null) {
			circle.setCenter(latlng);
		}
		if (placeholder != null) {
			placeholder.setPoint(latlng);
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onLocationChanged(Location location) {

		// The camera, marker and circle follow the fix only when a map exists; without one the fix
		// is dropped.
		if (map != null) {
			LatLng latlng = new LatLng(location.getLatitude(),
					location.getLongitude());
			map.animateCamera(CameraUpdateFactory.newLatLng(latlng));
			updateMarkers(latlng);
		}
		if (apiClient != null) {
			// Removing the listener after the first fix keeps this a single lookup, in line with
			// the single-update request.
			LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		// This high-accuracy request is only used for the settings check, and setAlwaysShow(true)
		// asks for the settings dialog to be shown; the location request itself uses balanced
		// power accuracy.
		LocationRequest request = LocationRequest.create().setPriority(
				LocationRequest.PRIORITY_HIGH_ACCURACY);

		LocationSettingsRequest builder = new LocationSettingsRequest.Builder()
				.addLocationRequest(request).setAlwaysShow(true).build();

		//設定値チェック結果の取得
		LocationServices.SettingsApi.checkLocationSettings(apiClient, builder).setResultCallback(new ResultCallback<Result>()
		{
			@Override
			public void onResult(Result locationSettingsResult) {

				Status status = locationSettingsResult.getStatus();
				// SUCCESS fetches the current location only when no home is saved, so a saved home
				// is not moved; RESOLUTION_REQUIRED opens the system dialog whose answer reaches
				// onActivityResult; any other code leaves the map at the saved home.
				switch (status.getStatusCode()) {
					//GPSの設定成功
					case CommonStatusCodes.SUCCESS:
						if (!settings.hasHomeLocation()) {
							requestLocationUpdates();
						}
						break;
					//GPSの設定が必要,ダイアログの表示する
					case CommonStatusCodes.RESOLUTION_REQUIRED:
						try {
							status.startResolutionForResult(
									LocationMapActivity.this, REQUEST_CHECK_SETTINGS);
						} catch (IntentSender.SendIntentException e) {
							Logger.error(LocationMapActivity.class,
									"cannot start resolution");
						}
						break;
					//GPSの設定状況不明,終了
					default:
						break;
				}

			}
		});

	}

	@Override
	public void onMapReady(GoogleMap googleMap) {

		map = googleMap;
		// Returning true consumes the marker click, so the map's default marker click handling
		// does not run.
		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {
				// prevent click event
				return true;
			}

		});

		// Marker, camera and circle all start from the stored home, radius and zoom.
		LatLng home = settings.getHomeLocation();
		int radius = settings.getRadius();
		marker = map
				.addMarker(new MarkerOptions()
						.position(home)
						);

		zoom = settings.getZoom();
		map.animateCamera(CameraUpdateFactory.newLatLngZoom(home, zoom));

		circle = map
				.addCircle(new CircleOptions().center(home).radius(radius)
						.strokeColor(strokeColor)
						.fillColor(fillColor));

		// The my-location layer is turned on only when fine location permission is already
		// granted.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			//マップ上の現在地表示を有効にする
			map.setMyLocationEnabled(true);
		}

		if (!settings.hasHomeLocation()) {
			map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {

				@Override
				public void onCameraIdle() {
					// Refits the zoom to the circle's diameter once, the first time the camera
					// settles. This is only done while no home location is saved, so a saved zoom
					// is not overridden.
					map.setOnCameraIdleListener(null);
					zoomToFit( (float)circle.getRadius() * 2 );
				}
			});
		}

		// A tap moves the marker and circle to the tapped point; the radius is kept.
		map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

			@Override
			public void onMapClick(LatLng latlng) {
				updateMarkers(latlng);
				userAdjusted = true;
			}
		});

	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Accepting the settings dialog leads into the same step as a SUCCESS status, fetching a
		// location only while no home is saved.
		if (requestCode == REQUEST_CHECK_SETTINGS) {
			switch (resultCode) {
				case Activity.RESULT_OK:
					if (!settings.hasHomeLocation()) {
						requestLocationUpdates();
					}
					break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(LayoutIds2.activity_location_map);
		handler = new Handler();

		//設定値取得
		settings = GeofenceManager.getInstance(this);

		String applianceId = null;
	 	// After recreation the appliance comes from the saved bundle; on first start it is looked
	 	// up by the intent's id and made the current device in AppModel.
	 	if (savedInstanceState != null) {
			appliance = savedInstanceState.getParcelable("APPLIANCE");
			applianceName = savedInstanceState.getString("APPLIANCE_NAME");
		} else {
			Intent intent = getIntent();
			applianceId = intent.getStringExtra("appliance_id");
			appliance = AppModel.getInstance().findDevice(applianceId);
			AppModel.getInstance().setCurrentDevice(appliance);
			applianceName = intent.getStringExtra("appliance_name");
		}

		androidx.appcompat.widget.Toolbar toolbar = (androidx.appcompat.widget.Toolbar)findViewById(ViewIds.toolbar);
		setSupportActionBar(toolbar);

		// 空気清浄機の場合はタイトルを設定
		if(getSupportActionBar()!=null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			// The title is replaced only for the AIR_CLEANER type; appliance must be non-null
			// here.
			if(appliance.applianceType.equals("AIR_CLEANER")){
				getSupportActionBar().setTitle(getString(StringIds2.air_cleaner_title));

			}
		}

		//フィールドにEnterKey処理追加
		searchField = (EditText) findViewById(ViewIds.search_text);
		searchField
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Only the Done action starts a search; returning false lets the
						// TextView's default handling of the action run as well.
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							searchLocation();
						}

						return false;
					}
				});
		Button button = (Button) findViewById(ViewIds.search_button);
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(v.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
				searchLocation();
			}
		});

		// The label is found by matching the saved radius against distanceValues; with no match
		// the index stays 0 and the first label is shown.
		button = (Button) findViewById(ViewIds.radius_button);
		int defaultRadius = settings.getRadius();
		int defaultIndex = 0;
		for (int i = 0; i < distanceValues.length; ++i) {
			if (distanceValues[i] == defaultRadius) {
				defaultIndex = i;
				break;
			}
		}
		button.setText(distanceLabels[defaultIndex]);
		button.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Dialog id 1 is the radius list, built in onCreateDialog and filled in
				// onPrepareDialog.
				showDialog(1);
			}
		});

		button = (Button) findViewById(ViewIds.cancel_button);
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		button = (Button) findViewById(ViewIds.ok_button);
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Nothing is saved if neither the map nor the placeholder is ready. The radius is
				// truncated to whole metres.
				if( (marker != null) && (circle != null) ) {
					settings.saveHomeLocation(marker.getPosition(),
								(int) circle.getRadius(), zoom);
				} else if (placeholder != null) {
					settings.saveHomeLocation(placeholder.getPoint(), placeholder.getRadius(), zoom);
				}
				userAdjusted = false;
				finish();
			}
		});


		// The map is requested even when Play services are missing; in that case the placeholder
		// is shown as well and updateMarkers feeds whichever of them is present.
		SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager()
		        .findFragmentById(ViewIds.map);
		mapFragment.getMapAsync(this);
		if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS) {
			showMapPlaceholder();
		}

		// The client reports back through onConnected and onConnectionFailed and is disconnected
		// in onDestroy.
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(
				this);
		builder.addApi(LocationServices.API);
		builder.addConnectionCallbacks(this);
		builder.addOnConnectionFailedListener(this);
		apiClient = builder.build();
		apiClient.connect();

	}

	/**
	 * Without Google Play services the map stays empty: a plain placeholder then shows the saved
	 * home and radius, and a tap on it picks the point as a tap on the map would.
	 */
	private void showMapPlaceholder() {
		// The placeholder is given the saved zoom, home and radius, matching what onMapReady draws
		// on the map.
		zoom = settings.getZoom();
		placeholder = (MapPlaceholderView) findViewById(ViewIds.map_placeholder);
		placeholder.setVisibility(View.VISIBLE);
		placeholder.setCamera(settings.getHomeLocation(), zoom);
		placeholder.setPoint(settings.getHomeLocation());
		placeholder.setRadius(settings.getRadius());
		placeholder.setOnPointListener(latlng -> {
			updateMarkers(latlng);
			userAdjusted = true;
		});
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle options) {
		// When isRedirected returns true no dialog is built for any id.
		if (isRedirected())
		{
			return null;
		} else if (id == 1) {

			final AlertDialog dialog = new AlertDialog.Builder(this,
					AlertDialog.THEME_HOLO_LIGHT).create();

			dialog.setCanceledOnTouchOutside(false);
			LinearLayout linear = (LinearLayout) getLayoutInflater().inflate(
					LayoutIds2.dialog_radius, null);
			dialog.setView(linear);
			Button cancelButton = (Button) linear.findViewById(ViewIds.dialog_cancel_button);
			cancelButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			ListView listView = (ListView) linear.findViewById(ViewIds.radius_list);
			listView.setOnItemClickListener(new OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Button button = (Button) findViewById(ViewIds.radius_button);
						button.setText(((TextView) view).getText());
						// The position indexes distanceValues because onPrepareDialog fills the
						// list from distanceLabels in the same order.
						int radius = distanceValues[position];
						if (circle != null) {
							circle.setRadius(radius);
						}
						if (placeholder != null) {
							placeholder.setRadius(radius);
						}
						userAdjusted = true;
						// Fits the zoom to the circle's diameter; zoomToFit does nothing without a
						// map.
						zoomToFit(radius * 2);

					dialog.dismiss();
				}

			});

			return dialog;
		}

		return super.onCreateDialog(id, options);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the connection opened in onCreate.
		if (apiClient != null) {
			apiClient.disconnect();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		// The Up button leaves without saving, the same as the cancel button.
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle options) {
		if (isRedirected())
		{
			return;
		} else if (id == 1) {
			// A new adapter is built each time the dialog is shown, always listing the labels in
			// array order.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					LayoutIds2.radius_list_item);
			for (String label : distanceLabels) {
				adapter.add(label);
			}
			ListView listView = (ListView) dialog.findViewById(ViewIds.radius_list);
			listView.setAdapter(adapter);
		} else {
			super.onPrepareDialog(id, dialog, options);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		if (Logger.debugEnabled) {
			Logger.debug(getClass(), ">> onRestoreInstanceState <<");
		}
		// Removing the framework's saved dialog state before the base restore keeps managed
		// dialogs from being recreated on restore.
		state.remove("android:savedDialogs");
		super.onRestoreInstanceState(state);
		appliance = state.getParcelable("APPLIANCE");
		applianceName = state.getString("APPLIANCE_NAME");
	}

	@Override
	protected void onSaveInstanceState(Bundle out) {
		if (Logger.debugEnabled) {
			Logger.debug(getClass(), ">> onSaveInstanceState <<");
		}
		super.onSaveInstanceState(out);
		// These keys are read back in both onCreate and onRestoreInstanceState.
		out.putParcelable("APPLIANCE", appliance);
		out.putString("APPLIANCE_NAME", applianceName);
	}





}
