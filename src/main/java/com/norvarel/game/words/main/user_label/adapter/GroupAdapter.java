/*
 * Lists the topics of a list in a RecyclerView, one question holder per topic, and gathers the
 * answer picked in each. getItemViewType returns the topic type, createHolder picks the holder
 * class from it, and bindHolder fills the holder, registers it and installs a listener that stores
 * the answer by position. A choice in a type 1 topic becomes the sex flag, which setManForAll
 * pushes to every registered holder and keeps for holders bound later. Each choice also goes to
 * the callback, and isAllAnswered and collectAnswers read the stored answers afterwards.
 */
package com.norvarel.game.words.main.user_label.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.norvarel.game.words.listeners.ResultCallback;
import com.norvarel.game.words.main.user_label.base.BaseViewHolder;
import com.norvarel.game.words.main.user_label.base.OnItemSelectListener;
import com.norvarel.game.words.main.user_label.holder.CommonGroupHolder;
import com.norvarel.game.words.main.user_label.holder.SexGroupHolder;
import com.norvarel.game.words.main.user_label.model.Answer;
import com.norvarel.game.words.main.user_label.model.Topic;

import java.util.ArrayList;

public class GroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private ArrayList<Topic> groups;
    private LayoutInflater inflater;
    /**
     * Every holder bound so far is kept here once, so that the sex choice reaches each of them.
     */
    private ArrayList<BaseViewHolder> holders = new ArrayList<>();
    /**
     * The chosen answer of each question by its position, as a holder may be bound again to
     * another question.
     */
    private SparseArray<Answer> answers = new SparseArray<>();
    /**
     * The sex choice so far, given to each holder bound.
     */
    private boolean man = true;
    /**
     * Optional receiver told of every choice; it may stay null, and then choices are only stored.
     */
    private ResultCallback<Answer> callback;

    public GroupAdapter(@NonNull Context context, @NonNull ArrayList<Topic> groups) {
        this.groups = groups;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    @NonNull
    public BaseViewHolder createHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Type 1 gets a SexGroupHolder; any other type, such as 0 or 2, gets a CommonGroupHolder.
        return viewType == 1 ? new SexGroupHolder(context, inflater, viewGroup) : new CommonGroupHolder(context, inflater, viewGroup);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        // The cast holds because createHolder only returns BaseViewHolder subclasses.
        bindHolder((BaseViewHolder) viewHolder, i);
    }

    public void bindHolder(@NonNull BaseViewHolder viewHolder, int i) {
        // An out-of-range position or a null topic leaves the holder as it was, without
        // registering it or replacing its listener.
        if (i < 0 || i >= groups.size()) {
            return;
        }
        final Topic topic = groups.get(i);
        if (topic == null) {
            return;
        }
        if (!holders.contains(viewHolder)) {
            holders.add(viewHolder);
        }
        // The flag is set before bind, so kits created while binding already receive it.
        viewHolder.setMan(man);
        viewHolder.bind(topic.title, topic.answers);
        // The new listener replaces the one from an earlier bind, so a reused holder reports its
        // current position, not an old one.
        viewHolder.setListener(new OnItemSelectListener<Answer>() {
            @Override
            public void onSelected(int index, Answer model) {
                // A later choice for the same position overwrites the earlier one.
                answers.put(i, model);
                // A type 1 group answers the sex question; pass the choice to every group
                if (topic.type == 1) {
                    // Only the answer string "1" gives true; any other value, or null, gives
                    // false.
                    setManForAll("1".equals(model.answer));
                }
                notifyCallback(model);
            }
        });
    }

    private void notifyCallback(Answer answer) {
        if (callback != null) {
            // The first argument is always 0 here.
            callback.onResult(0, answer);
        }
    }

    private void setManForAll(boolean isMan) {
        man = isMan;
        for (BaseViewHolder holder : holders) {
            if (holder != null) {
                holder.setMan(isMan);
            }
        }
    }

    /**
     * Every question counts, bound or not. An empty list gives true.
     */
    public boolean isAllAnswered() {
        for (int i = 0; i < groups.size(); i++) {
            if (answers.get(i) == null) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Must use the values createHolder tests, since the type chooses the holder class.
        return groups.get(position).type;
    }

    public void setCallback(ResultCallback<Answer> callback) {
        this.callback = callback;
    }

    /**
     * Gives one answer per answered question, in question order.
     */
    public ArrayList<Answer> collectAnswers() {
        ArrayList<Answer> list = new ArrayList<>();
        // Walking positions upward fixes the order: answers stored at 2 and 0 come out as 0, then
        // 2.
        for (int i = 0; i < groups.size(); i++) {
            Answer answer = answers.get(i);
            if (answer != null) {
                list.add(answer);
            }
        }
        return list;
    }
}
