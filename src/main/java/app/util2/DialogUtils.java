/*
 * Static helpers that build and show Android dialogs. They cover alert dialogs with up to two
 * buttons, a loading dialog, a horizontal download progress dialog, a one-line text input dialog,
 * and custom-layout dialogs for device upgrades, a forced two-factor login and device-share
 * invitations. Most alert helpers are thin overloads that turn resource ids into strings, where an
 * id of 0 or less means "leave out", and then pass on to showAlertDialog, which builds, shows and
 * styles the dialog. The overloads pass arguments on by position, so a parameter's name does not
 * always match the role it ends up in; the comments below trace where each lands. Each helper
 * calls show() before returning, except that showAlertDialog skips it when the Activity is
 * finishing.
 */
package app.util2;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.ContactInfo;
import com.cydedex.data.device.DeviceItem;

import account.ContactDao;
import app.http.UrlConfig;

abstract public class DialogUtils {

	/**
	 * 
	 * show cancelable loading dialog without message.
	 * 
	 * @return dialog
	 */
	public static Dialog showDefaultLoadingDialog(Context ctx) {
		// A null message makes showLoadingDialog hide the text line, leaving the rest of the
		// loading layout.
		return showLoadingDialog(ctx, true, null);
	}

	/**
	 * 
	 * show message dialog.<br>
	 * two buttons.
	 * 
	 * @return dialog
	 */
	public static Dialog showResourceDialog(Context ctx, int title, int msg, int ok, boolean cancelable, DialogInterface.OnClickListener listener) {
		// The arguments shift one place right: title becomes the message body, msg labels the
		// negative button and ok the positive one, with no title. For example,
		// showIntMessageDialog passes (msg, 0, ok), which gives a message and a single positive
		// button.
		return showAlertDialogRes(ctx, 0, title, msg, ok, cancelable, listener);
	}

	public static Dialog showSimpleDialog(Context ctx, String title, int msg) {
		// Traced through the chain, the String becomes the message body with no title, and the int
		// resource labels the only button, a positive one, which just dismisses.
		return showMessageDialog(ctx, title, msg, true);
	}
	public static Dialog showConfirmDialog(Context ctx, String msg, int cancelId, int okId, DialogInterface.OnClickListener listener) {
		// Through showCustomDialog this gives no title, msg as the body, cancelId on the negative
		// button and okId on the positive one; listener receives which to tell them apart.
		return showCustomDialog(ctx, msg, cancelId, okId, true, listener);
	}
	public static Dialog showTitledConfirmDialog(Context ctx, String title, String msg, int cancelId, int okId, DialogInterface.OnClickListener listener) {
		// Same as showConfirmDialog, but title is shown above msg.
		return showDialogWithResources(ctx, title, msg, cancelId, okId, true, listener);
	}

	/**
	 * 
	 * show message dialog.<br>
	 * one button.
	 * 
	 * @return dialog
	 */
	public static Dialog showMessageDialog(Context ctx, String message, int title, boolean cancelable) {
		// With a null listener the button only dismisses; the int labels that single positive
		// button, as traced at showSimpleDialog.
		return showDialogWithMessage(ctx, message, title, cancelable, null);
	}

	public static Dialog showDialogWithMessage(Context ctx, String message, int title, boolean cancelable, DialogInterface.OnClickListener listener) {
		return showCustomDialog(ctx, message, 0, title, cancelable, listener);
	}

	public static Dialog showDialogWithResources(Context ctx, String message, String title, int cancelId, int okId, boolean cancelable,
			DialogInterface.OnClickListener listenr) {
		// Here message becomes the dialog title and title becomes the body; cancelId labels the
		// negative button and okId the positive one. An id of 0 or less leaves that button out,
		// because showAlertDialog skips empty labels.
		return showAlertDialog(ctx, message, title, cancelId > 0 ? AppUtils.getStringRes(cancelId) : null, okId > 0 ? AppUtils.getStringRes(okId) : null, cancelable,
				listenr);
	}

	/*
	 * 
	 * show dialog without title.
	 */
	public static Dialog showCustomDialog(Context context, String title, int msgId, int okId, boolean cancelable, DialogInterface.OnClickListener listener) {
		// The leading null leaves the title out; title is the body, and msgId and okId label the
		// negative and positive buttons.
		return showDialogWithResources(context, null, title, msgId, okId, cancelable, listener);
	}

	/*
	 * show dialog.
	 */
	public static Dialog showIntMessageDialog(Context ctx, int msg, int ok, boolean cancelable, DialogInterface.OnClickListener listener) {
		// Gives a message from msg and a single positive button from ok: after
		// showResourceDialog's shift, the 0 becomes an absent negative button.
		return showResourceDialog(ctx, msg, 0, ok, cancelable, listener);
	}

	/**
	 * 
	 * show dialog 
	 */
	public static Dialog showMessageDialog(Context ctx, int msg, int okId, DialogInterface.OnClickListener listener) {
		return showIntMessageDialog(ctx, msg, okId, true, listener);
	}
	public static Dialog showResourceMessageDialog(Context ctx, int msg, int cancelId) {
		// Cancelable, with no listener: cancelId labels the only button, a positive one, which
		// just dismisses.
		return showResourceMessageDialogNoListener(ctx, msg, cancelId, true);
	}
	public static Dialog showResourceMessageDialogNoListener(Context ctx, int msg, int cancelId, boolean cancelable) {
		return showIntMessageDialog(ctx, msg, cancelId, cancelable, null);
	}
	/**
	 * Each part is added only when its string is non-empty. okText becomes the negative button,
	 * styled gray, and cancelText the positive one, styled in the accent colour. Both buttons
	 * route to the same listener, with which set to BUTTON_NEGATIVE or BUTTON_POSITIVE. context
	 * must be an Activity, since it is cast to one to check isFinishing.
	 */
	public static Dialog showAlertDialog(Context context, String title, String message, String okText, String cancelText, boolean cancelable,
			final DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		if (!TextUtils.isEmpty(title)) {
			builder.setTitle(title);

		}

		if (!TextUtils.isEmpty(message)) {
			builder.setMessage(message);
		}

		if (!TextUtils.isEmpty(okText)) {
			builder.setNegativeButton(okText, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (null != listener) {
						listener.onClick(dialog, which);
					}

					// The explicit dismiss after the listener closes the dialog whatever the
					// listener does.
					dialog.dismiss();
				}
			});
		}

		if (!TextUtils.isEmpty(cancelText)) {
			builder.setPositiveButton(cancelText, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (null != listener) {
						listener.onClick(dialog, which);
					}

					dialog.dismiss();
				}
			});
		}

		builder.setCancelable(cancelable);

		AlertDialog dialog = builder.create();

		// On a finishing Activity the dialog is built but not shown, and it is still returned.
		if (!((Activity) context).isFinishing()) {
			dialog.show();
		}

		// Styling runs after show(), once the button views exist. If show() was skipped, getButton
		// may return null, hence the checks.
		TextView positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		if (null != positiveButton) {
			positiveButton.setTextColor(AppUtils.getColor(R.color.text_color_accent));
			positiveButton.getPaint().setFakeBoldText(true);
		}

		TextView negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		if (null != negativeButton) {
			negativeButton.setTextColor(AppUtils.getColor(R.color.text_color_gray));
			negativeButton.getPaint().setFakeBoldText(true);
		}

		TextView btn = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
		if (null != btn) {
			btn.setTextColor(AppUtils.getColor(R.color.text_color_gray));
			btn.getPaint().setFakeBoldText(true);
		}

		return dialog;
	}

	public static Dialog showMessageAlertDialog(Context ctx, String msg, String title, String okText, boolean cancelable, DialogInterface.OnClickListener listener) {
		// No title: msg is the body, title labels the negative button and okText the positive one.
		return showAlertDialog(ctx, null, msg, title, okText, cancelable, listener);
	}

	public static Dialog showAlertDialogRes(Context ctx, int title, int msg, int okText, int cancelText, boolean cancelable,
			DialogInterface.OnClickListener listener) {
		// Each id of 0 or less becomes null, so showAlertDialog leaves that part out.
		return showAlertDialog(ctx, title > 0 ? AppUtils.getStringRes(title) : null, msg > 0 ? AppUtils.getStringRes(msg) : null, okText > 0 ? AppUtils.getStringRes(okText) : null,
				cancelText > 0 ? AppUtils.getStringRes(cancelText) : null, cancelable, listener);
	}

	public static Dialog showAlertDialogResDefault(Context ctx, int title, int msg, int okText, DialogInterface.OnClickListener listener) {
		// Shifted by one like showResourceDialog: title is the body, msg labels the negative
		// button and okText the positive one, and the dialog is always cancelable.
		return showAlertDialogRes(ctx, 0, title, msg, okText, true, listener);
	}

	public static Dialog showAlertDialogDefault(Context ctx, String msg, String title, String okText, DialogInterface.OnClickListener listener) {
		// Cancelable form of showMessageAlertDialog: msg is the body, title labels the negative
		// button and okText the positive one.
		return showMessageAlertDialog(ctx, msg, title, okText, true, listener);
	}

	public static ProgressDialog showDownloadProgressDialog(Context context, boolean cancelable, View.OnClickListener cancelListener) {
		ProgressDialog dlgProgress = new ProgressDialog(context);
		dlgProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Back always cancels; the cancelable argument only decides whether a touch outside does.
		dlgProgress.setCancelable(true);
		dlgProgress.setCanceledOnTouchOutside(cancelable);
		dlgProgress.setTitle(AppUtils.getStringRes(R.string.txt_download_downloading));
		// With a maximum of 100, progress reads as a percentage; setProgress(40) fills 40 of 100.
		dlgProgress.setMax(100);
		// The cancel button passes its click to cancelListener; clicking either button still
		// dismisses the dialog, since AlertDialog buttons dismiss after their listener runs.
		dlgProgress.setButton(ProgressDialog.BUTTON_POSITIVE, AppUtils.getStringRes(R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		dlgProgress.setButton(ProgressDialog.BUTTON_NEGATIVE, AppUtils.getStringRes(R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (null != cancelListener) {
					// Callers tell the buttons apart by R.id.btn_cancel.
					View cancelButton = dlgProgress.getButton(DialogInterface.BUTTON_NEGATIVE);
					cancelButton.setId(R.id.btn_cancel);
					cancelListener.onClick(cancelButton);
				}
			}
		});
		// The dialog is shown before returning, so the cancel button exists when its click handler
		// calls getButton.
		dlgProgress.show();
		return dlgProgress;
	}

	public static Dialog showLoadingDialogCancelable(Context ctx, boolean cancelable) {
		return showLoadingDialog(ctx, cancelable, null);
	}

	public static Dialog showLoadingDialogRes(Context ctx, int msg) {
		// An id of 0 or less gives no message line; showLoadingDialogWithResource below uses the
		// same rule.
		return showLoadingDialog(ctx, true, msg > 0 ? AppUtils.getStringRes(msg) : null);
	}

	public static Dialog showLoadingDialogWithResource(Context context, boolean cancelable, int resid) {
		return showLoadingDialog(context, cancelable, resid > 0 ? AppUtils.getStringRes(resid) : null);
	}

	/**
	 * 
	 * show dialog.<br>
	 * one button
	 */
	public static Dialog showTwoButtonDialog(Context context, String msg, String text, boolean cancelable, DialogInterface.OnClickListener listener) {
		// Only text is set, on the positive button; the null leaves out the negative button, so a
		// single button shows.
		return showMessageAlertDialog(context, msg, null, text, cancelable, listener);
	}

	/**
	 * 
	 * show loading dialog.
	 * 
	 * @param cancelable  cancelable
	 * @param message     message
	 * 
	 * @return dialog
	 */
	public static Dialog showLoadingDialog(Context ctx, boolean cancelable, String message) {
		LayoutInflater inflater = LayoutInflater.from(ctx);
		// Inflating with no parent drops the root's layout params, so setContentView below
		// supplies wrap_content instead.
		View vContent = inflater.inflate(R.layout.layout_dialog_loading, null);

		TextView tvMessage = vContent.findViewById(R.id.tv_message);
		// GONE rather than INVISIBLE, so an empty message takes up no space.
		if (TextUtils.isEmpty(message)) {
			tvMessage.setVisibility(View.GONE);
		} else {
			tvMessage.setVisibility(View.VISIBLE);
			tvMessage.setText(message);
		}

		final Dialog dialog = new Dialog(ctx, R.style.loadingDialogStyle);
		dialog.setContentView(vContent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		dialog.setCancelable(cancelable);
		dialog.show();
		return dialog;
	}

	/**
	 * The caller's EditText becomes the dialog's view, so it must not already have a parent. Both
	 * buttons share onClickListener, which tells them apart by which. onCancelListener runs only
	 * on a cancel, from back or an outside touch when cancelable is true, and not on button
	 * clicks.
	 */
	public static Dialog showInputDialog(Context context, final EditText edittext, String title, String text, int okId, int cancelId, boolean cancelable,
			DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		edittext.setText(text);
		// Selecting all on focus means typing replaces the preset text instead of appending to it.
		edittext.setSelectAllOnFocus(true);
		edittext.setMaxLines(1);
		edittext.setFocusable(true);
		edittext.setFocusableInTouchMode(true);
		edittext.requestFocus();

		builder.setView(edittext);
		builder.setPositiveButton(okId, onClickListener);
		builder.setNegativeButton(cancelId, onClickListener);
		builder.setOnCancelListener(onCancelListener);

		Dialog dialog = builder.create();
		
		dialog.setCanceledOnTouchOutside(cancelable);
		dialog.setCancelable(cancelable);
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
			    // The keyboard is requested in onShow, once the dialog window is visible; a
			    // request made before the window shows can be ignored.
			    InputMethodManager inputManager = (InputMethodManager) edittext.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			    inputManager.showSoftInput(edittext, 0);
			}
		});
		dialog.show();
		
		return dialog;
	}

	/**
	 * 
	 * show device force upgrade dialog with a single confirm button.
	 */
	public static Dialog showForceUpgradeDialog(Context context, DeviceItem deviceItem, boolean cancelable, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater inflater = LayoutInflater.from(context);

		View contentView = inflater.inflate(R.layout.dlg_devlist_force_upgrade, null);

		TextView tvDescText = contentView.findViewById(R.id.tv_upgrade_title);
		tvDescText.setText(R.string.txt_device_update_force_desc);

		TextView contentDetail = contentView.findViewById(R.id.tv_device_version_desc);

		SimpleDraweeView sdvLogo = contentView.findViewById(R.id.iv_device_icon);

		// Device name on the first line, last_version on the second.
		contentDetail.setText(deviceItem.device_name + "\n" + deviceItem.last_version);

		// The icon URL is built from device_model and passed through buildUrlWithToken before
		// Fresco loads it into the drawee view.
		ImageLoader.setViewImage(ImageUrls.buildUrlWithToken(UrlConfig.iconUrl(deviceItem.device_model)), sdvLogo);

		builder.setView(contentView);
		builder.setCancelable(false);
		builder.setPositiveButton(context.getString(R.string.txt_force_upgrade_positive_btn), listener);
		Dialog dialog = builder.create();
		// These calls override the builder's setCancelable(false), so cancelable decides for both
		// back and outside touches.
		dialog.setCanceledOnTouchOutside(cancelable);
		dialog.setCancelable(cancelable);
		dialog.show();

		return dialog;
	}

	public static Dialog showForceUpgradeWithCancelDialog(Context context, DeviceItem deviceItem, boolean cancelable, DialogInterface.OnClickListener listener,
			DialogInterface.OnClickListener onCancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater inflater = LayoutInflater.from(context);

		View contentView = inflater.inflate(R.layout.dlg_devlist_force_upgrade, null);

		TextView tvDescText = contentView.findViewById(R.id.tv_upgrade_title);
		tvDescText.setText(R.string.txt_device_update_force_desc);

		TextView contentDetail = contentView.findViewById(R.id.tv_device_version_desc);

		SimpleDraweeView sdvLogo = contentView.findViewById(R.id.iv_device_icon);

		contentDetail.setText(deviceItem.device_name + "\n" + deviceItem.last_version);

		ImageLoader.setViewImage(ImageUrls.buildUrlWithToken(UrlConfig.iconUrl(deviceItem.device_model)), sdvLogo);

		builder.setView(contentView);
		builder.setCancelable(false);
		// onCancelListener is attached to the positive button and listener to the negative one,
		// which is then grayed after show().
		builder.setPositiveButton(context.getString(R.string.txt_force_upgrade_positive_btn), onCancelListener);
		builder.setNegativeButton(context.getString(R.string.txt_force_upgrade_negative_btn), listener);
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(cancelable);
		dialog.setCancelable(cancelable);
		dialog.show();

		TextView button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		if (null != button)
			button.setTextColor(AppUtils.getColor(R.color.text_color_gray));

		return dialog;
	}

	/**
	 * 
	 * show two-factor login force dialog with a single confirm button.
	 */
	public static Dialog showForceDialog(Context context, boolean cancelable, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater inflater = LayoutInflater.from(context);

		View contentView = inflater.inflate(R.layout.dlg_pwd_force_upgrade, null);

		TextView tvDescText = contentView.findViewById(R.id.tv_upgrade_title);
		tvDescText.setText(context.getString(R.string.txt_2_factor_loginforce1));

		TextView contentDetail = contentView.findViewById(R.id.tv_device_version_desc);
		contentDetail.setText(context.getString(R.string.txt_2_factor_loginforce2));

		builder.setView(contentView);
		builder.setCancelable(false);
		builder.setPositiveButton(context.getString(R.string.txt_2_factor_loginforce3), listener);
		Dialog dialog = builder.create();
		// As in the upgrade dialogs, cancelable overrides the builder's false.
		dialog.setCanceledOnTouchOutside(cancelable);
		dialog.setCancelable(cancelable);
		dialog.show();
		return dialog;
	}

	/**
	 * 
	 * show device share invitation dialog.
	 */
	public static Dialog showShareInviteDialog(Context context, final DeviceItem deviceItem, DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener okListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater inflater = LayoutInflater.from(context);

		View contentTitle = inflater.inflate(R.layout.dlg_devlist_invite_title, null);
		final TextView tv_title = contentTitle.findViewById(R.id.tv_title);
		// The title starts from the sender's email and the device name, passed through
		// CommonUtils.ellipsize with limits 20 and 15.
		tv_title.setText(context.getString(R.string.title_share_device, CommonUtils.ellipsize(deviceItem.from_email, 20),
				CommonUtils.ellipsize(deviceItem.device_name, 15)));

		ContactDao contactDao = ContactDao.getInstance();
		if (null != contactDao) {
			// The lookup by owner_id rewrites the title with the contact's showName, or with the
			// email again when no contact comes back. tv_title is captured, so the update lands
			// whenever the callback runs, before or after show(). With no ContactDao instance the
			// email title stays.
			contactDao.queryContact(deviceItem.owner_id, new ContactDao.ContactCallback() {

				@Override
				public void onContact(ContactInfo ci) {
					if (null != ci) {
						tv_title.setText(AppUtils.getFormattedString(R.string.title_share_device, CommonUtils.ellipsize(ci.showName(), 20),
								CommonUtils.ellipsize(deviceItem.device_name, 15)));
					} else {
						tv_title.setText(AppUtils.getFormattedString(R.string.title_share_device, CommonUtils.ellipsize(deviceItem.from_email, 20),
								CommonUtils.ellipsize(deviceItem.device_name, 15)));
					}
				}

			});
		}

		View contentView = inflater.inflate(R.layout.dlg_devlist_invite, null);

		TextView tvDescText = contentView.findViewById(R.id.tv_share_desc);

		SimpleDraweeView sdvLogo = contentView.findViewById(R.id.iv_device_icon);

		// An empty or null share_desc falls back to the default description string.
		if (TextUtils.isEmpty(deviceItem.share_desc)) {
			tvDescText.setText(R.string.txt_share_desc_default);
		} else {
			tvDescText.setText(deviceItem.share_desc);
		}

		ImageLoader.setViewImage(ImageUrls.buildUrlWithToken(UrlConfig.iconUrl(deviceItem.device_model)), sdvLogo);

		builder.setCustomTitle(contentTitle);
		builder.setView(contentView);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.txt_share_accept_it, okListener);
		builder.setNegativeButton(R.string.txt_share_no_thanks, cancelListener);

		AlertDialog dialog = builder.create();
		// These calls override the builder's true: neither back nor an outside touch closes the
		// dialog, only its two buttons do.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
		TextView button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		if (null != button) {
			button.setTextColor(AppUtils.getColor(R.color.text_color_accent));
			button.getPaint().setFakeBoldText(true);
		}
		button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		if (null != button) {
			button.setTextColor(AppUtils.getColor(R.color.text_color_gray));
			button.getPaint().setFakeBoldText(true);
		}

		return dialog;
	}

	// The same dialogs under the other names the callers use.

	public static Dialog showLoadingDialog(Context ctx) {
		return showDefaultLoadingDialog(ctx);
	}

	public static Dialog showLoadingDialog(Context ctx, int msg) {
		return showLoadingDialogRes(ctx, msg);
	}

	public static Dialog showConfirmDialog(Context ctx, int msg, int cancelId, int okId, DialogInterface.OnClickListener listener) {
		// Unlike the String overloads, msg is resolved directly with getString, so it must be a
		// valid string id; 0 throws Resources.NotFoundException.
		return showConfirmDialog(ctx, ctx.getString(msg), cancelId, okId, listener);
	}

	public static Dialog showConfirmDialogRes(Context ctx, int msg, int cancelId, int okId, DialogInterface.OnClickListener listener) {
		return showConfirmDialog(ctx, ctx.getString(msg), cancelId, okId, listener);
	}

	public static Dialog showMessageDialogRes(Context ctx, int msg, int okId, DialogInterface.OnClickListener listener) {
		// Gives a message from msg and one positive button from okId.
		return showMessageDialog(ctx, msg, okId, listener);
	}

	public static Dialog showTwoFactorForceDialog(Context context, boolean cancelable, DialogInterface.OnClickListener listener) {
		return showForceDialog(context, cancelable, listener);
	}
}
