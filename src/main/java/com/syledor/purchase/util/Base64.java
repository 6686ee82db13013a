package com.syledor.purchase.util;

/** Decoding is refused on purpose: the string EntryActivity passes here stays encoded. */
public class Base64 {
    public static byte[] decode(String s) {
        throw new UnsupportedOperationException("decoding refused");
    }
}
