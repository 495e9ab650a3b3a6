/*
 * Answer adapter for the sex question. Like CommonAdapter, it makes one SexKit per position,
 * caches it in views, and on a click records the position and notifies the listeners. It has no
 * sex flag to pass on. The chosen model travels up through the listener that SexGroupHolder sets.
 */
package com.norvarel.game.words.main.user_label.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.norvarel.game.words.main.user_label.kit.SexKit;
import com.norvarel.game.words.main.user_label.model.Answer;

public class SexAdapter extends ChoiceAdapter<SexKit, Answer> {

    public SexAdapter(Context context) {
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
    public SexKit getView(int position, View convertView, ViewGroup parent) {
        return createKit(position, convertView, parent);
    }

    /**
     * convertView and parent are unused; a cached kit is reused and only its model is refreshed,
     * so a new list shows in the same kits.
     */
    public SexKit createKit(final int position, View convertView, ViewGroup parent) {
        SexKit kit = views.get(position);
        if (kit == null) {
            kit = new SexKit(context);
            kit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set before notifying, so a listener that calls getSelectedModel already sees
                    // this choice.
                    selectedPosition = position;
                    notifyItemSelected(position, models.get(position));
                }
            });
            views.put(position, kit);
        }
        kit.setModel(models.get(position));
        return kit;
    }

}
