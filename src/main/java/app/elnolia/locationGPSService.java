package app.elnolia;

import android.content.Context;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Tracks the best device location seen so far, using accuracy and age to choose, and reports
 * whether a fix is available.
 */
public class locationGPSService implements LocationListener {
	
	// здесь храним объект класса LocationManager — менеджер настроек местоположения
	private static LocationManager locationManager;
	/**
	 * Never assigned here, so it is always null.
	 */
	GpsStatus gpsStatus;
 
	// минимальное время (в миллисекундах) между обновлениями данных — 2 секунды (2000 миллисекунд)
	private static final long MIN_TIME_FOR_UPDATE = 1000 * 2;  
	/**
	 * Two minutes in milliseconds; fixes more than this apart in time are judged by age alone.
	 */
	private static final int  TWO_MINUTES = 1000 * 60 * 2;
	// Текущее наиболее подходящее значение
	private Location bestLocation = null;  
	/**
	 * Set only after a fix is accepted, and cleared when a provider is disabled.
	 */
	private boolean available = false;
 
	
	// Метод инициализации
	public boolean init(Context context) {
    // The manager field is static, so every instance shares the one most recently set here.
    locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		// Проверяем, доступен ли менеджер местоположений
		if (locationManager == null)  {
			return false;
		} 
		// Создаем объект класса Criteria для подбора параметров провайдера
		Criteria criteria = new Criteria(); 
		// Задаем параметры критерия 
		criteria.setAccuracy( Criteria.ACCURACY_FINE);
		// Altitude and bearing are not required, and cost is allowed, to widen the providers
		// getBestProvider can pick. Only enabled providers are considered.
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement( Criteria.POWER_LOW);
 
		// Получаем GPS провайдер
		String providerName = 
				locationManager.getBestProvider(criteria, true);
		if (providerName == null) {
			return false; 
		} 
		// Получаем последнее определенное местоположение
		bestLocation = locationManager.getLastKnownLocation(providerName);
		
		// Определяем текущее местоположение (не чаще раза в 2 секунды и 10 метров)
		locationManager.requestLocationUpdates(providerName, MIN_TIME_FOR_UPDATE, 10, this);

		return true;
	}
	
	public void disableLocationListening() {
		if (locationManager!=null) locationManager.removeUpdates(this);
	}
	
	// Возвращаем текущее наиболее подходящее местоположение
	public Location getLatestLocation() {
		return bestLocation; 
	}
	
	/**
	 * Replaces the stored location only when isBetterLocation accepts the new fix.
	 */
	public void onLocationChanged(Location location) { // Вызываем метод isBetterLocation для проверки, последнее местоположение лучше или хуже предыдущего
		if (isBetterLocation(location, bestLocation)) { 
			bestLocation = location; // Если да, то сохраняем это местоположение
			available = true;
		}		
	}

	/**
	 * Disabling any provider clears the stored fix, even one that came from another provider.
	 */
	public void onProviderDisabled(String provider) { // Если GPS или Интернет-провайдер был отключен, то сбрасываем данные о местоположении
		bestLocation = null; 
		available = false;
	} 
	public void onProviderEnabled(String provider) { 
	} 
	public void onStatusChanged(String provider, int status, Bundle extras) { 
	}
 
	/**
	 * Returns false when init never obtained a location manager.
	 */
	public boolean getStatus() {
		if (locationManager==null) return false; else
		return available;
	}
	
	
	
	 /** Метод проверки на более подходящее местоположение
	 */
	protected boolean isBetterLocation( Location location, Location currentBestLocation) { 
		// A null stored fix means any new fix is accepted.
		if (currentBestLocation == null)  { 
			// Если текущего местоположения нет, то сразу используем новое
			return true;
		}
		// Проверяем новое местоположение: older, newer, или примерно таких же значений
		long timeDelta = location.getTime() - currentBestLocation.getTime();  
		// Пока считаем, что мы (пешеход) будем двигаться не так быстро, как спутники :)
		boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;  
		boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;  
		boolean isNewer = timeDelta > 0;
		// Если новое значительно новее текущего, то используем его
		if (isSignificantlyNewer)  { return true;  }
		// Если новое значительно старее текущего, то оно хуже
		else if (isSignificantlyOlder)  { return false;  }
		// проверяем насколько новое местоположение точнее старого
		// Пока считаем, что чем больше значение, тем хуже точность местоположения
		int accuracyDelta = (int) (location.getAccuracy() -  currentBestLocation.getAccuracy()); 
		boolean isLessAccurate = accuracyDelta > 0;  
		boolean isMoreAccurate = accuracyDelta < 0;  
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;
		// Check if the old and new location are from the same provider
		boolean isFromSameProvider = isSameProvider(location.getProvider(),currentBestLocation.getProvider());
		// Определяем нужно ли определять новое местоположение исходя из точности и причастности к провайдеру
		if (isMoreAccurate)  {
			return true;
		} else if (isNewer && !isLessAccurate)  { return true; 
		} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			return true;
		} 
		return false; 
	}
	/** Проверка на совпадение провайдеров. */
	private boolean isSameProvider(String provider1, String provider2) { 
		// Two null providers count as the same provider.
		if (provider1 == null) { 
			return provider2 == null; } 
		return provider1.equals(provider2); 
	} 
}
