/*
 * Supplies the scene-mode buttons for a RecyclerView, using the caller's list or, when none is
 * given, a JSON array saved in user preferences with away and home defaults. Each bound item is
 * sized to a fifth of the screen width and shows a name cut to a display width of eight. Its icon
 * is picked by mode type and by the date read at construction. While the public enabled flag is
 * true, a click either opens the scene-mode screen or reports the chosen mode and marks it as the
 * only selected entry in the shared list.
 */
package app.home;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import account.LoginManager;

import androidx.recyclerview.widget.RecyclerView;

import app.prefs.UserPrefs;
import app.scenemode.SceneModeFragment;
import app.util2.DisplayUtil;

import com.cydedex.AppResources;
import com.cydedex.data.ModeInfo;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.activity.StandardActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SceneModeAdapter extends RecyclerView.Adapter {

    /**
     * Holds ModeInfo entries; when the caller passes a list, this is that list itself, so setModes
     * and click handling change it in place.
     */
    private List modes;
    private Context context;
    /**
     * Zero-based Calendar month, so December is 11; every date check adds one before comparing.
     */
    private int month;
    private int day;
    /**
     * When false, item clicks are ignored entirely, including the one that opens the settings
     * screen.
     */
    public boolean enabled = true;

    public SceneModeAdapter(Context context, List data) {
        this.modes = data;
        this.context = context;

        // Only a null list triggers loading from preferences; an empty list passed in stays empty.
        if (this.modes == null) {
            this.modes = new ArrayList();

            loadModes();
        }

        // The date is read once here, so icon choice follows the day the adapter was built, not
        // the day an item is bound.
        Calendar cal = Calendar.getInstance();
        month = cal.get(Calendar.MONTH);
        day = cal.get(Calendar.DATE);
        Logger.logDebugMessage("month:" + month + "   day:" + day);
    }

    private void setModeIcon(ImageView mIv_icon, ModeInfo modeInfo) {

        // Types 0 and 1 are the two defaults that loadModes adds; any other type, including -1,
        // gets the custom icon. The alternate icons apply from 22 December through 15 January.
        switch (modeInfo.mode_type) {
            case 0:
                if (month + 1 == 12 && day >= 22 || month + 1 == 1 && day <= 15) {
                    mIv_icon.setImageResource(AppResources.drawable.icon_home_scene_mode_away_chrismes);
                } else {
                    mIv_icon.setImageResource(AppResources.drawable.icon_home_scene_mode_away);
                }

                break;
            case 1:
                if (month + 1 == 12 && day >= 22 || month + 1 == 1 && day <= 15) {
                    mIv_icon.setImageResource(AppResources.drawable.icon_home_scene_mode_home_chrismes);
                } else {
                    mIv_icon.setImageResource(AppResources.drawable.icon_home_scene_mode_home);
                }
                break;
            default:
                mIv_icon.setImageResource(AppResources.drawable.icon_home_scene_mode_custom);
        }
    }

    private boolean isAscii(char c) {
        // char is unsigned, so integer division by 128 is zero only for code units 0 to 127.
        return c / 128 == 0;
    }

    private void loadModes() {
        String jsonStr = UserPrefs.getUserString("key_scene_mode_list", null);
        Logger.logDebugTagged("damm", "---jsonStr:" + jsonStr);
        // With nothing saved, the list gets two defaults, type 0 away and type 1 home, with
        // localized names.
        if (TextUtils.isEmpty(jsonStr)) {
            modes.add(new ModeInfo(0, context.getResources().getString(AppResources.string.scene_mode_away)));
            modes.add(new ModeInfo(1, context.getResources().getString(AppResources.string.scene_mode_home)));
        } else {
            try {
                JSONArray jsonArray = new JSONArray(jsonStr);
                for (int i = 0; i < jsonArray.length(); i++) {
                    ModeInfo modeInfo = new ModeInfo();
                    modeInfo.fromJsonObj(jsonArray.getJSONObject(i));
                    modes.add(modeInfo);
                }
            } catch (JSONException e) {
                // Entries parsed before a malformed element stay in the list; the rest are
                // dropped.
                e.printStackTrace();
            }
        }
    }

    // non-ASCII characters count as two; the name is cut once the count exceeds 8
    private String truncateName(String title) {
        // For example, in "abcdefghi" the count reaches 9 at index 8 and "abcdefgh" is returned,
        // while four non-ASCII characters fill the limit exactly and a fifth cuts the name back to
        // four.
        char[] nameChar;

        nameChar = title.toCharArray();
        int length = 0;
        for (int j = 0; j < nameChar.length; j++) {
            if (!isAscii(nameChar[j])) {
                length += 2;
            } else {
                length++;
            }
            if (length > 8) {
                return title.substring(0, j);
            }
        }
        return title;
    }

    public void setModes(List modes) {
        // A null list leaves the current entries untouched.
        if (modes == null) {
            return;
        }
        this.modes.clear();
        this.modes.addAll(modes);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null or empty list reports no items.
        if (modes == null || modes.size() <= 0) {
            return 0;
        }
        return modes.size();
    }


    public void bindItem(SceneModeViewHolder holder, int position) {
        ViewGroup.LayoutParams layoutParams = holder.container.getLayoutParams();
        // Each item is a fifth of the screen width, so five fit across.
        layoutParams.width = DisplayUtil.getScreenWidth(context) / 5;
        holder.container.setLayoutParams(layoutParams);

        // Reads by the holder's current adapter position rather than the position argument.
        final ModeInfo mode = (ModeInfo) modes.get(holder.getAdapterPosition());
        holder.name.setText(truncateName(mode.mode_name));
        setModeIcon(holder.icon, mode);

        // Inside the same date window the icon set by setModeIcon is replaced, custom types get
        // their own alternate icon, and the icon frame gets an alternate background.
        if (month + 1 == 12 && day >= 22 || month + 1 == 1 && day <= 15) {

            if (mode.mode_type == 0) {
                holder.icon.setImageResource(AppResources.drawable.icon_home_scene_mode_away_chrismes);
            } else if (mode.mode_type == 1) {
                holder.icon.setImageResource(AppResources.drawable.icon_home_scene_mode_home_chrismes);
            } else {
                holder.icon.setImageResource(AppResources.drawable.icon_home_scene_mode_custom_chrismes);
            }

            holder.iconLayout.setBackgroundResource(AppResources.drawable.bg_selector_mode_chirismes);
        }

        // Both the icon and its frame take the selected state so their drawables can reflect it.
        if (mode.isSelect) {
            holder.icon.setSelected(true);
            holder.iconLayout.setSelected(true);
        } else {
            holder.icon.setSelected(false);
            holder.iconLayout.setSelected(false);
        }

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!enabled) {
                    return;
                }

                // Type -1 marks the entry that opens the scene-mode settings screen instead of
                // switching mode.
                if (mode.mode_type == -1) {
                    Intent intent = new Intent(context, StandardActivity.class);
                    intent.putExtra("extra_fragment", SceneModeFragment.class);
                    context.startActivity(intent);
                } else if (!mode.isSelect) { //选择的模式已经选中了就不需要重新点击
                    // Reports the chosen mode type, with -1 and null as the remaining arguments.
                    LoginManager.updateModeSchedule(mode.mode_type, -1, null);

                    //先更新当前界面的状态
                    for (int i = 0; i < modes.size(); i++) {
                        ModeInfo info = (ModeInfo) modes.get(i);
                        // Exactly one entry, the clicked one, ends up selected;
                        // notifyDataSetChanged then rebinds every row so the old selection is
                        // cleared on screen.
                        info.isSelect = i == holder.getAdapterPosition();
                        modes.set(i, info);
                    }
                    notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((SceneModeViewHolder) holder, position);
    }

    @Override
    public SceneModeViewHolder onCreateViewHolder(ViewGroup parent, int i) {

        View v = View.inflate(context, AppResources.layout.item_home_scene_mode2, null);

        return new SceneModeViewHolder(v);
    }

    /**
     * Caches the four views bindItem touches, looked up once per inflated item.
     */
    class SceneModeViewHolder extends RecyclerView.ViewHolder {

        TextView name;
        ImageView icon;
        View container;
        LinearLayout iconLayout;

        public SceneModeViewHolder(View v) {
            super(v);

            name = v.findViewById(AppResources.id.tv_mode_name);
            icon = v.findViewById(AppResources.id.iv_mode_icon);
            container = v.findViewById(AppResources.id.ll_mode);
            iconLayout = v.findViewById(AppResources.id.ll_iv_mode);
        }
    }
}
