package com.dorrazo.mp3.offline;

/**
 * Resource arrays the views read.
 */
public final class AppResources {
    private AppResources() {
    }

    public static final class Styleable {
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;

        private Styleable() {
        }
    }
}
