/*
 * Four constants, one per kind of hint, with no data or behaviour beyond their names.
 */
package zx.xz;

/** The quick tips DialogHelper.showQuickTipDialog shows once per screen. */
public enum HintType {
    TYPE_FEED, TYPE_DP, TYPE_USERNAME, TYPE_DOWNLOADS
}
