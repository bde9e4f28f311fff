/*
 * Adapter that shows a list of File objects in a RecyclerView with theme-coloured icons. A file
 * row shows its formatted size and a checkbox. A folder row shows how many entries pass the
 * adapter's filter and size rule, and hides its checkbox. Check marks are kept per position in a
 * boolean array, which is reset whenever the list is replaced and can be filled with
 * setAllChecked. Row and checkbox clicks report the position to itemClickListener, which must be
 * set before any click because both handlers call it without a null check.
 */
package filepicker;

import app.io.FileUtils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.leon.lfilepickerlibrary.R;

import java.io.File;
import java.io.FileFilter;
import java.util.List;

/**
 * The file list adapter.
 */
public class FileListAdapter extends RecyclerView.Adapter {
    /**
     * A raw list whose elements bindFile casts to File.
     */
    private List files;
    private Context context;
    /**
     * Parallel to files; its length always equals files.size() at construction or setFiles, and it
     * starts all false.
     */
    private boolean[] checkedStates;
    private final String tag="FilePickerSample";
    public ItemClickListener itemClickListener;
    private FileFilter filter;
    private boolean checkboxVisible;
    private boolean largeThan;
    private long sizeLimit;
    private int style;//主题样式 0为黄色，1为蓝色，2为绿色

    /**
     * Constructor.
     *
     * @param files           文件列表.
     * @param context         上下文.
     * @param filter          文件过滤器.
     * @param checkboxVisible 是否显示多选.
     * @param largeThan       true keeps files of at least sizeLimit, false those of at most sizeLimit.
     * @param sizeLimit       文件大小限制.
     */
    public FileListAdapter(List files, Context context, FileFilter filter, boolean checkboxVisible, boolean largeThan, long sizeLimit) {
        this.files = files;
        this.context = context;
        this.filter = filter;
        this.checkboxVisible = checkboxVisible;
        this.largeThan = largeThan;
        this.sizeLimit = sizeLimit;

        // A new boolean array holds only false, so every item starts unchecked.
        this.checkedStates = new boolean[files.size()];
    }



    /**
     * 对文件(夹)项图标样式处理.
     */
    private void applyFileIcon(ImageView imageViewType) {
        // A style other than 0, 1 or 2 matches no case, and the icon background is left unchanged.
        switch (style){
            case 0:
                imageViewType.setBackgroundResource(R.mipmap.lfile_file_style_yellow);
                break;
            case 1:
                imageViewType.setBackgroundResource(R.mipmap.lfile_file_style_blue);
                break;
            case 2:
                imageViewType.setBackgroundResource(R.mipmap.lfile_file_style_green);
                break;
        }
    }
    /**
     * 对文件(夹)项图标样式处理.
     */
    private void applyFolderIcon(ImageView imageViewType) {
        switch (style){
            case 0:
                imageViewType.setBackgroundResource(R.mipmap.lfile_folder_style_yellow);
                break;
            case 1:
                imageViewType.setBackgroundResource(R.mipmap.lfile_folder_style_blue);
                break;
            case 2:
                imageViewType.setBackgroundResource(R.mipmap.lfile_folder_style_green);
                break;
        }
    }

    /**
     * Set item click listener.
     *
     * @param itemClickListener reference to the interface.
     */
    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * 设置主题样式
     */
    public void setStyle(int style) {
        this.style = style;
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    /**
     * Replacing the list also clears every check by allocating a fresh array of the new size; no
     * change notification is sent from here.
     */
    public void setFiles(List files) {
        this.files = files;
        this.checkedStates = new boolean[files.size()];
    }

    public void bindFile(final FileViewHolder holder, final int position) {

        final File file = (File) files.get(position);

        // Anything that is not a plain file, including a directory, takes the folder branch.
        if (file.isFile()) {
            applyFileIcon(holder.iconView);
            holder.nameView.setText(file.getName());
            // Shows the size label followed by the length formatted by FileUtils.formatSize.
            holder.detailView.setText(context.getString(R.string.lfile_FileSize) + " " + FileUtils.formatSize(file.length()));
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            applyFolderIcon(holder.iconView);
            holder.nameView.setText(file.getName());
            // The folder detail counts entries that pass the same filter, largeThan flag and
            // size limit as the listing. A null result shows as 0. This listing runs on every
            // bind.
            List fileList = FileUtils.listFilesBySize(file.getAbsolutePath(), filter, largeThan, sizeLimit);
            if (fileList == null) {
                holder.detailView.setText("0" + " " + context.getString(R.string.lfile_LItem));
            } else {
                holder.detailView.setText(fileList.size() + " " + context.getString(R.string.lfile_LItem));
            }
            holder.checkBox.setVisibility(View.GONE);
        }

        // When multi-select is off, this overrides the VISIBLE set above, so file rows hide their
        // checkbox too.
        if (!checkboxVisible) {
            holder.checkBox.setVisibility(View.GONE);
        }

        // A row tap on a file flips its checkbox first, which fires the checked-change listener
        // below and updates checkedStates, and then reports the position. A folder tap only
        // reports the position.
        holder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (file.isFile()) {
                    holder.checkBox.setChecked(!holder.checkBox.isChecked());
                }
                itemClickListener.click(position);
            }
        });

        // A direct checkbox tap has already toggled the box and recorded the state through the
        // change listener; this handler only reports the position.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickListener.click(position);
            }
        });

        // The old listener is removed before restoring the state. Otherwise setChecked on a
        // recycled view would fire the previous row's listener and write into checkedStates at
        // that row's old position.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(checkedStates[position]);
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // position is the one captured when this row was bound.
                checkedStates[position] = isChecked;
            }
        });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindFile((FileViewHolder) holder, position);
    }

    public void setAllChecked(boolean isChecked) {
        for (int i = 0; i < checkedStates.length; i++) {
            checkedStates[i] = isChecked;
        }
        // Rebinding refreshes every visible checkbox from checkedStates.
        notifyDataSetChanged();
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent.
        View view = View.inflate(context, R.layout.lfile_listitem, null);
        return new FileViewHolder(view);
    }

    /**
     * The interface of item click.
     * */
    public interface ItemClickListener {
        public void click(int position);
    }

    /**
     * Looks up the row's subviews once when the holder is created, and bindFile reuses them.
     */
    class FileViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private RelativeLayout rootLayout;
        private TextView nameView;
        private TextView detailView;
        private CheckBox checkBox;

        public FileViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.iv_type);
            rootLayout = itemView.findViewById(R.id.layout_item_root);
            nameView = itemView.findViewById(R.id.tv_name);
            detailView = itemView.findViewById(R.id.tv_detail);
            checkBox = itemView.findViewById(R.id.cb_choose);
        }
    }
}
