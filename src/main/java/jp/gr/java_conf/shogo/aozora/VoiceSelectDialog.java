/*
 * Lets the user pick a text-to-speech engine, language and voice, or keep the default, and saves
 * the choice to shared preferences when OK is pressed. The constructor restores saved settings and
 * starts a TtsList for the current engine. The public setEngine, setLanguage and setVoice fill the
 * spinners and post each change through a Handler created on the constructing thread, so callers
 * on other threads can use them. Picking another engine restarts the TtsList, while changing the
 * language or network box only refilters its voice list. Dismissing the dialog shuts the TtsList
 * down.
 */
package jp.gr.java_conf.shogo.aozora;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.Voice;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class VoiceSelectDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemSelectedListener, DialogInterface.OnDismissListener {

	private CheckBox usedefault;
	private CheckBox useNetwork;
	private Spinner  engine, language,voice;
	private Button   ok;
	private Button   sample;
	private TtsList  ttslist;
	private String   currentEngine, currentVoice;
	private List<String>      enginenames;
	private Locale            selectedLocale;
	private Handler           handler;
	private SharedPreferences pref;
	private BookActivity      activity;

	public VoiceSelectDialog (BookActivity activity) {

		super(activity);
        setContentView(R.layout.voiceselect);
        setTitle(R.string.voiceselect);
        setCanceledOnTouchOutside(true);
        setOnDismissListener(activity);
        this.activity = activity;

        pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());

        usedefault = (CheckBox)this.findViewById(R.id.usedefault);
        useNetwork = (CheckBox)this.findViewById(R.id.useNetwork);
        engine     = (Spinner)this.findViewById(R.id.engine);
        language   = (Spinner)this.findViewById(R.id.language);
        voice      = (Spinner)this.findViewById(R.id.voice);
        ok         = (Button)this.findViewById(R.id.okbutton);
        sample   = (Button)this.findViewById(R.id.sample);
        ok.setOnClickListener(this);
        sample.setOnClickListener(this);
        usedefault.setOnClickListener(this);
        useNetwork.setOnClickListener(this);
        engine.setOnItemSelectedListener(this);
        language.setOnItemSelectedListener(this);
        voice.setOnItemSelectedListener(this);
        setOnDismissListener(this);

        handler = new Handler();
        enginenames = new ArrayList<String>();

        // Both boxes default to checked when no preference is stored, so a first run uses the
        // default voice and allows network voices.
        usedefault.setChecked(pref.getBoolean("ttsvoicedefault", true));
        useNetwork.setChecked(pref.getBoolean("ttsvoiceNetwork", true));

        // A saved engine and voice are restored only when the default is off, so a default setup
        // starts TtsList with nulls.
        currentEngine = currentVoice = null;
        if (!usedefault.isChecked()) {
        	currentEngine = pref.getString("ttsengine", null);
        	currentVoice  = pref.getString("ttsvoice",  null);
        }
        setEnable();
        // setEnable may have just enabled the engine spinner; it stays disabled until setEngine
        // has filled it.
        engine.setEnabled(false);
        ttslist = null;

        updateEngine(true);
	}

	/**
	 * Disables the dependent controls until new lists arrive, and shuts down any previous TtsList
	 * before replacing it so that only one is ever running.
	 */
	private void updateEngine (boolean restoreSaved) {

		language.setEnabled(false);
        voice.setEnabled(false);
        sample.setEnabled(false);
        if (ttslist != null) ttslist.shutdown();
		ttslist = new TtsList(getContext(), this, currentEngine, currentVoice, restoreSaved);
		ttslist.start();
	}
	private void setEnable () {
		if (usedefault.isChecked()) {
			useNetwork.setEnabled(false);
			engine.setEnabled(false);
	        language.setEnabled(false);
	        voice.setEnabled(false);
	        sample.setEnabled(false);
		}
		else {
			useNetwork.setEnabled(true);
			engine.setEnabled(true);
	        language.setEnabled(true);
	        voice.setEnabled(true);
	        sample.setEnabled(true);
		}
	}
	public void setEngine (final List<String> names, List<String> engines, final int selected) {

		// enginenames holds the engine identifiers at the same positions as the labels in names,
		// so a spinner position maps straight to an identifier in onItemSelected.
		enginenames.clear();
		enginenames.addAll(engines);
		// selected must be a valid index into engines, since it is read here before the >= 0
		// check below.
		currentEngine = enginenames.get(selected);

		String values[] = new String[names.size()];
		names.toArray(values);
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, values);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		handler.post(new Runnable()
		{
		    public void run()
		    {
				engine.setAdapter(adapter);
		        if (selected >= 0) engine.setSelection(selected);
		        if (!usedefault.isChecked()) engine.setEnabled(true);
			}
		});
	}
	public void setLanguage (List<Locale> locales, Locale currentLocale) {

		// Locales are shown and matched by display name, and currentLocale must not be null.
		String values[] = new String[locales.size()];
		for (int ix = 0; ix < locales.size(); ix ++) values[ix] = locales.get(ix).getDisplayName();
		selectedLocale = currentLocale;
		// The sort must precede binarySearch, which needs sorted input; if the current locale's
		// name is missing, the search is negative and no selection is made.
		Arrays.sort(values);
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, values);
		final int selection = Arrays.binarySearch(values, currentLocale.getDisplayName());
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		handler.post(new Runnable()
		{
		    public void run()
		    {
		    	language.setAdapter(adapter);
		        if (selection >= 0) language.setSelection(selection);
		        if (!usedefault.isChecked()) language.setEnabled(true);
			}
		});
	}
	/**
	 * Keeps only voices whose locale equals selectedLocale and which either work offline or are
	 * allowed because the network box is checked. A network-only voice for that locale is dropped
	 * while the box is unchecked.
	 */
	public void setVoice (List<Voice> voices, final Voice currentVoice) {

		List<String> values = new ArrayList<String>();
		for (Voice voice : voices) {
			if (selectedLocale.equals(voice.getLocale())) {
				if (voice.isNetworkConnectionRequired() == false || useNetwork.isChecked()) {
					values.add(voice.getName());
				}
			}
		}
		String v[] = new String[values.size()];
		values.toArray(v);
		Arrays.sort(v);
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, v);
		int selection = -1;
		// With a null currentVoice the selection stays -1, so the spinner keeps its first entry
		// and that name becomes the current voice below.
		if (currentVoice != null) selection = Arrays.binarySearch(v, currentVoice.getName());
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		final int finalselection = selection;
		handler.post(new Runnable()
		{
		    public void run()
		    {
		    	voice.setAdapter(adapter);
		        if (finalselection >= 0) voice.setSelection(finalselection);
		        // the list may be empty, e.g. when only network voices exist and network use is off
		        Object selected = voice.getSelectedItem();
		        // The parameter currentVoice shadows the field, hence the qualified name.
		        VoiceSelectDialog.this.currentVoice = selected != null ? selected.toString() : null;
		        if (!usedefault.isChecked()) {
		        	voice.setEnabled(true);
		            sample.setEnabled(true);
		        }
			}
		});
	}
	// OnItemSelectedListener
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

		if (parent.equals(engine)) {
			// Setting the adapter and selection in setEngine also fires this callback, but
			// currentEngine already holds that name, so nothing restarts. Only a real change
			// clears the voice and rebuilds the lists without restoring saved values.
			if (!enginenames.get(pos).equals(currentEngine)) {
				currentVoice = null;
				currentEngine = enginenames.get(pos);
				updateEngine(false);
			}
		}
		else if (parent.equals(language)) {
			// The spinner holds display names only, so the matching Locale is looked up in
			// ttslist.localesList. The voice list is then rebuilt with no preselected voice.
			if (!selectedLocale.getDisplayName().equals(language.getSelectedItem().toString())) {
				for (Locale locale : ttslist.localesList) {
					if (locale.getDisplayName().equals(language.getSelectedItem().toString()))
						{ selectedLocale = locale; break; }
				}
				setVoice(ttslist.voicesList, null);
			}
		}
		else if (parent.equals(voice)) {
			currentVoice = voice.getSelectedItem().toString();
		}
	}
	public void onNothingSelected(AdapterView<?> parent) {

	}
    // OnClickListener
    public void onClick (View v) {

       	if (ok.equals(v)) {
       		SharedPreferences.Editor e = pref.edit();
       		e.putBoolean("ttsvoicedefault", usedefault.isChecked());
       		e.putBoolean("ttsvoiceNetwork", useNetwork.isChecked());
       		// Removing the keys makes a later start with the default box cleared read null engine
       		// and voice.
       		if (usedefault.isChecked()) {
       			e.remove("ttsengine");
       			e.remove("ttsvoice");
       		}
       		else {
       			e.putString("ttsengine", currentEngine);
       			e.putString("ttsvoice",  currentVoice);
       		}
       		e.commit();
			dismiss();
       	}
       	else if (usedefault.equals(v)) {
       		setEnable();
       	}
       	else if (useNetwork.equals(v)) {
       		// Refilters the voices for the new network setting, which resets the selection to the
       		// first entry.
       		setVoice(ttslist.voicesList, null);
    	}
       	else if (sample.equals(v)) {
       		// ttslist.output is given the current voice name, and only when the default is off.
       		if (!usedefault.isChecked()) ttslist.output(currentVoice);
    	}
    }
    public void onDismiss (DialogInterface di) {

       	// Releases the TtsList and clears the field when the dialog closes.
       	ttslist.shutdown(); ttslist = null;
       	// This listener replaced the activity's, so the activity is told here.
       	activity.onDismiss(di);
    }
}
