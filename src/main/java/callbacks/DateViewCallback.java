package callbacks;

import android.view.View;

import java.util.Date;

/**
 * Implemented by callers that need the chosen date and the view showing it.
 */
public interface DateViewCallback {

    /**
     * Call back selected date.
     *
     * @param date The date you selected.
     * @param view The view to show chosen date
     */
    public abstract void onDateSelected(Date date, View view);
}
