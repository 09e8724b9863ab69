/*
 * Sets up three NumberPickers to show string lists with an invisible selection divider.
 * setDividerDrawable swaps NumberPicker's private divider drawable by reflection. initPickers
 * applies it to each picker before setting ranges and labels.
 */
package com.tortano.handheldneighbor.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.NumberPicker;

import java.lang.reflect.Field;

public class NumberPickerUtils {
    public static void setDividerDrawable(Context context, NumberPicker picker, Drawable drawable) {
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            // The private field is found by name; if it is absent the loop ends with no change,
            // and any reflection error is only printed.
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    pf.set(picker, drawable);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void initPickers(Context context, NumberPicker[] pickers, String[][] pickersValues) {
        // Colour 0x00ffffff has zero alpha, so the divider draws nothing. Callers must pass at
        // least three pickers and three value arrays.
        setDividerDrawable(context, pickers[0], new ColorDrawable(0x00ffffff));
        pickers[0].getChildAt(0).setFocusable(false);

        setDividerDrawable(context, pickers[1], new ColorDrawable(0x00ffffff));
        pickers[1].getChildAt(0).setFocusable(false);

        setDividerDrawable(context, pickers[2], new ColorDrawable(0x00ffffff));
        pickers[2].getChildAt(0).setFocusable(false);

        // The range runs from 0 to length minus 1, so each index maps to one label. NumberPicker
        // rejects displayed values shorter than its range, so the maximum must come from the same
        // array.
        pickers[0].setMaxValue(pickersValues[0].length - 1);
        pickers[0].setMinValue(0);
        pickers[0].setValue(0);
        pickers[0].setDisplayedValues(pickersValues[0]);

        pickers[1].setMinValue(0);
        pickers[1].setMaxValue(pickersValues[1].length - 1);
        pickers[1].setValue(0);
        pickers[1].setDisplayedValues(pickersValues[1]);

        pickers[2].setMinValue(0);
        pickers[2].setMaxValue(pickersValues[2].length - 1);
        pickers[2].setValue(0);
        pickers[2].setDisplayedValues(pickersValues[2]);
    }
}
