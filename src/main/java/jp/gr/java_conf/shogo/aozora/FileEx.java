/*
 * Wraps a File and works out, once at construction, what a file list shows: a formatted
 * modification date, a size string with a unit suffix, an upper-case extension tag, and the text
 * and background colors for that tag. The constructor must set the tag before picking colors,
 * since the color lookup matches on it; the selection flag is the only value a public setter
 * changes afterwards.
 */
package jp.gr.java_conf.shogo.aozora;

import android.text.format.DateFormat;

import java.io.File;
import java.io.FileInputStream;
import java.text.NumberFormat;
import java.util.Locale;

public class FileEx extends File {

  private static final long serialVersionUID = 7309123681604893047L;
  /**
   * EXT_TYPE, EXT_COLOR_F and EXT_COLOR_B are parallel, so index i of each color array belongs to
   * the tag at index i, with index 0 as the fallback for tags not listed.
   */
  private static final String[] EXT_TYPE = {"","/","ZIP","TXT","JPG","GIF","BMP","PNG","TTF","APK","HTM","TTC","OTF"};
  private static final int[] EXT_COLOR_F = {0xff808080,0xffffffff,0xffffffff,0xff000000,0xffffffff,//0,1,2,3,4,
      0xffffffff,0xffffffff,0xffffffff,0xffffffff,0xffffffff,0xffffffff,0xffffffff,0xffffffff};//5,6,7,8,9,10,11,12
  private static final int[] EXT_COLOR_B = {0xffffffff,0xffedcd65,0xff1036a4,0xfff0eec0,0xff91de5f,//0,1,2,3,4,
      0xff1d3d07,0xff087459,0xff5cb78c,0xff808080,0xfff2793f,0xffef99f5,0xffa0a0a0,0xff606060};//5,6,7,8,9,10,11,12
  private int fgcolor;
  private int bgcolor;
  private boolean selcted = false;
  /**
   * Runs after the File constructor has set the path and before the constructor body, so the date
   * formatting there already sees the timestamp.
   */
  private long longdate = this.lastModified();
  private long longsize;
  private String date;
  private String size;
  private String ext;//see EXT_TYPE
  private static final NumberFormat numberformat =  NumberFormat.getNumberInstance();
  static{
    numberformat.setMaximumFractionDigits(2);
  }

  public FileEx(File file) {//別Fileを元にしたコンストラクタ
    super(file.getAbsolutePath());
    date = DateFormat.format("yyyy/M/d H:m:s", longdate).toString();
    size = "";
    if(this.isDirectory()){
      this.ext = "/";
    }else{
      int extIndex = super.getName().lastIndexOf('.');//dotのindex
      if(extIndex < 0){
        this.ext = "";
      }else{
        // Takes the text after the last dot: "a.jpeg" becomes "JPEG" and then "JPG", while
        // "b.docx" has four letters and becomes the empty tag; other tags of three letters or
        // fewer are kept even if EXT_TYPE lacks them.
        this.ext = super.getName().substring((extIndex+1)).toUpperCase(Locale.JAPANESE);//指定したindexの次にcursorがあるように位置取り
        if (this.ext.equals("JPEG")){
          this.ext = "JPG";
        }else if(this.ext.equals("HTML")){
          this.ext = "HTM";
        }else if(this.ext.length()>3){
          this.ext = "";
        }
      }
    }
    this.setFgBgcolor();
    this.setSize();
  }

  public String getExt(){
    return this.ext;
  }
  public int getFgcolor(){
    return this.fgcolor;
  }
  public int getBgcolor(){
    return this.bgcolor;
  }
  private void setFgBgcolor(){
    for(int i=0; i<EXT_TYPE.length;i++){
      if(EXT_TYPE[i].equals(this.ext)){
        fgcolor = EXT_COLOR_F[i];
        bgcolor = EXT_COLOR_B[i];
        return;
      }
    }
    fgcolor = EXT_COLOR_F[0];
    bgcolor = EXT_COLOR_B[0];
  }
  public boolean isSelcted() {
    return selcted;
  }
  public void setSelcted(boolean selcted) {
    this.selcted = selcted;
  }
  public long getLongdate() {
    return this.longdate;
  }
  public long getLongsize(){
    return this.longsize;
  }
  public String getDate(){
    return this.date;
  }
  public String getSize(){
    return this.size;
  }
  private void setSize(){
    this.longsize = 0L;
    // Directories keep a zero size and skip the suffix, so their size string stays empty.
    if(super.isDirectory())return;
    FileInputStream fi = null;
    try {
      // If opening the stream throws, the exception is swallowed and the size stays 0, shown as
      // "0B".
      fi = new FileInputStream(this);
      this.longsize = this.length();
    } catch (Exception e1) {
    } finally {
        try {
          if (fi != null) fi.close();
        } catch (Exception e) {
        }
    }

    // Divides by 1024 per unit and keeps at most two fraction digits, so 1,500,000 bytes is over
    // 1024*1024 and gives "1.43MB"; exactly 1024 bytes stays in the byte branch.
    if(this.longsize > 1024 * 1024 * 1024){//G
      this.size = numberformat.format((double)this.longsize/1024/1024/1024)+"G";
    }else if(this.longsize > 1024 * 1024){//M
      this.size = numberformat.format((double)this.longsize/1024/1024)+"M";
    }else if(this.longsize > 1024){//K
      this.size = numberformat.format((double)this.longsize/1024)+"K";
    }else{
      this.size = numberformat.format(this.longsize);
    }
    this.size += "B";

  }


  @Override
  public String toString(){
    if(this.isDirectory()){
      return "/" + this.getName();
    }else{
      return this.getName();
    }
  }

  public File getFile(){
    return this;
  }



}
