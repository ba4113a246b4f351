package zx.xz;

/**
 * A page of posts (timeline, a user's posts, liked, hashtag, place, popular, archived, tagged): the
 * fields of FeedResponse, but the entries are the posts themselves.
 */
public class FeedResponse2 extends FeedResponse {
}
