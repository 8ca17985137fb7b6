/*
 * Shows a dictionary entry in a DictionaryVTextView, with buttons to page within it, step back and
 * forward between items, and close. The view is set up last, after all listeners are registered,
 * and it receives this dialog. buttonUpdate enables each arrow button from the view's current
 * state.
 */
package jp.gr.java_conf.shogo.aozora;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

public class DictionaryDialog extends Dialog implements View.OnClickListener {

    private Button closebutton;
    private ImageButton prebutton, nextbutton, backbutton, forwardbutton;
    private DictionaryVTextView dictionaryview;

    public DictionaryDialog(Context context, EpwingHonmon honmon, EpwingEntry entry, PageLayout layout) {
        super(context);

        setContentView(R.layout.dictionary);

        dictionaryview = (DictionaryVTextView)findViewById(R.id.dictionaryview);
        prebutton = (ImageButton)findViewById(R.id.dictionary_prev);
        nextbutton = (ImageButton)findViewById(R.id.dictionary_next);
        closebutton = (Button)findViewById(R.id.dictionary_close);
        backbutton = (ImageButton)findViewById(R.id.dictionary_back);
        forwardbutton = (ImageButton)findViewById(R.id.dictionary_forward);

        prebutton.setOnClickListener(this);
        nextbutton.setOnClickListener(this);
        closebutton.setOnClickListener(this);
        backbutton.setOnClickListener(this);
        forwardbutton.setOnClickListener(this);

        setCanceledOnTouchOutside(true);

        dictionaryview.init(this, honmon, entry, layout);
    }

    public void buttonUpdate() {
        prebutton.setEnabled(dictionaryview.isPrevious());
        nextbutton.setEnabled(dictionaryview.isNext());
        backbutton.setEnabled(dictionaryview.isBack());
        forwardbutton.setEnabled(dictionaryview.isForward());
    }

    /**
     * The previous and next buttons page with movePage(false) and movePage(true). Back and forward
     * step between items with moveItem(false) and moveItem(true).
     */
    public void onClick(View view) {
        if (closebutton.equals(view)) {
            dismiss();
        } else if (prebutton.equals(view)) {
            dictionaryview.movePage(false);
        } else if (nextbutton.equals(view)) {
            dictionaryview.movePage(true);
        } else if (backbutton.equals(view)) {
            dictionaryview.moveItem(false);
        } else if (forwardbutton.equals(view)) {
            dictionaryview.moveItem(true);
        }
    }
}
