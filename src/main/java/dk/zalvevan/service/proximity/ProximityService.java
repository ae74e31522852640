/*
 * Watches the device location against a set of points of interest and broadcasts an intent each
 * time one of them comes within its alert radius. Clients bind through a Messenger and send lists
 * of layer ids; the handler loads the POIs of those layers from the content provider into a
 * concurrent map, or removes them again. Location updates come from the sensor service bound in
 * onCreate. Both paths end in calculateDistancesAndAlert, which runs at most one background task
 * at a time. That task updates each item's distance and the shared set of already-alerted ids,
 * then sends its queued broadcasts on the main thread.
 */
package dk.zalvevan.service.proximity;

import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import dk.zalvevan.db.NatureContentProviderHelper;
import dk.zalvevan.service.SensorSelector;
import dk.zalvevan.service.SensorService;
import dk.oblarel.sydfyn.R;

import helpers.SensorHelper;
import helpers.SensorServiceConnection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import models.DNatureListItem;
import models.Poi;

public class ProximityService extends Service
{
	NotificationManager mNM;
	private SensorServiceConnection mSensorServiceConnection;
	private final static String TAG = "ProximityService";
	public static final int MSG_SET_VALUE = 3;
	public static final int MSG_CLEAR_VALUE = 4;
	public static final int MSG_CLEAR_ALL = 5;
	public static final String LAYER_ID_LIST = "LAYER_ID_LIST";
	private Location mCurrentLocation = null;
	/**
	 * Reused until it finishes, because an AsyncTask instance can execute only once; see
	 * calculateDistancesAndAlert.
	 */
	private DoDistanceCalcAndSendBroadcastTask distanceTask;
	
	/**
	 * Used as a concurrent set with each item mapped to itself. The background task iterates it
	 * while the main-thread handler adds and removes entries, and ConcurrentHashMap iterators
	 * tolerate that concurrent change.
	 */
	private ConcurrentHashMap<DNatureListItem, DNatureListItem> mItemsForDistanceCalc;
	/**
	 * Ids already alerted and still inside their radius, each mapped to itself. An id leaves only
	 * when its item moves out of range, its layer is cleared or MSG_CLEAR_ALL arrives, which
	 * limits alerts to one per entry into range.
	 */
	private ConcurrentHashMap<Integer, Integer> idsInProximity;
	
	private NatureContentProviderHelper mHelper;
	
	/**
	 * Returned from onBind, so every client message is dispatched to IncomingHandler.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());
	
    /**
     * Handler of incoming messages from clients.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {				
                case MSG_SET_VALUE:
                    Log.d(TAG, "Got list of POI ids to add!");
                    
                    ArrayList<Integer> layerIdsToAdd = msg.getData().getIntegerArrayList(LAYER_ID_LIST);                    

					// Replaces the item set with the new layer list but keeps idsInProximity, so
					// POIs already alerted stay silent until they leave their radius.
					clearItems();
                    
                    Uri uri = mHelper.encodeListAsUriParameters(mHelper.POIFROMLAYERIDS, layerIdsToAdd);
                    ContentResolver addResolver = getContentResolver();
                    Cursor c = addResolver.query(uri, mHelper.POIFROMLAYERIDS_PROJECTION, null, null, null);
                    while (c.moveToNext()) {
						Poi poi = new Poi();
						Poi.fromDb(poi, c);
						
						// Disabled POIs are never added, so they are neither measured nor alerted.
						if(!poi.isDisabledInProximity())
						{
							mItemsForDistanceCalc.put(poi, poi);
						}
					}
                    c.close();
                    
                    // Measures the new set at once instead of waiting for the next location
                    // update; until a location is known the task does nothing.
                    calculateDistancesAndAlert();
                    break;
                    
                case MSG_CLEAR_VALUE:
                	Log.d(TAG, "Got list of POI ids to clear!");

                	ArrayList<Integer> layerIdsToRemove = msg.getData().getIntegerArrayList(LAYER_ID_LIST);
                	
                	// The POIs of the cleared layers are queried only to learn their ids.
                	Uri removeUri = mHelper.encodeListAsUriParameters(mHelper.POIFROMLAYERIDS, layerIdsToRemove);
                    ContentResolver removeResolver = getContentResolver();
                    Cursor removeCursor = removeResolver.query(removeUri, mHelper.POIFROMLAYERIDS_PROJECTION, null, null, null);
                    ArrayList<Integer> removedPoiIds = new ArrayList<Integer>();
                    while (removeCursor.moveToNext()) {
						// create a model for easy data storage
						Poi poi = new Poi();
						Poi.fromDb(poi, removeCursor);
						Integer poiId = poi.getId();
						
						removedPoiIds.add(poiId);
					}
                    removeCursor.close();
                    
                    // Every removed id is compared against every item. Matches are collected here
                    // and removed from the map in the following loop.
                    ArrayList<DNatureListItem> itemsToRemove = new ArrayList<DNatureListItem>();
					for(Integer removedId : removedPoiIds)
					{
                        Iterator<DNatureListItem> itItemsForDistanceCalc = mItemsForDistanceCalc.keySet().iterator();
                        while(itItemsForDistanceCalc.hasNext())
                        {
                        	DNatureListItem liToRemove = itItemsForDistanceCalc.next();
                        	if(liToRemove.getId() == removedId)
                        	{
                        		itemsToRemove.add(liToRemove);				
                        	}
                        }
                        
                        // Dropping the id lets the POI alert again if its layer is added back
                        // while it is in range.
                        idsInProximity.remove(removedId);
                        Log.d(TAG, "Removed from idsInProximity -> " + removedId);
					}
					for(DNatureListItem liToRemove : itemsToRemove)
					{
						mItemsForDistanceCalc.remove(liToRemove);
						Log.d(TAG, "Removed from mItemsForDistanceCalc -> " + liToRemove.getId());
					}
					
                	break;
                
                case MSG_CLEAR_ALL:
                	// Unlike clearItems(), this also forgets which POIs were alerted, so every
                	// item in range alerts again once new layers are set.
                	clearItems(true);
                	break;

                default:
                	super.handleMessage(msg);
            }
        }
    }
    
    /**
     * Runs on the main thread through the handler built in onCreate. The bundle must hold a
     * Location under SensorService.ClientData.LOCATION, because l is dereferenced without a check.
     */
    private void locationUpdate(Bundle b)
    {
    	Location l = b.getParcelable(SensorService.ClientData.LOCATION);
		Log.d(TAG, "PROXIMITY SERVICE Location updated:" + l.toString());
		mCurrentLocation = l;
		
		calculateDistancesAndAlert();
    }
    
    /**
     *  Clears the list of cached items for distance calculation
     */
    private void clearItems()
    {
    	mItemsForDistanceCalc.clear();
    }
    
    /**
     * With all false this behaves like clearItems(); only true also resets the alerted-id set.
     */
    private void clearItems(boolean all)
    {
    	mItemsForDistanceCalc.clear();
    	Log.d(TAG, "Cleared mItemsForDistanceCalc");
    	if(all)
    	{
    		idsInProximity.clear();
    		Log.d(TAG, "Cleared idsInProximity");
    	}
    }
    
    /**
     *  Calculates item distances and sends proximity broadcast intents
     */    
    private class DoDistanceCalcAndSendBroadcastTask extends AsyncTask<Void, Void, Void>
    {
    	/**
    	 * Filled in the background and drained in onPostExecute. Each task instance runs once, so
    	 * the list starts empty on every pass.
    	 */
    	ArrayList<Intent> sendIntents = new ArrayList<Intent>();
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		};
		
		@Override
		protected Void doInBackground(Void... params)
		{			
			// Nothing is measured until the first location update has arrived.
			if(mCurrentLocation != null)
			{
				if(mItemsForDistanceCalc != null)
				{
		            Iterator<DNatureListItem> itItemsForDistanceCalc = mItemsForDistanceCalc.keySet().iterator();
		            while(itItemsForDistanceCalc.hasNext())
		            {
		            	DNatureListItem item = itItemsForDistanceCalc.next();
		            	
		            	// Get the distance to the item (shortest distance in meters)
		            	float distance = mCurrentLocation.distanceTo(item.getLocation());
		            	
		            	// set distance on the item
		            	item.setDistance(distance);
		            	
		            	// Example with a 50 m radius: at 40 m the POI is alerted once; at 45 m
		            	// nothing is sent because its id is present; at 60 m the id is dropped;
		            	// back at 30 m it alerts again.
		            	if(item.getDistance() < item.getAlertRadius())
						{
							// ConcurrentHashMap.contains tests values, and each entry maps an id
							// to itself, so this checks whether the id was already alerted.
							if(!idsInProximity.contains(item.getId()))
							{
								Integer intId = item.getId();
								idsInProximity.put(intId, intId);
								Log.d(TAG, "Added to idsInProximity -> " + item.getId());
								
								Intent intent = new Intent(getString(R.string.proximity_intent_action));
								intent.putExtra("PoiId", item.getId());
								sendIntents.add(intent);
								Log.d(TAG, "Proximity intent sent! -> " + item.getId() + " Distance: " + item.getDistance());
							}
						}
						else
						{
							// Leaving the radius re-arms the alert for the next entry.
							if(idsInProximity.contains(item.getId()))
							{
								idsInProximity.remove(item.getId());
								Log.d(TAG, "Removed from idsInProximity -> " + item.getId());
							}
							Log.d(TAG, "Too far away! -> " + item.getId() + " Distance: " + item.getDistance());
						}
		            }
		            Log.d(TAG, "Finished calculating distances.");
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			// Runs on the main thread after the whole pass; each intent carries the POI id under
			// the extra PoiId.
			for(Intent intent : sendIntents)
			{
				sendBroadcast(intent);
			}
		}
    }
    
    private void calculateDistancesAndAlert()
    {
    	// A finished task is replaced by a fresh one and a pending task is started. While a task
    	// is running the request is dropped, so no second pass is queued.
    	if(distanceTask.getStatus() == AsyncTask.Status.FINISHED)
    	{
    		distanceTask = new DoDistanceCalcAndSendBroadcastTask();
    	}
    	if(distanceTask.getStatus() == AsyncTask.Status.PENDING)
		{
			distanceTask.execute();
		}
    }

	@Override
	public void onCreate()
	{
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		mItemsForDistanceCalc = new ConcurrentHashMap<DNatureListItem, DNatureListItem>();
		idsInProximity = new ConcurrentHashMap<Integer, Integer>(); 
		
		// Created here so calculateDistancesAndAlert always has a task whose status it can read.
		distanceTask = new DoDistanceCalcAndSendBroadcastTask();		
		
		mHelper = new NatureContentProviderHelper(this);
		
		// Handler for messages sent from SensorService
		Messenger m = new Messenger(new Handler()
		{
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
					// location update
					case SensorService.MSG_CLIENT_LOC_UPDATE:
						locationUpdate(msg.getData());
						break;
					default:
						super.handleMessage(msg);
				}
			}
		});
		
		// Create service connection for receiving location changes
		mSensorServiceConnection = SensorHelper.createGpsServiceConnection(m, new SensorSelector());
		// Once bound, location updates start arriving at the handler above and drive
		// locationUpdate.
		SensorHelper.bind(this, mSensorServiceConnection);
	}
	
	@Override
	public void onDestroy()
	{
		// Location delivery is stopped before unbinding, and only then is the item set emptied.
		SensorHelper.disconnect(mSensorServiceConnection);
		SensorHelper.unBind(this, mSensorServiceConnection);
		
		clearItems();
	}
	
    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

}
