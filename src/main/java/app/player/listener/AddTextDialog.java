/*
 * Builds a full-height bottom-sheet text editor: text typed into the input is mirrored live into a
 * text view inside the drag view, and the font, color and alpha pickers restyle that same view.
 * The four radio tabs each show one panel and either toggle or hide the keyboard. On done, the
 * trimmed text is drawn into a padded PNG in the cache directory, using the chosen color and font
 * and the on-screen text size enlarged by 1.5. The file path and the center of the first move
 * layout are then passed to the registered TextSaveListener, if any, before the dialog closes.
 */
package app.player.listener;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.cydedex.AppResources;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.SeekBarView;
import com.cydedex.ui.media.view.DragView;
import com.cydedex.ui.media.view.MoveLayout;
import com.cydedex.ui.media.view.TextMoveScaleRotateLayout;

import app.ui.SheetDialogFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import app.util2.DisplayUtil;
import app.util2.ToastUtils;

public class AddTextDialog extends SheetDialogFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private static String videoPath;
    private LinearLayout colorPanel;
    private GridView colorGrid;
    private EditText textInput;
    private DragView dragView;
    private InputMethodManager inputMethodManager;
    private RadioGroup titleGroup;
    private SeekBarView colorSeekBar;
    private SeekBarView strokeSeekBar;
    private LinearLayout editPanel;
    private LinearLayout fontPanel;
    private GridView fontGrid;
    private GridView strokeGrid;
    private LinearLayout strokePanel;
    private ImageView doneButton;
    private ImageView closeButton;
    private TextMoveScaleRotateLayout moveScaleLayout;
    private BottomSheetBehavior behavior;
    private int selectedColorIndex = -1;
    private int textColor = -1;
    /**
     * Nine packed ARGB ints. Their order must match the nine swatch backgrounds in
     * applyColorBackground, and the alpha seek bar replaces only their top byte.
     */
    private int[] colors = {-95691, -3281, -16732131, -16663309, -10202971, -64652, -39567, -14342875, -6579301};
    /**
     * Only afterTextChanged does work; the other two callbacks are required by the interface and
     * left empty.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override // android.text.TextWatcher
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override // android.text.TextWatcher
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override // android.text.TextWatcher
        public void afterTextChanged(Editable editable) {
            // Trimming means leading and trailing spaces never reach the preview. The null check
            // covers a drag view that holds no text view yet.
            String trim = AddTextDialog.this.textInput.getText().toString().trim();
            TextView textView = AddTextDialog.this.dragView.getmTextView();
            if (textView != null) {
                textView.setText(trim);
            }
        }
    };
    /**
     * -1 means no font picked; createTypeface then returns null and the saved text uses the
     * paint's default typeface.
     */
    private int selectedFontIndex = -1;
    /**
     * Six labels for indices 0 to 5. Both createTypeface and FontAdapter.applyFontTypeface switch
     * on the same indices, so reordering this array changes which asset each label loads.
     */
    private String[] fontNames = {"original", "BlackoakSth", "ComicSansMS", "FjallaOne", "BrushScriptStd", "Didot"};
    private TextSaveListener listener;

    /**
     * Maps a font index to a typeface, loading the asset again on every call. Index 0 gives
     * Typeface.DEFAULT; -1 or any index outside 0 to 5 gives null. This must stay in step with
     * FontAdapter.applyFontTypeface, or the saved PNG will not match the preview.
     */
    private Typeface createTypeface(int fontIndex) {
        if (fontIndex != 0) {
            if (fontIndex != 1) {
                if (fontIndex != 2) {
                    if (fontIndex != 3) {
                        if (fontIndex != 4) {
                            if (fontIndex != 5) {
                                return null;
                            }
                            return Typeface.createFromAsset(getContext().getAssets(), "fonts/Didot.ttc");
                        }
                        return Typeface.createFromAsset(getContext().getAssets(), "fonts/BrushScriptStd.otf");
                    }
                    return Typeface.createFromAsset(getContext().getAssets(), "fonts/Futura.ttc");
                }
                return Typeface.createFromAsset(getContext().getAssets(), "fonts/ComicSansMS.ttf");
            }
            return Typeface.createFromAsset(getContext().getAssets(), "fonts/BlackoakStd.otf");
        }
        return Typeface.DEFAULT;
    }

    /**
     * videoPath is static, so every instance shares the value from the most recent call.
     */
    public static AddTextDialog newInstance(String path) {
        AddTextDialog addTextDialog = new AddTextDialog();
        videoPath = path;
        return addTextDialog;
    }

    /**
     * Produces 14 timestamp digits followed by the epoch milliseconds. Two calls in the same
     * millisecond would yield the same name and overwrite the earlier file.
     */
    private String generateFileName() {
        Calendar calendar = new GregorianCalendar();
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(calendar.getTime()) + System.currentTimeMillis();
    }

    /**
     * Any exception is only printed and nothing is thrown; the partly written file is deleted, so
     * the caller checks whether the file exists. PNG is lossless, so the quality value 100 has no effect.
     */
    private void saveBitmap(Bitmap bitmap, String path) {
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(new File(path));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            new File(path).delete();
        }
    }

    /**
     * Lays the text out with a StaticLayout and returns a bitmap of the layout size plus a 10 px
     * margin on every side.
     */
    private Bitmap renderTextBitmap(String text, float textSize, int color, Typeface typeface) {
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(color);
        textPaint.setAntiAlias(true);
        float scaledDensity = ToastUtils.getResources().getDisplayMetrics().scaledDensity;
        // The size comes from TextView.getTextSize, which is in pixels, so a 40 px preview becomes
        // 60 px in the PNG.
        textPaint.setTextSize(textSize * 1.5f);
        textPaint.setTypeface(typeface);
        // The layout width is the single-line measured width of the text, so it does not wrap at a
        // narrower width. Line spacing is multiplied by 1.3 with no extra added.
        StaticLayout staticLayout = new StaticLayout(text, textPaint, (int) textPaint.measureText(text), Layout.Alignment.ALIGN_NORMAL, 1.3f, 0.0f, true);
        // Example: a 200x50 layout gives a 220x70 bitmap. The translate below shifts drawing by 10
        // px, which centers the text within that padding.
        Bitmap createBitmap = Bitmap.createBitmap(staticLayout.getWidth() + 20, staticLayout.getHeight() + 20, Bitmap.Config.ARGB_8888);
        Logger.logDebugTagged("VideoEditActivity", "bp:w=" + createBitmap.getWidth() + "  h=" + createBitmap.getHeight());
        Canvas canvas = new Canvas(createBitmap);
        canvas.translate(10.0f, 10.0f);
        // Clears every pixel so only the glyphs are opaque in the saved PNG.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        staticLayout.draw(canvas);
        Logger.logDebugTagged("textAsBitmap", String.format("1:%d %d", staticLayout.getWidth(), staticLayout.getHeight()));
        return createBitmap;
    }

    /**
     * Hides the keyboard before closing. inputMethodManager is set only in onCreateView, so a
     * dialog whose view was never created skips the hide.
     */
    @Override
    public void dismiss() {
        Logger.logDebug();
        InputMethodManager inputMethodManager = this.inputMethodManager;
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(this.textInput.getWindowToken(), 0);
        }
        super.dismiss();
    }

    /**
     * Holds a single listener; a later call replaces it, and null turns the done callback off.
     */
    public void setListener(TextSaveListener textSaveListener) {
        this.listener = textSaveListener;
    }

    /**
     * Grid adapter for the font labels. Each label is drawn in its own typeface, and a tap applies
     * that typeface to the preview text.
     */
    private class FontAdapter extends BaseAdapter {
        private Context context;

        public FontAdapter(Context context) {
            this.context = context;
        }

        @Override // android.widget.Adapter
        public int getCount() {
            return AddTextDialog.this.fontNames.length;
        }

        @Override // android.widget.Adapter
        public Object getItem(int i) {
            return AddTextDialog.this.fontNames[i];
        }

        @Override // android.widget.Adapter
        public long getItemId(int i) {
            return i;
        }

        @Override // android.widget.Adapter
        public View getView(final int i, View view, ViewGroup viewGroup) {
            FontHolder fontHolder;
            if (view == null) {
                view = LayoutInflater.from(this.context).inflate(AppResources.layout.item_edit_font, viewGroup, false);
                fontHolder = new FontHolder();
                fontHolder.label = view.findViewById(AppResources.id.tv_item_font);
                view.setTag(fontHolder);
            } else {
                fontHolder = (FontHolder) view.getTag();
            }
            fontHolder.label.setText(AddTextDialog.this.fontNames[i]);
            applyFontTypeface(fontHolder.label, i);
            fontHolder.label.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View v) {
                    AddTextDialog.this.selectedFontIndex = i;
                    // Rebinds every row so the selected state moves to the tapped label and leaves
                    // the previous one.
                    FontAdapter.this.notifyDataSetChanged();
                    TextView textView = AddTextDialog.this.dragView.getmTextView();
                    if (textView != null) {
                        FontAdapter.this.applyFontTypeface(textView, i);
                    }
                }
            });
            if (AddTextDialog.this.selectedFontIndex == i) {
                fontHolder.label.setSelected(true);
            } else {
                fontHolder.label.setSelected(false);
            }
            return view;
        }

        /**
         * Indices 0 to 5 set a typeface; any other index leaves the view's typeface unchanged.
         */
        private void applyFontTypeface(TextView textView, int fontIndex) {
            if (fontIndex == 0) {
                textView.setTypeface(Typeface.DEFAULT);
                return;
            }
            if (fontIndex == 1) {
                textView.setTypeface(Typeface.createFromAsset(this.context.getAssets(), "fonts/BlackoakStd.otf"));
                return;
            }
            if (fontIndex == 2) {
                textView.setTypeface(Typeface.createFromAsset(this.context.getAssets(), "fonts/ComicSansMS.ttf"));
                return;
            }
            if (fontIndex == 3) {
                textView.setTypeface(Typeface.createFromAsset(this.context.getAssets(), "fonts/Futura.ttc"));
            } else if (fontIndex == 4) {
                textView.setTypeface(Typeface.createFromAsset(this.context.getAssets(), "fonts/BrushScriptStd.otf"));
            } else {
                if (fontIndex != 5) {
                    return;
                }
                textView.setTypeface(Typeface.createFromAsset(this.context.getAssets(), "fonts/Didot.ttc"));
            }
        }

        class FontHolder {
            TextView label;

            FontHolder() {
            }
        }
    }

    /**
     * Adapter for the color swatch grids. Both grids built in onCreateView use it and share
     * selectedColorIndex and textColor.
     */
    private class ColorAdapter extends BaseAdapter {
        private Context context;
        private int gridType;

        public ColorAdapter(Context context,int gridType) {
            this.context = context;
            this.gridType = gridType;
        }

        @Override // android.widget.Adapter
        public int getCount() {
            return AddTextDialog.this.colors.length;
        }

        /**
         * Callers read colors directly from the colors array by position, so no item object is
         * returned.
         */
        @Override // android.widget.Adapter
        public Object getItem(int i) {
            return null;
        }

        @Override // android.widget.Adapter
        public long getItemId(int i) {
            return i;
        }

        @Override // android.widget.Adapter
        public View getView(final int i, View view, ViewGroup viewGroup) {
            ColorHolder colorHolder;
            if (view == null) {
                view = LayoutInflater.from(this.context).inflate(AppResources.layout.item_edit_color, viewGroup, false);
                colorHolder = new ColorHolder();
                colorHolder.swatch = view.findViewById(AppResources.id.iv_item_stickers);
                view.setTag(colorHolder);
            } else {
                colorHolder = (ColorHolder) view.getTag();
            }
            applyColorBackground(colorHolder.swatch, i);
            // Attached again on every bind, so the captured position matches the row being shown.
            colorHolder.swatch.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View v) {
                    AddTextDialog.this.selectedColorIndex = i;
                    ColorAdapter.this.notifyDataSetChanged();
                    TextView textView = AddTextDialog.this.dragView.getmTextView();
                    if (textView != null) {
                        textView.setTextColor(AddTextDialog.this.colors[i]);
                    }
                    // Stores the full palette value, which drops any alpha set earlier by the seek
                    // bar until that bar moves again.
                    AddTextDialog.this.textColor = AddTextDialog.this.colors[i];
                }
            });
            if (AddTextDialog.this.selectedColorIndex == i) {
                colorHolder.swatch.setSelected(true);
            } else {
                colorHolder.swatch.setSelected(false);
            }
            return view;
        }

        /**
         * Sets one selector drawable per palette position 0 to 8; any other position gets no
         * background.
         */
        private void applyColorBackground(ImageView imageView, int position) {
            switch (position) {
                case 0:
                    imageView.setBackgroundResource(AppResources.drawable.selector_item_selected_color);
                    return;
                case 1:
                    imageView.setBackgroundResource(AppResources.drawable.selector_item_selected_color_1);
                    return;
                case 2:
                    imageView.setBackgroundResource(AppResources.drawable.selector_item_selected_color_2);
                    return;
                case 3:
                    imageView.setBackgroundResource(AppResources.drawable.selector_item_selected_color_3);
                    return;
                case 4:
                    imageView.setBackgroundResource(AppResources.drawable.selector_item_selected_color_4);
                    return;
                case 5:
                    imageView.setBackgroundResource(AppResources.drawable.selector_item_selected_color_5);
                    return;
                case 6:
                    imageView.setBackgroundResource(AppResources.drawable.selector_item_selected_color_6);
                    return;
                case 7:
                    imageView.setBackgroundResource(AppResources.drawable.selector_item_selected_color_7);
                    return;
                case 8:
                    imageView.setBackgroundResource(AppResources.drawable.selector_item_selected_color_8);
                    return;
                default:
                    return;
            }
        }

        class ColorHolder {
            ImageView swatch;

            ColorHolder() {
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setStyle(STYLE_NORMAL, AppResources.style.CustomBottomSheetDialogTheme);
        // Back presses and outside taps do not close the sheet, so only the close and done buttons
        // call dismiss.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(AppResources.layout.fragment_add_text, viewGroup, false);
        this.textInput = inflate.findViewById(AppResources.id.etText);
        this.textInput.addTextChangedListener(this.textWatcher);
        this.textInput.setFocusable(true);
        this.textInput.setFocusableInTouchMode(true);
        this.textInput.requestFocus();
        // ADJUST_RESIZE shrinks the window when the keyboard opens, so the input field and preview
        // stay visible.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.closeButton = inflate.findViewById(AppResources.id.iv_close);
        this.doneButton = inflate.findViewById(AppResources.id.iv_done);
        this.editPanel = inflate.findViewById(AppResources.id.ll_edit);
        this.fontPanel = inflate.findViewById(AppResources.id.ll_font);
        this.colorPanel = inflate.findViewById(AppResources.id.ll_color);
        this.strokePanel = inflate.findViewById(AppResources.id.ll_stroker);
        this.colorGrid = inflate.findViewById(AppResources.id.gv_color);
        this.colorGrid.setAdapter(new ColorAdapter(getContext(), 0));
        this.strokeGrid = inflate.findViewById(AppResources.id.gv_stroker);
        // Same palette and adapter class as the color grid above, so a tap here also changes the
        // preview's text color.
        this.strokeGrid.setAdapter(new ColorAdapter(getContext(), 1));
        this.fontGrid = inflate.findViewById(AppResources.id.gv_font);
        this.fontGrid.setAdapter(new FontAdapter(getContext()));
        this.dragView = inflate.findViewById(AppResources.id.dragview);
        int screenWidth = DisplayUtil.getScreenWidth(getContext());
        int dpToPx = DisplayUtil.dpToPx(getContext(), 260);
        // Adds a 300x250 px box centered horizontally on the screen and vertically in a 260 dp
        // band, with two spaces as its starting text. Example: width 1080 and 260 dp = 780 px give
        // left 390, top 265, right 690, bottom 515.
        this.dragView.addTextView(AppResources.layout.my_self_view, (screenWidth / 2) - 150, (dpToPx / 2) - 125, (screenWidth / 2) + 150, (dpToPx / 2) + 125, false, false, "  ");
        this.moveScaleLayout = inflate.findViewById(AppResources.id.tmsrl);
        this.colorSeekBar = inflate.findViewById(AppResources.id.sb_color);
        this.strokeSeekBar = inflate.findViewById(AppResources.id.sb_stroker);
        // 255 matches the one-byte alpha range used by the listener below.
        this.colorSeekBar.setMaxValue(255);
        this.strokeSeekBar.setMaxValue(200);
        this.colorSeekBar.setOnValueChangedListener(new SeekBarView.OnValueChangedListener() {
            @Override // com.cydedex.support.widget.SeekBarView.OnValueChangedListener
            public void onValueChanged(int i) {
                // Does nothing until a swatch is picked, because the alpha needs a base color.
                if (AddTextDialog.this.selectedColorIndex != -1) {
                    // the seek bar value becomes the alpha channel of the selected color
                    int color = (AddTextDialog.this.colors[AddTextDialog.this.selectedColorIndex] & 16777215) | (i << 24);
                    Logger.logDebugTagged("", "sb_color value:" + i + "  color:" + Integer.toHexString(color));
                    AddTextDialog.this.dragView.getmTextView().setTextColor(color);
                    AddTextDialog.this.textColor = color;
                }
            }
        });
        this.strokeSeekBar.setOnValueChangedListener(new SeekBarView.OnValueChangedListener() {
            @Override // com.cydedex.support.widget.SeekBarView.OnValueChangedListener
            public void onValueChanged(int i) {
                Logger.logDebugTagged("", "sb_stroke value:" + i);
            }
        });
        // Must be set before rg_title is checked below, because that check calls onCheckedChanged,
        // which uses this manager.
        this.inputMethodManager = (InputMethodManager) getContext().getSystemService("input_method");
        this.titleGroup = inflate.findViewById(AppResources.id.rg_title);
        this.titleGroup.setOnCheckedChangeListener(this);
        // Checking after the listener is attached runs onCheckedChanged once, so the sheet opens
        // on the edit panel.
        this.titleGroup.check(AppResources.id.rb_edit);
        this.closeButton.setOnClickListener(this);
        this.doneButton.setOnClickListener(this);
        return inflate;
    }

    @Override // android.widget.RadioGroup.OnCheckedChangeListener
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Shows exactly one of the four panels for the chosen tab. An unknown id changes nothing.
        if (checkedId == AppResources.id.rb_edit) {
            Logger.logDebugMessage("--rb_edit--");
            this.editPanel.setVisibility(View.VISIBLE);
            this.fontPanel.setVisibility(View.GONE);
            this.colorPanel.setVisibility(View.GONE);
            this.strokePanel.setVisibility(View.GONE);
            // The edit tab toggles the keyboard instead of forcing it, so reselecting it can also
            // hide the keyboard; every other tab hides it.
            this.inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            return;
        }
        if (checkedId == AppResources.id.rb_font) {
            this.editPanel.setVisibility(View.GONE);
            this.fontPanel.setVisibility(View.VISIBLE);
            this.colorPanel.setVisibility(View.GONE);
            this.strokePanel.setVisibility(View.GONE);
            this.inputMethodManager.hideSoftInputFromWindow(this.textInput.getWindowToken(), 0);
            return;
        }
        if (checkedId == AppResources.id.rb_color) {
            this.editPanel.setVisibility(View.GONE);
            this.fontPanel.setVisibility(View.GONE);
            this.colorPanel.setVisibility(View.VISIBLE);
            this.strokePanel.setVisibility(View.GONE);
            this.inputMethodManager.hideSoftInputFromWindow(this.textInput.getWindowToken(), 0);
            return;
        }
        if (checkedId == AppResources.id.rb_stroke) {
            this.editPanel.setVisibility(View.GONE);
            this.fontPanel.setVisibility(View.GONE);
            this.colorPanel.setVisibility(View.GONE);
            this.strokePanel.setVisibility(View.VISIBLE);
            this.inputMethodManager.hideSoftInputFromWindow(this.textInput.getWindowToken(), 0);
        }
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        // Close dismisses without saving. Done renders, saves and reports the text, then
        // dismisses.
        int viewId = view.getId();
        if (viewId == AppResources.id.iv_close) {
            dismiss();
            return;
        }
        if (viewId == AppResources.id.iv_done) {
            String trim = this.textInput.getText().toString().trim();
            // Empty or blank text returns here, so the sheet stays open and nothing is written.
            if (TextUtils.isEmpty(trim)) {
                return;
            }
            float textSize = this.dragView.getmTextView().getTextSize();
            // textColor is -1 until a swatch is picked; as an ARGB int that is 0xFFFFFFFF.
            Bitmap renderTextBitmap = renderTextBitmap(trim, textSize, this.textColor, createTypeface(this.selectedFontIndex));
            // Saved under the app cache directory with a timestamp name and a .png suffix.
            String path = getContext().getCacheDir() + File.separator + generateFileName() + ".png";
            Logger.logDebugMessage("--getCacheDir:" + getContext().getCacheDir());
            saveBitmap(renderTextBitmap, path);
            MoveLayout moveLayout = this.dragView.getmMoveLayoutList().get(0);
            int centerX = 0;
            int centerY = 0;
            if (moveLayout != null) {
                // Center in the drag view's parent coordinates. Example: left 390 and width 300
                // give x = 540.
                centerX = moveLayout.getLeft() + (moveLayout.getWidth() / 2);
                centerY = moveLayout.getTop() + (moveLayout.getHeight() / 2);
            }
            Logger.logDebugTagged("VideoEditActivity", "textsize:" + textSize + "  color:0x" + Integer.toHexString(this.textColor) + " w:" + centerX + " h:" + centerY);
            // The path always ends in ".png" and is never empty, so a missing listener or a file
            // that was not written skips the callback.
            if (this.listener != null && !TextUtils.isEmpty(path) && new File(path).exists()) {
                this.listener.onTextSaved(path, centerX, centerY);
            }
            // Runs whether or not the file was saved or a listener was called.
            dismiss();
        }
    }

    /**
     * Receives the saved PNG path and the center of the text box in the drag view's coordinates.
     */
    public interface TextSaveListener {
        void onTextSaved(String path, int centerX, int centerY);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Stretches the bottom-sheet container to the full height of the dialog.
            dialog.findViewById(AppResources.id.design_bottom_sheet).getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        final View view = getView();
        // Posted so it runs after layout, when the parent and the measured height exist.
        view.post(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                View bottomSheet = (View) view.getParent();
                AddTextDialog.this.behavior = (BottomSheetBehavior) ((CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams()).getBehavior();
                // Setting the peek height to the full content height makes the collapsed state
                // show the whole sheet.
                AddTextDialog.this.behavior.setPeekHeight(view.getMeasuredHeight());
                bottomSheet.setBackgroundColor(Color.TRANSPARENT);
            }
        });
    }
}
