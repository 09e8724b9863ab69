// Stand-in for Android-PickerView-Library's OptionsPickerView (not to be had): a dialog with a cancel and a confirm button over one wheel of options; confirm
// tells the listener the chosen position and closes the dialog.
package com.airsaid.pickerviewlibrary;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.ArrayList;

public class OptionsPickerView<T> {
    private final Dialog dialog;
    private final NumberPicker wheel;
    private final Button cancelButton;
    private final Button submitButton;
    private OnOptionsSelectListener listener;

    public OptionsPickerView(Context context) {
        dialog = new Dialog(context);
        cancelButton = new Button(context);
        submitButton = new Button(context);
        wheel = new NumberPicker(context);
        wheel.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        LinearLayout bar = new LinearLayout(context);
        bar.addView(cancelButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(submitButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(bar);
        root.addView(wheel);
        dialog.setContentView(root);
        cancelButton.setOnClickListener(v -> dialog.dismiss());
        submitButton.setOnClickListener(v -> {
            dialog.dismiss();
            if (listener != null) {
                listener.onOptionsSelect(wheel.getValue(), 0, 0);
            }
        });
    }

    // the options of the wheel
    public void setPicker(ArrayList<T> options) {
        String[] names = new String[options.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = String.valueOf(options.get(i));
        }
        wheel.setMinValue(0);
        wheel.setMaxValue(names.length - 1);
        wheel.setDisplayedValues(names);
        wheel.setValue(0);
    }

    // whether the wheel runs round from the last option to the first
    public void setCyclic(boolean cyclic) {
        wheel.setWrapSelectorWheel(cyclic);
    }

    public void setCancelText(String text) {
        cancelButton.setText(text);
    }

    public void setCancelTextColor(int color) {
        cancelButton.setTextColor(color);
    }

    public void setSubmitText(String text) {
        submitButton.setText(text);
    }

    public void setSubmitTextColor(int color) {
        submitButton.setTextColor(color);
    }

    public void setOnOptionsSelectListener(OnOptionsSelectListener listener) {
        this.listener = listener;
    }

    public void show() {
        dialog.show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    // told the chosen positions on confirm; one wheel, so the second and third are 0
    public interface OnOptionsSelectListener {
        void onOptionsSelect(int option1, int option2, int option3);
    }
}
