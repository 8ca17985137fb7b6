/*
 * Supplies the rows of kana buttons for AuthorDialog. Each of the ten data rows maps keys 1 to 5
 * to the five buttons of the aiueo layout, and SimpleAdapter sets the button texts from them.
 * getView then sends every button's clicks to the dialog and disables any button whose text is
 * empty.
 */
package jp.gr.java_conf.shogo.aozora;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SimpleAdapter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ButtonAdapter extends SimpleAdapter {

    // 五十音ボタンの表示データ（空文字のボタンは無効）
    private static final List<HashMap<String, String>> data = Arrays.asList(
            new HashMap<String, String>() {{
                put("1", "あ");
                put("2", "い");
                put("3", "う");
                put("4", "え");
                put("5", "お");
            }},
            new HashMap<String, String>() {{
                put("1", "か");
                put("2", "き");
                put("3", "く");
                put("4", "け");
                put("5", "こ");
            }},
            new HashMap<String, String>() {{
                put("1", "さ");
                put("2", "し");
                put("3", "す");
                put("4", "せ");
                put("5", "そ");
            }},
            new HashMap<String, String>() {{
                put("1", "た");
                put("2", "ち");
                put("3", "つ");
                put("4", "て");
                put("5", "と");
            }},
            new HashMap<String, String>() {{
                put("1", "な");
                put("2", "に");
                put("3", "ぬ");
                put("4", "ね");
                put("5", "の");
            }},
            new HashMap<String, String>() {{
                put("1", "は");
                put("2", "ひ");
                put("3", "ふ");
                put("4", "へ");
                put("5", "ほ");
            }},
            new HashMap<String, String>() {{
                put("1", "ま");
                put("2", "み");
                put("3", "む");
                put("4", "め");
                put("5", "も");
            }},
            new HashMap<String, String>() {{
                put("1", "や");
                // Empty texts occur only at positions 2 and 4 in this row and 3 in the わ row,
                // which is why getView tests only buttons 2 to 4.
                put("2", "");
                put("3", "ゆ");
                put("4", "");
                put("5", "よ");
            }},
            new HashMap<String, String>() {{
                put("1", "ら");
                put("2", "り");
                put("3", "る");
                put("4", "れ");
                put("5", "ろ");
            }},
            new HashMap<String, String>() {{
                put("1", "わ");
                put("2", "ゐ");
                put("3", "");
                put("4", "ゑ");
                put("5", "を");
            }}
    );

    /**
     * Key i fills to[i-1], so key 1 goes to aiueobutton1.
     */
    private static final String[] from = {"1", "2", "3", "4", "5"};
    private static final int[] to = {
            R.id.aiueobutton1, R.id.aiueobutton2, R.id.aiueobutton3,
            R.id.aiueobutton4, R.id.aiueobutton5
    };

    private AuthorDialog dialog;

    public ButtonAdapter(Context context, AuthorDialog optiondialog) {
        super(context, data, R.layout.aiueo, from, to);
        // Every button's clicks go to this dialog, which must act on the button that was pressed.
        dialog = optiondialog;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // SimpleAdapter creates or reuses the row view and sets each button's text from that row's
        // map.
        View view = super.getView(position, convertView, parent);

        Button b;

        // Buttons 1 and 5 always have text in the data, so only their listener is set.
        b = (Button)view.findViewById(R.id.aiueobutton1);
        b.setOnClickListener(dialog);
        // 2
        b = (Button)view.findViewById(R.id.aiueobutton2);
        b.setOnClickListener(dialog);
        // Enabled is set both ways because a reused view may keep the state of an earlier row; for
        // example, reusing the や row view for the ら row must re-enable button 2.
        if(b.getText().length() == 0) {
            b.setEnabled(false);
        } else {
            b.setEnabled(true);
        }
        // 3
        b = (Button)view.findViewById(R.id.aiueobutton3);
        if(b.getText().length() == 0) {
            b.setEnabled(false);
        } else {
            b.setEnabled(true);
        }
        b.setOnClickListener(dialog);
        // 4
        b = (Button)view.findViewById(R.id.aiueobutton4);
        b.setOnClickListener(dialog);
        if(b.getText().length() == 0) {
            b.setEnabled(false);
        } else {
            b.setEnabled(true);
        }
        // 5
        b = (Button)view.findViewById(R.id.aiueobutton5);
        b.setOnClickListener(dialog);

        return view;
    }
}
