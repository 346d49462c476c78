package com.garsadex.plugin.capacitor;

public final class R {
    private R() {
    }
}
