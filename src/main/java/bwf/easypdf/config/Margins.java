package bwf.easypdf.config;

/**
 * Page margins in millimetres, the same on all four sides.
 */
public record Margins(double mm) {

    public static Margins of(final double mm) {
        return new Margins(mm);
    }
}
