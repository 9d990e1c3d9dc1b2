// Stand-in for the support library class, built on the platform class android.app.AlertDialog,
// because the served AARs lack the obfuscated members these sources call.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/** Alert dialog made by its Builder's one-letter chained methods. */
public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    /** Builds the dialog as the chain goes; b() hands it over. */
    public static class Builder {

        private final AlertDialog dialog;

        public Builder(Context context) {
            dialog = new AlertDialog(context);
        }

        /** Lets the back key cancel the dialog. */
        public Builder a() {
            dialog.setCancelable(true);
            return this;
        }

        /** Content view. */
        public Builder a(View view) {
            dialog.setView(view);
            return this;
        }

        /** "OK" button. */
        public Builder a(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(android.R.string.ok), listener);
            return this;
        }

        public Builder a(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        public Builder b(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        /** "Cancel" button. */
        public Builder b(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getText(android.R.string.cancel), listener);
            return this;
        }

        /** The built dialog. */
        public AlertDialog b() {
            return dialog;
        }
    }
}
