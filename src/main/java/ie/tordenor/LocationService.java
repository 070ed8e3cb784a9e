/*
 * Listens to the network provider from onCreate to onDestroy and sends each fix as a type-5
 * datagram, so nothing goes out once the service is destroyed.
 */
package ie.tordenor;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;

/**
 * While it runs, each location from Android's LocationManager goes to the server.
 */
public class LocationService extends Service implements LocationListener {

	private LocationManager getLocationManager() {
		return (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public void onCreate() {
		// Zero minimum time and zero minimum distance ask for every update the provider gives.
		getLocationManager().requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
	}

	@Override
	public void onDestroy() {
		getLocationManager().removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		// Latitude goes before longitude, as two 8-byte doubles.
		ElementWaveCommUdp.sendMessage((byte) 5,
				ElementWavePacketGenerator.buildLocation(location.getLatitude(), location.getLongitude()), this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
