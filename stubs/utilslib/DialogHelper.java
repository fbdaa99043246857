/*
 * Stand-in for the DialogHelper of the utilslib helper library, which no registry serves: an
 * AlertDialog around an input view.
 */
package utilslib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

public final class DialogHelper {

    private DialogHelper() {
    }

    /** Shows the dialog; leaving it by back or a touch outside runs the cancel listener too. */
    public static void showInputDialog(Context context, String title, String message, EditText input,
            boolean cancelable, int iconResId, String okText, DialogInterface.OnClickListener okListener,
            String cancelText, final DialogInterface.OnClickListener cancelListener) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setView(input)
                .setCancelable(cancelable).setIcon(iconResId)
                .setPositiveButton(okText, okListener).setNegativeButton(cancelText, cancelListener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancelListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                }).show();
    }
}
