/*
 * Callback through which the file dialog reports the chosen files, with its type and id.
 */
package jp.gr.java_conf.shogo.aozora;

import java.io.File;
import java.util.ArrayList;

public interface FileSelectListener {
    public void onFileSelected(ArrayList<File> list, int type, int id);
}
