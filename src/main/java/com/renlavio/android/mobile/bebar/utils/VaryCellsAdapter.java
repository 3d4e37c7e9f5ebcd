package com.renlavio.android.mobile.bebar.utils;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter whose rows are drawn by cells: each cell claims the items it can show
 * and uses its layout id as the view type.
 */
public abstract class VaryCellsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected final CellSelector cellSelector = new CellSelector();

    /**
     * type() is used both as the view type and to find the cell again. It should differ between
     * cells, since the first match wins.
     */
    public interface Cell {
        boolean is(Object item);

        int type();

        RecyclerView.ViewHolder holder(ViewGroup parent);

        void bind(RecyclerView.ViewHolder holder, Object item);
    }

    /**
     * Cells are tried in the order they were added, and the first that claims an item wins.
     * Broader cells go last.
     */
    public static class CellSelector {

        private final List<Cell> cells = new ArrayList<>();

        public void addCell(Cell cell) {
            cells.add(cell);
        }

        public Cell getCell(Object item) {
            for (Cell cell : cells) {
                if (cell.is(item))
                    return cell;
            }
            // An item no cell claims fails here instead of producing an empty row.
            throw new IllegalArgumentException("No cell for item " + item);
        }

        public Cell getCell(int viewType) {
            for (Cell cell : cells) {
                if (cell.type() == viewType)
                    return cell;
            }
            throw new IllegalArgumentException("No cell for view type " + viewType);
        }
    }
}
