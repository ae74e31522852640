/*
 * Supplies OpenStreetMap tile URLs for 256 by 256 pixel tiles, with the path in zoom/x/y order.
 */
package dk.oblarel.mapdownloader.tileprovider;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;

public class OpenStreetMapTileProvider extends UrlTileProvider {

    private static final String FORMAT = "http://tile.openstreetmap.org/%d/%d/%d.png";

    public OpenStreetMapTileProvider() {
        super(256, 256);
    }

    @Override
    public URL getTileUrl(int x, int y, int z) {
        URL url = null;

        try {
            // For z=5, x=17, y=10 the path ends in /5/17/10.png; a malformed URL leaves null.
            url = new URL(String.format(FORMAT, z, x, y));
        } catch (MalformedURLException ignore) {

        }

        return url;
    }
}
