/*
 * Holds one map's outcome, RESULT_OK or RESULT_FAILED, with its MapInformation, and is sent as the
 * data argument of an Observer's update.
 */
package dk.oblarel.mapdownloader.io;

import dk.oblarel.mapdownloader.MapInformation;

public class MapDownloadResult {
    public static final int RESULT_OK = 1;
    public static final int RESULT_FAILED = 2;

    private final MapInformation mMapInfo;
    private final int mResult;

    public MapInformation getMapInformation()
    {
        return mMapInfo;
    }
    public int getResult()
    {
        return mResult;
    }

    public MapDownloadResult(int result, MapInformation mapInfo)
    {
        mResult = result;
        mMapInfo = mapInfo;
    }
}
