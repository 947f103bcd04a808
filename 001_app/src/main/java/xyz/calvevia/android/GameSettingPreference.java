/*
 * A ListPreference subclass that adds no behavior of its own.
 */
package xyz.calvevia.android;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

public class GameSettingPreference extends ListPreference {

    /**
     * This constructor lets preference XML inflate the class, passing its attributes straight to
     * ListPreference.
     */
    public GameSettingPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
