package com.ixravio.ion.dialog;

import android.content.Context;

import androidx.appcompat.app.AppCompatDialog;

import com.ixravio.ion.reporting.OrionEventReporterFactory;

/**
 * An extension of the {@link androidx.appcompat.app.AppCompatDialog}. This implementation reports events to orion when
 * {@link #show()} or {@link #dismiss()} is called.
 */
public class IonDialog extends androidx.appcompat.app.AppCompatDialog {

    public IonDialog(Context context) {
        super(context);
    }

    public IonDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Imitates {@link android.app.Dialog#show()} and reports an event to orion.
     */
    @Override
    public void show() {
        // The show event is reported before the dialog appears, so it is sent even if super.show()
        // then throws.
        OrionEventReporterFactory.getInstance().reportEvent("ALERT_VIEW_SHOW", "GENERAL", null);
        super.show();
    }

    /**
     * Imitates {@link android.app.Dialog#dismiss()} and reports an event to orion.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        // The dismiss event is reported only after super.dismiss() returns; an exception there
        // skips it.
        OrionEventReporterFactory.getInstance().reportEvent("ALERT_VIEW_DISMISS", "GENERAL", null);
    }
}
