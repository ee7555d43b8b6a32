package com.tds.common.bridge;

/** Small stand-in replacement for the bridge service marker of the outside shared library com.tds.common. */
public interface IBridgeService {
}
