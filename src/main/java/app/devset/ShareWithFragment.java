/*
 * Lets the user choose recipients for a device share, either by picking contacts from a list or by
 * taking the e-mail entry. Contacts come from ContactDao's sync callback. The list drops the entry
 * matching the stored "support_list_id" value and sorts the rest by first pinyin letter before
 * handing them to the adapter. The adapter keeps the selected contacts, the next button shows
 * their count, and tapping it opens ShareOptionFragment in contact mode. The e-mail entry opens it
 * in e-mail mode. The list given to the constructor is passed through unchanged as that fragment's
 * device list.
 */
package app.devset;

import app.ui.preview.ViewFinder;
import app.ui.preview.InflatingListAdapter;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.ContactInfo;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.contactlist.CharacterParser;
import com.cydedex.support.widget.contactlist.PinyinComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import account.ContactDao;

import app.http.ErrorCodes;

import com.cydedex.social.SocialPlatform;

import app.prefs.UserPrefs;

import app.util2.DialogUtils;
import app.util2.UrlUtils;

/**
 * ShareWithFragment Fragment: contain entry for sharing with contact-account or with email
 */
public class ShareWithFragment extends BaseFragment {

    private ListView listView;
    private ContactAdapter adapter;
    private TextView nextButton;
    /**
     * Holds the list given to the constructor and passes it unchanged as the first argument of
     * ShareOptionFragment; it is not the contact list shown here.
     */
    private List contacts;
    private ContactDao contactManager;
    private Dialog loadingDialog;
    private CharacterParser characterParser;
    private PinyinComparator pinyinComparator;

    public ShareWithFragment(List defItems) {
        contacts = defItems;
    }

    final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int vid = v.getId();
            if (vid == R.id.ll_email) {
                // E-mail mode ignores any contacts selected in the list.
                startFragment(new ShareOptionFragment(contacts));
            } else if (vid == R.id.ll_contact) {

            } else if (vid == R.id.btn_next) {
                // The adapter's live selection list is passed directly, not as a copy.
                startFragment(new ShareOptionFragment(contacts, adapter.getSelectedContacts()));
            }
        }
    };

    private void loadContacts() {
        // The loading dialog is dismissed in the callback whatever the result; on failure the
        // adapter keeps its previous items, which start as none.
        loadingDialog = DialogUtils.showDefaultLoadingDialog(getContext());
        if (getContactManager() != null) {
            getContactManager().syncContacts(false, false, new ContactDao.ContactListCallback() {
                @Override
                public void onResult(int resultCode, List infos) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    if (ErrorCodes.isSuccess(resultCode)) {
                        // Filtering and sorting both work in place on infos before the adapter
                        // receives it.
                        removeSelfFromList(infos);
                        sortContacts(infos);
                        adapter.setItems(infos);
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Fetched lazily from ContactDao.getInstance() and cached in the field.
     */
    private ContactDao getContactManager() {
        if (contactManager == null) {
            contactManager = ContactDao.getInstance();
        }

        return contactManager;
    }

    /**
     * Gives each contact a sort letter from the first character of its name's pinyin, uppercased:
     * "zhang" gives "Z", and a name starting with a digit gives "#". The same list is then sorted
     * in place with pinyinComparator and returned.
     */
    private List sortContacts(List contacts) {
        for (int i = 0; i < contacts.size(); i++) {
            String head = characterParser.getSelling(((ContactInfo) contacts.get(i)).showName()).substring(0, 1).toUpperCase();
            if (head.matches("[A-Z]")) {
                ((ContactInfo) contacts.get(i)).setSortLetters(head.toUpperCase());
            } else {
                ((ContactInfo) contacts.get(i)).setSortLetters("#");
            }
        }
        Collections.sort(contacts, pinyinComparator);

        return contacts;
    }

    /**
     * Drops at most one entry, the first whose photoid equals the stored id. Nothing is removed
     * when no id is stored.
     */
    public void removeSelfFromList(List infos) {
        String id = UserPrefs.getUserString("support_list_id", null);
        if (id != null) {
            Iterator iter = infos.iterator();
            while (iter.hasNext()) {
                ContactInfo info = (ContactInfo) iter.next();
                if (id.equals(info.photoid)) {
                    // The loop breaks straight after this removal, so the iterator is not advanced
                    // over the changed list.
                    infos.remove(info);
                    break;
                }
            }
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_share_with, null);
    }

    @Override
    protected void loadShareInfo(Bundle savedInstanceState) {
        setTitle(R.string.title_adddev_share_with);


        characterParser = CharacterParser.getInstance();
        pinyinComparator = new PinyinComparator();

        loadContacts();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    protected void initViews() {
        final View header = LayoutInflater.from(context).inflate(R.layout.item_select_share_account, null);
        View contactBtn = header.findViewById(R.id.ll_contact);
        View emailBtn = header.findViewById(R.id.ll_email);
        contactBtn.setOnClickListener(itemClickListener);
        emailBtn.setOnClickListener(itemClickListener);

        nextButton = findViewById(R.id.btn_next);
        // The label shows the selection count in parentheses, starting at 0 before anything is
        // chosen.
        nextButton.setText(getString(R.string.next) + "(" + 0 + ")");
        nextButton.setOnClickListener(itemClickListener);

        listView = findViewById(R.id.lv_friends);
        listView.addHeaderView(header);
        adapter = new ContactAdapter(context, null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // The header is list position 0, so header taps are ignored and every other
                // position is shifted down by one to get the adapter index.
                if (view == header || position <= 0) {
                    return;
                }
                adapter.toggleSelection(parent, view, position - 1, id);
                int newSize = adapter.getSelectedContacts().size();
                nextButton.setText(getString(R.string.next) + "(" + newSize + ")");
                // Next is enabled only while at least one contact is selected.
                nextButton.setEnabled(1 <= newSize);
            }
        });
    }

    class ContactAdapter extends InflatingListAdapter {
        /**
         * Selection is matched with the list's contains and remove, so it follows ContactInfo's
         * equals.
         */
        List selectedContacts = new ArrayList();

        public ContactAdapter(Context context, List list) {
            super(context, list, R.layout.item_contact_info);
        }

        @Override
        public void bindView(ViewFinder finder, Object item, Object lastItem) {
            bindContact(finder, (ContactInfo) item, (ContactInfo) lastItem);
        }

        public void bindContact(ViewFinder finder, ContactInfo info, ContactInfo last) {
            finder.setTextAt(R.id.tv_friend_name, info.showName());
            finder.setVisibilityAt(R.id.iv_item_select, View.VISIBLE);
            // A row's selected mark is rebuilt from selectedContacts on every bind, so recycled
            // row views don't keep another contact's state.
            finder.setSelectedAt(R.id.iv_item_select, selectedContacts.contains(info));
            SimpleDraweeView photoView = (SimpleDraweeView) finder.findView(R.id.iv_user_photo);
            // The placeholder is set only when the previous item is a different object, so
            // rebinding the same contact keeps its current image.
            if (last != info) {
                photoView.setActualImageResource(R.drawable.default_user_photo);
            }
            // Contacts on this platform always get a tokenized photo URL, and other contacts only
            // when photoid is non-empty; otherwise the row shows the default photo.
            if (info.getAccountType() == SocialPlatform.MESAHRE) {
                ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(info.photoid), photoView);
            } else if (!TextUtils.isEmpty(info.photoid)) {
                ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(info.photoid), photoView);
            }
        }

        public List getSelectedContacts() {
            return selectedContacts;
        }

        public void toggleSelection(AdapterView parent, View view, int position, long id) {
            try {
                ContactInfo info = (ContactInfo) getItem(position);
                View selected = view.findViewById(R.id.iv_item_select);
                // The row's selected flag decides whether to add or remove, and the view is
                // flipped to match. Any failure here is caught and printed, leaving the selection
                // as it was.
                if (selected.isSelected()) {
                    selectedContacts.remove(info);
                    selected.setSelected(false);
                } else {
                    selectedContacts.add(info);
                    selected.setSelected(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
