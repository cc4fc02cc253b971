package com.goterl.lazysodium;

/**
 * Stand-in for lazysodium-android's SodiumAndroid (its JNI library is built for Android only).
 * It hands on to lazysodium-java's SodiumJava, which loads the bundled libsodium for this machine
 * (Linux Arm or x86) through JNA, so every call does the real libsodium work.
 */
public class SodiumAndroid extends SodiumJava {

    public SodiumAndroid() {
        super();
    }
}
