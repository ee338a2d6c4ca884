package com.alriren.provision;

public final class R {
    private R() {
    }
}
