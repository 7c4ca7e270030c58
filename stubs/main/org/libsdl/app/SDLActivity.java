// Stand-in for SDL's Java activity, with the native engine and renderer
// behind it: those are not rebuilt here. It keeps only the members that
// DrabeMexActivity overrides or calls, and starts no native code: it logs
// the libraries it would load and the arguments the native main would get.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    // The native libraries to load, the last one holding SDL_main.
    protected String[] getLibraries() {
        return new String[] { "SDL2", "main" };
    }

    // The arguments handed to SDL_main.
    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String library : getLibraries()) {
            Log.i(TAG, "load library " + library);
        }
        String[] arguments = getArguments();
        Log.i(TAG, "SDL_main arguments " + arguments.length + " " + Arrays.toString(arguments));
    }
}
