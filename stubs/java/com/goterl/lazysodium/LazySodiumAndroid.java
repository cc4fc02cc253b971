package com.goterl.lazysodium;

/**
 * Stand-in for lazysodium-android's LazySodiumAndroid. It is lazysodium-java's LazySodiumJava over
 * a SodiumAndroid, so the sealed boxes (cryptoBoxKeypair, cryptoBoxSeal, cryptoBoxSealOpen) are
 * real libsodium calls.
 */
public class LazySodiumAndroid extends LazySodiumJava {

    public LazySodiumAndroid(SodiumAndroid sodium) {
        super(sodium);
    }
}
