/*
 * Loads a user avatar into a two-state drawable. Glide fetches the URL twice with a rounded border
 * transformation: first in the active tint for the selected state, then, from that callback, in
 * the inactive tint for the default state. Only after both loads does the listener get the
 * StateListDrawable. The targets chain through load(int, SimpleTarget), so the second request
 * starts only after the first succeeds. The context is held weakly, and once it is gone loading
 * stops and the listener is not called.
 */
package com.lorledex.vkdrive.logic;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;

import com.lorledex.vkdrive.R;
import com.lorledex.vkdrive.util.Helper;
import com.lorledex.vkdrive.view.BitmapBorderTransformation;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.lang.ref.WeakReference;

public class UserImageLoader {

    private LoadListener _listener;
    private WeakReference<Context> _weakContext;

    private SimpleTarget _target;
    private SimpleTarget _targetSelected;

    private StateListDrawable states;

    private String _url=null;

    /**
     * Corner radius in pixels, converted from 50dp in the constructor.
     */
    private float roundPx=0;

    public UserImageLoader(Context context, LoadListener loadListener) {
        this._weakContext =new WeakReference<>(context);
        this._listener=loadListener;


        this.roundPx = Helper.dpToPx(context.getResources(), 50);
        this.states= new StateListDrawable();

        _target = new SimpleTarget<Drawable>() {
            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> glideAnimation) {

                // The selected state must be added before the empty default state, because a
                // StateListDrawable uses the first entry that matches and an empty state set
                // matches everything.
                states.addState(new int[]{android.R.attr.state_selected}, resource); //Active
                load(R.color.tabIconInactive, _targetSelected);
            }
        };

        _targetSelected = new SimpleTarget<Drawable>() {
            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> glideAnimation) {
                // Delivered only here, once both states exist, so the listener never gets a
                // half-filled drawable.
                states.addState(new int[]{}, resource); //Default
                if(_listener !=null) {
                    _listener.onLoaded(states);
                }
            }
        };
    }




    public void load(String user) {
        // A null URL or a missing listener leaves nothing to deliver, so no request is made.
        if(user == null || _listener ==null) return;
        _url=user;
        // Each avatar gets a drawable of its own, so an earlier one's states don't match first.
        states = new StateListDrawable();
        load(R.color.tabIconActive, _target);
    }


    private void load(int colorId, SimpleTarget target){
        Context context = _weakContext.get();
        if(context==null) return;

        int color;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The two-argument getColor exists from API 23; older versions use the one-argument
            // form.
            color= context.getResources().getColor(colorId, null);
        } else {
            color= context.getResources().getColor(colorId);
        }

        RequestOptions options = new RequestOptions();
        // Each request gets a border in the given color with corners of roundPx;
        // DiskCacheStrategy.RESOURCE caches the transformed image on disk.
        options.transform( new BitmapBorderTransformation(context, 5, roundPx, color));
        options.diskCacheStrategy(DiskCacheStrategy.RESOURCE);


        // Reads _url at request time, so the chained second request uses whatever URL the latest
        // load(String) call set.
        Glide.with(context).load(_url)
                .apply(options)
                .into(target);
    }

    public interface LoadListener {
        void onLoaded(StateListDrawable drawable);
    }
}
