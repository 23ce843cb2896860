/*
 * Mutable box for an int that callers can share and update.
 */
package ru.beldelix;

public class IntHolder {
    public int value;

    public IntHolder() {
        value = value;
    }

    public IntHolder(int value) {
        this.value = value;
    }
}
