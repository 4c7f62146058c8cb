/*
 * Shows Android dialogs summarising a prescription fill, a prescription, a patient, a delivery
 * signature or a HIPAA signature. Each dialog fills a layout from the given object and reveals
 * optional rows only when they have content. Each public Run method wraps its work in a Runnable
 * posted to the UI thread of the given activity, or of SharedData.activity when that argument is
 * null. Inside, a step label records progress so a failure goes to diagnostics.DispException with
 * the stage reached. Buttons open viewSigActivity with a signature type and database id, and
 * PhoneClick and AddressClick hand numbers and addresses to the dialer and a map app.
 */
package com.gartalin.rxpad.objects;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gartalin.rxpad.R;
import com.gartalin.rxpad.diagnostics.diagnostics;
import com.gartalin.rxpad.maint.viewSigActivity;

import java.text.DateFormat;

public class dialogs
{
	/**
	 * Holds the fallback activity that every Run method and click handler uses when its activity
	 * argument is null. It must be set before such a call, or runOnUiThread is invoked on null and
	 * throws.
	 */
	public static class SharedData
	{
		public static Activity activity;
	}

    /**
     * Shows a fill record: the script fields plus, when script.Patient is set, the patient's
     * contact rows and LTCF code. ShowSigBtn gates both signature buttons, and ShowDateAdded
     * reveals the stored date, formatted in the default locale's date style.
     */
    public static void RunSingleScriptDialog(final Activity activity, final singleScriptObject script, final boolean ShowSigBtn, final boolean ShowDateAdded)
    {
        // The Thread is never started here; it is used only as a Runnable, whose run() executes on
        // the activity's UI thread through runOnUiThread, where Dialog views may be touched.
        Thread t = new Thread(new Runnable()
        {
            public void run()
            {
                // Names the stage reached so a caught exception can report where building the
                // dialog stopped.
                String step = new String();
                Activity showhere = activity;
                // A null argument falls back to the shared activity, the same one that runs this
                // Runnable.
                if(showhere == null) showhere = SharedData.activity;
                try
                {
                    step = "Make Dialog";
                    Dialog d = new Dialog(showhere);
                    d.setContentView(R.layout.dialog_singlescript);
                    String notes = new String();

                    step = "Set Text";

                    d.setTitle("Prescription # " + script.Script.FriendlyNum());

                    ((TextView) d.findViewById(R.id.dialog_fillnum)).setText("Fill # " + script.Script.FillNum());

                    // The partial number is appended only when it is positive, so a plain fill
                    // shows just "Fill # " followed by FillNum().
                    if (script.Script.PartialNumInt() > 0) ((TextView) d.findViewById(R.id.dialog_fillnum)).append("  Partial # " + script.Script.PartialNum());

                    // The amount label keeps its layout text when Amount is empty.
                    if (script.Script.Amount.length() > 0)
                    {
                        ((TextView) d.findViewById(R.id.dialog_amount)).setText(script.Script.FriendlyAmount());
                    }

                    if (script.Script.Drug.length() > 0)
                    {
                        // With a positive quantity the count prefixes the drug, e.g. 30 and "X"
                        // give "30 X"; zero or less shows the drug name alone.
                        if (script.Script.QuantityInt() > 0)
                            ((TextView) d.findViewById(R.id.dialog_drug)).setText(script.Script.QuantityInt() + " " + script.Script.Drug);
                        else
                            ((TextView) d.findViewById(R.id.dialog_drug)).setText(script.Script.Drug);

                        // The drug row is made visible only when a drug name exists.
                        d.findViewById(R.id.dialog_drug).setVisibility(View.VISIBLE);
                    }

                    // Date.getTime() yields the millisecond value that DateFormat formats.
                    if (ShowDateAdded)
                    {
                        ((TextView) d.findViewById(R.id.dialog_record_date)).setText("Date Added To This Device: ");
                        ((TextView) d.findViewById(R.id.dialog_record_date)).append(DateFormat.getDateInstance().format(script.Script.Date.getTime()));
                        d.findViewById(R.id.dialog_record_date).setVisibility(View.VISIBLE);
                    }

                    // Notes gather warning lines; the ID line ends in a newline so a following
                    // HIPAA warning starts on its own line.
                    if (script.Script.IDRequired)
                    {
                        notes += "Script Requires Pickup ID\n";
                    }
                    if (script.Patient != null)
                    {
                        ((TextView) d.findViewById(R.id.dialog_patname)).setText(script.Patient.Name);

                        if (script.Patient.Phone().length() > 0)
                        {
                            ((TextView) d.findViewById(R.id.dialog_patphone)).setText("Home: " + script.Patient.NicePhone());
                            d.findViewById(R.id.dialog_patphone).setVisibility(View.VISIBLE);
                            // The label shows the formatted number, while PhoneClick keeps the raw
                            // Phone() value to dial.
                            d.findViewById(R.id.dialog_patphone).setOnClickListener(new PhoneClick(showhere, script.Patient.Phone()));
                        }

                        if (script.Patient.CellPhone().length() > 0)
                        {
                            ((TextView) d.findViewById(R.id.dialog_patcellphone)).setText("Cell: " + script.Patient.NiceCellPhone());
                            d.findViewById(R.id.dialog_patcellphone).setVisibility(View.VISIBLE);
                            d.findViewById(R.id.dialog_patcellphone).setOnClickListener(new PhoneClick(showhere, script.Patient.CellPhone()));
                        }

                        if (script.Patient.NiceAddress().length() > 0)
                        {
                            ((TextView) d.findViewById(R.id.dialog_pataddress)).setText(script.Patient.NiceAddress());
                            d.findViewById(R.id.dialog_pataddress).setVisibility(View.VISIBLE);
                            // AddressClick holds the whole patient and builds the map query from
                            // NiceAddress() at click time.
                            d.findViewById(R.id.dialog_pataddress).setOnClickListener(new AddressClick(showhere, script.Patient));
                        }

                        ((TextView) d.findViewById(R.id.dialog_ltcfcode)).setText(script.Patient.LTCFCode);
                        // Warns when the patient needs HIPAA consent but no signature is linked,
                        // meaning HSIG_ID is zero or negative.
                        if (script.Patient.HipaaRequired && script.Patient.HSIG_ID <= 0)
                            notes += "Patient needs a HIPAA Signature";
                    }

                    // The notes area is revealed only when at least one warning was added.
                    if (notes.length() > 0)
                    {
                        d.findViewById(R.id.dialog_notelayout).setVisibility(View.VISIBLE);
                        ((TextView) d.findViewById(R.id.dialog_notes)).setText(notes);
                    }

                    // Back or a tap outside the dialog dismisses it.
                    d.setCancelable(true);
                    d.setCanceledOnTouchOutside(true);

                    Button viewsig = ((Button) d.findViewById(R.id.dialog_viewsig));

                    // The view-signature button is wired only when a signature id exists and the
                    // caller asked for buttons; otherwise GONE removes it from the layout.
                    if (script.Script.Sig_ID > 0 && ShowSigBtn)
                    {
                        // showhere is reassigned above, so it is not effectively final; this final
                        // copy lets the anonymous listener capture it.
                        final Activity owner = showhere;
                        viewsig.setOnClickListener(new View.OnClickListener()
                        {
                            public void onClick(View v)
                            {
                                Intent i = viewSigActivity.getSignIntent(owner);
                                Bundle b = new Bundle();
                                // The extras tell viewSigActivity which kind of signature to show
                                // and its database id.
                                b.putInt("type", viewSigActivity.TYPE.SCRIPT);
                                b.putLong("databaseid", script.Script.Sig_ID);
                                i.putExtras(b);
                                owner.startActivity(i);
                            }
                        });
                    }
                    else
                    {
                        viewsig.setVisibility(View.GONE);
                    }

                    Button viewhipaa = ((Button) d.findViewById(R.id.dialog_viewhipaa));
                    // The null check on Patient comes first, so a fill without a patient never
                    // dereferences HSIG_ID.
                    if (script.Patient != null && script.Patient.HSIG_ID > 0 && ShowSigBtn)
                    {
                        final Activity owner = showhere;
                        viewhipaa.setOnClickListener(new View.OnClickListener()
                        {
                            public void onClick(View v)
                            {
                                Intent i = viewSigActivity.getSignIntent(owner);
                                Bundle b = new Bundle();
                                b.putInt("type", viewSigActivity.TYPE.HIPAA);
                                b.putLong("databaseid", script.Patient.HSIG_ID);
                                i.putExtras(b);
                                owner.startActivity(i);
                            }
                        });
                    }
                    else
                    {
                        viewhipaa.setVisibility(View.GONE);
                    }

                    step = "show";
                    d.show();
                }
                catch (Exception e)
                {
                    // Any failure is reported with the stage reached; for example, a view id
                    // missing from the layout makes findViewById return null and throws during
                    // "Set Text".
                    diagnostics.DispException(showhere, "Display Script Dialog", e.toString(), step, e);
                }
            }
        });
        // The activity is resolved again outside the Runnable to choose whose UI thread runs it.
        Activity use = activity;
        if(use == null) use = SharedData.activity;
        use.runOnUiThread(t);
    }

	/**
	 * Shows a prescription without patient data or buttons; a positive Sig_ID counts as delivered
	 * and adds a note.
	 */
	public static void RunScriptDialog(final Activity activity, final scriptObject script)
	{
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				Activity showhere = activity;
				if(showhere == null) showhere = SharedData.activity;
				String step = new String();
				try
				{
					step = "Make Dialog";
					Dialog d = new Dialog(showhere);
					d.setContentView(R.layout.dialog_script);
					String notes = new String();

					step = "Set Text";

					d.setTitle("Rx " + script.FriendlyNum());

					((TextView)d.findViewById(R.id.dialog_fillnum)).setText("Fill # " +script.FillNum());

					// As in the fill dialog, the partial number appears only when positive.
					if (script.PartialNumInt() > 0) ((TextView)d.findViewById(R.id.dialog_fillnum)).append("  Partial # "+ script.PartialNum());

					if (script.Amount.length() > 0)
					{
						((TextView)d.findViewById(R.id.dialog_amount)).setText( script.FriendlyAmount());
					}

					if(script.Drug.length() > 0)
					{
						// The quantity prefixes the drug only when positive, e.g. 10 and "Y" give
						// "10 Y".
						if(script.QuantityInt() > 0)
							((TextView)d.findViewById(R.id.dialog_drug)).setText(script.QuantityInt() + " " + script.Drug);
						else
							((TextView)d.findViewById(R.id.dialog_drug)).setText(script.Drug);

						d.findViewById(R.id.dialog_drug).setVisibility(View.VISIBLE);
					}

					if (script.IDRequired)
					{
						notes += "Script Requires Pickup ID\n";
					}
					// A linked delivery signature, Sig_ID above zero, is the only sign of delivery
					// checked here.
					if (script.Sig_ID > 0)
					{
						notes += "Script has been Delivered\n";
					}
					// Notes are shown only if the ID or delivery line was added.
					if (notes.length() > 0) {
						d.findViewById(R.id.dialog_notelayout).setVisibility(View.VISIBLE);
						((TextView) d.findViewById(R.id.dialog_notes)).setText(notes);
					}

					d.setCancelable(true);
					d.setCanceledOnTouchOutside(true);

					step = "show";
					d.show();
				}
				catch (Exception e)
				{
					diagnostics.DispException(showhere, "Display Script Dialog", e.toString(), step, e);
				}
			}
		});
		Activity use = activity;
		if(use == null) use = SharedData.activity;
		use.runOnUiThread(t);
	}

	/**
	 * Shows a patient's address, phone numbers, LTCF code and HIPAA status, with a button to view
	 * the HIPAA signature when one is linked.
	 */
	public static void RunPatientDialog(final Activity activity, final patientObject patient)
	{
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				String step = new String();
				Activity showhere = activity;
				if(showhere == null) showhere = SharedData.activity;
				try {
					step = "Make Dialog";
					Dialog d = new Dialog(showhere);
					d.setContentView(R.layout.dialog_patient);
					String notes = new String();
					step = "Set title";
					d.setTitle(patient.Name);
					if (patient.NiceAddress().length() > 0)
					{
						((TextView)d.findViewById(R.id.dialog_pataddress)).setText(patient.NiceAddress());
						d.findViewById(R.id.dialog_pataddress).setVisibility(View.VISIBLE);
						d.findViewById(R.id.dialog_pataddress).setOnClickListener(new AddressClick(showhere, patient));
					}
					// The home row is gated on the formatted number, while the dialer receives the
					// raw Phone() value.
					if(patient.NicePhone().length() > 0)
					{
						((TextView)d.findViewById(R.id.dialog_patphone)).setText("Home: " + patient.NicePhone());
						d.findViewById(R.id.dialog_patphone).setVisibility(View.VISIBLE);
						d.findViewById(R.id.dialog_patphone).setOnClickListener(new PhoneClick(showhere, patient.Phone()));
					}

					if(patient.CellPhone().length() > 0)
					{
						((TextView)d.findViewById(R.id.dialog_patcellphone)).setText("Cell: " + patient.NiceCellPhone());
						d.findViewById(R.id.dialog_patcellphone).setVisibility(View.VISIBLE);
						d.findViewById(R.id.dialog_patcellphone).setOnClickListener(new PhoneClick(showhere, patient.CellPhone()));
					}

					// Unlike the fill dialog, the LTCF row here is prefixed and revealed only for
					// a non-empty code.
					if (patient.LTCFCode.length() > 0)
					{
						((TextView)d.findViewById(R.id.dialog_ltcfcode)).setText("LTCF: " + patient.LTCFCode);
						d.findViewById(R.id.dialog_ltcfcode).setVisibility(View.VISIBLE);
					}

					if (patient.HipaaRequired && patient.HSIG_ID <= 0)
					{
						notes += "Patient needs a HIPAA Signature";
					}
					if (notes.length() > 0) {
						d.findViewById(R.id.dialog_notelayout).setVisibility(View.VISIBLE);
						((TextView)d.findViewById(R.id.dialog_notes)).setText(notes);
					}
					d.setCancelable(true);
					d.setCanceledOnTouchOutside(true);
					// Final copy of the reassigned showhere so the listener below can capture it.
					final Activity owner = showhere;
					Button viewhipaa = ((Button)d.findViewById(R.id.dialog_viewhipaa));
					// Without a linked HIPAA signature the button is removed with GONE.
					if (patient.HSIG_ID > 0)
					{
						viewhipaa.setOnClickListener(new View.OnClickListener()
						{
							public void onClick(View v)
							{
								Intent i = viewSigActivity.getSignIntent(owner);
								Bundle b = new Bundle();
								b.putInt("type", viewSigActivity.TYPE.HIPAA);
								b.putLong("databaseid", patient.HSIG_ID);
								i.putExtras(b);
								owner.startActivity(i);
							}
						});
					} else
					{
						viewhipaa.setVisibility(View.GONE);
					}

					step = "show";
					d.show();
				}
				catch (Exception e)
				{
					diagnostics.DispException(showhere, "Display Script Dialog", e.toString(), step, e);
				}
			}
		});
		Activity use = activity;
		if(use == null) use = SharedData.activity;
		use.runOnUiThread(t);
	}

	/**
	 * Shows a delivery signature's date and time, pickup id, name, relation and counselling state,
	 * with a button that opens the full signature and closes this dialog.
	 */
	public static void RunSigDialog(final Activity activity, final signatureObject sig)
	{
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				String step = new String();
				Activity showhere = activity;
				if(showhere == null) showhere = SharedData.activity;
				try
				{
					step = "Make Dialog";
					Dialog d = new Dialog(showhere);
					d.setContentView(R.layout.dialog_sig);
					String notes = new String();

					step = "title";
					d.setTitle("Delivery Signature");
					step = "date";
					((TextView)d.findViewById(R.id.dialog_date)).setText( dateObject.NiceDate(sig.Date) + " "+dateObject.NiceTime(sig.Time));
					step = "pickup id";
					if(sig.PickupId.length() > 0)
					{
						((TextView)d.findViewById(R.id.dialog_pickupid)).setText("ID: " + sig.PickupId);
						d.findViewById(R.id.dialog_pickupid).setVisibility(View.VISIBLE);
					}
					step = "pickup name";
					if(sig.PickupName.length() > 0)
					{
						((TextView)d.findViewById(R.id.dialog_pickupname)).setText("Name: "+ sig.PickupName);
						d.findViewById(R.id.dialog_pickupname).setVisibility(View.VISIBLE);
					}
					step = "relation";
					if(sig.RelationToPat.length() > 0)
					{
						((TextView)d.findViewById(R.id.dialog_relation)).setText("Relation: " + sig.RelationToPat);
						d.findViewById(R.id.dialog_relation).setVisibility(View.VISIBLE);
					}
					// sig.Counseling indexes signatureObject.COUNSEL; a value outside the array's
					// range throws and is reported under this step.
					step = "counceling";
					((TextView)d.findViewById(R.id.dialog_counceling)).setText("Counceling was " + signatureObject.COUNSEL[sig.Counseling] + ".");
					// The point count is always appended, e.g. 120 points gives "This signature
					// has 120 points.", so the notes area is shown for every signature.
					notes += "This signature has " + sig.Points.size() + " points.";
					step = "notes";
					if (notes.length() > 0) {
						d.findViewById(R.id.dialog_notelayout).setVisibility(View.VISIBLE);
						((TextView)d.findViewById(R.id.dialog_notes)).setText(notes);
					}
					d.setCancelable(true);
					d.setCanceledOnTouchOutside(true);
					((Button)d.findViewById(R.id.dialog_viewsig)).setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
							// The activity is resolved at click time, so a null argument uses
							// whatever SharedData.activity holds when the button is pressed.
							Activity use = activity;
							if(use == null)
								use = SharedData.activity;
							Intent i = viewSigActivity.getSignIntent(use);
							Bundle b = new Bundle();
							b.putInt("type", viewSigActivity.TYPE.SCRIPT);
							b.putLong("databaseid", sig.ID);
							i.putExtras(b);
							use.startActivity(i);
							// Dismissing after launching the viewer means returning from it does
							// not bring this dialog back.
							d.dismiss();
						}
					});

					step = "show";
					d.show();
				}
				catch (Exception e)
				{
					diagnostics.DispException(showhere, "Display Script Dialog", e.toString(), step, e);
				}
			}
		});
		Activity use = activity;
		if(use == null) use = SharedData.activity;
		use.runOnUiThread(t);
	}

	/**
	 * Shows a HIPAA signature's date, time and point count, with a button that opens the signature
	 * in viewSigActivity as type HIPAA and then closes this dialog.
	 */
	public static void RunHipaaDialog(final Activity activity, final hipaaObject sig)
	{
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				String step = new String();
				Activity showhere = activity;
				if(showhere == null) showhere = SharedData.activity;
				try {
					step = "Make Dialog";
					Dialog d = new Dialog(showhere);
					d.setContentView(R.layout.dialog_hipaa);
					String notes = new String();

					step = "title";
					d.setTitle("HIPAA Signature");
					step = "date";
					((TextView)d.findViewById(R.id.dialog_date)).setText(dateObject.NiceDate(sig.Date) + " " + dateObject.NiceTime(sig.Time));

					// The notes always carry the point count, so the notes area is always
					// revealed.
					notes += "This signature has " + sig.Points.size() + " points.";

					step = "notes";
					if (notes.length() > 0)
					{
						d.findViewById(R.id.dialog_notelayout).setVisibility(View.VISIBLE);
						((TextView)d.findViewById(R.id.dialog_notes)).setText(notes);
					}

					d.setCancelable(true);
					d.setCanceledOnTouchOutside(true);

					((Button)d.findViewById(R.id.dialog_viewhipaa)).setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
							Activity use = activity;
							if(use == null)
								use = SharedData.activity;
							Intent i = viewSigActivity.getSignIntent(use);
							Bundle b = new Bundle();
							b.putInt("type", viewSigActivity.TYPE.HIPAA);
							b.putLong("databaseid", sig.ID);
							i.putExtras(b);
							use.startActivity(i);
							d.dismiss();
						}
					});

					step = "show";
					d.show();
				}
				catch (Exception e)
				{
					diagnostics.DispException(showhere, "Display Script Dialog", e.toString(), step, e);
				}
			}
		});
		Activity use = activity;
		if(use == null) use = SharedData.activity;
		use.runOnUiThread(t);
	}


	/**
	 * Opens the dialer with a stored number filled in; ACTION_DIAL does not place the call itself.
	 */
	private static class PhoneClick implements View.OnClickListener
	{
		private Activity activity;
		private String phone;

		PhoneClick(Activity a, String p)
		{
			activity = a;
			phone = p;
		}

		public void onClick(View v)
		{
			String step = null;
			try{
			step = "New Intent";
			Intent intent = new Intent();

			step = "Set Action";
			intent.setAction(Intent.ACTION_DIAL);

			step = "Set Data";
			// The number is appended unencoded, e.g. "123" becomes "tel:123".
			intent.setData(Uri.parse("tel:" + phone));
			step = "Start Activity";
			activity.startActivity(intent);
				}catch (Exception e)
			{
				// A failure, such as no app handling ACTION_DIAL, which makes startActivity throw,
				// is reported with the step reached.
				diagnostics.DispException(null, "Phone Click", e.toString(), step, e);
			}
		}

	}

	/**
	 * Opens a map app searching for the patient's formatted address.
	 */
	private static class AddressClick implements View.OnClickListener
	{
		private Activity activity;
		private final patientObject patient;

		AddressClick(Activity a, patientObject p)
		{
			activity = a;
			patient = p;
		}

		public void onClick(View v)
		{
			try{
			// geo:0,0?q= asks a map app to search for the query text. Spaces and newlines become
			// '+', e.g. "A B\nC" becomes "A+B+C"; other characters but commas are encoded, so
			// "APT #4" gives "APT+%234".
			final Uri geoSearchUri = Uri.parse("geo:0,0?q=" + Uri.encode(patient.NiceAddress(), " \n,").replaceAll(" ", "+").replaceAll("\n", "+"));
			final Intent launch = new Intent(Intent.ACTION_VIEW, geoSearchUri);
			activity.startActivity(launch);
				}catch (Exception e)
			{
				// startActivity throws when no installed app handles the geo URI; the user gets a
				// message and the exception is logged under tag "FSI".
				diagnostics.DispMsgDialog(null, "Cannot Navigate To Address", "The app was unable to find an appropriate way to view the address. There may not have any map viewing apps installed.");
				Log.e("FSI", "Address click failed", e);
			}
		}

	}
}
