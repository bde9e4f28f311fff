package app.group;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cydedex.AppResources;
import com.cydedex.library.base.TitleBarActivity;

import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.util2.ToastUtils;

/**
 * Edits a group's name for the group add / edit screens: the right button hands the trimmed name
 * back as event 335 and closes; a blank name is refused.
 */
public class GroupNameFragment extends TitleBarActivity
{
    private EditText nameEdit;

    public static GroupNameFragment newInstance(String name)
    {
        GroupNameFragment fragment = new GroupNameFragment();
        Bundle args = new Bundle();
        args.putString("group_name", name);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onLeftClick()
    {
        finish();
    }

    @Override
    protected void onRightClick()
    {
        String name = nameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name))
        {
            ToastUtils.showShortToastRes(AppResources.string.txt_group_name_cannot_be_null);
            return;
        }
        NavigationHelper.openPlayer(new EventMessage(335, name));
        finish();
    }

    @Override
    protected void initViews()
    {
        super.initViews();
        setTitle(AppResources.string.txt_home_group_name);
        nameEdit = (EditText) findView(AppResources.id.et_group_name);
        if (getArguments() != null)
        {
            nameEdit.setText(getArguments().getString("group_name"));
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container)
    {
        return inflater.inflate(AppResources.layout.fragment_group_name, null);
    }
}
