/*
 * The adapter supplies the chips and the selected position. Two paths follow from it: data changes
 * trigger a full rebuild through populate(), and a selection only refreshes the chosen marks
 * through showSelection(). onMeasure and onLayout share one row-break rule, so the laid-out rows
 * fit the measured height.
 */
package com.norvarel.game.words.main.user_label.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.norvarel.game.words.listeners.VisibilityListener;
import com.norvarel.game.words.main.user_label.adapter.ChoiceAdapter;
import com.norvarel.game.words.main.user_label.base.OnItemSelectListener;

/**
 * Lays out the answer chips of one question from a ChoiceAdapter: in one row with equal widths, or,
 * with wrapChildren, each at its own width, wrapping to new rows. It rebuilds when the adapter's
 * data changes and shows the chosen mark on the selected chip only.
 */
public class EqualLinerLayout extends ViewGroup {

    private ChoiceAdapter<?, ?> adapter;
    private int childGap = 0;
    private boolean wrapChildren = false;

    /**
     * Registered with one adapter at a time; both a change and an invalidation rebuild all chips.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onInvalidated() {
            populate();
        }
    };

    public EqualLinerLayout(Context context) {
        super(context);
    }

    public EqualLinerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Gap between chips, horizontally and between rows, in dp.
     */
    public void setChildGap(int gapDp) {
        // Rounded to the nearest pixel: 5 dp at density 1.5 gives 7.5 + 0.5, stored as 8.
        childGap = (int) (gapDp * getResources().getDisplayMetrics().density + 0.5f);
        requestLayout();
    }

    public void setWrapChildren(boolean wrapChildren) {
        this.wrapChildren = wrapChildren;
        requestLayout();
    }

    /**
     * The adapter must not be null. The previous adapter's observer is removed first, so that
     * adapter's changes no longer rebuild this layout.
     */
    public <M> void setAdapter(ChoiceAdapter<?, M> adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        adapter.setExtraListener(new OnItemSelectListener<M>() {
            @Override
            public void onSelected(int index, M model) {
                showSelection();
            }
        });
        populate();
    }

    private void populate() {
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            // No old view is offered for reuse, since all previous chips were just removed.
            addView(adapter.getView(i, null, this));
        }
        showSelection();
    }

    private void showSelection() {
        int selected = adapter.getSelectedPosition();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Only chips that implement VisibilityListener show a mark, and only the one whose
            // index equals the selected position gets true.
            if (child instanceof VisibilityListener) {
                ((VisibilityListener) child).onVisibilityChanged(i == selected);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int inner = width - getPaddingLeft() - getPaddingRight();
        int count = getChildCount();
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int height = 0;
        if (!wrapChildren) {
            // One row of equal widths after the gaps: inner 300, gap 10 and 3 chips give (300 -
            // 20) / 3 = 93 each. Height is left free, and the tallest chip sets the row.
            int childWidth = count > 0 ? Math.max(0, (inner - childGap * (count - 1)) / count) : 0;
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY), unspecified);
                height = Math.max(height, child.getMeasuredHeight());
            }
        } else {
            int x = 0;
            int rowHeight = 0;
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                // A chip may be at most the row's inner width, so a long answer is narrowed rather
                // than running past the row.
                child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, inner), MeasureSpec.AT_MOST), unspecified);
                // x already includes the gap after the previous chip. With inner 200, gap 10 and
                // chips 90 wide, the second chip fits at 100 (190 <= 200), but the third would end
                // at 290, so it starts a new row. The x > 0 test keeps a first chip on its row
                // even when it is too wide.
                if (x > 0 && x + child.getMeasuredWidth() > inner) {
                    height += rowHeight + childGap;
                    x = 0;
                    rowHeight = 0;
                }
                x += child.getMeasuredWidth() + childGap;
                rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            }
            height += rowHeight;
        }
        height += getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int inner = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // Uses the same break rule as onMeasure, so these rows match the height measured
            // there. Rows are top-aligned, and without wrapChildren every chip stays on the first
            // row.
            if (wrapChildren && x > 0 && x + w > inner) {
                y += rowHeight + childGap;
                x = 0;
                rowHeight = 0;
            }
            int left = getPaddingLeft() + x;
            child.layout(left, y, left + w, y + h);
            x += w + childGap;
            rowHeight = Math.max(rowHeight, h);
        }
    }
}
