package ru.ixsalia.interfaces;

/**
 * Receiver of CallbackNotifier's two calls.
 */
public interface CallBackInterface {

    void notifyRecieved();

    void notifyRecieved2();
}
