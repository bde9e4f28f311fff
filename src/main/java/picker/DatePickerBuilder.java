package picker;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

import java.util.Calendar;

import callbacks.DateViewCallback;

/**
 * Builds a date picker dialog: the callback gets the chosen date and the picker view when the
 * submit button is pressed. Cyclic wheels are not drawn by the platform picker, so setCyclic is
 * only kept.
 */
public class DatePickerBuilder {
    private final Context context;
    private final DateViewCallback callback;
    private String cancelText;
    private String submitText;
    private boolean cyclic;
    private Integer submitColor;
    private Integer cancelColor;

    public DatePickerBuilder(Context context, DateViewCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public DatePickerBuilder setCancelText(String text) {
        cancelText = text;
        return this;
    }

    public DatePickerBuilder setSubmitText(String text) {
        submitText = text;
        return this;
    }

    public DatePickerBuilder setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        return this;
    }

    public DatePickerBuilder setSubmitColor(int color) {
        submitColor = color;
        return this;
    }

    public DatePickerBuilder setCancelColor(int color) {
        cancelColor = color;
        return this;
    }

    public DatePickerDialog build() {
        Calendar now = Calendar.getInstance();
        final DatePickerDialog dialog = new DatePickerDialog(context, null,
                now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                submitText != null ? submitText : context.getString(android.R.string.ok), (d, which) -> {
                    DatePicker picker = dialog.getDatePicker();
                    Calendar chosen = Calendar.getInstance();
                    chosen.clear();
                    chosen.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
                    if (callback != null) {
                        callback.onDateSelected(chosen.getTime(), picker);
                    }
                });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                cancelText != null ? cancelText : context.getString(android.R.string.cancel), (d, which) -> d.cancel());
        dialog.setOnShowListener(d -> {
            if (submitColor != null) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(submitColor);
            }
            if (cancelColor != null) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(cancelColor);
            }
        });
        return dialog;
    }
}
