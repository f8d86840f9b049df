package ru.ixsalia.interfaces;

/**
 * A check box of the order settings list was pressed.
 */
public interface SetupCBPressedListener {

    void onCheckBoxPressed(boolean checked, int childPosition);
}
