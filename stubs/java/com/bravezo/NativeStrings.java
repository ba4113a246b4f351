// Stand-in for the string table of the product's native (JNI) library, which can't be had and whose
// strings are hidden. It holds stand-in values only, never the hidden ones. MyApplication reads it into
// jniStrings; index 24 is the key that signs login bodies (HMAC), and the server stand-in
// (stubs/server) checks signatures with the same stand-in value.
package com.bravezo;

final class NativeStrings {

    private static final int SIZE = 25;

    private NativeStrings() {
    }

    static String[] get() {
        String[] strings = new String[SIZE];
        for (int i = 0; i < SIZE; i++) {
            strings[i] = "stand-in-string-" + i;
        }
        return strings;
    }
}
