/*
 * A place search reply; the list is empty, not null, when the reply has no items key.
 */
package zx.xz;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class PlaceSearchResponse {

    @SerializedName("items")
    private List<Place> places = new ArrayList<>();

    public List<Place> getPlaces() {
        return places;
    }
}
