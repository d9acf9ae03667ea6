package com.zenvevel.padanalytics.manifest;

public final class R {
    private R() {}
}
