/*
 * Holds one replaceable value, letting anonymous callbacks hand a result back to their caller.
 */
package com.lorledex.vkdrive.data;

public class MutableHolder<T> {

    private T value;

    public MutableHolder(T initialValue) {
        setValue(initialValue);
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
