/*
 * setTabs rebuilds the bar from a list, giving each tab an equal-width item and keying its TabView
 * by the tab's type in insertion order; setSelected, getDotListener and clicks all go through that
 * type. The map holds one TabView per type, so a duplicate type keeps only the later item in the
 * map, though both views stay in the bar.
 */
package com.norvarel.game.words.main.bottom_tabs;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvarel.game.words.R;
import com.norvarel.game.words.listeners.TabDotListener;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The bottom tab bar: one item per tab, the selected one highlighted, and on each item its red
 * dot (with or without text) and its game label, driven through the item's {@link TabDotListener}.
 */
public class BottomTabsView extends LinearLayout {

    public interface OnTabClickListener {
        void onTabClick(String type);
    }

    private final Map<String, TabView> items = new LinkedHashMap<>();

    public BottomTabsView(Context context) {
        this(context, null);
    }

    public BottomTabsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setTabs(List<TabItem> tabs, final OnTabClickListener listener) {
        // Clearing both the views and the map first means each call replaces the whole bar, and no
        // stale TabView outlives its view.
        removeAllViews();
        items.clear();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (final TabItem tab : tabs) {
            View view = inflater.inflate(R.layout.bottom_tab_item, this, false);
            // Width 0 with weight 1 shares the bar equally: four tabs each take a quarter.
            LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
            addView(view, params);
            TabView item = new TabView(view);
            // An empty or null title falls back to the type, so a tab with type "task" and no
            // title reads "task".
            item.title.setText(TextUtils.isEmpty(tab.title) ? tab.type : tab.title);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onTabClick(tab.type);
                }
            });
            items.put(tab.type, item);
        }
    }

    public void setSelected(String type) {
        for (Map.Entry<String, TabView> entry : items.entrySet()) {
            // An unknown or null type matches no key, so every item is deselected.
            entry.getValue().setSelected(entry.getKey().equals(type));
        }
    }

    /**
     * The dots of the tab of that type, or null when there is no such tab.
     */
    public TabDotListener getDotListener(String type) {
        return items.get(type);
    }

    private static class TabView implements TabDotListener {
        final View root;
        final TextView title;
        final TextView dot;
        final TextView gameDot;

        TabView(View root) {
            this.root = root;
            title = root.findViewById(R.id.bottom_tab_title);
            dot = root.findViewById(R.id.bottom_tab_dot);
            gameDot = root.findViewById(R.id.bottom_tab_game_dot);
        }

        void setSelected(boolean selected) {
            root.setSelected(selected);
            title.setTextColor(root.getResources().getColor(selected ? R.color.bottom_tab_selected : R.color.bottom_tab_normal));
        }

        @Override
        public void showGameDot(String text) {
            // The game label keeps its last text while hidden; each show replaces it.
            gameDot.setText(text);
            gameDot.setVisibility(VISIBLE);
        }

        @Override
        public void hideGameDot() {
            gameDot.setVisibility(GONE);
        }

        /**
         * Without text the dot is a plain red point.
         */
        @Override
        public void showDot(int type, String text) {
            dot.setText(text);
            // Width and height are set together: empty text forces the fixed square size, while
            // any text lets the dot wrap to it.
            int size = TextUtils.isEmpty(text) ? root.getResources().getDimensionPixelSize(R.dimen.bottom_tab_dot_size) : LayoutParams.WRAP_CONTENT;
            dot.getLayoutParams().width = size;
            dot.getLayoutParams().height = size;
            // Changing the existing layout params in place does not by itself lay the view out
            // again, so a layout pass is requested.
            dot.requestLayout();
            dot.setVisibility(VISIBLE);
        }

        @Override
        public void hideDot() {
            dot.setVisibility(GONE);
        }
    }
}
