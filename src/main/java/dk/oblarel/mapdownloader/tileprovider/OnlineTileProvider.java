/*
 * Builds tile URLs from a template string containing {z}, {x} and {y} for 256 by 256 pixel tiles.
 */
package dk.oblarel.mapdownloader.tileprovider;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.URL;

public class OnlineTileProvider extends UrlTileProvider {

    private final String mUrl;

    public OnlineTileProvider(String url) {
        super(256, 256);

        mUrl = url;
    }

    @Override
    public URL getTileUrl(int x, int y, int z) {
        URL url = null;

        try {
            // Each placeholder becomes %d and the numbers are filled by position as z, x, y, so
            // the template must name them in that order; .../{z}/{x}/{y}.png with z=3, x=4, y=2
            // gives .../3/4/2.png. Any exception leaves null.
            url = new URL(String.format(mUrl
                                            .replace("{z}", "%d")
                                            .replace("{x}", "%d")
                                            .replace("{y}", "%d"),
                                        z, x, y));
        } catch (Exception ignore) {

        }

        return url;
    }
}
