/* Stand-in for exomedia's listener of the same name: called once the player can start. */
package com.devbrackets.android.exomedia.listener;

public interface OnPreparedListener {
    void onPrepared();
}
