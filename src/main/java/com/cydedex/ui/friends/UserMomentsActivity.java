/*
 * Shows one contact's moments as a dated timeline under a pull-to-zoom profile header.
 * initViewsAndEvents reads the user id and the can_edit flag, builds the views and queries the
 * contact. The contact callback fills the header and, when moments are not hidden, starts the
 * first load. loadMoments allows one request at a time and either refreshes or pages on from
 * lastMomentId. MomentsLoadCallback writes each result into the adapter and posts handler message
 * 1 to hide the loading indicators. An observer registered on MomentManager, and removed in
 * onDestroy, applies new comments and deleted moments from elsewhere to the list.
 */
package com.cydedex.ui.friends;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.AppResources;
import com.cydedex.common.CalendarDate;
import com.cydedex.data.CommentItem;
import com.cydedex.data.ContactInfo;
import com.cydedex.data.ContactInfoEx;
import com.cydedex.data.MomentItem;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.support.widget.ExpandableListView;
import com.cydedex.support.widget.pulltorefresh.PullZoomView;
import com.cydedex.ui.activity.ImageBrowserActivity;

import app.http.ErrorCodes;
import app.ui.preview.InflatingListAdapter;
import app.ui.preview.ViewFinder;
import app.util2.AppUtils;
import app.util2.CommonUtils;
import app.util2.DateUtils;
import app.util2.UrlUtils;

import account.ContactDao;
import account.MomentManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UserMomentsActivity extends BaseActivity2 implements View.OnClickListener {

    private MomentManager momentManager = null;
    private PullZoomView pullZoomView;
    private ExpandableListView momentList;
    private MomentAdapter momentAdapter;

    private TextView footFlag;
    private TextView nameView;
    private TextView signatureView;
    private ImageView genderIcon;
    private SimpleDraweeView avatarView;
    private ImageView headZoomImage;
    private ProgressBar progressBar;

    private ContactDao contactManager;
    /**
     * Stays null until the contact callback runs; onClick and loadMoments check it, so taps and
     * loads before then are ignored.
     */
    private ContactInfoEx contactInfo = null;
    /**
     * Set only from the can_edit extra; when true, the title keeps the "my posts" string instead
     * of the contact's name.
     */
    private boolean isOwner = false;
    /**
     * Set when a request is sent and cleared first thing in MomentsLoadCallback, so scroll and
     * pull events cannot start overlapping requests.
     */
    private boolean isLoading = false;
    /**
     * Paging cursor: the id of the last item in the most recent non-empty batch, passed to
     * loadMomentsFrom; reset to null when moments come back hidden.
     */
    private String lastMomentId = null;
    ContactDao.ContactCallback contactCallback = new ContactDao.ContactCallback(){
        @Override
        public void onContact(ContactInfo contact) {
            if (contact == null) {
                return;
            }
            // The header is rebuilt only for a different ContactInfo instance, so a repeat
            // delivery of the same object does not reload moments.
            if (contactInfo == null || contactInfo.contact != contact) {
                contactInfo = new ContactInfoEx(contact);
                if (!isOwner) {
                    setTitle(contactInfo.contact.showName());
                }
                // A contact whose display name matches the public account string gets the bundled
                // helper icon instead of a network photo.
                if (contactInfo.contact.showName().equals(AppUtils.getStringRes(AppResources.string.txt_public_name))) {
                    avatarView.setActualImageResource(AppResources.drawable.icon_cydedex_helper);
                } else {
                    ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(contactInfo.contact.photoid), avatarView);
                }
                nameView.setText(contactInfo.contact.showName());
                signatureView.setText(contactInfo.contact.about);
                // Gender code 1 shows the male icon and 2 the female icon; any other value hides
                // the icon.
                if (contactInfo.contact.gender == 1) {
                    genderIcon.setVisibility(View.VISIBLE);
                    genderIcon.setImageResource(AppResources.drawable.gender_male_icon);
                } else if (contactInfo.contact.gender == 2) {
                    genderIcon.setVisibility(View.VISIBLE);
                    genderIcon.setImageResource(AppResources.drawable.gender_female_icon);
                } else {
                    genderIcon.setVisibility(View.GONE);
                }

                // The first load starts only for hidemoment 0; loadMoments separately refuses when
                // hidemoment is 1.
                if (contactInfo.contact.hidemoment == 0) {
                    loadInitialMoments();
                }
            }
        }
    };

    MomentManager.MomentObserver commentCallback = new MomentManager.MomentObserver() {
        @Override
        public void onCommentChanged(int type, String moment, CommentItem comment) {
            // Only type 0 is applied; the holder is changed in place without notifying the list,
            // so the change shows when the row next binds.
            if (type == 0) {
                momentAdapter.addComment(moment, comment);
            }
        }

        @Override
        public void onMomentChanged(int type, MomentItem moment) {
            // Type 1 removes the moment; here the list is redrawn at once.
            if (type == 1) {
                momentAdapter.removeMoment(moment.momentid);
                momentAdapter.notifyDataSetChanged();
            }
        }
    };

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // Failures, such as a null contactInfo before the contact arrives, are printed and the
            // tap is ignored.
            try {
                MomentHolder item = (MomentHolder) momentAdapter.getItem(position);
                Intent intent = new Intent(UserMomentsActivity.this, MomentDetailActivity.class);
                intent.putExtra("moment", item.moment);
                intent.putExtra("can_edit", isOwner);
                intent.putExtra("extra_contact_info", contactInfo.contact);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // When scrolling stops with the last row (the footer) in view, the footer flag shows
            // and the next page is requested from lastMomentId.
            if (scrollState == SCROLL_STATE_IDLE) {
                if (view.getLastVisiblePosition() == view.getCount() - 1) {
                    footFlag.setVisibility(View.VISIBLE);
                    // A false return means no request was sent, so no callback will hide the
                    // footer; the delayed message does it instead.
                    if (!loadMoments(false, true)) {
                        handler.sendEmptyMessageDelayed(1, 500);
                    }
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            updateTitleAlpha();
        }
    };
    /**
     * Message 1 hides both loading indicators; it is posted 500 ms after each finished load or
     * each refused request.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                footFlag.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        // The layout must be set before initView looks up its views.
        setContentView(AppResources.layout.activity_user_moments);

        momentManager = MomentManager.getInstance();
        // Registered on the shared manager here and removed in onDestroy, so the manager stops
        // calling into this screen once it is gone.
        momentManager.addObserver(commentCallback);

        Intent data = getIntent();
        String userId = data.getStringExtra("user_id");
        if (data.hasExtra("can_edit") && data.getBooleanExtra("can_edit", false)) {
            isOwner = true;
            setTitle(AppResources.string.people_moment_mypost);
        }
        initView();

        if (getContactManager() != null) {
            // Everything after the header depends on this query's answer arriving through
            // contactCallback.
            getContactManager().queryContact(userId, contactCallback);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Header taps do nothing until the contact is known.
        if (contactInfo == null) {
            return;
        }
        if (id == AppResources.id.moment_head_iv_avatar) {
            openImageBrowser(contactInfo.contact.photoid);

        } else if (id == AppResources.id.moment_head_tv_name || id == AppResources.id.moment_head_tv_signature) {
            Intent intent = new Intent(UserMomentsActivity.this, FriendProfileActivity.class);
            intent.putExtra("extra_contact_info", contactInfo.contact);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        momentManager.removeObserver(commentCallback);
        super.onDestroy();
        if (handler != null) {
            // Drops pending hide messages so they cannot touch views after destruction.
            handler.removeCallbacksAndMessages(null);
        }
    }

    private void initView() {
        pullZoomView = findViewById(AppResources.id.pull_zoom_view);
        momentList = findViewById(AppResources.id.moment_list);
        avatarView = findViewById(AppResources.id.moment_head_iv_avatar);
        nameView = findViewById(AppResources.id.moment_head_tv_name);
        signatureView = findViewById(AppResources.id.moment_head_tv_signature);
        headZoomImage = findViewById(AppResources.id.moments_head_zoom_image);
        genderIcon = findViewById(AppResources.id.moment_head_gender);
        progressBar = findViewById(AppResources.id.moment_head_progressbar);

        // Inflated without a parent; the flag inside shows only while a page load is pending.
        View footView = LayoutInflater.from(getApplicationContext()).inflate(AppResources.layout.moments_foot_view, null);
        footFlag = footView.findViewById(AppResources.id.moment_foot_flag);
        // Added before the adapter is set below, the order older ListView versions require for
        // footers.
        momentList.addFooterView(footView);
        footFlag.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        pullZoomView.setIsParallax(true);
        pullZoomView.setIsZoomEnable(true);
        pullZoomView.setSensitive(1.5f);
        pullZoomView.setZoomTime(500);
        pullZoomView.setOnScrollListener(new PullZoomView.OnScrollListener() {
            @Override
            public void onScroll(int x, int y, int oldx, int oldy) {
                updateTitleAlpha();
            }

            @Override
            public void onHeaderScroll(int currentY, int maxY) {

            }

            @Override
            public void onContentScroll(int currentY, int maxY, int dy, int oy) {

            }
        });
        pullZoomView.setOnPullZoomListener(new PullZoomView.OnPullZoomListener() {
            @Override
            public void onPullZoom(int originHeight, int currentHeight) {

            }

            @Override
            public void onZoomFinish() {
                // Releasing a pull-zoom refreshes from the newest moment with the progress bar
                // showing; a refused request hides it after 500 ms.
                progressBar.setVisibility(View.VISIBLE);
                if (!loadMoments(true, true)) {
                    handler.sendEmptyMessageDelayed(1, 500);
                }
            }
        });

        // Starts empty; setMoments(null) only clears the list.
        momentAdapter = new MomentAdapter(null);
        momentList.setAdapter(momentAdapter);

        momentList.setOnItemClickListener(itemClickListener);
        momentList.setOnScrollListener(scrollListener);
        avatarView.setOnClickListener(this);
        nameView.setOnClickListener(this);
        signatureView.setOnClickListener(this);

        // Sets the toolbar colour once before any scroll event arrives.
        updateTitleAlpha();
    }

    // Fades the toolbar background in as the header image scrolls beneath it.
    private void updateTitleAlpha() {
        int imageHeight = headZoomImage.getHeight();
        int barHeight = mToolbar.getHeight();
        int[] imageLoc = new int[2];
        headZoomImage.getLocationInWindow(imageLoc);
        int imageBottom = imageLoc[1] + imageHeight;
        mToolbar.getLocationInWindow(imageLoc);
        int barTop = imageLoc[1];

        // Example: image height 600, toolbar top 60 and height 140 give alphaRange 400; an image
        // bottom at 600 gives diffY 400 and alpha 0, at 400 gives diffY 200 and alpha 127, at 200
        // or above gives alpha 255.
        int alphaRange = imageHeight - barTop - barHeight;
        int diffY = imageBottom - (barTop + barHeight);
        int alpha = 0;
        if (diffY <= 0) {
            alpha = 255;
        } else if (0 < alphaRange) {
            alpha = (alphaRange - diffY) * 255 / alphaRange;
        }
        // The alpha is applied to a fixed dark grey.
        mToolbar.setBackgroundColor(Color.argb(alpha, 58, 58, 58));
    }

    private boolean loadMoments(boolean refresh, boolean isPull) {
        // Returns false without a request while one is in flight, before the contact is known, or
        // when hidemoment is 1; callers then hide the indicators themselves.
        if (!isLoading && contactInfo != null && contactInfo.contact.hidemoment != 1) {
            isLoading = true;
            ContactInfo contact = contactInfo.contact;
            // A refresh replaces the list from the newest moment; otherwise loading continues
            // after lastMomentId.
            if (refresh) {

                momentManager.refreshMoments(contact.id, new MomentsLoadCallback(refresh, isPull));

            } else {

                momentManager.loadMomentsFrom(contact.id, lastMomentId, new MomentsLoadCallback(refresh, isPull));
            }
            return true;
        }
        return false;
    }

    private void loadInitialMoments() {
        // Only friends get this first batch; the refresh below runs for every contact whose
        // moments were not hidden.
        if (contactInfo.isFriend()) {
            momentManager.loadInitialMoments(contactInfo.contact.id, new MomentManager.ResultCallback() {
                @Override
                public void onResult(List moments) {
                    if (!CommonUtils.isListEmpty(moments)) {
                        // The last item of the batch becomes the paging cursor.
                        lastMomentId = ((MomentItem) moments.get(moments.size() - 1)).momentid;
                        momentAdapter.setMoments(moments);
                        momentAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
        progressBar.setVisibility(View.VISIBLE);
        // isPull false marks a refresh that no pull gesture started.
        loadMoments(true, false);
    }

    private ContactDao getContactManager() {
        // The singleton is fetched lazily on first use.
        if (contactManager == null) {
            contactManager = ContactDao.getInstance();
        }
        return contactManager;
    }

    /**
     * A failure to open the viewer is printed and otherwise ignored.
     */
    private void openImageBrowser(String uuid) {
        try {
            Intent intent = new Intent(this, ImageBrowserActivity.class);
            intent.putExtra("image_id", uuid);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps one moment; dayRange is set only on the first moment of each new section, and that
     * decides whether a row shows a date label.
     */
    static class MomentHolder {

        public MomentItem moment;
        private CalendarDate dayRange = null;

        public MomentHolder(MomentItem moment) {
            this.moment = moment;
        }

        public boolean hasDayRange() {
            return dayRange != null;
        }

        public MomentHolder(MomentItem moment, CalendarDate dayRange) {
            this.moment = moment;
            this.dayRange = dayRange;
        }
    }

    class MomentAdapter extends InflatingListAdapter {

        /**
         * The section most recently opened while appending; its begin time is the threshold below
         * which a moment opens a new section.
         */
        private CalendarDate dayRange = null;

        public MomentAdapter(List dataSrc) {
            super(UserMomentsActivity.this, null, AppResources.layout.item_user_moment);
            setMoments(dataSrc);
        }

        @Override
        public void bindView(ViewFinder finder, Object data, Object latestData) {
            bindItem(finder, (MomentHolder) data, (MomentHolder) latestData);
        }

        private long getCachedMinMillis() {
            // With no section yet, Long.MAX_VALUE makes the first moment always open one.
            return dayRange == null ? Long.MAX_VALUE : dayRange.getBeginMillis();
        }
        private long createDayRange(long millis) {
            dayRange = new CalendarDate(millis);
            return dayRange.getBeginMillis();
        }

        public void setMoments(List moments) {
            // Resetting the section before clearing makes a new list group from scratch.
            dayRange = null;
            clear();
            appendMoments(moments);
        }
        /**
         * Expects moments newest first, and the section carries across calls, so a page that
         * continues the same day adds no second header.
         */
        public void appendMoments(List moments) {
            ensureList();
            if (!CommonUtils.isListEmpty(moments)) {
                long min = getCachedMinMillis();
                for (Object moment : moments) {
                    long time = ((MomentItem) moment).timestamp;
                    // Example: a section beginning at 1000 and timestamps 1500, 1200, 900 give
                    // headers on 1500 and 900, since only 900 falls below its begin.
                    if (time < min) {
                        long newMin = createDayRange(time);
                        items.add(new MomentHolder((MomentItem) moment, dayRange));
                        min = newMin;
                    } else {
                        items.add(new MomentHolder((MomentItem) moment));
                    }
                }
            }
        }

        public void removeMoment(String momentId) {
            if (TextUtils.isEmpty(momentId) || CommonUtils.isListEmpty(items)) {
                return;
            }
            // The loop breaks right after the removal, so changing the list during iteration never
            // reaches the iterator again.
            for (Object itemObj : items) {
                MomentHolder item = (MomentHolder) itemObj;
                if (momentId.equals(item.moment.momentid)) {
                    // MomentHolder has no equals, so indexOf finds this same holder.
                    int index = items.indexOf(item);
                    // When the removed row opens a section, its day passes to the next row so the
                    // date label stays; if that row already opens its own section, the removed day
                    // had no other row and its header goes.
                    if (item.hasDayRange() && index + 1 < items.size()) {
                        MomentHolder next = (MomentHolder) items.get(index + 1);
                        if (!next.hasDayRange()) {
                            next.dayRange = item.dayRange;
                        }
                    }
                    items.remove(item);
                    break;
                }
            }
        }

        /**
         * Updates the model in place: isLike picks the like list or the comment list, and the
         * matching count rises with it.
         */
        public void addComment(String moment, CommentItem comment) {
            if (TextUtils.isEmpty(moment) || CommonUtils.isListEmpty(items)) {
                return;
            }
            for (Object itemObj : items) {
                MomentHolder item = (MomentHolder) itemObj;
                if (moment.equals(item.moment.momentid)) {
                    if (comment.isLike()) {
                        // Lists that came back null are created on first use.
                        if (item.moment.like == null) {
                            item.moment.like = new ArrayList<>();
                        }
                        item.moment.like.add(comment);
                        item.moment.like_count++;
                    } else {
                        if (item.moment.comment == null) {
                            item.moment.comment = new ArrayList<>();
                        }
                        item.moment.comment.add(comment);
                        item.moment.comment_count++;
                    }
                    break;
                }
            }
        }

        public void bindItem(ViewFinder finder, MomentHolder item, MomentHolder latest) {

            // The first row hides the upper timeline connector, since nothing sits above it.
            if (finder.getPosition() == 0) {
                finder.setVisibilityAt(AppResources.id.item_moment_iv_line_up, View.INVISIBLE);
            } else {
                finder.setVisibilityAt(AppResources.id.item_moment_iv_line_up, View.VISIBLE);
            }
            if (item.hasDayRange()) {
                finder.setVisibilityAt(AppResources.id.item_moment_iv_flag, View.VISIBLE);
                finder.setVisibilityAt(AppResources.id.item_moment_tv_date, View.VISIBLE);
                // The date label shows the section's begin time as day and short month.
                finder.setTextAt(AppResources.id.item_moment_tv_date, DateUtils.formatLocal("dd/MMM", item.dayRange.getBeginMillis()));
            } else {
                finder.setVisibilityAt(AppResources.id.item_moment_iv_flag, View.INVISIBLE);
                finder.setVisibilityAt(AppResources.id.item_moment_tv_date, View.INVISIBLE);
                // Clearing the text keeps a reused row from showing an old date.
                finder.setTextAt(AppResources.id.item_moment_tv_date, null);
            }

            // Newlines become <br/> before HTML parsing because the parser folds raw newlines into
            // spaces; toString keeps only plain text.
            String moment = Html.fromHtml(item.moment.describe.replace("\n", "<br/>")).toString();
            finder.setTextAt(AppResources.id.item_moment_tv_moment, moment);
            // Only the first resource is shown, and its id is stored as the view's tag.
            if (CommonUtils.isListEmpty(item.moment.resourceid)) {
                finder.setVisibilityAt(AppResources.id.iv_moment_image, View.INVISIBLE);
            } else {
                finder.setVisibilityAt(AppResources.id.iv_moment_image, View.VISIBLE);
                finder.setTagAt(AppResources.id.iv_moment_image, item.moment.resourceid.get(0));
                SimpleDraweeView image = (SimpleDraweeView)finder.findView(AppResources.id.iv_moment_image);
                ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(item.moment.resourceid.get(0)), image);
            }
        }

    }

    /**
     * Carries the refresh flag of one request, which decides whether results replace or extend the
     * list.
     */
    class MomentsLoadCallback implements MomentManager.MomentListListener {

        boolean refresh;
        boolean fromPull;

        public MomentsLoadCallback(boolean refresh, boolean fromPull) {
            this.refresh = refresh;
            this.fromPull = fromPull;
        }

        @Override
        public void onMomentList(int ret, boolean hiden, List list) {
            // Cleared before any check, so a failed request does not block later loads.
            isLoading = false;
            if (ErrorCodes.isSuccess(ret)) {
                // A hidden result records the contact as not a friend (0), otherwise as a friend
                // (1).
                contactInfo.is_friend = hiden ? 0 : 1;
                if (!hiden) {
                    // A successful but empty page leaves both the list and the cursor unchanged.
                    if (!CommonUtils.isListEmpty(list)) {
                        if (refresh) {
                            momentAdapter.setMoments(list);
                        } else {
                            momentAdapter.appendMoments(list);
                        }
                        lastMomentId = ((MomentItem)list.get(list.size() - 1)).momentid;
                        momentAdapter.notifyDataSetChanged();
                    }
                } else {
                    // Hidden moments clear the list and the cursor, so a later page request starts
                    // with no cursor.
                    lastMomentId = null;
                    momentAdapter.setMoments(null);
                    momentAdapter.notifyDataSetChanged();
                }
            } else {
                // On failure a toast shows the error and the list stays as it was.
                AppUtils.showShortToast(ErrorCodes.getErrorMessage(ret));
            }
            // Every response, success or not, hides the indicators 500 ms later.
            handler.sendEmptyMessageDelayed(1, 500);
        }
    }
}
