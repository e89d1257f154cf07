package app.render;

import com.sun.jna.Platform;

/**
 * Platform-dependent constants.
 */
public final class PlatformOffsets {

    /**
     * All four values are fixed once at class load from the JNA Platform checks.
     */
    public static final int OFFSET_BASE;

    public static final int LONG_SIZE_FLAG;

    public static final int ALIGNMENT;

    public static final int WORD_SHIFT;

    static {
        // SPARC, PPC and MIPS start from 13, all other platforms from 14.
        boolean useAlternateBase = Platform.isSPARC() || Platform.isPPC() || Platform.isMIPS();
        int base = useAlternateBase ? 13 : 14;

        // The base grows by 16 on every platform.
        boolean is64BitPlatform = Platform.isSPARC() || Platform.isPPC() || Platform.isMIPS();
        base += is64BitPlatform ? 16 : 16;

        // The base ends as 29 on SPARC, PPC and MIPS and as 30 elsewhere.
        OFFSET_BASE = base;

        // 1 on SPARC, PPC and MIPS, otherwise 0.
        LONG_SIZE_FLAG = (Platform.isSPARC() || Platform.isPPC() || Platform.isMIPS()) ? 1 : 0;

        // 3 on SPARC, 4 on PPC and MIPS, otherwise 1.
        ALIGNMENT = Platform.isSPARC() ? 3
                : (Platform.isPPC() || Platform.isMIPS()) ? 4 : 1;

        // Same value on every platform.
        WORD_SHIFT = 2;
    }
}
