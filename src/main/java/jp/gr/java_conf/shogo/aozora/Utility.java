/*
 * Static helpers for an Android reader of Japanese text. They cover ZIP extraction and creation
 * with ProgressDialog updates, and a backup and restore that moves the app's database, shared
 * preferences and external files through one archive. They also cover Shift_JIS file reading and
 * writing, Java serialization, and character tests and rewrites for kana, kanji, numerals and
 * dates. backup writes the database entry, then the serialized preferences entry, then the
 * external files tree via zipFile, and restore and isValidBackup look for those same two entry
 * names. The text routines share the index-aligned SEION and DAKUON tables and chain many literal
 * replaceAll passes, so the order of the passes decides the output.
 */
package jp.gr.java_conf.shogo.aozora;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Utility {

    /**
     * Aligned with DAKUON position by position: the character at index k here is the unvoiced form
     * of DAKUON's character at index k, so jiten converts between them by index; both strings must
     * keep the same length and order.
     */
    public static final String SEION = "かきくけこさしすせそたちつてとはひふへほカキクケコサシスセソタチツテトハヒフヘホウ";
    /**
     * Voiced counterpart table for SEION; any edit here needs the matching edit at the same index
     * in SEION.
     */
    public static final String DAKUON = "がぎぐげござじずぜぞだぢづでどばびぶべぼガギグゲゴザジズゼゾダヂヅデドバビブベボヴ";
    /**
     * Entry name of the database stream inside the backup archive; backup writes it, restore
     * routes it to DatabaseHelper.restore, and isValidBackup requires it.
     */
    private static final String DBFILE = Environment.DIRECTORY_DOWNLOADS + "/aozora";
    /**
     * Entry name of the serialized preferences map inside the backup archive; isValidBackup also
     * requires it.
     */
    private static final String SETTINGFILE = Environment.DIRECTORY_DOWNLOADS + "/settings";
    /**
     * Characters a repeated span in jiten may not start with; while the span's first character is
     * in this set, the span grows one character to the left.
     */
    private static String SMALL = "ぁぃぅぇぉゃゅょっゎんァィゥェォャュョッヮンー\uff5e\u301c";
    /**
     * Class names readSettingData will resolve while deserializing the settings entry; any other
     * class in the stream makes deserialization fail. Number is listed because deserializing an
     * Integer, Long or Float also resolves its superclass descriptor.
     */
    private static final List<String> SETTING_CLASSES = Arrays.asList(
            "java.util.HashMap", "java.util.HashSet", "java.lang.String",
            "java.lang.Number", "java.lang.Integer", "java.lang.Long",
            "java.lang.Boolean", "java.lang.Float");


    /**
     * Extracts without progress reporting; the six-argument form decides the return value and the
     * failure rules.
     */
    public static File unZip(File zip, File outDir, String extention, boolean delete){
        return unZip(zip, outDir, extention, delete, null, 0);
    }

    /**
     * zipファイルを解凍
     *
     * @param zip
     * @param outDir
     */
    public static File unZip(File zip, File outDir, String extention, boolean delete, ProgressDialog pdialog, int progressMax) {
        // Extracts every file entry of zip under outDir and returns the last extracted file whose
        // lowercased name ends with extention, or null if none matched. extention is compared as
        // given, so it must already be lowercase to match. Any exception, or an entry that
        // resolves outside outDir, returns null, and files already written stay on disk. When
        // delete is true the archive is removed in the finally block whatever the outcome.
        ZipFile zipFile = null;
        File mainEntry = null;
        try {

            zipFile = new ZipFile(zip);
            final Enumeration entries = zipFile.entries();
            int start = 0;
            if(pdialog != null){
                // The bar moves from wherever the dialog already stands up to progressMax, so this
                // call can be one stage of a longer progress sequence.
                start = pdialog.getProgress();
            }
            int range = progressMax - start;
            int size = zipFile.size();
            int progress = 1;
            while (entries.hasMoreElements()) {
                final ZipEntry entry = (ZipEntry) entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                final File out = new File(outDir, entry.getName());
                // Canonical paths resolve ".." segments and links, so an entry name that climbs
                // out of outDir fails this prefix test and ends the extraction.
                if(!out.getCanonicalPath().startsWith(outDir.getCanonicalPath())){
                    return null;
                }
                // Later matches overwrite earlier ones, so with several matching entries the one
                // listed last in the archive is returned.
                if (out.getName().toLowerCase(Locale.JAPANESE).endsWith(extention)){
                    mainEntry = out;
                }
                if (!out.getParentFile().exists()) {
                    // Entries can name a file whose folder has no entry of its own or comes later,
                    // so parent folders are created here rather than from the skipped directory
                    // entries.
                    out.getParentFile().mkdirs();
                }
                FileOutputStream fos = new FileOutputStream(out);
                InputStream is = zipFile.getInputStream(entry);
                try{
                    // copy flushes but does not close, so both streams are closed here in finally
                    // even when copying fails.
                    copy(is, fos);
                }catch(Exception e){
                    throw e;
                }finally{
                    if(is != null) is.close();
                    fos.close();
                }
                if(pdialog != null){
                    // Integer arithmetic: with start 10, progressMax 100 and 9 entries, the first
                    // file sets 10 + 90*1/9 = 20 and the ninth reaches 100. Directory entries
                    // count in size but not in progress, so the bar can stop short until the final
                    // setProgress after the loop.
                    pdialog.setProgress(start + range * progress / size);
                    progress++;
                }
            }
            if(pdialog != null) {
                pdialog.setProgress(progressMax);
            }
        } catch (Exception e) {
            Log.d("UnZip", Utility.toStack(e));
            return null;
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (Exception e) {
                }
            }
            // Runs after success and failure alike, so the archive is gone even when null is
            // returned.
            if (delete) {
                zip.delete();
            }
        }
        return mainEntry;
    }

    /**
     * Streaming variant: reads entries in order from in and writes each file under outDir,
     * stopping silently at the first entry that resolves outside outDir. Errors are only logged,
     * and in is closed through the ZipInputStream in every case.
     */
    public static void unZip(InputStream in, File outDir) {
        ZipInputStream zipfile = new ZipInputStream(new BufferedInputStream(in));
        try{
            for (ZipEntry entry; (entry = zipfile.getNextEntry()) != null;) {
                if (entry.isDirectory()) continue;
                File out = new File(outDir, entry.getName());
                if(!out.getCanonicalPath().startsWith(outDir.getCanonicalPath())){
                    return;
                }
                if (!out.getParentFile().exists()) out.getParentFile().mkdirs();
                FileOutputStream fos = new FileOutputStream(out);
                try {
                    // The ZipInputStream reports end of stream at the end of the current entry, so
                    // copy writes only this entry's bytes and the stream stays open for
                    // getNextEntry.
                    copy(zipfile, fos);
                } finally {
                    fos.close();
                }
            }
        }catch(Exception e){
            Log.d("UnZip", Utility.toStack(e));
        }finally{
            try{
                zipfile.close();
            }catch(Exception e){}
        }
    }

    /**
     * Replaces the app's external files, database and shared preferences with the contents of an
     * archive made by backup. Everything directly under the external files directory except its
     * Downloads folder is deleted first, so a failure part way leaves the old data gone. Returns
     * true only when every entry was handled, and failures are logged and give false. The dialog
     * is set to 10 before the archive is opened, so pdialog must be non-null.
     */
    public static boolean restore(Context ctx, File zip, ProgressDialog pdialog, DatabaseHelper mDbh) {
        ZipFile zipFile = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        try {
            File dir = ctx.getExternalFilesDir(null);
            // listFiles can return null when the storage cannot be read; the resulting exception
            // is caught below and restore returns false.
            for (File tempFile : dir.listFiles()) {
                // The Downloads folder is compared by path and kept, so files stored there survive
                // the restore.
                if (!tempFile.getAbsoluteFile().equals(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS))) {
                    deleteFolder(tempFile);
                }
            }
            pdialog.setProgress(10);
            zipFile = new ZipFile(zip);
            int start = 0;
            if (pdialog != null) {
                start = pdialog.getProgress();
            }
            // Entries fill the bar from 10 to 100 with the same integer scheme as unZip: with 18
            // entries the first file sets 10 + 90*1/18 = 15.
            int range = 100 - start;
            int size = zipFile.size();
            final Enumeration entries = zipFile.entries();
            int done = 1;
            while (entries.hasMoreElements()) {
                final ZipEntry entry = (ZipEntry) entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                if(entry.getName().equals(DBFILE)){
                    // The database stream goes to DatabaseHelper.restore; a false result aborts
                    // the whole restore through the catch block.
                    if(mDbh.restore(zipFile.getInputStream(entry)) == false){
                        throw new Exception("DB copy Error");
                    }
                }else if(entry.getName().equals(SETTINGFILE)){
                    // Deserialized with the class allowlist, so a stream holding any other type
                    // yields null, fails the HashMap test and aborts the restore.
                    Serializable data = readSettingData(zipFile.getInputStream(entry));
                    if(data instanceof HashMap) {
                        HashMap<String, Object> map = (HashMap<String, Object>) data;
                        SharedPreferences.Editor editor = prefs.edit();
                        // clear removes every existing preference, so keys absent from the backup
                        // do not survive; values of a type with no branch below, such as sets, are
                        // dropped.
                        editor.clear();
                        Iterator<Map.Entry<String, Object> > it = map.entrySet().iterator();
                        while(it.hasNext())
                        {
                            Map.Entry<String,Object> pair = (Map.Entry<String,Object>)it.next();
                            if(pair.getValue() instanceof String){
                                editor.putString(pair.getKey(), (String) pair.getValue());
                            }else if(pair.getValue() instanceof Integer){
                                editor.putInt(pair.getKey(), (Integer) pair.getValue());
                            }else if(pair.getValue() instanceof Long){
                                editor.putLong(pair.getKey(), (Long) pair.getValue());
                            }else if(pair.getValue() instanceof Boolean){
                                editor.putBoolean(pair.getKey(), (Boolean) pair.getValue());
                            }else if(pair.getValue() instanceof Float){
                                editor.putFloat(pair.getKey(), (Float) pair.getValue());
                            }
                        }
                        // commit writes synchronously, so the new preferences are stored before
                        // restore returns.
                        editor.commit();
                    }else{
                        throw new Exception("Setting copy Error");
                    }
                }else{
                    final File out = new File(ctx.getExternalFilesDir(null), entry.getName());
                    // Same canonical-path containment test as unZip; a failing entry ends the
                    // restore with false after earlier entries were already written.
                    if(!out.getCanonicalPath().startsWith(ctx.getExternalFilesDir(null).getCanonicalPath())){
                        return false;
                    }
                    if (!out.getParentFile().exists()) {
                        out.getParentFile().mkdirs();
                    }
                    FileOutputStream fos = new FileOutputStream(out);
                    InputStream is = zipFile.getInputStream(entry);
                    try {
                        Utility.copy(is, fos);
                    }finally{
                        if(is != null) is.close();
                        fos.close();
                    }
                }
                if (pdialog != null) {
                    pdialog.setProgress(start + range * done / size);
                    done++;
                }
            }
            if(pdialog != null){
                pdialog.setProgress(100);
            }
            return true;
        } catch (Exception e) {
            Log.d("restore", Utility.toStack(e));
            return false;
        } finally {
            if (zipFile != null) {

                try {
                    zipFile.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Writes a backup archive to out: the database entry, then the preferences map, then every
     * file under the external files directory at the archive root, skipping any directory named
     * cache at any depth. Returns true only if all three stages succeed. Closing the
     * ZipOutputStream in finally also closes out. pdialog must be non-null, since its progress is
     * set to 5 and 10 directly.
     */
    public static boolean backup(Context ctx, OutputStream out, ProgressDialog pdialog, DatabaseHelper dbh){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        ZipOutputStream zip = null;
        try{
            zip = new ZipOutputStream(out);
            zip.putNextEntry(new ZipEntry(DBFILE));
            // DatabaseHelper.backup writes into the entry opened just above; closeEntry follows
            // only on success, because a false result throws.
            if(dbh.backup(zip) == false){
                throw new Exception("DB copy Error");
            }
            zip.closeEntry();
            pdialog.setProgress(5);
            zip.putNextEntry(new ZipEntry(SETTINGFILE));
            // prefs.getAll is copied into a HashMap because restore accepts only a HashMap when
            // reading the settings back.
            if(writeData(new HashMap<String, Object>(prefs.getAll()), zip) == false) {
                throw new Exception("Setting copy Error");
            }
            zip.closeEntry();
            pdialog.setProgress(10);
            // A null pathList puts the directory's children at the archive root, so their entry
            // names match the paths restore writes them to under the external files directory.
            // "cache" excludes directories by name only, so a plain file named cache is still
            // zipped.
            if (zipFile(zip, ctx.getExternalFilesDir(null), null, pdialog, 100, "cache") == false) {
                return false;
            }
            return true;
        }catch(Exception e){
            Log.d("backup", Utility.toStack(e));
        }finally{
            if(zip != null){
                try{
                    zip.close();
                }catch(Exception e){}
            }
        }
        return false;
    }

    /**
     * Accepts a file only if it opens as a ZIP and holds both the database and the settings
     * entries; any exception, such as a non-ZIP file, gives false.
     */
    public static boolean isValidBackup(File f) {
        ZipFile zipFile = null;
        try{
            zipFile = new ZipFile(f);
            if(zipFile.getEntry(DBFILE) != null && zipFile.getEntry(SETTINGFILE) != null){
                return true;
            }
        } catch (Exception e) {
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (Exception e) {
                }
            }
        }
        return false;
    }

    /**
     * Progress-free form of the five-argument zip.
     */
    public static boolean zip(File src, File dest, boolean root){
        return zip(src, dest, root, null, 0);
    }

    /**
     * Zips src into a new file dest. When root is false every entry name begins with src's own
     * name, so a folder docs yields docs/a.txt; when root is true the children of src sit at the
     * archive root as a.txt. Returns false when src or dest is null, src is missing, or any file
     * fails, and dest may then be left partly written.
     */
    public static boolean zip(File src, File dest, boolean root, ProgressDialog pdialog, int progressMax) {
        ZipOutputStream zip = null;
        if(src == null || dest == null || src.exists() == false){
            return false;
        }
        ArrayList<String> pathList = null;
        if(!root) {
            pathList = new ArrayList<String>();
        }
        try {
            zip = new ZipOutputStream(new FileOutputStream(dest));
            if (zipFile(zip, src, pathList, pdialog, progressMax, null) == true) {
                if (pdialog != null) {
                    pdialog.setProgress(progressMax);
                }
                return true;
            }
        } catch (Exception e) {
        } finally {
            try {
                if (zip != null) {
                    zip.close();
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * Recursively writes target into zip, depth first. pathList holds the folder names above
     * target, later joined with "/" to name the entry; a null pathList only matters for the
     * top-level call and puts that directory's children at the root. A directory whose name equals
     * exclude is skipped with all its contents at every depth. The first failed child, or any
     * exception, gives false.
     */
    private static boolean zipFile(
            ZipOutputStream zip,
            File target,
            ArrayList<String> pathList,
            ProgressDialog pdialog,
            int progressMax,
            String exclude) {
        try {
            if (target.isDirectory() && !target.getName().equals(exclude)) {
                File[] inLowerFiles = target.listFiles();
                int start = 0;
                if(pdialog != null){
                    start = pdialog.getProgress();
                }
                int range = progressMax - start;
                // listFiles returns null on an I/O error; such a folder, like an empty one, writes
                // nothing and still counts as done for the progress bar.
                if (inLowerFiles != null && inLowerFiles.length != 0) {
                    ArrayList<String> inLowerRoute = new ArrayList<String>();
                    if (pathList != null) {
                        inLowerRoute.addAll(pathList);
                        inLowerRoute.add(target.getName());
                    }
                    int done = 1;
                    for (File temp : inLowerFiles) {
                        // Each child gets its own end mark: from start 10 toward 100 with 3
                        // children the marks are 40, 70 and 100, and a subfolder splits its slice
                        // the same way among its own children.
                        if (zipFile(zip, temp, inLowerRoute, pdialog, start + (range * done / inLowerFiles.length), exclude) == false) {
                            return false;
                        }
                        done++;
                    }
                }
            } else if (target.isFile()) {
                String filePath = getFullpath(pathList, target.getName());
                // Only files become entries, so folders appear only as prefixes of file names and
                // empty folders are absent from the archive.
                zip.putNextEntry(new ZipEntry(filePath));
                InputStream in = null;
                try {
                    in = new FileInputStream(target);
                    // copy does not close its output, so the ZipOutputStream stays open for
                    // closeEntry and for later entries.
                    copy(in, zip);
                } finally {
                    if(in != null) in.close();
                }
                zip.closeEntry();
            }
            if (pdialog != null) {
                pdialog.setProgress(progressMax);
            }
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Joins path elements with "/" as ZIP entry names use, whatever the platform separator: ["a",
     * "b"] with "c.txt" gives "a/b/c.txt".
     */
    private static String getFullpath(ArrayList<String> path, String name) {
        StringBuilder build = new StringBuilder();
        for (String temp : path) {
            build.append(temp);
            build.append("/");
        }
        build.append(name);
        return build.toString();
    }

    /**
     * Copies one file's bytes onto dest, creating or truncating it; returns false on any failure
     * and closes both streams either way.
     */
    public static boolean copy(File src, File dest) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dest);
            copy(in, out);
            return true;
        } catch (Exception e) {
        } finally {
            if(in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
            if(out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }
        return false;
    }

    /**
     * Copies in 4 KiB chunks until in reports end of stream. Neither stream is closed and the
     * buffered wrappers are discarded, so the flush is what pushes the last bytes into out;
     * callers keep ownership of both streams.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] tmp = new byte[1024*4];
        BufferedInputStream bis = new BufferedInputStream(in);
        BufferedOutputStream bos = new BufferedOutputStream(out);
        int len = 0;
        while (-1 != (len = bis.read(tmp))) {
            bos.write(tmp, 0, len);
        }
        bos.flush();
    }

    /**
     * Decodes file as Shift_JIS, skips seek characters, and returns up to length characters; a
     * negative length reads to the end. Any error, including a missing file, yields whatever was
     * read before it, possibly "".
     */
    public static String getStringFromFile(File file, int seek, int length) {
        BufferedReader reader = null;
        StringBuilder temp = new StringBuilder();
        try {
            reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(file), "Shift_Jis"));
            // skip counts decoded chars, so seek is an offset into the decoded text, not a byte
            // offset.
            reader.skip(seek);
            int tempInt;
            int i = 0;
            while (length < 0 || i < length) {
                tempInt = reader.read();
                if (tempInt < 0) {
                    break;
                }
                temp.append((char) tempInt);
                i++;
            }
        } catch (Exception e) {
        } finally {
            try {
                // reader is still null when opening failed; the exception that close then throws
                // is caught here.
                reader.close();
            } catch (Exception e) {
            }
        }
        return temp.toString();
    }

    /**
     * Writes text to file as Shift_JIS, replacing earlier content; errors are ignored and the
     * writer is closed when it was opened.
     */
    public static void writeFile(String text, File file) {
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(file), "Shift_Jis"));
            writer.write(text);
        } catch (Exception e) {
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Reads the whole file as Shift_JIS line by line and ends every line with "\n", the last one
     * included, so "\r\n" and "\r" endings come back as "\n". On any error the text read so far is
     * returned.
     */
    public static String readFile(File file) {
        BufferedReader reader = null;
        StringBuilder temp = new StringBuilder();
        try {
            reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(file), "Shift_Jis"));
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                temp.append(line);
                temp.append("\n");
            }
        } catch (Exception e) {
        } finally {
            try {
                reader.close();
            } catch (Exception e) {
            }
        }
        return temp.toString();
    }

    /**
     * @param name
     * @return '-'のみの文字列の場合true以外false
     */
    public static boolean isLine(String name) {
        if (name == null || "".equals(name)) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            if (name.charAt(i) != '-') {
                return false;
            }
        }
        return true;
    }

    /**
     * Renders the throwable's toString and then each stack frame, each on its own CRLF-terminated
     * line; causes and suppressed exceptions are not included. The catch blocks in this class log
     * this text.
     */
    public static String toStack(Throwable e) {
        StringBuilder temp = new StringBuilder();
        temp.append(e.toString());
        temp.append("\r\n");
        StackTraceElement[] stackArray = e.getStackTrace();
        for (int i = 0; i < stackArray.length; i++) {
            temp.append(stackArray[i].toString());
            temp.append("\r\n");
        }
        return temp.toString();
    }

    /**
     * Blank means U+3000, an ASCII space or a tab; newlines are not blank. The int parameter
     * accepts both chars and code points.
     */
    public static boolean isBlank(int c) {
        return c == '\u3000' || c == ' ' || c == '\t';
    }

    /**
     * Counts blanks anywhere in str, not only leading ones: " a\tb" gives 2. A null str throws.
     */
    public static int countBlank(String str) {
        int count = 0;
        for (int i = 0; i < str.length(); i++) {
            if (isBlank(str.charAt(i))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Removes the same three characters isBlank accepts, by literal replacement rather than
     * regular expressions.
     */
    public static String removeBlank(String str) {
        str = replaceAll(str, "\t", "");
        str = replaceAll(str, " ", "");
        return replaceAll(str, "\u3000", "");
    }

    /**
     * Serializes src into file, deleting any earlier file first and trying up to 10 times. Only a
     * FileNotFoundException on opening or a false from the stream form leads to another try. After
     * ten failures it returns false and the file is missing or partly written.
     */
    public static boolean writeData(Serializable src, File file) {
        for (int i = 0; i < 10; i++) {
            FileOutputStream out = null;
            try {
                if (file.exists()) {
                    file.delete();
                }
                out = new FileOutputStream(file);
                if (writeData(src, out) == true) {
                    return true;
                }
            } catch (FileNotFoundException e) {
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return false;
    }

    /**
     * Serializes src onto out without closing it, so out can be a ZIP entry that the caller still
     * has to close; flush moves the bytes through both wrappers. Any failure is logged and gives
     * false.
     */
    public static boolean writeData(Serializable src, OutputStream out) {
        try {
            BufferedOutputStream bos = new BufferedOutputStream(out);
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(src);
            oos.flush();
            return true;
        } catch (Exception e) {
            Log.d("Utility", "serialize Error:" + Utility.toStack(e));
        }
        return false;
    }

    /**
     * Returns null when file is missing or cannot be deserialized; the stream is closed in every
     * case.
     */
    public static Serializable readData(File file) {
        if(file.exists() == false){
            return null;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            return readData(in);
        } catch (Exception e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    /**
     * Deserializes one object with no class restriction and returns null on any failure; in is
     * left open. Settings read from a backup go through readSettingData instead.
     */
    public static Serializable readData(InputStream in){
        try {
            BufferedInputStream bis = new BufferedInputStream(in);
            ObjectInputStream ois = new ObjectInputStream(bis);
            return (Serializable) ois.readObject();
        } catch (Exception e) {
            Log.d("Utility", "readData Error:" + Utility.toStack(e));
        }
        return null;
    }

    /**
     * resolveClass runs for each class descriptor in the stream, so a name outside SETTING_CLASSES
     * stops deserialization before that class is loaded; the InvalidClassException is caught below
     * and gives null.
     */
    private static Serializable readSettingData(InputStream in) {
        try {
            ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(in)) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!SETTING_CLASSES.contains(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "unexpected class in settings");
                    }
                    return super.resolveClass(desc);
                }
            };
            return (Serializable) ois.readObject();
        } catch (Exception e) {
            Log.d("Utility", "readData Error:" + Utility.toStack(e));
        }
        return null;
    }

    /**
     * Inclusive decimal bounds, equal to 0x3040 through 0x309F.
     */
    public static boolean isHiragana(int ch) {
        if (12352 <= ch && 12447 >= ch) {
            return true;
        }
        return false;
    }

    /**
     * Accepts code points in four ranges plus a few single code points outside them; the range
     * from 0x20000 can match only when a full code point, not a char, is passed.
     */
    public static boolean isKanji(int ch) {
        if ((0x3400 <= ch && 0x4DBF >= ch)
                || (0x4E00 <= ch && 0x9FBF >= ch)
                || (0xF900 <= ch && 0xFAFF >= ch)
                || (0x20000 <= ch && 0x2FA1F >= ch)
                || ch == 0x4EDD || ch == 0x3005 || ch == 0x3006 || ch == 0x3007 || ch == 0x30F6 || ch == 0x303B || ch ==0x203B){
            return true;
        }
        return false;
    }

    /**
     * Inclusive range 0x21 to 0x5FF, so the space and the control characters below it are
     * excluded.
     */
    public static boolean isAscii(int ch) {
        if (0x21 <= ch && 0x5FF >= ch) {
            return true;
        }
        return false;
    }

    /**
     * Tests each char in turn; an empty string gives true and null throws.
     */
    public static boolean isHiragana(String str) {
        for (int i = 0; i < str.length(); i++) {
            if (isHiragana(str.charAt(i)) == false) {
                return false;
            }
        }
        return true;
    }

    /**
     * Literal replacement despite the parameter name: regex is searched with indexOf, never
     * compiled as a pattern. Searching resumes after each inserted replacement, so inserted text
     * is not rescanned: replaceAll("aaa", "a", "aa") gives "aaaaaa". A null or empty regex, a null
     * str, or a str shorter than regex returns str unchanged.
     */
    public static String replaceAll(String str, String regex, String replace){
        if(str == null || regex == null || regex.length() == 0 || str.length() < regex.length()){
            return str;
        }
        int index = str.indexOf(regex);
        if(index < 0){
            return str;
        }
        StringBuilder temp = new StringBuilder(str);
        temp.replace(index, index+regex.length(), replace);
        int next = index + replace.length();
        while(true){
            index = temp.indexOf(regex, next);
            if(index < 0){
                break;
            }
            temp.replace(index, index+regex.length(), replace);
            next = index+replace.length();
        }
        return temp.toString();
    }

    /**
     * Deletes dir recursively, children first because a folder can only be deleted once it is
     * empty, and returns how many files and folders were actually removed. Failed deletions are
     * simply not counted. Entries named "." or ".." are skipped and count 0.
     */
    public static int deleteFolder(File dir){
        int count = 0;
        if(dir.getName().equals(".") || dir.getName().equals("..")){
            return 0;
        }
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null && files.length != 0) {
                for (File temp : files) {
                    count += deleteFolder(temp);
                }
            }
            if (dir.delete()) {
                count++;
            }
        } else if (dir.isFile()) {
            if (dir.delete()) {
                count++;
            }
        }
        return count;
    }

    /**
     * startの直後からendの直前までを返す.
     * endが'］'のときは間にある'［'の数だけ先の'］'まで含める
     */
    public static String getToString(String str, int index, String start, int end) {
        // With a start string, index is where the search for start begins, a negative index takes
        // the last start instead, and the result begins right after start; a missing start gives
        // "". Without one, index is the first character returned. Example: ("k=v;", 0, "=", ';')
        // finds "=" at 1, begins at 2, finds ';' at 3 and returns "v".
        if (start != null && !start.equals("")) {
            if (index < 0) {
                index = str.lastIndexOf(start);
            } else {
                index = str.indexOf(start, index);
            }
            if (index < 0) {
                return "";
            }
            index += start.length();
        }
        int endPos = str.indexOf(end, index);
        // Counts each '［' between index and the first '］', then moves endPos that many '］'
        // further. For "a［b［c］d］e" with start "［" and index 0 the result is "b［c］d". If end is
        // missing, or there are fewer closing brackets than opening ones, the result is "".
        if (end == 0xff3d) {
            int nested = 0;
            // i jumps to each opening bracket it finds, so every bracket before endPos is counted
            // once.
            for (int i = index; i < endPos; i++) {
                int tmp = str.indexOf(0xff3b, i);
                if (tmp < 0 || tmp > endPos) {
                    break;
                }
                nested++;
                i = tmp;
            }
            for (int i = 0; i < nested; i++) {
                endPos = str.indexOf(end, endPos + 1);
                if (endPos < 0) {
                    break;
                }
            }
        }
        if (endPos < 0) {
            return "";
        }
        return str.substring(index, endPos);
    }

    /**
     * Builds an ARGB int from hue given as a fraction of a full turn and wrapped into 0..360: 1.25
     * becomes 450 and then 90. Saturation and value are clamped to 0..1, and alpha is a*255
     * truncated, so an a of 0.5 gives 127.
     */
    public static int getColor(float hue, float s, float v, float a) {
        float[] hsv = new float[3];
        hue *= 360;
        // Whole turns are added or removed until the hue is in range: -0.25 becomes -90 and then
        // 270.
        while (hue < 0 || hue > 360) {
            if (hue > 360) {
                hue -= 360;
            } else if (hue < 0) {
                hue += 360;
            }
        }
        if (s < 0) {
            s = 0;
        } else if (s > 1) {
            s = 1;
        }
        if (v < 0) {
            v = 0;
        } else if (v > 1) {
            v = 1;
        }
        hsv[0] = hue;
        hsv[1] = s;
        hsv[2] = v;
        int alpha = (int) (a * 255);
        return Color.HSVToColor(alpha, hsv);
    }

    /**
     * Turns the Arabic digits of a date into kanji numerals, the year digit by digit and the month
     * and day with a tens character: "2020/1/5" becomes 二〇二〇年一月五日, and 10, 12, 25 and 30 become 十,
     * 十二, 二十五 and 三十. Dots work like slashes. A number above 99 outside the year stays in Arabic
     * digits, and other text passes through with any pending nonzero number written back as
     * digits. Returns null for null.
     */
    public static String exchangeJapaneseDate(String text){
        if(text == null){
            return null;
        }
        StringBuilder buf = new StringBuilder();
        int date = 0;
        // 年・月・日のうち何番目の区切りまで来たか
        int part = 0;
        for (int count = 0; count < text.length(); count++) {
            int c = text.codePointAt(count);
            if (c >= '0' && c <= '9') {
                // Digits accumulate into date until a non-digit decides how the number is written;
                // date is reset after every non-digit character.
                date = date * 10 + (c - '0');
            }
            boolean last = count == text.length() - 1;
            // Only the first separator, while part is 0, closes the year; later dots and slashes
            // fall to the next branch and close the month, then the day.
            if (c == '年' || (part == 0 && (c == '.' || c == '/'))) {
                String yy = String.valueOf(date);
                for (int i = 0; i < yy.length(); ++i) {
                    char cc = yy.charAt(i);
                    buf.append("〇一二三四五六七八九".charAt(cc - '0'));
                }
                if (c == '.' || c == '/') {
                    buf.append('年');
                    ++part;
                } else {
                    buf.appendCodePoint(c);
                }
            } else if (c == '月'
                    || c == '日'
                    || c == '.' || c == '/'
                    || (last && date > 0)) {
                // A number that runs to the end of the text is closed here too, as the 5 in
                // "2020/1/5", and receives its unit from part like a separator would.
                if (date > 0 && date <= 99) {
                    if(date<10){
                        buf.append("〇一二三四五六七八九".charAt(date));
                    } else if(date<20){
                        buf.append('十');
                        if(date!=10) {
                            buf.append("〇一二三四五六七八九".charAt(date % 10));
                        }
                    } else{
                        buf.append("〇一二三四五六七八九".charAt(date / 10));
                        buf.append('十');
                        if(date%10!=0){
                            buf.append("〇一二三四五六七八九".charAt(date % 10));
                        }
                    }
                } else {
                    buf.append(String.valueOf(date));
                }
                // A separator is replaced by the unit for the current part, 月 after the year and 日
                // after the month; for any other part nothing is added.
                if (c != '.' && c != '/' && !(last && date > 0)) {
                    buf.appendCodePoint(c);
                } else {
                    if (part == 1) {
                        buf.append('月');
                    } else if (part == 2) {
                        buf.append('日');
                    }
                    ++part;
                }
            } else if(c >= '0' && c <= '9') {
                // 数字が続く間は読み進める
                continue;
            } else {
                if (date > 0) {
                    buf.append(String.valueOf(date));
                }
                buf.appendCodePoint(c);
            }
            date = 0;
        }
        return buf.toString();
    }

    /**
     * Maps each kanji numeral from 〇 to 九 to its Arabic digit one char at a time: "二〇二〇" gives
     * "2020". Tens characters such as 十 are not in the table and stay as they are.
     */
    public static String exchangeJapaneseNum(String text){
        StringBuilder buf = new StringBuilder();
        int count = 0;
        while (count < text.length()) {
            int c = text.codePointAt(count);
            String str = text.substring(count,count+1);
            count+=1;
            int num = "〇一二三四五六七八九".indexOf(str);
            if(num>=0){
                buf.append(String.valueOf(num));
            } else{
                buf.appendCodePoint(c);
            }
        }
        return buf.toString();
    }
    /**
     * Inverse of exchangeJapaneseNum, digit by digit: "2020" gives "二〇二〇" and "25" gives "二五", not
     * the tens form exchangeJapaneseDate produces.
     */
    public static String exchangeJapaneseNumRe(String text){
        StringBuilder buf = new StringBuilder();
        int count = 0;
        while (count < text.length()) {
            int c = text.codePointAt(count);
            if(c>='0'&&c<='9'){
                c -= '0';
                buf.append("〇一二三四五六七八九".charAt(c));
            } else{
                buf.appendCodePoint(c);
            }
            count+=1;
        }
        return buf.toString();
    }

    /**
     * Expands iteration marks in place, scanning from index 1 because each mark repeats what
     * precedes it. One-character marks copy the previous character, switching between the SEION
     * and DAKUON forms by index: a voiced が followed by the plain mark becomes がか. Two-character
     * marks repeat the span before them, and their voiced variant voices each SEION character of
     * that span.
     */
    public static String jiten(String text){
        //踊り字やくの字点を前の文字に展開する
        StringBuilder buf = new StringBuilder(text);
        int count = 1;
        while(count<buf.length()){
            int c = buf.codePointAt(count);
            // The low half of a surrogate pair is stepped over so it is never taken for a mark.
            if (Character.isLowSurrogate((char) c) && c < 0x10000) {
                ++count;
                continue;
            }
            if (c == '\u309d' || c == '\u30fd'){//くりかえし
                int one = buf.codePointAt(count - 1);
                // A previous character not found in DAKUON is repeated unchanged, supplementary
                // characters included via toChars.
                int dakuon = DAKUON.indexOf(one);
                if (dakuon < 0) {//濁音でなかった場合
                    buf.replace(count,count+1,String.valueOf(Character.toChars(one)));
                } else {//濁音だったら清音にする
                    buf.replace(count,count+1,SEION.substring(dakuon,dakuon+1));
                }
            } else if (c == '\u309e' || c == '\u30fe'){//濁点付きくりかえし
                int one = buf.codePointAt(count - 1);
                int seion = SEION.indexOf(one);
                if (seion < 0) {//清音でなかった場合
                    buf.replace(count,count+1,String.valueOf(Character.toChars(one)));
                } else {//清音だったら濁点を付ける
                    buf.replace(count,count+1,DAKUON.substring(seion,seion+1));
                }
            } else if (c == '\u303b') {
                // The mark is rewritten in place and not examined again at this position.
                buf.replace(count, count + 1, "\u3005");
            } else if(count<buf.length()-1&&count>1&&(c=='\u3033'||c=='\u3034'||c=='\u3005')){//くの字点
                int c2 = buf.codePointAt(count + 1);
                if(c=='\u3033'&&c2=='\u3035'
                        || c=='\u3034'&&c2=='\u3035'
                        || c=='\u3005'&&c2=='\u3005'){

                    // The span starts as the two characters before the mark: "ABCD" followed by a
                    // matching mark pair becomes "ABCDCD" when C is neither in SMALL nor a kanji
                    // preceded by a kanji.
                    String span = buf.substring(count - 2, count);
                    // The span widens one character to the left at a time while it starts with a
                    // SMALL character, or with a kanji that has another kanji right before it, and
                    // stops at the start of the text.
                    while (SMALL.indexOf(span.codePointAt(0)) >= 0
                            || (isKanji(span.codePointAt(0))
                            && count > span.length()
                            && isKanji(buf.codePointAt(count - span.length() - 1)))) {
                        //小書き文字や漢字の途中から始まる間は繰り返す範囲を前に広げる
                        if(count>span.length()){
                            span = buf.substring(count - span.length() - 1,count);
                        }else{
                            break;
                        }
                    }
                    //濁点付きのくの字点なら清音を濁音にする
                    if (c == '\u3034') {
                        for (int i = 0; i < span.length(); ++i) {
                            int kana = span.codePointAt(i);
                            int con = SEION.indexOf(kana);
                            if (con >= 0) {
                                // replaceAll swaps every occurrence of that character in the span,
                                // so a repeated unvoiced character is voiced throughout in one
                                // step.
                                span = replaceAll(span,
                                        span.substring(i, i + 1),
                                        DAKUON.substring(con, con + 1));
                            }
                        }
                    }
                    // The two mark characters are replaced by the span, so the text can grow;
                    // count then advances by two.
                    buf.replace(count,count+2,span);
                }
                ++count;
            }
            ++count;
        }
        return buf.toString();
    }

    /**
     * Applies a long fixed sequence of literal rewrites in which each pass sees the output of all
     * earlier ones, so the order is significant. Single-character replacements come first, then
     * two-character combinations. Next come notTop for characters away from the text start and
     * katuyou and joshi for endings that depend on a neighbouring character. Finally,
     * multi-character words are mapped to readings.
     */
    public static String oldKanaRead(String text) {
        //旧仮名遣いや当て字を現代の読みに置き換える
        text = replaceAll(text, "\u3090", "\u3044");
        text = replaceAll(text, "\u3091", "\u3048");
        text = replaceAll(text, "\u30f0", "\u30a4");
        text = replaceAll(text, "\u30f1", "\u30a8");
        text = replaceAll(text, "\u3062", "\u3058");
        text = replaceAll(text, "\u3065", "\u305a");
        text = replaceAll(text, "\u30c2", "\u30b8");
        text = replaceAll(text, "\u30c5", "\u30ba");
        text = replaceAll(text, "\u304f\u308f", "\u304b");
        text = replaceAll(text, "\u304f\u308e", "\u304b");
        text = replaceAll(text, "\u3050\u308f", "\u304c");
        text = replaceAll(text, "\u3050\u308e", "\u304c");
        text = replaceAll(text, "\u30af\u30ef", "\u30ab");
        text = replaceAll(text, "\u30af\u30ee", "\u30ab");
        text = replaceAll(text, "\u30b0\u30ef", "\u30ac");
        text = replaceAll(text, "\u30b0\u30ee", "\u30ac");
        // notTop rewrites each character of its second argument to the one at the same index in
        // the third, except at the start of the text or right after a character of the fourth
        // argument.
        text = notTop(text, "\u306f\u3072\u3075\u3078\u307b", "\u308f\u3044\u3046\u3048\u304a",
                " \u2015\u3001\u306e\u3067\u306b\u306f\u3068\u304c\u3092\u3082\u305e\u3084");
        text = katuyou(text, "\u304a\u3082", "\u306f\u3072\u3075\u3078\u307b", "\u308f\u3044\u3046\u3048\u304a", "");
        text = katuyou(text, "\u3061\u304c", "\u306f\u3072\u3075\u3078\u307b", "\u308f\u3044\u3046\u3048\u304a", "");
        // Each two-character pair becomes a longer one here, and every later rule sees the
        // expanded forms.
        text = replaceAll(text, "\u304d\u3046", "\u304d\u3085\u3046");
        text = replaceAll(text, "\u304e\u3046", "\u304e\u3085\u3046");
        text = replaceAll(text, "\u3051\u3046", "\u304d\u3087\u3046");
        text = replaceAll(text, "\u3052\u3046", "\u304e\u3087\u3046");
        text = replaceAll(text, "\u3057\u3046", "\u3057\u3085\u3046");
        text = replaceAll(text, "\u305b\u3046", "\u3057\u3087\u3046");
        text = replaceAll(text, "\u305c\u3046", "\u3058\u3087\u3046");
        text = replaceAll(text, "\u3067\u3046", "\u3058\u3087\u3046");
        text = replaceAll(text, "\u3061\u3046", "\u3061\u3085\u3046");
        text = replaceAll(text, "\u3066\u3046", "\u3061\u3087\u3046");
        text = replaceAll(text, "\u3072\u3046", "\u3072\u3085\u3046");
        text = replaceAll(text, "\u3073\u3046", "\u3073\u3085\u3046");
        text = replaceAll(text, "\u3078\u3046", "\u3072\u3087\u3046");
        text = replaceAll(text, "\u3081\u3046", "\u307f\u3087\u3046");
        text = replaceAll(text, "\u3092\u3046", "\u304a\u3046");
        text = replaceAll(text, "\u308a\u3046", "\u308a\u3085\u3046");
        text = replaceAll(text, "\u3058\u3046", "\u3058\u3085\u3046");
        text = replaceAll(text, "\u306b\u3046", "\u306b\u3085\u3046");
        text = replaceAll(text, "\u306d\u3046", "\u306b\u3087\u3046");
        text = replaceAll(text, "\u308c\u3046", "\u308a\u3087\u3046");
        text = replaceAll(text, "\u30ad\u30a6", "\u30ad\u30e5\u30fc");
        text = replaceAll(text, "\u30ae\u30a6", "\u30ae\u30e5\u30fc");
        text = replaceAll(text, "\u30b1\u30a6", "\u30ad\u30e7\u30fc");
        text = replaceAll(text, "\u30b2\u30a6", "\u30ae\u30e7\u30fc");
        text = replaceAll(text, "\u30b7\u30a6", "\u30b7\u30e5\u30fc");
        text = replaceAll(text, "\u30bb\u30a6", "\u30b7\u30e7\u30fc");
        text = replaceAll(text, "\u305c\u30a6", "\u30b8\u30e7\u30fc");
        text = replaceAll(text, "\u30c7\u30a6", "\u30b8\u30e7\u30fc");
        text = replaceAll(text, "\u30c1\u30a6", "\u30c1\u30e5\u30fc");
        text = replaceAll(text, "\u30c6\u30a6", "\u30c1\u30e7\u30fc");
        text = replaceAll(text, "\u30d2\u30a6", "\u30d2\u30e5\u30fc");
        text = replaceAll(text, "\u30d3\u30a6", "\u30d3\u30e5\u30fc");
        text = replaceAll(text, "\u30d8\u30a6", "\u30d2\u30e7\u30fc");
        text = replaceAll(text, "\u30e1\u30a6", "\u30df\u30e7\u30fc");
        text = replaceAll(text, "\u30f2\u30a6", "\u30aa\u30fc");
        text = replaceAll(text, "\u30ea\u30a6", "\u30ea\u30e5\u30fc");
        text = replaceAll(text, "\u30b8\u30a6", "\u30b8\u30e5\u30fc");
        text = replaceAll(text, "\u30cb\u30a6", "\u30cb\u30e5\u30fc");
        text = replaceAll(text, "\u30cd\u30a6", "\u30cb\u30e7\u30fc");
        text = replaceAll(text, "\u30ec\u30a6", "\u30ea\u30e7\u30fc");
        text = replaceAll(text, "\u3068\u307b\u308a", "\u3068\u304a\u308a");
        // With an empty before, katuyou rewrites a character only where after follows it, so each
        // following syllable needs its own pass.
        text = katuyou(text, "", "\u3064\u30c4", "\u3063\u3063", "\u305f");
        text = katuyou(text, "", "\u3064\u30c4", "\u3063\u3063", "\u3061");
        text = katuyou(text, "", "\u3064\u30c4", "\u3063\u3063", "\u3066");
        text = katuyou(text, "", "\u3064\u30c4", "\u3063\u3063", "\u3068");
        text = katuyou(text, "", "\u3064\u30c4", "\u3063\u3063", "\u3071");
        text = katuyou(text, "", "\u3064\u30c4", "\u3063\u3063", "\u3074");
        text = katuyou(text, "", "\u3064\u30c4", "\u3063\u3063", "\u3077");
        text = katuyou(text, "", "\u3064\u30c4", "\u3063\u3063", "\u307a");
        text = katuyou(text, "", "\u3064\u30c4", "\u3063\u3063", "\u307d");
        text = katuyou(text, "", "\u30c4", "\u30c3", "\u30bf");
        text = katuyou(text, "", "\u30c4", "\u30c3", "\u30c1");
        text = katuyou(text, "", "\u30c4", "\u30c3", "\u30c6");
        text = katuyou(text, "", "\u30c4", "\u30c3", "\u30c8");
        text = katuyou(text, "", "\u30c4", "\u30c3", "\u30d1");
        text = katuyou(text, "", "\u30c4", "\u30c3", "\u30d4");
        text = katuyou(text, "", "\u30c4", "\u30c3", "\u30d7");
        text = katuyou(text, "", "\u30c4", "\u30c3", "\u30da");
        text = katuyou(text, "", "\u30c4", "\u30c3", "\u30dd");
        text = katuyou(text, "", "\u3064\u30c4", "\u3063\u3063", "\u304b\u308a");
        text = katuyou(text, "", "\u3064\u30c4", "\u3063\u3063", "\u304d\u308a");
        text = katuyou(text, "", "\u3064\u30c4", "\u3063\u3063", "\u304f\u308a");
        text = katuyou(text, "", "\u3064\u30c4", "\u3063\u3063", "\u3053\u308a");
        text = katuyou(text, "", "\u3064\u30c4", "\u3063\u3063", "\u3057\u308a");
        text = katuyou(text, "", "\u3064\u30c4", "\u3063\u3063", "\u305d\u308a");
        text = katuyou(text, "", "\u3064\u30c4", "\u3063\u3063", "\u3064\u308a");
        text = katuyou(text, "", "\u30c4", "\u30c3", "\u30ab\u30ea");
        text = katuyou(text, "", "\u30c4", "\u30c3", "\u30ad\u30ea");
        text = katuyou(text, "", "\u30c4", "\u30c3", "\u30af\u30ea");
        text = katuyou(text, "", "\u30c4", "\u30c3", "\u30b3\u30ea");
        text = katuyou(text, "", "\u30c4", "\u30c3", "\u30b7\u30ea");
        text = katuyou(text, "", "\u30c4", "\u30c3", "\u30bd\u30ea");
        text = katuyou(text, "", "\u30c4", "\u30c3", "\u30c4\u30ea");
        // joshi changes the word only before each listed character and leaves its other
        // occurrences for later rules.
        text = joshi(text, "\u3080", "\u3093", "\u3060\u3067\u305f\u3066");
        text = katuyou(text, "",
                "\u3042\u304b\u3055\u305f\u306a\u306f\u307e\u3084\u3089\u308f\u304c\u3056\u3060\u3070",
                "\u304a\u3053\u305d\u3068\u306e\u307b\u3082\u3088\u308d\u304a\u3054\u305e\u3069\u307c", "\u3046");
        text = katuyou(text, "",
                "\u30a2\u30ab\u30b5\u30bf\u30ca\u30cf\u30de\u30e4\u30e9\u30ef\u30ac\u30b6\u30c0\u30d0",
                "\u30aa\u30b3\u30bd\u30c8\u30ce\u30db\u30e2\u30e8\u30ed\u30aa\u30b4\u30be\u30c9\u30dc", "\u30a6");
        // A non-empty before restricts the rewrite to positions right after one of its characters,
        // which is kept.
        text = katuyou(text, "\u304d\u3057\u3061\u306b\u3072\u307f\u308a\u304e\u3058\u3062\u3073\u3074",
                "\u3084\u3086\u3088", "\u3083\u3085\u3087", "");
        text = katuyou(text, "\u30ad\u30b7\u30c1\u30cb\u30d2\u30df\u30ea\u30ae\u30b8\u30c2\u30d3\u30d4",
                "\u30e4\u30e6\u30e8", "\u30e3\u30e5\u30e7", "");
        text = replaceAll(text, "\u53ea\u3060", "\u305f\u3060");
        text = replaceAll(text, "\u6216\u308b", "\u3042\u308b");
        text = replaceAll(text, "\u70ba\u3081", "\u305f\u3081");
        text = replaceAll(text, "\u6216\u308f", "\u3042\u308b\u3044\u306f");
        // Runs after the two-character rules that start with the same character, so those match
        // first and only the remaining occurrences reach this rule.
        text = replaceAll(text, "\u6216", "\u3042\u308b");
        text = replaceAll(text, "\u672a\u3060", "\u3044\u307e\u3060");
        text = replaceAll(text, "\u4e9b\u304b", "\u3044\u3055\u3055\u304b");
        text = replaceAll(text, "\u804a\u304b", "\u3044\u3055\u3055\u304b");
        text = replaceAll(text, "\u5f92\u3089", "\u3044\u305f\u305a\u3089");
        text = replaceAll(text, "\u5f92\u306b", "\u3044\u305f\u305a\u3089\u306b");
        text = replaceAll(text, "\u7136\u3046", "\u305d\u3046");
        text = replaceAll(text, "\u7136\u304b", "\u3055\u304b");
        text = replaceAll(text, "\u7136\u7a0b", "\u3055\u307b\u3069");
        text = joshi(text, "\u7136", "\u3057\u304b", "\u3089\u308a\u308b\u308c\u3057");
        text = replaceAll(text, "\u4f75\u3057", "\u3057\u304b\u3057");
        text = replaceAll(text, "\u800c\u304b", "\u3057\u304b");
        text = joshi(text, "\u800c", "\u3057\u304b", "\u3082\u3089\u308a\u308b\u308c");
        text = joshi(text, "\u4e86", "\u3057\u307e", "\u308f\u3044\u3046\u3048\u304a");
        text = replaceAll(text, "\u3066\u4e86\u3063", "\u3066\u3057\u307e\u3063");
        text = replaceAll(text, "\u3067\u4e86\u3063", "\u3067\u3057\u307e\u3063");
        text = joshi(text, "\u4e86", "\u304a\u308f", "\u3089\u308a\u308b\u308c\u308d\u3063");
        text = joshi(text, "\u7d42", "\u3057\u307e", "\u308f\u3044\u3046\u3048\u304a");
        text = replaceAll(text, "\u3066\u7d42\u3063", "\u3066\u3057\u307e\u3063");
        text = replaceAll(text, "\u3067\u7d42\u3063", "\u3067\u3057\u307e\u3063");
        text = joshi(text, "\u8535", "\u3057\u307e", "\u308f\u3044\u3046\u3048\u304a\u3063");
        text = joshi(text, "\u4ed5\u821e", "\u3057\u307e", "\u308f\u3044\u3046\u3048\u304a\u3063");
        text = replaceAll(text, "\u4e14\u3064", "\u304b\u3064");
        text = replaceAll(text, "\u4e0d\u305a\u3093\u3070", "\u3057\u304b\u3089\u305a\u3093\u3070");
        text = replaceAll(text, "\u4e0d\u8005", "\u3057\u304b\u3089\u305a\u3093\u3070");
        text = replaceAll(text, "\u5426\u8005", "\u3057\u304b\u3089\u305a\u3093\u3070");
        text = replaceAll(text, "\u53ca\u3073", "\u304a\u3088\u3073");
        text = replaceAll(text, "\u66c1\u3073", "\u304a\u3088\u3073");
        text = replaceAll(text, "\u7714\u3073", "\u304a\u3088\u3073");
        text = replaceAll(text, "\u4ee5\u3066", "\u3082\u3063\u3066");
        text = replaceAll(text, "\u4eee\u4ee4", "\u3082\u3057");
        text = replaceAll(text, "\u4eee\u4f7f", "\u3082\u3057");
        text = replaceAll(text, "\u4eee\u5982", "\u3082\u3057");
        text = replaceAll(text, "\u4eee\u82e5", "\u3082\u3057");
        text = replaceAll(text, "\u5018\u6216", "\u3082\u3057");
        text = replaceAll(text, "\u5018\u5982", "\u3082\u3057");
        text = replaceAll(text, "\u513b\u3057", "\u3082\u3057");
        text = replaceAll(text, "\u513b\u82e5", "\u3082\u3057");
        text = replaceAll(text, "\u513b\u6216", "\u3082\u3057");
        text = replaceAll(text, "\u513b\u5176", "\u3082\u3057");
        text = replaceAll(text, "\u82e5\u3057", "\u3082\u3057");
        text = replaceAll(text, "\u4e43\u3061", "\u3059\u306a\u308f\u3061");
        text = replaceAll(text, "\u4fbf\u3061", "\u3059\u306a\u308f\u3061");
        text = replaceAll(text, "\u5247\u3061", "\u3059\u306a\u308f\u3061");
        text = replaceAll(text, "\u5373\u3061", "\u3059\u306a\u308f\u3061");
        text = replaceAll(text, "\u5c31\u3061", "\u3059\u306a\u308f\u3061");
        text = replaceAll(text, "\u65af\u3061", "\u3059\u306a\u308f\u3061");
        text = replaceAll(text, "\u8332\u3061", "\u3059\u306a\u308f\u3061");
        text = replaceAll(text, "\u8ffa\u3061", "\u3059\u306a\u308f\u3061");
        text = replaceAll(text, "\u5f37\u3061", "\u3042\u306a\u304c\u3061");
        text = replaceAll(text, "\u96d6\u3082", "\u3044\u3048\u3069\u3082");
        text = replaceAll(text, "\u8332\u306b", "\u3053\u3053\u306b");
        text = replaceAll(text, "\u7230\u306b", "\u3053\u3053\u306b");
        text = replaceAll(text, "\u5be7\u308d", "\u3080\u3057\u308d");
        text = replaceAll(text, "\u5c06\u305f", "\u306f\u305f");
        text = replaceAll(text, "\u5c06\u3055\u306b", "\u307e\u3055\u306b");
        text = replaceAll(text, "\u6070\u3082", "\u3042\u305f\u304b\u3082");
        text = replaceAll(text, "\u5c0b\u3067", "\u3064\u3044\u3067");
        text = replaceAll(text, "\u5e76\u3073\u306b", "\u306a\u3089\u3073\u306b");
        text = replaceAll(text, "\u6b64\u306b", "\u3053\u3053\u306b");
        text = replaceAll(text, "\u6cc1\u3084", "\u3044\u308f\u3093\u3084");
        text = replaceAll(text, "\u8a20\u3093\u3084", "\u3044\u308f\u3093\u3084");
        text = replaceAll(text, "\u77e7\u3084", "\u3044\u308f\u3093\u3084");
        text = replaceAll(text, "\u7e26\u4ee4", "\u305f\u3068\u3048");
        text = replaceAll(text, "\u7e26\u4f7f", "\u305f\u3068\u3048");
        text = replaceAll(text, "\u82df\u304f", "\u3044\u3084\u3057\u304f");
        text = replaceAll(text, "\u82df\u3082", "\u3044\u3084\u3057\u304f\u3082");
        text = replaceAll(text, "\u9867\u3063\u3066", "\u304b\u3048\u3063\u3066");
        text = replaceAll(text, "\u9867\u3060", "\u305f\u3060");
        text = replaceAll(text, "\u53c8\u305f", "\u307e\u305f");
        text = replaceAll(text, "\u4ea6\u305f", "\u307e\u305f");
        text = replaceAll(text, "\u5fc5\u3089\u305a", "\u304b\u306a\u3089\u305a");
        text = replaceAll(text, "\u6b64\u308c", "\u3053\u308c");
        text = replaceAll(text, "\u6b64\u3046", "\u3053\u3046");
        text = replaceAll(text, "\u6b64\u3093\u306a", "\u3053\u3093\u306a");
        text = replaceAll(text, "\u4e4b\u308c", "\u3053\u308c");
        text = joshi(text, "\u4e4b", "\u3053\u308c", "\u306b\u308f\u3068\u304c\u3092\u3082\u305e\u3084\u3067");
        text = replaceAll(text, "\u65af\u308c", "\u3053\u308c");
        text = replaceAll(text, "\u65af\u3046", "\u3053\u3046");
        text = replaceAll(text, "\u65af\u3093\u306a", "\u3053\u3093\u306a");
        text = replaceAll(text, "\u662f\u308c", "\u3053\u308c");
        text = replaceAll(text, "\u662f\u3046", "\u3053\u3046");
        text = replaceAll(text, "\u662f\u3093\u306a", "\u3053\u3093\u306a");
        text = replaceAll(text, "\u6b64\u51e6", "\u3053\u3053");
        text = replaceAll(text, "\u6b64\u6240", "\u3053\u3053");
        text = replaceAll(text, "\u6b64\u65b9", "\u3053\u306a\u305f");
        text = replaceAll(text, "\u6b64\u5974", "\u3053\u3044\u3064");
        text = replaceAll(text, "\u6b64\u7b49", "\u3053\u308c\u3089");
        text = replaceAll(text, "\u662f\u7b49", "\u3053\u308c\u3089");
        text = replaceAll(text, "\u6b64\u3044\u3064", "\u3053\u3044\u3064");
        text = replaceAll(text, "\u6b64\u306e\u5982", "\u304b\u304f\u306e\u3054\u3068");
        text = replaceAll(text, "\u65af\u306e\u5982", "\u304b\u304f\u306e\u3054\u3068");
        text = replaceAll(text, "\u6b64\u306e", "\u3053\u306e");
        text = replaceAll(text, "\u6b64\u304f", "\u304b\u304f");
        text = joshi(text, "\u6b64", "\u3053\u308c", "\u306b\u308f\u3068\u304c\u3092\u3082\u305e\u3084\u3067\u3063");
        // The joshi pass and the longer patterns starting with this character run before it, so
        // this rule takes only what they left.
        text = replaceAll(text, "\u6b64", "\u3053\u306e");
        text = replaceAll(text, "\u65af\u304f", "\u304b\u304f");
        text = replaceAll(text, "\u5176\u308c", "\u305d\u308c");
        text = replaceAll(text, "\u5176\u3046", "\u305d\u3046");
        text = replaceAll(text, "\u5176\u3093\u306a", "\u305d\u3093\u306a");
        text = replaceAll(text, "\u592b\u308c", "\u305d\u308c");
        text = replaceAll(text, "\u5176\u51e6", "\u305d\u3053");
        text = replaceAll(text, "\u5176\u6240", "\u305d\u3053");
        text = replaceAll(text, "\u5176\u65b9", "\u305d\u306a\u305f");
        text = replaceAll(text, "\u5176\u5974", "\u305d\u3044\u3064");
        text = replaceAll(text, "\u5176\u7b49", "\u305d\u308c\u3089");
        text = replaceAll(text, "\u5176\u3044\u3064", "\u305d\u3044\u3064");
        text = replaceAll(text, "\u5176\u306e", "\u305d\u306e");
        text = joshi(text, "\u5176", "\u305d\u308c", "\u306b\u308f\u3068\u304c\u3092\u3082\u305e\u3084\u3067\u3063");
        // Same ordering as the earlier single-character rule: the longer patterns and the joshi
        // pass for this character come first.
        text = replaceAll(text, "\u5176", "\u305d\u306e");
        text = replaceAll(text, "\u5de6\u7a0b", "\u3055\u307b\u3069");
        text = replaceAll(text, "\u4f59\u7a0b", "\u3088\u307b\u3069");
        text = replaceAll(text, "\u4f59\u3063\u7a0b", "\u3088\u3063\u307d\u3069");
        text = replaceAll(text, "\u6210\u7a0b", "\u306a\u308b\u307b\u3069");
        text = replaceAll(text, "\u5148\u7a0b", "\u3055\u304d\u307b\u3069");
        text = replaceAll(text, "\u5f8c\u7a0b", "\u306e\u3061\u307b\u3069");
        text = replaceAll(text, "\u4e9b\u3068\u3082", "\u3061\u3068\u3082");
        text = replaceAll(text, "\u5948\u4f55\u306b", "\u3044\u304b\u306b");
        text = replaceAll(text, "\u5982\u4f55\u306b", "\u3044\u304b\u306b");
        text = replaceAll(text, "\u5948\u4f55", "\u3044\u304b\u3093");
        text = replaceAll(text, "\u5982\u4f55", "\u3044\u304b\u3093");
        text = replaceAll(text, "\u4f55\u3046", "\u3069\u3046");
        text = replaceAll(text, "\u4f55\u308c", "\u3044\u3065\u308c");
        text = replaceAll(text, "\u4f55\u3093\u306a", "\u3069\u3093\u306a");
        text = joshi(text, "\u4f55\u3093", "\u306a\u3093", "\u3060\u304b\u3067\u3068\u306e");
        text = replaceAll(text, "\u4f55\u51e6", "\u3069\u3053");
        text = replaceAll(text, "\u4f55\u6240", "\u3069\u3053");
        text = replaceAll(text, "\u4f55\u65b9", "\u3069\u306a\u305f");
        text = replaceAll(text, "\u4f55\u5974", "\u3069\u3044\u3064");
        text = replaceAll(text, "\u4f55\u7b49", "\u306a\u3093\u3089");
        text = replaceAll(text, "\u53ef\u3044", "\u3044\u3044");
        text = replaceAll(text, "\u53ef\u304b\u3093", "\u3044\u304b\u3093");
        text = replaceAll(text, "\u4e0d\u53ef\u306a\u3044", "\u3044\u3051\u306a\u3044");
        text = replaceAll(text, "\u53ef\u306a\u308a", "\u304b\u306a\u308a");
        text = replaceAll(text, "\u53ef\u6210\u308a", "\u304b\u306a\u308a");
        text = replaceAll(text, "\u53ef\u6210", "\u304b\u306a\u308a");
        text = replaceAll(text, "\u6210\u308a", "\u306a\u308a");
        text = replaceAll(text, "\u53ef\u4e5f\u308a", "\u304b\u306a\u308a");
        text = replaceAll(text, "\u53ef\u4e5f", "\u304b\u306a\u308a");
        text = replaceAll(text, "\u4e5f\u308a", "\u306a\u308a");
        text = replaceAll(text, "\u6210\u53ef\u304f", "\u306a\u308b\u3079\u304f");
        text = joshi(text, "\u53ef\u304b", "\u3079\u304b", "\u3089\u308a\u308b\u308c\u308d");
        text = joshi(text, "\u53ef", "\u3079", "\u304d\u304f\u3051\u3057");
        text = replaceAll(text, "\u8a31\u308a", "\u3070\u304b\u308a");
        text = replaceAll(text, "\u514e\u306b\u89d2", "\u3068\u306b\u304b\u304f");
        text = replaceAll(text, "\u514e\u306b\u3082\u89d2", "\u3068\u306b\u3082\u304b\u304f");
        text = replaceAll(text, "\u514e\u3082\u89d2", "\u3068\u3082\u304b\u304f");
        text = replaceAll(text, "\u514e\u3084\u89d2", "\u3068\u3084\u304b\u304f");
        text = replaceAll(text, "\u52a0\u4e4b", "\u3057\u304b\u3082");
        text = replaceAll(text, "\u5f7c\u5974", "\u3042\u3044\u3064");
        text = replaceAll(text, "\u5f7c\u308c", "\u3042\u308c");
        text = replaceAll(text, "\u5f7c\u3093\u306a", "\u3042\u3093\u306a");
        text = replaceAll(text, "\u5f7c\u51e6", "\u3042\u305d\u3053");
        text = replaceAll(text, "\u5f7c\u6240", "\u3042\u305d\u3053");
        text = replaceAll(text, "\u51fa\u3067", "\u3044\u3067");
        text = joshi(text, "\u5982", "\u3054\u3068", "\u3057\u304d\u304f");
        text = replaceAll(text, "\u5c79\u5ea6", "\u304d\u3063\u3068");
        text = replaceAll(text, "\u6025\u5ea6", "\u304d\u3063\u3068");
        return replaceAll(text, "\u8c48\u592b", "\u307e\u3055\u304b");
    }

    /**
     * Collapses each run of ASCII spaces to one and trims both ends: "a   b  " gives "a b". Tabs
     * are not collapsed, though trim removes them at the ends. Text without spaces is only
     * trimmed.
     */
    public static String singleSpace(String text) {
        int index = 0;
        while (index < text.length()) {
            if (text.charAt(index) == ' ') {
                // From the first space on, the rest is copied char by char; single records whether
                // the last copied char was a space.
                StringBuffer buf = new StringBuffer(text.substring(0, index));
                boolean single = false;
                while (index < text.length()) {
                    char c = text.charAt(index);
                    if (c != ' ') {
                        single = false;
                        buf.append(c);
                    } else if (single == false) {
                        single = true;
                        buf.append(c);
                    }
                    index++;
                }
                return buf.toString().trim();
            }
            index++;
        }
        return text.trim();
    }

    /**
     * Rewrites each character of search to the one at the same index in replace, but only when it
     * is not the first character of text and the character before it in the input is not in regex.
     * With search "ab", replace "xy" and regex " ", "ab a" gives "ay a": the first a starts the
     * text and the last one follows a space.
     */
    private static String notTop(String text, String search, String replace, String regex) {
        char last = 0;
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (search.indexOf(c) >= 0) {
                // The prefix before the first match holds no search characters and is copied as it
                // is.
                StringBuffer buf = new StringBuffer(text.substring(0, i));
                while (i < text.length()) {
                    char c2 = text.charAt(i);
                    int pos = search.indexOf(c2);
                    // last is the original previous character, not its replacement, so a run of
                    // matches is judged on the input text.
                    if (pos >= 0 && last != 0 && regex.indexOf(last) < 0) {
                        buf.append(replace.charAt(pos));
                    } else {
                        buf.append(c2);
                    }
                    ++i;
                    last = c2;
                }
                return buf.toString();
            }
            last = c;
        }
        return text;
    }

    /**
     * Rewrites word to reading only where a character of next follows it, one pass per
     * character. With word "X", reading "Y" and next "ab": "Xa Xc X" gives "Ya Xc X".
     */
    private static String joshi(String text, String word, String reading, String next) {
        String buf = text;
        for (int size = 0; size < next.length(); ++size) {
            String s = next.substring(size, size + 1);
            buf = replaceAll(buf,
                    word + s,
                    reading + s);
        }
        return buf;
    }

    /**
     * Replaces from[k] + after with to[k] + after, one pass per pattern. When before is
     * not empty, the pattern must also follow one of before's characters, which is kept. to must be
     * at least as long as from. With before "", from "pq", to "rs" and after "t": "pt qt"
     * gives "rt st".
     */
    private static String katuyou(String text, String before, String from, String to, String after) {
        String buf = text;
        // Tries every before character with every from character, before.length times from.length
        // passes in all.
        if (before.length() != 0) {
            for (int i = 0; i < before.length(); ++i) {
                for (int shi = 0; shi < from.length(); ++shi) {
                    buf =
                            replaceAll(buf,
                                    before.substring(i, i + 1) + from.substring(shi, shi + 1) + after,
                                    before.substring(i, i + 1) + to.substring(shi, shi + 1) + after);
                }
            }
        } else {
            for (int b = 0; b < from.length(); ++b) {
                buf = replaceAll(buf,
                        from.substring(b, b + 1) + after,
                        before + to.substring(b, b + 1) + after);
            }
            return buf;
        }
        return buf;
    }


    /**
     * Returns the file name without its folders and its last extension: "dir/a.b.txt" gives "a.b".
     * A name whose only dot comes first is kept whole, so ".txt" stays ".txt".
     */
    public static String getNameOnly(String path){
        File file = new File(path);
        String name = file.getName();
        int index = name.lastIndexOf(".");
        if(index > 0){
            return name.substring(0, index);
        }
        return name;
    }

    /**
     * True when str contains any entry as a substring, not only as an equal string; null entries
     * are skipped and a null str gives false.
     */
    public static boolean arrayContains(String str, String[] list){
        for(String temp : list){
            if(str != null && temp != null) {
                if(str.contains(temp)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reverses by code point so surrogate pairs stay in order. At a pair's low half codePointAt
     * returns that half alone, which is skipped, and at the high half it returns the full code
     * point. "ab" gives "ba".
     */
    public static String reverse(String str){
        StringBuilder temp = new StringBuilder();
        for(int i=str.length()-1; i>=0; i--){
            int c = str.codePointAt(i);
            if (!Character.isLowSurrogate((char) c) || c >= 0x10000) {
                temp.appendCodePoint(c);
            }
        }
        return temp.toString();
    }

    /**
     * Shows the activity's options menu as a PopupMenu anchored on showMenu. onCreateOptionsMenu
     * fills the menu before onPrepareOptionsMenu adjusts it, the same order as a normal options
     * menu. Item clicks go to onOptionsItemSelected, so the activity handles them as usual.
     */
    public static void openOptionsMenu2(final Activity finalact, View showMenu){
        final PopupMenu popupMenu = new PopupMenu(finalact.getBaseContext(), showMenu);
        finalact.onCreateOptionsMenu(popupMenu.getMenu());
        finalact.onPrepareOptionsMenu(popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                return finalact.onOptionsItemSelected(menuItem);
            }
        });
        popupMenu.show();
    }

}
