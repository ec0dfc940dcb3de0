/*
 * Stand-in for AndroidX RecyclerView (not served here): an adapter-driven, vertically scrolling
 * view group. It keeps one bound holder per adapter position, lays them out in rows by the
 * GridLayoutManager's span count and span sizes, applies adapter changes on the next layout pass
 * (reusing holders by stable id, or by position and type), tells the adapter of holders it drops,
 * scrolls focused children into view and asks the layout manager first when focus moves.
 */
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ViewGroup {
    public static final int NO_POSITION = -1;
    public static final long NO_ID = -1;
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_SETTLING = 2;

    private Adapter<? extends ViewHolder> adapter;
    private LayoutManager layout;
    /**
     * RecyclerView binds only the rows on screen plus a few, but this keeps a bound holder for
     * every adapter position, so all items are children at once.
     */
    private final List<ViewHolder> holders = new ArrayList<>();
    private final List<OnScrollListener> scrollListeners = new ArrayList<>();
    private boolean pending;
    private int pendingScroll = NO_POSITION;
    private int contentHeight;
    private final java.util.Map<View, Cell> cells = new java.util.WeakHashMap<>();

    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override void changed() {
            pending = true;
            requestLayout();
        }
    };

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(false);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
    }

    public void setAdapter(Adapter<? extends ViewHolder> value) {
        if (adapter != null) adapter.observers.remove(observer);
        adapter = value;
        if (adapter != null) adapter.observers.add(observer);
        // Old holders stay and are matched to the new adapter's items by type and position at the
        // next layout, while RecyclerView's setAdapter removes and recycles them.
        observer.changed();
    }

    @SuppressWarnings("rawtypes")
    public Adapter getAdapter() {
        return adapter;
    }

    public void setLayoutManager(LayoutManager value) {
        layout = value;
        // A null manager throws here, unlike RecyclerView, which accepts null.
        value.recyclerView = this;
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return layout;
    }

    /**
     * Ignored, so no item animations run, unlike RecyclerView, whose default animator animates
     * changes.
     */
    public void setItemAnimator(ItemAnimator animator) {
    }

    public void addOnScrollListener(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    public boolean hasPendingAdapterUpdates() {
        return pending;
    }

    /** Applied at the next layout pass, once the children stand where the adapter puts them. */
    public void scrollToPosition(int position) {
        pendingScroll = position;
        requestLayout();
    }

    public ViewHolder findViewHolderForAdapterPosition(int position) {
        // This finds off-screen items too, since every position has a holder, while RecyclerView
        // returns null for positions it has not laid out.
        return pending || position < 0 || position >= holders.size() ? null : holders.get(position);
    }

    public ViewHolder findContainingViewHolder(View view) {
        View child = findContainingItemView(view);
        return child == null ? null : holderOf(child);
    }

    private View findContainingItemView(View view) {
        while (view != null && view.getParent() != this) {
            view = view.getParent() instanceof View parent ? parent : null;
        }
        return view;
    }

    public int getChildAdapterPosition(View child) {
        ViewHolder holder = holderOf(child);
        return holder == null ? NO_POSITION : holder.getAdapterPosition();
    }

    private ViewHolder holderOf(View child) {
        for (ViewHolder holder : holders) if (holder.itemView == child) return holder;
        return null;
    }

    /** Rebuilds the children from the adapter, keeping the holders that can be reused. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void applyUpdates() {
        pending = false;
        List<ViewHolder> old = new ArrayList<>(holders);
        holders.clear();
        int count = adapter == null ? 0 : adapter.getItemCount();
        Adapter raw = adapter;
        for (int position = 0; position < count; position++) {
            int type = adapter.getItemViewType(position);
            long id = adapter.hasStableIds() ? adapter.getItemId(position) : NO_ID;
            ViewHolder reuse = null;
            for (ViewHolder holder : old) {
                if (holder.itemViewType != type) continue;
                if (adapter.hasStableIds() ? holder.itemId == id : holder.position == position) {
                    reuse = holder;
                    break;
                }
            }
            if (reuse == null) {
                // Dropped holders are never pooled for other positions, unlike in RecyclerView's
                // recycled view pool, so a holder is reused only for a matching id or position.
                reuse = adapter.createViewHolder(this, type);
            } else {
                old.remove(reuse);
            }
            reuse.position = position;
            reuse.itemId = id;
            raw.onBindViewHolder(reuse, position);
            holders.add(reuse);
        }
        for (ViewHolder holder : old) {
            holder.position = NO_POSITION;
            removeViewInLayout(holder.itemView);
            raw.onViewRecycled(holder);
        }
        detachAllViewsFromParent();
        for (int i = 0; i < holders.size(); i++) {
            View view = holders.get(i).itemView;
            LayoutParams params = view.getLayoutParams();
            if (params == null) params = generateDefaultLayoutParams();
            if (!holders.get(i).attached) {
                holders.get(i).attached = true;
                addViewInLayout(view, i, params, true);
            } else {
                attachViewToParent(view, i, params);
            }
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (pending) applyUpdates();
        int width = MeasureSpec.getSize(widthSpec);
        int spans = layout instanceof GridLayoutManager grid ? grid.getSpanCount() : 1;
        int inner = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int y = getPaddingTop(), rowHeight = 0, span = 0;
        for (int position = 0; position < holders.size(); position++) {
            int size = Math.min(spans, layout instanceof GridLayoutManager grid
                    ? grid.getSpanSizeLookup().getSpanSize(position) : 1);
            if (span + size > spans) {
                y += rowHeight;
                rowHeight = 0;
                span = 0;
            }
            View child = holders.get(position).itemView;
            MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
            int cell = inner * size / spans - params.leftMargin - params.rightMargin;
            int childHeight = params.height >= 0 ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, cell), MeasureSpec.EXACTLY), childHeight);
            ((Cell) cellOf(child)).set(getPaddingLeft() + inner * span / spans + params.leftMargin, y + params.topMargin);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + params.topMargin + params.bottomMargin);
            span += size;
        }
        contentHeight = y + rowHeight + getPaddingBottom();
        int height = MeasureSpec.getMode(heightSpec) == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightSpec)
                : MeasureSpec.getMode(heightSpec) == MeasureSpec.AT_MOST
                ? Math.min(contentHeight, MeasureSpec.getSize(heightSpec)) : contentHeight;
        setMeasuredDimension(width, height);
    }

    private Cell cellOf(View child) {
        return cells.computeIfAbsent(child, key -> new Cell());
    }

    private static final class Cell {
        int left, top;

        void set(int left, int top) {
            this.left = left;
            this.top = top;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (ViewHolder holder : holders) {
            View child = holder.itemView;
            Cell cell = cellOf(child);
            child.layout(cell.left, cell.top, cell.left + child.getMeasuredWidth(), cell.top + child.getMeasuredHeight());
        }
        if (pendingScroll >= 0 && pendingScroll < holders.size()) {
            // Aligns the item's top with the top padding, clamped to the scroll range, while
            // RecyclerView's linear scrollToPosition scrolls only as far as needed to show the
            // item.
            scrollBy(holders.get(pendingScroll).itemView.getTop() - getPaddingTop() - getScrollY());
        } else {
            scrollBy(0);
        }
        pendingScroll = NO_POSITION;
    }

    private void scrollBy(int dy) {
        int max = Math.max(0, contentHeight - getHeight());
        int target = Math.max(0, Math.min(max, getScrollY() + dy));
        int moved = target - getScrollY();
        if (moved == 0) return;
        for (OnScrollListener listener : new ArrayList<>(scrollListeners)) listener.onScrollStateChanged(this, SCROLL_STATE_SETTLING);
        scrollTo(0, target);
        for (OnScrollListener listener : new ArrayList<>(scrollListeners)) listener.onScrolled(this, 0, moved);
        for (OnScrollListener listener : new ArrayList<>(scrollListeners)) listener.onScrollStateChanged(this, SCROLL_STATE_IDLE);
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        if (child.getTop() < getScrollY()) scrollBy(child.getTop() - getScrollY());
        else if (child.getBottom() > getScrollY() + getHeight()) scrollBy(child.getBottom() - getScrollY() - getHeight());
    }

    @Override
    public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate) {
        // Always false and no scroll, while RecyclerView scrolls the rectangle into view; focused
        // children are scrolled in requestChildFocus instead.
        return false;
    }

    @Override
    public View focusSearch(View focused, int direction) {
        View intercepted = layout == null ? null : layout.onInterceptFocusSearch(focused, direction);
        return intercepted != null ? intercepted : super.focusSearch(focused, direction);
    }

    int lastVisiblePosition() {
        int last = NO_POSITION;
        for (int i = 0; i < holders.size(); i++) {
            if (holders.get(i).itemView.getTop() < getScrollY() + getHeight()) last = i;
        }
        return last;
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Plain MarginLayoutParams, where RecyclerView gives its own RecyclerView.LayoutParams.
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams params) {
        return new MarginLayoutParams(params);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams params) {
        return params instanceof MarginLayoutParams;
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;
        long itemId = NO_ID;
        int itemViewType;
        boolean attached;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }

    abstract static class AdapterDataObserver {
        abstract void changed();
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        final List<AdapterDataObserver> observers = new ArrayList<>();
        private boolean stableIds;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public long getItemId(int position) {
            return NO_ID;
        }

        public void setHasStableIds(boolean hasStableIds) {
            // No check is made, unlike RecyclerView, which throws IllegalStateException while
            // observers are registered.
            stableIds = hasStableIds;
        }

        public final boolean hasStableIds() {
            return stableIds;
        }

        public void onViewRecycled(VH holder) {
        }

        final VH createViewHolder(ViewGroup parent, int viewType) {
            VH holder = onCreateViewHolder(parent, viewType);
            holder.itemViewType = viewType;
            return holder;
        }

        private void changed() {
            for (AdapterDataObserver observer : new ArrayList<>(observers)) observer.changed();
        }

        public final void notifyDataSetChanged() {
            changed();
        }

        public final void notifyItemRangeInserted(int start, int count) {
            // Start and count are ignored, so, as with notifyDataSetChanged, every position is
            // rebound at the next layout rather than just the inserted range.
            changed();
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;

        public void setItemPrefetchEnabled(boolean enabled) {
        }

        public View onInterceptFocusSearch(View focused, int direction) {
            return null;
        }
    }

    public abstract static class ItemAnimator {
    }

    public abstract static class OnScrollListener {
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }
}
