/*
 * Shows the installed app's version name together with three buttons that open fixed web pages and
 * an OK button. The constructor attaches every button to this dialog's `onClick`. `onClick` tells
 * the buttons apart by identity and sends an `ACTION_VIEW` intent through the owning activity for
 * the three link buttons. Tapping outside the dialog also closes it.
 */
package jp.gr.java_conf.shogo.aozora;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class VersionDialog extends Dialog implements View.OnClickListener
{
    /**
     * Page addresses opened by the three link buttons.
     */
    public static final String GOOGLEURL = "https://play.google.com/store/apps/details?id=YOUR_APP_ID";
    public final static String AMAZONURL = "https://www.amazon.co.jp/dp/YOUR_ASIN/";
    public final static String HPURL = "https://homepage.example/";
    private Button google;
    private Button amazon;
    private Button aozorahp;
    private Activity activity;

    public VersionDialog(Activity activity)
    {
        super(activity);
        this.setContentView(R.layout.version);
        this.setTitle(R.string.version);

        this.activity = activity;

        this.setCanceledOnTouchOutside(true);

        TextView vt = (TextView)this.findViewById(R.id.versiontext);
        // Reads the version name of this app's own package. If the package is not found, the text
        // view keeps its layout text.
        try{
            PackageInfo packageInfo =
                    activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            vt.setText(packageInfo.versionName);
        }catch(PackageManager.NameNotFoundException e){
        }

        this.google = (Button)this.findViewById(R.id.version);
        this.google.setOnClickListener(this);
        this.amazon = (Button)this.findViewById(R.id.versionAmazon);
        this.amazon.setOnClickListener(this);

        this.aozorahp = (Button)this.findViewById(R.id.versionhp);
        this.aozorahp.setOnClickListener(this);

        Button ok = (Button)this.findViewById(R.id.versionok);
        ok.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        // Each link is opened as a view intent while the dialog stays open. Any other view, here
        // only the OK button, dismisses the dialog.
        if(this.google.equals(v)){
            Uri uri = Uri.parse(GOOGLEURL);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        }
        else if(this.amazon.equals(v)){
            Uri uri = Uri.parse(AMAZONURL);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        }
        else if(this.aozorahp.equals(v)){
            Uri uri = Uri.parse(HPURL);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        }
        else{
            this.dismiss();
        }
    }
}
