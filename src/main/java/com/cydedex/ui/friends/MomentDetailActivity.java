/*
 * Shows one moment passed as a serialized MomentItem in the "moment" extra: author, text, first
 * image, like grid and comments. The moment's fields sit in a header row of a pull-to-refresh list
 * whose rows are the comments. initViewsAndEvents binds the intent copy at once, then loadMoment
 * fetches the server copy and binds again. Pull-down repeats that fetch, and pull-up appends more
 * comments and likes. The moment field is shared state: loadMoment replaces it, while the like,
 * comment and load-more callbacks change its lists in place, and the adapters are handed those
 * same lists. The author may delete the moment through menu item 3, and tapping a comment sets the
 * reply target for the next post.
 */
package com.cydedex.ui.friends;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.AppResources;
import com.cydedex.data.CommentItem;
import com.cydedex.data.ContactInfo;
import com.cydedex.data.MomentItem;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshBase;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshListView;
import com.cydedex.ui.activity.ImageBrowserActivity;

import java.util.ArrayList;
import java.util.List;

import account.ContactDao;
import account.LoginManager;
import account.MomentManager;

import adapter.CommentAdapter;
import adapter.LikeAdapter;
import app.api.MomentApi;
import app.http.ErrorCodes;
import app.util2.CommonUtils;
import app.util2.DialogUtils;
import app.util2.ToastUtils;
import app.util2.UrlUtils;

public class MomentDetailActivity extends BaseActivity2 implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener {

    private InputMethodManager inputMethodManager;

    private PullToRefreshListView commentList;
    private View likeContainer;
    private ViewGroup footContainer;
    private EditText commentInput;
    private TextView sendButton;

    private SimpleDraweeView avatarView;
    private SimpleDraweeView momentImage;
    private TextView userNameText;
    private TextView momentText;
    private TextView timeText;
    private GridView likedGrid;
    private TextView likeText;
    private TextView commentText;

    private CommentAdapter commentAdapter;
    private LikeAdapter likeAdapter;

    /**
     * Source for every bound view; replaced whole by loadMoment and changed in place by the like,
     * post and load-more callbacks.
     */
    private MomentItem moment = null;
    /**
     * Taken from the extra_contact_info extra and only passed on to FriendProfileActivity, so it
     * may be null; the author shown in the header comes from ContactDao instead.
     */
    private ContactInfo contact = null;
    private MomentManager momentManager = null;
    /**
     * Set by tapping a comment and sent with the next postComment. It is cleared only after a
     * successful post, so it survives a failed one.
     */
    private String replyToUserId = null;

    private ContactDao contactService;
    /**
     * Looks up the ContactDao instance on first use and caches it in contactService.
     */
    private ContactDao getContactService() {
        if (contactService == null) {
            contactService = ContactDao.getInstance();
        }
        return contactService;
    }

    private void hideKeyboard() {
        // Hides the keyboard by the comment input's window token, and only while the input method
        // is active.
        if (inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
        }
    }

    /**
     * Runs once with the moment from the intent, then again each time loadMoment replaces it.
     * commentAdapter is rebuilt on every call, while likeAdapter is built once and then given each
     * newly bound like list.
     */
    private void bindMoment() {
        likeText.setSelected(moment.isLiked());
        timeText.setText(moment.showTime(this));
        if (TextUtils.isEmpty(moment.describe)) {
            momentText.setVisibility(View.GONE);
        } else {
            momentText.setVisibility(View.VISIBLE);
            // Raw newlines would be collapsed by Html.fromHtml, so they become <br/> first, and
            // toString then drops any markup spans: "a\nb" goes to "a<br/>b" and is shown as two
            // plain lines.
            String text = moment.describe.replace("\n", "<br/>");
            CharSequence tx = Html.fromHtml(text).toString();
            final String textMessage = tx.toString();
            momentText.setText(textMessage);
        }

        if (CommonUtils.isListEmpty(moment.resourceid)) {
            momentImage.setVisibility(View.GONE);
        } else {
            momentImage.setVisibility(View.VISIBLE);
            // The placeholder shows until the first resource id finishes loading; only index 0 is
            // displayed here and opened on click.
            momentImage.setActualImageResource(AppResources.drawable.default_bg);
            ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(moment.resourceid.get(0)), momentImage);
        }

        if (likeAdapter == null) {
            likeAdapter = new LikeAdapter(this, moment.like);
        } else {
            likeAdapter.setData(moment.like);
        }
        likedGrid.setAdapter(likeAdapter);
        // A null or empty like list hides the whole like area.
        if (CommonUtils.isListEmpty(moment.like)) {
            likeContainer.setVisibility(View.GONE);
        } else {
            likeContainer.setVisibility(View.VISIBLE);
        }

        commentAdapter = new CommentAdapter(this, moment.comment);
        commentList.setAdapter(commentAdapter);

        // The author name and avatar arrive asynchronously by moment.userid. A null contact leaves
        // the header's previous values, and the public-name check swaps in the helper icon as
        // elsewhere.
        if (getContactService() != null) {
            getContactService().queryContact(moment.userid, new ContactDao.ContactCallback() {
                @Override
                public void onContact(ContactInfo contactInfo) {
                    if (contactInfo != null) {
                        userNameText.setText(contactInfo.showName());
                        if(contactInfo.showName().equals(ToastUtils.getStringRes(AppResources.string.txt_public_name))){
                            avatarView.setActualImageResource(AppResources.drawable.icon_cydedex_helper);
                        }else
                            ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(contactInfo.photoid), avatarView);
                    }
                }
            });
        }
    }

    /**
     * Both directions call onRefreshComplete first in their callbacks, so the spinner stops
     * whatever the result is.
     */
    private PullToRefreshBase.OnRefreshListener2 refreshListener = new PullToRefreshBase.OnRefreshListener2() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase refreshView) {
            loadMoment();
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase refreshView) {
            // Appends to the existing lists and creates them if null. A failed result or empty
            // lists change nothing. New likes also make the like area visible, and nothing here
            // hides it.
            momentManager.loadMoreComments(moment, new MomentApi.CommentsListener() {
                @Override
                public void onComments(int result, List comments, List liked) {
                    commentList.onRefreshComplete();
                    if (ErrorCodes.isSuccess(result)) {
                        if (!CommonUtils.isListEmpty(comments)) {
                            if (moment.comment == null) {
                                moment.comment = new ArrayList<CommentItem>();
                            }
                            for (CommentItem item : (List<CommentItem>) comments) {
                                moment.comment.add(item);
                            }
                            if (commentAdapter != null) {
                                commentAdapter.setData(moment.comment);
                                commentAdapter.notifyDataSetChanged();
                            }
                        }

                        if (!CommonUtils.isListEmpty(liked)) {
                            if (moment.like == null) {
                                moment.like = new ArrayList<CommentItem>();
                            }
                            for (CommentItem item : (List<CommentItem>) liked) {
                                moment.like.add(item);
                            }
                            if (likeAdapter != null) {
                                likeAdapter.setData(moment.like);
                                likeAdapter.notifyDataSetChanged();
                            }

                            likeContainer.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    };

    /**
     * Must run after initView, since it attaches listeners to the views that initView finds.
     */
    private void setListeners() {
        commentList.setOnRefreshListener(refreshListener);
        commentList.setOnItemClickListener(this);
        momentImage.setOnClickListener(this);

        sendButton.setOnClickListener(this);
        userNameText.setOnClickListener(this);
        avatarView.setOnClickListener(this);
        likeText.setOnClickListener(this);
        commentText.setOnClickListener(this);
        commentList.setOnTouchListener(this);

        commentInput.addTextChangedListener(new CommentTextWatcher());
    }


    /**
     * Only a successful result with a non-null item replaces moment and runs bindMoment again;
     * otherwise the current data stays.
     */
    private void loadMoment() {
        momentManager.loadRemoteDetail(moment.momentid, new MomentApi.MomentListener() {
            @Override
            public void onMoment(int result, MomentItem item) {
                commentList.onRefreshComplete();
                if (ErrorCodes.isSuccess(result)) {
                    if (item != null) {
                        moment = item;
                        bindMoment();
                    }
                }
            }
        });
    }

    private void focusCommentInput() {
        // Scrolls to the last list row, then focuses the input and toggles the soft keyboard so
        // the user can type at once.
        commentList.getRefreshableView().setSelection(commentList.getRefreshableView().getCount() - 1);
        commentInput.setFocusable(true);
        commentInput.requestFocusFromTouch();
        commentInput.requestFocus();
        inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void initView() {
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        commentList = findViewById(AppResources.id.xlv_moment_comments);
        // The header is inflated with no parent and added as a list header, so it scrolls with the
        // comments and shifts their row positions.
        View headerContainer = LayoutInflater.from(this).inflate(AppResources.layout.item_moment_detail_header, null);

        avatarView = headerContainer.findViewById(AppResources.id.iv_user_photo);
        momentImage = headerContainer.findViewById(AppResources.id.iv_moment_image);
        userNameText = headerContainer.findViewById(AppResources.id.tv_user_name);
        momentText = headerContainer.findViewById(AppResources.id.tv_moment_text);
        timeText = headerContainer.findViewById(AppResources.id.tv_time_stamp);
        likeContainer = headerContainer.findViewById(AppResources.id.ll_liked_container);
        likeText = headerContainer.findViewById(AppResources.id.tv_moment_like);
        commentText = headerContainer.findViewById(AppResources.id.tv_moment_comment);
        likedGrid = likeContainer.findViewById(AppResources.id.gv_liked_content);

        commentList.getRefreshableView().addHeaderView(headerContainer);
        // BOTH lets the list fire pull-down (reload) and pull-up (load more comments).
        commentList.setMode(PullToRefreshBase.Mode.BOTH);

        footContainer = findViewById(AppResources.id.ll_foot_container);
        commentInput = footContainer.findViewById(AppResources.id.et_foot_post_content);
        sendButton = footContainer.findViewById(AppResources.id.btn_foot_post_send);
    }

    /**
     * Not yet liked: on success the comment from likeMoment is added and the like marker
     * turns on. Already liked: on success the own like entry is removed and the marker turns off.
     * The marker changes only after a successful result. likeAdapter must already exist from
     * bindMoment.
     */
    private void toggleLike() {
        if (!moment.isLiked()) {
            momentManager.likeMoment(moment.momentid, new MomentManager.CommentListener() {
                @Override
                public void onComment(int result, String txt, CommentItem comment) {
                    if (ErrorCodes.isSuccess(result)) {
                        moment.addComment(comment);
                        likeAdapter.setData(moment.like);
                        likeAdapter.notifyDataSetChanged();
                        likeContainer.setVisibility(View.VISIBLE);
                        likeText.setSelected(true);
                    }
                }
            });

            return;
        }

        // Sends the user's own like entry to the server, and on success removes that same entry
        // locally before refreshing the grid.
        momentManager.deleteComment(moment.momentid, moment.myLikeComment(), new MomentManager.OperationCallback() {
            @Override
            public void onResult(int result) {
                if (ErrorCodes.isSuccess(result)) {
                    moment.delComment(moment.myLikeComment());
                    likeAdapter.notifyDataSetChanged();
                    likeText.setSelected(false);
                }
            }
        });
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(AppResources.layout.activity_moment_detail);
        setTitle(AppResources.string.moment_detail_title);

        momentManager = MomentManager.getInstance();
        moment = (MomentItem) getIntent().getSerializableExtra("moment");
        contact = (ContactInfo) getIntent().getSerializableExtra("extra_contact_info");
        if (moment == null) {
            finish();
            return;
        }

        supportInvalidateOptionsMenu();
        initView();
        setListeners();
        bindMoment();
        loadMoment();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        menu.add(Menu.NONE, 3, Menu.NONE, getString(AppResources.string.delete)).setIcon(AppResources.drawable.menu_icon_delete)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        // The avatar and the author name both open the profile of the contact from the intent.
        if (vid == AppResources.id.iv_user_photo || vid == AppResources.id.tv_user_name) {
            Intent viewIntent = new Intent(this, FriendProfileActivity.class);
            viewIntent.putExtra("extra_contact_info",contact);
            startActivity(viewIntent);
            return;
        }

        if (vid == AppResources.id.iv_moment_image) {
            // The image click opens only the first resource id and does nothing without one.
            if (moment == null || CommonUtils.isListEmpty(moment.resourceid)) {
                return;
            }

            Intent intent = new Intent(this, ImageBrowserActivity.class);
            intent.putExtra("image_id", moment.resourceid.get(0));
            startActivity(intent);
            return;
        }

        if (vid == AppResources.id.tv_moment_like) {
            toggleLike();
            return;
        }

        if (vid == AppResources.id.tv_moment_comment) {
            focusCommentInput();
            return;
        }

        if (vid == AppResources.id.btn_foot_post_send) {
            // Empty text is ignored. The button stays disabled until the callback runs, and the
            // keyboard hides right after the request is sent. Success appends the comment,
            // increments comment_count, and clears the reply target and input. Failure shows the
            // error and keeps the text.
            String comment = commentInput.getText().toString();
            if (TextUtils.isEmpty(comment)) {
                return;
            }

            v.setEnabled(false);
            momentManager.postComment(moment.momentid, comment, replyToUserId, new MomentManager.CommentListener() {
                @Override
                public void onComment(int result, String txt, CommentItem comment) {
                    v.setEnabled(true);
                    if (ErrorCodes.isSuccess(result) && comment != null) {
                        if (moment.comment == null) {
                            moment.comment = new ArrayList<CommentItem>();
                        }
                        moment.comment.add(comment);
                        moment.comment_count++;

                        if (commentAdapter != null) {
                            commentAdapter.setData(moment.comment);
                            commentAdapter.notifyDataSetChanged();
                        }

                        replyToUserId = null;
                        commentInput.setText(null);
                    } else {
                        ToastUtils.showShortToast(ErrorCodes.getErrorMessage(result));
                    }
                }
            });

            hideKeyboard();
            return;
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Shows Delete only when the moment's userid equals the logged-in user id; a missing
        // moment or userid hides it.
        MenuItem deleteMenu = menu.findItem(3);
        if (moment != null && moment.userid != null) {
            deleteMenu.setVisible(moment.userid.equals(LoginManager.getUserId()));
        } else {
            deleteMenu.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        // Deletes only after the positive button is confirmed; success closes the screen and
        // failure shows the error.
        if (itemId == 3) {
            DialogUtils.showAlertDialogResDefault(this, AppResources.string.moment_detail_delete_moment, AppResources.string.cancel, AppResources.string.delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        if (moment != null) {
                            momentManager.deleteMoment(moment.momentid, new MomentApi.ResultListener() {
                                @Override
                                public void onDone(int result) {
                                    if (ErrorCodes.isSuccess(result)) {
                                        finish();
                                    } else {
                                        ToastUtils.showShortToast(ErrorCodes.getErrorMessage(result));
                                    }
                                }
                            });
                        }
                    }
                }
            });

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // ACTION_UP anywhere on the list hides the keyboard. Returning false lets the list still
        // scroll and handle clicks.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            hideKeyboard();
        }

        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (CommonUtils.isListEmpty(moment.comment)) {
            return;
        }

        // skip the list's two header rows
        position = position - 2;
        // With the two header rows, list position 2 maps to comment 0, position 1 becomes -1, and
        // anything at or past the list size is ignored.
        if (position < 0 || position >= moment.comment.size()) {
            return;
        }

        // A one-element array lets the anonymous callback assign the hint, since a captured local
        // must be effectively final.
        final String[] hints = new String[1];
        CommentItem item = moment.comment.get(position);
        replyToUserId = item.userid;
        if (LoginManager.getUserId().equals(item.userid)) {
            hints[0] = getResources().getString(AppResources.string.moment_comment_hint);
        } else {
            getContactService().queryContact(item.userid, new ContactDao.ContactCallback() {
                @Override
                public void onContact(ContactInfo contactInfo) {
                    if (contactInfo != null) {
                        hints[0] = getString(AppResources.string.reply_to, contactInfo.showName());
                    }
                }
            });
        }
        commentInput.setHint(hints[0]);
    }

    /**
     * Keeps the send button enabled only while the input has text; setText(null) after a
     * successful post turns it off again.
     */
    private class CommentTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                sendButton.setEnabled(true);
            } else {
                sendButton.setEnabled(false);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }
}
