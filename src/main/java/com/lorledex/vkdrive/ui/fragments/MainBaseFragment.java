/*
 * Base class for the main screen's fragments, with no-op defaults for the hooks the host calls:
 * data updates, child refresh, rounded notifications and back handling. Subclasses override only
 * what they use. onCreateView returns null, so a subclass that does not override it has no view.
 */
package com.lorledex.vkdrive.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorledex.vkdrive.data.DocumentItem;
import com.lorledex.vkdrive.view.RoundedNotification;

public abstract class MainBaseFragment extends Fragment{
    public static final String EXTRA_REFRESH = "extra_refresh";

    /**
     * Stays null unless a subclass sets it; getRoundedType returns it.
     */
    protected RoundedNotification.Type _roundedType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void updateData(Bundle data){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public RoundedNotification.Type getRoundedType(){
        return _roundedType;
    }

    public void updateChilds(DocumentItem document){}

    public boolean isFab(){
        return false;
    }

    public void onRoundedNotificationClicked(RoundedNotification.Type roundedType){    }

    public boolean onBackPressed(){ //true if handles
        return false;
    }
}
