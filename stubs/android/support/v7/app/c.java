/*
 * Stand-in for the obfuscated support library's alert dialog (android.support.v7.app.c) and its
 * builder c.a: builds a framework AlertDialog. a(listener) is the positive (OK) button, b(listener)
 * the negative (Cancel) one.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

    c(Context context) {
        super(context);
    }

    /** The dialog's parameters: a is the Context, f the title. */
    public static class Params {
        public final Context a;
        public CharSequence f;
        CharSequence message;
        View view;
        DialogInterface.OnClickListener positive;
        DialogInterface.OnClickListener negative;
        DialogInterface.OnCancelListener cancel;

        Params(Context context) {
            a = context;
        }
    }

    public static class a {
        public final Params a;

        public a(Context context) {
            a = new Params(context);
        }

        public a b(CharSequence message) {
            a.message = message;
            return this;
        }

        public a a(View view) {
            a.view = view;
            return this;
        }

        public a a(DialogInterface.OnClickListener listener) {
            a.positive = listener;
            return this;
        }

        public a b(DialogInterface.OnClickListener listener) {
            a.negative = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            a.cancel = listener;
            return this;
        }

        public c a() {
            c dialog = new c(a.a);
            dialog.setTitle(a.f);
            if (a.message != null)
                dialog.setMessage(a.message);
            if (a.view != null)
                dialog.setView(a.view);
            if (a.positive != null)
                dialog.setButton(BUTTON_POSITIVE, a.a.getText(android.R.string.ok), a.positive);
            if (a.negative != null)
                dialog.setButton(BUTTON_NEGATIVE, a.a.getText(android.R.string.cancel), a.negative);
            dialog.setOnCancelListener(a.cancel);
            return dialog;
        }
    }
}
