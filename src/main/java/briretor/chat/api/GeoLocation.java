/*
 * Holds an immutable latitude/longitude pair and converts it to and from a "latitude,longitude"
 * text form. toLocationString writes six decimals per value, and fromLocationString reads the same
 * form back. equals and hashCode both work on the exact bits of each double, so two locations
 * match only when both coordinates are identical.
 */
package briretor.chat.api;

import java.util.Locale;

public final class GeoLocation {

    private final double latitude;
    private final double longitude;

    public GeoLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Returns null for a null location; otherwise latitude then longitude with six decimals each and
     * a dot in any locale, e.g. (1.5, -2.25) gives "1.500000,-2.250000".
     */
    public static String toLocationString(GeoLocation location) {
        return location != null ? String.format(Locale.US, "%f,%f", location.getLatitude(), location.getLongitude()) : null;
    }

    /**
     * Returns null for null input, for text that doesn't split into exactly two comma-separated
     * parts, or when either part isn't a number. For example, "1.5,-2.25" gives (1.5, -2.25),
     * while "1,2,3" and "a,b" give null.
     */
    public static GeoLocation fromLocationString(String locationString) {
        GeoLocation location = null;
        if (locationString != null) {
            final String[] segs = locationString.split(",");
            if (segs.length == 2) {
                try {
                    final double latitude = Double.parseDouble(segs[0]);
                    final double longitude = Double.parseDouble(segs[1]);
                    location = new GeoLocation(latitude, longitude);
                } catch (NumberFormatException e) {
                    // Ignore
                }
            }
        }
        return location;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        return "Location{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GeoLocation)) return false;

        GeoLocation location = (GeoLocation) o;

        // Double.compare treats NaN as equal to NaN and tells 0.0 from -0.0, matching the
        // doubleToLongBits values that hashCode uses.
        if (Double.compare(location.latitude, latitude) != 0) return false;
        if (Double.compare(location.longitude, longitude) != 0) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        temp = Double.doubleToLongBits(latitude);
        // Folds the 64-bit pattern into an int by XORing its high half with its low half.
        result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(longitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }
}
