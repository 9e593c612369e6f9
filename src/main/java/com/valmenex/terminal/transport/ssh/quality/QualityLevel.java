/*
 * Orders quality levels from Disabled to High and converts each level to and from its position.
 */
package com.valmenex.terminal.transport.ssh.quality;

public enum QualityLevel {
    Disabled,
    Low,
    Normal,
    Good,
    High;

    /**
     * Returns 0, which is Disabled, for null.
     */
    public static int indexOf(QualityLevel qualityLevel) {
        for (int i = 0; i < QualityLevel.values().length; i++) {
            if (QualityLevel.values()[i] == qualityLevel) {
                return i;
            }
        }
        return 0;
    }

    public static QualityLevel fromIndex(int index) {
        // Out-of-range indexes map to Disabled: fromIndex(4) is High, while fromIndex(5) and
        // fromIndex(-1) are Disabled.
        return index < QualityLevel.values().length && index >= 0 ? QualityLevel.values()[index] : QualityLevel.Disabled;
    }
}
