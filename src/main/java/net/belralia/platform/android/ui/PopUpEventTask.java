/*
 * Runs one client event against a PopUpMenuListView, showing or hiding its menu according to the
 * event type. Any Exception from showing or hiding is swallowed, so run never throws one.
 */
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
      // Type 54 shows the menu; 56, 58 and 80 hide it; other types are ignored.
      switch(event.getType())
      {
        case 54:
        {
          PopUpMenuListView.showMenu(view);

          break;
        }

        case 56:
        case 58:
        case 80:
        {
          PopUpMenuListView.hideMenu(view);

          break;
        }

        default:
        break;
      }
    }
    catch(Exception ignore){}
  }
}
