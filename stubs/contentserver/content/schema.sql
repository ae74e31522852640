-- Schema of the content database (names are case-sensitive in the app's code).
-- Unqualified names in the app's SQL must stay unambiguous: among the POI joins only PoiLayer has
-- PoiId/LayerId, only Poi has Recurring, only Route has CategoryId, only TextLanguage has TextValue.
-- Flags are INTEGER 0/1 and NOT NULL (the app reads some as text and compares with "1").
CREATE TABLE Language (Id INTEGER PRIMARY KEY, Code TEXT NOT NULL, DefaultLanguage INTEGER NOT NULL DEFAULT 0);
CREATE TABLE TextLanguage (Id INTEGER PRIMARY KEY, TextId INTEGER NOT NULL, LanguageId INTEGER NOT NULL, TextValue TEXT);
CREATE INDEX TextLanguage_TextId ON TextLanguage (TextId);
CREATE TABLE Image (Id INTEGER PRIMARY KEY, Modified TEXT);
CREATE TABLE Layer (Id INTEGER PRIMARY KEY, NameTextId INTEGER, IkonImageId INTEGER,
  ToggleButtonEnabledImageId INTEGER, ToggleButtonDisabledImageId INTEGER,
  DefaultSelected INTEGER NOT NULL DEFAULT 0, UserActionsEnabled INTEGER NOT NULL DEFAULT 1,
  VisibleInMenu INTEGER NOT NULL DEFAULT 1);
CREATE TABLE PoiType (Id INTEGER PRIMARY KEY, DisableProximity INTEGER NOT NULL DEFAULT 0, HideOnMap INTEGER NOT NULL DEFAULT 0);
CREATE TABLE Poi (Id INTEGER PRIMARY KEY, NameTextId INTEGER, DescriptionTextId INTEGER, ThumbImageId INTEGER,
  Latitude REAL, Longitude REAL, FromDate TEXT, ToDate TEXT, Recurring INTEGER NOT NULL DEFAULT 0,
  NotifikationRadius INTEGER, BackgroundImageId INTEGER, Address TEXT, MailAddress TEXT,
  PhoneNumber TEXT, InternetAddress TEXT, PoiTypeId INTEGER);
CREATE TABLE PoiLayer (PoiId INTEGER NOT NULL, LayerId INTEGER NOT NULL);
CREATE TABLE PoiImage (PoiId INTEGER NOT NULL, ImageId INTEGER NOT NULL);
CREATE TABLE PoiPoi (ParentPoiId INTEGER NOT NULL, ChildPoiId INTEGER NOT NULL);
CREATE TABLE Facility (Id INTEGER PRIMARY KEY, ImageId INTEGER);
CREATE TABLE PoiFacility (PoiId INTEGER NOT NULL, FacilityId INTEGER NOT NULL);
CREATE TABLE PoiRoute (PoiId INTEGER NOT NULL, RouteId INTEGER NOT NULL);
CREATE TABLE Quiz (Id INTEGER PRIMARY KEY, NameTextId INTEGER, PoiId INTEGER);
CREATE TABLE Question (Id INTEGER PRIMARY KEY, QuizId INTEGER, TextId INTEGER);
CREATE TABLE AnswerOption (Id INTEGER PRIMARY KEY, QuestionId INTEGER, TextId INTEGER, RightAnswer INTEGER NOT NULL DEFAULT 0);
CREATE TABLE InfoCategory (Id INTEGER PRIMARY KEY, NameTextId INTEGER, SortIndex INTEGER);
CREATE TABLE InfoElement (Id INTEGER PRIMARY KEY, HeadingTextId INTEGER, DescriptionTextId INTEGER,
  InfoCategoryId INTEGER, SortIndex INTEGER);
CREATE TABLE InfoElementImage (InfoElementId INTEGER NOT NULL, ImageId INTEGER NOT NULL);
CREATE TABLE IntroElement (HeadingTextId INTEGER, DescriptionTextId INTEGER, SortIndex INTEGER,
  BackgroundImageId INTEGER, IconImageId INTEGER);
CREATE TABLE StrokeColor (Id INTEGER PRIMARY KEY, ColorCode TEXT);
CREATE TABLE RouteCategory (Id INTEGER PRIMARY KEY, NameTextId INTEGER, IkonImageId INTEGER,
  ToggleButtonEnabledImageId INTEGER, ToggleButtonDisabledImageId INTEGER,
  DefaultSelected INTEGER NOT NULL DEFAULT 0, BackgroundImageId INTEGER, StrokeColorId INTEGER);
-- Distance in metres, EstimatedTime in minutes.
CREATE TABLE Route (Id INTEGER PRIMARY KEY, NameTextId INTEGER, DescriptionTextId INTEGER, CategoryId INTEGER,
  ImageId INTEGER, Distance INTEGER, EstimatedTime INTEGER);
CREATE TABLE RouteStartPoints (Id INTEGER PRIMARY KEY, RouteId INTEGER, Latitude REAL, Longitude REAL);
CREATE TABLE RouteElement (Id INTEGER PRIMARY KEY, RouteId INTEGER, Latitude REAL, Longitude REAL);
CREATE TABLE TreasureStory (Id INTEGER PRIMARY KEY, NameTextId INTEGER, IkonImageId INTEGER, FoundIkonImageId INTEGER);
CREATE TABLE Treasure (Id INTEGER PRIMARY KEY, NameTextId INTEGER, Latitude REAL, Longitude REAL, TreasureStoryId INTEGER);
CREATE TABLE TreasureStoryPart (Id INTEGER PRIMARY KEY, TreasureStoryId INTEGER, TextId INTEGER);
CREATE TABLE Medal (Id INTEGER PRIMARY KEY, LayerId INTEGER, EmptyMedalImageId INTEGER, BronzeMedalImageId INTEGER,
  SilverMedalImageId INTEGER, GoldMedalImageId INTEGER, BronzePercent INTEGER, SilverPercent INTEGER,
  GoldPercent INTEGER, DescriptionTextId INTEGER, RequirementsTextId INTEGER, NameTextId INTEGER);
CREATE TABLE LayerRole (Id INTEGER PRIMARY KEY, NameTextId INTEGER, IconImageId INTEGER, SortIndex INTEGER);
CREATE TABLE LayerRoleLayer (LayerRoleId INTEGER NOT NULL, LayerId INTEGER NOT NULL);
CREATE TABLE LayerRoleRouteCategory (LayerRoleId INTEGER NOT NULL, RouteCategoryId INTEGER NOT NULL);
-- Map URLs may hold {SERVER}, replaced by the server's own address (http://127.0.0.1:PORT).
-- A URL on this server ending in .mbtiles or .zip is generated: tiles covering the NE/SW box.
-- Size is whole MB as text (the app runs Integer.parseInt on it).
CREATE TABLE Map (Id INTEGER PRIMARY KEY, Name TEXT, MbtilesUrl TEXT, ZipUrl TEXT, OnlineUrl TEXT,
  ChangeDate TEXT, Size TEXT, ForceDownload INTEGER NOT NULL DEFAULT 0,
  LatitudeNE REAL, LongitudeNE REAL, LatitudeSW REAL, LongitudeSW REAL);
