/*
 * Lists the custom searches saved in the database and lets the user show, rename, delete or add
 * them; isTextFile picks which of the two kinds of search is used. A tap or a long press on a row
 * opens the same menu. Showing a search passes its stored parameter to the activity and closes the
 * dialog. Adding and renaming go through CustomSearchNameDialog, which calls back isNameDuplex to
 * check the name and setCustom to save it. Each change ends in update, which reloads the list from
 * the database.
 */
package jp.gr.java_conf.shogo.aozora;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

public class CustomSearchDialog extends Dialog implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnClickListener {

    private AozoraBooksActivity context;
    private DatabaseHelper databaseHelper;

    private Button cancel, add;
    private ListView customs;
    private CustomSearchAdapter listadapter;
    /**
     * Picks which set of custom searches is read, saved and deleted, and which parameter type
     * getParam is cast to. It is fixed when the dialog is built.
     */
    private boolean isTextFile;

    public CustomSearchDialog(AozoraBooksActivity context, DatabaseHelper databaseHelper, boolean isTextFile) {
        super(context);

        this.context = context;
        this.databaseHelper = databaseHelper;
        this.isTextFile = isTextFile;

        setContentView(R.layout.customsearch);
        setTitle(R.string.customsearch);
        setCanceledOnTouchOutside(true);

        cancel = (Button)findViewById(R.id.cancelbutton);
        add = (Button)findViewById(R.id.addbutton);
        customs = (ListView)findViewById(R.id.customlist);

        cancel.setOnClickListener(this);
        add.setOnClickListener(this);
        customs.setOnItemClickListener(this);
        customs.setOnItemLongClickListener(this);

        // Called last, because update needs the customs view to exist.
        update();
    }

    /**
     * Reloads the entries from the database. The first call creates the adapter. Later calls empty
     * that same adapter and refill it, so the ListView keeps one adapter, and an empty result
     * leaves an empty list.
     */
    private void update() {

        ArrayList<CustomSearch> customSearch = databaseHelper.getCustomSearch(isTextFile);
        if (listadapter == null) {
            listadapter = new CustomSearchAdapter(context, customSearch);
            customs.setAdapter(listadapter);
        } else {
            listadapter.clear();
            for (CustomSearch custom : customSearch) {
                listadapter.add(custom);
            }
        }
    }

    public void onClick(View view) {
        if (cancel.equals(view)) {
            dismiss();
        } else if (add.equals(view)) {
            addCustom();
        }
    }

    /**
     * A plain tap does the same as a long press and opens the same menu.
     */
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        onItemLongClick(adapter, view, position, id);
    }

    public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
        final CustomSearch item = (CustomSearch)customs.getItemAtPosition(position);
        new AlertDialog.Builder(context).setTitle(item.getName()).setItems(R.array.customlistmenu, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // which is the index of the chosen row in R.array.customlistmenu, so these cases
                // must follow that array's order.
                switch (which) {
                case 0:
                    // 表示
                    if (isTextFile) {
                        // The stored parameter is read in the form that matches isTextFile, then
                        // cast to the type that the activity's select overload expects. Of the
                        // three menu items, only this one closes the dialog.
                        context.select((TextSelectParameter)item.getParam(context, true));
                    } else {
                        context.select((SelectParameter)item.getParam(context, false));
                    }
                    dismiss();
                    break;
                case 1:
                    // 編集
                    editCustom(item);
                    break;
                case 2:
                    // 削除
                    deleteCustom(item);
                    break;
                }
            }
        }).show();
        // 長押しを消費したことにして、指を離した時のクリックでもう一つメニューを開かない
        return true;
    }

    private void addCustom() {
        new CustomSearchNameDialog(context, this, null).show();
    }

    private void editCustom(CustomSearch custom) {
        new CustomSearchNameDialog(context, this, custom).show();
    }

    private void deleteCustom(final CustomSearch item) {
        new AlertDialog.Builder(context)
        .setTitle(item.getName())
        .setMessage(context.getString(R.string.deletecustomsearchconfirm))
        .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Deletes the database row first, then the entry's stored parameter, then reloads
                // so the row disappears from the list.
                databaseHelper.deleteCustomSearch(item.getId(), isTextFile);

                item.deleteParam(context, isTextFile);

                update();
            }
        }).setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // 何もしない
            }
        }).show();
    }

    /**
     * 名前が重複しているか判断する。
     * @param name
     * @return
     */
    public boolean isNameDuplex(String name, CustomSearch c) {
        return databaseHelper.isCustomSearchExists(name, c, isTextFile);
    }

    /**
     * Called by CustomSearchNameDialog once the name has passed its checks. New and renamed
     * entries go through the same database call. An id below zero marks an entry not yet stored;
     * such an entry takes the returned id and the activity's last select parameter of the matching
     * kind. A renamed entry keeps its id and its parameter.
     */
    public void setCustom(CustomSearch custom) {
        long id = databaseHelper.addCustomSearch(custom, isTextFile);

        if (custom.getId() < 0) {
            custom.setId(id);
            if (isTextFile) {
                custom.setParam(context, context.getLastTextSelectParam(), true);
            } else {
                custom.setParam(context, context.getLastSelectParam(), false);
            }
        }

        update();
    }
}
