/*
 * Asks whether to move a memo or a bookmark. Type 21 selects the memo title and message, and any
 * other type the bookmark wording. The extension's text is shown under the message. Each of the
 * three buttons reports its choice back to the activity and then closes the dialog.
 */
package jp.gr.java_conf.shogo.aozora;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

/** 情報移動確認ダイアログ */
public class MoveDialog extends Dialog implements View.OnClickListener {
	/** 親アクティビティ */
	private BookActivity activity;
	/** OKボタン */
	private Button okbutton;
	/** Cancelボタン */
	private Button cancelbutton;
	/** 移動しないボタン */
	private Button notbutton;
	/** 確認不要チェック */
	private CheckBox fixcheck;

    /**
     * コンストラクタ
     * @param activity 親アクティビティ
     * @param extension 情報
     */
	public MoveDialog(BookActivity activity, Extension extension) {
		 super(activity);
		 this.activity = activity;
		 if (extension.getType() == 21) {
			 setTitle(R.string.memomove);
		 } else {
			 setTitle(R.string.bookmarkmove);
		 }
		 setContentView(R.layout.moveextension);
		 setCanceledOnTouchOutside(true);
		 TextView message = (TextView) findViewById(R.id.movemessage);
		 if (extension.getType() == 21) {
		      message.setText(R.string.movememoconfirm);
		 } else {
			  message.setText(R.string.movebookmarkconfirm);
		 }		 
		 TextView text = (TextView) findViewById(R.id.movecontent);
		 text.setText(extension.getText());
		 okbutton = (Button) findViewById(R.id.moveok);
		 okbutton.setOnClickListener(this);
		 cancelbutton = (Button) findViewById(R.id.movecancel);
		 cancelbutton.setOnClickListener(this);
		 notbutton = (Button) findViewById(R.id.nomove);
		 notbutton.setOnClickListener(this);
		 fixcheck = (CheckBox) findViewById(R.id.fixmove);
	}

	/* (非 Javadoc)
	 * ボタン処理を行う
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// OK passes the state of the check box to the move. Cancel and No-move both cancel the
		// move and are told apart by the flag. Every branch ends by closing the dialog.
		if (v.equals(okbutton)) {
			activity.moveUserExtensionAction(fixcheck.isChecked());
		} else if (v.equals(cancelbutton)) {
			activity.cancelMoveUserExtension(false);
		} else if (v.equals(notbutton)) {
			activity.cancelMoveUserExtension(true);
		}
		this.dismiss();
	}

}
