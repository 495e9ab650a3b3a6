/*
 * A RecyclerView holder that also offers the Selectable calls, so GroupAdapter can treat both
 * holder kinds alike.
 */
package com.norvarel.game.words.main.user_label.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder implements Selectable {
    public BaseViewHolder(View itemView) {
        super(itemView);
    }
}
