/*
 * Lets list views report a tapped row's index and its new checked state.
 */
package com.gartalin.rxpad.views;

public interface ListViewItemCheckedCallback {
    void OnListItemChecked(int index, boolean checked);
}
