package com.cydedex.library.base;

import android.view.View;
import android.widget.TextView;

import com.cydedex.library.R;

/**
 * Subclasses provide the left and right click handlers; the back control stays hidden.
 */
public abstract class TitleBarActivity extends BaseFragment
{
    private View toolbarContainer;

    private TextView leftView;

    private TextView rightView;

    private TextView titleView;

    @Override
    public void setTitle(int resId)
    {
        // The title views exist only once initToolbar has found both a root view and a toolbar;
        // until then a title is dropped.
        if (titleView != null)
            titleView.setText(resId);
    }

    @Override
    public void setTitle(CharSequence text)
    {
        if (titleView != null)
            titleView.setText(text);
    }

    protected abstract void onLeftClick();

    protected abstract void onRightClick();

    /**
     * Call only after initToolbar has bound the views, since rightView is unset before that.
     */
    protected void setRightEnabled(boolean enabled)
    {
        rightView.setEnabled(enabled);
    }

    @Override
    protected final boolean isBackVisible()
    {
        return false;
    }

    /** Binds the title bar before the page's own view hooks run, which need not call super. */
    @Override
    protected void initToolbar()
    {
        super.initToolbar();
        // With no root view or no toolbar, the fields stay null and no click handlers are set.
        if (mRootView != null && mToolbar != null)
        {
            toolbarContainer = findViewById(R.id.common_toolbar_custom_container);
            leftView = findViewById(R.id.text_left);
            rightView = findViewById(R.id.text_right);
            titleView = findViewById(R.id.text_title);
            // the shared toolbar's side texts are blank: here they read Cancel and Save
            leftView.setText(R.string.cancel);
            rightView.setText(R.string.save);

            leftView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v)
                {
                    onLeftClick();
                }
            });

            rightView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v)
                {
                    onRightClick();

                }
            });
        }
    }
}
