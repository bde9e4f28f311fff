package app.browser2;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cydedex.AppResources;

/**
 * Tells the user how many cloud-disk files were queued for download; OK closes it.
 */
public class DownloadCountDialog extends Dialog {

    private final int count;

    public DownloadCountDialog(Context context, int count) {
        super(context, AppResources.style.Theme_Light_NoTitle_Dialog);
        this.count = count;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.dialog_download_count);
        TextView countView = findViewById(AppResources.id.tv_download_count);
        countView.setText(getContext().getString(AppResources.string.txt_home_download_count, count));
        findViewById(AppResources.id.tv_download_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
