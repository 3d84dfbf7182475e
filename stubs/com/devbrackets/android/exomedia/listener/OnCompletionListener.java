/* Stand-in for exomedia's listener of the same name: called when playback reaches the end. */
package com.devbrackets.android.exomedia.listener;

public interface OnCompletionListener {
    void onCompletion();
}
