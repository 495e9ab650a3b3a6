/*
 * Base for the answer adapters. A subclass builds one view per position and caches it in views. On
 * a click it records the position in selectedPosition and calls notifyItemSelected, which passes
 * the index and model to listener and then to extraListener. getSelectedModel later reads the
 * choice back against the current models.
 */
package com.norvarel.game.words.main.user_label.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.norvarel.game.words.listeners.VisibilityListener;
import com.norvarel.game.words.main.user_label.base.OnItemSelectListener;

import java.util.ArrayList;
import java.util.List;

public abstract class ChoiceAdapter<T extends View & VisibilityListener, M> extends BaseAdapter {

    public OnItemSelectListener<M> extraListener;
    public Context context;
    public OnItemSelectListener<M> listener;
    /**
     * -1 means nothing chosen.
     */
    public int selectedPosition = -1;
    public List<M> models = new ArrayList<>();
    /**
     * Holds one view per position, filled by subclasses, so a position gets the same view again
     * instead of using convertView.
     */
    public SparseArray<T> views = new SparseArray<>();

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setExtraListener(OnItemSelectListener<M> extraListener) {
        this.extraListener = extraListener;
    }

    public void setListener(OnItemSelectListener<M> listener) {
        this.listener = listener;
    }

    public void setModels(List<M> models) {
        this.models = models;
        notifyDataSetChanged();
    }

    /**
     * Either listener may be null and is then skipped; listener is told before extraListener.
     */
    public void notifyItemSelected(int index, M model) {
        if (listener != null) {
            listener.onSelected(index, model);
        }
        if (extraListener != null) {
            extraListener.onSelected(index, model);
        }
    }

    public M getSelectedModel() {
        // The choice can outlast the list: position 3 after setModels with two models gives null
        // here rather than an exception.
        if (selectedPosition < 0 || selectedPosition >= models.size()) {
            return null;
        }
        return models.get(selectedPosition);
    }

    @Override
    public abstract T getView(int position, View convertView, ViewGroup parent);
}
