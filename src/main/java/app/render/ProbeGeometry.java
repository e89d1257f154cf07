/*
 * Describes a probe face as either linear (kind 1, length) or convex (kind 0, angle and radius),
 * with the unused fields left at 0. toString picks its wording by kind and formats with Locale.US,
 * so decimals always use a dot.
 */
package app.render;

import java.util.Locale;

public final class ProbeGeometry {
    public final int kind;
    public final float length;
    public final float angle;
    public final float radius;

    public ProbeGeometry(float length) {
        this.length = length;
        this.angle = 0;
        this.radius = 0;
        this.kind = 1;
    }

    public ProbeGeometry(float angle, float radius) {
        this.length = 0;
        this.angle = angle;
        this.radius = radius;
        this.kind = 0;
    }

    @Override
    public final String toString() {
        if (this.kind == 1) {
            return String.format(Locale.US, "ProbeGeometricFeatures { Linear, Length = %.1f mm }", this.length);
        }
        return String.format(Locale.US, "ProbeGeometricFeatures { Convex, Radius = %.1f mm, Angle = %.2f radians }", this.radius, this.angle);
    }
}
