/*
 * Collects a name and a kind for a new memory card. The five option buttons each get a
 * RadioCheckedListener bound to this activity, which writes selectedType and selectedSize into the
 * public fields. onSelectionChanged then enables or disables the create button from them, and the
 * create click listener reads the same fields.
 */
package xyz.calvevia.android;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;

import app.listeners.CreateMemoryCardClickListener;
import app.listeners.RadioCheckedListener;

/**
 * Asks for a new memory card's name and kind. The option buttons set selectedType and
 * selectedSize through RadioCheckedListener; the create button hands them to the core.
 */
public class CreateMemoryCardActivity extends AppCompatActivity {
    public Binding binding;
    public RadioButton[] optionButtons;
    /**
     * -1 means no choice yet; a negative selectedType keeps the create button disabled.
     */
    public int selectedType = -1;
    public int selectedSize = -1;

    /** The views of activity_create_memory_card. */
    public static final class Binding {
        public final EditText nameInput;
        public final RadioButton firstSizeButton, secondSizeButton, thirdSizeButton, fourthSizeButton, otherTypeButton;
        public final Button createButton;

        Binding(AppCompatActivity activity) {
            nameInput = activity.findViewById(R.id.name_input);
            firstSizeButton = activity.findViewById(R.id.first_size_button);
            secondSizeButton = activity.findViewById(R.id.second_size_button);
            thirdSizeButton = activity.findViewById(R.id.third_size_button);
            fourthSizeButton = activity.findViewById(R.id.fourth_size_button);
            otherTypeButton = activity.findViewById(R.id.other_type_button);
            createButton = activity.findViewById(R.id.create_button);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_memory_card);
        setTitle(R.string.memory_card_title);
        binding = new Binding(this);
        optionButtons = new RadioButton[] {binding.firstSizeButton, binding.secondSizeButton,
                binding.thirdSizeButton, binding.fourthSizeButton, binding.otherTypeButton};
        // Each button gets its own listener instance, all pointing back at this activity.
        for (RadioButton button : optionButtons)
            button.setOnCheckedChangeListener(new RadioCheckedListener(this));
        binding.createButton.setOnClickListener(new CreateMemoryCardClickListener(this, 0));
        // Checked only after the listeners are attached, so the change runs through
        // RadioCheckedListener as a tap would; checked earlier, both fields would stay -1 until
        // the first tap.
        binding.firstSizeButton.setChecked(true);
    }

    /** Create is offered only while a type is chosen. */
    public void onSelectionChanged() {
        binding.createButton.setEnabled(selectedType >= 0);
    }
}
