/*
 * Asks for the name of a custom search, leaving the field empty for a new one or filling it with
 * the current name when editing, and keeps the soft keyboard shown. On OK it rejects a blank or
 * duplicate name with a toast and stays open. Otherwise it creates the entry if needed, sets the
 * name, hands the entry to the parent's setCustom and closes.
 */
package jp.gr.java_conf.shogo.aozora;

import android.app.Dialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class CustomSearchNameDialog extends Dialog implements View.OnClickListener {

    private AozoraBooksActivity context;
    private CustomSearchDialog parent;

    private Button cancel, ok;
    private EditText edit;

    private CustomSearch custom;

    public CustomSearchNameDialog(AozoraBooksActivity context, CustomSearchDialog parent, CustomSearch custom) {
        super(context);

        this.context = context;
        this.parent = parent;
        this.custom = custom;

        setContentView(R.layout.customsearchname);
        setTitle(R.string.customsearch);
        setCanceledOnTouchOutside(true);

        cancel = (Button)findViewById(R.id.cancelbutton);
        ok = (Button)findViewById(R.id.okbutton);
        edit = (EditText)findViewById(R.id.searchname);

        if (custom != null) {
            edit.setText(custom.getName());
        }

        cancel.setOnClickListener(this);
        ok.setOnClickListener(this);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    public void onClick(View view) {
        // Cancel does nothing in this branch and goes on to the dismiss at the end.
        if (cancel.equals(view)) {
        } else if (ok.equals(view)) {
            String name = edit.getText().toString();
            // A name made only of whitespace counts as empty, so "  " is refused.
            if (name.trim().length() == 0) {
                Toast.makeText(context, R.string.customsearchnamenot, Toast.LENGTH_LONG).show();
                return;
            } else if (parent.isNameDuplex(name, custom)) {
                Toast.makeText(context, R.string.customsearchnameduplex, Toast.LENGTH_LONG).show();
                return;
            } else {
                if (custom == null) {
                    custom = new CustomSearch();
                }
                // The name is saved as typed, without trimming, so leading and trailing spaces are
                // kept.
                custom.setName(edit.getText().toString());

                parent.setCustom(custom);
            }
        }

        dismiss();
    }
}
