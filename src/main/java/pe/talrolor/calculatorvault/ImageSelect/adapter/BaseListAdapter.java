/*
 * Base for ListView and GridView adapters backed by an ArrayList. Count and items come from the
 * list and each row id equals its position, so subclasses only supply getView.
 */
package pe.talrolor.calculatorvault.ImageSelect.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public abstract class BaseListAdapter<T> extends BaseAdapter {
    protected LayoutInflater inflater;
    /**
     * Cell side length set by setItemSize; it stays 0 until that is called.
     */
    protected int itemSize;
    protected ArrayList<T> items;
    protected Context context;

    public BaseListAdapter(Context context, ArrayList<T> items) {
        this.items = items;
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
    }

    /**
     * After release, getCount and getItem throw NullPointerException, so the adapter must be off
     * its list view first.
     */
    public void release() {
        this.items = null;
        this.context = null;
    }

    public void setItemSize(int size) {
        this.itemSize = size;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public T getItem(int i) {
        return this.items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }
}
