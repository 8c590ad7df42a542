package net.belralia.platform.android.ui;

import net.belralia.client.events.Event;

final class HomeEventTask implements Runnable
{
  private HomeActivity activity;
  private Event event;

  HomeEventTask(HomeActivity activity, Event event)
  {
    this.activity = activity;
    this.event    = event;
  }

  @Override
  public final void run()
  {
    try
    {
      // Only these four event types trigger showErrorScreen; all others are ignored.
      switch(event.getType())
      {
        case -10:
        case -9:
        case -8:
        case -6:
        {
          HomeActivity.showErrorScreen(activity, event);

          break;
        }

        default: break;
      }
    }
    catch(Throwable error)
    {
      // Any Throwable, including from showErrorScreen, is reported with code -1 instead of
      // escaping run().
      activity.client.reportError(-1, null, error);
    }
  }
}
