/*
 * Click handler whose type picks the action. Type 0 validates the create-memory-card form and
 * creates the card through NativeLibrary. Any other type casts the target to
 * MacroButtonEditorSheet and calls adjustPressure with 0.01.
 */
package app.listeners;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import xyz.calvevia.android.CreateMemoryCardActivity;
import xyz.calvevia.android.FileHelper;
import xyz.calvevia.android.NativeLibrary;

public final class CreateMemoryCardClickListener implements View.OnClickListener {
    public final int type;
    public final Object activity;

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0: {
                CreateMemoryCardActivity createMemoryCardActivity = (CreateMemoryCardActivity) this.activity;
                String name = createMemoryCardActivity.binding.nameInput.getText().toString();
                // The name must be non-empty and at least 5 characters long, and both the type and
                // size selections must be non-negative. For example, "card" has 4 characters and
                // fails, and nothing happens, not even a toast.
                if (!TextUtils.isEmpty(name) && name.length() >= 5 && createMemoryCardActivity.selectedType >= 0 && createMemoryCardActivity.selectedSize >= 0) {
                    // A non-null info result is taken to mean the name is already in use, so only
                    // a toast is shown and no card is created.
                    if (NativeLibrary.getMemoryCardInfo(name) != null) {
                        Toast.makeText(createMemoryCardActivity, FileHelper.format("A memory card named '%s' already exists.", name), Toast.LENGTH_LONG).show();
                    } else if (NativeLibrary.createMemoryCard(name, createMemoryCardActivity.selectedType, createMemoryCardActivity.selectedSize)) {
                        Toast.makeText(createMemoryCardActivity, FileHelper.format("Memory card '%s' created.", name), Toast.LENGTH_LONG).show();
                        // Set only after a successful create; otherwise the activity stays open.
                        createMemoryCardActivity.setResult(Activity.RESULT_OK);
                        createMemoryCardActivity.finish();
                    }
                }
                return;
            }
            // Every type other than 0 lands here, and the object must then be a
            // MacroButtonEditorSheet or the cast throws.
            default: {
                ((MacroButtonEditorSheet) this.activity).adjustPressure(0.01F);
                return;
            }
        }
    }

    public CreateMemoryCardClickListener(Object activity, int type) {
        this.type = type;
        this.activity = activity;
    }
}
