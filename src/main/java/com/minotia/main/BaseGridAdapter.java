package com.minotia.main;

import android.widget.BaseAdapter;

/**
 * Base of the adapters behind MyDragGridView: a plain list adapter whose subclasses supply the cells.
 */
public abstract class BaseGridAdapter extends BaseAdapter {
}
