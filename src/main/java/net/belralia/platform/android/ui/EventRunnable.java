/*
 * Applies one stored event to a SegmentAdapter when run; type 59 clears that adapter's selections
 * for the event's Integer key.
 */
package net.belralia.platform.android.ui;

import net.belralia.client.events.Event;

final class EventRunnable implements Runnable
{
		
    EventRunnable(SegmentAdapter parent, Event request)
    {
        adapter = parent;
        this.request = request;
    }

    @Override
    public final void run()
    {
        // Any other event type falls through and does nothing.
        switch (request.getType())
        {  
            case 59:
            {
                Integer key = (Integer)request.getData();
                SegmentAdapter.clearSelections(adapter, key);
            }
            break;
        }
    }

    private SegmentAdapter adapter;
    private Event request;

}
