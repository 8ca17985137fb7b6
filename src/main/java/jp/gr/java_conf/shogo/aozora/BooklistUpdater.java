/*
 * Imports the downloaded book list into the database on a background thread. run extracts the CSV
 * from the zip archive and builds the special-character lookup, then inputDatabase reads the file
 * line by line with splitCsv, using the header row, mapped through getCols, to find each needed
 * column. Each data line becomes a DocumentInfo, an AuthorInfo and one entry in three parallel
 * lists that link work, person and role; annotated fields pass through exchangeChar, and the two
 * date columns are reformatted by exchangeDay and exchangeDay2. Progress and the final result are
 * written as text to a shared preference. The static instance field, set under the class lock,
 * makes a second run return at once while one is in progress.
 */
package jp.gr.java_conf.shogo.aozora;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

/**
 * csvファイルを読み込んでDBに登録するクラス
 */
public class BooklistUpdater extends Thread {

    /**
     * Reader buffer of 400 KB (409,600 chars) for the list file.
     */
    private static final int BUFFERSIZE = 1024 * 400;

    /**
     * Preference key under which the progress or result message is stored.
     */
    private static final String KEY = "listdownload";

    /**
     * The updater now running, or null; run uses it to refuse a second concurrent import.
     */
    private static BooklistUpdater instance = null;

    private Context context;
    /**
     * Special-character lookup passed to BookReader.getExChar; run creates it before inputDatabase
     * because exchangeChar needs it while lines are parsed.
     */
    private ExChar exc;
    private SharedPreferences pref;

    /**
     * Zip archive to import; its parent directory receives the extracted CSV.
     */
    private File downloadedfile;

    public BooklistUpdater(Context context, File f) {
        super();
        this.context = context;
        downloadedfile = f;
        pref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * commit stores the value before returning, so each status message is saved in the order the
     * steps happen.
     */
    private void savePreference(String v) {
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putString(KEY, v);
        prefEditor.commit();
    }

    @Override
    public void run() {

        // 二重起動させない
        synchronized (BooklistUpdater.class) {
            // The check and the set happen under the same class lock, so when two updaters start
            // together only one proceeds.
            if(instance != null) {
                return;
            }
            instance = this;
        }

        try {
            // Reports that the download stage is done before the slower extraction and import
            // begin.
            savePreference(context.getString(R.string.updating) + " " + context.getString(R.string.downloadfinish));

            // ZIPファイルを展開
            File unziped = Utility.unZip(downloadedfile, downloadedfile.getParentFile(), ".csv", true);
            // 外字管理クラスを設定
            exc = new ExChar(context);
            // データベースに登録
            inputDatabase(context, unziped);

        } catch (Exception e) {
            Log.d("BooklistUpdater", Utility.toStack(e));
        } finally {
            // Drops the context and file references and clears instance so a later updater can
            // run; this happens after a failure too.
            exc = null;
            context = null;
            downloadedfile = null;
            instance = null;
        }
    }

    @Override
    public synchronized void start() {
        super.start();
    }

    // データベースにインポートする
    private void inputDatabase(Context context, File target) {
        BufferedReader reader = null;
        DatabaseHelper helper = null;

        try {
            // ファイルを開き、ヘッダ行から項目位置を取得
            reader = new BufferedReader(
                    new InputStreamReader(
                            new FileInputStream(target), "Windows-31J"), BUFFERSIZE);
            // The first line is the header. Limit -1 reads it whole, and cols null turns off
            // character conversion. A column name missing from the header maps to -1.
            int[] header = getCols(splitCsv(reader, -1, null));
            // max is the highest column index needed. For example, if the URL is column 45 and no
            // needed column comes later, splitCsv stops each data line after 46 fields and skips
            // the rest.
            int max = header[0];
            for (int i = 1; i < header.length; i++) {
                if (max < header[i]) {
                    max = header[i];
                }
            }
            // The sets keep one entry per equal DocumentInfo or AuthorInfo, as decided by those
            // classes' equals and hashCode.
            HashSet<DocumentInfo> bookslist = new HashSet<DocumentInfo>();         // 作品リスト
            HashSet<AuthorInfo> authorslist = new HashSet<AuthorInfo>();           // 人名リスト
            // These three lists grow together, one entry per data line, so index i links
            // bookpos[i], authorpos[i] and roleflags[i].
            ArrayList<Integer> bookpos = new ArrayList<Integer>();                 // 作品ID
            ArrayList<Integer> authorpos = new ArrayList<Integer>();               // 著者ID
            ArrayList<String> roleflags = new ArrayList<String>();                 // 役割フラグ

            while (true) {
                // データ読み込み
                DocumentInfo di = new DocumentInfo();
                AuthorInfo ai = new AuthorInfo();
                ArrayList<String> lne = splitCsv(reader, max, header);
                // null means end of file. A line with max or fewer fields cannot hold every needed
                // column, so it is skipped.
                if (lne == null) {
                    break;
                } else if (lne.size() <= max) {
                    continue;
                }

                // 作品テーブル
                di.setNo(Integer.parseInt(lne.get(header[0])));                        // 作品ID
                di.setTitle(lne.get(header[1]));                                      // 作品名
                di.setTitleR(lne.get(header[2]));                                     // 作品名読み
                di.setTitleS(lne.get(header[3]));                                     // ソート用読み
                di.setSubtitle(lne.get(header[4]));                                   // 副題
                di.setSubtitleR(lne.get(header[5]));                                  // 副題読み
                di.setKanatype(lne.get(header[6]));                                   // 文字遣い種別
                di.setRight("あり".equals(lne.get(header[7])));                         // 作品著作権フラグ
                // The publication date uses year-month-day with hyphens, and the first-edition
                // date uses the bracketed era form; both end up as y/m/d.
                di.setOpenday(exchangeDay2(lne.get(header[8])));                              // 公開日
                di.setOriginalday(exchangeDay(lne.get(header[17])));                              // 底本初版発行年1

                // zipまたはtxtのURLのみ登録する
                String flname = lne.get(header[18]);
                // Only a link whose lowercased text contains .zip or .txt after its first
                // character is kept, and it is stored in its original case. For example, a link
                // ending in .zip is stored, while an .html link becomes empty.
                if (flname == null) {
                    di.setUrl("");
                } else {
                    flname = flname.toLowerCase(Locale.JAPANESE);
                    if(flname.lastIndexOf(".zip") > 0 || flname.lastIndexOf(".txt") > 0) {
                        di.setUrl(lne.get(header[18]));                                // テキストファイルURL(zip or txt)
                    } else {
                        di.setUrl("");
                    }
                }

                // 集合に登録
                bookslist.add(di);

                // 作者テーブル
                ai.setAuthorno(Integer.parseInt(lne.get(header[9])));                 // 人物ID
                // Surname and given name are joined with one space, so an empty given name leaves
                // a trailing space.
                ai.setAuthor(lne.get(header[10]) + " " + lne.get(header[11]));       // 姓 名
                ai.setAuthorR(lne.get(header[12]) + " " + lne.get(header[13]));      // 姓読み 名読み
                ai.setAuthorS(lne.get(header[14]) + " " + lne.get(header[15]));      // 姓読みソート用 名読みソート用
                // 集合に登録
                authorslist.add(ai);

                // 関連テーブル用リストを設定
                bookpos.add(di.getNo());
                authorpos.add(ai.getAuthorno());
                roleflags.add(lne.get(header[16]));

                // 100件おきにお知らせ
                if (bookslist.size() % 100 == 0) {
                    // The message is written whenever the set size is a multiple of 100; the size
                    // counts distinct works, not lines.
                    savePreference(context.getString(R.string.updating) + " " + bookslist.size() + context.getString(R.string.bookreaded));
                }
            }
            savePreference(context.getString(R.string.updating) + " " + bookslist.size() + context.getString(R.string.bookreadedfinish));

            // Tables are written only after the whole file is read, in this order: works, then
            // authors, then the relation lists.
            helper = DatabaseHelper.getInstance(context);
            // 作品テーブル処理
            helper.updateDocs(bookslist);
            // 著者テーブル処理
            helper.updateAuthors(authorslist);
            // 関連テーブル処理
            helper.updateRelation(bookpos, authorpos, roleflags);

            // The success message carries the current time from DatabaseHelper.
            savePreference(DatabaseHelper.getNow() + " 更新");

        } catch (Exception e) {
            // Any failure while reading or writing, including a bad number, replaces the status
            // with an error message and the time.
            savePreference("更新エラー " + DatabaseHelper.getNow());
            Log.d("inputDatabase", Utility.toStack(e));
        } finally {
            // Cleanup runs in every case: the reader and helper are closed, and the extracted CSV
            // is deleted whether or not the import succeeded.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
            }
            if (helper != null) {
                helper.close();
            }
            // ファイルを削除
            target.delete();

        }
    }

    // takes care of Format of "1954（昭和29）年7月15日"
    private String exchangeDay(String orgday) {
        // Take 1954（昭和29）年7月15日: the opening bracket is at index 4, so the year is 1954. The month
        // lies between 年 and 月, and the day between 月 and 日, giving 1954/7/15. A missing 年, 月 or 日
        // gives an empty string.
        if(orgday == null || "".equals(orgday)) {
            return "";
        }

        int s1 = orgday.indexOf("（");
        int s2 = orgday.indexOf("年");
        if(s2 <= 0) {
            return "";
        }
        int s3 = orgday.indexOf("月", s2 + 1);
        if(s3 <= 0) {
            return "";
        }
        int s4 = orgday.indexOf("日", s3 + 1);
        if(s4 <= 0) {
            return "";
        }

        String targetday = "";
        // Without a bracket, the year is everything before 年.
        if(s1 >= 0) {
            // 年の部分
            targetday += orgday.substring(0, s1).trim();
        } else {
            // 年の部分
            targetday += orgday.substring(0, s2).trim();
        }

        // 年月日の区切り
        targetday += "/";
        // 月の部分
        targetday += orgday.substring(s2 + 1, s3).trim();
        // 年月日の区切り
        targetday += "/";
        // 日の部分
        targetday += orgday.substring(s3 + 1, s4).trim();

        return targetday;
    }

    // takes care of Format of "2005-01-01"
    private String exchangeDay2(String orgday) {
        // For 2005-01-01, the text is split at its two hyphens and parseInt drops leading zeros,
        // giving 2005/1/1. Fewer than two hyphens gives an empty string.
        if(orgday == null || "".equals(orgday)) {
            return "";
        }

        int s1 = orgday.indexOf("-");

        if(s1 <= 0) {
            return "";
        }
        int s2 = orgday.indexOf("-", s1 + 1);
        if(s2 <= 0) {
            return "";
        }

        // A part that is not a number throws NumberFormatException to inputDatabase, which ends
        // the import there.
        int y = Integer.parseInt(orgday.substring(0, s1).trim());
        int m = Integer.parseInt(orgday.substring(s1 + 1, s2).trim());
        int d = Integer.parseInt(orgday.substring(s2 + 1).trim());

        return String.valueOf(y) + "/" + String.valueOf(m) + "/" + String.valueOf(d);
    }

    // 利用する項目の取得
    private static final String[] titlenames = {
            "作品ID" , // 0
            "作品名" , // 1
            "作品名読み" , // 2
            "ソート用読み" , // 3
            "副題" , // 4
            "副題読み" , // 5
            "文字遣い種別" , // 6
            "作品著作権フラグ" , // 7
            "公開日" , // 8
            "人物ID" , // 9
            "姓" , // 10
            "名" , // 11
            "姓読み" , // 12
            "名読み" , // 13
            "姓読みソート用" , // 14
            "名読みソート用" , // 15
            "役割フラグ" , // 16
            "底本初版発行年1" , // 17
            "テキストファイルURL"  // 18
    };

    // 項目をキーに項目の位置を返す
    private int[] getCols(ArrayList<String> splitCsv) {
        // Entry i is the position of titlenames[i] in the header row, or -1 if it is absent, so
        // header[i] in inputDatabase is the column of the item numbered i in titlenames.
        int[] result = new int[titlenames.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = splitCsv.indexOf(titlenames[i]);
        }
        return result;
    }

    // csvファイル読み込み
    private ArrayList<String> splitCsv(BufferedReader br, int limit, int[] cols) throws IOException {

        // Reads one logical line character by character, so a quoted field may span line breaks.
        // Fields split on commas outside quotes, and the quote characters themselves are not kept.
        ArrayList<String> result = new ArrayList<String>();
        StringBuilder buf = new StringBuilder();

        int wd;
        int next = -1;

        // 一文字読み込み
        wd = br.read();
        // null is returned only when the stream is already at its end; an empty line still yields
        // one empty field.
        if (wd < 0) {
            return null;
        }

        // inQuote marks a quoted field, inGaiji marks the current field for exchangeChar, and
        // irefmode marks that the digits of a numeric reference are being read.
        boolean inQuote = false;
        boolean inGaiji = false;
        boolean irefmode = false;
        int irefcode = 0;
        while (wd >= 0) {
            // "&#NNNN;" is read as decimal digits up to ';' and stored as one char, inside or
            // outside quotes; e.g. "&#8723;" gives U+2213.
            if (irefmode) {
                // 数値文字参照をセミコロンまで読む
                if (wd == ';') {
                    irefmode = false;
                    buf.append((char) irefcode);
                    irefcode = 0;
                } else {
                    irefcode *= 10;
                    irefcode += (wd - '0');
                }
            } else if (wd == '&') {  //文字参照
                // mark(1) lets one character be peeked. If it is not #, reset hands it back to be
                // read normally and the & is kept. An & at end of input is kept and ends the line.
                br.mark(1);
                next = br.read();
                if (next < 0) {
                    buf.append('&');
                    break;
                }
                //&#8723;
                if (next == '#') {
                    irefmode = true;
                } else {
                    buf.append('&');
                    br.reset();
                }
            }
            //文字列内に改行を含む。作品名など
            else if (inQuote) {
                // A doubled quote inside quotes is a literal quote. Any other character after a
                // quote ends the quoted part and is read again as ordinary input.
                if (wd == '\"') {
                    br.mark(1);
                    next = br.read();
                    if (next < 0) {
                        break;
                    }
                    if (next == '\"') {
                        buf.append('\"');
                    } else {
                        br.reset();
                        inQuote = false;
                    }
                } else if (wd == 65283) {
                    // In a column listed in cols, the character 65283 marks the field for
                    // exchangeChar when the field ends. With cols null, nothing is converted.
                    if (contains(cols, result.size())) {
                        inGaiji = true;
                    }
                    buf.append((char) wd);
                } else {
                    buf.append((char) wd);
                }
            } else if (wd == '\"') { //ダブルクオーテーションの場合
                inQuote = true;
            } else if (wd == ',') { //カンマの場合

                if (inGaiji) {
                    result.add(exchangeChar(buf.toString()));
                    inGaiji = false;
                } else {
                    result.add(buf.toString());
                }
                //行の項目数を超えたら処理をやめてしまう
                if (limit < result.size() && limit >= 0) {
                    // 行の残りを改行まで読み飛ばす
                    next = br.read();
                    // More than limit fields are collected at this point. The rest of the physical
                    // line is skipped up to CR, LF or CRLF, and the fields so far are returned, so
                    // limit 45 returns 46 fields.
                    while (true) {
                        if (next < 0 || next == 13 || next == 10) {
                            break;
                        } else {
                            next = br.read();
                        }
                    }
                    if (next == 13) {
                        br.mark(1);
                        if (br.read() != 10) {
                            br.reset();
                        }
                    }
                    return result;
                }
                //カンマで区切ったのでまた0に戻る
                buf = new StringBuilder();
            } else if (wd == 13) { // Enter(\r)の場合、\n続くかチェック

                // A CR ends the line, and a following LF is consumed so that CRLF counts as one
                // break.
                br.mark(1);
                if (br.read() != 10) {  // \n ではなかったら、もとに戻す。
                    br.reset();
                }
                break;
            } else if (wd == 10) {  // \nで終了
                break;
            } else {
                buf.append((char) wd);
            }
            // 次を読み込み
            wd = br.read();
        }
        // The last field has no trailing comma, so it is added here.
        if (inGaiji) {
            result.add(exchangeChar(buf.toString()));
        } else {
            result.add(buf.toString());
        }
        return result;
    }

    // 外字変換
    private String exchangeChar(String src) {

        //　外字があれば変換する
        while (true) {
            // Finds the first annotation opening and the first closing bracket from index 2, then
            // looks up the text between them with BookReader.getExChar.
            int first = src.indexOf("［＃");//"＃"は外字を含み、注記のはじまりを表します。
            int last = src.indexOf("］", 2);

            if (first < 0 || last < first) {
                //外字は含まない。
                return src;
            }

            String s_start = src.substring(0, first);
            String s_end = src.substring(last + 1);
            String code = src.substring(first + 2, last);

            int unicode = BookReader.getExChar(code, exc, null);
            // 該当しない外字の場合
            if (unicode < 0) {
                // For an unknown code, the annotation is dropped and the method returns at once,
                // so later annotations in the string stay as they are.
                return s_start + s_end;
            }

            //注記より前に『※』があればそれを、なければ注記中の「」内の文字列を外字に置き換える。
            String gaiji = "※";
            // The character to replace is ※ if one appears before the annotation; otherwise it is
            // the text inside 「」 in the annotation. For example, X※［＃code］Y with a known code
            // becomes X, then the code point, then Y.
            if (s_start.lastIndexOf("※") >= 0) {
                gaiji = "※";
            } else {
                int fi = src.indexOf("「", first + 2);
                int fi2 = src.indexOf("」", first + 3);
                if (fi >= 0 && fi2 > fi) {
                    gaiji = src.substring(fi + 1, fi2);
                } else {
                    gaiji = null;
                }
            }

            StringBuilder buf = new StringBuilder();
            // If there is no target, or the target is not found before the annotation, the code
            // point is appended after the preceding text and the case is logged.
            if (gaiji == null) {  // エラーの場合
                buf.append(s_start);
                buf.appendCodePoint(unicode);
                Log.d("gaiji error", src);
            } else {
                int fi = s_start.lastIndexOf(gaiji);
                if (fi < 0) {  // エラーの場合
                    buf.append(s_start);
                    buf.appendCodePoint(unicode);
                    Log.d("gaiji error", src);
                } else {
                    // Replaces the last occurrence of the target before the annotation.
                    buf.append(s_start.substring(0, fi));
                    buf.appendCodePoint(unicode);
                    buf.append(s_start.substring(fi + gaiji.length()));
                }
            }
            buf.append(s_end);
            // The loop runs again on the rewritten string to handle the next annotation.
            src = buf.toString();
        }
    }

    // 要素のチェック
    private boolean contains(int[] header, int pos) {
        // A null array holds no column, so the result is false.
        if (header != null) {
            for (int i = 0; i < header.length; i++) {
                if (header[i] == pos) {
                    return true;
                }
            }
        }
        return false;
    }

}
