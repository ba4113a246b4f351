/*
 * The list starts empty, so a reply lacking the suggestions key yields an empty list instead of
 * null.
 */
package zx.xz;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SuggestionResponse {

    @SerializedName("suggestions")
    private List<Suggestion> suggestions = new ArrayList<>();

    public List<Suggestion> getSuggestions() {
        return suggestions;
    }
}
