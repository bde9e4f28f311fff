/*
 * Gives an activity a custom toolbar strip, with a left text button, a right text button and a
 * title, on top of the toolbar the base activity provides. setContentView binds the strip's views
 * and routes their clicks to the abstract onLeftClick and onRightClick. The strip then starts
 * hidden, with the standard up arrow and title showing, and showToolbar and hideToolbar swap
 * between the two. Titles, the right text and its enabled state all go to the strip's own views,
 * so calls to them need setContentView to have run with a toolbar present.
 */
package com.cydedex.library.base;

import android.view.View;
import android.widget.TextView;

import com.cydedex.library.R;

public abstract class CustomToolbarActivity extends BaseActivity2
{
    private View toolbarContainer;

    private TextView leftView;

    private TextView rightView;

    private TextView titleView;

    protected void setRightEnabled(boolean enabled)
    {
        rightView.setEnabled(enabled);
    }

    protected abstract void onLeftClick();

    protected abstract void onRightClick();

    @Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);

        // Only with a toolbar are the strip views looked up, and every later setter and show or
        // hide call relies on these fields.
        if (mToolbar != null)
        {
            toolbarContainer = findViewById(R.id.common_toolbar_custom_container);
            leftView = findViewById(R.id.text_left);
            rightView = findViewById(R.id.text_right);
            titleView = findViewById(R.id.text_title);
            // the shared toolbar's side texts are blank: here they read Cancel and Save (a page's setRightTitle, called later, stays)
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

            // The strip ends hidden, so a page sees the normal action bar until it calls
            // showToolbar.
            hideToolbar();
        }
    }

    @Override
    public void setTitle(int titleId)
    {
        titleView.setText(titleId);
    }

    @Override
    public void setTitle(CharSequence title)
    {
        titleView.setText(title);
    }

    protected void setRightTitle(int rightTitleId)
    {
        rightView.setText(rightTitleId);
    }

    protected void showToolbar()
    {
        toolbarContainer.setVisibility(View.VISIBLE);
        // While the strip is visible, its own left text and title take the place of the action
        // bar's up arrow and title.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    protected void hideToolbar()
    {
        toolbarContainer.setVisibility(View.GONE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
    }
}
