/*
 * Declares a single callback that receives a changed name.
 */
package ru.cynetra.chatvdvoem;

interface DialogListener {
    void onNameChanged(String name);
}
