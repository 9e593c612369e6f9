/*
 * Lists the key algorithms on offer and maps each one to JSch's KeyPair type constant.
 */
package com.valmenex.terminal.transport.ssh.keys;

import com.jcraft.jsch.KeyPair;

public enum KeyType {
    RSA,
    DSA,
    ECDSA;

    /**
     * A null argument throws NullPointerException from the switch; the default branch falls back
     * to RSA.
     */
    public static int toCode(KeyType keyType) {

        switch (keyType) {

            case DSA:
                return KeyPair.DSA;

            case RSA:
                return KeyPair.RSA;

            case ECDSA:
                return KeyPair.ECDSA;

            default:
                return KeyPair.RSA;
        }
    }
}
