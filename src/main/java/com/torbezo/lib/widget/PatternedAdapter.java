/*
 * Shows a flat list in rows that each hold several items, cycling row layouts through a set of
 * patterns. Callers group the list into UnionItem chunks with generateUnionList and pass them with
 * a PatternSet; each list row is one UnionItem. getView inflates the set's shared layout once per
 * new row view, caches one view holder per pattern sub-layout in a view tag, shows only the
 * sub-layout picked by row position modulo the pattern count, and passes each filled slot to the
 * subclass's bindView. Each slot view is tagged with its flat index, which onClick maps back to an
 * item for onItemClick.
 */
package com.torbezo.lib.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torbezo.lib.R;
import com.torbezo.lib.annotation.Immutable;

import java.util.ArrayList;
import java.util.List;

public abstract class PatternedAdapter<T, U> extends BaseAdapter implements View.OnClickListener {
    /**
     * Owned copy of the rows: the constructor and setData copy the caller's list, so later changes
     * to that list do not reach the adapter.
     */
    private final ArrayList<UnionItem<T>> mUnionItemList = new ArrayList<UnionItem<T>>();
    
    private PatternSet<T, U> mPatternSet;
    private final Context mContext;
    private LayoutInflater mLayoutInflater;
    
    public PatternedAdapter(Context context,
            ArrayList<UnionItem<T>> data, PatternSet<T, U> pattern) {
        mContext = context;
        
        mUnionItemList.addAll(data);
        mPatternSet = pattern;
        
        mLayoutInflater = (LayoutInflater)mContext.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    public abstract U getViewHolder(int patternSetSize);
    /**
     * bindView fills slot itemIndexInPattern of the chosen pattern's holder with one item;
     * onItemClick receives the item's flat index across all rows.
     */
    public abstract void bindView(U holder, int itemIndexInPattern, T item);
    public abstract void onItemClick(int itemPosition, T item);
    
    @Override
    public int getCount() {
        return mUnionItemList.size();
    }
    
    @Override
    public UnionItem<T> getItem(int position) {
        return mUnionItemList.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        // Every row reports the same id.
        return -1;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Pattern<T, U> pickedPattern = null;
        U viewHolder = null;
        
        // Holders are built only when a row view is first inflated; a recycled convertView keeps
        // the holders already stored in its sub-layout tags.
        if(convertView == null) {
            convertView = mLayoutInflater.inflate(
                    mPatternSet.layoutResource, parent, false);
            
            for(Pattern<T, U> pattern : mPatternSet.patterns) {
                View packLayout = convertView.findViewById(pattern.getLayoutId());
                packLayout.setTag(R.id.pattenred_adapter_viewholder,
                        pattern.generateViewHolder(packLayout));
            }
        }
        
        // sanity check
        final int patternSetSize = mPatternSet.patterns.length;
        
        // Only the pattern at position % patternSetSize stays visible; e.g. with 3 patterns, row 4
        // shows pattern 1 and the other two become GONE, taking no space.
        for(int i = 0; i < patternSetSize; i++) {
            Pattern<T, U> pack = mPatternSet.patterns[i];
            View packLayout = convertView.findViewById(pack.getLayoutId());
            if(i == (position % patternSetSize)) {
                packLayout.setVisibility(View.VISIBLE);
                // The tag was set from this same pattern's generateViewHolder when the view was
                // inflated, so it has type U.
                viewHolder = (U)packLayout.getTag(R.id.pattenred_adapter_viewholder);
                pickedPattern = mPatternSet.patterns[i];
            } else {
                packLayout.setVisibility(View.GONE);
            }
        }
        
        UnionItem<T> item = mUnionItemList.get(position);
        
        // The loop runs to the row's capacity, not its size, so the pattern must supply an element
        // for every slot index up to capacity.
        for(int i = 0; i < item.getCapacity(); i++) {
            View elementLayout = pickedPattern.getElement(i, viewHolder);
            
            if(i < item.size()) {
                elementLayout.setVisibility(View.VISIBLE);
                
                T sItem = item.get(i);
                // Flat index of this slot; e.g. capacity 3, row 2, slot 1 gives 7, which matches
                // the flattened list because generateUnionList fills every row except the last.
                elementLayout.setTag(position * item.getCapacity() + i);
                this.bindView(viewHolder, i, sItem);
            } else {
                // INVISIBLE keeps the empty slot's space, so a short final row such as 1 of 3
                // keeps the same element positions.
                elementLayout.setVisibility(View.INVISIBLE);
            }
        }
        
        return convertView;
    }
    
    @Override
    public void onClick(View v) {
        // Reads the flat index stored by getView and looks it up in a freshly flattened copy of
        // all rows.
        final int position = (Integer)v.getTag();
        
        ArrayList<T> stList = UnionItem.unionsToList(mUnionItemList);
        T sItem = stList.get(position);
        onItemClick(position, sItem);
    }
    
    /**
     * Replaces the rows without calling notifyDataSetChanged, so the caller must do that for the
     * list to refresh.
     */
    public void setData(ArrayList<UnionItem<T>> data) {
        mUnionItemList.clear();
        mUnionItemList.addAll(data);
    }
    
    public void setPattern(PatternSet<T, U> pattern) {
        mPatternSet = pattern;
    }
    
    public PatternSet<T, U> getPattern() {
        return mPatternSet;
    }
    
    /**
     * One row: a list of items that add never lets grow past the capacity fixed at construction.
     */
    public static class UnionItem<T> {
        private final ArrayList<T> mItemArray = new ArrayList<T>();
        private int mCapacity;
        
        private UnionItem(int capacity) {
            mCapacity = capacity;
        }
        
        /**
         * Splits a list into consecutive chunks of capacity items; e.g. 7 items with capacity 3
         * give rows of 3, 3 and 1. An empty list gives an empty result, and a capacity of zero
         * throws ArithmeticException on the first item from i % 0.
         */
        public static final <U> ArrayList<UnionItem<U>> generateUnionList(List<U> list, int capacity) {
            ArrayList<UnionItem<U>> result = new ArrayList<PatternedAdapter.UnionItem<U>>();
            
            UnionItem<U> item = null;
            
            final int cachedSize = list.size();
            for(int i = 0; i < cachedSize; i++) {
                // A new row starts at each multiple of capacity, so item is never null when the
                // add below runs.
                if(i % capacity == 0) {
                    item = new UnionItem<U>(capacity);
                    result.add(item);
                }
                
                item.mItemArray.add(list.get(i));
            }
            
            return result;
        }
        
        /**
         * Concatenates every row's items in order, undoing generateUnionList.
         */
        public static final <U> ArrayList<U> unionsToList(List<UnionItem<U>> list) {
            ArrayList<U> items = new ArrayList<U>();
            
            for(UnionItem<U> pack : list) {
                for(U s : pack.mItemArray) {
                    items.add(s);
                }
            }
            
            return items;
        }
        
        /**
         * Returns false without adding once the row is full.
         */
        public boolean add(T studyGroup) {
            if(mItemArray.size() >= mCapacity) {
                return false;
            }
            
            return mItemArray.add(studyGroup);
        }
        
        public T get(int index) {
            return mItemArray.get(index);
        }
        
        public final int getCapacity() {
            return mCapacity;
        }
        
        public int size() {
            return mItemArray.size();
        }
        
        public List<T> toList() {
            // ArrayList.clone gives a shallow copy: the list is new but its elements are shared.
            return (List<T>)mItemArray.clone();
        }
    }
    
    /**
     * Holds the layout resource inflated for each row and the patterns, one sub-layout id each,
     * found inside it.
     */
    @Immutable
    public static final class PatternSet<T, U> {
        public final int layoutResource;
        public final Pattern<T, U>[] patterns;
        
        public PatternSet(int layout, Pattern<T, U>[] patterns) {
            this.layoutResource = layout;
            this.patterns = patterns;
        }
    }
    
    /**
     * Supplies a sub-layout id, builds a holder for it, and returns the view of each slot from
     * that holder.
     */
    public interface Pattern<T, U> {
        /*
         * @see PatternedAdapter.PatternSet
         */
        public View getElement(int index, U viewHolder);
        
        /*
         * @see PatternedAdapter.PatternSet.PatternSet
         */
        public int getLayoutId();
        
        /*
         * @see PatternedAdapter.PatternSet.PatternSet
         */
        public U generateViewHolder(View patternedLayout);
        
        /*
         * the size of the original pattern
         */
        public int size();
    }
}
