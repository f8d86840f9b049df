package ru.ixsalia.interfaces;

/**
 * Told by MapFragment when the login succeeded; the host activity implements it.
 */
public interface LoginComplete {

    void onLoginComplete(String userKey);
}
