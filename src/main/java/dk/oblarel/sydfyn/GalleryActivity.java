/*
 * Shows a swipeable photo gallery and keeps the action bar share item pointed at the current
 * photo. onCreate builds a list of PhotoInfo entries from one of three sources chosen by intent
 * extras, and a pager adapter makes one image fragment per entry. A page change calls
 * sharingMethod, which copies a shareable photo to a fixed file and sets the share intent, then
 * invalidates the menu so onCreateOptionsMenu shows or hides the item from isShareable. If no page
 * change has run it yet, the first menu build prepares page 0.
 */
package dk.oblarel.sydfyn;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ShareActionProvider;

import dk.zalvevan.db.NatureContentProviderHelper;
import dk.zalvevan.dnature.userdata.UserDataDAL;

import helpers.ContentHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import models.UserPhoto;

public class GalleryActivity extends DNatureBaseFragmentActivity implements ViewPager.OnPageChangeListener {
    /**
     * Entry on the page sharingMethod last handled.
     */
    private PhotoInfo cPhotoElement;
    private ViewPager mViewPager;
    /**
     * Page order equals list order; the adapter reads this list directly.
     */
    private ArrayList<PhotoInfo> mPhotoInfos = new ArrayList<>();
    private boolean isUserPhoto;
    private ShareActionProvider mShareActionProvider;
    /**
     * Written by sharingMethod and read each time the menu is built.
     */
    private boolean isShareable = false;
    /**
     * Stops every later menu rebuild from resetting the share state back to page 0 after a page
     * change has set it.
     */
    private boolean sharingMethodHasRun = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Missing extra gives 0, which selects the all-pictures branch below.
        int poiId = intent.getIntExtra("PoiId", 0);
        isUserPhoto = intent.getBooleanExtra("isUserPhoto", false);

        UserDataDAL userDAL = new UserDataDAL(this);
        NatureContentProviderHelper helper = new NatureContentProviderHelper(this);

        // POI gallery: provider images first, then the user's own pictures for the POI. If poiId
        // is 0, the else branch applies, whatever isUserPhoto says.
        if (poiId != 0 && !isUserPhoto) {

            ContentResolver cr = getContentResolver();

            Uri uri = helper.POIIMAGES;
            // The POI id becomes the last path segment, so POI 42 queries the POI images URI with
            // /42 appended.
            uri = uri.buildUpon().appendPath(Integer.toString(poiId)).build();

            Cursor c = cr.query(
                    uri,
                    helper.POIIMAGES_PROJECTION,
                    null,
                    null,
                    null
            );

            while (c.moveToNext()) {

                int id = c.getInt(c.getColumnIndex("ImageId"));

                String path = ContentHelper.getImagePathById(
                        this,
                        id
                );

                PhotoInfo info = new PhotoInfo();
                info.path = path;
                // Provider images are not shareable, so the share item is hidden on their pages.
                info.shareable = false;
                mPhotoInfos.add(info);
            }

            c.close();

            // User pictures are appended after the provider images and may be shared.
            for (String path : userDAL.getUserPicturesByPoiId(poiId)) {

                PhotoInfo info = new PhotoInfo();
                info.path = path;
                info.shareable = true;
                mPhotoInfos.add(info);
            }
        } else if (poiId != 0 && isUserPhoto) {

            // Up navigation is enabled here and handled as back in onMenuItemSelected.
            ActionBar actionBar = getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayUseLogoEnabled(true);

            actionBar.setTitle(R.string.TravelLogPhotos);


            // Travel log for a single POI, in the order the data layer sorts it.
            for (UserPhoto up : userDAL.getSortedListOfUserPhotosForSinglePoiId(poiId)) {
                PhotoInfo info = new PhotoInfo();
                info.path = up.getPhotoPath();
                info.shareable = true;
                mPhotoInfos.add(info);
            }
        } else {

            // Without a POI id, every stored user picture is shown.
            ActionBar actionBar = getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayUseLogoEnabled(true);

            actionBar.setTitle(R.string.TravelLogPhotos);

            for (String path : userDAL.getAllUserPictures()) {

                PhotoInfo info = new PhotoInfo();
                info.path = path;
                info.shareable = true;
                mPhotoInfos.add(info);
            }
        }

        setContentView(R.layout.gallery_view);

        mViewPager = (ViewPager) findViewById(R.id.gallery_viewPager);
        // Set after the list is filled, because getCount reads the list size.
        mViewPager.setAdapter(new MyAdapter(getSupportFragmentManager()));
        mViewPager.setOnPageChangeListener(this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.newsharebutton, menu);

        MenuItem menuItem = menu.findItem(R.id.shareItem);

        // Must be assigned before sharingMethod runs, because sharingMethod sets its share intent.
        mShareActionProvider = (ShareActionProvider) menuItem.getActionProvider();

        if(!sharingMethodHasRun)
        {
            // Only the first build prepares page 0; later rebuilds keep the state of the selected
            // page.
            sharingMethod(0);
        }

        if (isShareable) {
            menuItem.setVisible(true);
        } else if (!isShareable) {
            menuItem.setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // The share item goes straight to super so its action provider handles it.
        if (item.getItemId() == R.id.shareItem) {

            return super.onMenuItemSelected(featureId, item);
        }
        switch (item.getItemId()) {
            case android.R.id.home:

                onBackPressed();

                return true;
            default:
                return super.onMenuItemSelected(featureId, item);
        }
    }

    @Override
    public void onPageSelected(int selectedPageId) {
        // The order matters: isShareable is updated first, then the menu is rebuilt to read it.
        sharingMethod(selectedPageId);
        invalidateOptionsMenu();
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    private void sharingMethod(int selectedPageId) {
        // No photo at this position (e.g. an empty gallery)
        if (selectedPageId >= mPhotoInfos.size()) {
            return;
        }

        cPhotoElement = mPhotoInfos.get(selectedPageId);

        if (cPhotoElement != null) {

            if (cPhotoElement.shareable) {
                isShareable = true;

                // One fixed file is reused, so each shared photo overwrites the one before.
                File shareFile = new File(getExternalFilesDir(null), "_ShareImage.png");

                // Try-with-resources closes both streams even when the copy fails.
                try (InputStream is = new FileInputStream(cPhotoElement.path);
                        OutputStream os = new FileOutputStream(shareFile)) {
                    byte[] data = new byte[is.available()];
                    is.read(data);
                    os.write(data);

                    // Adding Sharing Option
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    // Set the type e.g. Image, Text, Audio etc..
                    shareIntent.setType("image/jpeg");
                    // Adding the default data to Share e.g. Image, Text ==> image
                    // path in the form of Uri.
                    shareIntent.putExtra(Intent.EXTRA_STREAM,
                            Uri.fromFile(shareFile));
                    // Set the new Intent to ShareActionProvider
                    mShareActionProvider.setShareIntent(shareIntent);
                    // Set only once the intent is in place; an IOException leaves it unchanged.
                    sharingMethodHasRun = true;
                } catch (IOException e) {
                    Log.w("ExternalStorage", "Error writing " + shareFile, e);
                }

            } else {
                isShareable = false;

                // Fallback ShareActionProvider with no sharing option!
                mShareActionProvider.setShareIntent(null);
                sharingMethodHasRun = true;

            }
        }
    }

    /**
     * Path to a photo file and whether the share item may offer it.
     */
    private class PhotoInfo {
        public String path;
        public boolean shareable;
    }

    private class MyAdapter extends FragmentPagerAdapter {

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mPhotoInfos.size();
        }

        @Override
        @SuppressLint("ValidFragment")
        public Fragment getItem(final int position) {
            // Each fragment captures its position and decodes that entry's file when its view is
            // created.
            return new Fragment() {
                @Override
                public View onCreateView(LayoutInflater inflater,
                                         ViewGroup container, Bundle savedInstanceState) {
                    ImageView imageView = new ImageView(GalleryActivity.this);
                    try {
                        // Scales the photo down toward 1280 by 720; any exception leaves the image
                        // view empty.
                        imageView.setImageBitmap(decodeSampledBitmapFromFile(
                                mPhotoInfos.get(
                                        position
                                ).path, 1280, 720));
                    } catch (Exception e) {
                    }
                    return imageView;

                }
            };
        }

        /**
         * Decodes twice: first only the size, then the pixels at the sample size chosen from that
         * size.
         */
        public Bitmap decodeSampledBitmapFromFile(String path, int reqWidth,
                                                  int reqHeight) {

            // First decode with inJustDecodeBounds=true to check dimensions
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With this flag set, only outWidth and outHeight are filled and no bitmap is built.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth,
                    reqHeight);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(path, options);
        }

        /**
         * For a 4000 by 3000 photo and 1280 by 720: halves are 2000 and 1500; at 1, 1500>720 and
         * 2000>1280 so it doubles to 2; at 2, 750>720 but 1000 is not >1280, so it returns 2 and
         * decodes about 2000 by 1500.
         */
        public int calculateInSampleSize(BitmapFactory.Options options,
                                         int reqWidth, int reqHeight) {
            // Raw height and width of image
            final int height = options.outHeight;
            final int width = options.outWidth;
            int inSampleSize = 1;

            // An image within both limits, such as 1000 by 600, keeps a sample size of 1.
            if (height > reqHeight || width > reqWidth) {

                final int halfHeight = height / 2;
                final int halfWidth = width / 2;

                // Calculate the largest inSampleSize value that is a power of 2
                // and keeps both
                // height and width larger than the requested height and width.
                while ((halfHeight / inSampleSize) > reqHeight
                        && (halfWidth / inSampleSize) > reqWidth) {
                    inSampleSize *= 2;
                }
            }

            return inSampleSize;
        }
    }
}
