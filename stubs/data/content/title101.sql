-- SQL-style sample title 101. Record bodies (ct.html, masked) and the full-text table rows are
-- added by ContentTitles from records/<name>.html; images and the video go into dt.
CREATE TABLE pt (name TEXT PRIMARY KEY, value TEXT);
INSERT INTO pt VALUES ('rid', '5001');
INSERT INTO pt VALUES ('len', '16');
INSERT INTO pt VALUES ('css', 'h2.h{background-color:#62798f;color:#FFFFFF} h2.h2{background-color:#eff1f4;color:#314d74}');
INSERT INTO pt VALUES ('default', '1004');
INSERT INTO pt VALUES ('fts', 'true');
INSERT INTO pt VALUES ('icon', 'icon.png');

CREATE TABLE ct (name TEXT PRIMARY KEY, title TEXT, type INTEGER, examid INTEGER, html BLOB);
INSERT INTO ct (name, title, type) VALUES ('1001', 'Hypertension', 1);
INSERT INTO ct (name, title, type) VALUES ('1002', 'Beta Blockers', 1);
INSERT INTO ct (name, title, type) VALUES ('1003', 'Atrial Fibrillation', 1);
INSERT INTO ct (name, title, type) VALUES ('1004', 'About this Title', 1);

CREATE TABLE dt (name TEXT PRIMARY KEY, data BLOB);

CREATE TABLE tabs (tab INTEGER PRIMARY KEY, name TEXT, code INTEGER DEFAULT 0, alpha INTEGER DEFAULT 0, img TEXT);
INSERT INTO tabs VALUES (0, 'Topics', 0, 1, NULL);
INSERT INTO tabs VALUES (1, 'Drug Classes', 0, 0, NULL);
INSERT INTO tabs VALUES (2, 'About this Title', 1004, 0, NULL);
INSERT INTO tabs VALUES (3, 'Drug Index', 0, 1, NULL);

CREATE TABLE catind (id INTEGER PRIMARY KEY, tab INTEGER, parent INTEGER DEFAULT 0, sort INTEGER,
  name TEXT, code INTEGER DEFAULT 0, page INTEGER DEFAULT 0, anchor TEXT, img TEXT,
  type INTEGER DEFAULT 1, alpha INTEGER DEFAULT 0);
-- tab 0: alphabetical topics
INSERT INTO catind (id, tab, parent, sort, name, code, page) VALUES (1, 0, 0, 1, 'Atrial Fibrillation', 1003, 0);
INSERT INTO catind (id, tab, parent, sort, name, code, page) VALUES (2, 0, 0, 2, 'Beta Blockers', 1002, 0);
INSERT INTO catind (id, tab, parent, sort, name, code, page) VALUES (3, 0, 0, 3, 'Hypertension', 1001, 0);
INSERT INTO catind (id, tab, parent, sort, name, code, page) VALUES (4, 0, 0, 4, 'Hypertension: Treatment', 1001, 2);
-- tab 1: a sub-index with its own entries
INSERT INTO catind (id, tab, parent, sort, name, code, alpha) VALUES (10, 1, 0, 1, 'Antihypertensives', 0, 1);
INSERT INTO catind (id, tab, parent, sort, name, code, page) VALUES (11, 1, 10, 1, 'Beta Blockers', 1002, 0);
INSERT INTO catind (id, tab, parent, sort, name, code, page, anchor) VALUES (12, 1, 10, 2, 'Beta Blockers: Dosing', 1002, 1, 'dosing');
INSERT INTO catind (id, tab, parent, sort, name, code, page) VALUES (13, 1, 0, 2, 'Rhythm Control', 1003, 1);
-- tab 3: a long alphabetical list (60 rows: the jump-to box shows), Agent 01 .. Agent 60
INSERT INTO catind (tab, parent, sort, name, code, page)
  WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 60)
  SELECT 3, 0, i, printf('Agent %02d', i), 1001 + (i % 3), 0 FROM n;

-- full-text search over the records (docid = record id); rows added by ContentTitles
CREATE VIRTUAL TABLE docs USING fts4(body, title, wordcount);
