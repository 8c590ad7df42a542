/*
 * Hosts the app's main screen: an inflated layout with a splash, a header strip, a footer strip, a
 * scrolling content list and a progress indicator, all fed by the shared client session and its
 * ViewportController. Client events arrive through handleEvent and are posted to the UI thread as
 * ContentEventTask objects. The package-level static helpers (layoutViews, updateContentSegment,
 * the indicator setters and the resets) act on this view's fields. Header and footer images go
 * through a shared BitmapCache and ImageLoader under the HEADER_ID and FOOTER_ID keys, while list
 * rows come from a SegmentAdapter over the items list. Lifecycle calls pause, resume and flush the
 * loader, and touch, scroll and menu keys become numeric codes sent to the client.
 */
package net.belralia.platform.android.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.belralia.client.ClientSession;
import net.belralia.client.DisplayHandler;
import net.belralia.client.DisplaySegment;
import net.belralia.client.Placeholder;
import net.belralia.client.ScrollArea;
import net.belralia.client.SpriteAnimation;
import net.belralia.client.StatusSegment;
import net.belralia.client.dispatch.Lifecycle;
import net.belralia.client.events.Event;
import net.belralia.client.events.EventListener;
import net.belralia.platform.android.IconLoader;
import net.belralia.platform.android.biNuApp;
import net.belralia.platform.android.waptrick.R;

public class ApplicationContentView extends RelativeLayout implements
        View.OnTouchListener, AbsListView.OnScrollListener, Lifecycle, EventListener {

    private static final String TAG = ApplicationContentView.class.getName();

    /**
     * The ClientSession singleton, fetched in the constructor; it receives codes from touch,
     * scroll and key handling and supplies the renderer used as model.
     */
    DisplayHandler client;
    /**
     * Cast from client.getRenderer(); supplies header and footer spans and origins, the content
     * segments and the scroll area.
     */
    ViewportController model;
    private Handler handler;
    private Placeholder settings;

    BitmapCache bitmapCache;
    private PupRenderer bitmapSource;
    ImageLoader imageLoader;

    /* ********* */
    /* UI Interact*/
    /* ********* */
    int scrollState;
    /**
     * Set by onScroll, read when a scroll comes to rest in onScrollStateChanged, and cleared by
     * resetScrolling and resetAtTop.
     */
    volatile boolean atTop;
    private PopUpMenuListView popUpMenu;
    SegmentAdapter adapter;
    ListView contentList;
    /**
     * Handed to SegmentAdapter at construction; updateContentSegment adds rows through the adapter
     * and replaces entries here by index before calling notifyDataSetChanged.
     */
    List items;
    SegmentView footerView;
    HeaderView headerView;
    /* ********* */
    /* Splash     */
    /* ********* */
    SplashView splashView;

    /* ********* */
    /* Payloads   */
    /* ********* */
    SpriteAnimation loadingAnimation;
    SpriteAnimation noDataAnimation;
    SpriteAnimation retryAnimation;
    SpriteAnimation errorAnimation;
    AnimatedImageView progressIndicator;

    /* ********* */
    /* Scrolling */
    /* ********* */
    int firstVisibleItem;
    /**
     * Guards the one-time smoothScrollToPosition in updateContentSegment; it starts false and only
     * resetAutoScrolled clears it again.
     */
    boolean autoScrolled;

    public ApplicationContentView(Context context) {
        this(context, null, 0);
    }

    public ApplicationContentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ApplicationContentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Inflate the content of the view
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, the inflated children become children of this layout, which is
        // what lets the findViewById lookups below succeed.
        inflater.inflate(R.layout.application_content_view, this, true);

        settings = ((biNuApp) getContext().getApplicationContext()).getClient();

        handler = new Handler();

        client = ClientSession.getInstance();

        Resources resources = getResources();

        loadingAnimation = new SpriteAnimation(IconLoader.loadConnIcon(resources),
                68, 60);
        noDataAnimation = new SpriteAnimation(IconLoader.loadPgIcon(resources), 105,
                16);
        retryAnimation = new SpriteAnimation(IconLoader.loadLdIcon(resources), 60,
                20);
        errorAnimation = new SpriteAnimation(IconLoader.loadFdIcon(resources), 60,
                20);

        // Read before PupRenderer is built, because the renderer receives the model.
        model = (ViewportController) client.getRenderer();

        //
        // Get the screen dimensions for image loading
        //
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // The display width is the width PupRenderer uses when rendering images.
        bitmapSource = new PupRenderer(resources, client, display.getWidth(), model);

        //
        // Get to the device's memory limit for use in the bitmap cache
        //
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // use an eighth of the allotted memory for the cache
        bitmapCache = new BitmapCache(cacheSize / 8);
        imageLoader = new ImageLoader(resources, bitmapCache, bitmapSource);

        //
        // Splash screen
        //
        splashView = (SplashView) findViewById(R.id.vwSplash);

        //
        // Header & Footer
        //
        headerView = (HeaderView) findViewById(R.id.vwHeader);
        headerView.initialize(client, bitmapSource.getOutlinePaint(), display.getWidth(),
                display.getHeight(), settings);
        // The header and footer start hidden; layoutViews shows each one only when the model
        // reports it.
        headerView.setVisibility(View.GONE);

        footerView = (SegmentView) findViewById(R.id.vwFooter);
        footerView.setup(client, bitmapSource.getOutlinePaint());
        footerView.setVisibility(View.GONE);

        //
        // Main Content Pane
        //
        contentList = (ListView) findViewById(R.id.vwContent);
        contentList.setOnScrollListener(this);
        contentList.setOnTouchListener(this);
        items = new ArrayList();
        adapter = new SegmentAdapter(getContext(), items, client, bitmapSource, imageLoader,
                settings);
        contentList.setAdapter(adapter);

        // Progress
        progressIndicator = (AnimatedImageView) findViewById(R.id.vwMainViewProgressIndicator);

        // Pop-up menu
        popUpMenu = (PopUpMenuListView) findViewById(R.id.vwMainViewPopUpMenu);
        // The pop-up menu receives client events directly; handleMenuKey decides what keys do from
        // its visibility.
        client.addListener(popUpMenu);
    }

    /**
     * Drops the cached bitmap for every cleared index. If any index belongs to the header layout
     * (getHeaderSpan non-null), the header image is reloaded, and the footer likewise. A null set
     * only redraws the list rows.
     */
    private void refreshSegments(Set segmentsToClear) {
        boolean headerChanged = false;
        boolean footerChanged = false;
        if (segmentsToClear != null) {
            Iterator iterator = segmentsToClear.iterator();
            while (iterator.hasNext()) {
                Integer index = (Integer) iterator.next();
                imageLoader.refresh(index);
                if (model.getHeaderSpan(index) != null) {
                    headerChanged = true;
                }
                if (model.getFooterSpan(index) != null) {
                    footerChanged = true;
                }
            }
        }
        if (headerChanged) {
            showHeader();
        }
        if (footerChanged) {
            showFooter();
        }
        // Runs even for a null or empty set, so the list rows are always redrawn.
        contentList.invalidateViews();
    }

    /**
     * All three refresh helpers call the same method, so any cleared set is checked against both
     * the header spans and the footer spans.
     */
    static void refreshHeaderSegments(ApplicationContentView view, Set segmentsToClear) {
        view.refreshSegments(segmentsToClear);
    }

    static void updateHeaderSegment(ApplicationContentView view, DisplaySegment segment) {
        // A span array has the form layoutSegments reads: index 1 is the left offset and index 2
        // the top offset from the origin. Segments with no header span are ignored; a match
        // reloads the header image through showHeader.
        int[] layout = view.model.getHeaderSpan(segment.segmentId);
        if (layout != null) {
            Point origin = view.model.getHeaderOrigin();
            int left = layout[1];
            int top = layout[2];
            view.headerView.addSegment(origin, left, top, segment);
            view.showHeader();
        }
    }

    static void applyTheme(ApplicationContentView view, StatusSegment theme) {
        // The OR forces full alpha: a priority of 0x3366cc gives the colour 0xff3366cc.
        view.setBackgroundColor(0xff000000 | theme.priority);
        view.progressIndicator.hide();
    }

    /**
     * Clears atTop and scrollState (0 is SCROLL_STATE_IDLE) and drops every cached bitmap;
     * firstVisibleItem and autoScrolled are left unchanged.
     */
    static void resetScrolling(ApplicationContentView view, boolean hideIndicator) {
        view.atTop = false;
        view.scrollState = 0;
        view.bitmapCache.clear();
        if (hideIndicator) {
            view.progressIndicator.hide();
        }
    }

    /**
     * Each entry is an int[] of segment id, left and top. An id the model no longer resolves
     * (getEntity returns null) is skipped rather than drawn.
     */
    final void layoutSegments(SegmentView segmentView, Point point, List segmentIds) {
        int total = segmentIds.size();
        for (int index = 0; index < total; index++) {
            int[] entry = (int[]) segmentIds.get(index);
            int id = entry[0];
            DisplaySegment segment = (DisplaySegment) model.getEntity(id);
            if (segment != null) {
                segmentView.addSegment(point, entry[1], entry[2], segment);
            }
        }
    }

    /**
     * When bypassCache is true, a header that is not cached is rendered here on the calling thread
     * and then stored. When it is false, the work goes to imageLoader under HEADER_ID. A null
     * render leaves the view's current image in place.
     */
    final void loadHeaderImage(SegmentView segmentView, boolean bypassCache) {
        if (bypassCache) {
            Bitmap bitmap = (Bitmap) bitmapCache.get(BitmapCache.HEADER_ID);
            if (bitmap == null) {
                bitmap = bitmapSource.renderHeader();
            }
            if (bitmap != null) {
                bitmapCache.put(BitmapCache.HEADER_ID, bitmap);
                segmentView.setImageBitmap(bitmap);
            }
        } else {
            imageLoader.load(BitmapCache.HEADER_ID, segmentView);
        }
    }

    static void refreshFooterSegments(ApplicationContentView view, Set segmentsToClear) {
        view.refreshSegments(segmentsToClear);
    }

    static void updateFooterSegment(ApplicationContentView view, DisplaySegment segment) {
        int[] layout = view.model.getFooterSpan(segment.segmentId);
        if (layout != null) {
            Point origin = view.model.getFooterOrigin();
            int left = layout[1];
            int top = layout[2];
            view.footerView.addSegment(origin, left, top, segment);
            view.showFooter();
        }
    }

    /**
     * Mirrors loadHeaderImage, using FOOTER_ID and renderFooter.
     */
    final void loadFooterImage(SegmentView segmentView, boolean bypassCache) {
        if (bypassCache) {
            Bitmap bitmap = (Bitmap) bitmapCache.get(BitmapCache.FOOTER_ID);
            if (bitmap == null) {
                bitmap = bitmapSource.renderFooter();
            }
            if (bitmap != null) {
                bitmapCache.put(BitmapCache.FOOTER_ID, bitmap);
                segmentView.setImageBitmap(bitmap);
            }
        } else {
            imageLoader.load(BitmapCache.FOOTER_ID, segmentView);
        }
    }

    static void refreshContentSegments(ApplicationContentView view, Set segmentsToClear) {
        view.refreshSegments(segmentsToClear);
    }

    static void updateContentSegment(ApplicationContentView view, DisplaySegment segment) {
        // When the adapter is empty, it is first refilled with all of the model's content
        // segments. Every entry whose segmentId matches is then replaced, and a segment with no
        // match is not added. size is read after the refill. Example: with a stored row of 12, a
        // 10-item list does not scroll (10 > 12 fails); the first update that sees 13 or more
        // items scrolls to row 12.
        if (view.adapter.getCount() == 0) {
            for (DisplaySegment item : (List<DisplaySegment>) view.model.getContentSegments()) {
                view.adapter.add(item);
            }
        }
        int size = view.items.size();
        for (int index = 0; index < size; index++) {
            if (((DisplaySegment) view.items.get(index)).segmentId == segment.segmentId) {
                view.items.set(index, segment);
            }
        }
        view.adapter.notifyDataSetChanged();
        // scroll once to the stored position when the list is long enough
        if (!view.autoScrolled) {
            ScrollArea area = view.model.getScrollArea();
            if (size > area.firstVisibleRow) {
                view.autoScrolled = true;
                view.contentList.smoothScrollToPosition(area.firstVisibleRow);
            }
        }
    }

    /**
     * Connecting and loading share loadingAnimation; the retry helpers share retryAnimation and
     * the error helpers share errorAnimation.
     */
    static void showConnectingIndicator(ApplicationContentView view) {
        view.progressIndicator.setAnimation(view.loadingAnimation);
    }

    final void showHeader() {
        // Removing the cached header first means the load below cannot find the old bitmap under
        // HEADER_ID.
        bitmapCache.removeBitmap(BitmapCache.HEADER_ID);
        loadHeaderImage(headerView, false);
    }

    static void showLoadingIndicator(ApplicationContentView view) {
        view.progressIndicator.setAnimation(view.loadingAnimation);
    }

    final void showFooter() {
        bitmapCache.removeBitmap(BitmapCache.FOOTER_ID);
        loadFooterImage(footerView, false);
    }

    static void showNoDataIndicator(ApplicationContentView view) {
        view.progressIndicator.setAnimation(view.noDataAnimation);
    }

    /**
     * splashView is nulled after hiding, so later calls skip it, but the progress indicator is
     * hidden on every call.
     */
    static void hideSplash(ApplicationContentView view) {
        view.progressIndicator.hide();
        if (view.splashView != null && view.splashView.getVisibility() == VISIBLE) {
            view.splashView.setVisibility(GONE);
            view.splashView = null;
        }
    }

    /**
     * Each reset helper stores the zero or false value and also returns it.
     */
    static boolean resetAtTop(ApplicationContentView view) {
        view.atTop = false;
        return false;
    }

    static int resetFirstVisibleItem(ApplicationContentView view) {
        view.firstVisibleItem = 0;
        return 0;
    }

    static int resetScrollState(ApplicationContentView view) {
        view.scrollState = 0;
        return 0;
    }

    static boolean resetAutoScrolled(ApplicationContentView view) {
        view.autoScrolled = false;
        return false;
    }

    /**
     * For the header and for the footer, this sets the required height, adds the model's segments
     * and then loads the image with bypassCache true, so the strip gets its bitmap in the same
     * call.
     */
    static void layoutViews(ApplicationContentView view) {
        if (view.model.hasHeader()) {
            if (view.headerView.getVisibility() != VISIBLE) {
                view.headerView.setVisibility(VISIBLE);
            }
            view.headerView.setRequiredHeight(view.model.getHeaderHeight());
            view.layoutSegments(view.headerView, view.model.getHeaderOrigin(), view.model.getHeaderSegments());
            view.loadHeaderImage(view.headerView, true);
        } else {
            view.headerView.setVisibility(GONE);
        }
        // The content list is shown only while the page has a scroll area; otherwise it is removed
        // from layout.
        if (view.model.hasScrollArea()) {
            if (view.contentList.getVisibility() != VISIBLE) {
                view.contentList.setVisibility(VISIBLE);
            }
        } else {
            view.contentList.setVisibility(GONE);
        }
        if (view.model.hasFooter()) {
            if (view.footerView.getVisibility() != VISIBLE) {
                view.footerView.setVisibility(VISIBLE);
            }
            view.footerView.setRequiredHeight(view.model.getFooterHeight());
            view.layoutSegments(view.footerView, view.model.getFooterOrigin(), view.model.getFooterSegments());
            view.loadFooterImage(view.footerView, true);
        } else {
            view.footerView.setVisibility(GONE);
        }
    }

    static void showRetryIndicator(ApplicationContentView view) {
        view.progressIndicator.setAnimation(view.retryAnimation);
    }

    static void hideProgressIndicator(ApplicationContentView view) {
        view.progressIndicator.hide();
    }

    static void showErrorIndicator(ApplicationContentView view) {
        view.progressIndicator.setAnimation(view.errorAnimation);
    }

    static void indicateRetry(ApplicationContentView view) {
        view.progressIndicator.setAnimation(view.retryAnimation);
    }

    static void clearIndicator(ApplicationContentView view) {
        view.progressIndicator.hide();
    }

    static void indicateError(ApplicationContentView view) {
        view.progressIndicator.setAnimation(view.errorAnimation);
    }

    /**
     * The Lifecycle calls map onto the loader: start pauses it, pause calls onIdle, resume resumes
     * it, and stop flushes it when it is paused.
     */
    @Override
    public final void start() {
        imageLoader.pause();
    }

    @Override
    public final void handleEvent(Event event) {
        // The Handler was created in the constructor, so it is bound to that thread's looper (the
        // UI thread during inflation), and ContentEventTask touches the views on that thread.
        handler.post(new ContentEventTask(this, event));
    }

    @Override
    public final boolean accepts(int eventType) {
        // A fixed set of event types; this listener ignores all others.
        boolean accept = false;
        switch (eventType) {
            case 1:
            case 2:
            case 6:
            case 8:
            case 9:
            case 10:
            case 20:
            case 21:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 72:
            case 73:
            case 74:
            case 80:
            case 81:
            case 82:
            case 85:
                accept = true;
                break;
            default:
                break;
        }
        return accept;
    }

    @Override
    public final void stop() {
        imageLoader.flushIfPaused();
        bitmapCache.clear(); // clean-up bitmaps in memory
        // System.gc only requests a collection. ViewRefreshTask is queued behind any event tasks
        // already posted to the handler.
        System.gc();
        handler.post(new ViewRefreshTask(this));
    }

    /**
     * Keys 12 and 13 both send code 56 while the pop-up is visible. Otherwise 12 sends code 54 and
     * 13 is forwarded through onChanged(13, key) like other keys.
     */
    public final void handleMenuKey(int key) {
        switch (key) {
            case 12: {
                if (popUpMenu.getVisibility() == VISIBLE) {
                    client.onCode(56);
                } else {
                    client.onCode(54);
                }
                break;
            }
            case 13: {
                if (popUpMenu.getVisibility() == VISIBLE) {
                    client.onCode(56);
                } else {
                    client.onChanged(13, Integer.valueOf(key));
                }
                break;
            }
            default: {
                // Digits, star, hash and the d-pad go to the page's navigation map, unless the
                // pop-up is showing.
                if (popUpMenu.getVisibility() != VISIBLE) {
                    client.onChanged(13, Integer.valueOf(key));
                }
                break;
            }
        }
    }

    @Override
    public final void pause() {
        imageLoader.onIdle();
    }

    @Override
    public final void resume() {
        imageLoader.resume();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisible, int visibleCount, int total) {
        // Fires repeatedly during a scroll; the latest position is what onScrollStateChanged saves
        // when the scroll stops.
        atTop = (firstVisible == 0);
        this.firstVisibleItem = firstVisible;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Acts only when a user-driven scroll or fling comes to rest, not on every idle state.
        // While the page has a scroll area, the position is saved so updateContentSegment can
        // scroll back to it, and resting at the top sends code 15.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE &&
                (this.scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING ||
                        this.scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)) {
            if (model.hasScrollArea()) {
                ScrollArea area = model.getScrollArea();
                if (area != null) {
                    area.firstVisibleRow = firstVisibleItem;
                }
            }
            if (atTop) {
                client.onCode(15);
            }
        }
        // The new state is stored even when the branch above did not run, so the next transition
        // compares against it.
        this.scrollState = scrollState;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // Sends code 58 on each finger-down in the list. Returning false lets the list still
        // handle the touch and scroll.
        if (v == contentList) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                client.onCode(58);
            }
        }
        return false;
    }

}
