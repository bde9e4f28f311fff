/*
 * Lists pending friend requests and lets the user accept, decline or view each one. loadRequests
 * fills the requests list in place from ContactDao.fetchFriendRequests, and that list is the
 * backing store of RequestAdapter, which inflates rows and wires them to handleRequest,
 * confirmDeleteRequest and openContactProfile. After a successful accept or decline, handleRequest
 * sends event 201 or 202 with the contact, and onEventComing removes the matching request. Each
 * change ends in updateEmptyState, which toggles the empty view and writes has_new_friend along
 * with event 309.
 */
package contacts;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.ContactInfo;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.ui.friends.FriendProfileActivity;

import java.util.ArrayList;
import java.util.List;

import account.ContactDao;
import app.api.FriendApi;
import app.http.ErrorCodes;
import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.prefs.UserPrefs;
import app.util2.AppUtils;
import app.util2.CommonUtils;
import app.util2.DialogUtils;
import app.util2.UrlUtils;

public class FriendRequestFragment extends BaseFragment {

    private ListView requestList;
    /**
     * Shared by reference with RequestAdapter, an ArrayAdapter over this same list. It is
     * therefore only cleared, refilled or trimmed, never reassigned after initPageViews.
     */
    private List requests;
    private RequestAdapter adapter;
    private ContactDao friendRepository;

    /**
     * Shows the empty view when there are no requests and mirrors that state in the has_new_friend
     * preference and event 309.
     */
    private void updateEmptyState() {
        if (requests != null && requests.size() > 0) {
            showEmptyView(false);
            UserPrefs.putUserBoolean("has_new_friend", true);
            NavigationHelper.openPlayer(new EventMessage(309, true));
        } else {
            showEmptyView(true);
            UserPrefs.putUserBoolean("has_new_friend", false);
            NavigationHelper.openPlayer(new EventMessage(309, false));
        }
    }

    private void handleRequest(final ContactInfo contactInfo, final boolean dealAccept) {
        // The loading dialog is dismissed for every result, before the code is checked.
        final Dialog dialog = DialogUtils.showDefaultLoadingDialog(getContext());
        FriendApi.acceptFriendRequest(contactInfo.id, dealAccept, new FriendApi.ResultListener() {
            @Override
            public void onResult(int code) {
                dialog.dismiss();
                if (ErrorCodes.isSuccess(code)) {
                    AppUtils.showShortToastRes(R.string.tip_operation_success);
                    // The request is not removed here; onEventComing drops it when it receives
                    // event 201 (accept) or 202 (decline) with this contact.
                    NavigationHelper.openPlayer(new EventMessage(dealAccept ? 201 : 202, contactInfo));
                } else {
                    AppUtils.showShortToast(ErrorCodes.getErrorMessage(code));
                }
            }
        });
    }

    private void initPageViews() {
        requestList = (ListView) findView(R.id.friend_request_list);
        setRefreshView(requestList);
        // requests must exist before the adapter is created and before loadRequests, whose
        // callback mutates it.
        requests = new ArrayList();
        adapter = new RequestAdapter(getContext(), requests);
        requestList.setAdapter(adapter);
        requestList.setFooterDividersEnabled(false);

        // Runs while the list is still empty, so the page starts in its empty state until the
        // fetch returns.
        updateEmptyState();

        loadRequests(false);
    }

    private ContactDao getFriendRepository() {
        if (friendRepository == null) {
            friendRepository = ContactDao.getInstance();
        }
        return friendRepository;
    }

    private boolean loadRequests(boolean reload) {
        showLoading();
        // Passes reload through to fetchFriendRequests. Without a repository it returns false and
        // no callback runs.
        return getFriendRepository() != null ? getFriendRepository().fetchFriendRequests(reload, new ContactDao.ContactQueryCallback() {
            public void onResult(int result, List list) {
                hideLoading();
                if (ErrorCodes.isSuccess(result)) {
                    // On an error code the previous list is kept, but the adapter and the empty
                    // state are still refreshed.
                    if (!requests.isEmpty()) {
                        requests.clear();
                    }
                    if (!CommonUtils.isListEmpty(list)) {
                        requests.addAll(list);
                    }
                }
                adapter.notifyDataSetChanged();
                updateEmptyState();
            }
        }) : false;
    }

    private void openContactProfile(ContactInfo contact) {
        if (contact != null) {
            Intent intent = new Intent(getContext(), FriendProfileActivity.class);
            intent.putExtra("extra_contact_info", contact);
            intent.putExtra("extra_show_add_action", true);
            startActivity(intent);
        }
    }

    private void confirmDeleteRequest(final ContactInfo contact) {
        DialogUtils.showResourceDialog(getContext(), R.string.confirm_delee, R.string.cancel, R.string.delete, true, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button declines the request, through handleRequest with
                // dealAccept false.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    handleRequest(contact, false);
                }
            }
        });
    }

    @Override
    protected void initArguments(Bundle args) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setupViews() {
        setTitle(R.string.title_people_friend_requests);
        initPageViews();
    }

    @Override
    protected boolean handlesEvents() {
        return true;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_friend_add_request, null);
    }

    @Override
    protected void onEventComing(EventMessage msg) {
        super.onEventComing(msg);
        switch (msg.what) {
            case 201:
            case 202:
                ContactInfo contactInfo = (ContactInfo) msg.obj;
                // Events that arrive before initPageViews find requests null and are ignored.
                if (requests != null) {
                    for (int i = 0; i < requests.size(); i++) {
                        ContactInfo request = (ContactInfo) requests.get(i);
                        // Only the first request with the same id is removed. The break also stops
                        // the index loop from skipping the element shifted into slot i.
                        if (request.id.equals(contactInfo.id)) {
                            requests.remove(i);
                            break;
                        }
                    }

                    updateEmptyState();
                    adapter.notifyDataSetChanged();
                }
                break;
            default:
                break;
        }
    }

    public class RequestAdapter extends ArrayAdapter {

        private LayoutInflater inflater;

        public RequestAdapter(Context ctx, List list) {
            super(ctx, R.layout.item_new_people, list);

            inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void bindItem(View view, int position) {
            final ContactInfo contact = (ContactInfo) getItem(position);
            // A row whose item is null stays as inflated, with no text, image or listeners.
            if (contact == null) {
                return;
            }

            TextView nameView = view.findViewById(R.id.tv_friend_name);
            nameView.setText(contact.showName());

            SimpleDraweeView imgView = view.findViewById(R.id.civ_friend_screen);
            ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(contact.photoid), imgView);

            view.findViewById(R.id.add_friend).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    handleRequest(contact, true);
                }
            });

            // A long press asks for confirmation and then declines; a plain tap on the same
            // container opens the profile with the add action shown.
            view.findViewById(R.id.item_new_friend_container).setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    confirmDeleteRequest(contact);
                    return true;
                }
            });

            view.findViewById(R.id.item_new_friend_container).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openContactProfile(contact);
                }
            });
        }

        public View getView(int position, View view, ViewGroup group) {
            // A fresh row is inflated on every call and the recycled view is ignored, so listeners
            // are always bound to the current item.
            view = inflater.inflate(R.layout.item_new_people, group, false);
            bindItem(view, position);
            return view;
        }
    }

}
