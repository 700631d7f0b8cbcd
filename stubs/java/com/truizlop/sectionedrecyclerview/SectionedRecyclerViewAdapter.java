// Stand-in for com.truizlop.sectionedrecyclerview.SectionedRecyclerViewAdapter (library not served), on the androidx RecyclerView.
package com.truizlop.sectionedrecyclerview;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter of sections, each a header, its items and an optional footer. The
 * positions are recomputed after notifyDataSetChanged, since the section sizes may change.
 */
public abstract class SectionedRecyclerViewAdapter<H extends RecyclerView.ViewHolder,
        VH extends RecyclerView.ViewHolder, F extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected static final int TYPE_SECTION_HEADER = -1;
    protected static final int TYPE_SECTION_FOOTER = -2;
    protected static final int TYPE_ITEM = -3;

    // for each adapter position: its section, its index within the section (-1 header, -2 footer)
    private int[] sectionForPosition = new int[0];
    private int[] positionWithinSection = new int[0];
    private boolean dirty = true;

    public SectionedRecyclerViewAdapter() {
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                dirty = true;
            }
        });
    }

    private void setupIndices() {
        if (!dirty) return;
        int sections = getSectionCount();
        int count = 0;
        for (int s = 0; s < sections; s++) {
            count += 1 + getItemCountForSection(s) + (hasFooterInSection(s) ? 1 : 0);
        }
        sectionForPosition = new int[count];
        positionWithinSection = new int[count];
        int p = 0;
        for (int s = 0; s < sections; s++) {
            sectionForPosition[p] = s;
            positionWithinSection[p++] = TYPE_SECTION_HEADER;
            int items = getItemCountForSection(s);
            for (int i = 0; i < items; i++) {
                sectionForPosition[p] = s;
                positionWithinSection[p++] = i;
            }
            if (hasFooterInSection(s)) {
                sectionForPosition[p] = s;
                positionWithinSection[p++] = TYPE_SECTION_FOOTER;
            }
        }
        dirty = false;
    }

    @Override
    public int getItemCount() {
        setupIndices();
        return sectionForPosition.length;
    }

    @Override
    public int getItemViewType(int position) {
        // In this stub every item gets TYPE_ITEM and each header and footer its fixed negative
        // type; the library itself passes these through overridable per-section view-type methods,
        // which this stub lacks.
        setupIndices();
        int within = positionWithinSection[position];
        return within < 0 ? within : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_SECTION_HEADER) return onCreateSectionHeaderViewHolder(parent, viewType);
        if (viewType == TYPE_SECTION_FOOTER) return onCreateSectionFooterViewHolder(parent, viewType);
        return onCreateItemViewHolder(parent, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        setupIndices();
        int section = sectionForPosition[position];
        int within = positionWithinSection[position];
        if (within == TYPE_SECTION_HEADER) {
            onBindSectionHeaderViewHolder((H) holder, section);
        } else if (within == TYPE_SECTION_FOOTER) {
            onBindSectionFooterViewHolder((F) holder, section);
        } else {
            onBindItemViewHolder((VH) holder, section, within);
        }
    }

    protected abstract int getSectionCount();

    protected abstract int getItemCountForSection(int section);

    protected abstract boolean hasFooterInSection(int section);

    protected abstract H onCreateSectionHeaderViewHolder(ViewGroup parent, int viewType);

    protected abstract F onCreateSectionFooterViewHolder(ViewGroup parent, int viewType);

    protected abstract VH onCreateItemViewHolder(ViewGroup parent, int viewType);

    protected abstract void onBindSectionHeaderViewHolder(H holder, int section);

    protected abstract void onBindSectionFooterViewHolder(F holder, int section);

    protected abstract void onBindItemViewHolder(VH holder, int section, int position);
}
