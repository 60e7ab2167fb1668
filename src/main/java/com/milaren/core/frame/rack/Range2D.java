package com.milaren.core.frame.rack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;

/**
 * A block of cells addressed by 0-based (row, column) offsets from its top-left cell.
 * Iteration is row by row, starting with the top-left cell.
 */
public class Range2D<T> implements Iterable<T> {

    /** The empty range returned when no range could be found. */
    @SuppressWarnings("rawtypes")
    public static final Range2D NOT_FOUND = new Range2D();

    /** row -> (column -> cell) */
    private final TreeMap<Integer, TreeMap<Integer, T>> cells = new TreeMap<>();

    public Range2D() {
    }

    void put(int row, int col, T value) {
        cells.computeIfAbsent(row, r -> new TreeMap<>()).put(col, value);
    }

    /**
     * @return the top-left cell, null if the range is empty
     */
    public T getFirst() {
        return isEmpty() ? null : cells.firstEntry().getValue().firstEntry().getValue();
    }

    public boolean isEmpty() {
        return cells.isEmpty();
    }

    public boolean contains(T value) {
        for (T cell : this) {
            if (cell.equals(value)) {
                return true;
            }
        }
        return false;
    }

    /** @return a new range holding the top row only */
    public Range2D<T> firstRow() {
        return isEmpty() ? new Range2D<>() : row(cells.firstKey());
    }

    /** @return a new range holding the bottom row only */
    public Range2D<T> lastRow() {
        return isEmpty() ? new Range2D<>() : row(cells.lastKey());
    }

    /** @return a new range holding the leftmost column only */
    public Range2D<T> firstCol() {
        return isEmpty() ? new Range2D<>() : col(columns().first());
    }

    /** @return a new range holding the rightmost column only */
    public Range2D<T> lastCol() {
        return isEmpty() ? new Range2D<>() : col(columns().last());
    }

    /**
     * @return a new rectangle of the number of columns and rows holding cells
     */
    public Rectangle getSize() {
        return Rectangle.of(columns().size(), cells.size());
    }

    /**
     * @return a range with the same layout holding the mapped cells
     */
    <R> Range2D<R> map(Function<T, R> mapper) {
        Range2D<R> result = new Range2D<>();
        cells.forEach((row, cols) -> cols.forEach((col, cell) -> result.put(row, col, mapper.apply(cell))));
        return result;
    }

    @Override
    public Iterator<T> iterator() {
        List<T> all = new ArrayList<>();
        cells.values().forEach(cols -> all.addAll(cols.values()));
        return all.iterator();
    }

    @Override
    public String toString() {
        List<List<T>> rows = new ArrayList<>();
        cells.values().forEach(cols -> rows.add(new ArrayList<>(cols.values())));
        return "Range2D" + rows;
    }

    private TreeSet<Integer> columns() {
        TreeSet<Integer> columns = new TreeSet<>();
        cells.values().forEach(cols -> columns.addAll(cols.keySet()));
        return columns;
    }

    // the given row as a new range starting at offset (0, 0)
    private Range2D<T> row(int row) {
        Range2D<T> result = new Range2D<>();
        TreeMap<Integer, T> cols = cells.get(row);
        int first = cols.firstKey();
        cols.forEach((col, cell) -> result.put(0, col - first, cell));
        return result;
    }

    // the given column as a new range starting at offset (0, 0)
    private Range2D<T> col(int col) {
        Range2D<T> result = new Range2D<>();
        Integer first = null;
        for (Map.Entry<Integer, TreeMap<Integer, T>> row : cells.entrySet()) {
            T cell = row.getValue().get(col);
            if (cell != null) {
                first = first == null ? row.getKey() : first;
                result.put(row.getKey() - first, 0, cell);
            }
        }
        return result;
    }
}
