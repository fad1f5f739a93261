-- Sample exam of title 701 (read by category/ContentCategory.loadExam and exams/*).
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
