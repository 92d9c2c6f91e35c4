package com.galretra.horrorcam;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;

/**
 * Loading indicator. With a view, iniciar shows that view and finalizar hides it; without one,
 * iniciar opens a modal spinner dialog that can't be cancelled and finalizar dismisses it. Both
 * are called on the UI thread.
 */
public class DialogCargando {
    private Activity activity;
    private View view;
    private ProgressDialog dialog;

    public DialogCargando(Activity activity) {
        this(activity, null);
    }

    public DialogCargando(Activity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    public void iniciar() {
        if (view != null)
            view.setVisibility(View.VISIBLE);
        else
            dialog = ProgressDialog.show(activity, null, null, true, false);
    }

    public void finalizar() {
        if (view != null)
            view.setVisibility(View.GONE);
        else if (dialog != null)
            dialog.dismiss();
    }
}
