package net.belralia.platform.android.ui;

import net.belralia.client.events.Event;

final class PopUpEventTask implements Runnable
{
  private PopUpMenuListView view;
  private Event event;

  PopUpEventTask(PopUpMenuListView view, Event event)
  {
    this.view  = view;
    this.event = event;
  }

  @Override
  public final void run()
  {
    try
    {
      // Type 54 updates the view; 56, 58 and 80 swap it; other types are ignored.
      switch(event.getType())
      {
        case 54:
        {
          view.updateView();

          break;
        }

        case 56:
        case 58:
        case 80:
        {
          view.swapView();

          break;
        }

        default:
        break;
      }
    }
    catch(Exception ignore){}
  }
}
