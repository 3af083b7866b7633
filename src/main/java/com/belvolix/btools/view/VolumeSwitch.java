/*
 * A toggle button that mirrors and controls a SoundPlayer's enabled state: setSoundPlayer syncs
 * the checked state, and later toggles call enable or disable on the player with the view's
 * context.
 */
package com.belvolix.btools.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.belvolix.btools.SoundPlayer;

public class VolumeSwitch extends ToggleButton implements CompoundButton.OnCheckedChangeListener {
    private SoundPlayer soundPlayer = null;

    public VolumeSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VolumeSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (soundPlayer != null) {
            if (isChecked()) {
                soundPlayer.enable(getContext());
            } else {
                soundPlayer.disable(getContext());
            }
        }
    }

    public void setSoundPlayer(SoundPlayer soundPlayer) {
        this.soundPlayer = soundPlayer;
        // The checked state is set before the listener is registered, so this initial sync never
        // calls enable or disable on the player.
        setChecked(soundPlayer.isEnabled());
        setOnCheckedChangeListener(this);
    }
}
