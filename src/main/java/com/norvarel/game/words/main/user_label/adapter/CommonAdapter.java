/*
 * Answer adapter for ordinary questions, creating one CommonKit per position through the cache in
 * ChoiceAdapter and carrying the sex flag to each kit. setManForAll updates the flag on cached
 * kits and createKit applies it to new ones, so every kit gets the latest value whichever runs
 * first.
 */
package com.norvarel.game.words.main.user_label.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.norvarel.game.words.main.user_label.kit.CommonKit;
import com.norvarel.game.words.main.user_label.model.Answer;

public class CommonAdapter extends ChoiceAdapter<CommonKit, Answer> {

    /**
     * The flag given to each kit made from now on; it stays true until setManForAll changes it.
     */
    private boolean man = true;

    public CommonAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return models.size();
    }

    @Override
    public Object getItem(int position) {
        return models.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public CommonKit getView(int position, View convertView, ViewGroup parent) {
        return createKit(position, convertView, parent);
    }

    /**
     * convertView and parent are unused. The kit for a position comes from views or is made once,
     * and its model is set again on every call so that a new models list shows in existing kits.
     */
    public CommonKit createKit(final int position, View convertView, ViewGroup parent) {
        CommonKit kit = views.get(position);
        if (kit == null) {
            kit = new CommonKit(context);
            kit.setMan(man);
            kit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is captured when the kit is made, so a click reports the cached
                    // kit's own index and the model now at that index.
                    selectedPosition = position;
                    notifyItemSelected(position, models.get(position));
                }
            });
            views.put(position, kit);
        }
        kit.setModel(models.get(position));
        return kit;
    }

    /**
     * Kits already created are updated here, and a kit made later is given the flag when created.
     */
    public void setManForAll(boolean man) {
        this.man = man;
        for (int i = 0; i < views.size(); i++) {
            CommonKit kit = views.valueAt(i);
            if (kit != null) {
                kit.setMan(man);
            }
        }
    }
}
