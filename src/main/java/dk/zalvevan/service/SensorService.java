package dk.zalvevan.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Bound service reached through a Messenger. Clients send MSG_REGISTER with a SensorSelector and
 * receive location and azimuth updates until they unregister. When the last client leaves, the
 * service stops itself after a short delay.
 */
public final class SensorService extends Service implements ISensorMsg,
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener 
{
	// Logcat tag
	static final String TAG = "Nature/SensorService";

	// Upper bound of the sample counter before it is wrapped.
	private static final int MAXSAMPLECOUNTER = 65536;

	/**
	 * Keys used when returning data back to the client..
	 */
	public static final class ClientData {
		public static final String DIRECTION_AZIMUTH = "DIRECTION-AZIMUTH";
		public static final String DIRECTION_PITCH = "DIRECTION-PITCH";
		public static final String DIRECTION_ROLL = "DIRECTION-ROLL";
		public static final String LOCATION = "LOCATION";
	}

	/**
	 * How often location updates should be requested, measured in
	 * milliseconds.
	 */
	protected int mGpsUpdateFreqInMs;

	/**
	 * What is the minimum needed movement of the GPS before onLocationChanged
	 * is called..
	 */
	protected int mMinDistanceInM;

	/**
	 * Sensor delay used when registering sensor listeners.
	 */
	protected int mMovementUpdateFreq;

	/**
	 * Delay in milliseconds before a shutdown check is made after a client
	 * unregisters.
	 */
	private long mShutdownDelay;

	/**
	 * Indicator of sensor type being used to determine rotation.
	 */
	protected boolean mHasRotationVectorSensor;

	/**
	 * Weak warning flag..
	 */
	private boolean mWarnAboutNoClient;

	/**
	 * How we create wake locks to keep CPU on.
	 */
	private PowerManager.WakeLock wakeLock;

	/**
	 * Location :)
	 */
	private Location mCurrentLocation;

	/**
	 * Client communication.
	 */
	private ArrayList<Messenger> mClients;
	private SensorSelector mSensorSelector;

	/**
	 * Tracks if GPS is active or not..
	 */
	protected boolean mGpsActive;

	/**
	 * Tracks if the compass is active and which compass type is used.
	 */
	protected boolean mCompassActive;
	protected SensorSelector.CompassType mCompassType;

	/**
	 * Used for debugging. This indicates no sensors but uses the fallback
	 * compass (nice for emulator)
	 */
	protected boolean mForceFallbackSensors;

	/**
	 * Messenger interface for incoming messages from the client..
	 */
	private Messenger mIncomingMessenger;

	/**
	 * Handler for information from client.
	 */
	private Handler mHandler;

	/**
	 * Client for Google Play location services.
	 */
	private GoogleApiClient apiClient;

	/**
	 * Incoming codes (MSG_REGISTER, MSG_UNREGISTER, MSG_KILLSELF) and outgoing codes
	 * (MSG_CLIENT_*) share the values 1 and 2, so a code's meaning depends on its direction. Only
	 * IncomingHandler reads the first group, and clients read the second.
	 */
	public static final int MSG_KILLSELF = 3,
	// Messenger client API:
	MSG_REGISTER = 1,
	MSG_UNREGISTER = 2,

	// Messages sent to the client:
	MSG_CLIENT_LOC_UPDATE = 1,

	MSG_CLIENT_COM_UPDATE = 2;

	/**
	 * Helper used to keep weak reference to service for sending messages.
	 */
	static class IncomingHandler extends Handler {
		/**
		 * A weak reference, so a delayed MSG_KILLSELF still queued on the handler does not keep a
		 * destroyed service reachable. Once the service is collected, every known message is
		 * dropped.
		 */
		private final WeakReference<ISensorMsg> mService;

		IncomingHandler(ISensorMsg service) {
			mService = new WeakReference<ISensorMsg>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			ISensorMsg service = mService.get();

			switch (msg.what) {
			case SensorService.MSG_REGISTER:
				if (service != null)
					service.handleRegister(msg);
				break;
			case SensorService.MSG_UNREGISTER:
				if (service != null)
					service.handleUnRegister(msg);
				break;
			case SensorService.MSG_KILLSELF:
				if (service != null) {
					// This first check only avoids a call. handleKillSelf checks the client list
					// again before stopping.
					if (service.isClientAttached()) {
						Log.d(SensorService.TAG, "Client attached. Not killing self.");
					} else {
						Log.d(SensorService.TAG, "Client not attached. Killing self.");
						service.handleKillSelf(msg);
					}
				}
				break;
			default:
				// Unknown codes are logged and passed to Handler's default handling.
				Log.d(SensorService.TAG, "Warning: Incoming message: 0x" + Integer.toHexString(msg.what));
				super.handleMessage(msg);
			}
		}
	}

	private LocationListener mFusedLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			Log.d(SensorService.TAG, "onLocationChanged");

			if (mClients == null) {
				warnAboutMissingClient("onLocationChanged");
			} else {
				// Cached so that handleRegister can send a location to a new client at once.
				mCurrentLocation = location;
				sendLocationToClient(mCurrentLocation);
			}
		}
	};

	/**
	 * Translates north depending on what type of compass we're talking about.
	 */
	private void remapCoordinatesAccordingToCompassMode(float[] in, float[] out) {
		// For NONE, out is left untouched. The rotation listener then reuses its previous output
		// matrix, and the fallback listener uses a fresh all-zero one.
		switch (mCompassType) {
		case COMPASS_2D:
			// No need to re-map, simply copy the values to output array.
			System.arraycopy(in, 0, out, 0, in.length);
			break;
		case COMPASS_3D:
			// This remap is made for holding your phone face-up.
			SensorManager.remapCoordinateSystem(in, SensorManager.AXIS_X, SensorManager.AXIS_Z, out);
			break;
		default:
			break;
		}
	}

	/**
	 * FallbackSensorEventListener builds rotation matrix data from the
	 * accelerometer and magnetic field sensors, done from getting sensor
	 * events and processing them to output the data we need.
	 */
	private class FallbackSensorEventListener implements SensorEventListener {
		private static final int INPUTNUMVALUES = 3;
		private static final int MATRIXINPUTSIZE = 9;
		private static final int MATRIXVALUESSIZE = 3;
		private static final int MOVINGAVERAGESIZE = 16;

		/**
		 * Each event overwrites only its own sensor's array. The matrix always uses the latest
		 * reading from each sensor.
		 */
		private float[] mAccelerometerValues = new float[INPUTNUMVALUES];
		private float[] mMagneticFieldValues = new float[INPUTNUMVALUES];

		// Moving average is used to prevent quick changes on the value, due to
		// rocking hand.
		private MovingAverage mMovingAverage = new MovingAverage(MOVINGAVERAGESIZE);

		// Keep track of accuracy of sensors.
		private boolean mAccelAccucacy = false;
		private boolean mMagneticAccucacy = false;

		// Ensure we don't start posting right away.. Let the rolling average
		// fill up.
		private int mSensorCounter = 0;

		@Override
		public void onSensorChanged(SensorEvent event) {
			Log.d(SensorService.TAG, "onSensorChanged");
			if (mClients == null) {
				warnAboutMissingClient("onSensorChanged");
			} else {
				// Harvest values from event:
				switch (event.sensor.getType()) {
				case Sensor.TYPE_ACCELEROMETER:
					for (int n = 0; n < INPUTNUMVALUES; ++n)
						mAccelerometerValues[n] = event.values[n];
					break;
				case Sensor.TYPE_MAGNETIC_FIELD:
					for (int n = 0; n < INPUTNUMVALUES; ++n)
						mMagneticFieldValues[n] = event.values[n];
					break;
				default:
					Log.d(SensorService.TAG, "Uhandled sensor: " + event.sensor.getType());
					return;
				}

				// In any case - we can calculate the direction, so overwrite
				// the current value...
				float[] matrixR = new float[MATRIXINPUTSIZE];
				float[] matrixI = new float[MATRIXINPUTSIZE];
				float[] matrixValues = new float[MATRIXVALUESSIZE];
				float[] matrixROut = new float[MATRIXINPUTSIZE];

				// This returns false when the gravity or magnetic vector is too small. That
				// includes the start, before both sensors have reported and one array is still all
				// zeros.
				boolean success = SensorManager.getRotationMatrix(matrixR, matrixI, mAccelerometerValues,
						mMagneticFieldValues);
				Log.i(SensorService.TAG, "getRotationMatrix success = " + success);
				if (success) {
					// Extract the device orientation from the rotation matrix
					remapCoordinatesAccordingToCompassMode(matrixR, matrixROut);
					SensorManager.getOrientation(matrixROut, matrixValues);

					// now convert to degrees
					double azimuth = Math.toDegrees(matrixValues[0]);

					mMovingAverage.pushValue(azimuth);

					/**
					 * Only start sending after a given number of events have
					 * been received.
					 */
					if (mSensorCounter++ >= MOVINGAVERAGESIZE) {
						// This wraps before the int can overflow to negative, which would stop
						// sending. At 65537 the counter drops to 17, which is still above the
						// threshold, so output never pauses.
						if (mSensorCounter > MAXSAMPLECOUNTER)
							mSensorCounter = MOVINGAVERAGESIZE + 1;

						// Azimuth comes from getOrientation in radians, in the range -pi to pi, so
						// the value sent is whole degrees from -180 to 180.
						int az = (int) Math.round(mMovingAverage.getValue());
						sendCompassToClient(az);
					}

				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			int t = sensor.getType();

			if (t == Sensor.TYPE_ACCELEROMETER) {
				// Accuracy 2 and 3 are SensorManager's MEDIUM and HIGH. These flags are only
				// logged and do not gate output.
				if (accuracy >= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
					mAccelAccucacy = true;
				} else {
					mAccelAccucacy = false;
				}
			} else if (t == Sensor.TYPE_MAGNETIC_FIELD) {
				if (accuracy >= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
					mMagneticAccucacy = true;
				} else {
					mMagneticAccucacy = false;
				}
			}

			// Any accuracy change pauses output for the next 16 events. The moving average itself
			// is not cleared.
			mSensorCounter = 0;

			Log.d(SensorService.TAG, "Sensor accuracy: accel = " + mAccelAccucacy + ", magnetic = " + mMagneticAccucacy);
		}
	}

	/**
	 * RotationVectorSensorEventListner provides the service for getting events
	 * when not in fallback-mode, ie. using sensor.TYPE_ROTATION_VECTOR.
	 */
	private class RotationVectorSensorEventListner implements SensorEventListener {
		private static final int MATRIXSIZE = 9;
		private static final int MATRIXVALUESSIZE = 3;
		private static final int MOVINGAVERAGESIZE = 4;

		private float[] mRotationVectorValues;
		private float[] mRotationMatrixIn = new float[MATRIXSIZE];
		private float[] mRotationMatrixOut = new float[MATRIXSIZE];

		private final float[] matrixValues = new float[MATRIXVALUESSIZE];

		/**
		 * Moving average of sensor reading - avoids quick change caused by
		 * rocking the phone in your hand.
		 */
		private MovingAverage mMovingAverage = new MovingAverage(MOVINGAVERAGESIZE);

		/**
		 * Ensure we don't start posting right away.. Let the rolling average
		 * fill up.
		 */
		private int mSensorCounter = 0;

		/**
		 * onSensorChanged handles the SensorEvent for the rotation vector.
		 */
		@Override
		@TargetApi(Build.VERSION_CODES.GINGERBREAD)
		public void onSensorChanged(SensorEvent event) {
			if (mClients == null) {
				warnAboutMissingClient("onSensorChanged");
			} else {
				if (event.sensor.getType() != Sensor.TYPE_ROTATION_VECTOR) {
					Log.e(TAG, "Reading from unexpected sensor " + event.sensor.getType());
				} else {
					// Harvest values from event:
					mRotationVectorValues = event.values.clone();

					// If the vector is rejected and has three or fewer elements, nothing is
					// retried. The matrix then keeps its previous contents, or zeros on the first
					// event. If the retry throws, the exception propagates.
					try {
						SensorManager.getRotationMatrixFromVector(mRotationMatrixIn, mRotationVectorValues);
					} catch (Exception e) {
						// If the vector is rejected, retry with only its first
						// three elements.
						if (mRotationVectorValues.length > 3) {
							float[] newVector = new float[] { mRotationVectorValues[0],
									mRotationVectorValues[1],
									mRotationVectorValues[2] };
							SensorManager.getRotationMatrixFromVector(mRotationMatrixIn, newVector);
						}
					}

					// In any case - we can calculate the direction, so
					// overwrite the current value...

					remapCoordinatesAccordingToCompassMode(mRotationMatrixIn, mRotationMatrixOut);
					SensorManager.getOrientation(mRotationMatrixOut, matrixValues);

					// now convert to degrees
					double azimuth = Math.toDegrees(matrixValues[0]);

					mMovingAverage.pushValue(azimuth);

					/**
					 * Only start sending after a given number of events have
					 * been received.
					 */
					if (mSensorCounter++ >= MOVINGAVERAGESIZE) {
						// Same wrap as the fallback listener. With size 4, the first send is on
						// event 5, and the counter drops back to 5 after 65537.
						if (mSensorCounter > MAXSAMPLECOUNTER)
							mSensorCounter = MOVINGAVERAGESIZE + 1;

						int az = (int) Math.round(mMovingAverage.getValue());
						sendCompassToClient(az);
					}
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			// Do nothing.
		}
	}

	/**
	 * Instance of SensorEventListener used for listening for SensorEvents.
	 */
	private SensorEventListener mSensorEventListener = null;

	/**
	 * Only logs the call; setup is done in onCreate and onStartCommand.
	 */
	@Override
	public void onStart(Intent intent, int startid) {
		Log.d(TAG, "onStart");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand");

		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// A partial wake lock keeps the CPU running with the screen off, so sensor and location
		// callbacks continue. onDestroy releases the lock held in wakeLock. Every bind starts the
		// service again, so the lock is taken only when it is not held already.
		if (wakeLock == null || !wakeLock.isHeld()) {
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "logging service lock");
			wakeLock.acquire();
			Log.d(TAG, "Acquired WakeLock");
		}

		// We want this service to continue running until it is explicitly
		// stopped, so return sticky.
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Built here, but only connected in setupGps when a client asks for GPS.
		apiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).build();

		// debugging valus:
		mGpsActive = false;
		mCompassActive = false;
		mCompassType = SensorSelector.CompassType.NONE;
		mHasRotationVectorSensor = false;
		mShutdownDelay = 5;
		// Together with mMinDistanceInM, this feeds the LocationRequest in onConnected: 1000 ms
		// interval and 1 m smallest displacement.
		mGpsUpdateFreqInMs = 1000;
		mMinDistanceInM = 1;
		// Passed to registerListener as the sensor delay. Values above the SENSOR_DELAY_*
		// constants are read as a period in microseconds, so 100 asks for about 10 kHz, which the
		// sensor limits to its own maximum rate.
		mMovementUpdateFreq = 100;

		// set this to true to simulate no rotation vector sensors.
		// Remember to set to false in order to get real rotation data..
		// This is not set by client, but only by service itself
		mForceFallbackSensors = false;

		// To start we should check what kind of sensors are available on this
		// device.
		if (mForceFallbackSensors == false) {
			SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			detectSensors(sensorManager);
		} else {
			Log.d(TAG, "Notice: forcing the use of fallback sensors.");
		}

		mClients = new ArrayList<Messenger>();
		mCurrentLocation = null;

		mHandler = new IncomingHandler(this);
		mIncomingMessenger = new Messenger(mHandler);
	}

	void reconfigure() {
		Log.d(TAG, "Reconfiguring service.");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (wakeLock != null) {
			wakeLock.release();
			Log.d(TAG, "Released WakeLock");
		}

		disconnectGps();
		disconnectCompass();

		Log.d(TAG, "GPS service shutdown.");

	}

	/**
	 * detectSensors checks whether the device has a rotation vector sensor.
	 * 
	 * @param sensorManager
	 */
	private void detectSensors(SensorManager sensorManager) {
		List<Sensor> deviceSensors = sensorManager.getSensorList(Sensor.TYPE_ROTATION_VECTOR);

		if (deviceSensors.size() > 0) {
			// We found a rotation sensor - remember for later.
			mHasRotationVectorSensor = true;
		}

		Log.d(SensorService.TAG, "Has rotation sensor: " + mHasRotationVectorSensor);
	}

	/**
	 * setupFallbackSensors sets up a listener for change events from the
	 * accelerometer and magnetic field sensors, using
	 * {@link FallbackSensorEventListener}.
	 * 
	 * @param sensorManager
	 */
	private void setupFallbackSensors(SensorManager sensorManager) {
		mSensorEventListener = new FallbackSensorEventListener();

		// Sensors used to calculate the rotation:
		Sensor sensorAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor sensorMagneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

		// Use the same listener for both sensors, as they're used for the same
		// purpose (getting rotation vectors).
		sensorManager.registerListener(mSensorEventListener, sensorAccelerometer, mMovementUpdateFreq);
		sensorManager.registerListener(mSensorEventListener, sensorMagneticField, mMovementUpdateFreq);

		Log.d(SensorService.TAG, "SetupFallbackSensors done");
	}

	/**
	 * setupRotationVectorSensor sets up a listener for change events for the
	 * Sensor.TYPE_ROTATION_VECTOR.
	 * 
	 * @param sensorManager
	 */
	private void setupRotationVectorSensor(SensorManager sensorManager) {
		mSensorEventListener = new RotationVectorSensorEventListner();

		// Sensor used for the rotation vector:
		Sensor sensorRotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

		sensorManager.registerListener(mSensorEventListener, sensorRotationVector, mMovementUpdateFreq);
	}

	/**
	 * Sets up the compass sensor listeners, using the rotation vector sensor
	 * if present, otherwise the fallback sensors.
	 */
	private void setupCompass() {
		Log.d(TAG, "setupCompass");

		// Register SensorEventListener for Sensor events:
		SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		Log.d(TAG, "setupGps");
		// Since there's registered a RotationVector sensor, we can use it with
		// a much simpler SensorEventListener for getting compass data...
		if (mHasRotationVectorSensor) {
			setupRotationVectorSensor(sensorManager);
		} else {
			setupFallbackSensors(sensorManager);
		}

		mCompassActive = true;
	}

	/**
	 * Shutdown down the sensor listeners.
	 */
	private void disconnectCompass() {
		Log.d(TAG, "disconnectCompass");

		// Unregistering covers every sensor the current listener was registered for, including
		// both fallback sensors.
		if (mCompassActive) {
			SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			sensorManager.unregisterListener(mSensorEventListener);
			mCompassActive = false;
		}
	}

	/**
	 * Connects the Google API client; location updates are requested once it
	 * is connected (see onConnected).
	 */
	private void setupGps() {
		Log.d(TAG, "setupGps");

		apiClient.connect();

		mGpsActive = true;
	}

	/**
	 * disconnectGps disconnects the Google API client if GPS is active.
	 */
	private void disconnectGps() {
		Log.d(TAG, "disconnectGps");

		if (mGpsActive) {
			// A client still connecting is disconnected too, so it asks for no updates later.
			if (apiClient.isConnected() || apiClient.isConnecting()) {
				apiClient.disconnect();
			}

			mGpsActive = false;
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return mIncomingMessenger.getBinder();
	}

	/**
	 * Send direction data back to client. If it cannot be delivered, client
	 * mapping is removed.
	 * 
	 * @param az
	 */
	private void sendCompassToClient(int az) {
		// Iterates backwards so removing a client whose send failed does not skip the next one.
		for (int i = mClients.size() - 1; i >= 0; i--) {
			try {
				Message m = Message.obtain(null, SensorService.MSG_CLIENT_COM_UPDATE, 0, 0);
				Bundle b = new Bundle();
				b.putInt(ClientData.DIRECTION_AZIMUTH, az);
				m.setData(b);
				mClients.get(i).send(m);
			} catch (RemoteException e) {
				// Client mapping was lost - remove the old messenger.
				mClients.remove(i);

			}
		}
	}

	/**
	 * Send location data back to client. If it cannot be delivered, client
	 * mapping is removed.
	 * 
	 * @param l
	 */
	private synchronized void sendLocationToClient(Location l) {
		// Iterate backwards so clients can be removed while looping.
		for (int i = mClients.size() - 1; i >= 0; i--) {
			try {
				Message m = Message.obtain(null, SensorService.MSG_CLIENT_LOC_UPDATE, 0, 0);
				Bundle b = new Bundle();
				b.putParcelable(ClientData.LOCATION, l);
				m.setData(b);
				mClients.get(i).send(m);
			} catch (RemoteException e) {
				mClients.remove(i);
				Log.d(TAG, "GPS position update not sent to client.", e);
			}
		}
	}

	@Override
	public void handleRegister(Message m) {
		// There's activity - see below.
		mWarnAboutNoClient = true;

		// Add the message reply address, meaning we know who to contact when we
		// start data collection.
		mClients.add(m.replyTo);
		Log.d(TAG, "mClientCount = " + mClients.size());

		// Data intented to control the services behavior.
		mSensorSelector = m.getData().getParcelable(SensorSelector.KEY);

		// We only need to start GPS once, ie. on client
		// connect if it's not already connected
		if (mSensorSelector.supportsGps() && (mGpsActive == false)) {
			setupGps();
		}

		if (mSensorSelector.supportsCompass()) {
			// If the client is requesting two different versions of compass
			// direction, change the returned format..

			if (mCompassType != mSensorSelector.getCompassType()) {
				Log.d(TAG, "Changing compass mode from " + mCompassType.toString() + " to "
						+ mSensorSelector.getCompassType().toString());
			}

			mCompassType = mSensorSelector.getCompassType();
			// We should throw an exception here.
			if (mCompassType == SensorSelector.CompassType.NONE) {
				throw new UnsupportedOperationException(
						"Compass is enabled, but CompassType.NONE is used as compass type. This is unsupported behaviour.");
			}

			// Listeners are registered once. A later compass type change takes effect through the
			// remap step without re-registering.
			if (mCompassActive != true) {
				setupCompass();
			}
		}

		Log.d(TAG, "Registered client (GPS=" + mSensorSelector.supportsGps() + ", compass="
				+ mSensorSelector.supportsCompass() + " type = " + mCompassType.toString() + ")");

		Location l = mCurrentLocation;

		// We already have location - send to client
		if (l != null) {
			Log.d(TAG, "Sending location to client..");
			// This sends to every registered client, not only the new one, so existing clients get
			// the cached location again.
			sendLocationToClient(l);
		}
	}

	@Override
	public synchronized void handleUnRegister(Message m) {
		// unregister.
		Log.d(TAG, "Unregister client: " + m.replyTo.toString());
		// Messenger equality follows the underlying binder, so the client's replyTo matches its
		// registered entry. An unknown messenger is ignored.
		mClients.remove(m.replyTo);
		Log.d(TAG, "Unregister - mClientCount = " + mClients.size());

		// Set a timeout task. If the client disconnected, and had it's request
		// processed - give it some time before
		// removing sensor listeners..
		Message msg = Message.obtain(null, SensorService.MSG_KILLSELF);
		msg.replyTo = null;
		// sendMessageDelayed takes milliseconds, so with mShutdownDelay = 5 the shutdown check
		// runs about 5 ms after the unregister. A client that registers within that window keeps
		// the service alive.
		mHandler.sendMessageDelayed(msg, mShutdownDelay);
	}

	@Override
	public synchronized void handleKillSelf(Message m) {
		Log.d(TAG, "Kill self (timeout).");
		// Re-check:
		if (mClients.size() == 0) {
			// Client really has disconnected.
			Log.d(TAG, "Asked to shutdown.");
			disconnectGps();
			disconnectCompass();
			stopSelf();
		} else {
			// Client(s) still connected...
			Log.d(TAG, "Asked to shutdown, but client is attached. Abort.");
		}
	}

	private void warnAboutMissingClient(String whatFunction) {
		// There's activity on the sensors, but no client connected, warn once
		if (mWarnAboutNoClient) {
			Log.d(TAG, "**********");
			Log.d(TAG, "onSensorChanged, client not connected.");
			Log.d(TAG, "**********");

			mWarnAboutNoClient = false;
		}
	}

	@Override
	public boolean isClientAttached() {
		return (mClients.size() != 0);
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) { 
		// stub
	}

	@Override
	public void onConnected(Bundle connectionHint) { 
		// Runs on every successful connect. Updates arrive on mFusedLocationListener, which caches
		// the location for later registrants.
		LocationRequest request = new LocationRequest();
		request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		request.setInterval(mGpsUpdateFreqInMs);
		request.setSmallestDisplacement(mMinDistanceInM);
		
		LocationServices.FusedLocationApi.requestLocationUpdates(
				apiClient, request, mFusedLocationListener);
	}

	@Override public void onConnectionSuspended(int cause) { 
	}

}
