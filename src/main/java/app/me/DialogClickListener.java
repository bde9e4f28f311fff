/*
 * Abstract base for dialog button click listeners; it declares no members of its own.
 */
package app.me;

import android.content.DialogInterface;

abstract class DialogClickListener implements DialogInterface.OnClickListener {
}
