package com.norvarel.game.words.ad;

/**
 * A screen that shows Pangolin ads for its page; the ads' events go to its listener.
 */
public interface AdHost {
    AdEventListener getAdListener();
}
