/*
 * Lists the phone's contacts and lets the user share a device with one of them. A background
 * thread reads every contact and each of its phone numbers, drops pairs with an empty name or
 * number, tags each with the upper-case first letter of the name's pinyin (or "#"), sorts, and
 * hands the list to the adapter on the UI thread. The sorted mContacts list is shared by the
 * adapter and the SectionIndexer methods: they find each letter's first and last rows, which drive
 * the letter headers, row dividers and side-bar jumps. Tapping a row opens the SMS app with an
 * invite text. When that activity returns, the contact's number is normalised to
 * "countryCode-number". If it is not the logged-in user's own number, a confirm dialog sends
 * DeviceRequest.shareDevice for the device id taken from the launching intent.
 */
package com.cydedex.ui.activity;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.smssdk.gui.RegisterPage;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.cydedex.R;
import com.cydedex.data.ContactPhoneInfo;
import com.cydedex.library.base.BaseSwipeBackActivity;
import com.cydedex.manager.UserManager;
import com.cydedex.net.NetUtil;
import com.cydedex.request.DeviceRequest;
import com.cydedex.request.HttpResult;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.widget.contactlist.CharacterParser;
import com.cydedex.support.widget.contactlist.SideBar;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshBase;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshListView;
import com.cydedex.ui.adapter.PhoneAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PhoneSelectActivity extends BaseSwipeBackActivity implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener, SectionIndexer {

    /**
     * Intent extra key under which the launching screen passes the id of the device to share.
     */
    public static String KEY_SHARE_DEVICE_ID = "share_device_id";

    /**
     * Request code for the SMS activity, matched in onActivityResult.
     */
    private static final int SEND_SMS_REQ_CODE = 1;

    /**
     * 显示字母的TextView
     */
    private TextView mTvAlphabetDialog;

    /**
     * 汉字转换成拼音的类
     */
    private CharacterParser mCharacterParser;

    /**
     * 根据拼音来排列ListView里面的数据类
     */
    private ContactPhoneInfoComparator mContactPhoneInfoComparator;

    /**
     * 右侧边栏
     */
    private SideBar mSideBar;

    /**
     * Null until getContactsPhone finishes. After that it is the sorted list the adapter shows and
     * the section lookups scan.
     */
    private List<ContactPhoneInfo> mContacts = null;// 全部联系人
    private PullToRefreshListView mLvContacts;
    private ContactPhoneInfoAdapter mContactPhoneInfoAdapter;
    private Dialog mLoadingDlg;
    /**
     * Device id read from the intent and sent to shareDevice.
     */
    private String mSharedDeviceId = null;
    /**
     * Contact tapped last. It is set in onItemClick and read after the SMS app returns and in the
     * confirm dialog.
     */
    private ContactPhoneInfo mSharedPhone;


    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_phone_select);

        Intent intent = getIntent();
        if (intent != null) {
            mSharedDeviceId = intent.getStringExtra(KEY_SHARE_DEVICE_ID);
        } else {
            finish();
        }

        init();
    }

    private void init() {

        // 实例化汉字转拼音类
        mCharacterParser = CharacterParser.getInstance();

        // Created before initData starts the loader thread, because sortDataList uses both this
        // comparator and mCharacterParser.
        mContactPhoneInfoComparator = new ContactPhoneInfoComparator();

        initView();
        initListener();
        initData();
    }

    private void initView() {
        setTitle(R.string.share_to_contacts_friends);

        mTvAlphabetDialog = findViewById(R.id.tv_contact_list_dialog);
        mSideBar = findViewById(R.id.sidebar_contact_list);
        mLvContacts = findViewById(R.id.listview_contact);
        // The side bar shows the letter being touched in this TextView.
        mSideBar.setTextView(mTvAlphabetDialog);
    }

    private void initListener() {
        mLvContacts.setOnItemClickListener(this);
        // 设置右侧触摸监听
        mSideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            // The letter's char code is used as the section index. The result is shifted by the
            // list's header count, because the pull-to-refresh ListView puts header views before
            // the data rows. Example: the first "C" contact at index 5 with one header selects row
            // 6. Letters with no contacts (-1) are ignored.
            @Override
            public void onTouchingLetterChanged(String s) {
                // 该字母首次出现的位置
                int position = getPositionForSection(s.charAt(0));
                if (position != -1) {
                    mLvContacts.getRefreshableView().setSelection(position + mLvContacts.getRefreshableView().getHeaderViewsCount());
                }

            }
        });
    }

    private void initData() {
        // Created with the still-null list. getContactsPhone replaces it with an adapter over the
        // loaded list.
        mContactPhoneInfoAdapter = new ContactPhoneInfoAdapter(this, mContacts);

        mLoadingDlg = DlgHelper.showLoadingDlg(this);
        // The content-provider queries run on a worker thread. Any exception is logged, reported
        // with a toast, and closes the loading dialog; otherwise the dialog is closed on the UI
        // thread at the end of getContactsPhone.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    getContactsPhone();
                } catch (Exception e) {
                    Logger.d("contacts:" + e.getMessage());
                    UIHelper.showLongToast(PhoneSelectActivity.this, "获取联系人失败");
                    if (mLoadingDlg != null && mLoadingDlg.isShowing()) {
                        mLoadingDlg.dismiss();
                    }
                }
            }
        }).start();
    }

    /**
     * Both branches add the same invite text as sms_body and start the activity for a result, so
     * onActivityResult runs when the user comes back. From KitKat on, an SENDTO "smsto:" URI
     * pre-fills the recipient; older versions open the generic SMS view with only the body.
     */
    private void sendMessage(String phone) {
        String strTempKey = getString(R.string.share_sms_content);
        if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
            intent.putExtra("sms_body", strTempKey + " http://www.camera-vendor.example/download");
            startActivityForResult(intent, SEND_SMS_REQ_CODE);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setType("vnd.android-dir/mms-sms");
            intent.putExtra("sms_body", strTempKey + " http://www.camera-vendor.example/download");
            startActivityForResult(intent, SEND_SMS_REQ_CODE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The ListView's own adapter accounts for header rows and returns null for them, so the
        // null check stops a tap on a header from sending anything.
        mSharedPhone = (ContactPhoneInfo) parent.getAdapter().getItem(position);
        if (mSharedPhone != null) {
            sendMessage(mSharedPhone.phone);
        }
    }


    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
    }

    @Override
    public Object[] getSections() {
        return new Object[0];
    }

    /**
     * The section index is a character code, e.g. 65 for "A" or 35 for "#". A linear scan returns
     * the first contact whose upper-cased sort letter matches it, or -1 when there is none or the
     * list is empty. Because the list is sorted by that letter, the first match starts the group.
     */
    @Override
    public int getPositionForSection(int sectionIndex) {
        if (mContacts != null && mContacts.size() > 0) {
            for (int i = 0; i < mContacts.size(); i++) {
                String sortStr = mContacts.get(i).sortLetters;
                char firstChar = sortStr.toUpperCase().charAt(0);
                if (firstChar == sectionIndex) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Same match as getPositionForSection but scanning from the end, so it returns the last row of
     * the letter's group, or -1.
     */
    public int getLastPositionForSection(int sectionIndex) {
        if (mContacts != null && mContacts.size() > 0) {
            for (int i = mContacts.size() - 1; i >= 0; i--) {
                String sortStr = mContacts.get(i).sortLetters;
                char firstChar = sortStr.toUpperCase().charAt(0);
                if (firstChar == sectionIndex) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns the char code of the row's sort letter, which feeds back into the two lookups
        // above. It returns 0 when the list is null or empty.
        return mContacts != null && mContacts.size() != 0 ? mContacts.get(position).sortLetters.charAt(0) : 0;
    }

    /**
     * Row adapter. A row shows the letter header only when it is the first of its letter, and
     * hides its bottom divider only when it is the last. Example: sorted letters A, A, B give row
     * 0 header "A" with a divider, row 1 no header and no divider, and row 2 header "B" and no
     * divider.
     */
    class ContactPhoneInfoAdapter extends PhoneAdapter {
        class ViewHolder {
            ImageView ivIcon;
            TextView tvName;
            TextView tvPhone;
            TextView tvAlphabet;
            View bottomLine;
        }

        public ContactPhoneInfoAdapter(Context context, List<ContactPhoneInfo> list) {
            super(context, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Inflates and caches the child views only for a fresh row; recycled rows reuse the
            // holder stored in their tag.
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.item_phone_select, null);
                holder = new ViewHolder();
                holder.ivIcon = convertView.findViewById(R.id.iv_icon);
                holder.tvName = convertView.findViewById(R.id.tv_name);
                holder.tvPhone = convertView.findViewById(R.id.tv_phone);
                holder.tvAlphabet = convertView.findViewById(R.id.tv_alphabet);
                holder.bottomLine = convertView.findViewById(R.id.bottom_line);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            ContactPhoneInfo item = mDatas.get(position);
            int section = PhoneSelectActivity.this.getSectionForPosition(position);
            if (position == PhoneSelectActivity.this.getPositionForSection(section)) {
                holder.tvAlphabet.setVisibility(View.VISIBLE);
                holder.tvAlphabet.setText(item.sortLetters);
            } else {
                holder.tvAlphabet.setVisibility(View.GONE);
            }
            if (position == PhoneSelectActivity.this.getLastPositionForSection(section)) {
                holder.bottomLine.setVisibility(View.GONE);
            } else {
                holder.bottomLine.setVisibility(View.VISIBLE);
            }
            holder.tvName.setText(item.name);
            holder.tvPhone.setText(item.phone);
            return convertView;
        }
    }

    /**
     * 为联系人设置首字母并排序
     */
    private List<ContactPhoneInfo> sortDataList(List<ContactPhoneInfo> data) {
        // Takes the first character of the name's pinyin from mCharacterParser and upper-cases it.
        // Only A–Z is kept as the sort letter; anything else, such as a name starting with a
        // digit, becomes "#". The list is then sorted in place and the same list is returned.
        for (int i = 0; i < data.size(); i++) {
            String temp = mCharacterParser.getSelling(data.get(i).name).substring(0, 1).toUpperCase();
            if (temp.matches("[A-Z]")) {
                data.get(i).sortLetters = temp.toUpperCase();
            } else {
                data.get(i).sortLetters = "#";
            }
        }

        // 根据a-z进行排序
        Collections.sort(data, mContactPhoneInfoComparator);
        return data;
    }

    /**
     * 获取当前手机联系人
     */
    private void getContactsPhone() {
        // Results collect in a local list and are published to mContacts only after sorting, so
        // the adapter never sees a partial list.
        List<ContactPhoneInfo> mTempContacts = new ArrayList<ContactPhoneInfo>();
        Uri uri;
        String nickName;
        // Above Donut, the ContactsContract contacts URI with DISPLAY_NAME is used. Otherwise the
        // legacy People URI and NAME column are used.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
            uri = Uri.parse("content://com.android.contacts/contacts");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                nickName = ContactsContract.Contacts.DISPLAY_NAME;
            } else {
                nickName = ContactsContract.Contacts.DISPLAY_NAME;
            }
        } else {
            uri = Contacts.People.CONTENT_URI;
            nickName = Contacts.PeopleColumns.NAME;
        }

        ContentResolver cr = getContentResolver();
        Cursor cursor = cr.query(uri, null, null, null, null);
        while (cursor.moveToNext()) {
            int nameIndex = cursor.getColumnIndex(nickName);
            String name = cursor.getString(nameIndex);

            int contactIdIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
            String contactId = cursor.getString(contactIdIndex);

            // Runs one phone-number query per contact, filtered by that contact's _ID.
            Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{contactId}, null);
            // The NUMBER column index is looked up only when the query has rows; with none, the
            // loop below never reads it.
            int phoneIndex = 0;
            if (phones.getCount() > 0) {
                phoneIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            }

            // Adds one entry per number, so a contact with two numbers appears as two rows. Spaces
            // are removed from the stored number. Pairs whose name or raw number is empty are
            // skipped.
            while (phones.moveToNext()) {
                String phone = phones.getString(phoneIndex);
                ContactPhoneInfo contact = new ContactPhoneInfo();
                contact.name = name;
                contact.phone = phone == null ? null : phone.replace(" ", ""); // 去除空格字符
                // 判空处理
                if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(phone)) {
                    mTempContacts.add(contact);
                }
            }
            phones.close();
        }

        cursor.close();
        Logger.d("===========" + mTempContacts.size());

        // Assigned from the worker thread before the UI runnable is posted, so the runnable and
        // the section lookups see the sorted list.
        mContacts = sortDataList(mTempContacts);

        // The adapter is built and attached on the UI thread because views may only be touched
        // there. The loading dialog is closed there too.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mContactPhoneInfoAdapter = new ContactPhoneInfoAdapter(PhoneSelectActivity.this, mContacts);
                mLvContacts.setAdapter(mContactPhoneInfoAdapter);
                if (mLoadingDlg != null && mLoadingDlg.isShowing()) {
                    mLoadingDlg.dismiss();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked, so any return from the SMS activity leads here. The number is
        // normalised the same way as the login number's formatPhoneNum, so equality means the user
        // tried to share with themselves.
        if (requestCode == SEND_SMS_REQ_CODE) {
            if (mSharedPhone != null) {
                String formatPhoneNum = formatPhoneNum(mSharedPhone.phone);
                if (formatPhoneNum != null && formatPhoneNum.equals(UserManager.loginInfo().formatPhoneNum())) {
                    UIHelper.showToast(this, R.string.cannot_share_yourself);
                } else {
                    showTryAgainDialog();
                }
            }
        }
    }

    /**
     * Orders sort letters with plain string comparison, except that "#" is placed before every
     * other letter and "@" after every other letter. Example: compare("#", "A") returns -1 and
     * compare("A", "#") returns 1.
     */
    private class ContactPhoneInfoComparator implements Comparator<ContactPhoneInfo> {
        @Override
        public int compare(ContactPhoneInfo name1, ContactPhoneInfo name2) {
            if (name1.sortLetters.equals(name2.sortLetters)) {
                return 0;
            } else if (name1.sortLetters.equals("@") || name2.sortLetters.equals("#")) {
                return 1;
            } else if (name1.sortLetters.equals("#") || name2.sortLetters.equals("@")) {
                return -1;
            } else {
                return name1.sortLetters.compareTo(name2.sortLetters);
            }
        }
    }

    private void showTryAgainDialog() {
        // The message is the prompt text, a space, and the contact's name. Only the positive
        // button sends the request.
        DlgHelper.show(this, new String(getResources().getString(R.string.tip_add_share_a_device_to_who) + " " + mSharedPhone.name), 0, R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    mLoadingDlg = DlgHelper.showLoadingDlg(PhoneSelectActivity.this);
                    String formatPhoneNum = formatPhoneNum(mSharedPhone.phone);
                    Logger.d("formatPhoneNum:" + formatPhoneNum);
                    // Shares the device id from the intent with the normalised number. The
                    // callback closes the loading dialog and toasts either the success string or
                    // NetUtil's error text.
                    DeviceRequest.shareDevice(mSharedDeviceId, null, null, formatPhoneNum,
                            new HttpResult.OnCommonListener() {
                                @Override
                                public void onResult(int err) {
                                    mLoadingDlg.dismiss();
                                    if (NetUtil.IsSuccess(err)) {
                                        UIHelper.showToast(PhoneSelectActivity.this, R.string.errcode_share_ok);
                                    } else {
                                        UIHelper.showToast(PhoneSelectActivity.this, NetUtil.errorDetail(err));
                                    }
                                }
                            });
                }
            }
        });
    }

    /**
     * Numbers starting with "+" are parsed by libphonenumber into country code and national
     * number, e.g. "+14155550123" gives "1-4155550123". The "US" region only matters when there is
     * no "+". Other numbers get the value of RegisterPage.getCurCountryCode joined with a hyphen.
     * Returns null when parsing fails or no country code is available.
     */
    private String formatPhoneNum(String phoneNum) {
        String formatPhoneNum = null;
        if (phoneNum.startsWith("+")) {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber usNumberProto;
            try {
                usNumberProto = phoneUtil.parse(phoneNum, "US");
                int countryCode = usNumberProto.getCountryCode();
                long localPhoneNum = usNumberProto.getNationalNumber();
                formatPhoneNum = String.format("%s-%s", countryCode, localPhoneNum);
            } catch (NumberParseException e) {
                e.printStackTrace();
            }
        } else {
            String curCountryCode = RegisterPage.getCurCountryCode(this);
            if (curCountryCode != null) {
                formatPhoneNum = String.format("%s-%s", curCountryCode, phoneNum);
            }
        }
        return formatPhoneNum;
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {

    }
}
