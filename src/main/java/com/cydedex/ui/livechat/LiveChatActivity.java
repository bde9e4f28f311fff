/*
 * Runs a live customer-service chat screen. On creation it fetches the service info, caches a
 * serialized copy in a background thread, and then either shows a welcome message for a new
 * conversation or pages in the history of an open one. That history is found through the token
 * kept in UserProfile under "conversation_token". Text or a picked image is sent in one of two
 * ways: as the first message, which starts a conversation through the key of the last typetemp
 * entry, or as a follow-up with the stored token. Once a conversation is live, the activity binds
 * TimerService, whose timer callback polls for messages after mMsgId and appends them.
 * refreshBegin counts the messages already shown so pull-down paging asks for older ones.
 */
package com.cydedex.ui.livechat;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.bean.service.FaqItem;
import com.cydedex.bean.service.GetInfoBean;
import com.cydedex.bean.service.MessageBean;
import com.cydedex.bean.service.SendMsgBean;
import com.cydedex.bean.service.StartBean;
import com.cydedex.data.JsonItem;
import com.cydedex.library.base.BaseSwipeBackActivity;
import com.cydedex.manager.UserManager;
import com.cydedex.net.NetUtil;
import com.cydedex.request.HttpResult;
import com.cydedex.request.ServiceRequest;
import com.cydedex.support.helper.UserProfile;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.IntervalTimer;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.util.Utils;
import com.cydedex.support.widget.actionsheet.ActionSheet;
import com.cydedex.support.widget.photopicker.PhotoPickerIntent;
import com.cydedex.support.widget.pulltorefresh.XListView;
import com.cydedex.ui.adapter.LiveChatAdapter;
import com.cydedex.ui.service.TimerService;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class LiveChatActivity extends BaseSwipeBackActivity implements View.OnClickListener {
    /**
     * Null until the first of three things happens: initData shows a welcome, a history page
     * arrives, or a sent message needs a row. History pages are inserted at the top and sent or
     * polled messages are appended at the bottom.
     */
    public LiveChatAdapter mAdapter;
    private EditText mEtInput;
    private TextView mTvSend;
    private View mIvIconCamera;
    private XListView mListView;

    /**
     * Read and reset only when a TAKE_PICTURE result arrives in onActivityResult.
     */
    private String mTakePicPath = null;
    /**
     * Request codes checked by onActivityResult to pick the image source or to resume polling.
     */
    public static final int TAKE_PICTURE = 1;
    public static final int CHOOSE_PICTURE = 2;
    public static final int START_IMAGEBROWSERACTIVITY = 3;
    public static String SUPPORT_ID = "support_id";
    /**
     * Result of chatGetInfo. Its welcome, conclusion and wait texts and its typetemp map are used
     * to rebuild system messages and to start conversations, so those paths need it to be
     * non-null.
     */
    public GetInfoBean mServiceInfo;
    /**
     * Conversation token for history, send and poll requests; most send paths reread it from
     * UserProfile first.
     */
    public String mToken;
    /**
     * Offset from which the next older history page is requested. It grows by each page's
     * addition, by one for each follow-up sent, by two for a conversation start (user row plus
     * wait row) and by each polled message kept. For example, a first page with addition 10
     * followed by one sent text gives 11.
     */
    public int refreshBegin = 0;
    /**
     * Guards refreshMessageList so only one history request is in flight; it is cleared in the
     * callback on success and on failure.
     */
    private boolean isRefreshing = false;
    private ActionSheet mActSheet = null;
    /**
     * Chooses between follow-up sends (sendMessage or sendImage with the token) and
     * conversation-start sends (chatStartText or chatStartImage).
     */
    public boolean beginConversation = false;
    /**
     * Set once a welcome row is on screen; the first history request of an open conversation then
     * starts one message later.
     */
    public boolean hasShownFaq = false;
    public boolean hasShownGrade = false;
    /**
     * Id after which the timer asks for new messages. It is moved forward by every sent message,
     * every start response, the first history page and every poll result.
     */
    public String mMsgId = "0";
    private boolean isGetHistory = false; //是否取的当前消息记录。如果是取的当前消息记录，就需要启动定时取新消息的后台服务
    /**
     * Non-null while a send or start request is pending; canSendMessage refuses a second send
     * until the callback closes it.
     */
    private Dialog mLoadingDlg = null;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        // Views are set up before the listeners and the data load, because the data callbacks
        // write to mListView and the send button.
        setTitle(R.string.title_live_chat);
        setContentView(R.layout.activity_live_chat);
        initView();
        initListener();
        initData();
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // The bean is stored and cached before errCode is checked. The else branch therefore also
        // runs for a non-null bean returned with a failure code, and then loads history for it.
        ServiceRequest.chatGetInfo(new HttpResult.OnSerializeItemListener<GetInfoBean>() {
            @Override
            public void onResult(int errCode, GetInfoBean serviceInfo) {
                mServiceInfo = serviceInfo;
                saveServiceInfoSerializable();
                //上次会话已结束，显示欢迎语开始新会话
                if (NetUtil.IsSuccess(errCode) && serviceInfo.status == GetInfoBean.STATUS_ISOVER) {
                    UserProfile.writeString("conversation_token", serviceInfo.token);
                    // Builds a welcome row of type 10 from the service info with key -1 and
                    // clickable true. These are the same arguments the history code uses for a
                    // welcome whose stored key is empty, so the user still has to pick an item.
                    // History is not fetched and polling is not started here; both wait for the
                    // first send.
                    MessageBean welcomeMsg = MessageBean.createFromItem(serviceInfo, 10, -1, true);
                    welcomeMsg.content = mServiceInfo.welcome;
                    mAdapter = new LiveChatAdapter(LiveChatActivity.this, new ArrayList<>());
                    mAdapter.add(welcomeMsg);
                    mListView.setAdapter(mAdapter);
                    hasShownFaq = true;
                    mToken = mServiceInfo.token;
                    UserProfile.writeString("conversation_token", mToken);
                } else if (serviceInfo != null) {
                    UserProfile.writeString("conversation_token", serviceInfo.token);
                    // Begin 0 marks the initial load, which refreshMessageList treats specially.
                    refreshMessageList(0, 10);//如果取过了GetInfo而且上次会话还没关闭，则按token再分页取以前的聊天记录
                }
            }
        });
    }

    /**
     * Writes mServiceInfo to a fixed file in the cache dir on a new thread, replacing the previous
     * file. The field is read when the thread runs, not when this method is called. Any I/O error
     * is only printed.
     */
    private void saveServiceInfoSerializable() {
        if (mServiceInfo != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String fullPath = getCacheDir().getPath()
                                + "/" + SERVICEINFO;
                        FileOutputStream fos = new FileOutputStream(fullPath);
                        ObjectOutputStream oos = new ObjectOutputStream(fos);
                        oos.writeObject(mServiceInfo);
                        // Closing the ObjectOutputStream also closes the FileOutputStream it
                        // wraps.
                        oos.close();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }


    /**
     * 刷新消息列表
     */
    private void refreshMessageList(int messageRefreshBegin, int count) {
        // A call made while another request is pending is dropped, not queued. The pull-down
        // spinner is then left to the earlier request's callback.
        if (!isRefreshing) {
            isRefreshing = true;
            mToken = UserProfile.readString("conversation_token", null);
            // For the initial load of a conversation that is not over, this step does four things.
            // It marks isGetHistory so the page seeds the polling cursor, sets beginConversation,
            // and takes the token from mServiceInfo. If a welcome is already shown, it also shifts
            // both the request start and refreshBegin from 0 to 1.
            if (messageRefreshBegin == 0) {
                if (mServiceInfo.status != GetInfoBean.STATUS_ISOVER) {
                    isGetHistory = true;
                    beginConversation = true;
                    mToken = mServiceInfo.token;
                    UserProfile.writeString("conversation_token", mToken);
                    if (hasShownFaq) {
                        messageRefreshBegin++;
                        refreshBegin++;
                    }
                }
                Logger.d("start=" + messageRefreshBegin);
            }
            // addition from the server is added to refreshBegin at the end whether or not the
            // request succeeded.
            ServiceRequest.chatHistory(mToken, messageRefreshBegin, count, new HttpResult.OnPartListListener<MessageBean>() {
                @Override
                public void onResult(int errCode, List<MessageBean> data, int addition) {
                    isRefreshing = false;
                    if (NetUtil.IsSuccess(errCode)) {
                        //拿到最新的消息记录，更新mMsgId
                        if (isGetHistory) {
                            isGetHistory = false;
                            // The id of the last message in the first history page becomes the
                            // cursor from which the timer polls for newer messages, so polling
                            // starts only after this page has arrived. An empty page leaves the
                            // cursor as it is.
                            if (!data.isEmpty()) {
                                mMsgId = data.get(data.size() - 1).id;
                            }
                            startMessageGetService();
                        }
                        //如果已经有了Adapter
                        if (mAdapter != null) {
                            List<MessageBean> messageListTemp = new ArrayList<>();
                            for (MessageBean messageBean : data) {
                                if (messageBean.type == 12) {
                                    continue;
                                }
                                //修复欢迎语， type=10,content是欢迎语key
                                if (messageBean.type == 10) {
                                    if (TextUtils.isEmpty(messageBean.content.trim())) {
                                        // The rebuilt row comes from mServiceInfo; only the
                                        // timestamp is copied from the server message.
                                        messageBean = getMessageBean(10, -1, true, messageBean.timestamp);
                                    } else {
                                        messageBean = getMessageBean(10, Integer.parseInt(messageBean.content.trim()), false, messageBean.timestamp);
                                    }
                                    messageBean.content = mServiceInfo.welcome;
                                    hasShownFaq = true;
                                }

                                //修复结论语，type=11,content是结论语key
                                if (messageBean.type == 11) {
                                    if (TextUtils.isEmpty(messageBean.content.trim())) {
                                        if (beginConversation && mServiceInfo.status == GetInfoBean.STATUS_ISOVER) {

                                            messageBean = getMessageBean(11, -1, true, messageBean.timestamp);
                                        } else {
                                            continue;
                                        }
                                    } else {
                                        messageBean = getMessageBean(11, Integer.parseInt(messageBean.content.trim()), false, messageBean.timestamp);

                                    }
                                    messageBean.content = mServiceInfo.conclusion;
                                }

                                //修复评论语，type=13,content是评论语key
                                if (messageBean.type == 13) {
                                    // Type 13 always expects a numeric key and shows the
                                    // conclusion text.
                                    messageBean = getMessageBean(13, Integer.parseInt(messageBean.content.trim()), false, messageBean.timestamp);
                                    messageBean.content = mServiceInfo.conclusion;
                                }

                                // Duplicates, as judged by MessageBean's equals, are kept once
                                // within this page; rows already in the adapter are not compared.
                                if (!messageListTemp.contains(messageBean)) {
                                    messageListTemp.add(messageListTemp.size(), messageBean);
                                }
                            }
                            // Inserting at index 0 keeps the page's own order above the existing
                            // rows.
                            mAdapter.addAll(0, messageListTemp);
                            mAdapter.notifyDataSetChanged();

                        } else {
                            //首次创建Adapter and ListView
                            mAdapter = new LiveChatAdapter(LiveChatActivity.this, new ArrayList<>());
                            // First page with no adapter yet. It differs from the branch above in
                            // one way: an empty type 11 is always kept, as a clickable conclusion.
                            List<MessageBean> messageListTemp = new ArrayList<>();
                            for (MessageBean messageBean : data) {
                                if (messageBean.type == 12) {
                                    continue;
                                }
                                //修复欢迎语， type=10,content是欢迎语key
                                if (messageBean.type == 10) {


                                    if (TextUtils.isEmpty(messageBean.content.trim())) {
                                        messageBean = getMessageBean(10, -1, true, messageBean.timestamp);
                                    } else {
                                        messageBean = getMessageBean(10, Integer.parseInt(messageBean.content.trim()), false, messageBean.timestamp);
                                    }
                                    messageBean.content = mServiceInfo.welcome;
                                    hasShownFaq = true;
                                }

                                //修复结论语，type=11,content是结论语key
                                if (messageBean.type == 11) {
                                    if (TextUtils.isEmpty(messageBean.content.trim())) {
                                        messageBean = getMessageBean(11, -1, true, messageBean.timestamp);
                                    } else {
                                        messageBean = getMessageBean(11, Integer.parseInt(messageBean.content.trim()), false, messageBean.timestamp);

                                    }
                                    messageBean.content = mServiceInfo.conclusion;
                                }

                                //修复评论语，type=13,content是评论语key
                                if (messageBean.type == 13) {
                                    messageBean = getMessageBean(13, Integer.parseInt(messageBean.content.trim()), false, messageBean.timestamp);
                                    messageBean.content = mServiceInfo.conclusion;
                                }
                                if (!messageListTemp.contains(messageBean)) {
                                    messageListTemp.add(messageListTemp.size(), messageBean);
                                }
                            }
                            mAdapter.addAll(0, messageListTemp);
                            mListView.setAdapter(mAdapter);
                            // refreshBegin is still 0 only when no welcome shift happened. Polling
                            // then starts here, and the list jumps to the newest row.
                            // startMessageGetService does nothing if already bound.
                            if (refreshBegin == 0) {
                                startMessageGetService();
                                mListView.setSelection(mListView.getCount() - 1);
                            }
                        }
                        mListView.stopRefresh();
                        // For later pages, auto-scroll is turned off so inserting rows at the top
                        // does not jump to the bottom. The posted runnable runs after layout,
                        // shows the top row and turns always-scroll back on for new messages.
                        if (refreshBegin != 0) {
                            mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                            //滚动到列表顶部后恢复自动滚动
                            mListView.post(new Runnable() {
                                @Override
                                public void run() {
                                    mListView.setSelection(0);
                                    mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                                }

                            });
                        }
                    } else {
                        mListView.stopRefresh();
                    }
                    // For example, refreshBegin 1 plus addition 10 gives 11, so the next pull asks
                    // from 11.
                    refreshBegin += addition;
                }
            });
        }
    }

    /**
     * 初始化视图
     */
    private void initView() {
        // The header's last-update view is hidden. Only pull-down, for older history, is enabled;
        // load-more at the bottom is off.
        mListView = findViewById(R.id.livechat_listview);
        mListView.getLlLasttimeView().setVisibility(View.GONE);
        mEtInput = findViewById(R.id.et_input);
        mTvSend = findViewById(R.id.tv_send);
        mIvIconCamera = findViewById(R.id.iv_icon_camera);
        mListView.setPullRefreshEnable(true);
        mListView.setPullLoadEnable(false);
    }


    public void initListener() {
        mTvSend.setOnClickListener(this);
        mIvIconCamera.setOnClickListener(this);
        mEtInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The send button is enabled only while the input holds at least one character.
                // Whitespace counts, since the text is not trimmed.
                if (!TextUtils.isEmpty(mEtInput.getText().toString())) {
                    mTvSend.setEnabled(true);
                } else {
                    mTvSend.setEnabled(false);
                }
            }
        });
        mListView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // Each pull-down asks for the next 10 older messages from the current offset.
                refreshMessageList(refreshBegin, 10);
            }

            @Override
            public void onLoadMore() {

            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping any row hides the soft keyboard.
                InputMethodManager imm = (InputMethodManager) LiveChatActivity.this.getSystemService(LiveChatActivity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });
    }


    private boolean canSendMessage() {
        // A send may go ahead only when no loading dialog is showing. Every send path opens the
        // dialog before its request and closes it in its callback.
        return mLoadingDlg == null || !mLoadingDlg.isShowing();
    }

    private void closeLoadingDlg() {
        // Safe to call twice; the second call finds the field null.
        if (mLoadingDlg != null) {
            mLoadingDlg.dismiss();
            mLoadingDlg = null;
        }
    }

    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.tv_send) {
            // The network is checked before the input is read, so with no network the typed text
            // stays in place.
            if (!Utils.isNetworkOk(this)) {
                UIHelper.showToast(this, R.string.tip_network_unavailable);
                return;
            }
            final String content = mEtInput.getText().toString();
            if (!TextUtils.isEmpty(content) && canSendMessage()) {
                mLoadingDlg = DlgHelper.showLoadingDlg(this);
                // A live conversation sends a follow-up with the stored token. Otherwise the text
                // starts a new conversation under the key of the highest-numbered typetemp entry.
                // That path needs mServiceInfo and a non-empty typetemp, because TreeMap.lastKey
                // throws on an empty map.
                if (beginConversation) {
                    mToken = UserProfile.readString("conversation_token", null);
                    ServiceRequest.sendMessage(mToken, content, new HttpResult.OnSerializeItemListener<SendMsgBean>() {
                        @Override
                        public void onResult(int errCode, SendMsgBean sendMsgBean) {
                            closeLoadingDlg();
                            if (NetUtil.IsSuccess(errCode) && sendMsgBean != null) {
                                // The sent row is counted into the paging offset. mMsgId moves to
                                // its id, so the poll asks only for messages after it.
                                refreshBegin++;
                                MessageBean messageBean = MessageBean.createFromItem(sendMsgBean, content);
                                messageBean.contentTextType = 1;
                                messageBean.type = 1;
                                mMsgId = sendMsgBean.msgid;
                                if (mAdapter == null) {
                                    mAdapter = new LiveChatAdapter(LiveChatActivity.this, new ArrayList<MessageBean>());
                                }
                                mAdapter.add(messageBean);
                                mAdapter.notifyDataSetChanged();
                                mListView.setSelection(mListView.getCount() - 1);
                            } else {
                                UIHelper.showToast(LiveChatActivity.this, R.string.errcode_100100107);
                            }
                        }
                    });
                } else {
                    TreeMap<Integer, FaqItem> typeTempMap = mServiceInfo.typetemp;
                    final int key = typeTempMap.lastKey();
                    ServiceRequest.chatStartText(typeTempMap.get(key).key, content, new HttpResult.OnSerializeItemListener<StartBean>() {
                        @Override
                        public void onResult(int errCode, StartBean startBean) {
                            closeLoadingDlg();
                            if (NetUtil.IsSuccess(errCode)) {
                                // Marks entry key as chosen in the last row (the welcome) and
                                // disables its items before the new rows are added below it.
                                changeWelcomeMessage(key);
                                beginConversation = true;
                                // Two rows are added below on success: the user's message and the
                                // wait message.
                                refreshBegin += 2;
                                if (startBean != null) {
                                    mMsgId = startBean.msgid;
                                    mToken = startBean.token;
                                    UserProfile.writeString("conversation_token", mToken);
                                    if (mServiceInfo != null) {
                                        mServiceInfo.token = mToken;
                                    }
                                    UserProfile.writeString("conversation_token", startBean.token);
                                    MessageBean messageBean = MessageBean.createFromItem(startBean, content);
                                    messageBean.contentTextType = 1;
                                    messageBean.type = 1;
                                    messageBean.uid = UserManager.userId();
                                    messageBean.typeTempClickable = false;
                                    if (mAdapter == null) {
                                        mAdapter = new LiveChatAdapter(LiveChatActivity.this, new ArrayList<MessageBean>());
                                    }
                                    mAdapter.add(messageBean);
                                    mAdapter.notifyDataSetChanged();
                                    mListView.setSelection(mListView.getCount() - 1);
                                    addWaitMessage(startBean);
                                } else {
                                    UIHelper.showToast(mContext, R.string.errcode_100100107);
                                }
                                // Polling starts on a successful errCode even when the bean is
                                // null.
                                startMessageGetService();
                            }
                        }
                    });
                }
                // The input is cleared as soon as the request is issued, not after its result.
                mEtInput.setText("");
                mEtInput.setHint("");
            }
        }
        if (v.getId() == R.id.iv_icon_camera) {
            if (!Utils.isNetworkOk(this)) {
                UIHelper.showToast(this, R.string.tip_network_unavailable);
                return;
            }
            PhotoPickerIntent intent = new PhotoPickerIntent(LiveChatActivity.this);
            intent.setPhotoCount(1);
            intent.setShowCamera(true);
            startActivityForResult(intent, CHOOSE_PICTURE);

            String[] items = new String[]{getString(R.string.take_a_picture), getString(R.string.choose_from_photos)};
        }
    }

    /**
     * Appends the service's wait text as a type 1 row with an empty uid. The row is built from the
     * same StartBean as the user's message, so the two share its fields.
     */
    private void addWaitMessage(StartBean bean) {
        MessageBean messageBean = MessageBean.createFromItem(bean, mServiceInfo.wait);
        messageBean.type = 1;
        messageBean.uid = "";
        mAdapter.add(messageBean);
        mAdapter.notifyDataSetChanged();
        mListView.setSelection(mListView.getCount() - 1);
    }

    private void changeWelcomeMessage(int clickTypeKey) {
        // Works on the adapter's last row, which at conversation start is the welcome row. With an
        // empty adapter nothing happens.
        int lastIndex = mAdapter.size();
        if (lastIndex != 0) {
            MessageBean messageBean = mAdapter.getItem(lastIndex - 1);
            messageBean.typeTempClickable = false;
            TreeMap<Integer, FaqItem> faqItems = new TreeMap<>();
            // Rebuilds typetemp as new FaqItems keyed 0 to n-1. Only the item whose index equals
            // clickTypeKey is marked clicked, and none stays clickable. For example, with entries
            // 0, 1 and 2 and clickTypeKey 2, only item 2 is marked. The row's typetemp is read by
            // index, so its keys are expected to be 0 to n-1.
            for (int i = 0; i < messageBean.typetemp.size(); i++) {
                FaqItem faqItem = messageBean.typetemp.get(i);
                FaqItem faqItemSave = new FaqItem();
                if (i == clickTypeKey) {
                    faqItemSave.clicked = true;
                } else {
                    faqItemSave.clicked = false;
                }
                faqItemSave.key = faqItem.key;
                faqItemSave.value = faqItem.value;
                faqItemSave.allClickable = false;
                faqItems.put(i, faqItemSave);
            }
            messageBean.typetemp = faqItems;
            mAdapter.setItem(lastIndex - 1, messageBean);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        // With no action sheet open, polling is stopped before finishing, so the timer callback
        // cannot keep running after the screen closes.
        if (mActSheet != null) {
            mActSheet.dismiss();
        } else {
            stopMessageGetService();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        String imagePath = null;
        if (requestCode == START_IMAGEBROWSERACTIVITY) {
            boolean timerStart = UserProfile.readBool(KEY_START_IMAGEBROWSERACTIVITY, false);
            if (timerStart) {
                startMessageGetService();
            }
        } else if (requestCode == TAKE_PICTURE) {
            if (resultCode == RESULT_OK) {
                imagePath = mTakePicPath;
            }
            mTakePicPath = null;
        } else if (requestCode == CHOOSE_PICTURE) {
            if (resultCode == RESULT_OK) {
                // With RESULT_OK the picker is expected to return data with a "result" list; only
                // its first entry is used.
                List<String> files = (List<String>) data.getSerializableExtra("result");
                if (!Utils.isEmpty(files)) {
                    imagePath = files.get(0);
                }
            }
        }
        if (imagePath != null && canSendMessage()) {
            mLoadingDlg = DlgHelper.showLoadingDlg(this);
            final String finalImgPath = imagePath;
            if (beginConversation) {
                mToken = UserProfile.readString("conversation_token", null);
                ServiceRequest.sendImage(mToken, imagePath, new SendImgCallback(imagePath));
            } else {
                TreeMap<Integer, FaqItem> typeTempMap = mServiceInfo.typetemp;
                final int key = typeTempMap.lastKey();
                // The image start mirrors the text start. The token comes from the response's
                // "token" field, the offset grows by two, and the polling cursor moves to the new
                // image row's id.
                ServiceRequest.chatStartImage(typeTempMap.get(key).key, imagePath, new HttpResult.OnSerializeItemListener<JsonItem>() {
                    @Override
                    public void onResult(int errCode, JsonItem jsonItem) {
                        closeLoadingDlg();
                        if (NetUtil.IsSuccess(errCode)) {
                            changeWelcomeMessage(key);
                            beginConversation = true;
                            refreshBegin += 2;
                            if (jsonItem != null) {
                                mToken = jsonItem.getString("token");
                                UserProfile.writeString("conversation_token", mToken);
                                if (mServiceInfo != null) {
                                    mServiceInfo.token = mToken;
                                }
                                MessageBean messageBean = MessageBean.createFromItem(com.cydedex.data.base.JsonItem.createFromJson(jsonItem.toJsonObj()), finalImgPath);
                                mMsgId = messageBean.id;
                                mAdapter.add(messageBean);
                                mAdapter.notifyDataSetChanged();
                                mListView.setSelection(mListView.getCount() - 1);
                                // Uses the image row's timestamp for the wait row, since no
                                // StartBean exists on this path.
                                addImageWaitMessage(messageBean.timestamp);
                            } else {
                                UIHelper.showToast(mContext, R.string.errcode_100100107);
                            }
                            startMessageGetService();
                        }
                    }
                });

            }
        }
    }

    private void addImageWaitMessage(long timestamp) {
        // Built field by field because the image start returns a JsonItem, not a StartBean.
        MessageBean messageBean = new MessageBean();
        messageBean.type = 1;
        messageBean.timestamp = timestamp;
        messageBean.content = mServiceInfo.wait;
        messageBean.contentTextType = 1;
        messageBean.uid = "";
        mAdapter.add(messageBean);
        mAdapter.notifyDataSetChanged();
        mListView.setSelection(mListView.getCount() - 1);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Writes false to the has_unread_message flag every time this screen pauses.
        UserProfile.writeBool("has_unread_message", false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mServiceInfo != null && mServiceInfo.status != GetInfoBean.STATUS_ISOVER) {
        }
    }

    private MessageBean getMessageBean(int messageType, int typeTempKey, boolean clickable, long timestamp) {
        // Builds a system row of the given type from mServiceInfo, so the displayed text follows
        // the current service info. The server record contributes only its timestamp.
        MessageBean messageBeanTemp = MessageBean.createFromItem(mServiceInfo, messageType, typeTempKey, clickable);
        messageBeanTemp.timestamp = timestamp;
        return messageBeanTemp;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Polling is stopped before the base class tears the activity down.
        stopMessageGetService();
        super.onDestroy();
    }

    /**
     * Set as soon as bindService is called, before the connection arrives, so repeated start calls
     * bind only once.
     */
    boolean isBind = false;

    public void startMessageGetService() {
        if (!isBind) {
            Logger.d("heelo");
            Intent intent = new Intent(this, TimerService.class);
            // BIND_AUTO_CREATE creates TimerService if needed; the timer itself starts in
            // onServiceConnected.
            bindService(intent, timerConnection, BIND_AUTO_CREATE);
            isBind = true;
        }
    }

    public void stopMessageGetService() {
        if (isBind) {
            // If unbinding happens before onServiceConnected, the binder is still null, so only
            // the unbind is done.
            if (mTimerBinder != null) {
                mTimerBinder.stopMessageTimer();
            }
            unbindService(timerConnection);
            isBind = false;
        }
    }

    /**
     * Assigned when the service connects; it is not cleared on unbind.
     */
    public TimerService.TimerBinder mTimerBinder;

    ServiceConnection timerConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mTimerBinder = (TimerService.TimerBinder) service;
            // Hands the polling callback and these two timer arguments to the service once the
            // binder is available.
            mTimerBinder.startMessageTimer(onTimeCallback, 1000, 2000);
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the toolbar's up button, stops polling before default handling.
        stopMessageGetService();
        Logger.d("stopMessageGetService");
        return super.onOptionsItemSelected(item);
    }

    public static final String KEY_START_IMAGEBROWSERACTIVITY = "start_imagebrowseractivity";
    public static final String SERVICEINFO = "mServiceInfo.serializable";

    /**
     * 定时获取新消息的回调方法
     */
    public final IntervalTimer.OnTimerListener onTimeCallback = new IntervalTimer.OnTimerListener() {
        @Override
        public void onTimer(int timerID) {
            Logger.d("mMsgId=" + mMsgId);
            ServiceRequest.chatGetMsgByMid(mToken, mMsgId, new HttpResult.OnPartListListener2<MessageBean>() {
                @Override
                public void onResult(int errCode, List<MessageBean> data, String addition) {
                    Logger.d("==data==:" + data);
                    if (NetUtil.IsSuccess(errCode) && !Utils.isEmpty(data)) {

                        mMsgId = addition;
                        List<MessageBean> messageListTemp = new ArrayList<>();
                        int removeCount = 0;

                        for (MessageBean messageBean : data) {

                            //修复欢迎语， type=10,content是欢迎语key
                            if (messageBean.type == 10) {
                                if (TextUtils.isEmpty(messageBean.content.trim())) {
                                    messageBean.typeTempClickable = true;
                                    messageBean = getMessageBean(10, -1, true, messageBean.timestamp);
                                } else {
                                    messageBean.typeTempClickable = false;
                                    messageBean = getMessageBean(10, Integer.parseInt(messageBean.content.trim()), false, messageBean.timestamp);
                                }
                                messageBean.content = mServiceInfo.welcome;
                            }

                            //修复结论语，type=11,content是结论语key
                            if (messageBean.type == 11) {
                                if (TextUtils.isEmpty(messageBean.content.trim())) {
                                    messageBean.gradetempClickable = true;
                                    messageBean = getMessageBean(11, -1, true, messageBean.timestamp);
                                } else {
                                    messageBean = getMessageBean(11, Integer.parseInt(messageBean.content.trim()), false, messageBean.timestamp);
                                    messageBean.gradetempClickable = false;
                                }
                                messageBean.content = mServiceInfo.conclusion;
                            }

                            // Only a row whose id matches the row kept just before it is dropped.
                            // For example, three messages where the second and third share an id
                            // give removeCount 1. refreshBegin then grows by 2, and two rows are
                            // appended.
                            if (messageListTemp.size() > 0 && messageBean.id.equals(messageListTemp.get(messageListTemp.size() - 1).id)) {
                                removeCount++;
                            } else {
                                messageListTemp.add(messageListTemp.size(), messageBean);
                            }
                        }
                        refreshBegin += (data.size() - removeCount);
                        mAdapter.addAll(messageListTemp);
                        mListView.setSelection(mListView.getCount() - 1);
                    }
                }
            });
        }
    };

    /**
     * Keeps the local image path so the appended row shows the picked file.
     */
    class SendImgCallback implements HttpResult.OnSerializeItemListener<JsonItem> {
        final String mImagePath;

        public SendImgCallback(String imageUrl) {
            mImagePath = imageUrl;
        }

        @Override
        public void onResult(int errCode, JsonItem jsonItem) {
            // The dialog closes first on both outcomes. Polling is started afterwards whether or
            // not the send succeeded.
            closeLoadingDlg();

            if (NetUtil.IsSuccess(errCode) && jsonItem != null) {
                // On success, the image row is counted into the paging offset, and the poll cursor
                // moves to its id.
                refreshBegin++;
                MessageBean messageBean = MessageBean.createFromItem(com.cydedex.data.base.JsonItem.createFromJson(jsonItem.toJsonObj()), mImagePath);
                mMsgId = messageBean.id;
                mAdapter.add(messageBean);
                mAdapter.notifyDataSetChanged();
                mListView.setSelection(mListView.getCount() - 1);
            } else {
                UIHelper.showToast(mContext, R.string.errcode_100100107);
            }
            startMessageGetService();
        }
    }
}
