/*
 * Shows a full-screen, non-cancelable questionnaire of topics whose answers are picked through
 * GroupAdapter. The confirm button stays grey and disabled until the adapter reports every topic
 * answered. Each selection is forwarded to the item-select listener and then rechecks that state.
 * Skip dismisses the dialog and tells the skip listener, while confirm hands the collected answers
 * to the confirm listener without dismissing the dialog itself.
 */
package com.norvarel.game.words.dialog;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.norvarel.game.words.R;
import com.norvarel.game.words.helper.DialogUtils;
import com.norvarel.game.words.listeners.ResultCallback;
import com.norvarel.game.words.main.user_label.adapter.GroupAdapter;
import com.norvarel.game.words.main.user_label.model.Answer;
import com.norvarel.game.words.main.user_label.model.Topic;
import com.norvarel.qukan.dialog.BaseDialog;

import java.util.ArrayList;

public class UserLabelDialog extends BaseDialog {

    private TextView skipView, titleView;
    private RecyclerView questionList;
    private TextView confirmView;
    private GroupAdapter labelAdapter;
    private ArrayList<Topic> labels;
    private ResultCallback<Boolean> skipListener;
    private ResultCallback<ArrayList<Answer>> confirmListener;
    private ResultCallback<Answer> itemSelectListener;
    /**
     * Held so the anonymous click listeners can pass the dialog itself, since this inside them
     * would mean the listener.
     */
    private UserLabelDialog self = this;

    public UserLabelDialog(@NonNull Context context, String title, ArrayList<Topic> labels) {
        super(context, R.style.AlphaDialog);
        // Back presses and outside touches cannot close the dialog; skip is the only built-in way
        // out.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        setContentView(R.layout.dlg_user_label);
        Window window = getWindow();
        if (window != null) {
            // Clears the decor padding and sets both dimensions to MATCH_PARENT so the layout
            // fills the screen instead of taking the theme's default dialog size.
            window.getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams lp = window.getAttributes();
            if (lp == null) {
                lp = new WindowManager.LayoutParams();
            }
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
        }
        // Views are bound here in the constructor, so the setters below can touch them at any time
        // after construction.
        initViews(context, title, labels);
    }

    private void initViews(Context context, String title, ArrayList<Topic> labels) {
        this.labels = labels;
        labelAdapter = new GroupAdapter(context, labels);
        skipView = findViewById(R.id.tv_skip);
        titleView = findViewById(R.id.tv_title);
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        questionList = findViewById(R.id.rv_question_area);
        questionList.setLayoutManager(new LinearLayoutManager(context));
        confirmView = findViewById(R.id.btn_confirm);
        questionList.setAdapter(labelAdapter);
        // Starts disabled with grey styling; only updateConfirmState turns it on.
        confirmView.setEnabled(false);
        confirmView.setBackgroundResource(R.drawable.drawable_bg_btn_gray);
        confirmView.setTextColor(getContext().getResources().getColor(R.color.color_quest_un_select));
        labelAdapter.setCallback(new ResultCallback<Answer>() {
            @Override
            public void onResult(int type, Answer item) {
                if (itemSelectListener != null) {
                    // The listener gets type 0 and the chosen answer before the confirm state is
                    // rechecked.
                    itemSelectListener.onResult(0, item);
                }
                updateConfirmState();
            }
        });
        skipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first, then reports true to the skip listener.
                DialogUtils.dismissDialog(self);
                if (skipListener != null) {
                    skipListener.onResult(0, true);
                }
            }
        });
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (labelAdapter != null) {
                    // A click is ignored unless every topic is answered, even though the button is
                    // normally disabled until then.
                    if (labelAdapter.isAllAnswered() && confirmListener != null) {
                        confirmListener.onResult(0, getSelectedItems());
                    }
                }
            }
        });
    }

    public void setSkipVisible(boolean visible) {
        skipView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private ArrayList<Answer> getSelectedItems() {
        return labelAdapter != null ? labelAdapter.collectAnswers() : null;
    }

    private void updateConfirmState() {
        if (labelAdapter != null) {
            // Only enables the button and turns it yellow; nothing here greys it again if the
            // adapter later reports an unanswered topic.
            if (labelAdapter.isAllAnswered()) {
                confirmView.setBackgroundResource(R.drawable.drawable_bg_btn_yellow);
                confirmView.setTextColor(getContext().getResources().getColor(R.color.black));
                confirmView.setEnabled(true);
            }
        }
    }

    public void setOnSkipListener(ResultCallback<Boolean> listener) {
        this.skipListener = listener;
    }

    public void setOnConfirmListener(ResultCallback<ArrayList<Answer>> listener) {
        this.confirmListener = listener;
    }

    public void setOnItemSelectListener(ResultCallback<Answer> listener) {
        this.itemSelectListener = listener;
    }

}
