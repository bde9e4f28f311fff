package app.netdisk;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydedex.R;

/**
 * The progress dialog shown while cloud-disk files are downloaded for sharing. Cancelling it
 * (its button or back) tells the listener.
 */
public class NightLightTimerFragment extends Dialog {

    public interface CancelListener {
        void onCancel();
    }

    public NightLightTimerFragment(Context context, final CancelListener listener) {
        super(context);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        root.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText(R.string.txt_download_downloading);
        root.addView(text);
        Button cancel = new Button(context);
        cancel.setText(R.string.cancel);
        root.addView(cancel);
        setContentView(root);
        setCanceledOnTouchOutside(false);
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }
}
