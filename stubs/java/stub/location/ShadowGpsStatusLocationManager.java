/*
 * Stand-in for the host's part of LocationManager's GpsStatus API: a device still serves GpsStatus
 * listeners to an app that targets SDK 30 or lower (the apps here target 25), through the GnssStatus it
 * receives; Robolectric's shadow refuses them at any target. Registered for all tests in
 * src/test/resources/robolectric.properties (shadows=...).
 */
package stub.location;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;
import java.util.Map;

@Implements(LocationManager.class)
public class ShadowGpsStatusLocationManager extends ShadowLocationManager {
	@RealObject
	private LocationManager realManager;
	private final Map<GpsStatus.Listener, GnssStatus.Callback> callbacks = new HashMap<>();
	private GnssStatus last;

	@Implementation
	@Override
	protected boolean addGpsStatusListener(final GpsStatus.Listener listener) {
		GnssStatus.Callback callback = new GnssStatus.Callback() {
			@Override
			public void onSatelliteStatusChanged(GnssStatus status) {
				last = status;
				listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
			}
		};
		callbacks.put(listener, callback);
		return realManager.registerGnssStatusCallback(callback, new Handler(Looper.getMainLooper()));
	}

	@Implementation
	@Override
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		GnssStatus.Callback callback = callbacks.remove(listener);
		if (callback != null)
			realManager.unregisterGnssStatusCallback(callback);
	}

	@Implementation
	protected GpsStatus getGpsStatus(GpsStatus status) {
		return last == null ? null : ReflectionHelpers.callStaticMethod(GpsStatus.class, "create",
				ClassParameter.from(GnssStatus.class, last), ClassParameter.from(int.class, 0));
	}
}
