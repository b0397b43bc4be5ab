package com.ralsator.souratalkahfmichary;

import android.content.Context;

/**
 * Gives the class names of the screens that a dashboard's items open, in item order.
 */
public interface ClassNamesProvider {
    /**
     * Entry i names the screen that the grid item at position i opens.
     */
    String[] getClassNamesArray(Context context);
}
