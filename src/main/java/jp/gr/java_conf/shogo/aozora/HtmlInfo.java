/*
 * Reads an HTML file's head to find its encoding and its title. The title defaults to the file
 * name without its .htm or .html ending. A first pass reads the bytes as ASCII only to find a
 * charset= declaration; a second pass reopens the file in that encoding and collects the text of
 * the title element, which may span lines. Both passes stop at a body tag or at a line starting
 * with </head>.
 */
package jp.gr.java_conf.shogo.aozora;

import android.text.Html;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

public class HtmlInfo {
    private String title;
    private String charcode;
    private File file;

    @SuppressWarnings("resource")
    public HtmlInfo(File file) {
        this.file = file;
        if (!this.file.exists()) return;

        this.title = this.file.getName();
        // Searching the lowercased name finds the ending in any case, so "Book.HTML" gives "Book".
        int index = this.title.toLowerCase(Locale.JAPANESE).indexOf(".html");
        if (index > 0) {
            this.title = this.title.substring(0, index);
        } else {
            this.title = this.title.substring(0, this.title.toLowerCase(Locale.JAPANESE).indexOf(".htm"));
        }

        BufferedReader br = null;

        // Shift_Jis is kept when no recognised charset is declared.
        this.charcode = "Shift_Jis";
        try {
            // ASCII decoding is enough here because only the ASCII charset names are searched for.
            br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "ASCII"));
            for (String line = br.readLine(); line != null; line = br.readLine()) {
                line = line.trim().toLowerCase(Locale.JAPANESE);
                if (line.indexOf("<body") >= 0 || line.indexOf("</head>") == 0) break;

                // Only the first line containing charset= is examined, and the search for a name
                // starts just after it. For example, charset=euc-jp gives EUC_JP, while an unknown
                // name keeps Shift_Jis.
                index = line.indexOf("charset=");
                if (index < 0) continue;
                else index += 8;

                if(line.indexOf("iso-2022-jp", index) >= 0) {
                    this.charcode = "ISO2022JP";
                } else if(line.indexOf("euc-jp", index) >= 0) {
                    this.charcode = "EUC_JP";
                } else if(line.indexOf("utf-8", index) >= 0 || line.indexOf("utf8", index) >= 0) {
                    this.charcode = "UTF-8";
                }
                break;
            }
            br.close();

            br = new BufferedReader(new InputStreamReader(new FileInputStream(file), this.charcode));
            // mode 0 looks for the opening title tag; mode 1 appends later lines until the closing
            // tag.
            int mode = 0;
            for (String line = br.readLine(); line != null; line = br.readLine()) {
                line = line.trim().toLowerCase(Locale.JAPANESE);
                if (line.indexOf("<body") >= 0 || line.indexOf("</head>") == 0) break;
                if (mode == 0) {
                    index = line.indexOf("<title");
                    if (index < 0) continue;
                    else index += 6;

                    index = line.indexOf(">", index);
                    if (index < 0) continue;

                    int index2 = line.indexOf("</title");
                    if (index2 < 0) {
                        // With no closing tag on this line, keep the text after > and continue on
                        // the following lines.
                        this.title = line.substring(index + 1).trim();
                        mode = 1;
                    } else {
                        this.title = line.substring(index + 1, index2).trim();
                        break;
                    }
                } else {
                    index = line.indexOf("</title");
                    if (index < 0) {
                        // Lines are joined without a separator; each one was already trimmed.
                        this.title += line;
                    } else {
                        this.title += line.substring(0, index);
                        break;
                    }
                }
            }

            // Entities such as &amp; are decoded. The title stays lowercased as read.
            this.title = Html.fromHtml(this.title).toString();
        } catch(IOException e) {
        } finally {
            try{br.close();} catch(Exception e) {}
        }
    }

    public String getCharcode() {
        return this.charcode;
    }

    public String getTitle() {
        return this.title;
    }

    public File getFile() {
        return this.file;
    }
}
