/*
 * Shows alert, loading, progress and device-share dialogs, each with a single call. The show
 * overloads form a chain that fills in defaults (cancelable, no listener, no title, no negative
 * button) and turns string resource ids into text. Every overload ends in the seven-argument
 * String version, which builds the AlertDialog, shows it and recolors its buttons. A resource id
 * of zero or less, or a null or empty string, leaves out the title, message or button it stands
 * for. Each method returns the dialog already on screen, except showShareDeviceDlg, which returns
 * nothing.
 */
package com.cydedex.support.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import androidx.appcompat.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.ContactInfo;
import com.cydedex.data.DeviceItem;
import com.cydedex.database.FriendTable;
import com.cydedex.net.NetDef;
import com.cydedex.support.widget.HProgressDlg;

public class DlgHelper {
	/**
	 * A message with one positive button; cancelable defaults to true and no listener is set.
	 */
	public static Dialog show(Context context, int content, int ok) {
		return show(context, content, ok, true);
	}

	public static Dialog show(Context context, int content, int ok, DialogInterface.OnClickListener lis) {
		return show(context, content, ok, true, lis);
	}

	public static Dialog show(Context context, int content, int ok, boolean cancelable) {
		return show(context, content, ok, cancelable, null);
	}

	/**
	 * Passing 0 for the cancel id makes it resolve to null, so no negative button is added.
	 */
	public static Dialog show(Context context, int content, int ok, boolean cancelable, DialogInterface.OnClickListener lis) {
		return show(context, content, 0, ok, cancelable, lis);
	}

	/**
	 * A title id of 0 resolves to null, so the dialog has no title.
	 */
	public static Dialog show(Context context, int content, int cancel, int ok, DialogInterface.OnClickListener lis) {
		return show(context, 0, content, cancel, ok, true, lis);
	}

	public static Dialog show(Context context, int content, int cancel, int ok, boolean cancelable, DialogInterface.OnClickListener lis) {
		return show(context, 0, content, cancel, ok, cancelable, lis);
	}

	/**
	 * Looks up each id greater than zero with getString and leaves the others null. For example,
	 * title 0, a message id, cancel 0 and an ok id give a titleless message dialog with only a
	 * positive button.
	 */
	public static Dialog show(Context context, int title, int content, int cancel, int ok, boolean cancelable, DialogInterface.OnClickListener lis) {
		String xTitle = title > 0 ? context.getString(title) : null;
		String xContent = content > 0 ? context.getString(content) : null;
		String xCancel = cancel > 0 ? context.getString(cancel) : null;
		String xOk = ok > 0 ? context.getString(ok) : null;
		return show(context, xTitle, xContent, xCancel, xOk, cancelable, lis);
	}

	public static Dialog show(Context context, String content, int ok) {
		return show(context, content, ok, true);
	}

	public static Dialog show(Context context, String content, int ok, boolean cancelable) {
		return show(context, content, ok, cancelable, null);
	}

	public static Dialog show(Context context, String content, int ok, boolean cancelable, DialogInterface.OnClickListener lis) {
		return show(context, content, 0, ok, cancelable, lis);
	}

	public static Dialog show(Context context, String content, int cancel, int ok, DialogInterface.OnClickListener lis) {
		return show(context, content, cancel, ok, true, lis);
	}

	public static Dialog show(Context context, String title, String content, int cancel, int ok, DialogInterface.OnClickListener lis) {
		return show(context, title, content, cancel, ok, true, lis);
	}

	public static Dialog show(Context context, String content, int cancel, int ok, boolean cancelable, DialogInterface.OnClickListener lis) {
		return show(context, null, content, cancel, ok, cancelable, lis);
	}

	/**
	 * Takes the title and message as text and the button labels as ids, resolved with the same
	 * rule: an id greater than zero becomes text, anything else becomes null.
	 */
	public static Dialog show(Context context, String title, String content, int cancel, int ok, boolean cancelable, DialogInterface.OnClickListener lis) {
		String xCancel = cancel > 0 ? context.getString(cancel) : null;
		String xOk = ok > 0 ? context.getString(ok) : null;
		return show(context, title, content, xCancel, xOk, cancelable, lis);
	}

	public static Dialog show(Context context, String content, String ok) {
		return show(context, content, ok, true);
	}

	public static Dialog show(Context context, String content, String ok, boolean cancelable) {
		return show(context, content, ok, cancelable, null);
	}

	/**
	 * A null cancel label means the dialog gets no negative button.
	 */
	public static Dialog show(Context context, String content, String ok, boolean cancelable, DialogInterface.OnClickListener lis) {
		return show(context, content, null, ok, cancelable, lis);
	}

	public static Dialog show(Context context, String content, String cancel, String ok, DialogInterface.OnClickListener lis) {
		return show(context, content, cancel, ok, true, lis);
	}

	public static Dialog show(Context context, String content, String cancel, String ok, boolean cancelable, DialogInterface.OnClickListener lis) {
		return show(context, null, content, cancel, ok, cancelable, lis);
	}

	/**
	 * Adds each part only when its text is non-empty, so a call with all four strings empty gives
	 * a bare dialog. Both buttons forward to the same listener. The which argument,
	 * BUTTON_NEGATIVE or BUTTON_POSITIVE, tells the listener which button was pressed.
	 */
	public static Dialog show(Context context, String title, String content, String cancel, String ok, boolean cancelable, final DialogInterface.OnClickListener lis) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		if (!TextUtils.isEmpty(title)) {
			builder.setTitle(title);
		}
		
		if (!TextUtils.isEmpty(content)) {
			builder.setMessage(content);
		}

		if (!TextUtils.isEmpty(cancel)) {
			builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The listener runs before dismiss. A null listener just closes the dialog.
					if (lis != null) {
						lis.onClick(dialog, which);
					}
					dialog.dismiss();
				}
			});
		}

		if (!TextUtils.isEmpty(ok)) {
			builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (lis != null) {
						lis.onClick(dialog, which);
					}
					dialog.dismiss();
				}
			});
		}

		// When cancelable is false, neither the back key nor a touch outside the dialog closes it.
		builder.setCancelable(cancelable);
		AlertDialog dialog = builder.create();
		// An AlertDialog's buttons exist only once it has been shown, so the getButton calls below
		// must follow show.
		dialog.show();
		
		// Colors the positive button with the accent color and the others gray. The null checks
		// skip buttons that were never added, such as the negative one when cancel was empty. This
		// method never adds a neutral button.
		Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (button != null)
            button.setTextColor(context.getResources().getColor(R.color.text_color_accent));
        button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (button != null)
            button.setTextColor(context.getResources().getColor(R.color.text_color_gray));
        button = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        if (button != null)
            button.setTextColor(context.getResources().getColor(R.color.text_color_gray));
				
		return dialog;
	}

	public static Dialog showLoadingDlg(Context context) {
		return showLoadingDlg(context, true, null);
	}

	public static Dialog showLoadingDlg(Context context, boolean cancelable) {
		return showLoadingDlg(context, cancelable, null);
	}

	public static Dialog showLoadingDlg(Context context, int msg) {
		return showLoadingDlg(context, true, msg > 0 ? context.getString(msg) : null);
	}

	public static Dialog showLoadingDlg(Context context, boolean cancelable, int msg) {
		return showLoadingDlg(context, cancelable, msg > 0 ? context.getString(msg) : null);
	}

	/**
	 * When msg is empty the message view is set to GONE, so only the rest of the loading layout
	 * shows. Otherwise the message is displayed.
	 */
	public static Dialog showLoadingDlg(Context context, boolean cancelable, String msg) {
		View contentView = LayoutInflater.from(context).inflate(R.layout.layout_dialog_loading, null);
		TextView textView = contentView.findViewById(R.id.tv_message);
		if (TextUtils.isEmpty(msg)) {
			textView.setVisibility(View.GONE);
		}
		else {
			textView.setVisibility(View.VISIBLE);
			textView.setText(msg);
		}
		// Uses the loadingDialogStyle theme and sizes the content to wrap its views.
		Dialog dialog = new Dialog(context, R.style.loadingDialogStyle);
		dialog.setContentView(contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		dialog.setCancelable(cancelable);
		dialog.show();
		return dialog;
	}

	/**
	 * Builds the horizontal progress dialog from its layout, passes it the click listener and the
	 * cancelable flag, then shows it and returns it to the caller.
	 */
	public static HProgressDlg showHorizontalProgressDlg(Context context, boolean cancelable, View.OnClickListener listener) {
		HProgressDlg dialog = new HProgressDlg(context, R.layout.layout_dialog_h_progress);
		dialog.setOnClickListener(listener);
		dialog.setCancelable(cancelable);
		dialog.show();
		return dialog;
	}

	/**
	 * The title names the sharer. It uses the contact's display name, found in friendTable by the
	 * device's owner_id, and falls back to the device's from_email when there is no table or no
	 * match. The name is passed through Utils.getSubString with a limit of 20, and the device name
	 * with a limit of 15.
	 */
	public static void showShareDeviceDlg(Context context, DeviceItem deviceInfo, FriendTable friendTable, ImageLoader loader, DialogInterface.OnClickListener negative, DialogInterface.OnClickListener positive) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		View customTitle = LayoutInflater.from(context).inflate(R.layout.dlg_devlist_invite_title, null);
		TextView tvDlgTitle = customTitle.findViewById(R.id.tv_title);
		ContactInfo contactInfo = null;
		if (friendTable != null) {
			contactInfo = friendTable.getContactInfo(deviceInfo.owner_id);
		}
		if (contactInfo != null) {
			tvDlgTitle.setText(context.getString(R.string.title_share_device,
					Utils.getSubString(contactInfo.showName(), 20),
					Utils.getSubString(deviceInfo.device_name, 15)));
		}
		else {
		    tvDlgTitle.setText(context.getString(R.string.title_share_device,
                    Utils.getSubString(deviceInfo.from_email, 20),
                    Utils.getSubString(deviceInfo.device_name, 15)));
		}
		View customView = LayoutInflater.from(context).inflate(R.layout.dlg_devlist_invite, null);
		TextView tvShareDesc = customView.findViewById(R.id.tv_share_desc);
		ImageView ivDeviceIcon = customView.findViewById(R.id.iv_device_icon);
		// An empty share_desc is replaced by the default description text.
		if (TextUtils.isEmpty(deviceInfo.share_desc)) {
			tvShareDesc.setText(R.string.txt_share_desc_default);
		}
		else {
			tvShareDesc.setText(deviceInfo.share_desc);
		}
		// The device icon is loaded through the given ImageLoader from a URL built from
		// device_model.
		loader.setViewNetImage(NetDef.Url.GetDeviveIcon(deviceInfo.device_model), ivDeviceIcon);

		builder.setCustomTitle(customTitle);
		builder.setView(customView);
		// The dialog-level calls made after create override this, so the finished dialog is not
		// cancelable and does not close on an outside touch. The user has to choose accept or
		// decline.
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.txt_share_accept_it, positive);
		builder.setNegativeButton(R.string.txt_share_no_thanks, negative);
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
		
		// Colors the accept button with the accent color and the decline button gray. As in show,
		// this must happen after the dialog is shown.
		Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (button != null)
            button.setTextColor(context.getResources().getColor(R.color.text_color_accent));
        button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (button != null)
            button.setTextColor(context.getResources().getColor(R.color.text_color_gray));
	}
}
