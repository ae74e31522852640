package dk.zalvevan.db;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.crittercism.app.Crittercism;

import dk.zalvevan.app.NatureApp;
import dk.zalvevan.app.NatureAppIf;

import java.util.ArrayList;
import java.util.List;

public class NatureContentProviderHelper {
    /**
     * Returned by getInformationElementImageById when the query yields no row.
     */
    public static final int INVALID_IMAGE_ID_USED = -1;

    private static final String INVALID_STRING_ID_USED = "";

    /**
     * A list of n values is encoded as size=n plus pos_0 to pos_(n-1), and the encoder and the
     * decoder share these names.
     */
    private static final String   POSPREFIXPARAMNAME = "pos_";
    private static final String   SIZEPARAMNAME = "size";
   // The query paths that are added to the base provider path
   private final String LOCALIZEDSTRING_PART = new String("localizedstring");
   private final String INFOCATEGORY_PART = new String("infocategory");
   private final String INFOELEMENTBYID_PART = new String("infoelement");
   private final String INFOELEMENTBYCATEGORYID_PART = new String("infoelementbycategoryid");
   private final String POIFROMLAYERIDS_PART = new String("poifromlayerids");
   private final String POICOUNTFROMLAYERID_PART = new String("poicountfromlayerid");
   private final String POIFROMIDS_PART = new String("poifromids");
   private final String LAYERBYID_PART = new String("layerbyid");
   private final String LAYERS_PART = new String("layers");
   private final String INTROELEMENTS_PART = new String("introelements");
   private final String POIPOI_PART = new String("poipoi");
   private final String FACILITIES_PART = new String("facilities");
   private final String POIIMAGES_PART = new String("poiimages");
   private final String INFOELEMIMAGE_PART = new String("infoelemimage");
   private final String QUIZBYPOIID_PART = new String("quizfrompoiid");
   private final String QUESTIONBYQUIZID_PART = new String("questionsfromquizid");
   private final String ANSWERSBYQUESTIONID_PART = new String("answersfromquestionid");
   private final String GETROUTESTARTPOINTSFROMROUTEID_PART = new String("getroutestartpointsfromrouteid");
   private final String ROUTESTARTFROMROUTEID_PART = new String("getroutestartfromrouteid");
   private final String GETROUTEBYROUTEID_PART = new String("getroutebyrouteid");
   private final String GETROUTECATEGORYBYROUTECATEGORYID_PART = new String("getroutecategorybyroutecategoryid");
   private final String GETROUTEELEMENTSBYROUTEID_PART = new String("getroutelementbyrouteid");
   private final String GETROUTESFROMCATEGORYIDS_PART = new String("getroutesfromcategoryids");
   private final String GETROUTECATEGORIES_PART = new String("getroutecategories");
   private final String GETTREASURES_PART = new String("gettreasures");
   private final String GETTREASURESTORYBYID_PART = new String("treasurestorybyid");
   private final String GETTREASUREBYID_PART = new String("treasurebyid");
   private final String GETTREASUREPARTSBYSTORYID_PART = new String("treasurestorypartbystoryid");
   private final String MEDALS_PART = new String("medals");



    // The complete query path uris
    public final Uri LOCALIZEDSTRING;
    public final Uri INFOCATEGORY;
    public final Uri INFOELEMENTBYID;
    public final Uri INFOELEMENTBYCATEGORYID;
    public final Uri POIFROMLAYERIDS;
    public final Uri POICOUNTFROMLAYERID;
    public final Uri POIFROMIDS;
    public final Uri LAYERBYID;
    public final Uri LAYERS;
    public final Uri INTROELEMENTS;
    public final Uri POIPOI;
    public final Uri FACILITIES;
    public final Uri POIIMAGES;
    public final Uri QUIZBYPOIID;
    public final Uri QUESTIONBYQUIZID;
    public final Uri ANSWERSBYQUESTIONID;
    public final Uri INFOELEMIMAGE;
    public final Uri ROUTESTARTFROMROUTEID;
    public final Uri GETROUTEBYROUTEID;
    public final Uri GETROUTECATEGORYBYROUTECATEGORYID;
    public final Uri GETROUTEELEMENTSBYROUTEID;
    public final Uri GETROUTESFROMCATEGORYIDS;
    public final Uri GETROUTESTARTPOINTSFROMROUTEID;
    public final Uri GETROUTECATEGORIES;
    public final Uri GETTREASURES;
    public final Uri GETTREASURESTORYBYID;
    public final Uri GETTREASUREBYID;
    public final Uri GETTREASUREPARTSBYSTORYID;
    public final Uri MEDALS;
    /**
     * LAYERROLE through POISFROMROUTE are built from literal path segments in the constructor, not
     * from the *_PART fields, and no projection array is defined for them in this class.
     */
    public final Uri LAYERROLE;
    public final Uri LAYERROLELAYER;
    public final Uri MAPOVERLAYS;
    public final Uri LAYERROLEROUTECATEGORY;
    public final Uri POISFROMROUTE;


    /**
     * Each array is passed as the projection of a query. Entries such as "Id as _id" alias the key
     * column as _id, the column name Android's CursorAdapter requires.
     */
    public final String[] ALL_COLUMNS;
    public final String[] POIIMAGES_PROJECTION;
    public final String[] INFOCATEGORY_PROJECTION;
    public final String[] INFOELEMENTBYID_PROJECTION;
    public final String[] INFOELEMENTBYCATEGORYID_PROJECTION;
    public final String[] POIFROMIDS_PROJECTION;
    public final String[] POIFROMLAYERIDS_PROJECTION;
    public final String[] POICOUNTFROMLAYERID_PROJECTION;
    public final String[] LAYERS_PROJECTION;
    public final String[] INTROELEMENTS_PROJECTION;
    public final String[] POIPOI_PROJECTION;
    public final String[] FACILITIES_PROJECTION;
    public final String[] LAYERBYID_PROJECTION;
    public final String[] GETROUTEBYROUTEID_PROJECTION;
    public final String[] ROUTESTARTFROMROUTEID_PROJECTION;
    public final String[] GETROUTECATEGORYBYROUTECATEGORYID_PROJECTION;
    public final String[] GETROUTEELEMENTSBYROUTEID_PROJECTION;
    public final String[] GETROUTESFROMCATEGORYIDS_PROJECTION;
    public final String[] GETROUTESTARTPOINTSFROMROUTEID_PROJECTION;
    public final String[] GETROUTECATEGORIES_PROJECTION;
    public final String[] QUIZBYPOIID_PROJECTION;
    public final String[] QUESTIONBYQUIZID_PROJECTION;
    public final String[] LOCALIZEDSTRING_PROJECTION;

    /**
     * Used only to obtain the ContentResolver for the lookup methods.
     */
    private Context mContext;


    
    public NatureContentProviderHelper(Context context) {
        final String PROVIDER_NAME = ((NatureAppIf)NatureApp.getContext()).getProviderAuthName();
        final Uri CONTENT_URI = Uri.parse("content://" + PROVIDER_NAME);
        LOCALIZEDSTRING = CONTENT_URI.buildUpon().appendPath(LOCALIZEDSTRING_PART).build();
        INFOCATEGORY = CONTENT_URI.buildUpon().appendPath(INFOCATEGORY_PART).build();
        INFOELEMENTBYID = CONTENT_URI.buildUpon().appendPath(INFOELEMENTBYID_PART).build();
        INFOELEMENTBYCATEGORYID = CONTENT_URI.buildUpon().appendPath(INFOELEMENTBYCATEGORYID_PART).build();
        POIFROMLAYERIDS = CONTENT_URI.buildUpon().appendPath(POIFROMLAYERIDS_PART).build();
        POICOUNTFROMLAYERID = CONTENT_URI.buildUpon().appendPath(POICOUNTFROMLAYERID_PART).build();
        POIFROMIDS = CONTENT_URI.buildUpon().appendPath(POIFROMIDS_PART).build();
        LAYERBYID = CONTENT_URI.buildUpon().appendPath(LAYERBYID_PART).build();
        LAYERS = CONTENT_URI.buildUpon().appendPath(LAYERS_PART).build();
        INTROELEMENTS = CONTENT_URI.buildUpon().appendPath(INTROELEMENTS_PART).build();
        POIPOI= CONTENT_URI.buildUpon().appendPath(POIPOI_PART).build();
        FACILITIES = CONTENT_URI.buildUpon().appendPath(FACILITIES_PART).build();
        POIIMAGES = CONTENT_URI.buildUpon().appendPath(POIIMAGES_PART).build();
        QUIZBYPOIID = CONTENT_URI.buildUpon().appendPath(QUIZBYPOIID_PART).build();
        QUESTIONBYQUIZID = CONTENT_URI.buildUpon().appendPath(QUESTIONBYQUIZID_PART).build();
        ANSWERSBYQUESTIONID = CONTENT_URI.buildUpon().appendPath(ANSWERSBYQUESTIONID_PART).build();
        INFOELEMIMAGE = CONTENT_URI.buildUpon().appendPath(INFOELEMIMAGE_PART).build();
        ROUTESTARTFROMROUTEID = CONTENT_URI.buildUpon().appendPath(ROUTESTARTFROMROUTEID_PART).build();
        GETROUTEBYROUTEID = CONTENT_URI.buildUpon().appendPath(GETROUTEBYROUTEID_PART).build();
        GETROUTECATEGORYBYROUTECATEGORYID = CONTENT_URI.buildUpon().appendPath(GETROUTECATEGORYBYROUTECATEGORYID_PART).build();
        GETROUTEELEMENTSBYROUTEID = CONTENT_URI.buildUpon().appendPath(GETROUTEELEMENTSBYROUTEID_PART).build();
        GETROUTESFROMCATEGORYIDS = CONTENT_URI.buildUpon().appendPath(GETROUTESFROMCATEGORYIDS_PART).build();
        GETROUTESTARTPOINTSFROMROUTEID = CONTENT_URI.buildUpon().appendPath(GETROUTESTARTPOINTSFROMROUTEID_PART).build();
        GETROUTECATEGORIES = CONTENT_URI.buildUpon().appendPath(GETROUTECATEGORIES_PART).build();
        GETTREASURES = CONTENT_URI.buildUpon().appendPath(GETTREASURES_PART).build();
        GETTREASURESTORYBYID = CONTENT_URI.buildUpon().appendPath(GETTREASURESTORYBYID_PART).build();
        GETTREASUREBYID = CONTENT_URI.buildUpon().appendPath(GETTREASUREBYID_PART).build();
        GETTREASUREPARTSBYSTORYID = CONTENT_URI.buildUpon().appendPath(GETTREASUREPARTSBYSTORYID_PART).build();
        MEDALS = CONTENT_URI.buildUpon().appendPath(MEDALS_PART).build();
        LAYERROLE = CONTENT_URI.buildUpon().appendPath("LayerRole").build();
        LAYERROLELAYER = CONTENT_URI.buildUpon().appendPath("LayerRoleLayer").build();
        MAPOVERLAYS = CONTENT_URI.buildUpon().appendPath("Map").build();
        LAYERROLEROUTECATEGORY = CONTENT_URI.buildUpon().appendPath("LayerRoleRouteCategory").build();
        POISFROMROUTE = CONTENT_URI.buildUpon().appendPath("PoisFromRoute").build();


        // "*" selects every column the provider's query returns.
        ALL_COLUMNS = new String[]{"*"};
        POIIMAGES_PROJECTION = new String[]{"ImageId"};
        INFOCATEGORY_PROJECTION = new String[]{"Id as _id","NameTextId"};
        INFOELEMENTBYID_PROJECTION = new String[]{"Id", "HeadingTextId", "DescriptionTextId", "InfoCategoryId"};
        INFOELEMENTBYCATEGORYID_PROJECTION = new String[]{"Id as _id", "HeadingTextId", "DescriptionTextId", "InfoCategoryId"};
        POIFROMIDS_PROJECTION =  new String[]{"Poi.Id as _id","Poi.*", "PoiLayer.LayerId", "Layer.IkonImageId"};
        // Besides the Poi columns, this projection takes two text values aliased as PoiName and
        // PoiDesc, so a caller can read the names without a separate localized string lookup.
        POIFROMLAYERIDS_PROJECTION = new String[]{"Poi.*", "PoiLayer.LayerId", "Layer.IkonImageId", "PoiType.DisableProximity, PoiType.HideOnMap", "T1.TextValue AS PoiName", "T2.TextValue AS PoiDesc"};
        POICOUNTFROMLAYERID_PROJECTION = new String[]{"Poi.*", "PoiLayer.LayerId"};
        LAYERS_PROJECTION = new String[]{"*"};
        INTROELEMENTS_PROJECTION = new String[]{"*"};
        POIPOI_PROJECTION = new String[]{"*"};
        FACILITIES_PROJECTION = new String[]{"*"};
        LAYERBYID_PROJECTION = new String[]{"*"};
        GETROUTEBYROUTEID_PROJECTION = new String[]{"Route.*", "RouteCategory.IkonImageId"};
        ROUTESTARTFROMROUTEID_PROJECTION = new String[]{"Id", "RouteId", "Latitude", "Longitude"};
        GETROUTECATEGORYBYROUTECATEGORYID_PROJECTION = new String[]{"RouteCategory.*", "StrokeColor.ColorCode AS StrokeStyle"};
        GETROUTEELEMENTSBYROUTEID_PROJECTION = new String[]{"Id", "Latitude", "Longitude", "RouteId"};
        GETROUTESFROMCATEGORYIDS_PROJECTION = new String[]{"Route.Id", "Route.CategoryId", "Route.ImageId", "Route.DescriptionTextId", "Route.NameTextId", "RouteCategory.IkonImageId"};
        GETROUTESTARTPOINTSFROMROUTEID_PROJECTION = new String[]{"Id", "RouteId", "Latitude", "Longitude"};
        GETROUTECATEGORIES_PROJECTION = new String[]{"*"};
        QUIZBYPOIID_PROJECTION = new String[]{"Id","NameTextId","PoiId"};
        QUESTIONBYQUIZID_PROJECTION = new String[]{"Id","TextId","QuizId"};
        LOCALIZEDSTRING_PROJECTION = new String[]{"TextValue"};

        mContext = context;      
    }
    
    /**
     * For id 12, this queries .../infoelemimage/12 and returns the ImageId of the first row; any
     * further rows are ignored.
     */
    public int getInformationElementImageById(int InfoElementId){
        ContentResolver cr = mContext.getContentResolver();

        String[] projection = {"ImageId"};

        Uri uri = INFOELEMIMAGE.buildUpon().appendPath(Integer.toString(InfoElementId)).build();
        Cursor c = cr.query(uri, projection, null, null, null);

        // With no row there is nothing to read, so the cursor is closed and the sentinel is
        // returned.
        if(c.getCount() == 0){
            c.close();
            return INVALID_IMAGE_ID_USED;
        } else {
            int imageId;
            // Moving to the first row is required, because a new cursor sits before it and getInt
            // would fail.
            c.moveToFirst();
            imageId = c.getInt(c.getColumnIndex("ImageId"));

            // Close the cursor
            c.close();
            return imageId;
        }
    }

    /**
     * This looks up .../localizedstring/<stringId> and returns TextValue from the first row. With
     * no row, or with a null TextValue, it returns INVALID_STRING_ID_USED.
     */
    public String getLocalizedStringById(int stringId){
        ContentResolver cr = mContext.getContentResolver();

        Uri uri = LOCALIZEDSTRING.buildUpon().appendPath(Integer.toString(stringId)).build();
        Cursor c = cr.query(uri, LOCALIZEDSTRING_PROJECTION, null, null, null);
        if(c.getCount() == 0)
        {
            c.close();
        } else {
            c.moveToFirst();
            String s = c.getString(c.getColumnIndex("TextValue"));
            c.close();
            // When the value is null, control falls through to the sentinel return below.
            if(s != null) return s;
        }
        return INVALID_STRING_ID_USED;
    }

    /**
     * The count is the number of rows the query returns for the layer id; the projected Poi
     * columns are fetched only to be counted.
     */
    public int getPoiCountByLayerId(int layerId){
        ContentResolver cr = mContext.getContentResolver();

        // For layer 4, this queries .../poicountfromlayerid/4.
        Uri uri = POICOUNTFROMLAYERID.buildUpon().appendPath(Integer.toString(layerId)).build();
        Cursor c = cr.query(uri, POICOUNTFROMLAYERID_PROJECTION, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    } 
    
    /**
     * Encode a list of integers into a Uri, so that the list can be decoded by
     * decodeUriParametersToIntList.
     */
    public static Uri encodeListAsUriParameters(Uri base, List<Integer> list) {
    	// The builder copies base, so the base Uri passed in is left unchanged. For the list [7,
    	// 3], the result is base?size=2&pos_0=7&pos_1=3.
    	Uri.Builder b = base.buildUpon();

        try {
            // The size is written before the values because the decoder reads it first to know how
            // many pos_ parameters to fetch.
            b.appendQueryParameter(SIZEPARAMNAME, Integer.toString(list.size()));
            int position = 0;
            for(Integer i : list) {
                b.appendQueryParameter(POSPREFIXPARAMNAME + position, Integer.toString(i));
                position++;
            }
        } catch(Exception e){
            // Any exception, such as a null list or a null element failing to unbox, is logged to
            // Crittercism rather than thrown. The Uri is then built from whatever parameters were
            // already appended.
            Crittercism.logHandledException(e);
        }


    	return b.build();    	
    }

    /**
     * Turn the url encoded parameters into a list of integers.
     */
    public static List<Integer> decodeUriParametersToIntList(Uri uriWithParameters) {
    	// This reverses encodeListAsUriParameters: size=2&pos_0=7&pos_1=3 decodes to [7, 3], in
    	// position order.
    	List<Integer> l = new ArrayList<Integer>();

    	String sizeStr = uriWithParameters.getQueryParameter(SIZEPARAMNAME);
    	int size = 0;
    	try {
    		size = Integer.parseInt(sizeStr);
    	} catch(NumberFormatException nfe) {
        // A missing or invalid size yields an empty list
    	}
    	// A size of zero or less yields an empty list without reading any pos_ parameter.
    	if(size > 0) {
    		for(int i = 0; i < size; i++) {
    			String valueStr = uriWithParameters.getQueryParameter(POSPREFIXPARAMNAME + i);
    			try {
    				int value = Integer.parseInt(valueStr);
    				l.add(value);
    			} catch(NumberFormatException nfe) {
    				// Unlike a bad size, a missing or non-numeric pos_i aborts the whole decode;
    				// Integer.parseInt throws NumberFormatException for a null value as well.
    				throw new RuntimeException("Unable to decode url with parameters");
    			}
    			
    		}
    	}

		return l;    	
    }
}
