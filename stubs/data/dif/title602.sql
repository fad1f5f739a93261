-- Drug-interaction sample title 602 (title602.properties). Record bodies (ct.html, masked) and the
-- full-text rows are added by DifTitles from records/<name>.html. The monographs are ct records;
-- interactionskey names the significance key record, about the about page (DIFActivity.getAboutCode).
CREATE TABLE pt (name TEXT PRIMARY KEY, value TEXT);
INSERT INTO pt VALUES ('rid', '5602');
INSERT INTO pt VALUES ('len', '16');
INSERT INTO pt VALUES ('css', 'h2.h{background-color:#62798f;color:#FFFFFF}');
INSERT INTO pt VALUES ('interactionskey', '60221');
INSERT INTO pt VALUES ('about', '60222');

CREATE TABLE ct (name TEXT PRIMARY KEY, title TEXT, type INTEGER, examid INTEGER, html BLOB);
INSERT INTO ct (name, title, type) VALUES ('60221', 'Significance levels', 1);
INSERT INTO ct (name, title, type) VALUES ('60222', 'About the interaction finder', 1);
INSERT INTO ct (name, title, type) VALUES ('60231', 'Simvastatin + Clarithromycin', 1);
INSERT INTO ct (name, title, type) VALUES ('60232', 'Warfarin + Aspirin', 1);
INSERT INTO ct (name, title, type) VALUES ('60233', 'Warfarin + Ibuprofen', 1);
INSERT INTO ct (name, title, type) VALUES ('60234', 'Sertraline + Tramadol', 1);
INSERT INTO ct (name, title, type) VALUES ('60235', 'Aspirin + Ibuprofen', 1);
INSERT INTO ct (name, title, type) VALUES ('60236', 'Warfarin + Acetaminophen', 1);
INSERT INTO ct (name, title, type) VALUES ('60237', 'Hydrocodone + Tramadol', 1);

CREATE TABLE dt (name TEXT PRIMARY KEY, data BLOB);

-- full-text search over the records (docid = record id); rows added by DifTitles/ExamTitles
CREATE VIRTUAL TABLE docs USING fts4(body, title, wordcount);

-- drugs: one row per brand name and ingredient; drugid is the ingredient, shared across brands.
CREATE TABLE drugs (drugid INTEGER, name TEXT, generic_name TEXT, generic_name_dupe TEXT, class_name TEXT);
INSERT INTO drugs VALUES (1, 'Coumadin', 'warfarin', 'warfarin', 'Anticoagulants');
INSERT INTO drugs VALUES (2, 'Aspirin', 'aspirin', 'aspirin', 'Salicylates');
INSERT INTO drugs VALUES (3, 'Advil', 'ibuprofen', 'ibuprofen', 'NSAIDs');
INSERT INTO drugs VALUES (3, 'Motrin', 'ibuprofen', 'ibuprofen', 'NSAIDs');
INSERT INTO drugs VALUES (4, 'Zocor', 'simvastatin', 'simvastatin', 'Statins');
INSERT INTO drugs VALUES (5, 'Biaxin', 'clarithromycin', 'clarithromycin', 'Macrolides');
INSERT INTO drugs VALUES (6, 'Tylenol', 'acetaminophen', 'acetaminophen', 'Analgesics');
INSERT INTO drugs VALUES (7, 'Zoloft', 'sertraline', 'sertraline', 'SSRIs');
INSERT INTO drugs VALUES (8, 'Ultram', 'tramadol', 'tramadol', 'Opioids');
INSERT INTO drugs VALUES (9, 'Lopressor', 'metoprolol', 'metoprolol', 'Beta blockers');
INSERT INTO drugs VALUES (3, 'Vicoprofen', 'ibuprofen', 'ibuprofen', 'NSAIDs');
INSERT INTO drugs VALUES (10, 'Vicoprofen', 'hydrocodone', 'hydrocodone', 'Opioids');
INSERT INTO drugs VALUES (6, 'Excedrin', 'acetaminophen', 'acetaminophen', 'Analgesics');
INSERT INTO drugs VALUES (2, 'Excedrin', 'aspirin', 'aspirin', 'Salicylates');
INSERT INTO drugs VALUES (11, 'Excedrin', 'caffeine', '', '');

-- interactions between ingredients; code is the record of the monograph.
CREATE TABLE interactions (druga INTEGER, drugb INTEGER, code INTEGER, severity TEXT);
INSERT INTO interactions VALUES (4, 5, 60231, 'X');
INSERT INTO interactions VALUES (1, 2, 60232, '1');
INSERT INTO interactions VALUES (1, 3, 60233, '1');
INSERT INTO interactions VALUES (7, 8, 60234, '2');
INSERT INTO interactions VALUES (2, 3, 60235, '2');
INSERT INTO interactions VALUES (10, 8, 60237, '2');
INSERT INTO interactions VALUES (1, 6, 60236, '3');

CREATE TABLE severity (code TEXT, text TEXT);
INSERT INTO severity VALUES ('X', 'Contraindicated');
INSERT INTO severity VALUES ('1', 'Major');
INSERT INTO severity VALUES ('2', 'Moderate');
INSERT INTO severity VALUES ('3', 'Minor');
INSERT INTO severity VALUES ('N', 'No interactions found');

-- effects: an effect of each ingredient; the effects two or more selected ingredients share are additive.
CREATE TABLE effects (effectid INTEGER, drugid INTEGER, single_effect TEXT, effect TEXT);
INSERT INTO effects VALUES (1, 1, 'Raises the risk of bleeding.', 'Together these drugs raise the risk of bleeding.');
INSERT INTO effects VALUES (1, 2, 'Raises the risk of bleeding.', 'Together these drugs raise the risk of bleeding.');
INSERT INTO effects VALUES (1, 3, 'Raises the risk of bleeding.', 'Together these drugs raise the risk of bleeding.');
INSERT INTO effects VALUES (1, 7, 'Raises the risk of bleeding.', 'Together these drugs raise the risk of bleeding.');
INSERT INTO effects VALUES (2, 8, 'Causes drowsiness.', 'Together these drugs add to drowsiness.');
INSERT INTO effects VALUES (2, 10, 'Causes drowsiness.', 'Together these drugs add to drowsiness.');
INSERT INTO effects VALUES (3, 5, 'May prolong the QT interval.', 'Together these drugs may prolong the QT interval.');
