package com.sun.jna;

/** The app's own string helper (not part of JNA). */
public final class a_2 {

    public static StringBuilder a(String s) {
        return new StringBuilder(s);
    }
}
