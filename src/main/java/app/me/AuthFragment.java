/*
 * Shows the two-factor authentication setting: a switch for enable_2fa, a tip that shows while it
 * is off, and a row with the bound security email. initView takes the switch state and email from
 * the login info. onResume and onActivityResult re-read the logged user's security_email and turn
 * the switch off when no email is bound. Turning the switch on without an email opens
 * AuthSettingActivity for a result. With an email bound, turning it on sends the update at once,
 * and turning it off first asks for confirmation through AuthDialogListener. The shared
 * ignoreSwitchChange flag lets one programmatic toggle pass through switchListener with no effect.
 */
package app.me;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.AppResources;
import com.cydedex.data.UserInfo;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.ui.settings.AuthLeadActivity;
import com.cydedex.ui.settings.AuthSettingActivity;

import account.LoginManager;
import app.http.ErrorCodes;
import app.util2.DialogUtils;

public class AuthFragment extends BaseFragment implements View.OnClickListener {

   LoadingSwitch loadingSwitch;

   private View emailRow;

   private TextView emailText;
   private TextView tipText;

   /**
    * switchListener uses this to choose between binding a new email and updating the setting. It
    * is replaced from the login info in initView, from onResume, or from a returned result.
    */
   private String email = "";
   /**
    * Set just before a programmatic toggle, so that the next switchListener callback is consumed
    * and the flag cleared.
    */
   boolean ignoreSwitchChange = false;

   @Override
   protected View createView(LayoutInflater inflater, ViewGroup container) {
      return inflater.inflate(AppResources.layout.setting_fragment_auth,
              null);
   }

   @Override
   protected void initData(Bundle saveInstanceState) {
      setTitle(AppResources.string.txt_2_factor_authentication);
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      Log.e("aaa", requestCode + "  " + resultCode);
      // A result Intent whose "data" extra is non-empty carries a newly bound email, which is
      // shown and stored in email.
      if (data != null) {//新建邮箱 返回
         final String email = data.getStringExtra("data");
         if (!TextUtils.isEmpty(email)) {
            emailRow.setVisibility(View.VISIBLE);
            emailText.setText(email);
            this.email = email;
         }
      }
      //取消添加邮箱
      String security_email = LoginManager.getLoggedInfo().user.security_email;
      // This runs whether or not a result came back. If the logged user still has no security
      // email, for example because adding one was cancelled, the switch goes back off.
      if (TextUtils.isEmpty(security_email)) {
         Log.e("aaa", "开关关闭=========================");
         loadingSwitch.setSwitchState(0);
      }
   }

   @Override
   protected void initView() {
      loadingSwitch = (LoadingSwitch) findView(AppResources.id.mLoadingSwitch);

      emailRow = findView(AppResources.id.mRl_b);
      emailText = (TextView) findView(AppResources.id.mTv_email);
      tipText = (TextView) findView(AppResources.id.mTv_tip);
      emailRow.setOnClickListener(this);

      email = LoginManager.getLoginInfo().user.security_email;
      String enable_2fa = LoginManager.getLoginInfo().user.enable_2fa;
      Log.e("aaa", "双重认证开关   " + enable_2fa);
      // Only the exact string "1" counts as enabled, and enable_2fa must be non-null. Any other
      // value leaves the switch as it is and shows the tip.
      if (enable_2fa.equals("1")) {
         loadingSwitch.setSwitchState(1);
         tipText.setVisibility(View.GONE);
      } else {
         tipText.setVisibility(View.VISIBLE);
      }

      if (!TextUtils.isEmpty(email)) {//有邮箱账户 信息
         emailRow.setVisibility(View.VISIBLE);
         emailText.setText(email);
      }
      loadingSwitch.setOnCheckedChangedListener(switchListener);
   }

   @Override
   public void onClick(View view) {
      // 点击进入是否有绑定过邮箱
      String security_email = LoginManager.getLoggedInfo().user.security_email;
      // Tapping the email row opens AuthLeadActivity when an email is bound. Otherwise it opens
      // AuthSettingActivity with the same request code that switchListener uses, and
      // onActivityResult handles the result.
      if (!TextUtils.isEmpty(security_email)) {
         startActivity(new Intent(getContext(), AuthLeadActivity.class));
      } else {
         startActivityForResult(new Intent(getContext(), AuthSettingActivity.class), 0x42);
      }
   }

   @Override
   public void onResume() {
      super.onResume();
      //设置界面  是否有邮箱账户 判断开关是否开启
      String security_email = LoginManager.getLoggedInfo().user.security_email;
      if (TextUtils.isEmpty(security_email)) {//没有绑定邮箱
         Log.e("aaa", "开关关闭=========================");
         loadingSwitch.setSwitchState(0);
      } else {//绑定邮箱
         emailRow.setVisibility(View.VISIBLE);
         emailText.setText(security_email);
         this.email = security_email;
      }
   }

   // switch listener
   LoadingSwitch.OnCheckedChangedListener switchListener = (v, state) -> {
      // Consumes the single callback caused by AuthDialogListener toggling the switch back, so
      // that the revert neither opens a screen nor sends an update.
      if (ignoreSwitchChange) {
         ignoreSwitchChange = false;
         return;
      }
      // Turning the switch off while no email is bound does nothing more.
      if (TextUtils.isEmpty(email)) {
         //如果没有邮箱绑定跳转新建邮箱界面
         if (state == 1) {
            startActivityForResult(new Intent(getContext(), AuthSettingActivity.class), 0x42);
         }
      } else {//已绑定邮箱
         Log.e("aaa", state + "");
         UserInfo info = new UserInfo();
         // The switch state is sent as its decimal string; e.g. state 1 becomes "1".
         info.enable_2fa = state + "";
         // Turning the setting off needs confirmation: the dialog's positive button sends the
         // update, and any other button reverts the switch.
         if (state == 0) {
            DialogUtils.showAlertDialogDefault(getActivity(), getResources().getString(
                    AppResources.string.txt_2_factor_keep),
                    getResources().getString(AppResources.string.cancel), getResources().getString(AppResources.string.txt_2_factor_disable),
                    new AuthDialogListener(this, info));
         } else {
            updateUserInfo(info);
         }
      }
   };


   /**
    * Sends the enable_2fa change through LoginManager. On a success code, the change is copied
    * into the tip's visibility and the cached logged user.
    */
   public void updateUserInfo(UserInfo info) {
      LoginManager.updateUserInfo(info, errorCode -> {
         // On failure, neither the tip nor the cached user changes, and the switch is set back to
         // its previous state.
         if (ErrorCodes.isSuccess(errorCode)) {
            Log.e("aaa", "用户设置   " + info.enable_2fa);
            tipText.setVisibility(info.enable_2fa.contentEquals("0") ? View.VISIBLE : View.GONE);
            LoginManager.getLoggedInfo().user.enable_2fa = info.enable_2fa;
         } else {
            // For example, a rejected "0" update puts the switch back to 1.
            loadingSwitch.setSwitchState(info.enable_2fa.contentEquals("0") ? 1 : 0);
         }
      });
   }

}
