/*
 * Shows a dialog with the current creator, partner and inventory ids, login method, force-phone
 * flag and base url, with controls to change the last three. Both save buttons write settings
 * through saveSettings and notify the caller's handler; one of them first deletes the data and app
 * directories. The static saveButtonPressed is cleared each time the dialog is shown and set by
 * saveSettings. The dismiss listener reads it to decide whether to finish the activity with a
 * reset result and start the app's launch intent. Spinner positions are indices into
 * LOGIN_METHOD_FLAGS, so that array's order ties together the label shown, the preselected item
 * and the saved value.
 */
package com.quanetix.android.utility;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

import java.io.File;

public class SuperUserSettings {

	/**
	 * The index of a flag is its spinner position; "ck" comes last because it is the fallback for
	 * unrecognized flags.
	 */
	private static final String[] LOGIN_METHOD_FLAGS = { "up", "reg", "rego", "pre", "ck" };
	/**
	 * Static, so it is shared by every dialog shown; it is reset at the start of each showing.
	 */
	private static boolean saveButtonPressed;
	
	public static final String SUPER_USER_TRIGGER = "sudo bash";
	
	private static final String[] APP_TARGET_NAMES = new String[] {
		"-", "5MCC (amzn)", "5MCC", "ACMMobile", "Bates", "Bates (pre)", "CCDM", "DDG (amzn)", "DDG", "Diagnosaurus",
		"Diagnosaurus (amzn)", "EmergencyCentral", "EmergencyCentral (amzn)", "EvidenceCentral", "EvidenceCentral (amzn)",
		"Ferri", "GYNOB", "HarrisonsManual", "HarrisonsManual (amzn)", "JohnsHopkinsABX", "JohnsHopkinsABX (amzn)",
		"JohnsHopkinsDiabetes (amzn)", "JohnsHopkinsDiabetes", "JohnsHopkinsHIV", "JohnsHopkinsHIV (amzn)",
		"JohnsHopkinsPOCIT (amzn)", "JohnsHopkinsPOCIT", "Lavoisier", "Medl", "MGHPsych", "MGHPsych (amzn)",
		"MedicineCentral (amzn)", "MedicineCentral", "MedicinesUK (amzn)", "MedicinesUK", "MerckManual", "MerckManual (amzn)",
		"NursingCentral (amzn)", "NursingCentral", "NursingDrugHandbook", "NursingDrugHandbook (pre)",
		"OutdoorMed", "PediatricsCentral", "PediatricsCentral (amzn)", "ReliefCentral", "ReliefCentral (amzn)",
		"Tabers (amzn)", "Tabers", "Tabers (pre)", "TaylorSkills", "TaylorSkills (amzn)",
		"WashMan (amzn)", "WashMan", "uCentral (amzn)", "uCentral"
	};

	public static void showSuperuserOptionsDialog(final UBActivity activity, final Handler saveButtonHandler) {

    	// Cleared here so that dismissing the dialog without saving does not restart the app.
    	saveButtonPressed = false;

		final PropsLoader props = PropsLoader.getProperties(activity);

		final Dialog dialog = new Dialog(activity);
		final RelativeLayout rl = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.superuser_options_view_rl, null);

		String crId = PropsLoader.getCreatorId(activity);
		String partnerId = UBActivity.getPartnerId(activity);
		String inventoryId = UBActivity.getInventoryId(activity);
		boolean forcePhoneMode = UBActivity.getForcePhoneMode(activity);
		final String baseUrl = props.getBaseUrl(activity);

		TextView tv = (TextView) rl.findViewById(R.id.creator_id_tv);
		tv.setText(crId);
		tv = (TextView) rl.findViewById(R.id.partner_id_tv);
		tv.setText(partnerId);
		tv = (TextView) rl.findViewById(R.id.inventory_id_tv);
		tv.setText(inventoryId);
		tv = (TextView) rl.findViewById(R.id.login_method_tv);
		tv.setText(getLoginMethodDescription(activity, UBActivity.getLoginMethodFlag(activity)));
		tv = (TextView) rl.findViewById(R.id.force_phone_mode_tv);
		tv.setText(forcePhoneMode ? "true" : "false");
		tv = (TextView) rl.findViewById(R.id.base_url_tv);
		tv.setText(baseUrl);
		
		Spinner loginMethodSp = (Spinner) rl.findViewById(R.id.login_method_sp);
		// Item ids equal positions, and each label is the description of the flag at that
		// position.
		loginMethodSp.setAdapter(new BaseAdapter() {
			@Override
			public long getItemId(int position) {
				return position;
			}
			@Override
			public Object getItem(int position) {
				return getLoginMethodDescription(activity, LOGIN_METHOD_FLAGS[position]);
			}
			@Override
			public int getCount() {
				return LOGIN_METHOD_FLAGS.length;
			}
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = (TextView) activity.getLayoutInflater().inflate(R.layout.prof_list_item, null);
				}
				((TextView) convertView).setText((String) getItem(position));
				return convertView;
			}
		});
		// Preselects the stored flag, for example "reg" gives position 1; an unknown flag selects
		// position 4, Customer Key.
		loginMethodSp.setSelection(getLoginMethodFlagNum(activity));

		final CheckBox forcePhoneModeCB = (CheckBox) rl.findViewById(R.id.force_phone_mode_cb);
		forcePhoneModeCB.setChecked(forcePhoneMode);

		final EditText et = (EditText) rl.findViewById(R.id.base_url_et);
		et.setText(baseUrl);

		Button b = (Button) rl.findViewById(R.id.restore_default_url_b);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				String baseUrl = PropsLoader.getDefaultBaseUrl();
				final EditText et = (EditText) rl.findViewById(R.id.base_url_et);
				et.setText(baseUrl);
			}
		});

		b = (Button) rl.findViewById(R.id.cv1_url_b);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				String baseUrl = activity.getString(R.string.cv1_url);
				final EditText et = (EditText) rl.findViewById(R.id.base_url_et);
				et.setText(baseUrl);
			}
		});

		b = (Button) rl.findViewById(R.id.url_90_b);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Every ".com" in the default url becomes ".com:90", so a host ending in .com
				// gains port 90; a url without ".com" is left unchanged.
				String baseUrlColon90 = PropsLoader.getDefaultBaseUrl().replace(".com", ".com:90");
				final EditText et = (EditText) rl.findViewById(R.id.base_url_et);
				et.setText(baseUrlColon90);
			}
		});
		
		b = (Button) rl.findViewById(R.id.save_b);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// This button wipes the data and app directories before saving; the "keep data"
				// button saves without deleting anything.
				UBActivity.deleteDir(new File(UBActivity.getDataDir(activity)));
				UBActivity.deleteDir(new File(UBActivity.getAppDir(activity)));
				saveSettings(activity, rl);
				// The dialog stays open after saving; the restart waits until it is dismissed.
				saveButtonHandler.sendEmptyMessage(0);
			}
		});

		b = (Button) rl.findViewById(R.id.save_keep_data_b);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				saveSettings(activity, rl);
				saveButtonHandler.sendEmptyMessage(0);
			}
		});
		
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(rl);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(final DialogInterface dialog) {
				// A restart happens only if a save occurred during this showing. The activity
				// returns result code 1 with the reset_app extra, whose value is its own name,
				// then finishes and starts the app's launch intent.
				if (saveButtonPressed) {
					Intent i = new Intent();
					i.putExtra(UBActivity.IntentExtraField.reset_app.name(), UBActivity.IntentExtraField.reset_app.name());
					activity.setResult(1, i);
					activity.finish();
					Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
					activity.startActivity(launchIntent);
				}
			}
		});
		dialog.show();
	}

	/**
	 * Any flag that is not one of the first four, "ck" included, is described as Customer Key; the
	 * context argument is unused by this lookup.
	 */
	private static String getLoginMethodDescription(final Context c, final String flag) {
		return flag.equals("up") ? "Username/Password" : flag.equals("reg") ? "Registration" :
				flag.equals("rego") ? "Optional Registration" : flag.equals("pre") ? "Preview" : "Customer Key";
	}

	/**
	 * Linear search over LOGIN_METHOD_FLAGS that returns the first matching index.
	 */
	private static int getLoginMethodFlagNum(final Context c) {
		String lm = UBActivity.getLoginMethodFlag(c);
		int i = 0;
		for (String s : LOGIN_METHOD_FLAGS) {
			if (s.equals(lm)) return i;
			i++;
		}
		return LOGIN_METHOD_FLAGS.length - 1; // if login method is not recognized
	}

	private static void saveSettings(final Activity activity, final RelativeLayout rl) {
		Spinner sp = (Spinner) rl.findViewById(R.id.login_method_sp);
		final int newLMNum = sp.getSelectedItemPosition();
		final CheckBox cb = (CheckBox) rl.findViewById(R.id.force_phone_mode_cb);
		final boolean forcePhone = cb.isChecked();
		EditText et = (EditText) rl.findViewById(R.id.base_url_et);
		final String newBaseUrl = et.getText().toString();
    	// Login method, force-phone mode and base url are all written before save persists the
    	// properties.
    	PropsLoader props = PropsLoader.getProperties(activity);
    	props.setProperty(PropsLoader.Property.login_method, LOGIN_METHOD_FLAGS[newLMNum]);
    	UBActivity.setForcePhoneMode(activity, forcePhone);
    	props.setBaseUrl(activity, newBaseUrl);
    	props.save(activity);
		TextView tv = (TextView) rl.findViewById(R.id.login_method_tv);
		tv.setText(getLoginMethodDescription(activity, LOGIN_METHOD_FLAGS[newLMNum]));
		tv = (TextView) rl.findViewById(R.id.base_url_tv);
		// The base url shown is read back from the properties, so it is the stored value rather
		// than the raw text that was typed.
		String newUrl = props.getBaseUrl(activity);
		tv.setText(newUrl);
		// Set last, after the properties have been saved, so a dismissal triggers the restart only
		// once this save has gone through.
		saveButtonPressed = true;
	}
}
