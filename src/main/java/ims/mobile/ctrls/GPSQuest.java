/*
 * Captures a geographic position as the answer to a form question. A click on the control, or
 * reading an empty stored answer while it is visible, runs checkGpsEnabled. That method may send
 * the user through location settings before startGps registers a GPS listener, an optional network
 * listener and a satellite-status listener, and shows a progress dialog. Each better reading
 * becomes tempLocation and refreshes the dialog, which cancels itself after time or satellite
 * thresholds. Any dismissal ends in close(String), which promotes tempLocation to location and
 * unregisters the listeners. getAnswersSet turns location into text according to the results mode,
 * and readResponse parses that text back.
 */
package ims.mobile.ctrls;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import ims.mobile.common.ActivityResultListener;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.Info;
import ims.mobile.common.SystemClock;
import ims.mobile.lib.R;
import ims.mobile.main.ProjectActivity;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.store.MDSetAnswer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class GPSQuest extends AbstractQuest implements View.OnClickListener,
		ActivityResultListener {
	/**
	 * Two minutes in milliseconds (120000). Readings further apart in time than this win or lose
	 * on time alone in isBetterLocation.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	/**
	 * Storage formats picked by the "results" property. They decide what storeResponse writes and
	 * how readResponse splits the stored text.
	 */
	private static final int RESULTS_CORDS = 0; //default
	private static final int RESULTS_ADDRESS = 1;
	private static final int RESULTS_CORDS_AND_ADDRESS = 2;
	private static final int RESULTS_CORDS_AND_DATE = 3;
	
	private TextView coords;
	private ImageView start;
	/**
	 * The accepted answer. While it is null, a required question cannot be left and getAnswersSet
	 * returns null.
	 */
	private Location location;
	/**
	 * Non-null only while a search is being set up or is running. onClick treats null as "no
	 * search active", and close(String) resets it.
	 */
	private LocationManager locationManager;
	private MyLocationListener gLocationListener;
	private MyLocationListener nLocationListener;
	private GpsStatus.Listener statusListener;
	private ProgressDialog dialog;
	/**
	 * Start of the current timeout window. startGps sets it, and the first GPS reading restarts
	 * it, so the 30-second GPS limit counts from that reading.
	 */
	private long firstLocationTime;
	/**
	 * sats[0] counts the satellites in the latest status event, and sats[1] counts those used in
	 * the fix.
	 */
	private int[] sats = new int[2]; 
	/**
	 * Tri-state: null before any reading, false after a network-only reading, and true once the
	 * GPS provider has delivered a reading.
	 */
	private Boolean isGPSfix = null;
	/**
	 * Cache of the last reverse-geocoded address text, returned by getGeocoderInfo when it is
	 * called with locationChanged false.
	 */
	private String geoInfo = "";
	private int results = RESULTS_CORDS;

	public GPSQuest(ScreenForm gui, MDQuestion mdq) {
		super(gui, mdq);
	}

	public void onClick(View v) {
		// Only a click on the control itself starts a search, and only when none is running, so
		// repeated taps don't stack listeners and dialogs.
		if(v == this && locationManager == null) checkGpsEnabled();
	}

	@Override
	public void setProperty(String name, String val) {
		// The property name is matched case-insensitively but the value exactly. An unknown value
		// leaves results unchanged, so the default coordinates mode stays in effect.
		if (name.equalsIgnoreCase("results")) {
			if (val.equals("cords"))
				results = RESULTS_CORDS;
			else if (val.equals("address"))
				results = RESULTS_ADDRESS;
			else if (val.equals("cordsAddress"))
				results = RESULTS_CORDS_AND_ADDRESS;			
			else if (val.equals("cordsDate"))
				results = RESULTS_CORDS_AND_DATE;			

			DebugMessage.println("results type:"+results+"("+val+")");
		} else {
			super.setProperty(name, val);
		}
	}
	
	@Override
	public void initGUI() {
		super.initGUI();
		TableRow tr = new TableRow(getProjectActivity());
		addView(tr);

		coords = new AppCompatTextView(getProjectActivity());
		// location is normally still null here, so the label starts empty until readAns or a
		// search fills it.
		coords.setText(locToStr(location, true));
		TableRow.LayoutParams cParams = new TableRow.LayoutParams(
				TableRow.LayoutParams.FILL_PARENT,
				TableRow.LayoutParams.WRAP_CONTENT, 1);
		cParams.setMargins(10, 0, 5, 5);
		coords.setLayoutParams(cParams);
		tr.addView(coords);

		start = new AppCompatImageView(getProjectActivity());

		Bitmap image = BitmapFactory.decodeResource(getProjectActivity()
				.getResources(), R.drawable.gps);
		start.setImageBitmap(image);
		
		TableRow.LayoutParams params = new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT, 
				TableRow.LayoutParams.WRAP_CONTENT
				);
		params.setMargins(0, 5, 10, 5);
		start.setLayoutParams(params);
		tr.addView(start);

		// The whole control receives clicks, not just the icon, and onClick filters on v == this.
		setOnClickListener(this);
	}

	@Override
	public boolean checkCanGo() {
		// An optional question can always be left; a required one only after a position has been
		// accepted.
		return !isAnswerRequired() || location != null;
	}

	@Override
	public void clear() {
		location = null;
		coords.setText("");
		setChanged();
	}

	@Override
	public MDSetAnswer[] getAnswersSet(MDSubQuest subQuestion) {
		// Returns null rather than an empty array when no position is held, so nothing is stored
		// for this sub-question.
		MDSetAnswer[] rv = null;
		if (location != null) {
			MDSetAnswer msa = new MDSetAnswer();
			msa.code = null;
			msa.response = storeResponse();
			msa.time = SystemClock.currentTimeMillis();
			msa.latency = getLatency(null, null);
			rv = new MDSetAnswer[] { msa };
		}
		return rv;
	}

	@Override
	protected void readAns() {
		MDSetAnswer[] msa = getStore(getStoreKey());
		// With no stored answer, showing the question starts a search at once. A stored answer
		// with other than exactly one entry is ignored.
		if (msa == null && isVisible()) {
			checkGpsEnabled();
		} else if (msa != null && msa.length == 1) {
			readLatency(null, null, msa[0].latency);
			readResponse(msa[0]);
		}
	}
	
	/**
	 * Address modes fall back to bare coordinates when reverse geocoding yields nothing, for
	 * example when offline. The first getGeocoderInfo call (true) queries and caches the address,
	 * and the second (false) reuses the cache instead of querying again.
	 */
	private String storeResponse(){
		String response = "";
			if (results == RESULTS_ADDRESS && 
					!getGeocoderInfo(location, true).equals("")) 
				response = getGeocoderInfo(location, false);
			else if (results == RESULTS_CORDS_AND_ADDRESS && 
					!getGeocoderInfo(location, true).equals("")) 
				response = locToStr(location, null) + ";" + getGeocoderInfo(location, false);
			else if (results == RESULTS_CORDS_AND_DATE)
				response = locToStr(location, null) + ";" + timestampToStringZone(location.getTime());
			else 
				response = locToStr(location, null);
		return response;
	}

	private void readResponse(MDSetAnswer msa){
		try{
			String response = msa.response;
			String coor = null;
			String addr = null;
			String date = null;
			//rozbija 
			if (response.indexOf(";") != -1 ) {
				if (results == RESULTS_CORDS_AND_ADDRESS) {
					// Splits at the first ";" only, so in "1.5,2.5;Country; City; Road 3;" the
					// address part keeps its own separators.
					int idx = response.indexOf(";");
					coor = response.substring(0, idx);
					addr = response.substring(idx + 1);
				} else if (results == RESULTS_ADDRESS) {
					addr = response;
				} else if (results == RESULTS_CORDS_AND_DATE) {
					int idx = response.indexOf(";");
					coor = response.substring(0, idx);
					date = response.substring(idx+1);
				}
			} else
				coor = response;
			
			if (coor != null) {
				// Coordinates are "lat,lon" split at the first comma. locToStr with a null
				// longDesc writes them through Double's toString, which uses a dot decimal, so
				// Double.valueOf can read them back.
				String Lat = coor.substring(0, coor.indexOf(","));
				String Lon = coor.substring(coor.indexOf(",") + 1);

				// The rebuilt Location holds only latitude, longitude and time; accuracy and
				// provider are not part of the stored text.
				location = new Location(LocationManager.GPS_PROVIDER);
				location.setLatitude(Double.valueOf(Lat));
				location.setLongitude(Double.valueOf(Lon));
				location.setTime(msa.time);
			} else if (addr != null)
				getGeocoderLocation(addr, msa.time);
			
			// stringZoneToTimestamp returns 0 when parsing fails, and then the answer's store time
			// is kept.
			if (date != null && stringZoneToTimestamp(date) > 0)
				location.setTime(stringZoneToTimestamp(date));
			
			String txt = locToStr(location, true);
			txt += "\n" + getGeocoderInfo(location, true);
			coords.setText(txt);
		} catch(Exception e){
			DebugMessage.println(e);
		}
	}

	/** zamiana na stringa dlugosci i szerokosci geograficznej*/
	private String locToStr(Location location, Boolean longDesc) {
		String str = "";
		if (location == null) {
		} else if (longDesc == null)
			str = String.format("%s,%s", location.getLatitude(), location
					.getLongitude());
		else
			str = (longDesc ? getProjectActivity().getString(
					R.string.quest_gps_location)
					: "")
					+ getProjectActivity().getString(
							R.string.quest_gps_lonLat,
							location.getLatitude(), location.getLongitude());
		return str;
	}

	/** zamiana na adres stringa z koordynatow*/
	private String getGeocoderInfo(Location location, boolean locationChanged) {
		String str = "";
		// With false, returns the cached text without any network use. With true, it clears the
		// cache and queries again, so on failure or with no network the cache ends empty.
		if (!locationChanged) {
			str = this.geoInfo;
		} else {
			this.geoInfo = "";
			if (location != null && Info.isNetworkAvailable(getProjectActivity()) &&
					Geocoder.isPresent())
				try {
					Geocoder coder = new Geocoder(getProjectActivity());
					// At most one result is requested. Each address is appended as "country;
					// locality; road feature;", and missing parts print as "null".
					Iterator<Address> addresses = coder.getFromLocation(
							location.getLatitude(), location.getLongitude(), 1)
							.iterator();

					if (addresses != null) {
						while (addresses.hasNext()) {
							Address namedLoc = addresses.next();
							String placeName = namedLoc.getLocality();
							String featureName = namedLoc.getFeatureName();
							String country = namedLoc.getCountryName();
							String road = namedLoc.getThoroughfare();
							this.geoInfo += String.format("%s; %s; %s %s;",
									country, placeName, road, featureName);
						}
					}
				} catch (final Exception e) {
					DebugMessage.println("GPS: Failed to get address", 2);
					DebugMessage.println(e);
				}
			str = this.geoInfo;
		}
		return str;
	}
	
	/**	zamiana adresu stringa na koordynaty*/
	private void getGeocoderLocation(String address, long time) {
		// A blank address, no network or no Geocoder leaves location untouched, whereas a failed
		// lookup clears it.
		if (address != null && !address.trim().equals("") 
				&& Info.isNetworkAvailable(getProjectActivity())
				&& Geocoder.isPresent()) 
			try {
				Geocoder coder = new Geocoder(getProjectActivity());
	            List<Address> addresses = coder.getFromLocationName(address, 1);
	            if (addresses != null) {
		            // get(0) on an empty result list throws, which lands in the catch and sets
		            // location to null.
		            Address place = addresses.get(0);
		            double latitude = place.getLatitude();
		            double longitude = place.getLongitude();
		            location = new Location(LocationManager.GPS_PROVIDER);
		            location.setLatitude(Double.valueOf(latitude));
		            location.setLongitude(Double.valueOf(longitude));
		            location.setTime(time);
	            }
			} catch (final Exception e) {
				location = null;
				DebugMessage.println("GPS: Failed to get location", 2);
				DebugMessage.println(e);
			}
	}

	/** zamiana na stringa liczby satelit i zasiegu*/
	private String getSatInfo() {
		return getProjectActivity().getString(
				R.string.quest_gps_satsInfo, sats[0], sats[1]);
	}

	/** aktualizuje stringa (kordy, adres i satelity) */
	private void refreashDialogMessage(boolean locationChanged) {
		if (dialog != null)
			try {
				String message = getProjectActivity().getString(
						R.string.quest_gps_approxLoc);
				
				if (isGPSfix != null && isGPSfix) 
					message = getProjectActivity().getString(
												R.string.quest_gps_gpsLoc);	
				else if (isGPSfix != null && !isGPSfix) 
					message = getProjectActivity().getString(
												R.string.quest_gps_netLoc);
				message += "\n" + locToStr(tempLocation, false);
				message += "\n" + getSatInfo();
				message += "\n" + getGeocoderInfo(tempLocation, locationChanged);

				// Once a candidate exists, the positive button (initially "cancel") is relabelled
				// to approve. Either way the button only dismisses the dialog, and close(String)
				// then accepts tempLocation.
				if (tempLocation != null) {
					Button pb = dialog.getButton(DialogInterface.BUTTON_POSITIVE);		
					pb.setText(R.string.quest_gps_ApproveButton);
					pb.invalidate();
					message += "\n\n" + getProjectActivity().getString(
									R.string.quest_gps_AccuracyDialogInfo);
				}
				dialog.setMessage(message);

				//autoamtyczne zamkniecia okna
				DebugMessage.println("firstLocationTime:"+firstLocationTime+", sats:"+sats[1]+", isGPSfix:"+isGPSfix,1);
				// Without a GPS reading, the dialog closes 60 s after startGps. With one, it
				// closes at 5 or more satellites in the fix, or 30 s after the first GPS reading.
				// Example: a GPS reading at 10 s with 3 satellites closes the dialog at 40 s. The
				// check runs only on callbacks, so with no events the dialog stays open.
				if (((isGPSfix == null || !isGPSfix) && 
							SystemClock.currentTimeMillis() > firstLocationTime + 60000) ||
					((isGPSfix != null && isGPSfix) && 
							(sats[1] >= 5 || SystemClock.currentTimeMillis() > firstLocationTime + 30000))
					) 
				{
					// Cancelling fires the dismiss listener and so runs close("onDismiss").
					dialog.cancel();
				}
			} catch (Throwable t) {
				DebugMessage.println(t);
			}
	}

	/** sprawdza czy jest wlaczony GPS i ew. pytanie czy wlaczyc*/
	private void checkGpsEnabled() {
		try{
			if (locationManager == null) {
				locationManager = (LocationManager) getProjectActivity()
						.getSystemService(Context.LOCATION_SERVICE);
			}
			if (!locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				AlertDialog.Builder adb = new AlertDialog.Builder(getProjectActivity())
					.setTitle(getProjectActivity().getString(R.string.quest_gps_GpsEnableTitle))
					.setMessage(getProjectActivity().getString(R.string.quest_gps_GpsEnableDesc))
					.setPositiveButton(getProjectActivity().getString(R.string.main_yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Intent settingsIntent = new Intent(
											Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									// Coming back from settings starts the search whatever the result.
									getProjectActivity().startQuestIntent(GPSQuest.this, 
													settingsIntent,
													ProjectActivity.REQUEST_LOCATION);
								}
							})
					.setNegativeButton(getProjectActivity().getString(R.string.main_no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									startGps();
								}
							})
					.setCancelable(false);
				adb.create();
				adb.show();
			}
			else startGps();
		} catch(Exception e){
			DebugMessage.println(e);
			Toast.makeText(
					getProjectActivity(),
					getProjectActivity().getString(R.string.quest_gps_GpsEnableError),
					Toast.LENGTH_SHORT).show();
			startGps();
		}
	}
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the location request code is handled; the result code is ignored.
		if(requestCode == ProjectActivity.REQUEST_LOCATION)
			startGps();
	}

	/** wlacznie ustawian GPS*/
	public void startGps() {
		// Resets the per-search state so a new search doesn't inherit the previous candidate, fix
		// flag, timer or counts.
		tempLocation = null;
		isGPSfix = null;
		firstLocationTime = SystemClock.currentTimeMillis();
		sats = new int[2];
		
		if (locationManager == null) {
			locationManager = (LocationManager) getProjectActivity()
					.getSystemService(Context.LOCATION_SERVICE);
		}
		
		boolean coarseGranted = ContextCompat.checkSelfPermission(getProjectActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		boolean fineGranted = ContextCompat.checkSelfPermission(getProjectActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		DebugMessage.println("ACCESS_COARSE_LOCATION:"+coarseGranted+" ACCESS_FINE_LOCATION:"+fineGranted);		
		
		DebugMessage.println("allProviders:" + locationManager.getAllProviders() + " isNetworkProviderEnabled:"
				+ locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) + " isGpsProviderEnabled:"
				+ locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));

		// Without fine-location permission the search stops. locationManager is nulled so that a
		// later tap can retry.
		if (!fineGranted) {
			locationManager = null;
			Toast.makeText(getProjectActivity(), getProjectActivity().getString(R.string.quest_gps_locNotFoundTryAgain),
					Toast.LENGTH_SHORT).show();
			return;
		}

		// Asks for updates at most once per second and once per metre. The listener is kept in a
		// field so close can unregister it.
		locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, MINIMUM_TIME_BETWEEN_UPDATES,
					MINIMUM_DISTANCE_CHANGE_FOR_UPDATES, gLocationListener = new MyLocationListener(
							true));

		try {
			// In date mode the network provider is skipped, so only GPS readings can become the
			// answer. If registration fails, nLocationListener is set to null so close skips it.
			if(results != RESULTS_CORDS_AND_DATE)
				locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER,
					MINIMUM_TIME_BETWEEN_UPDATES,
					MINIMUM_DISTANCE_CHANGE_FOR_UPDATES,
					nLocationListener = new MyLocationListener(
								false));
		} catch (final Exception e) {
			DebugMessage.println(e);
			nLocationListener = null;
		}

		statusListener = new GpsStatus.Listener() {
			public void onGpsStatusChanged(int event) {
				// A null locationManager means the search has closed, so late status events are
				// ignored.
				if (event != GpsStatus.GPS_EVENT_SATELLITE_STATUS
						|| locationManager == null)
					return;
				GpsStatus status = locationManager.getGpsStatus(null);
				Iterable<GpsSatellite> satellites = status.getSatellites();
				sats[0] = 0;
				sats[1] = 0;
				ArrayList<Float> ret = new ArrayList<Float>();

				Iterator<GpsSatellite> it = satellites.iterator();
				while (it.hasNext()) {
					final GpsSatellite gs = it.next();

					final boolean f = gs.usedInFix();
					final float snr = gs.getSnr();

					if (f)
						sats[1]++;
					sats[0]++;
					ret.add(snr);
				}
				refreashDialogMessage(false);
			}
		};

		locationManager.addGpsStatusListener(statusListener);

		dialog = new ProgressDialog(getProjectActivity());
		dialog.setTitle(R.string.quest_gps_searchLoc);
		dialog.setMessage(getProjectActivity().getString(R.string.quest_gps_pleaseWait));
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				close("onDismiss");
			}
		});
		// With a null listener the button just dismisses the dialog, leaving the outcome to
		// close(String).
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, 
				getProjectActivity().getString(android.R.string.cancel), 
				(DialogInterface.OnClickListener)null);
		dialog.show();
	}

	private Location tempLocation;
	private static final long MINIMUM_DISTANCE_CHANGE_FOR_UPDATES = 1; // in
																		// Meters
	private static final long MINIMUM_TIME_BETWEEN_UPDATES = 1000; // in
																	// Milliseconds
	
	private void close(String from){
		DebugMessage.println(from,1);
		// Any dismissal ends here, whether by auto-cancel or by either button, and the best
		// reading so far becomes the answer. A null tempLocation keeps the earlier answer and
		// shows the retry toast.
		if (tempLocation != null)
			location = tempLocation;
		// Unregistering stops further callbacks from changing tempLocation, and nulling
		// locationManager lets onClick start a new search.
		if (locationManager != null) {
			locationManager.removeUpdates(gLocationListener);
			if (nLocationListener != null)
				locationManager.removeUpdates(nLocationListener);
			locationManager.removeGpsStatusListener(statusListener);
			locationManager = null;
		}
		if (tempLocation == null) {
			Toast.makeText(getProjectActivity(), getProjectActivity().getString(R.string.quest_gps_locNotFoundTryAgain),
					Toast.LENGTH_SHORT).show();
		} else {
			// On success the label is rebuilt with a fresh reverse geocode, and the latency is
			// recorded before the change is signalled.
			String txt = locToStr(location, true);
			txt += "\n" + getGeocoderInfo(location, true);
			coords.setText(txt);
			setLatency(null, null);
			setChanged();
			onAfter();
		}
	}

	/**
	 * Determines whether one Location reading is better than the current
	 * Location fix
	 * 
	 * @param location
	 *            The new Location that you want to evaluate
	 * @param currentBestLocation
	 *            The current Location fix, to which you want to compare the
	 *            new one
	 */
	private boolean isBetterLocation(Location location,
			Location currentBestLocation) {
		// Beyond two minutes, time alone decides. Within that window, better accuracy wins first,
		// then a newer reading that is not less accurate, then a newer reading from the same
		// provider that is at most 200 m worse. Example: a network reading 30 s newer with
		// accuracy 150 against a GPS reading with 20 gives a delta of 130 from a different
		// provider, so it is rejected.
		boolean rv;
		if (currentBestLocation == null) {
			// A new location is always better than no location
			rv = true;
		} else {

			// Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
			boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
			boolean isNewer = timeDelta > 0;

			// If it's been more than two minutes since the current location,
			// use the new location
			// because the user has likely moved
			if (isSignificantlyNewer) {
				rv = true;
				// If the new location is more than two minutes older, it must
				// be worse
			} else if (isSignificantlyOlder) {
				rv = false;
			} else {
				// Check whether the new location fix is more or less accurate
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
						.getAccuracy());
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;

				// Check if the old and new location are from the same provider
				boolean isFromSameProvider = isSameProvider(
						location.getProvider(), currentBestLocation
								.getProvider());

				// Determine location quality using a combination of timeliness
				// and accuracy
				if (isMoreAccurate) {
					rv = true;
				} else if (isNewer && !isLessAccurate) {
					rv = true;
				} else
					rv = isNewer && !isSignificantlyLessAccurate
							&& isFromSameProvider;
			}
		}
		return rv;
	}

	/** Checks whether two providers are the same */
	private boolean isSameProvider(String provider1, String provider2) {
		// Two null providers count as the same provider.
		boolean rv;
		if (provider1 == null)
			rv = provider2 == null;
		else
			rv = provider1.equals(provider2);
		return rv;
	}

	/** Define a listener that responds to location updates */
	public class MyLocationListener implements LocationListener {
		/**
		 * true for the GPS listener. Only its readings set isGPSfix to true and restart the
		 * timeout window.
		 */
		private boolean isGps; //false-NETWORK_PROVIDER 
		
		public MyLocationListener(boolean isGps) {
			this.isGps = isGps;
		}
		
		public void onLocationChanged(Location location) {
			DebugMessage.println(location.getTime()+"->"+timestampToStringZone(location.getTime()));
			// The first reading from any provider moves isGPSfix from null to false. The first GPS
			// reading then sets it to true, and a later network reading never sets it back.
			if (isGPSfix == null) 
				isGPSfix = false;
			if (isGps && !isGPSfix) {
				firstLocationTime = SystemClock.currentTimeMillis();
				isGPSfix = true;
			}
			// Only better readings replace the candidate and trigger a re-geocode; worse ones are
			// dropped without refreshing the dialog.
			if (isBetterLocation(location, tempLocation)) {
				tempLocation = location;
				refreashDialogMessage(true);
			}
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	}
	
	/**
	 * The trailing Z writes a numeric zone offset such as +0100, so the default-zone text still
	 * parses back to the same instant.
	 */
	public String timestampToStringZone(long date) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
		return df.format(new Date(date));
		}
	
	/**
	 * Returns 0 for unparseable text, and readResponse treats 0 as no date.
	 */
	public long stringZoneToTimestamp(String date) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
		try {
			return df.parse(date).getTime();
		} catch (ParseException e) {
			DebugMessage.println(e);
			return 0;
		}
		
	}
	
	/**
	 * Full teardown. The dismiss listener is removed before dismissing, so close(String) does not
	 * run and no candidate is accepted. Every reference is then cleared, including the accepted
	 * location and the label view.
	 */
	public void close(){
		setOnClickListener(null);
		if (locationManager != null) {
			if (gLocationListener != null)
				locationManager.removeUpdates(gLocationListener);
			if (nLocationListener != null)
				locationManager.removeUpdates(nLocationListener);
			if (statusListener != null)
				locationManager.removeGpsStatusListener(statusListener);
		}
		if (dialog != null) {
			dialog.setOnDismissListener(null);
			dialog.dismiss();
		}
		locationManager = null;
		dialog = null;
		gLocationListener = null;
		nLocationListener = null;
		statusListener = null;
		location = null;
		tempLocation = null;
		coords = null;
		start = null;
		sats = null;
		isGPSfix =  null;
		geoInfo = null;
	}
}
