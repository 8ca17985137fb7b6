/*
 * Lists index entries in a dialog and acts on the chosen one. A tap jumps to the entry's page or
 * opens its image, and a long press hands the entry to the activity's extension handling. When a
 * page limit is given, entries beyond it are held back behind one expand entry at the end of the
 * list. Choosing that entry appends them without closing the dialog.
 */
package jp.gr.java_conf.shogo.aozora;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

/** 目次ダイアログ */
public class IndexDialog extends Dialog implements AdapterView.OnItemClickListener, android.view.View.OnClickListener, android.widget.AdapterView.OnItemLongClickListener {
	/** メインアクティビティ */
	private BookActivity activity;
	/** 目次表示用リスト */
	private ListView indexlist;
	/** キャンセルボタン */
	private Button cacnelbutton;
	/** 展開用項目 */
    private IndexItem expand;
	/** 展開対象リスト */
    private ArrayList<IndexItem> afteritem;
        
    /**
     * コンストラクタ
     * @param activity メインアクティビティ
     * @param index 目次項目リスト
     * @param maxpage 初期表示するページの上限
     */
	public IndexDialog(BookActivity activity, ArrayList<IndexItem> index, int maxpage) {
		 super(activity);
		 this.activity = activity;
		 setContentView(R.layout.indexview);
	     this.indexlist = (ListView)findViewById(R.id.indexlistView);
	     this.cacnelbutton = (Button)findViewById(R.id.indexcancelbutton);
	     this.indexlist.setOnItemClickListener(this);
	     this.indexlist.setOnItemLongClickListener(this);
	     this.cacnelbutton.setOnClickListener(this);
	     this.afteritem = null;
	     this.expand = null;
	     // Moves every entry whose page exceeds maxpage out of the caller's list. After each
	     // removal i is stepped back, so the entry shifted into that slot is still checked. With
	     // pages 0, 5 and 12 and maxpage 10, the list keeps 0 and 5, and 12 is held back.
	     if (maxpage >= 0) {
	    	 ArrayList<IndexItem> borderitem = new ArrayList<IndexItem>();
	    	 for (int i = 0; i < index.size(); i++) {
	    		 IndexItem item = index.get(i);
	    		 if (item.getPage() > maxpage) {
	    			 borderitem.add(item);
	    			 index.remove(i);
	    			 i--;
	    		 }
	    	 }
	    	 // The expand entry is added only when something was held back. Otherwise expand and
	    	 // afteritem stay null, and comparing an entry with null never matches.
	    	 if (borderitem.size() > 0) {
	    		 this.expand = new IndexItem(0, activity.getString(R.string.expand), -1, -1, 0, -1);
	    		 index.add(this.expand);
		    	 this.afteritem = borderitem; 
	    	 }
	     }
	     this.indexlist.setAdapter(new IndexAdapter(activity, index));
	     setCanceledOnTouchOutside(true);
	     setTitle(R.string.index);
	}

	/* (非 Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		IndexItem item = (IndexItem) indexlist.getItemAtPosition(position);
		if (item.equals(this.expand)) {
			expand();
		} else {
			if (item.getType() == 11) {
				activity.showImageDialog(item.getTextext(), item.getText(), false);
			} else {
		        int topPage = item.getPage(); // 移動先ページ
	            // changePage receives the page plus one, the same number the index shows as its
	            // label.
	            activity.changePage(topPage + 1);
			}
	        dismiss();
		}
	}
	
	/* (非 Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		dismiss();
	}

	/* (非 Javadoc)
	 * @see android.widget.AdapterView.OnItemLongClickListener#onItemLongClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		IndexItem item = (IndexItem) indexlist.getItemAtPosition(position);
		if (item.equals(this.expand)) {
			expand();
		} else {
			activity.selectExtensionOperation(item);
		    dismiss();
		}
		return true;
	}

	/**
	 * リスト内の展開項目を展開する
	 */
	private void expand() {
		  ((IndexAdapter)indexlist.getAdapter()).remove(this.expand);
		  // Adding through the adapter updates the visible list. Clearing afteritem afterwards
		  // leaves the held-back entries only in the adapter.
		  for (IndexItem it : this.afteritem) {
				  ((IndexAdapter)indexlist.getAdapter()).add(it);
		  }
		  this.afteritem.clear();
	}

}
