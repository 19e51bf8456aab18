/*
 * Media controller that overrides hide() with an empty body, so once shown it stays on screen.
 */
package com.galderel.scribefinder.musicplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MediaController;

public class MusicController extends MediaController {
    public MusicController(Context c, AttributeSet attrs){
        super(c, attrs);
    }

    /**
     * The boolean goes to the parent's fast-forward flag.
     */
    public MusicController(Context c, boolean attrs){
        super(c, attrs);
    }

    public MusicController(Context c){
        super(c);
    }

    @Override
    public void hide(){}
}
