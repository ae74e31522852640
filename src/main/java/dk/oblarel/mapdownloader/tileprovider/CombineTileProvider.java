package dk.oblarel.mapdownloader.tileprovider;

import android.content.Context;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import dk.oblarel.mapdownloader.MapInformation;
import dk.oblarel.mapdownloader.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Tile provider for Combine base map
 * Tiles must be placed in the local storage in the root path: {@link MapInformation#getMapId()}/newmap/{@code [zoom level]/{x}/{y}.png}
 *
 *
 * Due to inconsistency between normal {x, y} picture-coordinates, and mapping-coordinates. There is a need to flip the y-coordinate.
 */
public class CombineTileProvider implements TileProvider {
    /**
     * Every returned Tile declares 256x256 pixels, so the stored PNG files are expected to have
     * that size.
     */
    private static final int TILE_WIDTH = 256;
    private static final int TILE_HEIGHT = 256;

    /**
     * Context instance passed on from the controller class.
     */
    private final Context mContext;

    /**
     * Root path on the local file storage where the maps data is placed.
     */
    private final String mRootPath;

    /**
     * The entire map information object which keeps references to borders and access rights.
     */
    private final MapInformation mMapInfo;

    /**
     * Indicates if the {z, x, y} order should indeed be {z, x, y} and not as usual {z, y, x}.
     * Read from the {@code UseZXYInsteadOfZYX} boolean resource.
     */
    private boolean mUseZXYInsteadOfZYX = false;

    /**
     * Indicates if the y coordinate is flipped in mapping coordinates or not.
     * Read from the {@code FlipY} boolean resource.
     * <p/>
     * (Tile: y = 3) on zoom level 2 is the lowest image on the y axis (as usual)
     * However on a map, with google layout it would normally be the highest (coordinate-flipping gives 0).
     */
    private boolean mUseFlipY = false;

    /**
     * Creates a new {@link CombineTileProvider} instance.
     *
     * @param mapInfo  the {@link MapInformation} instance that holds information such as map ID and borders.
     * @param context  the context instance to retrieve resources and the files directory from.
     */
    public CombineTileProvider(MapInformation mapInfo, Context context) {
        this.mContext = context;

        // Both flags come from boolean resources, so the resource set in the build decides the
        // tile layout, not the caller.
        this.mUseFlipY = context.getResources().getBoolean(R.bool.FlipY);
        this.mUseZXYInsteadOfZYX = context.getResources().getBoolean(R.bool.UseZXYInsteadOfZYX);

        this.mMapInfo = mapInfo;
        this.mRootPath = mapInfo.getMapId();
    }

    /**
     * Fixes a y coordinate by flipping it according to a given zoom level.
     *
     * @param y the y coordinate to flip
     * @param z the current zoom level.
     * @return the flipped y-coordinate.
     */
    private int fixYCoordinate(int y, int z) {
        // This is the number of tiles per axis at zoom z. With z = 2 it is 4, so y = 3 becomes 0
        // and y = 0 becomes 3. Flipping twice gives back the original y.
        int size = 1 << z;  // size of the dimension of the quadratic tile set at zoom level z
        return size - 1 - y;
    }

    /*
     * Generate tiles from local storage.
     */
    @Override
    public Tile getTile(int x, int y, int zoom) {
        // Only y is flipped, and only to build the file path. The x and zoom values pass through
        // unchanged.
        String fileName = getTileFilename(x, mUseFlipY ? fixYCoordinate(y, zoom) : y, zoom);
        byte[] image = readTileImage(fileName);

        // NO_TILE rather than null tells the map there is no tile at this position. A missing file
        // and an unreadable file both end here.
        return image == null ? NO_TILE : new Tile(TILE_WIDTH, TILE_HEIGHT, image);
    }

    /**
     * Read the given file and return a byte array with the tile image.
     * Returns {@code null} if no file can be retrieved at the location given by the {@code fileName}.
     * @param fileName Name and relative location of the file to load.
     * @return the read tile image file. {@code null} if no file can be given
     * at the specified location (tile not available).
     */
    private byte[] readTileImage(String fileName) {
        InputStream in = null;
        byte[] buffer = null;

        // The path is resolved under the app's internal files directory, e.g. getFilesDir() +
        // "/<mapId>/newmap/2/1/3.png".
        File tileFile = new File(mContext.getFilesDir() + "/" + fileName);

        if (tileFile.exists()) {
            try {
                in = new FileInputStream(tileFile);
                buffer = IOUtils.toByteArray(in);
            } catch (FileNotFoundException e) {
                // File existence is checked before
            } catch (IOException e) {
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            // buffer is still null when reading failed, so an IO error is reported the same way as
            // a missing file.
            return buffer;
        } else
            return null;
    }

    /**
     * Retrieve the path to a tile given by the tile ({@code x} and {@code y} coordinate) and the
     * {@code zoom} level.
     * This methods returns the path relative to the internal storage of the application.
     * @param x {@code int} indicating the x coordinate.
     * @param y {@code int} indicating the y coordinate.
     * @param zoom {@code int} indicating the current zoom level.
     * @return the path to the tile given by the arguments (relative to the applications internal storage directory).
     */
    private String getTileFilename(int x, int y, int zoom) {
        // With ZXY the path is /zoom/x/y.png, with ZYX the path is /zoom/y/x.png
        return this.mUseZXYInsteadOfZYX ? mRootPath + "/newmap/" + zoom + "/" + x + "/" + y + ".png"
                : mRootPath + "/newmap/" + zoom + "/" + y + "/" + x + ".png";
    }
}
