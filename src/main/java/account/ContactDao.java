/*
 * Keeps the signed-in user's contacts in a local table and reconciles that table with the server's
 * contact sync. syncContacts either answers from the table or asks FriendApi. ContactSyncCallback
 * then makes sure the user's own entry is present and runs a task with the server list and deleted
 * ids, in the pair layout onOperationFinished unpacks to rewrite the table. It then runs a read of
 * the table to answer the caller, optionally dropping the user's own record. Other calls run
 * single save, query or delete tasks through DaoTaskRunner, while friend requests are passed
 * straight through without touching the table.
 */
package account;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.cydedex.data.ContactInfo;
import com.cydedex.data.UserInfo;
import com.evdavel.ndao.Ndao;
import com.evdavel.ndao.dao.AbstractDao;
import com.evdavel.ndao.dao.BaseDao;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.api.FriendApi;
import app.database.DatabaseHelper;
import app.http.ErrorCodes;
import app.prefs.UserPrefs;
import app.util2.CommonUtils;

public class ContactDao extends DaoTaskRunner {
    private static ContactDao instance;

    public interface ContactCallback {
        void onContact(ContactInfo contactInfo);
    }

    public interface ContactDeleteCallback {
    }

    public interface ContactListCallback {
        void onResult(int code, List list);
    }

    public interface ContactQueryCallback {
        void onResult(int code, List list);
    }

    public interface SaveResultCallback {
        void onResult(boolean success);
    }

    /**
     * Adapts one server contact sync to a ContactListCallback. includeSelf decides whether the
     * signed-in user's own record stays in the list handed back.
     */
    class ContactSyncCallback implements FriendApi.ContactSyncListener {
        ContactListCallback callback;
        private boolean includeSelf;

        public ContactSyncCallback(boolean includeSelf, ContactListCallback callback) {
            this.includeSelf = includeSelf;
            this.callback = callback;
        }

        @Override
        public void onSyncResult(int code, String syncKey, List contacts, List deletedIds) {
            // On failure the caller gets the error code with a null list, and the callback is
            // cleared so this adapter cannot report to it again.
            if (!ErrorCodes.isSuccess(code)) {
                if (this.callback != null) {
                    this.callback.onResult(code, null);
                    this.callback = null;
                }
                return;
            }
            if (contacts == null) {
                contacts = new ArrayList<>();
            }
            // The server list may omit the signed-in user. The first entry whose id matches
            // case-insensitively gets the local email, and gets the local username only when its
            // own is blank. If none matches, an entry built from the local UserInfo is appended,
            // so the list passed to the table task includes the user.
            boolean localInList = false;
            UserInfo userInfo = LoginManager.getUserInfo();
            Iterator iterator = contacts.iterator();
            while (true) {
                if (!iterator.hasNext()) {
                    break;
                }
                ContactInfo info = (ContactInfo) iterator.next();
                if (info.id.equalsIgnoreCase(userInfo.userId())) {
                    info.email = userInfo.email;
                    if (TextUtils.isEmpty(info.username)) {
                        info.username = userInfo.username;
                    }
                    localInList = true;
                    break;
                }
            }
            if (!localInList) {
                contacts.add(new ContactInfo(LoginManager.getUserInfo()));
            }
            // The new sync key is stored only when the table task reports success, so a failed
            // write leaves the previous key in place.
            final String finalSyncKey = syncKey;
            final int finalCode = code;
            ContactDao.this.runTask(15, new Object[]{contacts, deletedIds}, new ResultCallback() {
                @Override
                public void onTaskDone(boolean success, Object result) {
                    if (success) {
                        UserPrefs.putUserString("contact_synckey", finalSyncKey);
                    }
                }
            });
            // The caller is answered from a read of the table, not from the server list. A null
            // read reports the server code with a null list.
            ContactDao.this.runTask(1, null, new ResultCallback() {
                @Override
                public void onTaskDone(boolean success, Object result) {
                    if (result == null) {
                        if (ContactSyncCallback.this.callback != null) {
                            ContactSyncCallback.this.callback.onResult(finalCode, null);
                        }
                        return;
                    }
                    List contacts = (List) result;
                    // Unlike the case-insensitive match above, this removal uses exact equals and
                    // removes only the first matching entry.
                    if (!ContactSyncCallback.this.includeSelf) {
                        for (int i = 0; i < contacts.size(); i++) {
                            if (((ContactInfo) contacts.get(i)).id.equals(LoginManager.getUserId())) {
                                contacts.remove(i);
                                break;
                            }
                        }
                    }
                    if (ContactSyncCallback.this.callback != null) {
                        ContactSyncCallback.this.callback.onResult(finalCode, contacts);
                    }
                }
            });
        }
    }

    /**
     * Passes friend request results through unchanged: on failure the caller gets the code and a
     * null list, on success the request list. The friend key and deleted ids are not forwarded.
     */
    class ContactQueryAdapter implements FriendApi.FriendRequestListener {
        ContactQueryCallback callback;

        public ContactQueryAdapter(ContactQueryCallback queryCallback) {
            this.callback = queryCallback;
        }

        @Override
        public void onFriendRequests(int code, String friendKey, List requests, List deletedFriendIds) {
            if (!ErrorCodes.isSuccess(code)) {
                if (this.callback != null) {
                    this.callback.onResult(code, null);
                }
            } else if (this.callback != null) {
                this.callback.onResult(code, requests);
            }
        }
    }

    private ContactDao() {
    }

    public static ContactDao getInstance() {
        if (instance == null) {
            synchronized (ContactDao.class) {
                if (instance == null) {
                    instance = new ContactDao();
                }
            }
        }
        return instance;
    }

    /**
     * When getDao returns null, nothing is saved and callback is never called.
     */
    public void saveContact(final ContactInfo contactInfo, final SaveResultCallback callback) {
        if (getDao() != null) {
            runTask(4, contactInfo, new ResultCallback() {
                @Override
                public void onTaskDone(boolean success, Object result) {
                    if (callback != null) {
                        callback.onResult(success);
                    }
                }
            });
        }
    }

    /**
     * Rewrites the whole table: every existing row is deleted, then every contact whose id is not
     * in deletedFriendIds is inserted. For example, contacts A, B and C with deleted ids [B] leave
     * exactly A and C. A null deletedFriendIds keeps every contact, and an empty contact list
     * leaves the table empty.
     */
    @Override
    public void onOperationFinished(BaseDao dao, Object result) {
        Object[] pair = (Object[]) result;
        List contacts = (List) pair[0];
        List deletedFriendIds = (List) pair[1];
        List newList = new ArrayList();
        if (!CommonUtils.isListEmpty(contacts)) {
            for (ContactInfo contactInfo : (List<ContactInfo>) contacts) {
                if (deletedFriendIds != null) {
                    if (!deletedFriendIds.contains(contactInfo.id)) {
                        newList.add(contactInfo);
                    }
                } else {
                    newList.add(contactInfo);
                }
            }
        }
        dao.deleteAllItems();
        dao.insertAllItems(newList);
    }

    /**
     * An empty id is ignored without a callback. A null result also produces no callback, so
     * callers cannot tell a missing contact from a request that never ran.
     */
    public void queryContact(String contactId, final ContactCallback callback) {
        if (!TextUtils.isEmpty(contactId) && getDao() != null) {
            runTask(8, contactId, new ResultCallback() {
                @Override
                public void onTaskDone(boolean success, Object result) {
                    if (result != null) {
                        callback.onContact((ContactInfo) result);
                    }
                }
            });
        }
    }

    /**
     * With localFirst, the table is read first and returned with code 0 when it has rows. An empty
     * or null read falls back to a full server sync from key "0". Without localFirst the server is
     * asked directly. Returns true on the local path, otherwise whatever fetchContactSync returns.
     */
    public boolean syncContacts(boolean includeSelf, boolean localFirst, ContactListCallback callback) {
        if (localFirst && getDao() != null) {
            final boolean shouldIncludeSelf = includeSelf;
            final ContactListCallback contactListCallback = callback;
            runTask(1, null, new ResultCallback() {
                @Override
                public void onTaskDone(boolean success, Object result) {
                    List contacts = (List) result;
                    if (contacts == null || contacts.size() <= 0) {
                        FriendApi.fetchContactSync("0", new ContactSyncCallback(shouldIncludeSelf, contactListCallback));
                    } else if (contactListCallback != null) {
                        if (!shouldIncludeSelf) {
                            for (int i = 0; i < contacts.size(); i++) {
                                if (((ContactInfo) contacts.get(i)).id.equals(LoginManager.getUserId())) {
                                    contacts.remove(i);
                                    break;
                                }
                            }
                        }
                        contactListCallback.onResult(0, contacts);
                    }
                }
            });
            return true;
        }
        return FriendApi.fetchContactSync("0", new ContactSyncCallback(includeSelf, callback));
    }

    /**
     * Returns the dao field when it is set. Otherwise it looks one up for ContactInfo without
     * storing it in the field.
     */
    @Override
    protected BaseDao getDao() {
        if (this.dao != null) {
            return this.dao;
        }
        return Ndao.getBaseDao(ContactInfo.class, DatabaseHelper.getInstance());
    }

    public boolean fetchFriendRequests(boolean syncFriends, ContactQueryCallback callback) {
        // Without a valid token no request is made and false is returned, so callback is never
        // called.
        if (!LoginManager.hasValidToken()) {
            return false;
        }
        return FriendApi.fetchFriendSync("0", new ContactQueryAdapter(callback));
    }

    /**
     * Upgrades from schema version 27 or older drop and recreate the contact table, discarding
     * stored contacts. An empty table then makes a localFirst sync go back to the server.
     */
    public void upgradeContactTable(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (oldVersion <= 27) {
            AbstractDao abstractDao = getDao();
            if (abstractDao != null) {
                abstractDao.dropTable(database);
                abstractDao.createTable(database);
            }
        }
    }

    public void deleteContact(ContactInfo info, ContactDeleteCallback callback) {
        if (getDao() != null) {
            runTask(3, info, new ResultCallback() {
                @Override
                public void onTaskDone(boolean success, Object result) {
                    ContactInfo contactInfo = (ContactInfo) result;
                    throw null;
                }
            });
        }
    }
}
