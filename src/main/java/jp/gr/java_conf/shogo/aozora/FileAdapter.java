/*
 * Fills each row of a file list from a FileEx item, inflating the filedetail layout only when no
 * recycled row is passed in. Each row shows the item's name, date, size and extension tag in the
 * tag's colors, plus a check mark whose visibility depends on setMultiple and the item's
 * selection.
 */
package jp.gr.java_conf.shogo.aozora;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class FileAdapter extends ArrayAdapter<FileEx> {

	 private LayoutInflater mInflater;
	 private boolean multiple;

	 public FileAdapter(Context context, List<FileEx> objects) {
	 super(context, 0, objects);
	 mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	 multiple=false;

	 }

	 @Override
	 public View getView(int position, View convertView, ViewGroup parent) {
		 if(convertView==null){
			 convertView = mInflater.inflate(R.layout.filedetail, null);
		 }
		 FileEx item = getItem(position);
		 ImageView filecheck=(ImageView)convertView.findViewById(R.id.filecheck);
		 // The check shows only in multiple mode for a selected non-directory; it is set in both
		 // branches because a recycled row keeps the visibility it had for its previous item.
		 if(this.multiple==true&&item.isDirectory()==false&&item.isSelcted()==true){
			 filecheck.setVisibility(TextView.VISIBLE);
		 }else{
			 filecheck.setVisibility(TextView.INVISIBLE);
		 }
		 if (item != null) {

			TextView name = (TextView)convertView.findViewById(R.id.filename);
	 	 	TextView updatetime = (TextView)convertView.findViewById(R.id.filedate);
	 	 	TextView bytes = (TextView)convertView.findViewById(R.id.filesize);
	 	 	TextView ext = (TextView)convertView.findViewById(R.id.exttext);

	 	 	name.setText(item.getName());
	 	 	updatetime.setText(item.getDate());
	 	 	bytes.setText(item.getSize());
	 	 	ext.setText(item.getExt());
	 	 	ext.setTextColor(item.getFgcolor());
	 	 	ext.setBackgroundColor(item.getBgcolor());

		 }
		 return convertView;
	 }
	 public void setMultiple(boolean mult){
		 this.multiple=mult;
	 }
}
