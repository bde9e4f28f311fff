package register;

import com.cydedex.data.AccountData;

/**
 * Holds the account being signed up across the screens of the simple-layout sign-up flow
 * (e-mail, verify code, activation, profile, role), so each step reads what the earlier ones set.
 */
public class AccountHolder {

    /** The account of the sign-up in progress; null until ensureAccount runs. */
    public static AccountData account;

    /** The main tab the simple-layout home opens on next. */
    public static int tabIndex;

    /** Creates the shared account once; later calls keep what the earlier steps stored. */
    public static void ensureAccount() {
        if (account == null) {
            account = new AccountData();
        }
    }
}
