/*
 * Builds pages from dictionary text on a worker thread started by Dictionary. Each run starts from
 * the page carried over from the last run, if any, and its character count. It then reads text
 * chunks until the text ends or two pages exist. Link, subscript, superscript and bold notations
 * become extensions over their keyword, and other characters go to addChar. Every page built is
 * handed to the book, and the text source is closed.
 */
package jp.gr.java_conf.shogo.aozora;

import android.util.Log;

public class DictionaryReader extends BookReader {

    private EpwingHonmon honmon;

    public DictionaryReader(Dictionary book, EpwingHonmon honmon, PageText lastpage) {
        if (lastpage != null) {
            this.pages.add(lastpage);
            // Counting carries on from the end of the carried page, so new characters and
            // extension positions come after its text.
            this.totalcount = lastpage.getNextCount();
        }
        this.book = book;

        this.honmon = honmon;
    }

    public void run() {
        try {
            layout = book.getLayout();
            getDictionaryPage();
        } catch (Exception e) {
            Log.d("DictionaryReader - run", Utility.toStack(e));
        } finally {
            // Drops the references once a run ends, whether or not it failed.
            layout = null;
            section = null;
            pages = null;
            book = null;
        }
    }

    private void getDictionaryPage() {
        try {
            String honmontext;
            while (!honmon.isComplete()
                    && pages.size() < 2) {
                honmontext = honmon.getMainNext();
                for (int i=0; i < honmontext.length(); i++) {
                    int ch = honmontext.codePointAt(i);
                    // At a high surrogate, codePointAt already returned the whole character, so
                    // the low surrogate that follows is skipped. A lone low surrogate is skipped
                    // too.
                    if (Character.isLowSurrogate((char)ch) && ch < 0x10000) {
                        continue;
                    }
                    // "［＃" で始まる注記
                    if ( 65339 == ch && i < honmontext.length() - 1 && 65283 == honmontext.codePointAt(i + 1)) {
                        // Moves past the two bracket characters so that Notation starts at the
                        // body; adding notation.length() then jumps over the parsed notation.
                        i += 2;
                        Notation notation = new Notation(honmontext, i);
                        i += notation.length();
                        // Each handled notation adds its first keyword as text and marks an
                        // extension from the count before to the count after. A notation that
                        // matches none of these four is consumed without output.
                        if (notation.isMain("リンク＃", 0)) {
                            int start = totalcount;
                            addString(notation.getKeyword(0));
                            // For links, the second keyword is stored as the extension's string.
                            setExtension(start, totalcount - start, notation.getKeyword(1), 22);
                        } else if (notation.isMain("下付き小文字＃", 0)) {
                            int start = totalcount;
                            addString(notation.getKeyword(0));
                            setExtension(start, totalcount - start, "", 14);
                        } else if (notation.isMain("上付き小文字＃", 0)) {
                            int start = totalcount;
                            addString(notation.getKeyword(0));
                            setExtension(start, totalcount - start, "", 13);
                        } else if (notation.isMain("太字＃", 0)) {
                            int start = totalcount;
                            addString(notation.getKeyword(0));
                            setExtension(start, totalcount - start, "", 6);
                        }
                    } else {
                        addChar(ch);
                    }
                }
            }

            for (PageText page : pages) {
                book.addPage(page);
            }
        } catch (Exception e) {
            Log.d("getDictionaryPage", Utility.toStack(e));
        } finally {
            try {
                // Closed at the end of every call, even after an exception; a failure while
                // closing is ignored.
                honmon.close();
            } catch (Exception e) {
                // 握りつぶす
            }
        }
    }
}
