/*
 * Holder for an ordinary question. It inflates the question layout, shows the title in nameView
 * and lays the answers out through a CommonAdapter in an EqualLinerLayout. Each Selectable call is
 * passed on to that adapter, so the selection, the listener and the sex flag all live there.
 * GroupAdapter calls setMan before bind, so kits made during bind get the flag at once.
 */
package com.norvarel.game.words.main.user_label.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvarel.game.words.R;
import com.norvarel.game.words.main.user_label.adapter.CommonAdapter;
import com.norvarel.game.words.main.user_label.base.BaseViewHolder;
import com.norvarel.game.words.main.user_label.base.OnItemSelectListener;
import com.norvarel.game.words.main.user_label.model.Answer;
import com.norvarel.game.words.main.user_label.view.EqualLinerLayout;

import java.util.ArrayList;

public class CommonGroupHolder extends BaseViewHolder {

    private TextView nameView;
    private EqualLinerLayout answerLayout;
    public CommonAdapter adapter;

    public CommonGroupHolder(Context context, LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.layout_question_group, parent, false));
        initViews(context);
    }

    private void initViews(Context context) {
        nameView = itemView.findViewById(R.id.quest_name);
        answerLayout = itemView.findViewById(R.id.quest_answer);
        // Uses a gap of 16 without wrapping, where SexGroupHolder uses 10 with wrapping.
        answerLayout.setChildGap(16);
        answerLayout.setWrapChildren(false);
        // The adapter is made once per holder, so the kits it caches stay with the holder across
        // binds.
        adapter = new CommonAdapter(context);
        answerLayout.setAdapter(adapter);
    }

    @Override
    public void bind(String title, ArrayList<Answer> answers) {
        nameView.setText(title);
        adapter.setModels(answers);
    }

    @Override
    public Answer getAnswer() {
        // With nothing chosen, or a stored position beyond the current answers, this gives null.
        return adapter != null ? adapter.getSelectedModel() : null;
    }

    @Override
    public void setMan(boolean isMan) {
        if (adapter != null) {
            adapter.setManForAll(isMan);
        }
    }

    @Override
    public void setListener(OnItemSelectListener<Answer> listener) {
        if (adapter != null) {
            adapter.setListener(listener);
        }
    }

    @Override
    public int getSelectedPosition() {
        // Gives -1 while nothing is chosen.
        return adapter != null ? adapter.getSelectedPosition() : -1;
    }
}
