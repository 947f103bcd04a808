/*
 * Keeps a rectangle of four integers as one comma-joined string. The summary always shows the
 * persisted text, or "0,0,0,0" when nothing is stored. A click opens a dialog that fills four
 * signed-number fields from that text. Closing the dialog parses the fields, joins them again and
 * persists the result, but only if the preference's change listener accepts it.
 */
package xyz.calvevia.android;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.preference.Preference;

import app.listeners.ActionClickListener;

/**
 * A rectangle setting stored as the text "left,top,right,bottom". A click opens RectPreferenceDialog,
 * which edits the four numbers and stores them when it closes.
 */
public class RectPreference extends Preference {
    public RectPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The summary is read fresh from storage each time, so it follows the value once store()
        // calls notifyChanged.
        setSummaryProvider(preference -> ((RectPreference) preference).getPersistedString("0,0,0,0"));
    }

    @Override
    protected void onClick() {
        new RectPreferenceDialog(this).show();
    }

    public static final class RectPreferenceDialog extends Dialog {
        public final RectPreference preference;
        public final EditText[] fields = new EditText[4];

        public RectPreferenceDialog(RectPreference preference) {
            super(preference.getContext());
            this.preference = preference;
            setTitle(preference.getTitle());
            LinearLayout layout = new LinearLayout(getContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            // A stored value with fewer than four parts fills the missing fields with "0", and
            // parts beyond four are ignored; for example, "5,10" gives 5, 10, 0, 0.
            String[] values = preference.getPersistedString("0,0,0,0").split(",");
            for (int i = 0; i < 4; i++) {
                fields[i] = new EditText(getContext());
                fields[i].setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                fields[i].setText(i < values.length ? values[i] : "0");
                layout.addView(fields[i]);
            }
            Button close = new Button(getContext());
            close.setText(android.R.string.ok);
            close.setOnClickListener(new ActionClickListener(this, 1));
            layout.addView(close);
            setContentView(layout);
            // A cancel also ends in dismiss, so every way of closing the dialog stores the fields,
            // not only the button.
            setOnDismissListener(dialog -> store());
        }

        /** Fields that are not numbers are stored as 0. */
        public void store() {
            StringBuilder value = new StringBuilder();
            for (EditText field : fields) {
                int number;
                try {
                    // Text that is empty, only "-", or outside int range throws here and becomes
                    // 0; for example, "abc", "7", "" and "99999999999" store "0,7,0,0".
                    number = Integer.parseInt(field.getText().toString().trim());
                } catch (NumberFormatException e) {
                    number = 0;
                }
                value.append(value.length() > 0 ? "," : "").append(number);
            }
            // A change listener that returns false vetoes the edit and nothing is persisted;
            // notifyChanged redraws the summary from the new stored text.
            if (preference.callChangeListener(value.toString())) {
                preference.persistString(value.toString());
                preference.notifyChanged();
            }
        }
    }
}
