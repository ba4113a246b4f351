/*
 * Gson maps a place as a name plus a nested location object. The nested Location keeps its id,
 * latitude and longitude as strings, so reading the JSON parses no numbers, and a missing key
 * leaves its value null.
 */
package zx.xz;

import com.google.gson.annotations.SerializedName;

/** A place found by search or named by a post. */
public class Place {

    @SerializedName("name")
    private String name;

    @SerializedName("location")
    private Location location;

    public String getName() {
        return name;
    }

    public Location getLocation() {
        return location;
    }

    /** Where the place is; the values are passed on as text (HashTagImagesProgram reads them as strings). */
    public static class Location {

        /**
         * Read from the key pk; like lat and lng, it stays text.
         */
        @SerializedName("pk")
        private String id;

        @SerializedName("lat")
        private String lat;

        @SerializedName("lng")
        private String lng;

        public String getId() {
            return id;
        }

        public String getLat() {
            return lat;
        }

        public String getLng() {
            return lng;
        }
    }
}
