-- Sample content: South Funen around Svendborg (55.06N 10.61E) and Faaborg (55.095N 10.24E).
-- Texts: one row per text id in tx (da, en); en NULL = Danish only (shows the DefaultLanguage fallback).
INSERT INTO Language VALUES (1,'da',1),(2,'en',0);
CREATE TEMP TABLE tx (TextId INTEGER PRIMARY KEY, da TEXT, en TEXT);
INSERT INTO tx VALUES
 (1,'Naturoplevelser','Nature experiences'),(2,'Kultur og historie','Culture and history'),
 (3,'Fugletårne','Bird towers'),(4,'Familie','Family'),(5,'Naturelsker','Nature lover'),
 (6,'Vandreruter','Hiking routes'),(7,'Cykelruter','Cycle routes'),
 (101,'Christiansminde Strand','Christiansminde Beach'),(102,'Svendborgsund','Svendborg Sound'),
 (103,'Skårupøre Skov','Skaarupoere Forest'),(104,'Faaborg Fjord','Faaborg Fjord'),
 (105,'Svanninge Bakker','Svanninge Hills'),(106,'Svendborg Havn','Svendborg Harbour'),
 (107,'Vesterport i Faaborg','Vesterport, Faaborg'),(108,'Valdemars Slot','Valdemar''s Castle'),
 (109,'Fugletårn ved Faaborg','Bird tower near Faaborg'),(110,'Fugletårn på Tåsinge','Bird tower on Taasinge'),
 (111,'Børnevenlig badestrand med bro og skov bag.','Child-friendly beach with a jetty and woods behind.'),
 (112,'Smalt sund med strøm, skibe og udsigt til Tåsinge.','Narrow sound with currents, ships and a view of Taasinge.'),
 (113,'Gammel bøgeskov med kilder og anemoner i foråret.','Old beech forest with springs and spring anemones.'),
 (114,'Lavvandet fjord med mange vadefugle.','Shallow fjord with many wading birds.'),
 (115,'Istidsbakker med overdrev. Lukket for besøg i ynglesæsonen 2019.','Ice-age hills with grassland. Closed during the 2019 breeding season.'),
 (116,'Havn med træskibe og værfter.','Harbour with wooden ships and shipyards.'),
 (117,'Byport fra middelalderen. Åben om sommeren.','Medieval town gate. Open in summer.'),
 (118,'Barokslot med park ved vandet.','Baroque castle with a park by the water.'),
 (119,'Tårn med udsigt over fjord og øer.','Tower overlooking the fjord and islands.'),
 (120,'Tårn ved strandengen.','Tower by the salt marsh.'),
 (201,'Strandquiz','Beach quiz'),(202,'Havnequiz','Harbour quiz'),
 (211,'Hvilken fugl ses oftest på stranden?','Which bird is seen most often on the beach?'),
 (212,'Hvor salt er vandet i sundet?','How salty is the water in the sound?'),
 (213,'Hvad lever i tangen?','What lives in the seaweed?'),
 (214,'Hvad blev bygget på værfterne?','What was built at the shipyards?'),
 (215,'Hvor gammel er havnen?','How old is the harbour?'),
 (221,'Sølvmåge','Herring gull'),(222,'Ørn','Eagle'),(223,'Papegøje','Parrot'),
 (224,'Brakvand','Brackish'),(225,'Ferskvand','Fresh water'),(226,'Som Døde Hav','Like the Dead Sea'),
 (227,'Rejer og krabber','Shrimps and crabs'),(228,'Hajer','Sharks'),(229,'Ingenting','Nothing'),
 (230,'Træskibe','Wooden ships'),(231,'Fly','Aeroplanes'),
 (232,'Flere hundrede år','Several hundred years'),(233,'Ti år','Ten years'),
 (301,'Om Sydfyn','About South Funen'),(302,'Sikkerhed','Safety'),(303,'Allemandsret','Right of access'),
 (311,'Øhavet','The archipelago'),(312,'Istiden','The ice age'),(313,'Flåter','Ticks'),
 (314,'Badning','Swimming'),(315,'Hvor må jeg gå?','Where may I walk?'),
 (321,'Sydfyn ligger ud til Det Sydfynske Øhav.','South Funen faces the South Funen Archipelago.'),
 (322,'Bakkerne blev formet af isen.',NULL),
 (323,'Tjek huden efter turen i skoven.','Check your skin after walking in the woods.'),
 (324,'Bad kun hvor der er livredning eller lavt vand.','Swim only where there are lifeguards or shallow water.'),
 (325,'Du må færdes på veje og stier i skove.','You may use roads and paths in forests.'),
 (401,'Velkommen','Welcome'),(402,'Kortet','The map'),(403,'Ruter','Routes'),(404,'Skattejagt','Treasure hunt'),
 (411,'Oplev naturen på Sydfyn.','Explore the nature of South Funen.'),
 (412,'Vælg lag for at se steder.','Choose layers to see places.'),
 (413,'Følg ruter til fods og på cykel.','Follow routes on foot and by bike.'),
 (414,'Find skattene og hør historien.','Find the treasures and hear the story.'),
 (501,'Sundstien','The Sound Trail'),(502,'Tåsinge rundt','Around Taasinge'),
 (503,'Fjordstien','The Fjord Trail'),(504,'Bakkeruten','The Hill Route'),
 (511,'Vandring langs Svendborgsund.','A walk along Svendborg Sound.'),
 (512,'Cykeltur over broen til Tåsinge.','A bike ride over the bridge to Taasinge.'),
 (513,'Tur langs Faaborg Fjord.','A walk along Faaborg Fjord.'),
 (514,'Cykeltur gennem Svanninge Bakker.','A bike ride through the Svanninge Hills.'),
 (601,'Sørøverens skat','The pirate''s treasure'),(602,'Skipperens kiste','The skipper''s chest'),
 (611,'Guldmønten','The gold coin'),(612,'Kompasset','The compass'),(613,'Kortet','The chart'),
 (614,'Nøglen','The key'),(615,'Låsen','The lock'),
 (621,'Sørøveren gemte sin skat ved sundet.','The pirate hid his treasure by the sound.'),
 (622,'Han tegnede et kort over fjorden.','He drew a chart of the fjord.'),
 (623,'Skatten blev aldrig fundet.',NULL),
 (624,'Skipperen mistede sin nøgle.','The skipper lost his key.'),
 (625,'Kisten står stadig i havnen.','The chest is still in the harbour.'),
 (701,'Naturmedalje','Nature medal'),(702,'Kulturmedalje','Culture medal'),(703,'Fuglemedalje','Bird medal'),
 (711,'Besøg naturstederne.','Visit the nature sites.'),(712,'Besøg kulturstederne.','Visit the cultural sites.'),
 (713,'Besøg fugletårnene.','Visit the bird towers.'),
 (721,'Tjek ind ved steder i laget.','Check in at places in the layer.'),
 (722,'Tjek ind ved steder i laget.','Check in at places in the layer.'),
 (723,'Tjek ind ved steder i laget.','Check in at places in the layer.');
INSERT INTO TextLanguage (TextId, LanguageId, TextValue) SELECT TextId, 1, da FROM tx ORDER BY TextId;
INSERT INTO TextLanguage (TextId, LanguageId, TextValue) SELECT TextId, 2, en FROM tx WHERE en IS NOT NULL ORDER BY TextId;

-- Images: every id used below has a row (its PNG is made by the server, solid colour by id).
WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i+1 FROM n WHERE i<98)
INSERT INTO Image SELECT i, '2024-05-01 12:00:00' FROM n
 WHERE i<=9 OR i BETWEEN 11 AND 20 OR i BETWEEN 21 AND 33 OR i BETWEEN 41 AND 45 OR i BETWEEN 51 AND 54
  OR i BETWEEN 61 AND 63 OR i BETWEEN 71 AND 78 OR i BETWEEN 81 AND 84 OR i BETWEEN 91 AND 98;

-- Layer(Id, NameTextId, Ikon, ToggleOn, ToggleOff, DefaultSelected, UserActionsEnabled, VisibleInMenu)
INSERT INTO Layer VALUES (1,1,1,2,3,1,1,1),(2,2,4,5,6,0,1,1),(3,3,7,8,9,1,0,1);
INSERT INTO PoiType VALUES (1,0,0),(2,1,0);
-- Poi(Id, Name, Desc, Thumb, Lat, Lon, FromDate, ToDate, Recurring, Radius, Background,
--     Address, MailAddress, PhoneNumber, InternetAddress, PoiTypeId)
INSERT INTO Poi VALUES
 (1,101,111,21,55.0565,10.6395,NULL,NULL,0,100,31,'Christiansmindevej 20, 5700 Svendborg','strand@example.org','+4562000001','http://example.org/strand',1),
 (2,102,112,22,55.0528,10.6040,NULL,NULL,0,150,31,NULL,NULL,NULL,NULL,1),
 (3,103,113,23,55.0745,10.6600,NULL,NULL,0,100,31,'Skårupøre, 5881 Skårup',NULL,NULL,NULL,1),
 (4,104,114,24,55.0880,10.2560,NULL,NULL,0,200,31,NULL,'fjord@example.org',NULL,'http://example.org/fjord',1),
 (5,105,115,25,55.1180,10.2700,'2019-04-01','2019-10-31',0,100,31,NULL,NULL,NULL,NULL,1),
 (6,106,116,26,55.0595,10.6160,NULL,NULL,0,100,32,'Havnepladsen 1, 5700 Svendborg','havn@example.org','+4562000006','http://example.org/havn',1),
 (7,107,117,27,55.0968,10.2418,NULL,NULL,0,80,32,'Vestergade, 5600 Faaborg',NULL,'+4562000007',NULL,1),
 (8,108,118,28,55.0416,10.6540,NULL,NULL,0,120,32,'Slotsalléen 100, 5700 Svendborg',NULL,NULL,'http://example.org/slot',2),
 (9,109,119,29,55.0820,10.2650,NULL,NULL,0,100,33,NULL,NULL,NULL,NULL,1),
 (10,110,120,30,55.0300,10.6250,NULL,NULL,0,100,33,NULL,NULL,NULL,NULL,1);
INSERT INTO PoiLayer VALUES (1,1),(2,1),(3,1),(4,1),(5,1),(6,2),(7,2),(8,2),(9,3),(10,3);
INSERT INTO PoiImage VALUES (1,41),(1,42),(4,43),(6,44),(6,45);
INSERT INTO PoiPoi VALUES (1,2),(1,6),(4,9),(6,8);
INSERT INTO Facility VALUES (1,51),(2,52),(3,53),(4,54);
INSERT INTO PoiFacility VALUES (1,1),(1,2),(1,4),(4,2),(4,3),(6,1);
INSERT INTO PoiRoute VALUES (1,1),(2,1),(8,2),(4,3),(9,3),(5,4);

INSERT INTO Quiz VALUES (1,201,1),(2,202,6);
INSERT INTO Question VALUES (1,1,211),(2,1,212),(3,1,213),(4,2,214),(5,2,215);
INSERT INTO AnswerOption VALUES (1,1,221,1),(2,1,222,0),(3,1,223,0),(4,2,224,1),(5,2,225,0),(6,2,226,0),
 (7,3,227,1),(8,3,228,0),(9,3,229,0),(10,4,230,1),(11,4,231,0),(12,5,232,1),(13,5,233,0);

INSERT INTO InfoCategory VALUES (1,301,2),(2,302,1),(3,303,3);
INSERT INTO InfoElement VALUES (1,311,321,1,1),(2,312,322,1,2),(3,313,323,2,2),(4,314,324,2,1),(5,315,325,3,1);
INSERT INTO InfoElementImage VALUES (1,61),(2,62),(4,63);
-- inserted out of order: the app sorts by SortIndex
INSERT INTO IntroElement VALUES (403,413,3,73,77),(401,411,1,71,75),(404,414,4,74,78),(402,412,2,72,76);

INSERT INTO StrokeColor VALUES (1,'#2E7D32'),(2,'#1565C0');
INSERT INTO RouteCategory VALUES (1,6,11,12,13,1,14,1),(2,7,15,16,17,0,18,2);
INSERT INTO Route VALUES (1,501,511,1,81,4200,75),(2,502,512,2,82,16500,70),(3,503,513,1,83,6100,100),(4,504,514,2,84,12800,55);
INSERT INTO RouteStartPoints VALUES (1,1,55.0590,10.6130),(2,1,55.0560,10.6400),(3,2,55.0520,10.6050),(4,3,55.0955,10.2440),(5,4,55.1000,10.2550);
INSERT INTO RouteElement (RouteId, Latitude, Longitude) VALUES
 (1,55.0590,10.6130),(1,55.0570,10.6200),(1,55.0555,10.6290),(1,55.0560,10.6400),
 (2,55.0520,10.6050),(2,55.0450,10.6150),(2,55.0380,10.6400),(2,55.0416,10.6540),(2,55.0520,10.6050),
 (3,55.0955,10.2440),(3,55.0920,10.2500),(3,55.0880,10.2560),(3,55.0820,10.2650),
 (4,55.1000,10.2550),(4,55.1100,10.2650),(4,55.1180,10.2700),(4,55.1050,10.2800),(4,55.1000,10.2550);

INSERT INTO TreasureStory VALUES (1,601,91,93),(2,602,92,94);
INSERT INTO Treasure VALUES (1,611,55.0575,10.6250,1),(2,612,55.0905,10.2480,1),(3,613,55.0850,10.2600,1),
 (4,614,55.0600,10.6120,2),(5,615,55.0585,10.6175,2);
INSERT INTO TreasureStoryPart VALUES (1,1,621),(2,1,622),(3,1,623),(4,2,624),(5,2,625);

INSERT INTO Medal VALUES (1,1,95,96,97,98,30,60,100,711,721,701),(2,2,95,96,97,98,30,60,100,712,722,702),
 (3,3,95,96,97,98,50,100,100,713,723,703);
INSERT INTO LayerRole VALUES (1,4,19,2),(2,5,20,1);
INSERT INTO LayerRoleLayer VALUES (1,1),(1,2),(2,1),(2,3);
INSERT INTO LayerRoleRouteCategory VALUES (1,2),(2,1);

INSERT INTO Map VALUES
 (1,'Svendborg','{SERVER}/maps/1.mbtiles','{SERVER}/maps/1.zip',NULL,'2024-05-01','1',0,55.10,10.70,55.02,10.54),
 (2,'Faaborg','{SERVER}/maps/2.mbtiles','{SERVER}/maps/2.zip',NULL,'2024-05-01','1',0,55.13,10.30,55.07,10.20);
