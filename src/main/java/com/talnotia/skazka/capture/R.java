package com.talnotia.skazka.capture;

/** Empty local resource stub. */
public final class R {
    private R() {
    }
}
