/*
 * Gson's view of a picture's versions; the candidates list stays null when the reply lacks that
 * key.
 */
package zx.xz;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** The sizes a picture is served in, largest first. */
public class MediaContainer {

    @SerializedName("candidates")
    private List<ImageCandidate> candidates;

    public List<ImageCandidate> getCandidates() {
        return candidates;
    }
}
