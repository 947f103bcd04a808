/*
 * A preference with three states, false, unset (null) and true, shown as three image buttons in a
 * custom layout. onGetDefaultValue turns the XML default into a Boolean, treating the text "null"
 * as unset. onSetInitialValue loads the current state from the preference data store. Each
 * button's listener sets one state through setState, which persists the value and re-highlights
 * the buttons. The buttons exist only after onBindViewHolder, so every use of them is
 * null-checked.
 */
package xyz.calvevia.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageButton;

import androidx.preference.Preference;

import androidx.preference.PreferenceDataStore;
import androidx.preference.PreferenceViewHolder;

import app.listeners.TriStateClearListener;
import app.listeners.TriStateFalseListener;
import app.listeners.TriStateTrueListener;

public class TriStatePreference extends Preference {
    public TriStatePreference(Context context) {
        this(context, null);
    }

    public TriStatePreference(Context context, AttributeSet attrs) {
        // Falls back to the dropdown preference style attribute when no style is given.
        this(context, attrs, R.attr.dropdownPreferenceStyle);
    }

    public TriStatePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public TriStatePreference(Context context, AttributeSet attrs, int defStyleAttr,
                              int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        setLayoutResource(R.layout.layout_tri_state_preference);
    }

    @Override
    public final Object onGetDefaultValue(TypedArray a, int index) {
        // The parsed default is both kept in persistedState and returned. A missing value or the
        // text "null" yields null, and any other value is read with getBoolean.
        persistedState = null;

        // A default of "null" means the preference starts unset.
        TypedValue tv = new TypedValue();
        if (a.getValue(index, tv)) {
            if (!TextUtils.equals(tv.string, "null")) {
                persistedState = a.getBoolean(index, false);
            }
        }

        return persistedState;
    }

    @Override
    public final void onSetInitialValue(Object defaultValue) {
        // Any default that is not a Boolean, including null, counts as unset.
        persistedState = (defaultValue instanceof Boolean) ? (Boolean)defaultValue : null;
        state = null;

        // The stored state is read only from a PreferenceDataStore; when getPreferenceDataStore()
        // returns null, state stays null here.
        if (shouldPersist()) {
            PreferenceDataStore dataStore = getPreferenceDataStore();
            if (dataStore != null) {
                try {
                    // getString acts as a probe: a non-null string means the key is set, and the
                    // boolean is read only then.
                    if (dataStore.getString(getKey(), null) != null) {
                        state = dataStore.getBoolean(getKey(), false);
                    }
                }
                catch (Exception ignored)
                {
                    // The stored value may not be a string; read it as a boolean instead.
                    try {
                        state = dataStore.getBoolean(getKey(), false);
                    }
                    catch (Exception ignored2) {}
                }
            }
        }

        updateButtons();
    }

    /**
     * Unset is written through persistString(null), while true and false go through
     * persistBoolean.
     */
    public final void setState(Boolean newState) {
        state = newState;
        if (state == null) {
            persistString(null);
        }
        else {
            persistBoolean(state);
        }
        updateButtons();
    }

    /**
     * Exactly one of the three buttons is selected for any state value.
     */
    public final void updateButtons() {
        if (disableButton != null) {
            disableButton.setSelected(state != null && !state);
        }

        if (unsetButton != null) {
            unsetButton.setSelected(state == null);
        }

        if (enableButton != null) {
            enableButton.setSelected(state != null && state);
        }
    }

    public Boolean persistedState = null;
    public Boolean state = null;

    public ImageButton disableButton;
    public ImageButton unsetButton;
    public ImageButton enableButton;

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The row itself is made non-clickable so that taps reach only the three buttons.
        holder.itemView.setClickable(false);

        // Each button's listener sets one state. Each button's enabled flag follows isEnabled().
        disableButton = (ImageButton)holder.findViewById(R.id.disable);
        if (disableButton != null) {
            disableButton.setOnClickListener(new TriStateFalseListener(this));
            disableButton.setEnabled(isEnabled());
        }

        unsetButton = (ImageButton)holder.findViewById(R.id.unset);
        if (unsetButton != null) {
            unsetButton.setOnClickListener(new TriStateClearListener(this));
            unsetButton.setEnabled(isEnabled());
        }

        enableButton = (ImageButton)holder.findViewById(R.id.enable);
        if (enableButton != null) {
            enableButton.setOnClickListener(new TriStateTrueListener(this));
            enableButton.setEnabled(isEnabled());
        }

        updateButtons();
    }

    @Override
    public final void onDependencyChanged(Preference dependency, boolean disableDependent) {
        // The enabled flags are re-synced with isEnabled() after the superclass has handled the change.
        super.onDependencyChanged(dependency, disableDependent);

        // Without this, the buttons would keep their old enabled flags when a dependency toggles
        // this preference.
        if (disableButton != null) {
            disableButton.setEnabled(isEnabled());
        }

        if (unsetButton != null) {
            unsetButton.setEnabled(isEnabled());
        }

        if (enableButton != null) {
            enableButton.setEnabled(isEnabled());
        }
    }
}
