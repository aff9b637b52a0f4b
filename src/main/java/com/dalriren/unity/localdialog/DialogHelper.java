package com.dalriren.unity.localdialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * Keeps one dialog for its activity. After the first show, later calls bring back that same
 * dialog instead of building a new one, until the activity is destroyed or replaced.
 */
public class DialogHelper {
    public static OnAcceptCallback mCallback;
    private static AlertDialog _dialog;

    /**
     * Does nothing until show() has built the dialog once, or after its activity is destroyed.
     */
    public static void tryReShowDialog()
    {
        if(_dialog != null && _dialog.getOwnerActivity().isDestroyed())
        {
            _dialog = null;
        }
        if(_dialog != null)
        {
            _dialog.dismiss();
            _dialog.show();
        }
    }

    /**
     * Only the first call for an activity uses content, buttonText and callback. Later calls for
     * the same activity dismiss and re-show the cached dialog, so new arguments are ignored.
     */
    public static void show(final Activity activity, String content, String buttonText, final OnAcceptCallback callback){
        if(_dialog != null && _dialog.getOwnerActivity() == activity)
        {
            _dialog.dismiss();
            _dialog.show();
            return;
        }

        LayoutInflater inflater = activity.getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.dialog, null);
        alertLayout.setSystemUiVisibility(alertLayout.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        TextView textView = alertLayout.findViewById(R.id.dialogtextView1);
        textView.setSystemUiVisibility(textView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        // The content is parsed as HTML.
        textView.setText(Html.fromHtml(content));

        // The dialog cannot be cancelled, so the positive button is the only way to close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.Theme_AppCompat_Light)).setCancelable(false);
        builder.setView(alertLayout)
        .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                callback.onAccept();
                dialogInterface.dismiss();
            }
        });
            // Without this, links in the HTML content do not respond to taps.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        _dialog = builder.show();
        _dialog.setOwnerActivity(activity);
    }

}
