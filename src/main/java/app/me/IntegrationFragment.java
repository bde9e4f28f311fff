package app.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.ui.intergration.AlexaLinkActivity;
import com.cydedex.ui.intergration.GoogleHomeActivity;

public class IntegrationFragment extends BaseFragment implements View.OnClickListener {
    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_intergration, null);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitle(getResources().getString(R.string.txt_interation_title));
    }

    @Override
    protected void initViews() {
        findViewById(R.id.mRl_Google).setOnClickListener(this);
        findViewById(R.id.mRl_Alexa).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int i = view.getId();
        if (i == R.id.mRl_Google) {
            startActivity(new Intent(getContext(), GoogleHomeActivity.class));
        } else if (i == R.id.mRl_Alexa) {
            startActivity(new Intent(getContext(), AlexaLinkActivity.class));
        }
    }

}
