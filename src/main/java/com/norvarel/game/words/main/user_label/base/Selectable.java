/*
 * Calls a question holder offers: bind a title and answers, read the choice, and take the sex flag
 * and a listener.
 */
package com.norvarel.game.words.main.user_label.base;

import com.norvarel.game.words.main.user_label.model.Answer;

import java.util.ArrayList;

public interface Selectable {
    void bind(String title, ArrayList<Answer> answers);

    Answer getAnswer();

    void setMan(boolean isMan);

    void setListener(OnItemSelectListener<Answer> listener);

    int getSelectedPosition();
}
