/*
 * Runs one client event against an ApplicationContentView by dispatching on the event's numeric
 * type to the view's static helpers. These helpers show and clear indicators, reset scrolling,
 * update or refresh header, footer and content segments, and apply a theme. The event's payload is
 * cast according to its type: a DisplaySegment, a Set, a StatusSegment or an Object array. The
 * task keeps no state beyond the view and event it was built with, so each instance handles
 * exactly one event.
 */
package net.belralia.platform.android.ui;

import java.util.Set;

import net.belralia.client.DisplaySegment;
import net.belralia.client.StatusSegment;
import net.belralia.client.events.Event;

final class ContentEventTask implements Runnable
{
  private ApplicationContentView view;
  private Event event;

  ContentEventTask(ApplicationContentView view, Event event)
  {
    this.view  = view;
    this.event = event;
  }

  @Override
  public final void run()
  {
    try
    {
      Object data = null;

      // Only the listed type codes do anything, and any other type leaves the view unchanged.
      // Payload casts depend on the type, so a payload of the wrong class throws
      // ClassCastException into the catch below.
      switch(event.getType())
      {
        case 1:
        {
          ApplicationContentView.showConnectingIndicator(view);

          break;
        }

        case 2:
        {
          ApplicationContentView.showLoadingIndicator(view);

          break;
        }

        case 6:
        {
          ApplicationContentView.showNoDataIndicator(view);

          break;
        }

        case 8:
        {
          data = event.getData();
          // Type 8 carries an Object array whose second element is a Boolean. The first element is
          // not read.
          Object[] parts = (Object[])data;
          boolean hideIndicator = ((Boolean)parts[1]).booleanValue();

          ApplicationContentView.resetScrolling(view, hideIndicator);

          break;
        }

        case 10:
        {
          ApplicationContentView.hideSplash(view);

          break;
        }

        case 20:
        {
          // Type 20 resets scroll tracking and the auto-scroll flag, then clears the image loader.
          // It then resets the header and footer and refreshes the adapter; ViewRefreshTask
          // repeats only those last three steps.
          ApplicationContentView.resetAtTop(view);
          ApplicationContentView.resetFirstVisibleItem(view);
          ApplicationContentView.resetScrollState(view);
          ApplicationContentView.resetAutoScrolled(view);

          view.imageLoader.clear();
          view.headerView.reset();
          view.footerView.reset();
          view.adapter.refresh();

          break;
        }

        case 21:
        {
          data = event.getData();
          DisplaySegment packet = (DisplaySegment)data;

          ApplicationContentView.updateContentSegment(view, packet);

          break;
        }

        case 23:
        {
          data = event.getData();
          // Types 23 and 26 both carry a Set of image ids, for content and header segments
          // respectively. Type 25 carries a Set that goes to the footer.
          Set imageIds = (Set)data;

          ApplicationContentView.refreshContentSegments(view, imageIds);

          break;
        }

        case 24:
        {
          ApplicationContentView.layoutViews(view);

          break;
        }

        case 25:
        {
          data = event.getData();
          Set rules = (Set)data;

          ApplicationContentView.refreshFooterSegments(view, rules);

          break;
        }

        case 26:
        {
          data = event.getData();
          Set imageIds = (Set)data;

          ApplicationContentView.refreshHeaderSegments(view, imageIds);

          break;
        }

        case 27:
        {
          data = event.getData();
          DisplaySegment segment = (DisplaySegment)data;

          ApplicationContentView.updateHeaderSegment(view, segment);

          break;
        }

        case 28:
        {
          data = event.getData();
          DisplaySegment segment = (DisplaySegment)data;

          ApplicationContentView.updateFooterSegment(view, segment);

          break;
        }

        case 72:
        {
          ApplicationContentView.indicateRetry(view);

          break;
        }

        case 73:
        {
          ApplicationContentView.indicateError(view);

          break;
        }

        case 74:
        {
          ApplicationContentView.clearIndicator(view);

          break;
        }

        case 80:
        {
          data = event.getData();
          StatusSegment display = (StatusSegment)data;

          ApplicationContentView.applyTheme(view, display);

          break;
        }

        case 81:
        {
          ApplicationContentView.showRetryIndicator(view);

          break;
        }

        case 82:
        {
          ApplicationContentView.showErrorIndicator(view);

          break;
        }

        case 85:
        {
          ApplicationContentView.hideProgressIndicator(view);

          break;
        }

        default: break;
      }
    }
    catch(Throwable error)
    {
      // Any Throwable from a handler, including a failed cast, is reported to the client with code
      // -1 and a null second argument rather than leaving run.
      view.client.reportError(-1, null, error);
    }
  }
}
