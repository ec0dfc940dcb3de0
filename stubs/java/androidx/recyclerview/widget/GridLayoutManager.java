/* Stand-in for AndroidX RecyclerView's grid layout manager (not served here): span count and span sizes for RecyclerView's rows. */
package androidx.recyclerview.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {
    private int spanCount;
    private SpanSizeLookup lookup = new SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            return 1;
        }
    };

    public GridLayoutManager(Context context, int spanCount) {
        this.spanCount = spanCount;
    }

    public int getSpanCount() {
        return spanCount;
    }

    /**
     * No check is made here, while AndroidX throws IllegalArgumentException for a count below 1,
     * also from the constructor.
     */
    public void setSpanCount(int value) {
        spanCount = value;
        if (recyclerView != null) recyclerView.requestLayout();
    }

    public void setSpanSizeLookup(SpanSizeLookup value) {
        lookup = value;
        if (recyclerView != null) recyclerView.requestLayout();
    }

    public SpanSizeLookup getSpanSizeLookup() {
        return lookup;
    }

    public int findLastVisibleItemPosition() {
        return recyclerView == null ? RecyclerView.NO_POSITION : recyclerView.lastVisiblePosition();
    }

    public abstract static class SpanSizeLookup {
        public abstract int getSpanSize(int position);

        /** The row that holds the position, counting from 0. */
        public int getSpanGroupIndex(int adapterPosition, int spanCount) {
            int group = 0, span = 0;
            for (int position = 0; position <= adapterPosition; position++) {
                int size = Math.min(spanCount, getSpanSize(position));
                if (span + size > spanCount) {
                    group++;
                    span = 0;
                }
                span += size;
            }
            return group;
        }
    }
}
