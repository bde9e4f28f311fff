/*
 * Lets the user pick which permissions each shared device grants and submits the share, either to
 * a typed e-mail or phone value or to a list of chosen contacts. The constructor fixes the mode
 * and the device list. initViews then shows the union of switch rows that the devices' types
 * allow, and loadShareInfo fills the recipient field for the mode. On submit, buildShareJson calls
 * buildPermissionJson once per device, which reads those same switch rows back into a JSON string.
 * A successful server result opens a one-button dialog that closes the activity.
 */
package app.devset;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.common.MaxLengthInputFilter;
import com.cydedex.data.ContactInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import app.http.ErrorCodes;

import app.api.DeviceApi;
import app.api.MomentCallbacks;

import app.util2.CommonUtils;
import app.util2.AppUtils;

/**
 * ShareOption Fragment: Contains user-share privilege option page.
 */
public class ShareOptionFragment extends BaseFragment {

    /**
     * Set only by the constructors and never changed, so each instance stays in one mode; the
     * value is also sent as the "type" of every contact entry.
     */
    private final int shareType; //0: e-mail, 1: contacts
    private EditText shareToInput;
    private EditText contentInput;
    /**
     * DeviceItem objects to share; buildShareJson makes at least one entry per device.
     */
    private List devices;
    /**
     * ContactInfo recipients, set only in contact mode (shareType 1) and null in e-mail mode.
     */
    private List contacts;
    private LoadingBtn submitButton;
    /**
     * Left, top, right and bottom drawables of the content box, saved in initViews so the focus
     * listener can put them back after clearing them.
     */
    private Drawable[] compoundDrawables;
    private TextView titleView;
    private TextView footerView;
    private TextView tipView;

    /**
     * Each array lists the switch rows one device type may show and report; its order is the order
     * in which buildPermissionJson writes the tags.
     */
    static final int[] type3Options = new int[]{
            R.id.item_livevideo,//rb
            R.id.item_playback,//pb
            R.id.item_notification,//al
            R.id.item_answering, //answering
            R.id.item_video_download //vdownload
    };

    static final int[] type8Options = new int[]{
            R.id.item_livevideo,//rb
            R.id.item_playback,//pb
            R.id.item_notification,//al
            R.id.item_answering,
            R.id.item_lighting, //lighting
            R.id.item_video_download //vdownload
    };

    static final int[] type6Options = new int[]{
            R.id.item_livevideo,//rb
            R.id.item_playback,//pb
            R.id.item_notification,//al
            R.id.item_lighting, //lighting
            R.id.item_video_download //vdownload
    };

    static final int[] type7Options = new int[]{
            R.id.item_livevideo,//rb
            R.id.item_playback,//pb
            R.id.item_notification, //al
            R.id.item_rotation, //rotation
            R.id.item_video_download //vdownload
    };

    static final int[] type14Options = new int[]{
            R.id.item_livevideo,//rb
            R.id.item_playback,//pb
            R.id.item_notification,//al
            R.id.item_lighting, //lighting
            R.id.item_rotation,  //rotation
            R.id.item_video_download //vdownload
    };

    /**
     * Used for default-case devices whose isExtendValid(9, false) is true, both when rows are
     * shown and when the JSON is built.
     */
    static final int[] extendOptions = new int[]{
            R.id.item_livevideo,//rb
            R.id.item_playback,//pb
            R.id.item_notification,//al
            R.id.item_rotation, //rotation
            R.id.item_video_download //vdownload
    };

    static final int[] type15Options = new int[]{
            R.id.item_notification,//al
    };

    static final int[] type19Options = new int[]{
            R.id.item_livevideo,//rb
            R.id.item_notification,//al
            R.id.item_playback,//pb
            R.id.item_answering, //answering
            R.id.item_rotation, //rotation
            R.id.item_lighting, //lighting
            R.id.item_video_download //vdownload
    };

    static final int[] type30Options = new int[]{
            R.id.item_livevideo,//rb
            R.id.item_notification,//al
            R.id.item_video_download //vdownload
    };

    static final int[] defaultOptions = new int[]{
            R.id.item_livevideo,//rb
            R.id.item_playback,//pb
            R.id.item_notification,//al
            R.id.item_video_download //vdownload
    };

    /**
     * One ShareOption per switch row, tying the row's view id to its label, its JSON tag and its
     * starting state; buildPermissionJson matches view ids against this list to find the tag.
     */
    static final ArrayList shareOptions = new ArrayList();

    static {
        // Live video is the only option that starts switched on.
        shareOptions.add(new ShareOption(R.id.item_livevideo, R.string.txt_share_share_option_live, "rb", true));
        shareOptions.add(new ShareOption(R.id.item_notification, R.string.txt_share_share_option_alert, "al", false));
        shareOptions.add(new ShareOption(R.id.item_playback, R.string.txt_share_share_option_play, "pb", false));
        shareOptions.add(new ShareOption(R.id.item_answering, R.string.txt_share_share_option_answer, "answering", false));
        shareOptions.add(new ShareOption(R.id.item_rotation, R.string.txt_share_share_option_rotation, "rotation", false));
        shareOptions.add(new ShareOption(R.id.item_lighting, R.string.txt_share_share_option_lighting, "lighting", false));
        shareOptions.add(new ShareOption(R.id.item_video_download, R.string.txt_share_share_option_video_download, "vdownload", false));
    }

    final View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int vid = v.getId();
            if (vid == R.id.btn_submit) {
                // The button stays in its loading state until the callback below stops it.
                submitButton.startLoading();
                String json = buildShareJson();
                DeviceApi.shareDevices(json, new MomentCallbacks.ResultListener() {
                    @Override
                    public void onResult(int result) {
                        // The result can arrive after the fragment has left its host, so nothing
                        // touches views or shows a dialog unless it is still attached.
                        if (!isAttached()) return;
                        submitButton.stopLoading();
                        if (ErrorCodes.isSuccess(result)) {
                            // Success opens the confirmation dialog; any other code shows its
                            // error message as a toast and leaves the page open so the user can
                            // retry.
                            showOptionDialog();
                        } else {
                            AppUtils.showShortToast(ErrorCodes.getErrorMessage(result));
                        }
                    }
                });
            } else if (vid == R.id.item_iv_switch) {
                // Clicks on a switch view flip its state; buildPermissionJson later reads that
                // state through getState.
                LoadingSwitch switchBtn = (LoadingSwitch) v;
                switchBtn.switchState();
            }
        }
    };

    /**
     * Built on the first successful submit and reused on later ones.
     */
    private AlertDialog optionDialog = null;

    /**
     * <p>show Option Dialog</p>
     */
    private void showOptionDialog() {
        getLayoutInflater();
        View root = LayoutInflater.from(getContext()).inflate(R.layout.layout_dialog_share_option, null);

        // The first call creates, shows and styles the dialog. The window is configured only after
        // show() because an AlertDialog sets up its own content when first shown and would replace
        // a content view set earlier. Later calls only show the existing dialog again.
        if (optionDialog == null) {
            optionDialog = new AlertDialog.Builder(getContext()).create();
            optionDialog.show();
            optionDialog.setCancelable(true);
            Window window = optionDialog.getWindow();
            // An empty BitmapDrawable replaces the default dialog background, so only the inflated
            // layout is drawn.
            window.setBackgroundDrawable(new BitmapDrawable());
            WindowManager.LayoutParams params = optionDialog.getWindow().getAttributes();

            // Both sides wrap the content, so the dialog is sized by the inflated layout and not
            // by the platform's default dialog width.
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);

            window.setContentView(root);
        } else {
            optionDialog.show();
        }

        TextView ok = root.findViewById(R.id.tv_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming closes the dialog and finishes the hosting activity, ending the share
                // flow.
                optionDialog.dismiss();
                getActivity().finish();
            }
        });
    }

    /**
     * <p>store which permissions user had chosen</p>
     *
     * @param item device
     */
    private String buildPermissionJson(DeviceItem item) {
        // A failure while building is caught below, and whatever keys were already put are still
        // returned.
        JSONObject ret = new JSONObject();
        try {
            int[] options = null;
            // The device type picks the same option array that collectVisibleOptionIds uses,
            // except that type 19 gets its own array here but no visible rows there. For example,
            // a type-30 device yields keys rb, al and vdownload.
            switch (item.type()) {
                case 3:
                    options = type3Options;
                    break;
                case 19:
                    options = type19Options;
                    break;
                case 30:
                    options = type30Options;
                    break;
                case 6:
                    options = type6Options;
                    break;
                case 7:
                    options = type7Options;
                    break;
                case 8:
                    options = type8Options;
                    break;
                case 14:
                    options = type14Options;
                    break;
                case 15:
                case 16:
                    options = type15Options;
                    break;
                default:
                    // Any type without its own case, including 23, falls back to extendOptions or
                    // defaultOptions depending on isExtendValid(9, false).
                    if (item.isExtendValid(9, false)) {
                        options = extendOptions;
                    } else {
                        options = defaultOptions;
                    }
                    break;
            }

            for (int viewId : options) {
                for (Object obj : shareOptions) {
                    ShareOption option = (ShareOption) obj;
                    if (viewId == 0) {
                        ret.put(option.tag, 0);
                    }
                    if (option.optionId == viewId) {
                        // The switch is read from the row's shared view even when that row is
                        // hidden, so a hidden row reports the state initViews gave it. For
                        // example, the lighting row of a type-8 device without a bound lamp starts
                        // at 0 and is sent as "lighting":0.
                        LoadingSwitch switchBtn = findViewById(viewId).findViewById(R.id.item_iv_switch);

                        //Type 19 always grants every option
                        if (item.type() == 19) {
                            //1: On, 0: Off
                            ret.put(option.tag, 1);
                        } else {
                            if (switchBtn.getState() == 1) {
                                ret.put(option.tag, 1);
                            } else {
                                ret.put(option.tag, 0);
                            }
                        }
                        // Each view id matches at most one ShareOption, so the inner search stops
                        // at the first match.
                        break;
                    }
                }
            }

            // These keys have no switch and are always granted: temperature, humidity and
            // bluetooth for type 7, and bluetooth alone for type 23.
            if (item.type() == 7) {
                ret.put("temperature", 1);
                ret.put("humidity", 1);
                ret.put("bluetooth", 1);
            } else if (item.type() == 23) {
                ret.put("bluetooth", 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returned as a string; buildShareJson embeds it as a string value, not as a nested
        // object.
        return ret.toString();
    }

    /**
     * Builds the union of row ids over all devices, so a row is visible if any selected device's
     * type offers it. For example, a type-15 device plus a type-30 device shows rb, al and
     * vdownload, with al counted once.
     */
    private Set collectVisibleOptionIds() {
        Set ids = new HashSet();
        for (Object deviceObj : devices) {
            DeviceItem item = (DeviceItem) deviceObj;

            switch (item.type()) {
                case 3:
                    for (int id : type3Options) {
                        ids.add(id);
                    }
                    break;
                case 19:
                    //no switches for type 19, buildPermissionJson grants every option
                    break;
                case 30:
                    for (int id : type30Options) {
                        ids.add(id);
                    }
                    break;
                case 6:
                    for (int id : type6Options) {
                        ids.add(id);
                    }
                    break;
                case 7:
                    for (int id : type7Options) {
                        ids.add(id);
                    }
                    break;
                case 8:
                    for (int id : type8Options) {
                        // Type 8 offers the lighting row only when hasBindDLampDevice() is true;
                        // every other type-8 option is always added.
                        if (id != R.id.item_lighting || item.hasBindDLampDevice()) {
                            ids.add(id);
                        }
                    }
                    break;
                case 14:
                    for (int id : type14Options) {
                        ids.add(id);
                    }
                    break;
                case 15:
                case 16:
                    for (int id : type15Options) {
                        ids.add(id);
                    }
                    break;
                default:
                    if (item.isExtendValid(9, false)) {
                        for (int id : extendOptions) {
                            ids.add(id);
                        }
                    } else {
                        for (int id : defaultOptions) {
                            ids.add(id);
                        }
                    }
                    break;
            }
        }
        return ids;
    }

    /**
     * E-mail mode: the recipient is typed by the user and read from shareToInput at submit time.
     */
    public ShareOptionFragment(List devices) {
        shareType = 0;
        this.devices = devices;
    }

    /**
     * Contact mode: one share entry is made per device and per contact, and the recipients are
     * fixed by the caller.
     */
    public ShareOptionFragment(List defItems, List contacts) {
        shareType = 1;
        this.devices = defItems;
        this.contacts = contacts;
    }

    /**
     * <p>Build share json content</p>
     */
    protected String buildShareJson() {
        // Builds a JSON array of share entries. In contact mode, 2 devices and 3 contacts give 6
        // entries that all carry the same permission string per device. In e-mail mode each device
        // gives one entry.
        JSONArray ret = new JSONArray();
        String content = contentInput.getText().toString();
        // A failure on one device is caught inside the loop, so the other devices are still added.
        for (DeviceItem item : (List<DeviceItem>) devices) {
            try {
                // Permissions are computed once per device, before the contact loop, so every
                // contact receives the same switch choices.
                String permission = buildPermissionJson(item); //设置权限
                if (shareType == 1) {
                    for (ContactInfo share : (List<ContactInfo>) contacts) {
                        JSONObject info = new JSONObject();
                        info.put("physical_id", item.physical_id);
                        info.put("type", shareType);
                        info.put("share_to", share.id);
                        info.put("permission", permission);
                        info.put("share_desc", content);

                        ret.put(info);
                    }
                } else if (shareType == 0) {
                    JSONObject info = new JSONObject();
                    info.put("physical_id", item.physical_id);
                    // Trimmed input that passes isValidEmail is sent as type 0 and anything else
                    // as type 2, while share_to always carries the same trimmed text.
                    if (CommonUtils.isValidEmail(shareToInput.getText().toString().trim())) {
                        info.put("type", 0);
                    } else {
                        info.put("type", 2);
                    }
                    info.put("share_to", shareToInput.getText().toString().trim());
                    info.put("permission", permission);
                    info.put("share_desc", content);

                    ret.put(info);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret.toString();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_share_option, null);
    }

    @Override
    protected void loadShareInfo(Bundle savedInstanceState) {
        setTitle(R.string.title_adddev_share_option);

        // Contact mode expects at least one contact, because the first name is read with get(0)
        // before the loop.
        if (shareType == 1) {
            //fill contact list
            String tip = getString(R.string.txt_share_share_friend_tip, contacts.size());
            // The count goes into the tip string. For one contact the plural " friends:" text is
            // replaced with " friend:", which only takes effect where the resolved string contains
            // that exact text.
            if (contacts.size() <= 1) {
                tip = tip.replace(" friends:", " friend:");
            }
            String to = ((ContactInfo) contacts.get(0)).showName();
            // Names are joined in list order with ", ", e.g. "Ann, Bo, Cy".
            for (int i = 1; i < contacts.size(); ++i) {
                to = to + ", " + ((ContactInfo) contacts.get(i)).showName();
            }
            tipView.setText(tip);
            shareToInput.setText(to);
            AppUtils.setEditTextEditable(shareToInput, true);
            // Recipients are already chosen in this mode, so submit starts enabled; e-mail mode
            // starts disabled until emailWatcher sees non-blank text.
            submitButton.setEnabled(true);
        } else if (shareType == 0) {
            tipView.setText(R.string.txt_share_share_email_tip);
            shareToInput.setHint(R.string.txt_edit_hint_email_option);
            shareToInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            shareToInput.addTextChangedListener(emailWatcher);
            submitButton.setEnabled(false);
        }
    }

    final TextWatcher emailWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            s.toString();
            // Any non-blank text enables submit. The address is not checked here; buildShareJson decides
            // between type 0 and type 2.
            submitButton.setEnabled(s.toString().trim().length() > 0);
        }
    };

    @Override
    protected void initViews() {
        titleView = findViewById(R.id.share_option_select_title);
        footerView = findViewById(R.id.share_option_select_footer);
        tipView = findViewById(R.id.tv_share_tip);
        shareToInput = findViewById(R.id.tv_share_to);
        contentInput = findViewById(R.id.edit_content);
        submitButton = findViewById(R.id.btn_submit);

        // The ids must be known before the loop below so each row can be shown or hidden as it is
        // set up.
        Set ids = collectVisibleOptionIds();

        for (Object obj : shareOptions) {
            ShareOption option = (ShareOption) obj;
            TextTextItemView itemView = findViewById(option.optionId);
            // Every row in shareOptions gets its label and starting switch state, whether it is
            // shown or hidden, so hidden rows still hold a known state when buildPermissionJson
            // reads them.
            itemView.getKeyView().setText(option.labelRes);
            itemView.setSwitchState(option.defaultOn ? 1 : 0);
            itemView.setVisibility(ids.contains(option.optionId) ? View.VISIBLE : View.GONE);

            if (ids.contains(0)) {
                titleView.setVisibility(View.GONE);
                footerView.setVisibility(View.GONE);
            }
        }

        submitButton.setOnClickListener(submitClickListener);
        compoundDrawables = contentInput.getCompoundDrawables();

        // The content box's drawables are cleared while it has focus and restored from the saved
        // array when focus leaves.
        contentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    contentInput.setCompoundDrawables(null, null, null, null);
                } else {
                    contentInput.setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], compoundDrawables[2], compoundDrawables[3]);
                }
            }
        });

        //edit text limit
        int limitedLen = 100;
        InputFilter[] filters = new InputFilter[1];
        // The description is limited through MaxLengthInputFilter with a limit of 100, and
        // replaces any filters already on the field.
        filters[0] = new MaxLengthInputFilter(limitedLen);
        contentInput.setFilters(filters);
    }

    /**
     * Describes one switch row: optionId is the row's view id, labelRes its label text, tag the
     * JSON key written for it, and defaultOn whether it starts switched on.
     */
    static class ShareOption {
        public final int optionId;
        public final int labelRes;
        public String tag;
        public boolean defaultOn;

        public ShareOption(final int optionId, final int labelRes, final String tag, boolean defaultOn) {
            this.optionId = optionId;
            this.labelRes = labelRes;
            this.tag = tag;
            this.defaultOn = defaultOn;
        }
    }
}
