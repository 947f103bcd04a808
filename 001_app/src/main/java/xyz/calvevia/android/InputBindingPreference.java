/*
 * A settings row that shows and edits the input bindings stored under its key: pad buttons and
 * axes, hotkeys, or a pad's vibration motor. onBindViewHolder picks an icon from bindingType and
 * bindingName. refreshSummary reads the stored string set, from the PreferenceDataStore when one
 * is set and otherwise from the default shared preferences, and writes a readable summary into
 * valueView. onClick branches on bindingMode: vibration mode lists the vibrators of connected game
 * devices and stores the chosen one, macro editor mode opens an editor sheet, and any other mode
 * opens a binding dialog or a list of existing bindings. The removal methods and onVibratorChosen
 * end by updating the cached bindings and summary, so the row keeps matching the store.
 */
package xyz.calvevia.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.CombinedVibration;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.InputDevice;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceDataStore;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceViewHolder;

import app.listeners.BindingClearListener;
import app.listeners.ControllerBindingDialog;
import app.listeners.DialogClickListener;
import app.listeners.DismissClickListener6;
import app.listeners.DismissHandler;
import app.listeners.DismissOnClickListener2;
import app.listeners.FilePreferenceStore;
import app.listeners.InputBindingLongClickListener;
import app.listeners.MacroButtonEditorSheet;
import app.listeners.MultiBindingClickListener;

import java.util.ArrayList;
import java.util.Set;

public class InputBindingPreference extends Preference {
	public String bindingName;
	public String displayName;
	public String summary;
	public TextView valueView;
	/**
	 * Selects the onClick branch and whether a long-press listener is attached, and is passed
	 * unchanged to ControllerBindingDialog.
	 */
	public int bindingMode = MODE_ANY;
	/**
	 * Cached copy of the stored set, reloaded by refreshSummary; null when nothing is stored under
	 * the key, and set to null by both remove methods.
	 */
	public Set<String> bindings;

	// 1 = pad button/axis, 2 = vibration motor, 3 = hotkey
	public int bindingType = 1;

	private static final int MODE_ANY = 1;
	private static final int MODE_VIBRATION = 2;
	private static final int MODE_MACRO_EDITOR = 3;

	/**
	 * port and macroIndex are handed only to the macro editor sheet; padFragment must be non-null
	 * in macro editor mode because its child fragment manager hosts that sheet.
	 */
	public int port = -1;
	public int macroIndex = -1;
	public Fragment padFragment = null;

	public InputBindingPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		setLayoutResource(R.layout.layout_controller_binding_preference);
		setIconSpaceReserved(false);
	}

	/**
	 * The superclass always receives defStyleAttr 0, whatever defStyle is.
	 */
	public InputBindingPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, 0);
		setLayoutResource(R.layout.layout_controller_binding_preference);
		setIconSpaceReserved(false);
	}

	/**
	 * Switches this row to vibrator selection for one pad. The string passed to setKey is built from
	 * both arguments, e.g. pad 1 and "Motor" give "Pad1/Motor".
	 */
	public final void setPadBinding(int padIndex, String bindingName, String bindingTitle) {
		this.port = padIndex;
		this.bindingName = bindingName;
		this.displayName = bindingTitle;
		this.bindingMode = MODE_VIBRATION;
		this.bindingType = 2;
		setKey(FileHelper.format("Pad%d/%s", padIndex, bindingName));
		// Reloads from the new key so the row shows the vibrator already stored for this pad.
		refreshSummary();
	}

	@Override
	public final void onBindViewHolder(PreferenceViewHolder prefView) {
		super.onBindViewHolder(prefView);

		final ImageView iconView = (ImageView)prefView.findViewById(R.id.controller_binding_icon);
		final TextView nameView = (TextView)prefView.findViewById(R.id.controller_binding_name);
		this.valueView = (TextView)prefView.findViewById(R.id.controller_binding_value);

		int resId;
		// Types 1 and 3 switch on bindingName, so it must be non-null for them: a String switch on
		// null throws NullPointerException.
		switch (this.bindingType) {
			case 1: {
				switch (this.bindingName) {
					case "Up":
						resId = R.drawable.ic_controller_up_button;
						break;
					case "Right":
						resId = R.drawable.ic_controller_right_button;
						break;
					case "Down":
						resId = R.drawable.ic_controller_down_button;
						break;
					case "Left":
						resId = R.drawable.ic_controller_left_button;
						break;
					case "Triangle":
						resId = R.drawable.ic_controller_triangle_button;
						break;
					case "Circle":
						resId = R.drawable.ic_controller_circle_button;
						break;
					case "Cross":
						resId = R.drawable.ic_controller_cross_button;
						break;
					case "Square":
						resId = R.drawable.ic_controller_square_button;
						break;
					case "Start":
						resId = R.drawable.ic_controller_start_button;
						break;
					case "Select":
						resId = R.drawable.ic_controller_select_button;
						break;
					case "L1":
						resId = R.drawable.ic_controller_l1_button;
						break;
					case "L2":
						resId = R.drawable.ic_controller_l2_button;
						break;
					case "R1":
						resId = R.drawable.ic_controller_r1_button;
						break;
					case "R2":
						resId = R.drawable.ic_controller_r2_button;
						break;
					case "L3":
						resId = R.drawable.ic_controller_l3_button;
						break;
					case "R3":
						resId = R.drawable.ic_controller_r3_button;
						break;
					// Left and right stick directions share one arrow icon per direction.
					case "LLeft":
					case "RLeft":
						resId = R.drawable.ic_baseline_keyboard_arrow_left_24;
						break;
					case "LRight":
					case "RRight":
						resId = R.drawable.ic_baseline_keyboard_arrow_right_24;
						break;
					case "LUp":
					case "RUp":
						resId = R.drawable.ic_baseline_arrow_upward_24;
						break;
					case "LDown":
					case "RDown":
						resId = R.drawable.ic_baseline_arrow_downward_24;
						break;
					case "Pressure":
						resId = R.drawable.ic_controller_pressure_modifier;
						break;
					case "Macro1":
						resId = R.drawable.ic_controller_m1_button;
						break;
					case "Macro2":
						resId = R.drawable.ic_controller_m2_button;
						break;
					case "Macro3":
						resId = R.drawable.ic_controller_m3_button;
						break;
					case "Macro4":
						resId = R.drawable.ic_controller_m4_button;
						break;
					default:
						resId = R.drawable.ic_baseline_radio_button_unchecked_24;
						break;
				}
			} break;
			case 2:
				resId = R.drawable.ic_baseline_vibration_24;
				break;
			case 3: {
				switch (this.bindingName) {
					case "QuickSave":
						resId = R.drawable.ic_controller_quick_save_button;
						break;
					case "QuickLoad":
						resId = R.drawable.ic_controller_quick_load_button;
						break;
					case "ToggleFrameLimit":
						resId = R.drawable.ic_controller_toggle_speed_limit;
						break;
					case "ToggleTurbo":
						resId = R.drawable.ic_controller_toggle_turbo;
						break;
					case "TogglePause":
						resId = R.drawable.ic_controller_pause_button;
						break;
					case "ToggleSlowMotion":
						resId = R.drawable.ic_controller_toggle_slowmo;
						break;
					default:
						resId = R.drawable.ic_baseline_app_shortcut_24;
						break;
				}
			} break;
			// Any bindingType other than 1, 2 or 3 gets a generic checked icon.
			default:
				resId = R.drawable.ic_baseline_radio_button_checked_24;
				break;
		}

		iconView.setImageDrawable(ContextCompat.getDrawable(getContext(), resId));
		nameView.setText(this.displayName);
		// Runs after valueView is looked up, so the summary written by updateValueView reaches the
		// freshly bound view.
		refreshSummary();

		// Only button, axis and hotkey rows get the long-press action; vibration and macro rows do
		// not.
		if ((this.bindingMode != MODE_VIBRATION) && (this.bindingMode != MODE_MACRO_EDITOR)) {
			View itemView = prefView.itemView;
			if (itemView != null) {
				itemView.setOnLongClickListener(new InputBindingLongClickListener(this));
			}
		}
	}

	/**
	 * Reloads bindings from storage, builds the summary text and pushes it to valueView if one is
	 * bound.
	 */
	public final void refreshSummary() {
		PreferenceDataStore store = getPreferenceDataStore();
		if (store != null)
			this.bindings = store.getStringSet(getKey(), null);
		else
			this.bindings = PreferenceHelpers.getStringSet(PreferenceManager.getDefaultSharedPreferences(getContext()), getKey());
		if (this.bindings != null && !this.bindings.isEmpty()) {
			String summaryText;
			// Macro rows also read two sibling keys: for key K, the string K + "Binds" and the int
			// K + "Frequency".
			if (this.bindingMode == MODE_MACRO_EDITOR) {
				summaryText = InputBindingPreference.summarizeBindings(getContext(), this.bindings);
				String extraParams;
				int freq = 0;
				if (store != null) {
					extraParams = store.getString(getKey() + "Binds", "");
					freq = store.getInt(getKey() + "Frequency", 0);
				} else {
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
					extraParams = sp.getString(getKey() + "Binds", "");
					freq = sp.getInt(getKey() + "Frequency", 0);
				}
				// The summary is only reformatted when the extra binds string is non-empty; a
				// frequency of 0 picks the no-repeat wording.
				if (!TextUtils.isEmpty(extraParams)) {
					if (summaryText == null)
						summaryText = "N/A";
					if (freq != 0) {
						summaryText = getContext().getString(R.string.edit_macro_button_summary_repeat, summaryText, extraParams, freq);
					} else {
						summaryText = getContext().getString(R.string.edit_macro_button_summary_no_repeat, summaryText, extraParams);
					}
				}
			} else {
				summaryText = InputBindingPreference.summarizeBindings(getContext(), this.bindings);
			}
			this.summary = summaryText;
		} else {
			// A null or empty set shows the no-binding text.
			this.summary = getContext().getString(R.string.controller_binding_dialog_no_binding);
		}
		updateValueView();
	}

	public final void updateValueView() {
		if (this.valueView != null) {
			this.valueView.setText(this.summary);
		}
	}

	@Override
	public final void onClick() {
		final int mode = this.bindingMode;
		if (mode == MODE_VIBRATION) {
			final ArrayList<String> bindNames = new ArrayList<String>();
			final ArrayList<String> bindDescriptions = new ArrayList<String>();
			final ArrayList<Pair<VibratorManager, Vibrator>> vibrators = new ArrayList<Pair<VibratorManager, Vibrator>>();
			// The first element of the cached set, if any, is treated as the currently chosen
			// vibrator so it can be preselected.
			String selectedBindName = null;
			if (this.bindings != null) {
				for (String binding : this.bindings) {
					selectedBindName = binding;
					break;
				}
			}

			// -1 tells setSingleChoiceItems to preselect nothing; it stays -1 when the stored
			// vibrator is not connected.
			int initIndex = -1;
			int[] devices = InputDevice.getDeviceIds();
			for (int deviceId : devices) {
				InputDevice dev = InputDevice.getDevice(deviceId);
				if (dev != null) {
					// Only devices that pass both checks are offered, and a device may contribute
					// several vibrators.
					if (EmulationSurfaceView.isGameDevice(dev) && EmulationSurfaceView.isBindableDevice(dev)) {
						boolean useLegacyVibrator = true;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
							// Android 12 added VibratorManager, which handles vibrator devices
							// Each controller can be paired with several vibrators
							VibratorManager vm = dev.getVibratorManager();
							if (vm != null) {
								int[] vibratorIds = vm.getVibratorIds();
								if (vibratorIds != null) {
									int vibratorIndex = 0;
									for (int vibrId : vibratorIds) {
										Vibrator v = vm.getVibrator(vibrId);
										if (v != null && v.hasVibrator()) {
											// The index counts only vibrators that report
											// hardware, not raw ids, so the second usable vibrator
											// of a device becomes descriptor + "/Vibrator1".
											String bindingStr = FileHelper.format("%s/Vibrator%d", dev.getDescriptor(), vibratorIndex);
											String bindingDescription = describeBinding(bindingStr);
											if (TextUtils.equals(bindingStr, selectedBindName))
												initIndex = bindNames.size();
											// bindNames, bindDescriptions and vibrators are filled
											// together, so one index refers to the same vibrator
											// in all three. onVibratorChosen relies on this.
											bindNames.add(bindingStr);
											bindDescriptions.add(bindingDescription);
											vibrators.add(new Pair<>(vm, v));
											++vibratorIndex;
										}
									}
									// The legacy single-vibrator path runs only when the manager
									// yielded no usable vibrator, or on API levels below 31.
									if (vibratorIndex > 0)
										useLegacyVibrator = false;
								}
							}
						}
						if (useLegacyVibrator) {
							Vibrator v = dev.getVibrator();
							if (v != null && v.hasVibrator()) {
								// The legacy path always uses index 0 and labels the entry with
								// the device name. It stores a null manager, which makes
								// onVibratorChosen call Vibrator.vibrate directly.
								String bindingStr = FileHelper.format("%s/Vibrator0", dev.getDescriptor());
								if (TextUtils.equals(bindingStr, selectedBindName))
									initIndex = bindNames.size();
								bindNames.add(bindingStr);
								bindDescriptions.add(dev.getName());
								vibrators.add(new Pair<>(null, v));
							}
						}
					}
				}
			}

			// With no usable vibrator there is nothing to choose, so the user gets a toast and no
			// dialog opens.
			if (bindNames.isEmpty()) {
				Toast.makeText(getContext(), R.string.binding_no_vibrators_found, Toast.LENGTH_LONG).show();
				return;
			}

			final String[] descriptionsArray = new String[bindDescriptions.size()];
			bindDescriptions.toArray(descriptionsArray);
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
			alertBuilder.setTitle(R.string.select_vibrator_binding);
			// A tap stores the chosen binding and test-buzzes it; which is the index shared by
			// bindNames and vibrators.
			alertBuilder.setSingleChoiceItems(descriptionsArray, initIndex, (dialog, which) ->
					onVibratorChosen(this, bindNames, vibrators, dialog, which)
			);
			alertBuilder.setNegativeButton(R.string.dialog_cancel, DismissClickListener6.CLOSE_INSTANCE);
			// The neutral button offers clearing the stored vibrator instead of choosing one.
			alertBuilder.setNeutralButton(R.string.controller_binding_dialog_clear, new BindingClearListener(this));
			Dialog dialog = alertBuilder.create();

			dialog.show();
		}
		else if (mode == MODE_MACRO_EDITOR) {
			// The editor receives the data store only when it is a FilePreferenceStore; otherwise
			// it gets null.
			PreferenceDataStore ds = getPreferenceDataStore();
			FilePreferenceStore fps = null;
			if (ds instanceof FilePreferenceStore)
				fps = (FilePreferenceStore) ds;
			final MacroButtonEditorSheet dialog = new MacroButtonEditorSheet(this.port, this.macroIndex, fps);
			dialog.show(this.padFragment.getChildFragmentManager(), "EditMacroButtonFragment");
			dialog.dismissListener = new DismissHandler(this, 1);
		}
		else {
			// More than one binding opens the list of bindings; zero or one goes straight to the
			// binding dialog.
			if (this.bindings != null && this.bindings.size() > 1) {
				showMultiBindingDialog();
			} else {
				PreferenceDataStore ds = getPreferenceDataStore();
				FilePreferenceStore fps = null;
				if (ds instanceof FilePreferenceStore)
					fps = (FilePreferenceStore) ds;
				// The dialog receives the key, the current summary and the row's mode, and the
				// same DismissHandler type as the macro sheet is attached.
				ControllerBindingDialog dialog = new ControllerBindingDialog(getContext(), fps, displayName, getKey(), null, summary, mode, false);
				dialog.setOnDismissListener(new DismissHandler(this, 1));
				dialog.show();
			}
		}
	}

	public final void showMultiBindingDialog() {
		// onClick() sends null or empty sets to the binding dialog rather than back here, so this
		// fallback cannot loop.
		if (this.bindings == null || this.bindings.isEmpty()) {
			onClick();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		// One extra slot holds the add-new entry as the last item; with 2 bindings there are 3
		// items and index 2 is add-new.
		final String[] bindingStrings = new String[this.bindings.size()+1];
		// bindingNames lines up with the first entries of bindingStrings, giving the click
		// listener both the raw and the displayed form of each binding.
		final String[] bindingNames = new String[this.bindings.size()];
		int i = 0;
		for (String binding : this.bindings) {
			bindingNames[i] = binding;
			bindingStrings[i] = describeBinding(binding);
			i++;
		}
		bindingStrings[i] = getContext().getString(R.string.controller_binding_add_new_multibinding);

		String dialogTitle = getContext().getString(R.string.controller_binding_multibind_title, this.displayName);
		builder.setTitle(dialogTitle);
		builder.setItems(bindingStrings, new MultiBindingClickListener(this, bindingNames, bindingStrings));
		builder.setPositiveButton(R.string.dialog_close, DismissOnClickListener2.DISMISS);
		// Besides the per-binding items, the neutral button clears the bindings.
		builder.setNeutralButton(R.string.controller_binding_dialog_clear, new DialogClickListener(this, 1));

		Dialog dialog = builder.create();

		dialog.show();
	}

	/**
	 * Returns null for a null or empty set, a count message for more than one binding, and
	 * otherwise the description of the single binding.
	 */
	public static String summarizeBindings(Context context, Set<String> bindings) {
		if (bindings == null) {
			return null;
		} else if (bindings.size() > 1) {
			// For a set of 3 bindings, the count 3 is substituted into the multiple-bindings
			// string.
			return String.format(context.getString(R.string.controller_binding_multiple_bindings), bindings.size());
		} else {
			for (String binding : bindings) {
				return describeBinding(binding);
			}
		}

		return null;
	}

	/**
	 * Splits a combined binding on '&' and, for each part, replaces the device descriptor before
	 * the first '/' with the connected device's name and id. Disconnected devices get "[??]", and
	 * the parts are joined with " & ". For example, "D1/B0&D2/A1" with only D1 connected as "Pad"
	 * with id 5 gives "Pad[5]/B0 & D2[??]/A1".
	 */
	public static String describeBinding(String binding) {
		if (TextUtils.isEmpty(binding))
			return "";
		String[] bindings = binding.split("&");
		String[] outStr = new String[bindings.length];
		for (int i = 0; i < bindings.length; i++) {
			String curBind = bindings[i];
			int slashIndex = curBind.indexOf('/');
			String devDesc;
			String inputPart;
			if (slashIndex >= 0) {
				devDesc = curBind.substring(0, slashIndex).trim();
				// inputPart keeps its leading slash, so the formats below need no separator of
				// their own.
				inputPart = curBind.substring(slashIndex).trim();
			} else {
				devDesc = curBind.trim();
				inputPart = "";
			}
			int devId = -1;
			int[] devs = InputDevice.getDeviceIds();
			for (int j = 0; j < devs.length; j++) {
				InputDevice dev = InputDevice.getDevice(devs[j]);
				if (dev != null && dev.getDescriptor().equals(devDesc)) {
					devDesc = dev.getName();
					devId = dev.getId();
					break;
				}
			}
			// Shorten very long device names
			if (devDesc.length() > 40) {
				int len = 20;
				devDesc = devDesc.substring(0, len) + "..." + devDesc.substring(devDesc.length() - len, devDesc.length());
			}
			// devId stays -1 when no connected device has a matching descriptor.
			if (devId >= 0)
				curBind = FileHelper.format("%s[%d]%s", devDesc, devId, inputPart);
			else
				curBind = FileHelper.format("%s[??]%s", devDesc, inputPart);
			outStr[i] = curBind;
		}
		return String.join(" & ", outStr);
	}

	/**
	 * Only queues the removal on the caller's editor, so the caller must still apply or commit it;
	 * any exception from remove is ignored, and the cached state is still reset.
	 */
	public final void removeFromEditor(SharedPreferences.Editor editor) {
		try {
			editor.remove(getKey());
		} catch (Exception ignored) { }
		this.bindings = null;
		this.summary = getContext().getString(R.string.controller_binding_dialog_no_binding);
		updateValueView();
	}

	/**
	 * Reloads from storage after a dialog closes, since the dialog may have changed the stored
	 * bindings.
	 */
	public final void onDialogDismissed() {
		refreshSummary();
	}

	/**
	 * Removes the key through the file store directly, then resets the cached bindings and summary
	 * the same way removeFromEditor does.
	 */
	public final void removeFromStore(FilePreferenceStore store) {
		store.remove(getKey());
		this.bindings = null;
		this.summary = getContext().getString(R.string.controller_binding_dialog_no_binding);
		updateValueView();
	}

	/**
	 * which indexes bindNames and pairs in parallel, as built in onClick(). commit() writes the shared
	 * preferences synchronously.
	 */
	public static void onVibratorChosen(InputBindingPreference preference, ArrayList bindNames, ArrayList pairs, DialogInterface dialog, int which)
	{
		PreferenceDataStore store = preference.getPreferenceDataStore();
		if (store != null)
			store.putString(preference.getKey(), (String) bindNames.get(which));
		else
			preference.getSharedPreferences().edit().putString(preference.getKey(), (String) bindNames.get(which)).commit();
		// The new summary is built before the dialog is dismissed.
		preference.refreshSummary();
		dialog.dismiss();
		Pair<VibratorManager, Vibrator> vibr = (Pair<VibratorManager, Vibrator>) pairs.get(which);
		// A 500 ms one-shot at amplitude 255, the maximum VibrationEffect accepts, gives the user
		// a test buzz of the chosen motor.
		final VibrationEffect effect = VibrationEffect.createOneShot(500, 255);
		// Uses the manager only on API 31+ when one was recorded; pairs from the legacy path carry
		// a null manager and take the else branch.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && vibr.first != null) {
			vibr.first.vibrate(CombinedVibration.startParallel()
					.addVibrator(vibr.second.getId(), effect).combine());
		}
		else
			vibr.second.vibrate(effect);
	}
}
