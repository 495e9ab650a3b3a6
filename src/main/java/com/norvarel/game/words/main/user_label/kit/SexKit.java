package com.norvarel.game.words.main.user_label.kit;

import android.content.Context;

import com.norvarel.game.words.main.user_label.model.Answer;

/**
 * An answer chip of the sex question: its style follows its own answer ("1" is man, any other
 * value woman), not the user's choice.
 */
public class SexKit extends CommonKit {

    public SexKit(Context context) {
        super(context);
    }

    @Override
    public void setModel(Answer answer) {
        super.setModel(answer);
        setMan(answer != null && "1".equals(answer.answer));
    }
}
