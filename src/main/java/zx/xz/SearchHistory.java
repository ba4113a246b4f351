/*
 * Each kind of entry is one JSON array under its own key in a private preferences file. Every read
 * parses the whole array, and every add reads, rewrites and commits it whole. The public methods
 * only pick the key and a TypeToken, so Gson can rebuild the generic element type. Clearing
 * removes the key, and the next read falls back to an empty list.
 */
package zx.xz;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

/** The users, hashtags and places opened from search, oldest first, kept in SharedPreferences as JSON. */
public class SearchHistory {

    private static final String USERS = "users", TAGS = "tags", PLACES = "places";

    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    public SearchHistory(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("search_history", Context.MODE_PRIVATE);
    }

    public ArrayList<Author> getUsers() {
        return read(USERS, new TypeToken<ArrayList<Author>>() {}.getType());
    }

    public ArrayList<HashTag> getTags() {
        return read(TAGS, new TypeToken<ArrayList<HashTag>>() {}.getType());
    }

    public ArrayList<Place> getPlaces() {
        return read(PLACES, new TypeToken<ArrayList<Place>>() {}.getType());
    }

    public void add(Author user) {
        add(USERS, user, new TypeToken<ArrayList<Author>>() {}.getType());
    }

    public void add(HashTag tag) {
        add(TAGS, tag, new TypeToken<ArrayList<HashTag>>() {}.getType());
    }

    public void add(Place place) {
        add(PLACES, place, new TypeToken<ArrayList<Place>>() {}.getType());
    }

    public void clearUsers() {
        prefs.edit().remove(USERS).commit();
    }

    public void clearTags() {
        prefs.edit().remove(TAGS).commit();
    }

    public void clearPlaces() {
        prefs.edit().remove(PLACES).commit();
    }

    private <T> ArrayList<T> read(String key, Type type) {
        // A missing key reads as "[]", so a cleared or never-written history gives an empty list
        // rather than null.
        return gson.fromJson(prefs.getString(key, "[]"), type);
    }

    /** Appends the entry; one opened again moves to the end instead of being listed twice. */
    private <T> void add(String key, T entry, Type type) {
        ArrayList<T> list = read(key, type);
        String json = gson.toJson(entry);
        // The loop walks backwards so that removing index i does not shift entries still to be
        // checked. Entries count as equal when their JSON is identical, so every earlier copy
        // goes: [A,B] plus A becomes [B,A].
        for (int i = list.size() - 1; i >= 0; i--) {
            if (gson.toJson(list.get(i)).equals(json)) {
                list.remove(i);
            }
        }
        list.add(entry);
        // commit writes synchronously, so a getter called right after sees the new list.
        prefs.edit().putString(key, gson.toJson(list, type)).commit();
    }
}
