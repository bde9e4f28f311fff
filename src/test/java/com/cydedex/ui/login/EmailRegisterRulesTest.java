package com.cydedex.ui.login;

import static com.cydedex.Screens.await;
import static com.cydedex.Screens.click;
import static com.cydedex.Screens.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import cloudstub.CloudServer;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.Screens;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.ui.login.register.RegisterVerifyFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The e-mail registration's rules: the form sends only a strong password typed twice alike with the terms agreed, and
 * a wrong code keeps the user on the code page with the cloud's error.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CydedexApp.class)
public class EmailRegisterRulesTest {
    @Test
    public void formRulesThenAWrongCodeStays() throws Exception {
        CloudServer cloud = CloudServer.start().pointUrlConfig();
        EmailRegisterActivity form = Robolectric.buildActivity(EmailRegisterActivity.class).setup().get();
        View submit = form.findViewById(R.id.register_submit);
        InputEditTextView password = form.findViewById(R.id.register_edit_password);
        InputEditTextView again = form.findViewById(R.id.register_edit_repassword);
        ((InputEditTextView) form.findViewById(R.id.register_edit_email)).setText("lee@example.com");
        ((CheckBox) form.findViewById(R.id.mCheckBox)).setChecked(true);

        password.setText("secret");   // too short: the rule shows
        again.setText("secret");
        TextView rule = form.findViewById(R.id.txt_pwd_wrong);
        assertEquals(View.VISIBLE, rule.getVisibility());
        assertEquals(form.getString(R.string.txt_start_register_repwd_require), rule.getText().toString());
        assertFalse(submit.isEnabled());
        password.setText("secret123");
        assertFalse(submit.isEnabled());   // the confirmation differs, and says so
        TextView mismatch = form.findViewById(R.id.txt_repwd_wrong);
        assertEquals(View.VISIBLE, mismatch.getVisibility());
        assertEquals("The passwords do not match.", mismatch.getText().toString());
        again.setText("secret123");
        assertTrue(submit.isEnabled());
        ((CheckBox) form.findViewById(R.id.mCheckBox)).setChecked(false);
        assertFalse(submit.isEnabled());
        ((CheckBox) form.findViewById(R.id.mCheckBox)).setChecked(true);
        click(form, R.id.register_submit);

        FragmentActivity steps = (FragmentActivity) await(Screens::next);
        String code = cloud.lastCode("lee@example.com");
        ((InputEditTextView) steps.findViewById(R.id.it_verify_code)).setText(code.equals("000000") ? "111111" : "000000");
        click(steps, R.id.verify_submit);
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("The verification code is wrong.", ShadowToast.getTextOfLatestToast());
        assertTrue(page(steps) instanceof RegisterVerifyFragment);
        cloud.stop();
    }
}
