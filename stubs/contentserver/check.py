#!/usr/bin/env python3
"""Checks a running content stand-in: fetches every endpoint, then runs on the downloaded database
each SQL statement the app's NatureContentProvider builds (as SQLiteQueryBuilder would: SELECT cols
FROM tables WHERE (appendWhere) AND (selection) GROUP BY .. ORDER BY ..) with the projections its
callers pass, and checks that the columns the models read are there.
Usage: python3 stubs/contentserver/check.py [http://127.0.0.1:8642]"""
import io, json, os, re, sqlite3, sys, tempfile, urllib.request, zipfile

base = (sys.argv[1] if len(sys.argv) > 1 else "http://127.0.0.1:8642").rstrip("/") + "/"
get = lambda p: urllib.request.urlopen(base + p).read()  # base + "/x" as the app joins them
stamp = get("/GetDbDate.ashx?os=android&v=1.7.810").decode()
assert stamp.strip() and "\n" not in stamp.strip(), stamp
assert json.loads(get("/versions/android/dk_oblarel_sydfyn.json"))["version"]
path = tempfile.mktemp(suffix=".sqlite")
open(path, "wb").write(get("/GetDbNoImages.ashx"))
db = sqlite3.connect(path)
assert db.execute("PRAGMA journal_mode").fetchone()[0] == "delete"
fails = []

# the provider's date filter, read from its source so the check follows it
src = open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "../../src/main/java/dk/zalvevan/db/NatureContentProvider.java")).read()
clause = src[src.index("String PoiWhereClause="):]
DATE = "".join(re.findall(r'"((?:[^"\\]|\\.)*)"', clause[:clause.index(";")]))
assert DATE.startswith(" AND (") and "Recurring" in DATE, DATE
POI = ["Id", "NameTextId", "DescriptionTextId", "ThumbImageId", "Latitude", "Longitude", "LayerId", "IkonImageId",
       "NotifikationRadius", "FromDate", "ToDate", "BackgroundImageId", "Address", "MailAddress", "PhoneNumber",
       "InternetAddress", "PoiTypeId"]
LAYER = ["Id", "NameTextId", "UserActionsEnabled", "DefaultSelected", "VisibleInMenu", "IkonImageId",
         "ToggleButtonEnabledImageId", "ToggleButtonDisabledImageId"]
RC = ["Id", "NameTextId", "IkonImageId", "ToggleButtonEnabledImageId", "ToggleButtonDisabledImageId",
      "DefaultSelected", "BackgroundImageId"]
ROUTE = ["Id", "DescriptionTextId", "NameTextId", "CategoryId", "IkonImageId", "ImageId"]
RSP = ["Id", "RouteId", "Latitude", "Longitude"]
PFL = ["Poi.*", "PoiLayer.LayerId", "Layer.IkonImageId", "PoiType.DisableProximity, PoiType.HideOnMap",
       "T1.TextValue AS PoiName", "T2.TextValue AS PoiDesc"]
PFL_T = ("Poi INNER JOIN PoiLayer ON PoiId=Poi.Id INNER JOIN Layer ON LayerId=Layer.Id "
         "LEFT JOIN PoiType ON PoiType.Id = Poi.PoiTypeId LEFT JOIN TextLanguage as T1 ON T1.TextId = Poi.NameTextId "
         "LEFT JOIN TextLanguage AS T2 ON T2.TextId = Poi.DescriptionTextId INNER JOIN Language AS L1 ON L1.Id = T1.LanguageId "
         "INNER JOIN Language AS L2 ON L2.ID = T2.LanguageId ")
PFI = ["Poi.Id as _id", "Poi.*", "PoiLayer.LayerId", "Layer.IkonImageId"]
PFI_T = "Poi INNER JOIN PoiLayer ON PoiId=Poi.Id INNER JOIN Layer ON LayerId=Layer.Id"
TL = "TextLanguage INNER JOIN Language ON (TextLanguage.LanguageId = Language.Id)"
RR = "Route INNER JOIN RouteCategory ON CategoryId=RouteCategory.Id"
RCS = "RouteCategory INNER JOIN StrokeColor ON RouteCategory.StrokeColorId = StrokeColor.Id "
FAC = "Facility INNER JOIN PoiFacility ON PoiFacility.FacilityId = Facility.Id"
# (name, projection or None, tables, appended where, selection, group, order, columns read)
Q = [
    ("localizedstring en", ["TextValue"], TL, "Language.Code = 'en' AND TextLanguage.TextId = 101", None, None, None, ["TextValue"]),
    ("localizedstring default", ["TextValue"], TL, "Language.DefaultLanguage = 1 AND TextLanguage.TextId = 322", None, None, None, ["TextValue"]),
    ("infocategory", ["Id as _id", "NameTextId"], "InfoCategory", None, None, None, "SortIndex", ["_id", "NameTextId"]),
    ("infoelement", ["Id", "HeadingTextId", "DescriptionTextId", "InfoCategoryId"], "InfoElement", "Id=1", None, None, None, ["HeadingTextId"]),
    ("infoelementbycategoryid", ["Id as _id", "HeadingTextId", "DescriptionTextId", "InfoCategoryId"], "InfoElement", "InfoCategoryId=1", None, None, "SortIndex", ["_id"]),
    ("poifromlayerids en", PFL, PFL_T, None, "  L1.Code = 'en' AND L2.Code = 'en' AND PoiLayer.LayerId IN (1,2,3)", "Poi.Id", None, POI + ["DisableProximity", "HideOnMap", "PoiName", "PoiDesc"]),
    ("poifromlayerids da", PFL, PFL_T, None, "  L1.Code = 'da' AND L2.Code = 'da' AND PoiLayer.LayerId IN (3)", "Poi.Id", None, POI + ["PoiName"]),
    ("poifromlayerids AR", ["Poi.*", "PoiLayer.LayerId", "Layer.IkonImageId"], PFL_T, None, "  L1.Code = 'en' AND L2.Code = 'en' AND PoiLayer.LayerId IN (1)", "Poi.Id", None, POI),
    ("poicountfromlayerid", ["Poi.*", "PoiLayer.LayerId"], "Poi INNER JOIN PoiLayer ON PoiId=Poi.Id", "PoiLayer.LayerId=1" + DATE, None, None, None, ["Id"]),
    ("poifromids", PFI, PFI_T, "Poi.Id IN (1,2,5,6,7,8)" + DATE, None, None, None, POI + ["_id"]),
    ("poifromids empty", PFI, PFI_T, "Poi.Id IN ()" + DATE, None, None, None, []),
    ("layerbyid", ["*"], "Layer", "Id=3", None, None, None, LAYER),
    ("layers", ["*"], "Layer", None, None, None, None, LAYER),
    ("poiimages", ["ImageId"], "PoiImage", "PoiId=1", None, None, None, ["ImageId"]),
    ("infoelemimage", ["ImageId"], "InfoElementImage", "InfoElementId=1", None, None, None, ["ImageId"]),
    ("getroutestartfromrouteid", RSP, "RouteStartPoints", "Id=1", None, None, None, RSP),
    ("getroutebyrouteid", ["Route.*", "RouteCategory.IkonImageId"], RR, "Route.Id=1", None, None, None, ROUTE + ["Distance", "EstimatedTime"]),
    ("getroutebyrouteid *", ["*"], RR, "Route.Id=1", None, None, None, ["CategoryId", "NameTextId"]),
    ("getroutecategorybyroutecategoryid", ["RouteCategory.*", "StrokeColor.ColorCode AS StrokeStyle"], RCS, "RouteCategory.Id=1", None, None, None, RC + ["StrokeStyle"]),
    ("getroutecategorybyroutecategoryid *", ["*"], RCS, "RouteCategory.Id=2", None, None, None, ["ToggleButtonEnabledImageId"]),
    ("getroutelementbyrouteid", ["Id", "Latitude", "Longitude", "RouteId"], "RouteElement", "RouteId=1", None, None, "Id", RSP),
    ("getroutesfromcategoryids", ["Route.Id", "Route.CategoryId", "Route.ImageId", "Route.DescriptionTextId", "Route.NameTextId", "RouteCategory.IkonImageId"], RR, "Route.CategoryId IN (1,2)", None, None, None, ROUTE),
    ("getroutestartpointsfromrouteid", RSP, "RouteStartPoints", "RouteId=1", None, None, None, RSP),
    ("getroutecategories", ["*"], "RouteCategory", None, None, None, None, RC),
    ("quizfrompoiid", ["Id", "NameTextId", "PoiId"], "Quiz", "PoiId=1", None, None, None, ["Id", "NameTextId", "PoiId"]),
    ("questionsfromquizid", ["Id", "TextId", "QuizId"], "Question", "QuizId=1", None, None, None, ["Id", "TextId", "QuizId"]),
    ("answersfromquestionid", ["Id", "QuestionId", "TextId", "RightAnswer"], "AnswerOption", "QuestionId = 1", None, None, None, ["RightAnswer"]),
    ("gettreasures", ["*"], "Treasure", None, None, None, None, ["Id", "NameTextId", "Latitude", "Longitude", "TreasureStoryId"]),
    ("treasurestorybyid", ["*"], "TreasureStory", "Id = 1", None, None, None, ["NameTextId", "IkonImageId", "FoundIkonImageId"]),
    ("treasurebyid", ["*"], "Treasure", "Id = 1", None, None, None, ["TreasureStoryId"]),
    ("treasurestorypartbystoryid", ["*"], "TreasureStoryPart", "TreasureStoryId = 1", None, None, None, ["TextId"]),
    ("medals", None, "Medal", None, None, None, None, ["Id", "LayerId", "EmptyMedalImageId", "BronzeMedalImageId", "SilverMedalImageId", "GoldMedalImageId", "BronzePercent", "SilverPercent", "GoldPercent", "DescriptionTextId", "RequirementsTextId", "NameTextId"]),
    ("introelements", ["*"], "IntroElement", None, None, None, "SortIndex", ["HeadingTextId", "DescriptionTextId", "SortIndex", "BackgroundImageId", "IconImageId"]),
    ("facilities", ["*"], FAC, "PoiFacility.PoiId IN (1)", None, None, None, ["ImageId"]),
    ("poipoi", ["*"], "poipoi", "ParentPoiId IN (1)", None, None, None, ["ChildPoiId"]),
    ("LayerRole", None, "LayerRole", None, None, None, "SortIndex", ["Id", "NameTextId", "IconImageId"]),
    ("LayerRoleLayer", None, "LayerRoleLayer", "LayerRoleId IN (1)", None, None, None, ["LayerId"]),
    ("LayerRoleLayer empty", None, "LayerRoleLayer", "LayerRoleId IN ()", None, None, None, []),
    ("Map", None, "Map", None, None, None, None, ["Id", "Name", "MbtilesUrl", "ZipUrl", "OnlineUrl", "ChangeDate", "Size", "ForceDownload", "LatitudeNE", "LongitudeNE", "LatitudeSW", "LongitudeSW"]),
    ("PoisFromRoute", ["*"], "PoiRoute", "RouteId = 1", None, None, None, ["PoiId"]),
    ("LayerRoleRouteCategory", None, "LayerRoleRouteCategory", "LayerRoleId IN (1,2)", None, None, None, ["RouteCategoryId"]),
    ("Image (DNatureActivity)", None, "Image", None, None, None, None, ["Id", "Modified"]),
]
for name, proj, tables, app, sel, group, order, need in Q:
    where = " AND ".join("(%s)" % w for w in (app, sel) if w)
    sql = "SELECT %s FROM %s" % (", ".join(proj) if proj else "*", tables) + (" WHERE " + where if where else "") \
        + (" GROUP BY " + group if group else "") + (" ORDER BY " + order if order else "")
    try:
        cur = db.execute(sql)
        cols, rows = [d[0] for d in cur.description], cur.fetchall()
        missing = [c for c in need if c not in cols]
        print("%-38s %3d rows%s" % (name, len(rows), "  MISSING " + ",".join(missing) if missing else ""))
        if missing or (not rows and "empty" not in name):
            fails.append(name)
    except sqlite3.Error as e:
        print("%-38s FAILED %s\n    %s" % (name, e, sql))
        fails.append(name)

# every referenced image has a row and a PNG; every text id has a Danish text
ids = set(r[0] for r in db.execute("SELECT Id FROM Image"))
for t, in db.execute("SELECT name FROM sqlite_master WHERE type='table'").fetchall():
    for col in [r[1] for r in db.execute("PRAGMA table_info(%s)" % t)]:
        q = "SELECT DISTINCT %s FROM %s WHERE %s IS NOT NULL" % (col, t, col)
        if col.endswith("ImageId"):
            bad = [v for v, in db.execute(q) if v not in ids]
        elif col.endswith("TextId") and t != "TextLanguage":
            bad = [v for v, in db.execute(q) if not db.execute(
                "SELECT 1 FROM TextLanguage JOIN Language ON LanguageId = Language.Id WHERE TextId=? AND Code='da'", (v,)).fetchone()]
        else:
            continue
        if bad:
            fails.append("%s.%s -> %s" % (t, col, bad))
for i in sorted(ids):
    assert get("/GetBinary.ashx?binaryid=%d" % i)[:8] == b"\x89PNG\r\n\x1a\n"
for url, in db.execute("SELECT MbtilesUrl FROM Map UNION SELECT ZipUrl FROM Map"):
    data = urllib.request.urlopen(url).read()
    if url.endswith(".zip"):
        print(url, len(zipfile.ZipFile(io.BytesIO(data)).namelist()), "tiles")
    else:
        m = tempfile.mktemp(suffix=".mbtiles")
        open(m, "wb").write(data)
        print(url, sqlite3.connect(m).execute("SELECT count(*) FROM tiles").fetchone()[0], "tiles")
print("content", stamp.strip(), "-", "FAILED: %s" % fails if fails else "all good")
sys.exit(1 if fails else 0)
