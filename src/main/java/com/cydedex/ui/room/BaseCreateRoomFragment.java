/*
 * Base step of the room-creation flow. Each step names the fragment class that follows it, and
 * gotoNextStep opens that class. The step keeps its host CreateRoomActivity at hand.
 */
package com.cydedex.ui.room;

import android.app.Activity;
import android.os.Bundle;

import com.cydedex.R;
import com.cydedex.ui.fragment.StandardFragment;

public abstract class BaseCreateRoomFragment extends StandardFragment {

    /** Activity */
    protected CreateRoomActivity mCreateRoomActivity;
    
    public void gotoNextStep()
    {
        Class fragmentClass = getNextFragment();
        // A null class ends the chain, and no fragment is started.
        if(fragmentClass != null)
        {
            startFragment(fragmentClass);
        }
    }
    
    
    public abstract Class getNextFragment();

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The cast requires a CreateRoomActivity host; any other activity throws here.
        mCreateRoomActivity = (CreateRoomActivity) activity;
    }
    @Override
    protected void initFragment(Bundle savedInstanceState)
    {
        super.initFragment(savedInstanceState);
        setTitle(R.string.createroom_create_room_title);
    }
        
}
