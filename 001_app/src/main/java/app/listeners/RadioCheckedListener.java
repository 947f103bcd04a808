/*
 * Keeps a set of radio buttons on the memory-card creation screen mutually exclusive and maps the
 * checked one to a card type and size. On each check it unchecks every other option and reads
 * which binding button is now checked. It then stores a type and size on the activity and tells
 * the activity the selection changed.
 */
package app.listeners;

import android.widget.CompoundButton;
import android.widget.RadioButton;

import java.util.Objects;

import xyz.calvevia.android.CreateMemoryCardActivity;

public final class RadioCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final CreateMemoryCardActivity activity;

    @Override // android.widget.CompoundButton$OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        CreateMemoryCardActivity createMemoryCardActivity = this.activity;
        Objects.requireNonNull(createMemoryCardActivity);
        // Uncheck events are ignored. The setChecked(false) calls in the loop below re-enter this
        // method with isChecked false and return at once.
        if (isChecked) {
            // only one option may be checked at a time
            for (RadioButton radioButton : createMemoryCardActivity.optionButtons) {
                if (radioButton != compoundButton) {
                    radioButton.setChecked(false);
                }
            }
            // Buttons are tested in order. For example, the third size button gives type 1 with
            // size 3, the other-type button gives type 2 with size 0, and no match gives -1 for
            // both.
            if (createMemoryCardActivity.binding.firstSizeButton.isChecked()) {
                createMemoryCardActivity.selectedType = 1;
                createMemoryCardActivity.selectedSize = 1;
            } else if (createMemoryCardActivity.binding.secondSizeButton.isChecked()) {
                createMemoryCardActivity.selectedType = 1;
                createMemoryCardActivity.selectedSize = 2;
            } else if (createMemoryCardActivity.binding.thirdSizeButton.isChecked()) {
                createMemoryCardActivity.selectedType = 1;
                createMemoryCardActivity.selectedSize = 3;
            } else if (createMemoryCardActivity.binding.fourthSizeButton.isChecked()) {
                createMemoryCardActivity.selectedType = 1;
                createMemoryCardActivity.selectedSize = 4;
            } else if (createMemoryCardActivity.binding.otherTypeButton.isChecked()) {
                createMemoryCardActivity.selectedType = 2;
                createMemoryCardActivity.selectedSize = 0;
            } else {
                createMemoryCardActivity.selectedType = -1;
                createMemoryCardActivity.selectedSize = -1;
            }
            // Called only after both fields are set, so the activity sees a matching pair.
            createMemoryCardActivity.onSelectionChanged();
        }
    }

    public RadioCheckedListener(CreateMemoryCardActivity createMemoryCardActivity) {
        this.activity = createMemoryCardActivity;
    }
}
