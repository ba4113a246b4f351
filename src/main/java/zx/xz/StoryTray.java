/*
 * Gson's wrapper for the tray key; groups starts empty, so a reply without tray still gives a
 * list.
 */
package zx.xz;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/** The story groups of the home feed. */
public class StoryTray {

    @SerializedName("tray")
    private List<StoryGroup> groups = new ArrayList<>();

    public List<StoryGroup> getGroups() {
        return groups;
    }
}
