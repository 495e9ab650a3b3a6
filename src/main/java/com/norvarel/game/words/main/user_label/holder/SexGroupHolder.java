/*
 * Holder for the sex question. It uses the same layout as CommonGroupHolder, but its answers go
 * through a SexAdapter in a wrapping EqualLinerLayout. The selection is kept in the adapter, and
 * the adapter's listener reports it to GroupAdapter, which turns it into the sex flag for the
 * other holders. This holder does not take the flag itself.
 */
package com.norvarel.game.words.main.user_label.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvarel.game.words.R;
import com.norvarel.game.words.main.user_label.adapter.SexAdapter;
import com.norvarel.game.words.main.user_label.base.BaseViewHolder;
import com.norvarel.game.words.main.user_label.base.OnItemSelectListener;
import com.norvarel.game.words.main.user_label.model.Answer;
import com.norvarel.game.words.main.user_label.view.EqualLinerLayout;

import java.util.ArrayList;

public class SexGroupHolder extends BaseViewHolder {

    private TextView nameView;
    private EqualLinerLayout answerLayout;
    public SexAdapter adapter;

    public SexGroupHolder(Context context, LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.layout_question_group, parent, false));
        initViews(context);
    }

    private void initViews(Context context) {
        nameView = itemView.findViewById(R.id.quest_name);
        answerLayout = itemView.findViewById(R.id.quest_answer);
        // Uses a gap of 10 with wrapping, where CommonGroupHolder uses 16 without.
        answerLayout.setChildGap(10);
        answerLayout.setWrapChildren(true);
        adapter = new SexAdapter(context);
        answerLayout.setAdapter(adapter);
    }

    @Override
    public void bind(String title, ArrayList<Answer> answers) {
        nameView.setText(title);
        adapter.setModels(answers);
    }

    @Override
    public Answer getAnswer() {
        // The adapter is created in the constructor, so it is set here. The result is null with
        // nothing chosen or with the position beyond the current answers.
        return adapter.getSelectedModel();
    }

    /**
     * Ignores the flag, so GroupAdapter.setManForAll leaves this holder's kits as they are.
     */
    @Override
    public void setMan(boolean man) {

    }

    @Override
    public void setListener(OnItemSelectListener<Answer> listener) {
        if (adapter != null) {
            adapter.setListener(listener);
        }
    }

    @Override
    public int getSelectedPosition() {
        return adapter != null ? adapter.getSelectedPosition() : -1;
    }

}
