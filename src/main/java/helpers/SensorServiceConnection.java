/*
 * Links a client messenger with the sensor service. Once Android binds, the service's binder is
 * wrapped in a messenger, and a register message carrying the sensor selector is sent with replies
 * directed to the client's messenger. disconnect later sends the matching unregister message over
 * the same messenger; isConnected reports whether registration went through and has not been
 * undone.
 */
package helpers;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import dk.zalvevan.service.SensorSelector;
import dk.zalvevan.service.SensorService;

/**
 * Registers mIncomingMessenger with the sensor service when bound (MSG_REGISTER) and unregisters it
 * on disconnect (MSG_UNREGISTER).
 */
public class SensorServiceConnection implements ServiceConnection {

	private final static String TAG = "Nature/SensorServiceConnection";

	/**
	 * Null until bound, and null again after the service disconnects or a register send fails;
	 * disconnect does nothing while it is null.
	 */
	private Messenger mServiceMessenger = null;
	private boolean mConnected;

	private Messenger mIncomingMessenger;
	private SensorSelector mSensorSelector;

	public SensorServiceConnection(Messenger incommingMessenger,
			SensorSelector s) {
		mIncomingMessenger = incommingMessenger;
		mSensorSelector = s;
		mConnected = false;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Log.d(TAG, "Service: " + name + " connected");

		mServiceMessenger = new Messenger(service);
		try {

			// register this client with the service
			Message msg = Message.obtain(null, SensorService.MSG_REGISTER);
			Bundle b = new Bundle();
			// The selector travels as a parcelable under SensorSelector.KEY, so the service can
			// read it from the message data.
			b.putParcelable(SensorSelector.KEY, mSensorSelector);
			msg.setData(b);
			// replyTo tells the service which messenger to answer.
			msg.replyTo = mIncomingMessenger;
			mServiceMessenger.send(msg);
		    mConnected = true;
		} catch (RemoteException e) {
			// The service does not answer; treat it as not connected.
			mServiceMessenger = null;
			mConnected = false;

			Log.d(TAG, "Service: " + name + " not responding to messages.");
		}
		Log.d(TAG, "Connected to service.");
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mServiceMessenger = null;
		// Called when the connection is lost, so the messenger is dropped without sending an
		// unregister message.
		mConnected = false;
		Log.d(TAG, "Service: " + name + " disconnected");
	}

	public boolean isConnected() {
		return mConnected;
	}

	public void disconnect() {
		if (mServiceMessenger != null) {
			try {
				// unregister this client from the service
				Message msg = Message.obtain(null, SensorService.MSG_UNREGISTER);

				msg.replyTo = mIncomingMessenger;
				mServiceMessenger.send(msg);
				// If the send throws, mConnected and the messenger stay as they were.
				mConnected = false;
			} catch (RemoteException e) {
				Log.d(TAG, "Sensor service is not responding to messages.");
			}
		}
	}
}
