-- Exam sample title 701 (title701.properties). Record bodies (ct.html, masked) and the full-text
-- rows are added by ExamTitles from records/<name>.html; the question pages get guess.js. The
-- intro page of exam 1 is the ct row of type 2 whose examid is ts.id.
CREATE TABLE pt (name TEXT PRIMARY KEY, value TEXT);
INSERT INTO pt VALUES ('rid', '5701');
INSERT INTO pt VALUES ('len', '16');
INSERT INTO pt VALUES ('css', 'h2.h{background-color:#62798f;color:#FFFFFF}');

CREATE TABLE ct (name TEXT PRIMARY KEY, title TEXT, type INTEGER, examid INTEGER, html BLOB);
INSERT INTO ct (name, title, type, examid) VALUES ('70101', 'Sample Pharmacology Quiz', 2, 1);
INSERT INTO ct (name, title, type) VALUES ('70111', 'Question 1', 1);
INSERT INTO ct (name, title, type) VALUES ('70112', 'Question 2', 1);
INSERT INTO ct (name, title, type) VALUES ('70113', 'Question 3', 1);

CREATE TABLE dt (name TEXT PRIMARY KEY, data BLOB);

-- the index: one tab listing the exam; an entry of type 2 opens the exam
CREATE TABLE tabs (tab INTEGER PRIMARY KEY, name TEXT, code INTEGER DEFAULT 0, alpha INTEGER DEFAULT 0, img TEXT);
INSERT INTO tabs VALUES (0, 'Quizzes', 0, 0, NULL);
CREATE TABLE catind (id INTEGER PRIMARY KEY, tab INTEGER, parent INTEGER DEFAULT 0, sort INTEGER,
  name TEXT, code INTEGER DEFAULT 0, page INTEGER DEFAULT 0, anchor TEXT, img TEXT,
  type INTEGER DEFAULT 1, alpha INTEGER DEFAULT 0);
INSERT INTO catind (id, tab, parent, sort, name, code, type) VALUES (1, 0, 0, 1, 'Sample Pharmacology Quiz', 70101, 2);

-- full-text search over the records (docid = record id); rows added by DifTitles/ExamTitles
CREATE VIRTUAL TABLE docs USING fts4(body, title, wordcount);

-- ts: one row per exam; about_code is its intro record (a ct row of type 2 whose exam id is ts.id).
CREATE TABLE ts (id INTEGER, title TEXT, description TEXT, about_code INTEGER, version INTEGER);
INSERT INTO ts VALUES (1, 'Sample Pharmacology Quiz', 'Three questions on common drugs.', 70101, 1);
-- tq: the questions of an exam (ct records) in their order.
CREATE TABLE tq (test_id INTEGER, code INTEGER, q_order INTEGER);
INSERT INTO tq VALUES (1, 70111, 1);
INSERT INTO tq VALUES (1, 70112, 2);
INSERT INTO tq VALUES (1, 70113, 3);
-- tp: exam properties; randomize=true draws the questions in random order.
CREATE TABLE tp (test_id INTEGER, name TEXT, value TEXT);
INSERT INTO tp VALUES (1, 'randomize', 'false');
