/*
 * Records one undoable change to one or more SharedPreferences entries: a display name, optional
 * texts for the old and new states, the preference keys, and the value each key had before and
 * after. Every constructor boxes its values into Object arrays, so undo and redo can share
 * undoRedo. undoRedo picks putBoolean, putInt or putString from each value's runtime type and then
 * commits. The getters and isParam look only at the first key and value. The message methods build
 * status strings from the name and texts, and needInvalidate is only a flag that callers set and
 * read.
 */
package jp.gr.java_conf.shogo.aozora;

import android.content.SharedPreferences;

public class ChangedSetting
{
    private String undoName;
    private String undoText;
    private String redoText;
    /**
     * Keys written by both undo and redo. Position i pairs with undoValues[i] and redoValues[i],
     * so this array must be at least as long as either value array, or undoRedo throws
     * ArrayIndexOutOfBoundsException.
     */
    private String[] undoParams;
    private Object[] undoValues;
    private Object[] redoValues;
    private boolean needInvalidate;
    /**
     * Page-change record under the key "page". value is the state restored on undo and page is the
     * state applied on redo. The name and texts are empty, so the message methods return their
     * short forms.
     */
    public ChangedSetting(int value, int page)
    {
        undoName = "";
        undoText = "";
        redoText = "";
        undoParams = new String[] {"page"};
        undoValues = new Integer[] {value};
        redoValues = new Integer[] {page};
        needInvalidate = false;
    }
    public ChangedSetting(String name, String undo, String redo, String param, String undo_value, String redo_value)
    {
        undoName = name;
        undoText = undo;
        redoText = redo;
        undoParams = new String[] {param};
        undoValues = new String[] {undo_value};
        redoValues = new String[] {redo_value};
        needInvalidate = false;
    }
    public ChangedSetting(String name, String undo, String redo, String param, int undo_value, int redo_value)
    {
        undoName = name;
        undoText = undo;
        redoText = redo;
        undoParams = new String[] {param};
        undoValues = new Integer[] {undo_value};
        redoValues = new Integer[] {redo_value};
        needInvalidate = false;
    }
    public ChangedSetting(String name, String undo, String redo, String param, boolean undo_value, boolean redo_value)
    {
        undoName = name;
        undoText = undo;
        redoText = redo;
        undoParams = new String[] {param};
        undoValues = new Boolean[] {undo_value};
        redoValues = new Boolean[] {redo_value};
        needInvalidate = false;
    }
    public ChangedSetting(String name, String undo, String redo, String[] params, Object[] undo_values, Object[] redo_values)
    {
        undoName = name;
        undoText = undo;
        redoText = redo;
        undoParams = params;
        undoValues = undo_values;
        redoValues = redo_values;
        needInvalidate = false;
    }
    /**
     * Copies each int into an Integer array so undoRedo stores it with putInt. The two arrays may
     * differ in length, and undoRedo writes only as many keys as the array it is given.
     */
    public ChangedSetting(String name, String undo, String redo, String[] params, int[] undo_values, int[] redo_values)
    {
        undoName = name;
        undoText = undo;
        redoText = redo;
        undoParams = params;
        undoValues = new Integer[undo_values.length];
        for (int i = 0; i < undo_values.length; ++i)
        {
            undoValues[i] = undo_values[i];
        }
        redoValues = new Integer[redo_values.length];
        for (int i = 0; i < redo_values.length; ++i)
        {
            redoValues[i] = redo_values[i];
        }
        needInvalidate = false;
    }
    /**
     * Compares only the first key, so a multi-key record matches by its first key alone. Returns
     * false when there are no keys.
     */
    public boolean isParam(String param)
    {
        if (undoParams == null || undoParams.length == 0)
        {
            return false;
        }
        return undoParams[0].equals(param);
    }
    public String getUndoValue()
    {
        if (undoValues == null || undoValues.length == 0)
        {
            return "";
        }
        else
        {
            return undoValues[0].toString();
        }
    }
    public String getRedoValue()
    {
        if (redoValues == null || redoValues.length == 0)
        {
            return "";
        }
        else
        {
            return redoValues[0].toString();
        }
    }
    /**
     * Returns 0 when there is no first value or when it was stored as a String or Boolean, so a 0
     * result does not prove the stored value was zero.
     */
    public int getUndoIntValue()
    {
        if (undoValues == null || undoValues.length == 0 || !(undoValues[0] instanceof Integer))
        {
            return 0;
        }
        else
        {
            return ((Integer)undoValues[0]).intValue();
        }
    }
    public int getRedoIntValue()
    {
        if (redoValues == null || redoValues.length == 0 || !(redoValues[0] instanceof Integer))
        {
            return 0;
        }
        else
        {
            return ((Integer)redoValues[0]).intValue();
        }
    }
    public void undo(SharedPreferences pref)
    {
        undoRedo(pref, undoValues);
    }
    public void redo(SharedPreferences pref)
    {
        undoRedo(pref, redoValues);
    }
    /**
     * Writes all values through one editor and commits synchronously. For example, keys {a, b, c}
     * with values {Boolean.TRUE, 3, "x"} become putBoolean(a, true), putInt(b, 3) and putString(c,
     * "x"). A null element throws NullPointerException at toString, and a null array fails at
     * values.length.
     */
    public void undoRedo(SharedPreferences pref, Object[] values)
    {
        SharedPreferences.Editor editor = pref.edit();
        for (int i = 0; i < values.length; ++i)
        {
            if (values[i] instanceof Boolean)
            {
                editor.putBoolean(undoParams[i], ((Boolean)values[i]).booleanValue());
            }
            else if (values[i] instanceof Integer)
            {
                editor.putInt(undoParams[i], ((Integer)values[i]).intValue());
            }
            else
            {
                editor.putString(undoParams[i], values[i].toString());
            }
        }
        editor.commit();
    }
    /**
     * Always quotes the name, and adds the old-state text only when undoText is non-empty.
     */
    public String getUndoMessage()
    {
        if (undoText == null || undoText.length() == 0)
        {
            return "「" + undoName + "」を元に戻しました";
        }
        return "「" + undoName + "」を元の「" + undoText + "」に戻しました";
    }
    public String getRedoMessage()
    {
        if (redoText == null || redoText.length() == 0)
        {
            return "「" + undoName + "」を再度変更しました";
        }
        return "「" + undoName + "」を再度「" + redoText + "」に変更しました";
    }
    /**
     * Uses redoText, the new state, for the message shown when the change is first applied.
     * getRedoMessage covers re-applying the change.
     */
    public String getDoMessage()
    {
        if (redoText == null || redoText.length() == 0)
        {
            return "「" + undoName + "」を変更しました";
        }
        return "「" + undoName + "」を「" + redoText + "」に変更しました";
    }
    public void setNeedInvalidate()
    {
        needInvalidate = true;
    }
    public boolean isNeedInvalidate()
    {
        return needInvalidate;
    }
}
