/*
 * Callback receiving the index and model of a chosen item.
 */
package com.norvarel.game.words.main.user_label.base;

public interface OnItemSelectListener<M> {
    void onSelected(int index, M model);
}
