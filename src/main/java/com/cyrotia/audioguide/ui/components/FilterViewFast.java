/*
 * Lets the user pick POI tags and a search word, computes the matching POIs on a background thread
 * and hands the list to a listener on the main thread. The constructor inflates the layout, starts
 * filterThread and wires the union/intersect latch and the clear icon. applyFilter posts
 * applyFilterTask to filterThread's looper. The task reads the selected tags, sub-tag map and
 * search word from the AppData singleton, queries GlobalSearchHelper and calls
 * publishFilterResults, which posts the count and list back to the main looper. restoreFromCache
 * rebuilds the tag index and the chip panel from a cached tag tree and then runs the filter; the
 * chips' expand and remove clicks receive this view.
 */
package com.cyrotia.audioguide.ui.components;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.sqllite.GlobalSearchHelper;
import com.cyrotia.audioguide.json.PoiDocWrapper;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.mtg.model.misc.PoiTagIndex;
import com.cyrotia.mtg.model.misc.TagIndex;
import com.cyrotia.mtg.model.mobile.ILabelledImage;

import app.ui.adapter.FilterImageAdapter;
import app.ui.adapter.ImageListAdapter;
import filter.FilterResultReadyListener;
import filter.RemoveTagClick;
import app.ui.support.TagExpandClick;
import app.poi.PoiItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class FilterViewFast extends RelativeLayout {
    protected static final String TAG = "FilterView";
    public static final int DEFAULT_INDEX = 0;
    /**
     * Set in the constructor from the application's display density and used there to turn the
     * screen size in pixels into dp for the large-screen check.
     */
    public float density;
    public EditText searchEditText;
    public LinearLayout clearIcon;
    public GridLayoutManager gridLayoutManager;
    public LinearLayoutManager linearLayoutManager;
    public RecyclerView filterRecycler, subFilterRecycler;
    public ImageView selectAllButton;
    public RelativeLayout selectAllLayout;
    public CardView okButtonCard;
    public FilterImageAdapter filterImageAdapter;
    public ImageListAdapter imageAdapter;
    /**
     * Handler() binds to the looper of the thread that builds the view; posting searchWordTask
     * through it lets a caller delay it or drop it with removeCallbacks before it re-runs the
     * filter.
     */
    public final Handler handler = new Handler();
    public final Runnable searchWordTask = new Runnable() {
        @Override
        public void run() {
            searchWordApplied();
        }
    };
    public LinearLayout selectedItemsPanel;
    public TextView poiCountText;
    public HorizontalScrollView scrollView;
    public TextView intersectText;
    public TextView unionText;
    public ImageView latchArrow;
    public RelativeLayout latchLayout;
    public FilterResultReadyListener filterResultReadyListener;
    /**
     * Background thread that runs applyFilterTask; it is started only in the constructor, after
     * the edit-mode return, and getLooper gives a usable looper only once it is started, so
     * applyFilter must not run before construction ends.
     */
    public HandlerThread filterThread = new HandlerThread("applyFilterTread");
    /**
     * Starts on the constructing thread's looper and is replaced in applyFilter by a handler on
     * filterThread's looper.
     */
    public Handler filterHandler = new Handler();

    private static final AtomicInteger instanceCounter = new AtomicInteger(1);

    /**
     * Runs on filterThread. First it builds the union of POI ids: for each selected root tag whose
     * node id has an entry in the sub-tag map, only the listed sub-tags' POIs count, otherwise all
     * of the root's POIs. Example: tags A {1,2,3} and B {3,4} with no sub entries give {1,2,3,4}.
     */
    public final Runnable applyFilterTask = new Runnable() {
        @Override
        public void run() {
            Set<String> poiIds = new HashSet<>();


            //get poi ids to load
            if (!AppData.getInstance().getSelectedTags().isEmpty() ||
                    !AppData.getInstance().getSubTagIndexMap().isEmpty()) {
                for (PoiTagIndex rootTag : AppData.getInstance().getSelectedTags()) {
                    if (!AppData.getInstance().getSubTagIndexMap().containsKey(rootTag.getDictionaryNodeId())) {
                        poiIds.addAll(rootTag.getAllPoiIds());
                    } else {
                        for (PoiTagIndex subTag : AppData.getInstance().getSubTagIndexMap().get(rootTag.getDictionaryNodeId())) {
                            poiIds.addAll(subTag.getAllPoiIds());
                        }
                    }
                }

                // Intersect mode narrows the union with retainAll per tag; with A {1,2,3} and B
                // {3,4} the result is {3}. A root tag with no sub-tag entry but with children is
                // intersected with each child in turn, so children C1 {1,2} and C2 {2,3} leave
                // only {2}.
                if (intersectMode) {
                    for (PoiTagIndex rootTag : AppData.getInstance().getSelectedTags()) {
                        if (!AppData.getInstance().getSubTagIndexMap().containsKey(rootTag.getDictionaryNodeId())) {
                            if (!rootTag.getChildTags().isEmpty()) {
                                // intersect with every child tag of the root tag
                                for (PoiTagIndex subTag : rootTag.getChildTags().values()) {
                                    poiIds.retainAll(subTag.getAllPoiIds());
                                }
                            } else {
                                poiIds.retainAll(rootTag.getAllPoiIds());
                            }
                        } else {
                            for (PoiTagIndex subTag : AppData.getInstance().getSubTagIndexMap().get(rootTag.getDictionaryNodeId())) {
                                poiIds.retainAll(subTag.getAllPoiIds());
                            }
                        }
                    }

                    if (poiIds.isEmpty()) {
                        publishFilterResults(new ArrayList<>());
                    }

                }
                List<ILabelledImage> dbImages = new ArrayList<>();

                // The trimmed search word picks the query: blank means a lookup by ids only,
                // otherwise the word is passed to the helper along with the ids.
                if (("" + AppData.getInstance().getMapSearchWordFilter()).trim().isEmpty()) {
                    dbImages = GlobalSearchHelper.getFromCurrentDbByIds(new ArrayList<>(poiIds));
                } else {
                    // filter all points according to filter item(s) and search filter
                    dbImages = GlobalSearchHelper.getFromCurrentDbByIds(new ArrayList<>(poiIds),
                            ("" + AppData.getInstance().getMapSearchWordFilter()).trim());
                }

                poiIds.clear();
                ArrayList<PoiItem> filteredPois = new ArrayList<>();
                for (ILabelledImage image : dbImages) {
                    poiIds.add(image.getId());
                    // Only PoiDocWrapper records become PoiItems; results of any other
                    // ILabelledImage type are left out of the published list.
                    if (image instanceof PoiDocWrapper) {
                        filteredPois.add(new PoiItem((PoiDocWrapper) image));
                    }
                }

                publishFilterResults(filteredPois);
            } else {
                publishFilterResults(new ArrayList<>());
            }

        }
    };

    /**
     * Filled by restoreFromCache: tag indices keyed by dictionary node id, the database records
     * for those node ids sorted by name, and the same records keyed by id.
     */
    public ArrayList filteredPois = new ArrayList();
    public HashMap poiById = new HashMap();
    public HashMap tagIndexByNodeId = new HashMap();
    /**
     * False means the union of the selected tags' POIs, true their intersection; toggled by the
     * latch click and read by applyFilterTask on filterThread.
     */
    public boolean intersectMode = false;
    /**
     * The last list handed to publishFilterResults; written on filterThread and read by the
     * runnable it posts to the main thread.
     */
    public List<PoiItem> filterResults = new ArrayList<>();

    public NameComparator nameComparator = new NameComparator();

    /**
     * 2 when both screen sides are at least 800 dp, else 0; with 2 and landscape orientation the
     * tag grid uses 6 columns instead of 4.
     */
    public int largeScreen = 0;

    public FilterViewFast(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Example: 1600x2560 px at density 2.0 is 800x1280 dp, so largeScreen becomes 2; at
        // density 2.5 the width is 640 dp and it stays 0.
        DisplayMetrics displayMetrics = AGApplication.instance.getResources().getDisplayMetrics();
        int screenWidthPx = displayMetrics.widthPixels;
        int screenHeightPx = displayMetrics.heightPixels;

        density = AGApplication.instance.getResources().getDisplayMetrics().density;
        float screenWidthDp = screenWidthPx / density;
        float screenHeightDp = screenHeightPx / density;

        if (screenWidthDp >= 800 && screenHeightDp >= 800) {
            largeScreen = 2;
        }

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.filter_layout_fast, this);
        // The layout is inflated before this return so the editor preview still shows it; the
        // thread start, view lookups and listeners below run only on a device.
        if (isInEditMode()) return;

        filterThread.start();
        searchEditText = (EditText) findViewById(R.id.searchWordText);
        clearIcon = (LinearLayout) findViewById(R.id.clear_icon);
        filterRecycler = (RecyclerView) findViewById(R.id.hotelInfoFilterRecyclerView);
        filterRecycler.setPadding((int) (context.getResources().getDimension(R.dimen.planning_text_view_padding)),
                0, (int) (context.getResources().getDimension(R.dimen.planning_text_view_padding)), 0);
        subFilterRecycler = (RecyclerView) findViewById(R.id.hotelInfoSubFilterRecyclerView);
        selectedItemsPanel = (LinearLayout) findViewById(R.id.selectedItemsLLPanel);
        poiCountText = (TextView) findViewById(R.id.poiFiltered);
        latchLayout = (RelativeLayout) findViewById(R.id.latchRL);
        scrollView = (HorizontalScrollView) findViewById(R.id.horScrollView);
        intersectText = (TextView) findViewById(R.id.latchIntersectTV);
        unionText = (TextView) findViewById(R.id.latchUnionTV);
        latchArrow = (ImageView) findViewById(R.id.intersectOrUnionLatchIV);
        selectAllButton = (ImageView) findViewById(R.id.menu_select_all_button);
        selectAllLayout = (RelativeLayout) findViewById(R.id.menu_select_all_button_RL);
        okButtonCard = (CardView) findViewById(R.id.menu_ok_button);

        // The column count is chosen from the orientation at construction time only.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
                largeScreen == 2) {
            //for landscape orientation on tablets
            gridLayoutManager = new GridLayoutManager(getContext(), 6);
        } else {
            gridLayoutManager = new GridLayoutManager(getContext(), 4);
        }

        gridLayoutManager.setSmoothScrollbarEnabled(true);
        filterRecycler.setLayoutManager(gridLayoutManager);
        linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setSmoothScrollbarEnabled(true);
        subFilterRecycler.setLayoutManager(linearLayoutManager);

        // A latch tap flips the mode, restyles the labels and arrow, then re-runs the filter with
        // the new mode.
        latchLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                intersectMode = !intersectMode;
                updateLatchState();
                applyFilter();
            }
        });

        // Clears the text box and the stored search word but does not call applyFilter itself.
        clearIcon.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                searchEditText.setText("");
                AppData.getInstance().setMapSearchWordFilter("");
            }
        });

        // Styles the latch for the current AppData selection and the initial union mode.
        updateLatchVisibility();
        updateLatchState();
    }

    private void searchWordApplied() {
        Log.d(TAG, "searchWordApplied: ");
        applyFilter();
    }

    /**
     * Returns the panel to the top level: hides the sub-filter list, select-all row and OK button
     * and shows the tag grid again.
     */
    public static void resetSubFilterViews(FilterViewFast filterView) {
        filterView.subFilterRecycler.setVisibility(GONE);
        filterView.selectAllLayout.setVisibility(GONE);
        filterView.okButtonCard.setVisibility(GONE);
        filterView.filterRecycler.setVisibility(VISIBLE);
    }

    /**
     * Shows "--" until the result arrives. Removing the task from the old handler drops a run that
     * is posted but not yet started; a run already in progress is not stopped, so it can still
     * publish.
     */
    public final void applyFilter() {
        poiCountText.setText("--");
        filterHandler.removeCallbacks(applyFilterTask);
        filterHandler = new Handler(filterThread.getLooper());
        filterHandler.post(applyFilterTask);
    }

    /**
     * Called on filterThread. The posted runnable reads the field when it runs, not the argument,
     * so if a later call replaces the list first, both posted runs show the newer list.
     */
    public final void publishFilterResults(List<PoiItem> filterResults) {
        // let main thread update the count and the map
        this.filterResults = filterResults;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                poiCountText.setText("" + FilterViewFast.this.filterResults.size());
                if (filterResultReadyListener != null) {
                    filterResultReadyListener.publishResultToMap(FilterViewFast.this.filterResults);
                }
            }
        });
    }

    /**
     * Narrows the cached tag tree to poiList, flattens it and takes its top-level children as the
     * available filter tags. Views are touched here, so it must run on the main thread, and the
     * database lookup runs on that same thread.
     */
    public final void restoreFromCache(List<String> poiList, Set<PoiTagIndex> selectedTags) {
        PoiTagIndex filterPoiCache = AppData.getInstance().getFilterPoiCache();
        filterPoiCache.filterByPoiIds(new HashSet<>(poiList));
        filterPoiCache.reduceTreeLevels();
        Map<String, PoiTagIndex> poiTagIndexMap = filterPoiCache.getChildTags();
        ArrayList<PoiTagIndex> poiTagList = new ArrayList<>(poiTagIndexMap.values());

        // put all filter tag indices to map
        tagIndexByNodeId.clear();
        for (TagIndex tagIndex : poiTagList) {
            tagIndexByNodeId.put(tagIndex.getDictionaryNodeId(), tagIndex);
        }

        Set<String> dbTagsIndexId = tagIndexByNodeId.keySet();
        // The ids passed are tag dictionary node ids, so this fetches one record per tag rather
        // than per POI.
        ArrayList<ILabelledImage> dbImages = GlobalSearchHelper.getFromCurrentDbByIds(new ArrayList<>(dbTagsIndexId));

        filteredPois = dbImages;
        // Sorted by trimmed name, ignoring case, with null names placed first.
        Collections.sort(filteredPois, nameComparator);

        poiById.clear();
        for (ILabelledImage image : dbImages) {
            poiById.put(image.getId(), image);
        }


        // The cached selection is used only when nothing is selected yet, so an existing selection
        // wins over selectedTags.
        if (AppData.getInstance().getSelectedTags().isEmpty()) {
            //select root tags as chips from "selected tags" recycler
            AppData.getInstance().getSelectedTags().addAll(selectedTags);
        }


        //delete from filteredPois those entries whose tags have been selected
        for (TagIndex chipedTag : AppData.getInstance().getSelectedTags()) {
            // Records are looked up by the chip's node id. When no record exists, get returns null
            // and indexOf returns -1 for a list without nulls, so the range check skips the
            // removal.
            int index = filteredPois.indexOf(poiById.get(chipedTag.getDictionaryNodeId()));
            if (index >= 0 && index < filteredPois.size()) {
                filteredPois.remove(index);
            }
        }


        // Only a non-empty stored search word is copied into the text box; otherwise the box keeps
        // its current text.
        if (AppData.getInstance().getMapSearchWordFilter() != null &&
                !AppData.getInstance().getMapSearchWordFilter().isEmpty()) {
            searchEditText.setText(AppData.getInstance().getMapSearchWordFilter());
        }

        // The chips and the latch are rebuilt after the selection is seeded and before the filter
        // runs, so they match the tags the filter uses.
        rebuildSelectedTags();
        updateLatchVisibility();

        applyFilter();
    }

    /**
     * Filled square background when the given tag is in the selected set, plain square otherwise.
     */
    public static void updateSelectAllIcon(FilterViewFast filterView, PoiTagIndex poiTagIndex) {
        boolean isChecked = AppData.getInstance().getSelectedTags().contains(poiTagIndex);
        filterView.selectAllButton.setBackgroundResource(isChecked ? R.drawable.ic_background_square_2 : R.drawable.ic_background_square);
    }

    /**
     * The inactive mode's label is drawn at half opacity; the arrow turns 180 degrees for
     * intersect mode.
     */
    public final void updateLatchState() {
        if (!intersectMode) {
            intersectText.setAlpha(0.5f);
            unionText.setAlpha(1f);
            latchArrow.setRotation(0);
        } else {
            intersectText.setAlpha(1f);
            unionText.setAlpha(0.5f);
            latchArrow.setRotation(180);
        }
    }

    public FilterResultReadyListener getFilterResultReadyListener() {
        return filterResultReadyListener;
    }

    /**
     * The latch is shown for two or more selected tags, or for a single tag with child tags, since
     * applyFilterTask can then intersect over its children; a single childless tag hides it.
     */
    public final void updateLatchVisibility() {
        if (AppData.getInstance().getSelectedTags().size() > 1 ||
                (AppData.getInstance().getSelectedTags().size() == 1 &&
                        !AppData.getInstance().getSelectedTags().iterator().next().getChildTags().isEmpty())) {
            latchLayout.setVisibility(VISIBLE);
        } else {
            latchLayout.setVisibility(GONE);
        }
    }

    /**
     * Builds one chip per selected tag: a RelativeLayout holding a red dot, a pill with an
     * optional expand arrow and the bold tag name, and a cross icon. Sizes are dp times the system
     * density times scaleForTablet; example: 40 dp at density 3 with scale 1.5 gives 180 px.
     */
    public final void rebuildSelectedTags() {
        //remove all views and rebuild
        selectedItemsPanel.removeAllViews();
        // The 1.5 factor applies whenever the static bottomBarLayoutMode is above 0.
        float scaleForTablet = (AGActionBarActivity.bottomBarLayoutMode > 0 ? 1.5f : 1f);
        for (PoiTagIndex tag : AppData.getInstance().getSelectedTags()) {
            float scale = Resources.getSystem().getDisplayMetrics().density;
            RelativeLayout relativeLayout1 = new RelativeLayout(getContext());
            relativeLayout1.setPadding((int) (0 * scale * scaleForTablet), (int) (4 * scale * scaleForTablet), (int) (4 * scale * scaleForTablet),
                    (int) (4 * scale * scaleForTablet));


            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    (int) (60 * scale * scaleForTablet));
            params.setMargins((int) (0 * scale * scaleForTablet), (int) (0 * scale * scaleForTablet),
                    (int) (4 * scale * scaleForTablet), (int) (0 * scale * scaleForTablet));
            relativeLayout1.setLayoutParams(params);
            LinearLayout filterLl = new LinearLayout(getContext());
            filterLl.setGravity(Gravity.CENTER);
            Drawable drawable = AGApplication.instance.getResources().getDrawable(R.drawable.border_show_button_2);
            filterLl.setBackground(drawable);

            filterLl.setPadding((int) (4 * scale * scaleForTablet), (int) (4 * scale * scaleForTablet),
                    (int) (4 * scale * scaleForTablet), (int) (4 * scale * scaleForTablet));

            RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    (int) (40 * scale * scaleForTablet));
            layoutparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            filterLl.setLayoutParams(layoutparams);
            ImageView dotImageView = new ImageView(getContext());
            dotImageView.setImageResource(R.drawable.red_circle);

            RelativeLayout.LayoutParams dotParams = new RelativeLayout.LayoutParams((int) (12 * scale * scaleForTablet),
                    (int) (12 * scale * scaleForTablet));
            dotParams.setMargins((int) (14 * scale * scaleForTablet), (int) (7 * scale * scaleForTablet),
                    (int) (0 * scale * scaleForTablet), (int) (0 * scale * scaleForTablet));

            dotImageView.setLayoutParams(dotParams);
            // The dot is hidden at first and shown only by the partial-selection check below.
            dotImageView.setVisibility(INVISIBLE);
            relativeLayout1.addView(dotImageView);

            // Only tags with child tags get the expand arrow; its click gets the chip and dot so
            // the next level can be opened and the dot updated.
            if (tag.getChildTags().size() > 0) {
                ImageView imageView = new ImageView(getContext());
                imageView.setImageResource(R.drawable.green_arrow);
                imageView.setPadding((int) (10 * scale * scaleForTablet), (int) (10 * scale * scaleForTablet),
                        (int) (10 * scale * scaleForTablet), (int) (10 * scale * scaleForTablet));
                LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams((int) (32 * scale * scaleForTablet),
                        (int) (32 * scale * scaleForTablet));
                imageView.setLayoutParams(linearLayoutParams);
                filterLl.addView(imageView);
                // open the next expand filter level
                imageView.setOnClickListener(new TagExpandClick(this, imageView, tag, relativeLayout1, dotImageView));
            }

            TextView textView = new TextView(getContext());
            textView.setTextColor(getResources().getColor(R.color.colorPrimary2));
            textView.setTextSize(14);
            // The cast requires the hosting context to be an AGActionBarActivity; text is 14 sp by
            // default, 18 sp for mode 1 and 20 sp for mode 2.
            if (((AGActionBarActivity) getContext()).bottomBarLayoutMode == 1) {
                textView.setTextSize(18);
            }
            if (((AGActionBarActivity) getContext()).bottomBarLayoutMode == 2) {
                textView.setTextSize(20);
            }
            textView.setMaxLines(2);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
            PoiTagIndex poiTagIndex = tag;
            // The label is the name of the dictionary node the tag refers to.
            String tagName = AppData.getInstance().getNodeById(poiTagIndex.getDictionaryNodeId()).getName();
            textView.setText(tagName);

            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    (int) (40 * scale * scaleForTablet));
            // With an arrow on its left, the text needs no left padding; without one it gets 10
            // dp.
            if (tag.getChildTags().size() > 0) {
                textView.setPadding((int) (0 * scale * scaleForTablet), (int) (0 * scale * scaleForTablet),
                        (int) (10 * scale * scaleForTablet), (int) (4 * scale * scaleForTablet));
            } else
                textView.setPadding((int) (10 * scale * scaleForTablet), (int) (0 * scale * scaleForTablet),
                        (int) (10 * scale * scaleForTablet), (int) (4 * scale * scaleForTablet));
            textView.setLayoutParams(linearLayoutParams);
            textView.setGravity(Gravity.CENTER);
            filterLl.addView(textView);
            relativeLayout1.addView(filterLl);

            //=================add cross icon to remove tag==========================
            ImageView crossImageView = new ImageView(getContext());
            crossImageView.setImageResource(R.drawable.filter_cross);
            crossImageView.setPadding((int) (16 * scale * scaleForTablet), (int) (0 * scale),
                    (int) (0 * scale), (int) (16 * scale * scaleForTablet));
            // The generated id lets the cross icon align its right edge with the pill's right
            // edge.
            int id = View.generateViewId();
            filterLl.setId(id);
            RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams((int) (40 * scale * scaleForTablet),
                    (int) (40 * scale * scaleForTablet));
            relativeLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, id);
            crossImageView.setLayoutParams(relativeLayoutParams);
            crossImageView.setOnClickListener(new RemoveTagClick(this, tag));
            relativeLayout1.addView(crossImageView);

            // Marks a partial selection: the tag has a sub-tag entry with fewer tags than it has
            // children. Example: 5 children with 2 chosen shows the dot; all 5 chosen, or no
            // entry, hides it.
            if (AppData.getInstance().getSubTagIndexMap().containsKey(tag.getDictionaryNodeId()) &&
                    AppData.getInstance().getSubTagIndexMap().get(tag.getDictionaryNodeId()).size() < tag.getChildTags().size()) {
                dotImageView.setVisibility(VISIBLE);
                // The dot was added before the pill, so it is brought to the front to stay visible
                // above it.
                dotImageView.bringToFront();
            } else {
                dotImageView.setVisibility(INVISIBLE);
            }

            selectedItemsPanel.addView(relativeLayout1);
        }
        // HorizontalScrollView clamps the scroll position, so animating to 9000 px scrolls the
        // chip row to its right end.
        ObjectAnimator animator = ObjectAnimator.ofInt(scrollView, "scrollX", 9000);
        animator.start();
    }

    public void setFilterResultReadyListener(FilterResultReadyListener filterResultReadyListener) {
        this.filterResultReadyListener = filterResultReadyListener;
    }


}
