/*
 * Extends the platform MediaController so that, once anchored, a full-screen button inflated from
 * a layout resource joins the controller's own button row. Clicks go to the VideoCtrlInterface
 * given at construction, which also supplies the Context. The button exists only after
 * setAnchorView, because the controller's views are searched there.
 */
package ims.mobile.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;

import ims.mobile.lib.R;

// Adds a full screen button to the MediaController, next to the first group holding more than one ImageView

public class MediaControllerEx extends MediaController{
    
    public interface VideoCtrlInterface {
        String CURRENT_POSITION="currentPosition";
        String IS_PLAYING="isPlaying";
        
        void start();
        void pause();
        Context getContext();

        void toggleFullScreen();
    }
    
    private Context context;
    private VideoCtrlInterface videoControl;
    private ViewGroup controls;
    
    public MediaControllerEx(VideoCtrlInterface videoControl) {
        super(videoControl.getContext());
        this.context=videoControl.getContext();
        this.videoControl=videoControl;
    }
    
    @Override
    public void setAnchorView(View view) {
        super.setAnchorView(view);
        // Relies on super.setAnchorView having added the controller's root layout as child 0.
        controls=findView((ViewGroup)getChildAt(0));
        if (controls!=null) {
            LayoutInflater inflate=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With controls as root, the inflated button layout is attached as the last child of
            // the found group.
            inflate.inflate(R.layout.media_button_fullscreen, controls);
            View fsButton=controls.findViewById(R.id.full_screen);
            // The listener is attached only if the inflated layout contains a view with id
            // full_screen.
            if (fsButton!=null) 
                fsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        videoControl.toggleFullScreen();
                    }
                }
            );
        }
    }
    
    /**
     * Depth-first: nested groups are searched first and their hit wins; otherwise a group is
     * returned as soon as its second direct ImageView child is seen, e.g. children [ImageView,
     * empty group, ImageView] return this group at the third child.
     */
    private ViewGroup findView(ViewGroup vg) {
        int cnt=0;
        for (int i=0; i<vg.getChildCount(); i++) {
            View child=vg.getChildAt(i);
            if (child instanceof ViewGroup) {
                ViewGroup vgc=findView((ViewGroup)child);
                if (vgc!=null) 
                    return vgc;
            }
            else {
                if (child instanceof ImageView) 
                    cnt++;
            }
            if (cnt>1)
                return vg;
        }
        return null;
    }
    
}
