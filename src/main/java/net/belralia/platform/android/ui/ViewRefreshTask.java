/*
 * Resets one ApplicationContentView's header and footer views, then refreshes its adapter.
 */
package net.belralia.platform.android.ui;

final class ViewRefreshTask implements Runnable
{
  private ApplicationContentView view;

  ViewRefreshTask(ApplicationContentView view)
  {
    this.view = view;
  }

  @Override
  public final void run()
  {
    view.headerView.reset();
    view.footerView.reset();
    view.adapter.refresh();
  }
}
