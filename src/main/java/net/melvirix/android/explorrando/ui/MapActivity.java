/*
 * Shows a track on a map and reacts to the user's position and heading. It loads the current
 * Track, draws its points as markers and its route as a polyline, and gets GPS fixes and
 * orientation-sensor readings through the inner LocationSourceImpl. Each fix moves the my-location
 * circle and marker, may pan the camera, and is checked against the track's enabled, not yet
 * launched points: a point in range either opens a PointDialogFragment or starts PointActivity.
 * Map objects exist only after onMapReady, so callbacks test mMap or mMarkers before using them.
 * Flags such as keepMyLocation, focusedOnMyLocation and animated are shared by the click handler,
 * the gesture listener, camera clamping and location updates, and a warning pane reports GPS off,
 * no fix or an unreliable compass.
 */
package net.melvirix.android.explorrando.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.common.base.Strings;
import com.google.maps.android.SphericalUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.melvirix.android.explorrando.R;
import net.melvirix.android.explorrando.audio.SoundPlayer;
import net.melvirix.android.explorrando.content.DataUtils;
import net.melvirix.android.explorrando.content.Point;
import net.melvirix.android.explorrando.content.Track;
import net.melvirix.android.explorrando.map.LocalTileProvider;
import net.melvirix.android.explorrando.map.MarkerManager;
import net.melvirix.android.explorrando.ui.fab.FloatingActionButton;
import net.melvirix.android.explorrando.ui.fab.FloatingActionsMenu;
import net.melvirix.android.explorrando.ui.fragments.CustomMapFragment;
import net.melvirix.android.explorrando.ui.fragments.PointDialogFragment;
import net.melvirix.android.explorrando.util.DialogUtils;
import net.melvirix.android.explorrando.util.HelpUtils;
import net.melvirix.android.explorrando.util.LogUtils;
import net.melvirix.android.explorrando.util.PrefUtils;
import net.melvirix.android.explorrando.util.TypefaceUtils;
import net.melvirix.android.showcaseview.OnShowcaseEventListener;
import net.melvirix.android.showcaseview.ShowcaseView;
import net.melvirix.android.showcaseview.targets.Target;
import net.melvirix.android.showcaseview.targets.ViewTarget;

/**
 * Activity that registers itself as the listener for view clicks, marker clicks, camera changes,
 * permission results, menu expand and collapse, and help showcase events, so most user input
 * arrives through its own methods.
 */
public class MapActivity
    extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback, View.OnClickListener,
                                    View.OnLongClickListener, GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener,
                                    OnMapReadyCallback, FloatingActionsMenu.OnFloatingActionsMenuUpdateListener, OnShowcaseEventListener {
  public static final String TAG = LogUtils.makeLogTag(MapActivity.class);

  private FloatingActionButton fabMyLocation;
  private FloatingActionsMenu menu;
  private View menuBackground;

  private LinearLayout warningPane;
  private TextView tvWarning;
  private ImageView ivWarning;

  /**
   * Raw reliability from the latest sensor event and the time it last flipped; onSensorChanged
   * copies it into compassReliable only after it has held for more than one second.
   */
  private boolean compassStateReliable = false;
  private long lastCompassStateChanged = 0;
  /**
   * Time the compass warning was last shown by updateWarning; an unreliable state is adopted only
   * if more than 10 seconds have passed since then.
   */
  private long lastCompassWarning = 0;

  /**
   * True while the camera follows the user's position; toggled by the my-location button and
   * cleared by scrolls, flings, bounds clamping and a compass reset.
   */
  private boolean keepMyLocation = false;
  /**
   * Set equal to keepMyLocation on each toggle; lets heading updates rotate the camera while
   * following.
   */
  private boolean followMyHeading = false;
  /**
   * True while an animated move to the user's position runs, so only one such animation is started
   * at a time.
   */
  private boolean animated = false;
  /**
   * Becomes true when that animation finishes; from then on each fix moves the camera instantly
   * instead of animating.
   */
  private boolean focusedOnMyLocation = false;

  /**
   * These three flags feed updateWarning, which checks them in this order and shows only the first
   * one that is false.
   */
  private boolean gpsEnabled = false;
  private boolean hasFix = false;
  private boolean compassReliable = false;
  private ImageView ivCompass;

  /**
   * Null until onMapReady; several methods return early or skip work while it is null.
   */
  private GoogleMap mMap;
  private MarkerManager mMarkerManager;
  /**
   * Track point markers; clicks on them open the point dialog through onMarkerClick.
   */
  private MarkerManager.Collection mMarkers;
  /**
   * Holds the my-location marker; a click on it opens the nearest point marker instead.
   */
  private MarkerManager.Collection mNeutralMarkers;
  private Polyline mRoutePolyline;
  /**
   * Maps a marker id to its point id; rebuilt on each setupMarkers call and read by onMarkerClick.
   */
  private HashMap<String, Long> mPointIndexer;
  /**
   * Loaded in onCreate and re-read in onActivityResult; null means no track is selected and only
   * the error dialog is shown.
   */
  private Track mTrack = null;
  private LocationSourceImpl mLocationSource;
  private Handler mHandler;

  private TileOverlay mLocalTiles;
  /**
   * Set only for a custom layer that has an archive; while it is non-null, onCameraChange keeps
   * the camera within the layer's zoom range and bounds.
   */
  private LocalTileProvider mTileProvider;
  private SoundPlayer mSoundPlayer;

  private View mainLayout;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Makes the hardware volume keys adjust the music stream while this screen is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    setContentView(R.layout.activity_map);
    getToolbar().setVisibility(View.GONE);
    mSoundPlayer = new SoundPlayer(this);
    // Loaded once here so checkPointsToLaunch can play it by resource id.
    mSoundPlayer.loadSound(R.raw.point_sound);


    mainLayout = findViewById(R.id.main_content);

    ivCompass = (ImageView) findViewById(R.id.ivCompass);
    fabMyLocation = (FloatingActionButton) findViewById(R.id.fabMyLocation);
    menu = (FloatingActionsMenu) findViewById(R.id.map_menu);
    menuBackground = findViewById(R.id.menuBackground);

    warningPane = (LinearLayout) findViewById(R.id.warningPane);
    tvWarning = (TextView) findViewById(R.id.tvWarning);
    ivWarning = (ImageView) findViewById(R.id.ivWarning);

    TypefaceUtils.setTypeface(this, tvWarning, Typeface.ITALIC);

    ivCompass.setOnClickListener(this);
    fabMyLocation.setOnClickListener(this);
    menu.findViewById(R.id.tracks).setOnClickListener(this);
    findViewById(R.id.fab_help).setOnClickListener(this);
    findViewById(R.id.fab_about).setOnClickListener(this);
    findViewById(R.id.fab_settings).setOnClickListener(this);
    menu.setOnFloatingActionsMenuUpdateListener(this);
    menuBackground.setOnClickListener(this);

    mTrack = DataUtils.getTrack(this);
    mHandler = new Handler();
    setTitle(getString(R.string.map_title));

    // Without a track nothing else is set up: the dialog cannot be cancelled, and its only button
    // clears the stored track, opens HomeActivity and finishes this activity.
    if (mTrack == null) {
      Dialog dialog = DialogUtils.createErrorDialog(this, R.string.no_track_title, R.string.no_track_msg,
          null, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              if (PrefUtils.areUserActionsLimited(MapActivity.this)) {
                PrefUtils.resetHelps(MapActivity.this);
              }
              DataUtils.setTrack(MapActivity.this, null);
              startActivity(new Intent(MapActivity.this, HomeActivity.class));
              finish();
            }
          }, null);
      dialog.setCancelable(false);
      dialog.show();
    } else {
      // Builds the launch candidates before any location fix can arrive.
      reloadPointsToLaunch();

      // Starts the 50 ms loop that rotates the compass icon; it keeps reposting itself until
      // onDestroy clears mHandler.
      mHandler.postDelayed(updateCompassThread, 0);
      // gpsEnabled, hasFix and keepMyLocation all start false, so this shows the GPS warning and
      // the not-following icon until activate reads the real provider state.
      updateWarning();
      updateMyLocationButton();
      int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
      // Without Play services only the error dialog (request code 1) is shown and the map is never
      // requested, so mMap stays null.
      if (status != ConnectionResult.SUCCESS) {
        Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(this, status, 1);
        dlg.show();
      } else {
        ((CustomMapFragment)getFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);

        // Shows the help showcase on the first visit; displayHelp sets the flag so it is shown
        // only once.
        if (!PrefUtils.getBoolean(this, "pref_map_help_shown", false)) {
          displayHelp();
        }
      }
    }
  }


  @Override
  protected void onResume() {
    super.onResume();
    // The location source is created once and kept across pause and resume; it is deactivated only
    // in onDestroy.
    if (mLocationSource == null) {
      mLocationSource = new LocationSourceImpl(this);
    }

    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) {
      // Permission is requested here only after the help has been seen and while no showcase is
      // open; otherwise onShowcaseViewDidHide asks after the last help step.
      if(PrefUtils.getBoolean(this, "pref_map_help_shown", false)
          && (showCase == null || !showCase.isShowing())) {
        requestLocationPermission();
      }
    } else {
      // Deactivating before activating unregisters this listener first, so updates are not
      // registered twice; activate gets null because the activity draws its own location marker
      // and circle instead of using the map's location layer.
      mLocationSource.deactivate();
      mLocationSource.activate(null);
    }

    // Re-enables launch checks, which an automatic launch turns off before starting PointActivity.
    checkPoints = true;

    // A triggered point whose dialog was not shown (the show threw and left mLastDisplayedPoint
    // null) gets its dialog here; the comparison is by reference.
    if (mLastTriggeredPoint != null && mLastTriggeredPoint != mLastDisplayedPoint) {
      Fragment prev = getSupportFragmentManager().findFragmentByTag(PointDialogFragment.TAG);
      if (prev instanceof DialogFragment) {
        ((DialogFragment)prev).dismissAllowingStateLoss();
      }

      // Create and show the dialog.
      try {
        PointDialogFragment.newInstance(mLastTriggeredPoint).show(getSupportFragmentManager(), PointDialogFragment.TAG);
        // Recording the shown point stops later resumes from showing the same dialog again.
        mLastDisplayedPoint = mLastTriggeredPoint;
      } catch (Exception e) {
        LogUtils.LOGE(TAG, "error occurred displaying point dialog", e);
        mLastDisplayedPoint = null;
      }
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  /**
   * Clears the compass loop and any pending one-second marker reveals, stops location and sensor
   * updates, and frees the sound player before the superclass teardown.
   */
  @Override
  protected void onDestroy() {
    if (mHandler != null) {
      mHandler.removeCallbacksAndMessages(null);
    }
    if (mLocationSource != null) {
      mLocationSource.deactivate();
    }
    if (mSoundPlayer != null) {
      mSoundPlayer.release();
      mSoundPlayer = null;
    }
    super.onDestroy();
  }

  /**
   * Replaces all point markers and rebuilds the marker-to-point index. Does nothing when the track
   * has no points or before initMap has created mMarkers. With drop set, each marker is hidden
   * and, one second later, shown again and animated falling from the top of the screen.
   */
  private void setupMarkers(boolean drop) {
    if (mTrack.points != null && mTrack.points.size() > 0) {
      if (mMarkers != null) {
        mMarkers.clear();

        mPointIndexer = new HashMap<String, Long>();

        // Generated once and shared by every point that has no usable custom image.
        Bitmap defaultMarker = generateMarker(R.drawable.ic_default_marker);
        for (Point point : mTrack.points) {
          // The anchor (0.5, 1) puts the bottom centre of the icon on the point's location.
          MarkerOptions options = new MarkerOptions().position(point.location).title(point.name)
              .snippet(point.description).anchor(0.5f, 1f)
              .icon(BitmapDescriptorFactory.fromBitmap(defaultMarker));
          // A custom image is used only when its file exists and decodes; a null decode falls back
          // to the default icon, and an exception leaves the default icon already set in options.
          if (point.marker != null && new File(point.marker.image).exists()) {
            try {
              final Bitmap marker = generateMarker(point.marker.image);
              if (marker != null) {
                options.icon(BitmapDescriptorFactory.fromBitmap(marker));
                if (point.marker.anchor != null) {
                  options.anchor(point.marker.anchor.x, point.marker.anchor.y);
                }
              } else {
                options.icon(BitmapDescriptorFactory.fromBitmap(defaultMarker));
              }
            } catch (Exception e) {
              LogUtils.LOGE(TAG, "error occurred loading marker", e);
            }
          }
          final Marker marker = mMarkers.addMarker(options);
          // Lets onMarkerClick find the point when only the marker is known.
          mPointIndexer.put(marker.getId(), point.id);

          // New markers are visible by default, so each one is hidden here and revealed by the
          // delayed runnable.
          if (drop && marker.isVisible()) {
            marker.setVisible(false);
            mHandler.postDelayed(new Runnable() {
              @Override
              public void run() {
                marker.setVisible(true);
                dropMarker(marker);
              }
            }, 1000);
          }
        }
      }
    }
  }


  /**
   * Decodes a drawable and scales it to the list_spacing_large height, keeping its aspect ratio;
   * for example a 60x120 image with a 48 px height becomes 24x48. The decoded original is recycled
   * after scaling, and null is returned when decoding fails.
   */
  private Bitmap generateMarker(int resId) {
    int markerHeight = (int) getResources().getDimension(R.dimen.list_spacing_large);
    Bitmap b = BitmapFactory.decodeResource(getResources(), resId);
    Bitmap resizedBitmap = null;
    if (b != null) {
      float ar = (float) b.getWidth() / (float) b.getHeight();
      resizedBitmap = Bitmap.createScaledBitmap(b, (int)(markerHeight * ar), markerHeight, false);
      b.recycle();
    }
    return resizedBitmap;
  }

  /**
   * Same scaling for an image file on disk; a null result makes setupMarkers fall back to the
   * default icon.
   */
  private Bitmap generateMarker(String path) {
    int markerHeight = (int) getResources().getDimension(R.dimen.list_spacing_large);
    Bitmap b = BitmapFactory.decodeFile(path);
    Bitmap resizedBitmap = null;
    if (b != null) {
      float ar = (float) b.getWidth() / (float) b.getHeight();
      resizedBitmap = Bitmap.createScaledBitmap(b, (int)(markerHeight * ar), markerHeight, false);
      b.recycle();
    }
    return resizedBitmap;
  }

  /**
   * Removes any earlier route line, then draws the track's route at z-index 1, below the
   * my-location circle at 2. The width is given in dp, 8 when route.width is zero or less; the
   * colour is route_color when the string is null or empty, otherwise parsed with
   * Color.parseColor.
   */
  private void setupRoute() {
    if (mRoutePolyline != null) {
      mRoutePolyline.remove();
    }
    if (mTrack.route != null && mTrack.route.points != null) {
      List<LatLng> path = new ArrayList<>(mTrack.route.points);

      // Converts dp to pixels; for example 8 dp on a screen with density 2.0 gives 16 px.
      int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mTrack.route.width > 0 ? mTrack.route.width : 8, getResources().getDisplayMetrics());

      mRoutePolyline = mMap.addPolyline(new PolylineOptions()
                                                    .addAll(path)
                                                    .zIndex(1)
                                                    .color(Strings.isNullOrEmpty(mTrack.route.color) ? getResources().getColor(R.color.route_color) : Color.parseColor(mTrack.route.color))
                                                    .width(width));
      // initMap already centres on the points, so the route only places the camera for a track
      // without points; zoom is fixed at 14 and the bounds only provide the centre.
      if ((mTrack.points == null || mTrack.points.size() <= 0) && path != null && path.size() > 0) {
        final LatLngBounds.Builder builder = LatLngBounds.builder();
        for (int index = 0; index < path.size(); index++) {
          builder.include(path.get(index));
        }
        final LatLngBounds bounds = builder.build();
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 14));
      }
    }
  }


  /*
   * Points to launch handling
   */
  private ArrayList<Point> mPointsToLaunch = null;
  /**
   * The last point selected by checkPointsToLaunch; compared with mLastDisplayedPoint to tell
   * whether its dialog or activity was actually shown.
   */
  private Point mLastTriggeredPoint = null;
  private Point mLastDisplayedPoint = null;
  /**
   * Gate for launch checks: false until the first onResume and after an automatic launch.
   */
  private boolean checkPoints = false;

  /**
   * Collects enabled, not yet launched points whose launchType is automatic or semi-automatic;
   * other points open only when their marker is tapped. launchType is assumed non-null here.
   */
  private void reloadPointsToLaunch() {
    mPointsToLaunch = new ArrayList<>();
    if (mTrack.points != null) {
      for (int i = 0; i < mTrack.points.size(); i++) {
        Point p = mTrack.points.get(i);
        if (p.enabled && !p.launched
            && (p.launchType.equals("automatic") || p.launchType.equals("semi-automatic"))) {
          mPointsToLaunch.add(p);
        }
      }
    }
  }

  /**
   * Requests fine location with request code 0, which onRequestPermissionsResult handles; when a
   * rationale should be shown, the request waits until the user taps OK on a snackbar that stays
   * until acted on.
   */
  private void requestLocationPermission() {
    if (ActivityCompat.shouldShowRequestPermissionRationale(MapActivity.this,
        Manifest.permission.ACCESS_FINE_LOCATION)) {
      // Provide an additional rationale to the user if the permission was not granted
      // and the user would benefit from additional context for the use of the permission.
      // For example, if the request has been denied previously.
      Snackbar.make(mainLayout, R.string.permission_location_rationale,
          Snackbar.LENGTH_INDEFINITE)
          .setAction(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {

              // Request the permission again.
              ActivityCompat.requestPermissions(MapActivity.this,
                  new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                  0);
            }
          })
          .show();

    } else {

      // Location permission has not been granted yet, request it.
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
          0);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // On grant, restarting the location source starts GPS updates now instead of at the next
    // resume; other request codes go to the superclass.
    if (requestCode == 0) {
      // Check if the only required permission has been granted
      if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        // Location permission has been granted, location updates can be started
        LogUtils.LOGI(TAG, "ACCESS FINE LOCATION permission has now been granted.");
        Snackbar.make(mainLayout, R.string.permission_location_granted,
            Snackbar.LENGTH_SHORT)
            .show();

        mLocationSource.deactivate();
        mLocationSource.activate(null);
      } else {
        LogUtils.LOGI(TAG, "ACCESS FINE LOCATION permission was NOT granted.");
        Snackbar.make(mainLayout, R.string.permissions_not_granted,
            Snackbar.LENGTH_SHORT)
            .show();
      }

    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  /**
   * Picks one candidate within its launch distance of the fix. The nearest wins, except that a
   * semi-automatic point never replaces an already selected automatic one, so list order matters.
   * Example: automatic A at 30 m and semi-automatic S at 10 m, both in range. If A comes first, S
   * is skipped and A is chosen; if S comes first, A does not replace it because 30 m is not
   * nearer, so S is chosen.
   */
  private void checkPointsToLaunch(Location newLocation) {
    if (checkPoints && mPointsToLaunch != null) {
      Point selected = null;
      // Only a starting value; the first point in range replaces it, since selected is still null.
      double nearDistance = Float.MAX_VALUE;
      LatLng loc =  new LatLng(newLocation.getLatitude(), newLocation.getLongitude());
      for (int i = 0; i < mPointsToLaunch.size(); i++) {
        Point p = mPointsToLaunch.get(i);
        if (!p.launched) {
          // Distance along the sphere in meters, compared directly with the point's
          // launchDistance.
          double distance = SphericalUtil.computeDistanceBetween(loc, p.location);
          if (!(distance > p.launchDistance)) {
            if (selected == null || (!p.launchType.equals("semi-automatic") || !selected.launchType.equals("automatic"))) {
              if (selected == null || distance < nearDistance) {
                selected = p;
                nearDistance = distance;
              }
            }
          }
        }
      }
      if (selected != null) {
        final Fragment dialogFragment = getSupportFragmentManager().findFragmentByTag(PointDialogFragment.TAG);
        // Same point while its dialog is still attached: nothing changes, so staying in range does
        // not reopen the dialog on every fix.
        if (dialogFragment != null && mLastTriggeredPoint != null && mLastTriggeredPoint.id == selected.id) {
          return;
        }

        // Sound and vibration only when the selection changes; the pattern means no delay then 100
        // ms of vibration, and -1 means it does not repeat.
        if (mSoundPlayer != null
            && (mLastTriggeredPoint == null || mLastTriggeredPoint.id != selected.id)) {
          mSoundPlayer.play(R.raw.point_sound, 1);
          Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
          long[] pattern = {0, 100};
          v.vibrate(pattern, -1);
        }

        // mLastDisplayedPoint is cleared so that a failed show leaves the two unequal, which
        // onResume uses to retry.
        mLastTriggeredPoint = selected;
        mLastDisplayedPoint = null;

        // A semi-automatic point is not marked launched and stays a candidate, so after its dialog
        // is closed the next fix in range shows it again, without sound because the id is
        // unchanged.
        if (selected.launchType.equals("semi-automatic")) {
          // Remove any currently showing dialog before showing the new one.
          Fragment prev = getSupportFragmentManager().findFragmentByTag(PointDialogFragment.TAG);
          if (prev instanceof DialogFragment) {
            ((DialogFragment)prev).dismissAllowingStateLoss();
          }

          // Create and show the dialog.
          try {
            PointDialogFragment.newInstance(selected).show(getSupportFragmentManager(), PointDialogFragment.TAG);
            mLastDisplayedPoint = mLastTriggeredPoint;
          } catch (Exception e) {
            LogUtils.LOGE(TAG, "error occurred displaying point dialog", e);
            mLastDisplayedPoint = null;
          }
        } else if (selected.launchType.equals("automatic")) {
          // Stops further triggers until onResume sets checkPoints again after PointActivity
          // returns; the launched flag keeps this point from firing twice, and marking it displayed
          // keeps onResume from showing its dialog.
          checkPoints = false;
          selected.launched = true;
          mLastDisplayedPoint = selected;
          Intent intent = new Intent(MapActivity.this, PointActivity.class);
          intent.putExtra("point", selected);
          // Request code 0; the result comes back to onActivityResult.
          startActivityForResult(intent, 0);
        }
      }
    }
  }

  /**
   * Shows at most one warning, by priority: GPS off (tapping the text opens location settings), no
   * fix yet, unreliable compass (with a rotate icon); otherwise hides the pane. It runs on
   * provider changes, the first fix and every stable sensor event.
   */
  private void updateWarning() {
    if (!gpsEnabled) {
      tvWarning.setText(R.string.warning_gps);
      warningPane.setVisibility(View.VISIBLE);
      ivWarning.setVisibility(View.GONE);
      tvWarning.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          Intent callGPSSettingIntent = new Intent(
              android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
          // Starts the settings screen in its own task.
          callGPSSettingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(callGPSSettingIntent);
        }
      });
    } else {
      // Removes the settings action so the other warnings are not tappable.
      tvWarning.setOnClickListener(null);
      if (!hasFix) {
        tvWarning.setText(R.string.warning_gps_fix);
        warningPane.setVisibility(View.VISIBLE);
        ivWarning.setVisibility(View.GONE);
      } else if (!compassReliable) {
        tvWarning.setText(R.string.warning_compass_fix);
        ivWarning.setImageResource(R.drawable.ic_rotate_3d);
        warningPane.setVisibility(View.VISIBLE);
        ivWarning.setVisibility(View.VISIBLE);

        // While the compass warning stays visible, each call refreshes this time, which keeps
        // onSensorChanged from clearing the unreliable state for the next 10 seconds.
        lastCompassWarning = System.currentTimeMillis();
      } else {
        warningPane.setVisibility(View.GONE);
      }
    }
  }


  /**
   * Zoom limits and bounds of the track's layer; a zoom value of 0 means no limit on that side.
   */
  private int minZoom = 0;
  private int maxZoom = 0;
  private LatLngBounds mBounds = null;

  /**
   * Applies only to custom tile layers: first pulls the camera back into the layer's zoom range,
   * then into its bounds. Each correction is an animated move that fires this callback again, so
   * the zoom is fixed first and the position on a later pass.
   */
  @Override
  public void onCameraChange(CameraPosition pos) {
    if (mTileProvider != null) {
      if (minZoom > 0 && pos.zoom < minZoom) {
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(pos.target, minZoom), 500, null);
      } else if (maxZoom > 0 && pos.zoom > maxZoom) {
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(pos.target, maxZoom), 500, null);
      } else {
        // Clamps each coordinate separately to the bounds. Example: bounds from 45,6 to 46,7 and a
        // target of 46.5,5.8 give a move to 46,6 at the same zoom; moving the camera this way also
        // stops location following.
        if (mBounds != null && !mBounds.contains(pos.target)) {
          double latitude = pos.target.latitude;
          double longitude = pos.target.longitude;
          LatLng ne = mBounds.northeast;
          LatLng sw = mBounds.southwest;

          if (pos.target.latitude > ne.latitude) {
            latitude = ne.latitude;
          } else if (pos.target.latitude < sw.latitude) {
            latitude = sw.latitude;
          }

          if (pos.target.longitude < sw.longitude) {
            longitude = sw.longitude;
          } else if (pos.target.longitude > ne.longitude) {
            longitude = ne.longitude;
          }

          focusedOnMyLocation = false;
          if (keepMyLocation) {
            keepMyLocation = false;
            updateMyLocationButton();
          }
          mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), pos.zoom), 800, null);
        }
      }
    }
  }

  /**
   * Animates the marker from the top edge of the screen (same x, y = 0) down to its position over
   * 250 ms, stepping every 5 ms on a handler of its own, with linear interpolation of latitude and
   * longitude. At 125 ms t is 0.5 and the marker is halfway. The projection is read once, so later
   * camera moves do not change the start point.
   */
  private void dropMarker(final Marker marker) {
    final LatLng target = marker.getPosition();
    final Handler handler = new Handler();
    final long start = SystemClock.uptimeMillis();
    final long duration = 250;

    final Projection proj = mMap.getProjection();
    final android.graphics.Point startPoint = proj.toScreenLocation(target);
    startPoint.y = 0;
    final LatLng startLatLng = proj.fromScreenLocation(startPoint);
    final Interpolator interpolator = new LinearInterpolator();

    handler.post(new Runnable() {
      @Override
      public void run() {
        long elapsed = SystemClock.uptimeMillis() - start;
        float t = interpolator.getInterpolation((float) elapsed / duration);
        double lng = t * target.longitude + (1 - t) * startLatLng.longitude;
        double lat = t * target.latitude + (1 - t) * startLatLng.latitude;
        marker.setPosition(new LatLng(lat, lng));

        // t is elapsed time over duration and can pass 1; the final step sets the exact target.
        if (t < 1.0) {
          // Post again 5ms later.
          handler.postDelayed(this, 5);
        } else {
          marker.setPosition(target);
        }
      }
    });
  }

  /**
   * Finds the visible point marker closest to a tapped position within a radius that halves with
   * each zoom level, then handles it as a marker click. Zoom 14 gives 5,000,000 / 16384, about 305
   * m; zoom 10 gives about 4883 m. Each match lowers maxDistance, so the last marker kept is the
   * nearest.
   */
  private void checkNearbyPointMarkers(LatLng pos) {
    if (mMap != null && mMarkers != null) {
      Iterator<Marker> markers = mMarkers.getMarkers().iterator();
      float[] distance = new float[1];
      int zoom = (int) mMap.getCameraPosition().zoom;
      double maxDistance = 5000000 / Math.pow(2, zoom);
      Marker nearest = null;
      while (markers.hasNext()) {
        Marker m = markers.next();
        if (m.isVisible()) {
          Location.distanceBetween(pos.latitude, pos.longitude,
              m.getPosition().latitude, m.getPosition().longitude, distance);
          if (distance[0] <= maxDistance) {
            maxDistance = distance[0];
            nearest = m;
          }
        }
      }
      if (nearest != null) {
        onMarkerClick(nearest);
      }
    }
  }


  /**
   * Closes any help showcase, finds the point for the marker through mPointIndexer and shows its
   * dialog in place of any open one; point ids of 0 or less are ignored. Returning true stops the
   * map's default handling, which would move the camera and open an info window.
   */
  @Override
  public boolean onMarkerClick(Marker marker) {
    if (showCase != null && showCase.isShown()) {
      showCase.hide();
    }

    if (mPointIndexer != null && mPointIndexer.get(marker.getId()) != null) {
      long pointId = mPointIndexer.get(marker.getId());
      Point selected = null;
      if (pointId > 0) {
        for (int i = 0; i < mTrack.points.size(); i++) {
          if (mTrack.points.get(i).id == pointId) {
            selected = mTrack.points.get(i);
            break;
          }
        }
      }
      if (selected != null) {
        Fragment prev = getSupportFragmentManager().findFragmentByTag(PointDialogFragment.TAG);
        if (prev instanceof DialogFragment) {
          ((DialogFragment)prev).dismiss();
        }
        PointDialogFragment.newInstance(selected).show(getSupportFragmentManager(), PointDialogFragment.TAG);
      }
    }
    return true;
  }

  /**
   * Turns the map north-up at once. Following is also ended, since heading updates would otherwise
   * rotate the camera back.
   */
  private void resetBearing() {
    focusedOnMyLocation = false;
    if (keepMyLocation) {
      keepMyLocation = false;
      updateMyLocationButton();
    }
    CameraPosition position = CameraPosition.builder(mMap.getCameraPosition()).bearing(0).build();
    mMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
  }


  /**
   * Same camera logic as onLocationChanged, run right away when following is switched on: jump if
   * already focused, otherwise start one animation whose finish sets focusedOnMyLocation. Without
   * a fix nothing happens, and the next fix does it instead.
   */
  private void updateMyLocation() {
    if (mMap != null && keepMyLocation && mLocationSource.mLastLoc != null) {
      if (focusedOnMyLocation) {
        mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(mLocationSource.mLastLoc.getLatitude(), mLocationSource.mLastLoc
            .getLongitude())));
      } else {
        if (!animated) {
          animated = true;
          mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(mLocationSource.mLastLoc.getLatitude(), mLocationSource.mLastLoc
              .getLongitude())), new GoogleMap.CancelableCallback() {

            @Override
            public void onFinish() {
              focusedOnMyLocation = true;
              animated = false;
            }

            @Override
            public void onCancel() {
              animated = false;
            }
          });
        }
      }
    }
  }

  /**
   * The icon shows whether the camera is following the user's position.
   */
  private void updateMyLocationButton() {
    if (keepMyLocation) {
      fabMyLocation.setIcon(R.drawable.ic_my_location);
    } else {
      fabMyLocation.setIcon(R.drawable.ic_location_searching);
    }
  }

  /**
   * Created in initMap; each fix moves them, and each heading update rotates the marker.
   */
  private Marker mMylocationMarker = null;
  private Circle mMylocationRadius = null;

  /**
   * Turns GPS fixes and orientation-sensor events into map updates. Fixes move the my-location
   * circle and marker, check points to launch and move the camera; sensor events update compass
   * reliability and a smoothed heading. As a LocationSource it passes each fix, with the heading
   * set as bearing, to the listener given to activate, which this activity always passes as null.
   */
  private class LocationSourceImpl
      implements SensorEventListener, LocationListener, LocationSource {
    private OnLocationChangedListener mListener = null;
    public Location mLastLoc = null;
    /**
     * Float.MAX_VALUE means no heading has been received yet, and notifyListener then leaves the
     * fix's bearing alone.
     */
    private float mLastHeading = Float.MAX_VALUE;

    /**
     * Filtered sensor values; null until the first event, when lowPass takes that event's values
     * as they are.
     */
    private float[] values = null;

    private final SensorManager mSensorManager;
    private final LocationManager mLocationManager;


    public LocationSourceImpl(Context context) {
      mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
      mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Also called directly from activate with the last known GPS location, which can be null; the
     * null is still stored in mLastLoc, which skips later updates until a fix arrives. hasFix is
     * set on the first non-null fix and is not cleared here.
     */
    @Override
    public void onLocationChanged(Location location) {
      mLastLoc = location;
      if (location != null) {
        if (true != hasFix) {
          hasFix = true;
          updateWarning();
        }

        if (mMap != null && mLastLoc != null) {
          final LatLng loc = new LatLng(mLastLoc.getLatitude(), mLastLoc.getLongitude());
          mMylocationRadius.setCenter(loc);
          // Accuracy in meters becomes the circle radius; an accuracy of 12 draws a 12 m circle
          // around the fix.
          mMylocationRadius.setRadius(mLastLoc.getAccuracy());

          mMylocationMarker.setPosition(loc);
        }

        notifyListener();

        // Each fix is checked for points to launch before the camera is moved.
        checkPointsToLaunch(location);

        if (mMap != null && keepMyLocation && mLastLoc != null) {
          if (focusedOnMyLocation) {
            mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(mLastLoc.getLatitude(), mLastLoc.getLongitude())));
          } else {
            if (!animated) {
              animated = true;
              mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(mLastLoc.getLatitude(), mLastLoc.getLongitude())), new GoogleMap.CancelableCallback() {

                @Override
                public void onFinish() {
                  focusedOnMyLocation = true;
                  animated = false;
                }

                @Override
                public void onCancel() {
                  animated = false;
                }
              });
            }
          }
        }
      }
    }

    /**
     * Writes the heading into the stored Location's bearing before passing it on, so mLastLoc
     * itself carries the latest heading.
     */
    private void notifyListener() {
      if (mListener != null && mLastLoc != null) {
        if (mLastHeading != Float.MAX_VALUE) {
          mLastLoc.setBearing(mLastHeading);
        }
        mListener.onLocationChanged(mLastLoc);
      }
    }

    /**
     * Reads the GPS provider state for the warning, listens for orientation events at UI rate and,
     * with permission, asks for GPS updates with no minimum time or distance. The last known fix
     * is then fed through onLocationChanged at once so the map need not wait for the first update.
     */
    @Override
    public void activate(OnLocationChangedListener pListener) {
      mListener = pListener;

      gpsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
      updateWarning();

      Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
      mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
      if (ActivityCompat.checkSelfPermission(MapActivity.this,
          Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        onLocationChanged(mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
      }
    }

    @Override
    public void deactivate() {
      // Location updates are removed only when permission is granted; the sensor listener is
      // always unregistered.
      mListener = null;
      if (ActivityCompat.checkSelfPermission(MapActivity.this,
          Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        mLocationManager.removeUpdates(this);
      }
      mSensorManager.unregisterListener(this);
    }

    /**
     * Stores the heading, rotates the flat my-location marker once a fix exists and passes the fix
     * on. Only while following with heading and after the focus animation has finished does it
     * move the camera, recentring and rotating it in one step.
     */
    public void updateHeadingInDegrees(final float pDegrees) {
      mLastHeading = pDegrees;

      if (mMap != null && mLastLoc != null) {
        mMylocationMarker.setRotation(mLastHeading);
      }

      notifyListener();

      if (mMap != null && keepMyLocation && focusedOnMyLocation && followMyHeading && mLastLoc != null) {
        final CameraPosition position = CameraPosition.builder(mMap.getCameraPosition())
            .target(new LatLng(mLastLoc.getLatitude(), mLastLoc.getLongitude()))
            .bearing(mLastHeading).build();
        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
      }
    }

    @Override
    public void onProviderDisabled(final String pProvider) {
      // Updates come only from the GPS provider registration, so these two callbacks follow that
      // provider's on/off state.
      gpsEnabled = false;
      updateWarning();
    }

    @Override
    public void onProviderEnabled(final String pProvider) {
      gpsEnabled = true;
      updateWarning();
    }

    @Override
    public void onStatusChanged(final String pProvider, final int pStatus, final Bundle pExtras) {
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /*
     * time smoothing constant for low-pass filter
     * 0 ≤ α ≤ 1 ; a smaller value basically means more smoothing
     */
    private static final float ALPHA = 0.25f;

    /**
     * Low-pass filter on angles, taking the wrap-around at 360° into account.
     */
    private float[] lowPass(float[] input, float[] output) {
      // Moves each value a quarter of the way toward the input: output 100 and input 120 give 105.
      // Across the 0/360 seam the input is first shifted by 360: output 350 and input 10 give a =
      // 370, so the new output is 350 + 0.25 * 20 = 355 rather than swinging back toward 265.
      // Results can leave 0 to 360, which onSensorChanged normalises.
      if (output != null) {
        for (int i = 0; i < input.length; i++) {
          if (Math.abs(input[i] - output[i]) < 180) {
            output[i] = output[i] + ALPHA * (input[i] - output[i]);
          } else {
            float a = input[i] > output[i] ? input[i] - 360 : input[i] + 360;
            output[i] = output[i] + ALPHA * ((a - output[i]) % 360);
          }
        }
      } else {
        // On the first call the event values become the filter state.
        output = input;
      }
      return output;
    }

    /**
     * A change in reliability only restarts a one-second timer. Once the state has held for more
     * than a second, a reliable state is adopted at once, but an unreliable one only when more
     * than 10 seconds have passed since the compass warning was last shown.
     */
    @Override
    public void onSensorChanged(final SensorEvent pEvent) {
      final boolean isReliable = pEvent.accuracy != SensorManager.SENSOR_STATUS_UNRELIABLE;
      if (isReliable != compassStateReliable) {
        lastCompassStateChanged = System.currentTimeMillis();
        compassStateReliable = isReliable;
      } else if (System.currentTimeMillis() - lastCompassStateChanged > 1000) {
        // Compass state has been stable for more than a second
        if (compassStateReliable || (System.currentTimeMillis() - lastCompassWarning) > 10000) {
          compassReliable = compassStateReliable;
        }
        updateWarning();
      }

      // The clone keeps the filter's state array separate from the event's own array.
      values = lowPass(pEvent.values.clone(), values);

      // For the orientation sensor, values[0] is the azimuth in degrees.
      float heading = values[0];

      // Normalize heading to [0, 360)
      heading = (heading + 360) % 360;

      // Example: a filtered value of -4.25 becomes 355.75 after the normalisation above.
      updateHeadingInDegrees(heading);

    }
  }


  /**
   * Help overlay; its tag 1, 2 or 3 tells onShowcaseViewDidHide which step was just shown.
   */
  private ShowcaseView showCase;

  /**
   * Map setup cannot start before this callback, since mMap is null until then.
   */
  @Override
  public void onMapReady(GoogleMap googleMap) {
    mMap = googleMap;
    initMap();
  }


  /**
   * Applies the track's layer type (custom turns the base map off and shows tiles from the layer
   * archive), zoom limits and bounds. It then turns off the map's own location and compass
   * controls, creates both marker collections and the my-location circle and marker, centres on
   * the points at zoom 14, and only then adds the point markers and route, which need those
   * collections.
   */
  public void initMap() {
    if (mTrack != null && mTrack.layer != null) {
      if ("satellite".equals(mTrack.layer.type)) {
        mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
      } else if ("hybrid".equals(mTrack.layer.type)) {
        mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
      } else if ("custom".equals(mTrack.layer.type)) {
        mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
        if (mTrack.layer.archive != null) {
          mTileProvider = new LocalTileProvider(mTrack.layer.archive);
          mLocalTiles = mMap.addTileOverlay(new TileOverlayOptions()
                                                        .tileProvider(mTileProvider));
        }
      } else {
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
      }
      minZoom = mTrack.layer.minZoom;
      maxZoom = mTrack.layer.maxZoom;

      if (mTrack.layer.northEastBound != null
          && mTrack.layer.southWestBound != null) {
        mBounds = new LatLngBounds(mTrack.layer.southWestBound, mTrack.layer.northEastBound);
      }
    }
    mMap.setMyLocationEnabled(false);
    mMap.getUiSettings().setCompassEnabled(false);
    mMap.getUiSettings().setMyLocationButtonEnabled(false);
    mMap.setOnCameraChangeListener(this);

    mMarkerManager = new MarkerManager(mMap);
    // Marker clicks are routed to mMarkerManager; each collection created below gets its own click
    // listener.
    mMap.setOnMarkerClickListener(mMarkerManager);

    ((CustomMapFragment)getFragmentManager().findFragmentById(R.id.map)).setGestureListener(mGestureListener);

    mMarkers = mMarkerManager.newCollection();
    mNeutralMarkers = mMarkerManager.newCollection();

    mMarkers.setOnMarkerClickListener(this);
    // A tap on the my-location marker opens the nearest point marker around it instead.
    mNeutralMarkers.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

      @Override
      public boolean onMarkerClick(Marker marker) {
        checkNearbyPointMarkers(marker.getPosition());
        return true;
      }
    });

    LatLng loc = null;
    if (mLocationSource != null && mLocationSource.mLastLoc != null) {
      loc = new LatLng(mLocationSource.mLastLoc.getLatitude(), mLocationSource.mLastLoc.getLongitude());
    }
    // Without a fix the circle and marker start at 0,0 with radius 0 until the first fix moves
    // them.
    if (loc == null) {
      loc = new LatLng(0, 0);
    }

    // Z-index 2 draws the accuracy circle above the route at 1.
    mMylocationRadius = mMap.addCircle(new CircleOptions()
                                                   .center(loc)
                                                   .radius(0)
                                                   .strokeColor(getResources().getColor(R.color.mylocation_stroke))
                                                   .fillColor(getResources().getColor(R.color.mylocation_fill))
                                                   .zIndex(2)
                                                   .strokeWidth(2));
    Bitmap myLocationMarker = generateMarker(R.drawable.ic_mylocation_marker);
    // Flat, so its rotation is a compass bearing on the map surface; the centre anchor keeps it on
    // the fix while it rotates.
    MarkerOptions options = new MarkerOptions()
        .position(loc)
        .flat(true)
        .anchor(0.5f, 0.5f)
        .icon(BitmapDescriptorFactory.fromBitmap(myLocationMarker));

    mMylocationMarker = mNeutralMarkers.addMarker(options);

    // Centres on the points' bounds at zoom 14; points without a location are skipped.
    if (mTrack.points != null && mTrack.points.size() > 0) {
      final LatLngBounds.Builder builder = LatLngBounds.builder();
      for (int index = 0; index < mTrack.points.size(); index++) {
        if (mTrack.points.get(index).location != null) {
          builder.include(mTrack.points.get(index).location);
        }
      }
      final LatLngBounds bounds = builder.build();
      mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 14));
    }
    setupMarkers(true);
    setupRoute();
  }

  /**
   * Rotates the compass icon opposite to the camera bearing every 50 ms, so a bearing of 30 turns
   * the icon by -30 and it keeps pointing north; it runs on mHandler until onDestroy.
   */
  private Runnable updateCompassThread = new Runnable() {

    @Override
    public void run() {
      if (mMap != null && mMap.getCameraPosition() != null) {
        ivCompass.setRotation(-mMap.getCameraPosition().bearing);
      }

      mHandler.postDelayed(this, 50);
    }
  };

  /**
   * Any pan or fling by the user ends location following; both methods return false, so the
   * gesture is reported as not consumed.
   */
  private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
        float distanceY) {
      focusedOnMyLocation = false;
      if (keepMyLocation) {
        keepMyLocation = false;
        updateMyLocationButton();
      }
      return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
        float velocityY) {
      focusedOnMyLocation = false;
      if (keepMyLocation) {
        keepMyLocation = false;
        updateMyLocationButton();
      }
      return false;
    }

  };


  /**
   * Sets both help flags before showing, so the help does not open again on a later visit, then
   * starts the first of three showcase steps; tag 1 tells onShowcaseViewDidHide which step comes
   * next.
   */
  private void displayHelp() {
    PrefUtils.setBoolean(this, "pref_map_help_shown", true);
    PrefUtils.setBoolean(this, "pref_track_list_help_shown", true);
    showCase = new ShowcaseView.Builder(this, true)
        .setContentTitle(R.string.map_help_title)
        .setContentText(R.string.map_help_message)
        .setStyle(R.style.ShowcaseView)
        .hideOnTouchOutside()
        .setShowcaseEventListener(MapActivity.this)
        .build();
    showCase.setScaleMultiplier(0.5f);
    showCase.hideButton();
    showCase.setTag(1);
    showCase.show();
  }


  /** Called when a view has been clicked.
   *
   * @param v The view that was clicked.
   */
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.fab_about:
        if (menu != null) {
          menu.collapse();
        }
        HelpUtils.showAbout(this);
        break;
      case R.id.fab_settings:
        if (menu != null) {
          menu.collapse();
        }
        // Request code 1; onActivityResult handles whatever the settings screen returns.
        startActivityForResult(new Intent(this, SettingsActivity.class), 1);
        break;
      case R.id.fab_help:
        displayHelp();
        if (menu != null) {
          menu.collapse();
        }
        break;
      case R.id.tracks:
        // While help is shown, the first tap on the menu button only closes it.
        if (showCase != null && showCase.isShown()) {
          showCase.hide();
        } else {
          if (menu != null) {
            menu.toggle();
          }
        }
        break;
      case R.id.menuBackground:
        if (menu != null) {
          menu.collapse();
        }
        break;
      case R.id.fabMyLocation:
        if (showCase != null && showCase.isShown()) {
          showCase.hide();
        }
        // Heading follow is switched together with position follow.
        keepMyLocation = !keepMyLocation;
        followMyHeading = keepMyLocation;
        updateMyLocation();
        updateMyLocationButton();
        break;

      case R.id.ivCompass:
        resetBearing();
        break;
    }
  }

  /** Called when a view has been clicked and held.
   *
   * @param v The view that was clicked and held.
   *
   * @return true if the callback consumed the long click, false otherwise.
   */
  @Override
  public boolean onLongClick(View v) {
    boolean retValue = false;
    switch (v.getId()) {
      // Only a long click on a text1 view opens the options menu; any other view is reported as
      // not handled.
      case android.R.id.text1: {
        openOptionsMenu();
        retValue = true;
        break;
      }
    }
    return retValue;
  }


  @Override
  public void onMenuExpanded() {
    if (showCase != null && showCase.isShown()) {
      showCase.hide();
    }
    // The background is shown only while the menu is open, and tapping it collapses the menu
    // through onClick.
    menuBackground.setVisibility(View.VISIBLE);
  }

  @Override
  public void onMenuCollapsed() {
    menuBackground.setVisibility(View.GONE);
  }


  @Override
  public void onShowcaseViewHide(ShowcaseView showcaseView) {
  }

  @Override
  public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
    // Steps the help through 1 (map), 2 (my-location button) and 3 (menu); after step 3 it asks
    // for location permission if it is still missing. The tag is an Object, so equals compares it
    // with a boxed Integer.
    if (showCase.getTag().equals(1)) {
      Target viewTarget = new ViewTarget(R.id.fabMyLocation, this);
      showCase.setTarget(viewTarget);
      showCase.setContentTitle(getString(R.string.map_help_my_location_title));
      showCase.setContentText(getString(R.string.map_help_my_location_message));
      showCase.setTag(2);
      showCase.show();
    } else if (showCase.getTag().equals(2)) {
      Target viewTarget = new ViewTarget(menu.findViewById(R.id.tracks));
      showCase.setTarget(viewTarget);
      showCase.setContentTitle(getString(R.string.menu_help_title));
      showCase.setContentText(getString(R.string.menu_help_message));
      showCase.setTag(3);
      showCase.show();
    } else {
      if (ActivityCompat.checkSelfPermission(this,
          Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        requestLocationPermission();
      }
    }
  }

  @Override public void onShowcaseViewShow(ShowcaseView showcaseView) {
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // While user actions are limited, the back key is consumed on release and on long press, so it
    // cannot leave the map.
    if (keyCode == KeyEvent.KEYCODE_BACK && PrefUtils.areUserActionsLimited(this)) {
      return true;
    } else {
      return super.onKeyUp(keyCode, event);
    }
  }
  @Override
  public boolean onKeyLongPress(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK && PrefUtils.areUserActionsLimited(this)) {
      return true;
    } else {
      return super.onKeyLongPress(keyCode, event);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    overridePendingTransition(R.anim.branch_fade_in, R.anim.branch_fade_out);

    // Result codes 2 and 3 are passed on to this activity's caller, and this activity finishes;
    // any other result re-reads the track and rebuilds the launch candidates from it, without
    // redrawing the markers.
    if (resultCode == 2) {
      setResult(2);
      finish();
    } else if (resultCode == 3) {
      setResult(3);
      finish();
    } else {
      mTrack = DataUtils.getTrack(this);
      reloadPointsToLaunch();
    }
  }
}
