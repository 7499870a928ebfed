/*
 * ListView that installs its own click, long-click and selection dispatchers when built and sends
 * the public listener setters to them, so caller listeners run only after the list has stored the
 * touched view and, for a PositionAdapter, its current position. A separate
 * OnGotaItemSelectedListener is handed the item for every click, long click and selection.
 * dispatchKeyEvent can turn volume keys into D-pad moves and wraps the selection between the first
 * and last rows.
 */
package com.minotia.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cyvolio.model.DeviceInfo;

public class GotaListView extends ListView
{
    private OnGotaItemSelectedListener selectedListener = null;
    private ItemLongClickDispatcher longClickDispatcher = null;
    private ItemClickDispatcher clickDispatcher = null;
    private ItemSelectedDispatcher selectionDispatcher = null;

    /**
     * When true, volume key presses move the selection like D-pad up and down instead of changing
     * the volume.
     */
    private boolean volumeKeySwitch = false;
    /**
     * When true, moving past either end of the list jumps to the other end.
     */
    private boolean cycle = true;
    
    private View selectedView = null;

    /**
     * Adapter that stores the position the list last clicked or selected, which
     * setOnGotaItemSelectedListener reads back through getCurrentPos.
     */
    public static abstract class PositionAdapter extends BaseAdapter
    {
        protected int currentPos = 0;
        private AdapterCallback listener = null;

        public int getCurrentPos()
        {
            return currentPos;
        }

        public void setCurrentPos(int i_CurrentPos)
        {
            // Position 0 is always accepted, even for an empty adapter; with 5 items, 4 passes and
            // 5 throws, and negatives are not checked.
            if (i_CurrentPos != 0 && i_CurrentPos >= getCount())
            {
                throw new IllegalArgumentException("param_currentPos is not in the range of the max child view!");
            }

            currentPos = i_CurrentPos;
        }

        /**
         * The list passes its adapterListener in here from setAdapter; AdapterCallback declares no
         * methods.
         */
        public final void setListener(AdapterCallback newListener)
        {
            listener = newListener;
        }

    }

    /**
     * Empty type, so a stored listener carries no callbacks.
     */
    protected static interface AdapterCallback
    {

    }

    public GotaListView(Context i_context, AttributeSet i_attrs, int i_defStyle)
    {
        super(i_context, i_attrs, i_defStyle);
        initDispatchers();
    }

    public GotaListView(Context i_context, AttributeSet i_attrs)
    {
        super(i_context, i_attrs);
        initDispatchers();
    }

    public GotaListView(Context context)
    {
        super(context);
        initDispatchers();
    }

    /**
     * The super setters are used because this class's own overrides only forward to the
     * dispatchers; these become the only listeners ListView itself holds.
     */
    private void initDispatchers()
    {
        longClickDispatcher = new ItemLongClickDispatcher();
        super.setOnItemLongClickListener(longClickDispatcher);

        clickDispatcher = new ItemClickDispatcher();
        super.setOnItemClickListener(clickDispatcher);

        selectionDispatcher = new ItemSelectedDispatcher();
        super.setOnItemSelectedListener(selectionDispatcher);
    }

    private void setCurrentSelection(int position, View view)
    {
        this.selectedView = view;
        if (selectedView != null)
        {
        }

        // Keeps the adapter's stored position in step with the list's selection.
        if (getAdapter() instanceof PositionAdapter)
        {
            ((PositionAdapter) getAdapter()).setCurrentPos(position);
        }
    }

    private void notifySelected(Object selObj)
    {
        if (selectedListener != null)
        {
            selectedListener.onSelected(selObj);
        }
    }

    /**
     * Falls back to 0 when the adapter is not a PositionAdapter or is null.
     */
    private int getAdapterPosition()
    {
        return getAdapter() instanceof PositionAdapter ? ((PositionAdapter) getAdapter()).getCurrentPos() : 0;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        boolean bConsume = false;

        // On T7 devices both volume key down and up are swallowed before any other handling.
        if (DeviceInfo.getInstance().isT7())
        {
            if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP)
            {
                return true;
            }
        }

        // Non-volume keys get normal handling; with the switch off, volume keys return false so
        // the system can change the volume.
        if (event.getKeyCode() != KeyEvent.KEYCODE_VOLUME_DOWN && event.getKeyCode() != KeyEvent.KEYCODE_VOLUME_UP)
        {
            bConsume = super.dispatchKeyEvent(event);
        }
        else if (!volumeKeySwitch)
        {
            bConsume = false;
        }
        else if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            int keycode = event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP;
            // The synthesized D-pad down re-enters this method, so it also gets the wrap-around
            // handling below.
            bConsume = this.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keycode));
        }
        else
        {
            // Volume key-up events are consumed when the switch is on, so no lone key-up leaks out
            // after the remapped down.
            bConsume = true;
        }

        // Only key-downs that nothing consumed reach the wrap-around logic, such as D-pad up on
        // the first row.
        if (!bConsume && event.getAction() == KeyEvent.ACTION_DOWN)
        {
            int maxCount = 0;

            // On T7 devices any unconsumed key-down is reported as handled without wrapping.
            if (DeviceInfo.getInstance().isT7())
            {
                return true;
            }

            if (getAdapter() != null)
            {
                maxCount = getAdapter().getCount();
            }

            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP)
            {
                // With 5 items and row 0 selected, up jumps to row 4; with cycle off, up is still
                // reported as consumed.
                if (this.getSelectedItemPosition() <= 0  && cycle)
                {
                    this.setSelection(maxCount - 1);
                }

                return true;
            }
            else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN && cycle)
            {
                // The pre-decrement turns the count into the last index, so with 5 items down on
                // row 4 goes to row 0; with cycle off, down falls through and returns false.
                if (this.getSelectedItemPosition() == (--maxCount))
                {
                    this.setSelection(0);
                }
                return true;
            }
        }

        return bConsume;
    }

    @Override
    public void setAdapter(ListAdapter adapter)
    {
        super.setAdapter(adapter);

        // The instanceof test already rules out null.
        if (adapter != null && adapter instanceof PositionAdapter)
        {
            ((PositionAdapter) adapter).setListener(adapterListener);
        }
    }

    public void setCycle(boolean cycle)
    {
        this.cycle = cycle;
    }

    public void setGotaSelection(int position)
    {
        this.setSelection(position);
    }

    /**
     * Fires at once with the item at the adapter's stored position, or row 0, so the new listener
     * learns the current item without waiting for user input.
     */
    public void setOnGotaItemSelectedListener(OnGotaItemSelectedListener l)
    {
        selectedListener = l;
        notifySelected(getItemAtPosition(getAdapterPosition()));
    }

    @Override
    public void setOnItemClickListener(final AdapterView.OnItemClickListener listener)
    {
        // ListView's constructor runs before field initializers and initDispatchers, so a setter
        // call made during it sees a null dispatcher and is dropped.
        if (clickDispatcher != null)
        {
            clickDispatcher.setListener(listener);
        }
    }

    @Override
    public void setOnItemLongClickListener(OnItemLongClickListener listener)
    {
        if (longClickDispatcher != null)
        {
            longClickDispatcher.setListener(listener);
        }

    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener listener)
    {
        if (selectionDispatcher != null)
        {
            selectionDispatcher.setListener(listener);
        }
    }

    public void setVolumeKeySwitch(boolean bSwitch)
    {
        volumeKeySwitch = bSwitch;
    }

    private class ItemLongClickDispatcher implements AdapterView.OnItemLongClickListener
    {
        private AdapterView.OnItemLongClickListener listener = null;

        public void setListener(AdapterView.OnItemLongClickListener newListener)
        {
            listener = newListener;
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
        {
            // The item is reported before the stored position changes, whereas a click updates the
            // position first and reports afterwards.
            selectedView = view;
            notifySelected(getItemAtPosition(position));

            // Notifying a data change makes the item views rebuild with the new current position.
            if (getAdapter() instanceof PositionAdapter)
            {
                ((PositionAdapter) getAdapter()).setCurrentPos(position);
                ((PositionAdapter) getAdapter()).notifyDataSetChanged();
            }

            // Without a caller listener the long press returns false, so it is not marked as
            // handled.
            return listener != null ? listener.onItemLongClick(parent, view, position, id) : false;
        }
    }

    private class ItemClickDispatcher implements AdapterView.OnItemClickListener
    {
        private AdapterView.OnItemClickListener listener = null;

        public void setListener(AdapterView.OnItemClickListener newListener)
        {
            listener = newListener;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            selectedView = view;

            if (getAdapter() instanceof PositionAdapter)
            {
                ((PositionAdapter) getAdapter()).setCurrentPos(position);
                ((PositionAdapter) getAdapter()).notifyDataSetChanged();
            }

            notifySelected(getItemAtPosition(position));

            if (listener != null)
            {
                listener.onItemClick(parent, view, position, id);
            }
        }
    }

    private class ItemSelectedDispatcher implements AdapterView.OnItemSelectedListener
    {
        private AdapterView.OnItemSelectedListener listener = null;

        public void setListener(OnItemSelectedListener newListener)
        {
            listener = newListener;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            // Selection only stores the view and position and does not call notifyDataSetChanged
            // as clicks do, so rows are not rebuilt.
            setCurrentSelection(position, view);
            notifySelected(getItemAtPosition(position));
            if (listener != null)
            {
                listener.onItemSelected(parent, view, position, id);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
            if (listener != null)
            {
                listener.onNothingSelected(parent);
            }
        }
    }

    public static interface OnGotaItemSelectedListener
    {
        public void onSelected(Object selObj);
    }
    
    /**
     * Handed to every PositionAdapter set on this list.
     */
    private AdapterCallback adapterListener = new AdapterCallback()
    {

    };
}
