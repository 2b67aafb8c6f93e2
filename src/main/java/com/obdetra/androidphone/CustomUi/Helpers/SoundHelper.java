/*
 * Offers a static tap-sound entry point whose body is empty, so calling it does nothing.
 */
package com.obdetra.androidphone.CustomUi.Helpers;

public class SoundHelper {

    public static void playButtonTapSound() {
    }

}
