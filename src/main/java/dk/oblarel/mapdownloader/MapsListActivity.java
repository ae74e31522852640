/*
 * Lists the downloadable maps passed in through the launching Intent, marks which are installed,
 * and lets the user download or delete them. onCreate loads the installed map ids from
 * SharedPreferences into mDownloadedMapIds, builds the list, and may start a single or batch
 * download at once. Downloads run in DownloadTilesTask, and each finished map comes back through
 * the Observer update method, which records the id, sets the activity result, and either shows a
 * dialog or advances the batch progress dialog. Deletion removes the id from preferences first and
 * then erases the files in DeleteAsyncTask. The static active flag, set in onStart and cleared in
 * onStop, stops dialogs from showing while the screen is hidden.
 */
package dk.oblarel.mapdownloader;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dk.oblarel.mapdownloader.io.DownloadTilesTask;
import dk.oblarel.mapdownloader.io.MapDownloadResult;
import dk.oblarel.toolbox.helpers.DialogHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.TreeSet;

public class MapsListActivity extends ListActivity implements Observer {

    public static final String DOWNLOADED_MAP_EXTRA = "DOWNLOADED_MAP_EXTRA";
    public static final String DOWNLOADED_ALL_MAPS = "DOWNLOADED_ALL_MAPS";

    public static final String CONFIG_KEY = "CONFIG_KEY";
    public static final String MAPS_INFORMATION_EXTRA = "MAPS_INFORMATION_EXTRA";
    public static final String SELECTEDMAP_INFORMATION_EXTRA = "SELECTEDMAP_INFORMATION_EXTRA";
    public static final String FORCEDOWNLOAD_EXTRA = "FORCEDOWNLOAD_EXTRA";

    /**
     * Static, so it is shared by every instance of this activity. update only shows result dialogs
     * while it is true.
     */
    static boolean active = false;
    /**
     * Chooses how update reacts to a result: per-map dialogs when false, batch counting and
     * progress updates when true.
     */
    boolean downloadingAll = false;
    /**
     * Maps in the download-all batch, and how many of them have reported back, installed or not.
     */
    private int mBatchSize;
    private int mBatchDone;
    private MapListAdapter mListAdapter;
    private ProgressDialog mTilesDownloadProgressDialog;

    /**
     * Cached copy of the installed ids in preferences. It is re-read after each add or delete, and
     * the adapter reads it for row icons and for getNextElement.
     */
    private Set<String> mDownloadedMapIds;

    /**
     * When set, list rows use the typeface loaded from this asset path. When null, they keep the
     * default font.
     */
    String mFontPathForList = null;

    /**
     * Records the map as installed, refreshes the cache, and redraws the list so its row switches
     * to the downloaded icon.
     */
    private void saveSharedPreferences(MapInformation mapPack) {

        addMapIdToPreferences(mapPack.getMapId());
        mDownloadedMapIds = readSharedPreferences(this);

        mListAdapter.notifyDataSetChanged();

    }


    /**
     * Builds a fresh TreeSet without mapId instead of editing the set returned by getStringSet,
     * which Android does not allow callers to modify. commit writes it synchronously. On an
     * exception the trace is printed and the stored set stays as it was.
     */
    private void deleteMapIdFromPreferences(String mapId) {
        try {
            SharedPreferences prefs = getSharedPreferences(
                    MapsListActivity.class.toString(), Context.MODE_PRIVATE);
            Set<String> set = prefs.getStringSet(CONFIG_KEY, new TreeSet<String>());
            Set<String> result = new TreeSet<String>();
            for (String key : set) {
                if (!key.equals(mapId))
                    result.add(key);
            }
            prefs.edit().putStringSet(CONFIG_KEY, result).commit();
        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    /**
     * Copies the stored ids into a new set before adding, for the same reason as in
     * deleteMapIdFromPreferences. Adding an id that is already present leaves the set unchanged.
     */
    private void addMapIdToPreferences(String mapId) {
        try {
            SharedPreferences prefs = getSharedPreferences(
                    MapsListActivity.class.toString(), Context.MODE_PRIVATE);
            Set<String> set = prefs.getStringSet(CONFIG_KEY, new TreeSet<String>());
            Set<String> result = new TreeSet<String>();
            for (String key : set) {
                result.add(key);
            }
            result.add(mapId);
            prefs.edit().putStringSet(CONFIG_KEY, result).commit();
        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    /**
     * Static so callers without an instance can read the installed ids. The preferences file is
     * named by this class's toString and is shared with the add and delete methods. Returns an
     * empty TreeSet when nothing is stored or reading fails.
     */
    public static Set<String> readSharedPreferences(Context mContext) {
        Set<String> result = new TreeSet<String>();
        try {


            SharedPreferences prefs = mContext.getSharedPreferences(
                    MapsListActivity.class.toString(), Context.MODE_PRIVATE);
            result = prefs.getStringSet(CONFIG_KEY, new TreeSet<String>());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;

    }


    /**
     * Does nothing when the SDK check fails. An installed map gets a delete prompt, and any other
     * map gets a download prompt.
     */
    private void mapSelected(final MapInformation mapInfo) {
        if (MapDownloader.IsMinSDKValid()) {
            AlertDialog.Builder builder = null;
            if (mDownloadedMapIds.contains(mapInfo.getMapId())) {
                builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom)).setTitle(mapInfo.getName())
                        .setMessage(R.string.this_map_is_already_installed_do_you_want_to_delete_it)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A zip map's tiles live in a directory named by its id under the
                                // app files dir, an mbtiles map in the file <id>.mbtiles.
                                String path = getFilesDir().getAbsolutePath() + "/" + mapInfo.getMapId() + (mapInfo.isMbTiles() ? ".mbtiles" : "");

                                // The id is dropped and the cache re-read before the delete task
                                // starts, so the list refresh in onPostExecute already shows the
                                // map as not downloaded.
                                deleteMapIdFromPreferences(mapInfo.getMapId());
                                mDownloadedMapIds = readSharedPreferences(MapsListActivity.this);

                                new DeleteAsyncTask(MapsListActivity.this).execute(path);
                                setResult(MapDownloader.RESULT_MAP_REFRESH);
                            }

                        }).setNegativeButton(android.R.string.no, null);

            } else {
                builder = new AlertDialog.Builder(this).setTitle(mapInfo.getName())
                        .setMessage(R.string.this_map_i_not_currently_installed_would_you_like_to_download_and_install_it)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startDownload(mapInfo);

                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // When this screen was opened for one specific map, declining the
                                // download closes it.
                                if (getIntent().hasExtra(SELECTEDMAP_INFORMATION_EXTRA))
                                    MapsListActivity.this.finish();

                            }

                        });
            }
            // Skips showing the dialog while the activity is finishing.
            if (!isFinishing() && builder != null) {
                AlertDialog d = builder.create();
                d.show();
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mDownloadedMapIds = readSharedPreferences(this);

        // The loop below dereferences this list, so MAPS_INFORMATION_EXTRA must be present in the
        // launching Intent.
        ArrayList<MapInformation> maps = intent.getParcelableArrayListExtra(MAPS_INFORMATION_EXTRA);

        // Handled before the adapter exists. This is workable because mDownloadedMapIds is already
        // loaded and neither startDownload(MapInformation) nor mapSelected touches the adapter.
        if (intent.hasExtra(SELECTEDMAP_INFORMATION_EXTRA)) {
            MapInformation mapInfo = intent.getParcelableExtra(SELECTEDMAP_INFORMATION_EXTRA);
            Boolean forceDownload = intent.getBooleanExtra(FORCEDOWNLOAD_EXTRA, false);
            if (forceDownload)
                startDownload(mapInfo);
            else
                mapSelected(mapInfo);
        }

        // Only maps with an http download URL are shown in the list.
        ArrayList<MapInformation> downloadableMaps = new ArrayList<MapInformation>();

        for (MapInformation map : maps) {
            if (map.isDownloadable()) {
                downloadableMaps.add(map);
            }
        }

        mListAdapter = new MapListAdapter(this, downloadableMaps);
        this.setListAdapter(mListAdapter);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) {
                MapInformation mapInfo = (MapInformation) getListAdapter().getItem(position);
                mapSelected(mapInfo);

            }
        });

        // Passes the full unfiltered list. This must run after mListAdapter is set, because the
        // batch startDownload reads mListAdapter.getNextElement().
        if (intent.hasExtra(DOWNLOADED_ALL_MAPS)) {
            startDownload(maps);
        }
        // Default result; RESULT_MAP_REFRESH replaces it after a download or a delete.
        setResult(MapDownloader.RESULT_DO_NOTHING);


    }

    // download a single map
    public void startDownload(MapInformation mapInfo) {

        // Clearing the flag makes update show a success or error dialog for this one map.
        downloadingAll = false;

        DownloadTilesTask downloader = new DownloadTilesTask(this, this, mapInfo);

        downloader.execute(mapInfo.getDownloadUrl());

    }

    /**
     * Resets the batch counters and shows a non-cancelable spinner. The title is the first listed
     * map not yet installed.
     */
    public void startDownload(List<MapInformation> maps) {

        downloadingAll = true; // true means its downloading all maps
        mBatchSize = maps.size();
        mBatchDone = 0;

        mTilesDownloadProgressDialog = new ProgressDialog(this);
        // Arguments are the number of the map being fetched and the batch size, e.g. 1 and 5.
        mTilesDownloadProgressDialog
                .setMessage(String.format(getString(R.string.fetching_mapdata_with_parms),
                        mBatchDone + 1, mBatchSize));
        // getNextElement returns null when every listed map is already installed.
        mTilesDownloadProgressDialog.setTitle(mListAdapter.getNextElement());
        mTilesDownloadProgressDialog.setMax(maps.size());
        mTilesDownloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // Not cancelable; update() dismisses it only once every map of the batch has reported.
        mTilesDownloadProgressDialog.setCancelable(false);
        mTilesDownloadProgressDialog.show();
        new DownloadTilesTask(this, this, maps);
    }


    /**
     * data must be a MapDownloadResult. On success the id is saved and returned to the caller
     * through DOWNLOADED_MAP_EXTRA with RESULT_MAP_REFRESH.
     */
    @Override
    public void update(Observable observable, Object data) {

        MapDownloadResult result = (MapDownloadResult) data;

        if (result.getResult() == MapDownloadResult.RESULT_OK) {

            saveSharedPreferences(result.getMapInformation());
            Intent intent = new Intent();
            intent.putExtra(DOWNLOADED_MAP_EXTRA, result.getMapInformation().getMapId());
            setResult(MapDownloader.RESULT_MAP_REFRESH, intent);
            // Dialogs are suppressed while the screen is stopped or a batch is running, since the
            // progress dialog reports batch progress instead.
            if (active && !downloadingAll) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(result.getMapInformation().getName())
                        .setMessage(R.string.the_map_is_installed_successfully)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // When opened for one specific map, acknowledging success closes
                                // the screen.
                                if (getIntent().hasExtra(SELECTEDMAP_INFORMATION_EXTRA))
                                    MapsListActivity.this.finish();

                            }
                        });

                if (!isFinishing()) {
                    AlertDialog d = builder.create();
                    d.show();
                }
            }

        } else {
            if (active && !downloadingAll && !isFinishing()) {
                new AlertDialog.Builder(this).setTitle(result.getMapInformation().getName())
                        .setMessage(R.string.an_error_occurred_while_installing_the_map_please_try_again)
                        .setPositiveButton(android.R.string.ok, null).show();
            }
        }

        // For a batch of 3, the first report sets mBatchDone to 1 and the message shows 2 of 3.
        // The third report makes it 3, equal to mBatchSize, so the dialog is dismissed and the
        // activity finishes.
        if (downloadingAll && mTilesDownloadProgressDialog != null) {
            // Counts the maps of the batch that have reported, then closes the screen when all
            // have.
            if (++mBatchDone == mBatchSize) {
                mTilesDownloadProgressDialog.dismiss();
                finish();
            } else {
                mTilesDownloadProgressDialog
                        .setMessage(String.format(getString(R.string.fetching_mapdata_with_parms),
                                mBatchDone + 1, mBatchSize));

                // A map that just succeeded is already in mDownloadedMapIds, so the title moves on
                // to the next uninstalled map.
                mTilesDownloadProgressDialog.setTitle(mListAdapter.getNextElement());
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        active = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        active = false;
    }

    /**
     * Caches the row's TextView in the view tag, so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        TextView text1;

    }

    private class MapListAdapter extends BaseAdapter {

        private final Context mContext;
        private final ArrayList<MapInformation> mMaps;

        public MapListAdapter(Context context, ArrayList<MapInformation> maps) {

            mContext = context;
            mMaps = maps;
        }

        @Override
        public int getCount() {
            // A null list counts as empty.
            return (mMaps != null) ? mMaps.size() : 0;
        }

        @Override
        public MapInformation getItem(int position) {
            return (mMaps != null) ? mMaps.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, since MapInformation ids are strings.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {

            ViewHolder viewHolder;

            // Recycled rows carry their ViewHolder as a tag. New rows are inflated from the
            // platform's one-line layout, and the custom typeface is applied only when a row is
            // created.
            if (convertView != null) {
                viewHolder = (ViewHolder) convertView.getTag();
            } else {
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = inflater.inflate(android.R.layout.simple_list_item_1, null);

                viewHolder = new ViewHolder();

                convertView.setTag(viewHolder);

                viewHolder.text1 = (TextView) convertView.findViewById(android.R.id.text1);

                if (mFontPathForList != null) {
                    viewHolder.text1.setTypeface(Typeface.createFromAsset(getAssets(), mFontPathForList));
                }

            }

            MapInformation mapInformation = getItem(position);

            // A row reads like "Alps - 120 MB". The size string is shown as given, followed by "
            // MB".
            viewHolder.text1.setText(mapInformation.getName() + " - " + mapInformation.getSize() + " MB");


            // Both branches set the right-hand drawable, so a recycled row never keeps the
            // previous map's icon.
            if (mDownloadedMapIds.contains(mapInformation.getMapId()))
                viewHolder.text1.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_downloaded, 0);
            else
                viewHolder.text1.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_download, 0);


            return convertView;
        }

        /**
         * Walks the maps in list order and returns the name of the first one whose id is not
         * installed, or null if all are installed.
         */
        public String getNextElement() {
            for (MapInformation mapPackInformation : mMaps) {
                if (!mDownloadedMapIds.contains(mapPackInformation.getMapId())) {
                    return mapPackInformation.getName();
                }
            }
            return null;
        }
    }

    /**
     * Deletes a map's directory or file off the UI thread, while a modal progress dialog blocks
     * input.
     */
    class DeleteAsyncTask extends AsyncTask<String, Void, Void> {

        ProgressDialog mDialog;
        Context mContext;


        public DeleteAsyncTask(Context context) {
            mContext = context;
        }

        /**
         * Children go first because File.delete does not remove a non-empty directory. Results of
         * delete are not checked.
         */
        void deleteRecursive(File fileOrDirectory) {
            if (fileOrDirectory.isDirectory())
                for (File child : fileOrDirectory.listFiles())
                    deleteRecursive(child);

            fileOrDirectory.delete();
        }


        @Override
        protected void onPreExecute() {
            // Indeterminate and not cancelable, so the user waits until onPostExecute dismisses
            // it.
            mDialog = ProgressDialog.show(MapsListActivity.this, getString(R.string.please_wait), getString(R.string.deleting_), true, false);
            super.onPreExecute();
        }


        @Override
        protected Void doInBackground(String... paths) {
            // Only the first path is used.
            File dir = new File(paths[0]);
            deleteRecursive(dir);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Redraws the rows so their icons match the updated mDownloadedMapIds before the
            // dialog closes.
            mListAdapter.notifyDataSetChanged();
            DialogHelper.DismissDialog(mDialog);
            super.onPostExecute(result);
        }

    }
}
