/*
 * A hashtag as Gson reads it from JSON; only its name is kept.
 */
package zx.xz;

import com.google.gson.annotations.SerializedName;

public class HashTag {

    @SerializedName("name")
    private String name;

    public String getName() {
        return name;
    }
}
