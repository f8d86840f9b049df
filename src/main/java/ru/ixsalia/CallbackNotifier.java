/*
 * Holds one callback given at construction and forwards doCall and doCall2 to its two notification
 * methods.
 */
package ru.ixsalia;

import ru.ixsalia.interfaces.CallBackInterface;

public class CallbackNotifier {

    private CallBackInterface callback;

    public CallbackNotifier(CallBackInterface callback) {
        this.callback = callback;
    }

    /**
     * callback must be non-null.
     */
    public void doCall() {
        callback.notifyRecieved();
    }

    public void doCall2() {
        callback.notifyRecieved2();
    }
}
