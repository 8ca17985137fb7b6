-- 初期データベース aozora (user_version 3, 行なし)。DatabaseHelper が aozora.zip から展開する。
-- 列は各クラスの KEYS/TYPES から。作り直し (このフォルダで):
-- python3 -c "import sqlite3,zipfile,os;d=sqlite3.connect('aozora');d.executescript(open('aozora.sql').read());d.close();zipfile.ZipFile('aozora.zip','w',zipfile.ZIP_DEFLATED).write('aozora');os.remove('aozora')"
-- DocumentInfo
CREATE TABLE docs (no INTEGER PRIMARY KEY,title TEXT,titleR TEXT,titleS TEXT,subtitle TEXT,subtitleR TEXT,kanatype TEXT,right INTEGER,openday INTEGER,originalday INTEGER,url TEXT);
-- AuthorInfo
CREATE TABLE person (authorno INTEGER PRIMARY KEY,author TEXT,authorR TEXT,authorS TEXT);
-- DatabaseHelper.updateRelation
CREATE TABLE doc_r (no INTEGER,authorno INTEGER,rollflag TEXT);
-- DocumentExInfo
CREATE TABLE docex (docno INTEGER PRIMARY KEY,filename TEXT,downloaddate INTEGER,pages INTEGER,counts INTEGER,rows INTEGER,cols INTEGER,currentpage INTEGER,lastviewdate INTEGER);
-- UserExtensionInfo
CREATE TABLE user (docno INTEGER,start INTEGER,length INTEGER,type INTEGER,text TEXT,page INTEGER);
CREATE TABLE textuser (docno INTEGER,start INTEGER,length INTEGER,type INTEGER,text TEXT,page INTEGER);
-- CustomSearch
CREATE TABLE usersearch (no INTEGER PRIMARY KEY,customname TEXT);
CREATE TABLE tusersearch (no INTEGER PRIMARY KEY,customname TEXT);
-- TextFile
CREATE TABLE textfilelist (docno INTEGER PRIMARY KEY,title TEXT,titleS TEXT,author TEXT,authorS TEXT,kanatype TEXT,right INTEGER,filename TEXT,inputdate INTEGER,pages INTEGER,counts INTEGER,rows INTEGER,cols INTEGER,currentpage INTEGER,lastviewdate INTEGER,charcode TEXT,texttype INTEGER);
-- TtsDicItem (id, 読み, 漢字)
CREATE TABLE ttsdic (id INTEGER PRIMARY KEY,yomi TEXT,kanji TEXT);
PRAGMA user_version = 3;
