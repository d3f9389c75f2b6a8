package com.calderen.moadian;

import com.calderen.moadian.net.MoadianNetworkBootstrap;

/**
 * Non-Application entry point; applies the network bootstrap before launching the JavaFX app.
 */
public final class Launcher {

    public static void main(String[] args) {
        // Runs first so its settings are in place before JavaFX starts or any request is made.
        MoadianNetworkBootstrap.apply();
        App.main(args);
    }
}
