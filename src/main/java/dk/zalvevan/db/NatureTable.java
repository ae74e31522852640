/*
 * Collects the names of the app's SQLite tables and their columns as string constants, so queries
 * and cursor lookups share one spelling. The constants come in groups, one per table. Most column
 * constants are bare names such as "Id". The Language constants and most of the TextLanguage ones
 * carry the table prefix instead, e.g. "Language.Code", so they stay unambiguous when those tables
 * are joined. Many bare names repeat across tables, so the table a name belongs to is set only by
 * the query that uses it.
 */
package dk.zalvevan.db;

import android.provider.BaseColumns;

/**
 * Holds only static final strings and is declared abstract, so it is referred to through the class
 * name and never instantiated. Each value is a compile-time constant, inlined into the code that
 * uses it.
 */
public abstract class NatureTable {
	/**
	 * Table names as written in SQL: each value is the constant's suffix in mixed case, e.g.
	 * TABLE_POILAYER is "PoiLayer".
	 */
	public static final String TABLE_FACILITY = "Facility";
	public static final String TABLE_INFOCATEGORY = "InfoCategory";
	public static final String TABLE_INFOELEMENT = "InfoElement";
	public static final String TABLE_INFOELEMENTIMAGE = "InfoElementImage";
	public static final String TABLE_INTROELEMENT = "IntroElement";
	public static final String TABLE_LANGUAGE = "Language";
	public static final String TABLE_LAYER = "Layer";
	public static final String TABLE_POI = "Poi";
	public static final String TABLE_POIIMAGE = "PoiImage";
	public static final String TABLE_POILAYER = "PoiLayer";
	public static final String TABLE_POIPOI = "PoiPoi";
	public static final String TABLE_POIROUTE = "PoiRoute";
	public static final String TABLE_QUESTION = "Question";
	public static final String TABLE_QUIZ = "Quiz";
	public static final String TABLE_ROUTE = "Route";
	public static final String TABLE_ROUTECATEGORY = "RouteCategory";
	public static final String TABLE_ROUTEELEMENT = "RouteElement";
	public static final String TABLE_ROUTEPOI = "RoutePoi";
	public static final String TABLE_ROUTESTARTPOINTS = "RouteStartPoints";
	public static final String TABLE_TEXTLANGUAGE = "TextLanguage";
	public static final String TABLE_TREASURE = "Treasure";
	public static final String TABLE_TREASURESTORY = "TreasureStory";
	public static final String TABLE_TREASURESTORYPART = "TreasureStoryPart";

	// All columns.
	public static final String ALL_COLUMNS = "*";
	
	// Poi Table Columns names
	public static final String POI_COLUMN__ID = BaseColumns._ID;
	/**
	 * A different column from the BaseColumns._ID ("_id") constant above. Poi has both an
	 * Android-style _id and its own Id, and a cursor lookup must name the one it means.
	 */
	public static final String POI_COLUMN_ID = "Id";
	/**
	 * Columns ending in TextId hold a text id, not the text itself. ArActivity turns a Poi's name
	 * text id into a display string with getLocalizedStringById.
	 */
	public static final String POI_COLUMN_NAMETEXTID = "NameTextId";
	public static final String POI_COLUMN_DESCRIPTIONTEXTID = "DescriptionTextId";
	public static final String POI_COLUMN_LATITUDE = "Latitude";
	public static final String POI_COLUMN_LONGITUDE = "Longitude";
	public static final String POI_COLUMN_FROMDATE = "FromDate";
	public static final String POI_COLUMN_TODATE = "ToDate";
	public static final String POI_COLUMN_RECURRING = "Recurring";
	public static final String POI_COLUMN_THUMBIMAGEID = "ThumbImageId";
	
	// Layer Table Columns names
	public static final String LAYER_COLUMN_ID = "Id";
	public static final String LAYER_COLUMN_NAMETEXTID = "NameTextId";
	public static final String LAYER_COLUMN_IKONIMAGEID = "IkonImageId";
	public static final String LAYER_COLUMN_TOGGLEBUTTONENABLEDIMAGEID = "ToggleButtonEnabledImageId";
	public static final String LAYER_COLUMN_TOGGLEBUTTONDISABLEDIMAGEID = "ToggleButtonDisabledImageId";
	public static final String LAYER_COLUMN_DEFAULTSELECTED = "DefaultSelected";
	public static final String LAYER_COLUMN_USERACTIONSENABLED = "UserActionsEnabled";
	public static final String LAYER_COLUMN_VISIBLEINMENU = "VisibleInMenu";
	
	// Language Table Columns names
	public static final String LANGUAGE_COLUMN_ID = TABLE_LANGUAGE +".Id";
	/**
	 * Prefixed with the table name, giving "Language.Code". TextLanguage also has an Id, and a
	 * bare Id would be ambiguous in a join of the two tables.
	 */
	public static final String LANGUAGE_COLUMN_CODE = TABLE_LANGUAGE +".Code";
	public static final String LANGUAGE_COLUMN_DEFAULTLANGUAGE = TABLE_LANGUAGE +".DefaultLanguage";

	
	// TextLanguage Table Columns names
	public static final String TEXTLANGUAGE_COLUMN_ID = TABLE_TEXTLANGUAGE +".Id";
	/**
	 * Left without the table prefix, unlike the other TextLanguage constants. No other table named
	 * here lists a TextValue column, so the bare name still resolves in a join.
	 */
	public static final String TEXTLANGUAGE_COLUMN_TEXTVALUE = "TextValue";	
	public static final String TEXTLANGUAGE_COLUMN_LANGUAGE_ID = TABLE_TEXTLANGUAGE+".LanguageId";
	public static final String TEXTLANGUAGE_COLUMN_LANGUAGE_TEXT_ID = TABLE_TEXTLANGUAGE+".TextId";
	
	// PoiLayer Table Columns names	
	public static final String POILAYER_COLUMN_POIID = "PoiId";
	/**
	 * ArActivity selects "PoiLayer.LayerId" next to "Poi.*" when it fetches the POIs of the chosen
	 * layers, so this column ties each POI row to a layer.
	 */
	public static final String POILAYER_COLUMN_LAYERID = "LayerId";

	// PoiRoute Table Columns names
	public static final String POIROUTE_COLUMN_POIID = "PoiId";
	/**
	 * PoiRoute and RoutePoi use the very same column strings. Only the TABLE_ constant paired with
	 * them tells the two tables apart.
	 */
	public static final String POIROUTE_COLUMN_ROUTEID = "RouteId";
	
	// RoutePoi Table Columns names
	public static final String ROUTEPOI_COLUMN_POIID = "PoiId";
	public static final String ROUTEPOI_COLUMN_ROUTEID = "RouteId";

	// RouteCategory Table Columns names
	public static final String ROUTECATEGORY_COLUMN_ID = "Id";
	public static final String ROUTECATEGORY_COLUMN_NAMETEXTID = "NameTextId";
	public static final String ROUTECATEGORY_COLUMN_IKONIMAGEID = "IkonImageId";
	public static final String ROUTECATEGORY_COLUMN_TOGGLEBUTTONENABLEDIMAGEID = "ToggleButtonEnabledImageId";
	public static final String ROUTECATEGORY_COLUMN_TOGGLEBUTTONDISABLEDIMAGEID = "ToggleButtonDisabledImageId";
	public static final String ROUTECATEGORY_COLUMN_DEFAULTSELECTED = "DefaultSelected";
	public static final String ROUTECATEGORY_COLUMN_STROKESTYLE = "StrokeStyle";

	// Route Table Columns names
	public static final String ROUTE_COLUMN_ID = "Id";
	public static final String ROUTE_COLUMN_NAMETEXTID = "NameTextId";
	public static final String ROUTE_COLUMN_DESCRIPTIONTEXTID = "DescriptionTextId";
	public static final String ROUTE_COLUMN_CATEGORYID = "CategoryId";
	public static final String ROUTE_COLUMN_IMAGEID = "ImageId";
	public static final String ROUTE_COLUMN_Distance = "Distance";
	public static final String ROUTE_COLUMN_EstimatedTime = "EstimatedTime";
	
	// RouteStartPoints Table Columns names
	public static final String ROUTESTARTPOINTS_COLUMN_ID = "Id";
	/**
	 * "Latitude" and "Longitude" also name columns in Poi, RouteElement and Treasure. If any two
	 * of these tables are joined, the bare names are ambiguous in SQL unless the query adds a
	 * table prefix.
	 */
	public static final String ROUTESTARTPOINTS_COLUMN_ROUTEID = "RouteId";
	public static final String ROUTESTARTPOINTS_COLUMN_LATITUDE = "Latitude";
	public static final String ROUTESTARTPOINTS_COLUMN_LONGITUDE = "Longitude";
	
	// RouteElement Table Columns names
	public static final String ROUTEELEMENT_COLUMN_ID = "Id";
	public static final String ROUTEELEMENT_COLUMN_ROUTEID = "RouteId";
	public static final String ROUTEELEMENT_COLUMN_LATITUDE = "Latitude";
	public static final String ROUTEELEMENT_COLUMN_LONGITUDE = "Longitude";
	
	// InfoCategory Table Columns names
	public static final String INFOCATEGORY_COLUMN__ID = BaseColumns._ID;
	/**
	 * As with Poi, "Id" here and the BaseColumns._ID constant above are two separate columns.
	 */
	public static final String INFOCATEGORY_COLUMN_ID = "Id";	
	/**
	 * The constant name drops the Id suffix, but its value is "NameTextId", the same column name
	 * the other tables use.
	 */
	public static final String INFOCATEGORY_COLUMN_NAMETEXT = "NameTextId";

	// Question Table Columns names
	public static final String QUESTION_COLUMN_ID = "Id";
	public static final String QUESTION_COLUMN_QUIZID = "QuizId";
	public static final String QUESTION_COLUMN_TEXTID = "TextId";
	
	// Quiz Table Columns names
	public static final String QUIZ_COLUMN_ID = "Id";
	public static final String QUIZ_COLUMN_NAMETEXTID = "NameTextId";
	public static final String QUIZ_COLUMN_POIID = "PoiId";
	
	// TreasureStory Table Columns names
	public static final String TREASURESTORY_COLUMN_ID = "Id";
	public static final String TREASURESTORY_COLUMN_NAMETEXTID = "NameTextId";
	public static final String TREASURESTORY_COLUMN_IKONIMAGEID = "IkonImageId";
	public static final String TREASURESTORY_COLUMN_FOUNDIKONIMAGEID = "FoundIkonImageId";
	
	// Trasure Table Columns names
	public static final String TRASURE_COLUMN_STORYID = "TreasureStoryId";
	
	// TreasureStoryPart Columns names
	public static final String TREASURESTORYPART_COLUMN_ID = "Id";
	/**
	 * Treasure lists the same "TreasureStoryId" column name (TRASURE_COLUMN_STORYID), so both
	 * tables carry a column of this name.
	 */
	public static final String TREASURESTORYPART_COLUMN_TREASURESTORYID = "TreasureStoryId";
	public static final String TREASURESTORYPART_COLUMN_TEXTID = "TextId";
	
	// Treasure Columns names
	public static final String TREASURE_COLUMN_ID = "Id";
	public static final String TREASURE_COLUMN_NAMETEXTID = "NameTextId";
	public static final String TREASURE_COLUMN_LATITUDE = "Latitude";
	public static final String TREASURE_COLUMN_LONGITUDE = "Longitude";
	
	// InfoElement Columns names
	public static final String INFOELEMENT_COLUMN__ID = BaseColumns._ID;
	/**
	 * Same _id and Id pairing as Poi and InfoCategory.
	 */
	public static final String INFOELEMENT_COLUMN_ID = "Id";
	public static final String INFOELEMENT_COLUMN_HEADINGTEXTID = "HeadingTextId";
	public static final String INFOELEMENT_COLUMN_DESCRIPTIONTEXTID = "DescriptionTextId";
	public static final String INFOELEMENT_COLUMN_INFOCATEGORYID = "InfoCategoryId";
	
	// InfoElementImage Columns names	
	public static final String INFOELEMENTIMAGE_COLUMN_IMAGEID = "ImageId";
	/**
	 * InfoElementImage is named here only by these two link columns. Each row pairs one info
	 * element id with one image id.
	 */
	public static final String INFOELEMENTIMAGE_COLUMN_INFOELEMENTID = "InfoElementId";

	// PoiImage Columns names
	public static final String POIIMAGE_COLUMN_POIID = "PoiId";
	/**
	 * Like PoiLayer, PoiImage is named only by its two link columns, with no Id constant of its
	 * own.
	 */
	public static final String POIIMAGE_COLUMN_IMAGEID = "ImageId";
	
}
