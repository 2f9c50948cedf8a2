package nz.tormetec.android.geologicalinspector;

import android.location.Location;
import android.support.annotation.NonNull;

/**
 * Formats coordinates as degrees, minutes and seconds. The sign becomes the suffix: negative
 * latitudes read S and negative longitudes W.
 */
public class LocationConverter {
    public static String getLatitudeAsDMS(Location location, int decimalPlace) {
        String strLatitude =
                Location.convert(Math.abs(location.getLatitude()), Location.FORMAT_SECONDS);
        strLatitude = replaceDelimiters(strLatitude ,decimalPlace);
        return strLatitude + (location.getLatitude() < 0 ? " S" : " N");
    }

    public static String getLongitudeAsDMS(Location location, int decimalPlace) {
        String strLongitude =
                Location.convert(Math.abs(location.getLongitude()), Location.FORMAT_SECONDS);
        strLongitude = replaceDelimiters(strLongitude ,decimalPlace);
        return strLongitude + (location.getLongitude() < 0 ? " W" : " E");
    }

    @NonNull
    private static String replaceDelimiters(String str, int decimalPlace) {
        // str = xx:xx:xx.xx
        // Replace first ':' with a degree symbol, and second with apostrophe for display
        // Add a " symbol to the end
        str = str.replaceFirst(":", "°").replaceFirst(":", "'");
        int pointIndex = str.indexOf(".");
        int endIndex = pointIndex + 1 + decimalPlace;
        // only cut decimals when the seconds actually have a fractional part
        if (pointIndex >= 0 && endIndex < str.length()) {
            str = str.substring(0, endIndex);
        }
        // With decimalPlace 0, the cut leaves a trailing ".", which is removed so the result reads
        // 45" rather than 45.".
        if (str.endsWith(".")) {
            str = str + "\"";
            str = str.replace(".\"", "\"");
        } else {
            str = str + "\"";
        }
        return str;
    }
}
