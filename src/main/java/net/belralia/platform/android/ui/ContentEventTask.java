package net.belralia.platform.android.ui;

import java.util.Set;

import net.belralia.client.DisplaySegment;
import net.belralia.client.StatusSegment;
import net.belralia.client.events.Event;

/**
 * Dispatches content events to the view. A wrong payload type raises ClassCastException, which is
 * reported below.
 */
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

      switch(event.getType())
      {
        case 1:
        {
          view.hideInterface();

          break;
        }

        case 2:
        {
          view.restoreView();

          break;
        }

        case 6:
        {
          view.showLoading();

          break;
        }

        case 8:
        {
          data = event.getData();
          // The payload must be an Object[] with a Boolean at index 1.
          Object[] parts = (Object[])data;
          boolean showMenu = ((Boolean)parts[1]).booleanValue();

          view.openMenu(showMenu);

          break;
        }

        case 10:
        {
          view.refreshIcons();

          break;
        }

        case 20:
        {
          // Layout, segments, images and scroll are reset before the header, footer and adapter
          // refresh, so the refresh sees cleared state.
          view.resetLayout();
          view.resetSegments();
          view.resetImages();
          view.resetScroll();

          view.iconView.startIconAnimation();
          view.headerView.refresh();
          view.footerView.refresh();
          view.adapter.refresh();

          break;
        }

        case 21:
        {
          data = event.getData();
          DisplaySegment packet = (DisplaySegment)data;

          view.onChildAdd(packet);

          break;
        }

        case 23:
        {
          data = event.getData();
          // Types 23, 25 and 26 all carry a Set payload.
          Set imageIds = (Set)data;

          view.removeSet(imageIds);

          break;
        }

        case 24:
        {
          view.onNewLayout();

          break;
        }

        case 25:
        {
          data = event.getData();
          Set rules = (Set)data;

          view.applyRules(rules);

          break;
        }

        case 26:
        {
          data = event.getData();
          Set imageIds = (Set)data;

          view.setCurrentIcon(imageIds);

          break;
        }

        case 27:
        {
          data = event.getData();
          DisplaySegment segment = (DisplaySegment)data;

          view.onLeftAdd(segment);

          break;
        }

        case 28:
        {
          data = event.getData();
          DisplaySegment segment = (DisplaySegment)data;

          view.onRightAdd(segment);

          break;
        }

        case 72:
        {
          view.refreshMenu();

          break;
        }

        case 73:
        {
          view.refreshState();

          break;
        }

        case 74:
        {
          view.adjustScrollPosition();

          break;
        }

        case 80:
        {
          data = event.getData();
          StatusSegment display = (StatusSegment)data;

          view.onNewStatus(display);

          break;
        }

        case 81:
        {
          view.bindBackground();

          break;
        }

        case 82:
        {
          view.resetIcon();

          break;
        }

        case 85:
        {
          view.handleBusy();

          break;
        }

        default: break;
      }
    }
    catch(Throwable error)
    {
      // Any Throwable is reported with code -1 instead of escaping run().
      view.client.reportError(-1, error);
    }
  }
}
