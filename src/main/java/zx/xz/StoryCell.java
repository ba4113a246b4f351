/*
 * A plain holder set by its constructor; the flag tells an app cell from a user cell, and both use
 * the same picture and name fields.
 */
package zx.xz;

/** A cell of the story row: a user's stories or a suggested app. */
public class StoryCell {

    public String profilePicUrl;
    public String username;
    public boolean isSuggestion;

    public StoryCell(String profilePicUrl, String username, boolean isSuggestion) {
        this.profilePicUrl = profilePicUrl;
        this.username = username;
        this.isSuggestion = isSuggestion;
    }
}
