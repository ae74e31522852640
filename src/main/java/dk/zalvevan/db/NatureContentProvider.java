/*
 * Serves read-only queries over a downloaded SQLite database through an Android content provider.
 * onCreate registers each URI path with a match code under the authority the application supplies,
 * and query opens the database on first use, sends the URI to one handler and registers the
 * returned cursor for change notifications. Each handler builds an SQLiteQueryBuilder over one
 * table or join. It adds a WHERE condition from the URI's numeric last segment or from an integer
 * list decoded by NatureContentProviderHelper, and merges in the caller's selection. POI queries
 * also get a date filter, text lookups fall back to a default language, and insert, update and
 * delete always throw.
 */
package dk.zalvevan.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import dk.zalvevan.app.NatureApp;
import dk.zalvevan.app.NatureAppIf;

import java.util.List;
import java.util.Locale;

/**
 * Handlers read mDatabase directly and never open it themselves, so they must only be reached
 * through query, which sets mDatabase before dispatching.
 */
public class NatureContentProvider extends ContentProvider 
{

	private final boolean mVerboseLogging = false;

    private static final String TAG = "NatureContentProvider";

    // URI paths and their match codes
    private static final int IDBASE = 127;
    /**
     * Each path pairs with a match code of IDBASE plus an offset; the codes only need to differ
     * from one another and from UriMatcher.NO_MATCH (-1). A trailing # matches one numeric path
     * segment, which handlers read back with getLastPathSegment.
     */
    private static final String LOCALIZED_STRING = "localizedstring/#";
    private static final int LOCALIZED_STRING_ID = IDBASE+1;
    private static final String INFOCATEGORY = "infocategory";
    private static final int INFOCATEGORY_ID = IDBASE+3;
    private static final String INFOELEMENTBID = "infoelement/#";
    private static final int INFOELEMENTBID_ID = IDBASE+4;
    private static final String INFOELEMENTBYCATEGORYID = "infoelementbycategoryid/#";
    private static final int INFOELEMENTBYCATEGORYID_ID = IDBASE+5;
    /**
     * Paths without # carry their ids as URI parameters, which NatureContentProviderHelper decodes
     * into an integer list for an IN condition.
     */
    private static final String POIFROMLAYERIDS = "poifromlayerids";
    private static final int POIFROMLAYERIDS_ID = IDBASE+6;
    private static final String POIFROMIDS = "poifromids";
    private static final int POIFROMIDS_ID = IDBASE+7;
    private static final String LAYERBYID = "layerbyid/#";
    private static final int LAYERBYID_ID = IDBASE+8;
    private static final String LAYERS = "layers";
    private static final int LAYERS_ID = IDBASE+9;
    private static final String POIIMAGES = "poiimages/#";
    private static final int POIIMAGES_ID = IDBASE+10;
    private static final String INFOELEMIMAGE = "infoelemimage/#";
    private static final int INFOELEMIMAGE_ID = IDBASE+11;
    private static final String GETROUTESTARTFROMROUTEID = "getroutestartfromrouteid/#";
    private static final int GETROUTESTARTFROMROUTEID_ID = IDBASE+12;
    private static final String GETROUTEBYROUTEID = "getroutebyrouteid/#";
    private static final int GETROUTEBYROUTEID_ID = IDBASE+13;
    private static final String GETROUTECATEGORYBYROUTECATEGORYID = "getroutecategorybyroutecategoryid/#";
    private static final int GETROUTECATEGORYBYROUTECATEGORYID_ID = IDBASE+14;
    private static final String GETROUTEELEMENTSBYROUTEID = "getroutelementbyrouteid/#";
    private static final int GETROUTEELEMENTSBYROUTEID_ID = IDBASE+15;
    private static final String GETROUTESFROMCATEGORYIDS = "getroutesfromcategoryids";
    private static final int GETROUTESFROMCATEGORYIDS_ID = IDBASE+16;
    private static final String GETROUTESTARTPOINTSFROMROUTEID = "getroutestartpointsfromrouteid/#";
    private static final int GETROUTESTARTPOINTSFROMROUTEID_ID = IDBASE+17;
    private static final String GETROUTECATEGORIES = "getroutecategories";
    private static final int GETROUTECATEGORIES_ID = IDBASE+18;
    private static final String QUIZ = "quizfrompoiid/#";
    private static final int QUIZ_ID = IDBASE+19;
    private static final String QUESTION = "questionsfromquizid/#";
    private static final int QUESTION_ID = IDBASE+20;
    private static final String ANSWEROPTION = "answersfromquestionid/#";
    private static final int ANSWEROPTION_ID = IDBASE+21;
    private static final String TREASURES = "gettreasures";
    private static final int TREASURES_ID = IDBASE+22;
    private static final String TREASURESSTORYBYID = "treasurestorybyid/#";
    private static final int TREASURESSTORYBYID_ID = IDBASE+23;
    private static final String TREASUREBYID = "treasurebyid/#";
    private static final int TREASUREBYID_ID = IDBASE+24;
    private static final String TREASURESTORYPARTBYSTORYID = "treasurestorypartbystoryid/#";
    private static final int TREASURESTORYPARTBYSTORYID_ID = IDBASE+25;
    private static final String MEDALS = "medals";
    private static final int MEDALS_ID = IDBASE+26;
    private static final String INTROELEMENTS = "introelements";
    private static final int INTROELEMENTS_ID = IDBASE+27;
    private static final String FACILITIES = "facilities";
    private static final int FACILITIES_ID = IDBASE+28;
    private static final String POIPOI = "poipoi";
    private static final int POIPOI_ID = IDBASE+29;
    /**
     * These paths are mixed case, and UriMatcher compares path segments exactly as written, so
     * client URIs must use the same capitalisation.
     */
    private static final String LAYERROLE = "LayerRole";
    private static final int LAYERROLE_ID = IDBASE+30;
    private static final String LAYERROLELAYER = "LayerRoleLayer";
    private static final int LAYERROLELAYER_ID = IDBASE+31;
    private static final String MAPOVERLAYS = "Map";
    private static final int MAPOVERLAYS_ID = IDBASE+32;
    private static final String POISFROMROUTE = "PoisFromRoute";
    private static final int POISFROMROUTE_ID = IDBASE+33;
    private static final String LAYERROLEROUTECATEGORY = "LayerRoleRouteCategory";
    private static final int LAYERROLEROUTECATEGORY_ID = IDBASE+34;
    private static final String POICOUNTFROMLAYERID = "poicountfromlayerid/#";
    private static final int POICOUNTFROMLAYERID_ID = IDBASE+35;
    
    /**
     * Filled only in onCreate, with one entry per path constant; until then every URI matches
     * NO_MATCH.
     */
    private final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	/**
	 * Replaced by resetDatabase; query always takes its database from whichever helper is current.
	 */
	private DownloadedSQLiteOpenHelper mHelper;
	/**
	 * Set on the first query after creation or after resetDatabase; every handler reads it.
	 */
	private SQLiteDatabase mDatabase;
	/**
	 * False after onCreate and after resetDatabase, telling query to fetch a database from mHelper
	 * before dispatching.
	 */
	private boolean mDatabaseOpened;
	/**
	 * Language code of the default locale, read once in onCreate; a later locale change is not
	 * seen by this instance.
	 */
	private String mLanguageCode;
	/**
	 * Compared with the Language.DefaultLanguage column when a text has no row in mLanguageCode.
	 */
	private int mDefaultLanguageValue;
	
	/**
	 * Returns false without registering any path when no application context is available;
	 * otherwise registers all paths, records the language settings and creates the helper, leaving
	 * the database closed until the first query.
	 */
	@Override
	public boolean onCreate() 
	{
		boolean ret = false;
		
		// The context from NatureApp.getContext must implement NatureAppIf or this cast throws
		// ClassCastException; a null result passes the cast and is handled below.
		NatureAppIf inter = (NatureAppIf) NatureApp.getContext();
		
		if (inter == null)
		{
			Log.e(TAG, "Unable to create content provider. No app context available.");
		} 
		else 
		{
			// Every path below is registered under this authority, so URIs carrying any other
			// authority match nothing.
			String PROVIDER_NAME = inter.getProviderAuthName();
			
			sURIMatcher.addURI (PROVIDER_NAME, LOCALIZED_STRING, LOCALIZED_STRING_ID);
			sURIMatcher.addURI (PROVIDER_NAME, INFOCATEGORY, INFOCATEGORY_ID);
			sURIMatcher.addURI (PROVIDER_NAME, INFOELEMENTBID, INFOELEMENTBID_ID);
			sURIMatcher.addURI (PROVIDER_NAME, INFOELEMENTBYCATEGORYID, INFOELEMENTBYCATEGORYID_ID);
			sURIMatcher.addURI (PROVIDER_NAME, POIFROMLAYERIDS,POIFROMLAYERIDS_ID);
			sURIMatcher.addURI (PROVIDER_NAME, POICOUNTFROMLAYERID,POICOUNTFROMLAYERID_ID);
			sURIMatcher.addURI (PROVIDER_NAME, POIFROMIDS,POIFROMIDS_ID);
			sURIMatcher.addURI (PROVIDER_NAME, LAYERBYID,LAYERBYID_ID);
			sURIMatcher.addURI (PROVIDER_NAME, LAYERS,LAYERS_ID);
			sURIMatcher.addURI (PROVIDER_NAME, POIIMAGES, POIIMAGES_ID);
			sURIMatcher.addURI (PROVIDER_NAME, INFOELEMIMAGE, INFOELEMIMAGE_ID);
			sURIMatcher.addURI (PROVIDER_NAME, POIPOI, POIPOI_ID);
			sURIMatcher.addURI (PROVIDER_NAME, FACILITIES, FACILITIES_ID);

			sURIMatcher.addURI (PROVIDER_NAME, GETROUTESTARTFROMROUTEID,GETROUTESTARTFROMROUTEID_ID);
			sURIMatcher.addURI (PROVIDER_NAME, GETROUTEBYROUTEID,GETROUTEBYROUTEID_ID);
			sURIMatcher.addURI (PROVIDER_NAME, GETROUTECATEGORYBYROUTECATEGORYID,GETROUTECATEGORYBYROUTECATEGORYID_ID);
			sURIMatcher.addURI (PROVIDER_NAME, GETROUTEELEMENTSBYROUTEID,GETROUTEELEMENTSBYROUTEID_ID);
			sURIMatcher.addURI (PROVIDER_NAME, GETROUTESFROMCATEGORYIDS,GETROUTESFROMCATEGORYIDS_ID);
			sURIMatcher.addURI (PROVIDER_NAME, GETROUTESTARTPOINTSFROMROUTEID,GETROUTESTARTPOINTSFROMROUTEID_ID);
			sURIMatcher.addURI (PROVIDER_NAME, GETROUTECATEGORIES,GETROUTECATEGORIES_ID);
			
			sURIMatcher.addURI (PROVIDER_NAME, QUIZ, QUIZ_ID);
			sURIMatcher.addURI (PROVIDER_NAME, QUESTION, QUESTION_ID);
			sURIMatcher.addURI (PROVIDER_NAME, ANSWEROPTION, ANSWEROPTION_ID);
			sURIMatcher.addURI (PROVIDER_NAME, TREASURES, TREASURES_ID);
			sURIMatcher.addURI (PROVIDER_NAME, TREASURESSTORYBYID, TREASURESSTORYBYID_ID);
			sURIMatcher.addURI (PROVIDER_NAME, TREASUREBYID, TREASUREBYID_ID);
			sURIMatcher.addURI (PROVIDER_NAME, TREASURESTORYPARTBYSTORYID, TREASURESTORYPARTBYSTORYID_ID);
			sURIMatcher.addURI (PROVIDER_NAME, MEDALS, MEDALS_ID);
			sURIMatcher.addURI (PROVIDER_NAME, INTROELEMENTS, INTROELEMENTS_ID);
			sURIMatcher.addURI (PROVIDER_NAME, LAYERROLE, LAYERROLE_ID);
			sURIMatcher.addURI (PROVIDER_NAME, LAYERROLELAYER, LAYERROLELAYER_ID);
			sURIMatcher.addURI (PROVIDER_NAME, MAPOVERLAYS, MAPOVERLAYS_ID);
			sURIMatcher.addURI (PROVIDER_NAME, POISFROMROUTE, POISFROMROUTE_ID);
			sURIMatcher.addURI (PROVIDER_NAME, LAYERROLEROUTECATEGORY, LAYERROLEROUTECATEGORY_ID);
			
			// Locale.getLanguage gives the language code compared with Language.Code in the text
			// and POI lookups.
			mLanguageCode = Locale.getDefault().getLanguage();
			mDefaultLanguageValue = 1;
			// Creating a SQLiteOpenHelper does not open the database; query does that on demand.
			mHelper = new DownloadedSQLiteOpenHelper(getContext());
			mDatabase = null;
			mDatabaseOpened = false;
			ret = true;
		}
		
		return ret;
	}

	/**
	 * Opens the database on first use, dispatches on the match code and registers the result for
	 * notifications on the request URI. Selection, selectionArgs and sortOrder are handed to every
	 * handler, but some handlers replace the sort order or the whole selection with fixed values
	 * of their own.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder)
	{
		// Make sure database is opened
		if (!mDatabaseOpened)
		{

			// The flag skips this call on later queries until resetDatabase clears it again.
			mDatabase = mHelper.getReadableDatabase();
			mDatabaseOpened = true;
		}
		
        checkColumns(projection);
		
        // A URI whose authority or path was not registered yields NO_MATCH and reaches the default
        // branch.
        int uriType = sURIMatcher.match(uri);
        Cursor ret;
        switch (uriType)
        {
		case LOCALIZED_STRING_ID:
			ret = handleLocalizedStringIdQuery(uri, projection, selection, selectionArgs, sortOrder);
			break;
		case INFOCATEGORY_ID:
			ret = handleInfoCategory(uri, projection, selection, selectionArgs, sortOrder);
			break;
		case INFOELEMENTBID_ID:
			ret = handleInfoElementById(uri, projection, selection, selectionArgs, sortOrder);
			break;
		case INFOELEMENTBYCATEGORYID_ID:
			ret = handleInfoElementByCategoryId(uri, projection, selection, selectionArgs, sortOrder);
			break;
		case POIFROMLAYERIDS_ID:
			ret = handlePoiFromLayerIds(uri, projection, selection, selectionArgs, sortOrder);
			break;
		case POIFROMIDS_ID:
			ret = handlePoiFromIDs(uri, projection, selection, selectionArgs, sortOrder);
			break;
		case LAYERBYID_ID:
			ret = handleLayerByID(uri, projection, selection, selectionArgs, sortOrder);
			break;
		case LAYERS_ID:
			ret = handleLayers(uri, projection, selection, selectionArgs, sortOrder);
			break;
		case POIIMAGES_ID:
			ret = handlePoiImages(uri, projection, selection, selectionArgs, sortOrder);
			break;
		case INFOELEMIMAGE_ID:
			ret = handleInfoElementImage(uri, projection, selection, selectionArgs, sortOrder);
			break;
		case GETROUTESTARTFROMROUTEID_ID:
			ret = handleGetRouteStartFromRouteId(uri, projection, selection, selectionArgs, sortOrder);
			break;
		case GETROUTEBYROUTEID_ID:
			ret = handleGetRouteByRouteId(uri, projection, selection, selectionArgs, sortOrder);
			break;
		case GETROUTECATEGORYBYROUTECATEGORYID_ID:
			ret = handleGetRouteCategoryByRouteCategoryId(uri, projection, selection, selectionArgs, sortOrder);
			break;
		case GETROUTEELEMENTSBYROUTEID_ID:
			ret = handleGetRouteElementByRouteId(uri, projection, selection, selectionArgs, sortOrder);
			break;			
		case GETROUTESFROMCATEGORYIDS_ID:
			ret = handleGetRoutesFromCategoryIds(uri, projection, selection, selectionArgs, sortOrder);
			break;
		case GETROUTESTARTPOINTSFROMROUTEID_ID:
			ret = handleGetRouteStartpointsFromRouteId(uri, projection, selection, selectionArgs, sortOrder);
			break;
		case GETROUTECATEGORIES_ID:
			ret = handleGetRouteCategories(uri, projection, selection, selectionArgs, sortOrder);
			break;
		case QUIZ_ID:
			ret = handleQuizByPoiId(uri, projection, selection, selectionArgs, sortOrder);
			break;
		case QUESTION_ID:
			ret = handleQuestionByQuizId(uri, projection, selection, selectionArgs, sortOrder);
			break;
		case ANSWEROPTION_ID:
			ret = handleAnswerOptionByQuestionId(uri, projection, selection, selectionArgs, sortOrder);
			break;
		case TREASURES_ID:
			ret = handleTreasures(uri, projection, selection, selectionArgs, sortOrder);
			break;
		case TREASURESSTORYBYID_ID:
			ret = handleTreasureStoryById(uri, projection, selection, selectionArgs, sortOrder);
			break;
		case TREASUREBYID_ID:
			ret = handleTreasureById(uri, projection, selection, selectionArgs, sortOrder);
			break;
		case TREASURESTORYPARTBYSTORYID_ID:
			ret = handleTreasurePartByStoryId(uri, projection, selection, selectionArgs, sortOrder);
			break;
		case MEDALS_ID:
			ret = handleMedals(uri, projection, selection, selectionArgs, sortOrder);
			break;
		case INTROELEMENTS_ID:
			ret = handleIntroElements(uri, projection, selection, selectionArgs, sortOrder);
			break;
		case FACILITIES_ID:
			ret = handleFacilitiesByPoiId(uri, projection, selection, selectionArgs, sortOrder);
			break;
		case POIPOI_ID:
			ret = handleRelatedPoiIdsByPoiId(uri, projection, selection, selectionArgs, sortOrder);
			break;
		case LAYERROLE_ID:
			ret = handleGetAllLayerRoles(uri, projection, selection, selectionArgs, sortOrder);
			break;
		case LAYERROLELAYER_ID:
			ret = handleGetLayerRoleLayersByLayerRoleId(uri, projection, selection, selectionArgs, sortOrder);
			break;
		case MAPOVERLAYS_ID:
			ret = handleMapOverlays(uri, projection, selection, selectionArgs, sortOrder);
			break;
		case POISFROMROUTE_ID:
			ret = handlePoisFromRoute(uri, projection, selection, selectionArgs, sortOrder);
			break;
		case LAYERROLEROUTECATEGORY_ID:
			ret = handleGetLayerRoleRouteCategoriesByLayerRoleId(uri, projection, selection, selectionArgs, sortOrder);
			break;
		case  POICOUNTFROMLAYERID_ID:
			ret = handlePoiCountFromLayerId(uri, projection, selection, selectionArgs, sortOrder);
			break;	
		default:
			// Thrown before any cursor exists, so callers get an exception rather than an empty
			// cursor for an unknown path.
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// make sure that potential listeners are getting notified
		ret.setNotificationUri(getContext().getContentResolver(), uri);
		// The cursor belongs to the caller, who must close it.
		return ret;
	}

	/**
	 * Joins the integers with commas for an SQL IN (...) list. For [3, 7, 12] the loop appends 3,
	 * a comma, 7, a comma, then 12, giving "3,7,12" with no trailing comma; an empty list gives an
	 * empty string.
	 */
	private static String listToSelection(List<Integer> list)
	{
		String ret ="";
		int length = list.size();
		for (int i=0; i<length; i++)
		{
			ret +=Integer.toString(list.get(i));
			// The comma is left off after the last element so the joined text stays a valid SQL
			// list.
			if (i < length-1)
			{
				ret += ",";
			}
		}
		
		return ret;
	}
	/**
	 * All RouteCategory rows, narrowed only by the caller's selection; the URI carries no id.
	 */
	private Cursor handleGetRouteCategories(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("RouteCategory");			
		Cursor cursor = queryBuilder.query(mDatabase, projection,selection,selectionArgs,null,null,sortOrder);
		
		return cursor;	
	}

	/**
	 * Start points of the route named by the URI's numeric segment, matched on RouteId, whereas
	 * handleGetRouteStartFromRouteId matches a start point's own Id.
	 */
	private Cursor handleGetRouteStartpointsFromRouteId(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("RouteStartPoints");			
		String id = uri.getLastPathSegment();
		String where = "RouteId="+id;		
		// SQLiteQueryBuilder combines this appended condition with the caller's selection using
		// AND, so a caller can narrow the result but never reach other routes.
		queryBuilder.appendWhere(where);
		Cursor cursor = queryBuilder.query(mDatabase, projection,selection,selectionArgs,null,null,sortOrder);
		
		return cursor;
	}
	/**
	 * Routes whose CategoryId is one of the decoded ids, each joined with its RouteCategory row so
	 * category columns come back beside route columns.
	 */
	private Cursor handleGetRoutesFromCategoryIds(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		
		List<Integer> list = NatureContentProviderHelper.decodeUriParametersToIntList(uri);
		String whereArgument = listToSelection(list);
		
		
		// Both joined tables have an Id column, so a caller's projection or selection must prefix
		// Id with Route. or RouteCategory.
		String runTables = "Route INNER JOIN RouteCategory ON CategoryId=RouteCategory.Id";
		queryBuilder.setTables(runTables);
		String where = "Route.CategoryId IN ("+whereArgument+")";
		queryBuilder.appendWhere(where);
		Cursor cursor = queryBuilder.query(mDatabase, projection,selection,selectionArgs,null,null,sortOrder);
		
		return cursor;
	}	

	/**
	 * Ignores the caller's sortOrder and always orders the route's elements by Id.
	 */
	private Cursor handleGetRouteElementByRouteId(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("RouteElement");			
		String id = uri.getLastPathSegment();
		String where = "RouteId="+id;		
		queryBuilder.appendWhere(where);
		Cursor cursor = queryBuilder.query(mDatabase, projection,selection,selectionArgs,null,null,"Id");
		
		return cursor;
	}
	
	/**
	 * Joins the category with its StrokeColor row, so a category whose StrokeColorId has no
	 * matching color row returns no rows.
	 */
	private Cursor handleGetRouteCategoryByRouteCategoryId(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		Cursor ret;
		
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("RouteCategory INNER JOIN StrokeColor ON RouteCategory.StrokeColorId = StrokeColor.Id ");
		
		String id = uri.getLastPathSegment();
		String where = "RouteCategory.Id="+id;		
		queryBuilder.appendWhere(where);
		
		ret = queryBuilder.query(mDatabase, projection,selection,selectionArgs,null,null,sortOrder);
		
		return ret;		
	}
	
	/**
	 * One route by Route.Id with its category columns attached; the table prefix in the condition
	 * is needed because both joined tables have an Id column.
	 */
	private  Cursor handleGetRouteByRouteId(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		String id = uri.getLastPathSegment();

		String runTables = "Route INNER JOIN RouteCategory ON CategoryId=RouteCategory.Id";
		queryBuilder.setTables(runTables);
		String where = "Route.Id="+id;
		queryBuilder.appendWhere(where);
		Cursor cursor = queryBuilder.query(mDatabase, projection,selection,selectionArgs,null,null,sortOrder);
		
		return cursor;
	}	
	
	/**
	 * Matches the start point's own Id column against the URI's number.
	 */
	private  Cursor handleGetRouteStartFromRouteId(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("RouteStartPoints");		
		String id = uri.getLastPathSegment();		
		String where = "Id="+id;		
		queryBuilder.appendWhere(where);
		Cursor ret = queryBuilder.query(mDatabase, projection,selection,selectionArgs,null,null,sortOrder);
		
		return ret;		
	}	
	
	/**
	 * Images of one info element, matched on InfoElementId.
	 */
	private  Cursor handleInfoElementImage(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("InfoElementImage");		
		String id = uri.getLastPathSegment();		
		String where = "InfoElementId="+id;		
		queryBuilder.appendWhere(where);
		Cursor ret = queryBuilder.query(mDatabase, projection,selection,selectionArgs,null,null,sortOrder);
		
		return ret;		
	}	
	
	/**
	 * Images of one POI, matched on PoiId; no date filter is applied here.
	 */
	private  Cursor handlePoiImages(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("PoiImage");		
		String id = uri.getLastPathSegment();		
		String where = "PoiId="+id;		
		queryBuilder.appendWhere(where);
		Cursor ret = queryBuilder.query(mDatabase, projection,selection,selectionArgs,null,null,sortOrder);
		
		return ret;		
	}
	
	/**
	 * Every Layer row, narrowed only by the caller's selection and ordered by the caller's
	 * sortOrder.
	 */
	private Cursor handleLayers(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("Layer");
		Cursor ret = queryBuilder.query(mDatabase, projection,selection,selectionArgs,null,null,sortOrder);
		
		return ret;
	}

	/**
	 * Every IntroElement row, narrowed only by the caller's selection and ordered by the caller's
	 * sortOrder.
	 */
	private Cursor handleIntroElements(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("IntroElement");
		Cursor ret = queryBuilder.query(mDatabase, projection,selection,selectionArgs,null,null,sortOrder);
		
		return ret;
	}	
	
	/**
	 * One Layer row, selected by the Id from the URI's numeric segment.
	 */
	private Cursor handleLayerByID(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("Layer");
		String id = uri.getLastPathSegment();
		String where = "Id="+id;		
		queryBuilder.appendWhere(where);		
		Cursor ret = queryBuilder.query(mDatabase, projection,selection,selectionArgs,null,null,sortOrder);
		return ret;
	}
	
	/**
	 * Each requested POI joined through PoiLayer to its layers, so a POI in two layers yields two
	 * rows and a POI in no layer yields none; the date filter then drops POIs outside their active
	 * period.
	 */
	private Cursor handlePoiFromIDs(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		
		List<Integer> list = NatureContentProviderHelper.decodeUriParametersToIntList(uri);
		String whereArgument = listToSelection(list);
		
		
		String runTables = "";
		runTables += "Poi INNER JOIN PoiLayer ON ";
		runTables += "PoiId=Poi.Id ";
		runTables += "INNER JOIN Layer ON ";
		runTables += "LayerId=Layer.Id"; 
		queryBuilder.setTables(runTables);
		// Example: decoded ids [4, 9] give Poi.Id IN (4,9), to which takePoiDateIntoAccount
		// appends its AND group.
		String where = "Poi.Id IN ("+whereArgument+")";

		where = takePoiDateIntoAccount(where);	
		
		queryBuilder.appendWhere(where);

		Cursor cursor = queryBuilder.query(mDatabase, projection,selection,selectionArgs,null,null,sortOrder);		
		
		return cursor;
	}
	
	/**
	 * POIs in any of the decoded layers, with their type and their name and description texts in
	 * one language, grouped to one row per Poi.Id. The caller's selection, selectionArgs and
	 * sortOrder are not used; this method passes its own condition and two arguments as the
	 * selection.
	 */
	private Cursor handlePoiFromLayerIds(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		
		List<Integer> list = NatureContentProviderHelper.decodeUriParametersToIntList(uri);
		String whereArgument = listToSelection(list);
		
		
		String runTables = "";
		
		runTables += "Poi INNER JOIN PoiLayer ON ";
		runTables += "PoiId=Poi.Id ";
		runTables += "INNER JOIN Layer ON LayerId=Layer.Id ";
															
		// LEFT JOIN keeps POIs that have no PoiType row, leaving the type columns null.
		runTables += "LEFT JOIN PoiType ON PoiType.Id = Poi.PoiTypeId ";

		runTables += "LEFT JOIN TextLanguage as T1 ON T1.TextId = Poi.NameTextId ";
		runTables += "LEFT JOIN TextLanguage AS T2 ON T2.TextId = Poi.DescriptionTextId ";
		
		// These inner joins drop a POI whose name or description text row is missing, because a
		// null LanguageId matches no Language row, and they tie T1 and T2 to the language code
		// bound below.
		runTables += "INNER JOIN Language AS L1 ON L1.Id = T1.LanguageId ";
		runTables += "INNER JOIN Language AS L2 ON L2.ID = T2.LanguageId ";
		
		queryBuilder.setTables(runTables);
		// Both placeholders are bound to the same code, so a POI is returned only when its name
		// and description exist in that one language.
		String where = takePoiDateIntoAccount("  L1.Code = ? AND L2.Code = ? AND PoiLayer.LayerId IN ("+whereArgument+")");
		
		// Grouping by Poi.Id folds the extra rows from several layers into one per POI; for
		// non-aggregated columns SQLite takes the values from one of the grouped rows.
		Cursor cursor =  queryBuilder.query(mDatabase, projection,where,new String [] {mLanguageCode,mLanguageCode},"Poi.Id",null,null);
		
		// Fall back to the default language when no POIs exist in the user's language
		if (cursor.getCount() == 0) {
			Log.d(TAG,"Cursor is empty");
			// The empty cursor is closed before the variable is overwritten, since it would
			// otherwise stay open with no reference.
			cursor.close();
			// The retry binds the fixed code "da" to both placeholders; the builder can be reused
			// because the condition went in as a selection, not through appendWhere.
			String defaultLocale = "da";
			cursor = queryBuilder.query(mDatabase, projection,where,new String [] {defaultLocale,defaultLocale},"Poi.Id",null,null);
		}
		
		return cursor;
	}

	/**
	 * Returns the caller's projection over the date-filtered POIs of one layer; a count results
	 * only when the projection holds an aggregate such as count(*).
	 */
	private Cursor handlePoiCountFromLayerId(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		
		String id = uri.getLastPathSegment();
		
		
		String runTables = "";
		
		runTables += "Poi INNER JOIN PoiLayer ON ";
		// No Layer join here, so a layer id with PoiLayer links but no Layer row still matches its
		// POIs.
		runTables += "PoiId=Poi.Id";
		
		queryBuilder.setTables(runTables);
		String where = "PoiLayer.LayerId="+id;
		where = takePoiDateIntoAccount(where);
		queryBuilder.appendWhere(where);
					
		Cursor cursor = queryBuilder.query(mDatabase, projection,selection,selectionArgs,null,null,sortOrder);
		
		return cursor;
	}
	
	
	
	/**
	 * Info elements whose InfoCategoryId equals the URI's number; the debug log records each
	 * requested id.
	 */
	private Cursor handleInfoElementByCategoryId(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{		
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		String id = uri.getLastPathSegment();
		queryBuilder.setTables("InfoElement");
		Log.d(TAG, "handleInfoElementByCategoryId, id="+id);
		queryBuilder.appendWhere("InfoCategoryId="+id);
		
		Cursor cursor = queryBuilder.query(mDatabase, projection, selection, selectionArgs, null, null, sortOrder);
		
		return cursor;
	}	
	
	/**
	 * One InfoElement row by its Id, logged at debug level.
	 */
	private Cursor handleInfoElementById(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{		
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("InfoElement");
		String id = uri.getLastPathSegment();
		Log.d(TAG, "handleInfoElementById, id="+id);
		queryBuilder.appendWhere("Id="+id);
	
		Cursor cursor = queryBuilder.query(mDatabase, projection, selection, selectionArgs, null, null, sortOrder);
		
		return cursor;
	}	
	
	/**
	 * All InfoCategory rows, narrowed only by the caller's selection.
	 */
	private Cursor handleInfoCategory(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{		
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("InfoCategory");
		Cursor cursor = queryBuilder.query(mDatabase, projection, selection, selectionArgs, null, null, sortOrder);
		
		return cursor;
	}

	/**
	 * Looks up a text's rows in the user's language and, when there are none, in the language
	 * whose DefaultLanguage column equals mDefaultLanguageValue. Example: TextId 42 with
	 * mLanguageCode "en" first selects Language.Code = 'en' AND TextLanguage.TextId = 42; an empty
	 * result leads to a second query with Language.DefaultLanguage = 1 AND TextLanguage.TextId =
	 * 42.
	 */
	private Cursor handleLocalizedStringIdQuery(Uri uri, String[] projection,String selection, String[] selectionArgs, String sortOrder)
	{
		Cursor cursor = null;
		
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder .setTables("TextLanguage INNER JOIN Language ON (TextLanguage.LanguageId = Language.Id)");
		
		String id = uri.getLastPathSegment();
		// The language code goes in as a quoted literal; the id needs no quotes because the #
		// pattern only matches a numeric segment.
		String prepareQuery = "Language.Code = '"+mLanguageCode+"' AND TextLanguage.TextId = "+ id;
		queryBuilder.appendWhere(prepareQuery);
		
		cursor = queryBuilder.query(mDatabase, projection, selection, selectionArgs, null, null, sortOrder);
		
		int count = cursor.getCount();
		// An empty cursor means no row for this text in the user's language; if the default
		// language has none either, the second, empty cursor is returned.
		if (count == 0) {
			// Try going for the default language
			cursor.close();
			// A fresh builder is needed because appendWhere adds to any earlier condition; reusing
			// the old builder would AND both language conditions, which could only match rows the
			// first query already failed to find.
			queryBuilder = new SQLiteQueryBuilder();
			queryBuilder .setTables("TextLanguage INNER JOIN Language ON (TextLanguage.LanguageId = Language.Id)");
			prepareQuery = "Language.DefaultLanguage = "+mDefaultLanguageValue+" AND TextLanguage.TextId = "+ id;
			queryBuilder.appendWhere(prepareQuery);
			
			cursor = queryBuilder.query(mDatabase, projection, selection, selectionArgs, null, null, sortOrder);
			
		}
		
		return cursor;
	}	


	/**
	 * Quizzes attached to the POI whose id is the URI's number.
	 */
	private Cursor handleQuizByPoiId(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("Quiz");
		String id = uri.getLastPathSegment();
		String where = "PoiId=" + id;
		queryBuilder.appendWhere(where);

		Cursor cursor = queryBuilder.query(mDatabase, projection, selection, selectionArgs, null, null, sortOrder);

		return cursor;
	}

	/**
	 * Questions of one quiz, matched on QuizId.
	 */
	private Cursor handleQuestionByQuizId(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("Question");
		String id = uri.getLastPathSegment();
		String where = "QuizId=" + id;
		queryBuilder.appendWhere(where);

		Cursor cursor = queryBuilder.query(mDatabase, projection, selection, selectionArgs, null, null, sortOrder);

		return cursor;
	}

	/**
	 * Answer options of one question, matched on QuestionId.
	 */
	private Cursor handleAnswerOptionByQuestionId(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("AnswerOption");
		String id = uri.getLastPathSegment();
		String where = "QuestionId = " + id;
		queryBuilder.appendWhere(where);

		Cursor cursor = queryBuilder.query(mDatabase, projection, selection, selectionArgs, null, null, sortOrder);

		return cursor;
	}

	/**
	 * Every Treasure row, narrowed only by the caller's selection.
	 */
	private Cursor handleTreasures(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();		
		queryBuilder.setTables("Treasure");
		Cursor ret = queryBuilder.query(mDatabase, projection,selection,selectionArgs,null,null,sortOrder);

		return ret;		
	}

	/**
	 * One TreasureStory row, selected by the Id from the URI.
	 */
	private Cursor handleTreasureStoryById(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();		
		queryBuilder.setTables("TreasureStory");

		String id = uri.getLastPathSegment();
		String where = "Id = " + id;
		queryBuilder.appendWhere(where);


		Cursor ret = queryBuilder.query(mDatabase, projection,selection,selectionArgs,null,null,sortOrder);

		return ret;		
	}

	/**
	 * One Treasure row by Id; reads the same table as handleTreasures but only the URI's id.
	 */
	private Cursor handleTreasureById(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();		
		queryBuilder.setTables("Treasure");

		String id = uri.getLastPathSegment();
		String where = "Id = " + id;
		queryBuilder.appendWhere(where);


		Cursor ret = queryBuilder.query(mDatabase, projection,selection,selectionArgs,null,null,sortOrder);

		return ret;		
	}

	/**
	 * Parts of one treasure story, matched on TreasureStoryId.
	 */
	private Cursor handleTreasurePartByStoryId(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();		
		queryBuilder.setTables("TreasureStoryPart");

		String id = uri.getLastPathSegment();
		String where = "TreasureStoryId = " + id;
		queryBuilder.appendWhere(where);


		Cursor ret = queryBuilder.query(mDatabase, projection,selection,selectionArgs,null,null,sortOrder);

		return ret;
	}
	
	/**
	 * Every Medal row, narrowed only by the caller's selection.
	 */
	private Cursor handleMedals(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();		
		queryBuilder.setTables("Medal");
		Cursor ret = queryBuilder.query(mDatabase, projection,selection,selectionArgs,null,null,sortOrder);

		return ret;
	}

	/**
	 * Facilities of the listed POIs through the PoiFacility link table; a facility shared by
	 * several listed POIs appears once for each of them.
	 */
	private Cursor handleFacilitiesByPoiId(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)	
	{
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		List<Integer> list = NatureContentProviderHelper.decodeUriParametersToIntList(uri);
		String whereArgument = listToSelection(list);
		
		queryBuilder.setTables("Facility INNER JOIN PoiFacility " +
				"ON PoiFacility.FacilityId = Facility.Id");
		String where = "PoiFacility.PoiId IN ("+whereArgument+")";
		queryBuilder.appendWhere(where);


		Cursor ret = queryBuilder.query(mDatabase, projection,selection,selectionArgs,null,null,sortOrder);
		
		return ret;
	}
	
	/**
	 * Link rows from poipoi whose ParentPoiId is one of the decoded ids; only the link table is
	 * read, so POI details come from a separate query.
	 */
	private Cursor handleRelatedPoiIdsByPoiId(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)	
	{
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		List<Integer> list = NatureContentProviderHelper.decodeUriParametersToIntList(uri);
		String whereArgument = listToSelection(list);
		
		queryBuilder.setTables("poipoi");
		String where = "ParentPoiId IN ("+whereArgument+")";
		queryBuilder.appendWhere(where);

		Cursor ret = queryBuilder.query(mDatabase, projection,selection,selectionArgs,null,null,sortOrder);
		
		return ret;
	}
	
	/**
	 * LayerRoleLayer link rows for the decoded layer role ids.
	 */
	private Cursor handleGetLayerRoleLayersByLayerRoleId(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)	
	{
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		List<Integer> list = NatureContentProviderHelper.decodeUriParametersToIntList(uri);
		String whereArgument = listToSelection(list);
		
		queryBuilder.setTables("LayerRoleLayer");
		String where = "LayerRoleId IN ("+whereArgument+")";
		queryBuilder.appendWhere(where);

		Cursor ret = queryBuilder.query(mDatabase, projection,selection,selectionArgs,null,null,sortOrder);
		
		return ret;
	}

	/**
	 * LayerRoleRouteCategory link rows for the decoded layer role ids, built the same way as
	 * handleGetLayerRoleLayersByLayerRoleId.
	 */
	private Cursor handleGetLayerRoleRouteCategoriesByLayerRoleId(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)	
	{
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		List<Integer> list = NatureContentProviderHelper.decodeUriParametersToIntList(uri);
		String whereArgument = listToSelection(list);
		
		queryBuilder.setTables("LayerRoleRouteCategory");
		String where = "LayerRoleId IN ("+whereArgument+")";
		queryBuilder.appendWhere(where);

		Cursor ret = queryBuilder.query(mDatabase, projection,selection,selectionArgs,null,null,sortOrder);
		
		return ret;
	}
	
	/**
	 * All layer roles ordered by SortIndex; the caller's sortOrder is not used.
	 */
	private Cursor handleGetAllLayerRoles(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)	
	{
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		
		queryBuilder.setTables("LayerRole");

		Cursor ret = queryBuilder.query(mDatabase, projection,selection,selectionArgs,null,null,"SortIndex");
		
		return ret;
	}
	
	/**
	 * All Map rows in the database's own order; the caller's sortOrder is not used.
	 */
	private Cursor handleMapOverlays(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)	
	{
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		
		queryBuilder.setTables("Map");		

		Cursor ret = queryBuilder.query(mDatabase, projection,selection,selectionArgs,null,null,null);
		
		return ret;
	}
	
	/**
	 * PoiRoute rows for a route whose id comes from the decoded URI parameters; a decoded list of
	 * [5] gives RouteId = 5.
	 */
	private Cursor handlePoisFromRoute(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)	
	{
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		List<Integer> list = NatureContentProviderHelper.decodeUriParametersToIntList(uri);
		String whereArgument = listToSelection(list);
		
		queryBuilder.setTables("PoiRoute");
		String where = "RouteId = "+whereArgument;
		queryBuilder.appendWhere(where);

		Cursor ret = queryBuilder.query(mDatabase, projection,selection,selectionArgs,null,null,sortOrder);
		
		return ret;
	}
	
	
	
	/**
	 * Returns an empty string for every URI; unmatched URIs are also logged at debug level.
	 */
	@Override
	public String getType(Uri uri) 
	{
        int uriType = sURIMatcher.match(uri);
        String ret;
        switch (uriType)
        {
        case (LOCALIZED_STRING_ID):
        	ret = "";
        	break;
        default:
        	Log.d(TAG, "getType() failed for "+uri.toString());
        	ret = "";
        }

		return ret;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) 
	{
		// New inserts are not allowed for this content provider 
		throw new UnsupportedOperationException("");

	}

	/**
	 * Delete and update throw just as insert does, so clients of this provider can only read.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) 
	{
		throw new UnsupportedOperationException("");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) 
	{
		throw new UnsupportedOperationException("");
	}

	/**
	 * This method is currently not in use
	 * @param projection
	 */
    private void checkColumns(String[] projection) 
    {
    }
    
    /**
     * Closes the current helper, which also closes the database it opened, and replaces it; the
     * next query opens the database again through the new helper. Until that query runs mDatabase
     * still holds the old, closed reference, which is another reason handlers may only be reached
     * through query.
     */
    public void resetDatabase()
    {
    	mHelper.close();
    	mHelper = new DownloadedSQLiteOpenHelper(getContext());
    	mDatabaseOpened = false;
    }    

	// Appends a filter that keeps only POIs whose (possibly yearly recurring) date range includes now
	private static String takePoiDateIntoAccount(String CurrentWhere) {
		// Starts with AND, so CurrentWhere must already hold a condition. A POI passes the start
		// check when FromDate is null, earlier than now, or Recurring is 1 and its month and day
		// in the current year are earlier than now; the end check mirrors this with ToDate later
		// than now. Example: for a recurring FromDate in an earlier year, the current year is
		// joined to its month and day, and both sides are compared as Unix seconds from
		// strftime('%s').
		String PoiWhereClause=" AND ("+
									"(Poi.FromDate IS NOT NULL AND (strftime('%s',Poi.FromDate) < strftime('%s','now') OR "+
									"(Recurring = 1 AND strftime('%s', strftime('%Y','now')||'-'||strftime('%m-%d',Poi.FromDate)) < strftime('%s','now')))"+
									" OR Poi.FromDate IS NULL)"+
												" AND "+
									"(Poi.ToDate IS NOT NULL AND (strftime('%s',Poi.ToDate) > strftime('%s','now') OR "+
									"(Poi.Recurring = 1 AND strftime('%s',strftime('%Y','now')||'-'||strftime('%m-%d',Poi.ToDate)) > strftime('%s','now')))"+
									" OR Poi.ToDate IS NULL))";
		
		
		// The appended filter is wrapped in parentheses, so the ORs inside it cannot loosen the
		// condition passed in.
		return CurrentWhere+PoiWhereClause;
	}


	
	
}
