/*
 * Two outcomes: failure carries no detail, and success carries the loaded AdItem list.
 */
package com.listeners;

import java.util.ArrayList;

import zx.xz.AdItem;

/**
 * Hears the outcome of a house-ad fetch.
 */
public interface AdsListener {
    void onAdsFailed();

    void onAdsLoaded(ArrayList<AdItem> ads);
}
