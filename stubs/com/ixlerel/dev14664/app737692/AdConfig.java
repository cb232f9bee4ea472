package com.ixlerel.dev14664.app737692;

/**
 * Stand-in for the ad service's settings: where an ad would be placed.
 */
public final class AdConfig {
    private AdConfig() {
    }

    public enum Placement {
        CONTENT
    }
}
