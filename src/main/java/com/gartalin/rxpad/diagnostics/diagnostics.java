package com.gartalin.rxpad.diagnostics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.gartalin.rxpad.R;

/**
 * Static helpers for user-visible messages and logging. Every UI change is posted with
 * runOnUiThread, so callers may be on any thread. A null activity falls back to
 * SharedData.activity, and the call does nothing if both are null.
 */
public class diagnostics
{
    /**
     * This tag is only used by DispException. logIt logs under its own tag "rxpad", so logcat
     * filters need both tags.
     */
    public static final String LOG_TAG = "Acme Rx Pad";

//    Static data.  Since we can not pass anything to the other threads, and this is used a lot,
//    need to be able to get the activity that the LogIt will be running in, so hold it here.
    public static class SharedData
    {
        /**
         * Fallback used whenever a caller passes a null activity. It must be set before background
         * code relies on it, or those calls do nothing.
         */
        public static Activity activity = null;
        /**
         * Fallback target for UpdTextView when no TextView is passed.
         */
        public static TextView textView = null;
    }

//    progress dialog box
    private static ProgressDialog progDialog = null;

//    ---------------------------------------------------------------------------------------------
//    ImportantMsg - displays an important message using a dialog box and a TextView.
//    ---------------------------------------------------------------------------------------------
    public static void ImportantMsg (final Activity activity, final TextView textView, final String title, final String info)
    {
//        check for missing stuff and do nothing if we can't proceed
        if ((activity == null) && (SharedData.activity == null)) return;
        // The possibly-null activity is passed on unchanged, because DispMsgDialog and UpdTextView
        // each apply the SharedData fallback themselves.
        if (info == null) return;

//        need to show the error on the dialog
        DispMsgDialog(activity, title, info);

//        we are also updating the text view.  Again on the UI thread
        UpdTextView(activity,textView, info);
    }

//    ---------------------------------------------------------------------------------------------
//    DispToast - sends a request to run on the UI thread, to display a toast
//    ---------------------------------------------------------------------------------------------
    public static void DispToast (final Activity activity, final String info, final boolean Long)
    {
//        check for missing stuff and do nothing if we can't proceed
        if ((activity == null) && (SharedData.activity == null)) return;
        if (info == null) return;

//        fixup if activity is null
        Activity activityX = activity;
        if (activityX == null) activityX = SharedData.activity;

//        if we have a context, then invoke the original command
        activityX.runOnUiThread(new RunToast(activityX, info, Long));
    }

//    ---------------------------------------------------------------------------------------------
//    UpdTextView - This writes indicated data to a TextView
//    ---------------------------------------------------------------------------------------------
    public static void UpdTextView (final Activity activity, final TextView textView, final String info)
    {
//        check for missing stuff and do nothing if we can't proceed
        if ((activity == null) && (SharedData.activity == null)) return;
        // The TextView fallback is checked separately from the activity. Both must resolve, or
        // nothing is written.
        if ((textView == null) && (SharedData.textView == null)) return;
        if (info == null) return;

//        fixup if activity is null
        Activity activityX = activity;
        if (activityX == null) activityX = SharedData.activity;

//        fixup text view
        TextView textViewX = textView;
        if (textViewX == null) textViewX = SharedData.textView;

//        if we have a context, then invoke the original command
        activityX.runOnUiThread(new RunTextView(textViewX, info));
    }

//    ---------------------------------------------------------------------------------------------
//    DispMsgDialog - This displays a Msg dialog on UI thread that the user must press Close.
//    ---------------------------------------------------------------------------------------------
    public static void DispMsgDialog (final Activity activity, final String title, final String info)
    {
//        check for missing stuff and do nothing if we can't proceed
        if ((activity == null) && (SharedData.activity == null)) return;

//        fixup if activity is null
        Activity activityX = activity;
        if (activityX == null) activityX = SharedData.activity;

//        if we have a context, then invoke the original command
        activityX.runOnUiThread(new RunMsgDialog(activityX, title, info));
    }

//    ---------------------------------------------------------------------------------------------
//    DispException - This displays an exception dialog on UI thread that the user must press Close.
//    ---------------------------------------------------------------------------------------------
    public static void DispException (final Activity activity, final String caller, final String info, final String position, Throwable throwable)
    {
//        But since this is really important, we also want it on the logger.
        Log.e(LOG_TAG, caller + " " + position + ": " + info, throwable);

//        check for missing stuff and do nothing if we can't proceed
        if ((activity == null) && (SharedData.activity == null)) return;

//        fixup if activity is null
        Activity activityX = activity;
        // Logging happens before this point, so the error still reaches logcat when no activity is
        // available to show a dialog.
        if (activityX == null) activityX = SharedData.activity;

//        This is an important error.  Add it to errors and go
        logIt.Error(caller);

//        if we have a context, then invoke the original command
        activityX.runOnUiThread(new RunExDialog(activityX, caller, position, info));
    }

//    ---------------------------------------------------------------------------------------------
//    DispDialog - sends a request to run on the UI thread, to display a dialog and change message
//    ---------------------------------------------------------------------------------------------
    public static void DispDialog (Activity activity, final String title, final String message, final boolean Cancel)
    {
//        check for missing stuff and do nothing if we can't proceed
        if ((activity == null) && (SharedData.activity == null)) return;

//        fixup if activity is null
        if (activity == null) activity = SharedData.activity;
        // The parameter is reassigned above, so this final copy is what the anonymous Runnable and
        // the Cancel listeners capture.
        final Activity act = activity;

        activity.runOnUiThread(new Runnable() {
            public void run() {
                // There is one shared progress dialog. While it is showing, later calls update its
                // title and message in place instead of stacking a second dialog. Buttons set after
                // show never appear, so one shown without Cancel is replaced when Cancel is asked for.
                if ((progDialog != null) && (progDialog.isShowing()) && (!Cancel || progDialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE)) {
                    try {
                        // A failure setting the title is ignored, so the message is still updated.
                        if (title != null) progDialog.setTitle(title);
                    } catch (final Exception Ex) {
                    }
                    progDialog.setMessage(message);

                    // Cancel dismisses the dialog and finishes act, the activity passed to this
                    // call. In this branch that may not be the activity the dialog was built with.
                    if (Cancel)
                        progDialog.setButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int sumthin) {
                                dlg.dismiss();
                                act.finish();
                            }
                        });
                }

                // first time through create it
                else {
                    // A dialog that was dismissed, never created or lacks the Cancel asked for is
                    // replaced by a new one built on act.
                    if ((progDialog != null) && (progDialog.isShowing())) progDialog.dismiss();
                    progDialog = new ProgressDialog(act);

                    try {
                        if (title != null) progDialog.setTitle(title);
                    } catch (final Exception Ex) {
                    }

                    progDialog.setMessage(message);
                    // The back key cannot close it. Only the optional Cancel button or
                    // DismissDialog removes it.
                    progDialog.setCancelable(false);

                    if (Cancel)
                        progDialog.setButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int sumthin) {
                                dlg.dismiss();
                                act.finish();
                            }
                        });

                    progDialog.show();
                }
            }
        });
    }

//    ---------------------------------------------------------------------------------------------
//    DismissDialog - sends a request to run on the UI thread, to dismiss the progress dialog
//    ---------------------------------------------------------------------------------------------
    public static void DismissDialog (Activity activity)
    {
//        check for missing stuff and do nothing if we can't proceed
        if ((activity == null) && (SharedData.activity == null)) return;

//        fixup if activity is null
        if (activity == null) activity = SharedData.activity;

//        if we have a context, then invoke the original command
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                try
                {
                    // This does nothing if no dialog was ever shown. Any exception from dismissing
                    // is ignored.
                    if ((progDialog != null) && (progDialog.isShowing()))
                        progDialog.dismiss();
                }
                catch (final Exception Ex) {}
            }
        });
    }

//    ---------------------------------------------------------------------------------------------
//    RunToast - Class that provides a runnable method to UI thread to display a text toast.
//    ---------------------------------------------------------------------------------------------
    private static class RunToast implements Runnable
    {
//        pass in the context and toast message
        private final Context context;
        private final String message;
        private final boolean longToast;

        public RunToast (Context context, String message, boolean longToast)
        {
//            save off parameters
            this.context = context;
            this.message = message;
            this.longToast = longToast;
        }

//        run on UI thread
        public void run()
        {
//            enter only if valid
            if ((context != null) && (message != null))
            {
//                put up the text
                final int Length = longToast? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
                // longToast true gives Toast.LENGTH_LONG; false gives LENGTH_SHORT.
                Toast.makeText(context, message, Length).show();
            }
        }
    }

//    ---------------------------------------------------------------------------------------------
//    RunTextView - Class that provides a runnable method to UI thread to display a text view.
//    ---------------------------------------------------------------------------------------------
    private static class RunTextView implements Runnable
    {
//        pass in the text view and message
        private final TextView textView;
        private final String message;

        public RunTextView (TextView textView, String message)
        {
//            save off parameters
            this.textView = textView;
            this.message = message;
        }

//        run on UI thread
        public void run()
        {
//            enter only if valid
            if ((textView != null) && (message != null))
            {
//                put up the text
                textView.append(message + "\n");

//                need to scroll down to the bottom of the scroll view
                if (textView.getParent() instanceof ScrollView)
                    ((ScrollView) textView.getParent()).fullScroll(View.FOCUS_DOWN);
            }
        }
    }

//    ---------------------------------------------------------------------------------------------
//    RunMsgDialog - Class that provides a runnable method to UI thread to display a Dialog Box.
//    ---------------------------------------------------------------------------------------------
    private static class RunMsgDialog implements Runnable
    {
//        pass in the context and error message
        private final Context context;
        private final String title;
        private final String message;

        public RunMsgDialog (Context context, String title, String message)
        {
//            save off parameters
            this.context = context;
            this.title = title;
            this.message = message;
        }

//        run on UI thread
        public void run()
        {
//            This is a static dialog so use Builder
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setNeutralButton("Close", new DialogInterface.OnClickListener () {
                public void onClick(DialogInterface dialog, int which){
                    dialog.dismiss();
                }
            });

//            create and display dialog
            final Dialog exDialog = builder.create();
            // The user can close it with Close, the back key, or a touch outside.
            exDialog.setCancelable(true);
            exDialog.setCanceledOnTouchOutside(true);
            // BadTokenException comes from showing a dialog whose activity window is no longer
            // valid. It is caught so the message is dropped instead of crashing the UI thread.
            try { exDialog.show(); } catch (WindowManager.BadTokenException Ex) {}
        }
    }

//    ---------------------------------------------------------------------------------------------
//    RunExDialog - Class that provides a runnable method to UI thread to display an exception
//        dialog using its own layout.
//    ---------------------------------------------------------------------------------------------
    private static class RunExDialog implements Runnable
    {
//        pass in the context and error message
        private final Context context;
        private final String method;
        private final String position;
        private final String message;

        public RunExDialog (Context context, String method, String position, String message)
        {
//            save off parameters
            this.context = context;
            this.method = method;
            this.position = position;
            this.message = message;
        }

//        run on UI thread
        public void run()
        {
//            This dialog uses its own layout, so do our own
            final Dialog exDialog = new Dialog(context);
            exDialog.setContentView(R.layout.diag_exception);
            // Example: a method value of "load" gives the title "Exception in load".
            exDialog.setTitle("Exception in " + method);

//            also add the position and message
            if ((position != null) && (position.length() > 0))
                ((TextView) exDialog.findViewById(R.id.exdiag_position)).setText(String.format("At position:\n%s", position));
            ((TextView) exDialog.findViewById(R.id.exdiag_message)).setText(message);

//            we MUST have the close button to dismiss it
            exDialog.setCancelable(false);
            exDialog.setCanceledOnTouchOutside(false);
            exDialog.findViewById(R.id.exdiag_close).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) { exDialog.dismiss(); }
            });

            exDialog.show();
        }
    }
}
