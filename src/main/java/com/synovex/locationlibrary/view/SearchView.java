/*
 * Inflates the search layout and reports user actions to a SearchViewEvent: taps on the keyword
 * box, search requests from the button or the keyboard's search key, category buttons and result
 * rows. The view does not search by itself. The listener reads the text through getSearchKeyword
 * and fills the list through setResultAdapter. The constructor calls setSiteType with the airport
 * type, so a host only needs to call it again for the exhibition.
 */
package com.synovex.locationlibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.synovex.locationlibrary.R;
import com.synovex.locationlibrary.adapter.SearchResultAdapter;
import com.synovex.locationlibrary.contant.Constant;
import com.synovex.locationlibrary.entity.SearchResult;
import com.synovex.locationlibrary.util.StringUtils;

/**
 * The search page of the slide view: a keyword box, one button a category and the result list.
 */
public class SearchView extends LinearLayout {

    private LinearLayout searchBarLL, varietyLL;
    private EditText searchEt;
    private TextView searchTv;
    private ListView resultLv;
    private SearchViewEvent event;
    /**
     * The search bar's cached height, which stays 0 until the bar has been measured.
     */
    private int shortHeight = 0;

    public SearchView(Context context) {
        super(context);
        initialView(context);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialView(context);
    }

    private void initialView(Context context) {
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_search, this);
        searchBarLL = (LinearLayout) findViewById(R.id.search_bar_ll);
        varietyLL = (LinearLayout) findViewById(R.id.variety_ll);
        searchEt = (EditText) findViewById(R.id.search_et);
        searchTv = (TextView) findViewById(R.id.search_tv);
        resultLv = (ListView) findViewById(R.id.result_lv);

        // type 1: the keyword box is tapped; type 2: a keyword search is asked for
        searchEt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (event != null) {
                    event.onEditViewEvent(1);
                }
            }
        });
        searchTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (event != null) {
                    event.onEditViewEvent(2);
                }
            }
        });
        searchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Every editor action is consumed because true is always returned, but only the
                // search action starts a search.
                if (actionId == EditorInfo.IME_ACTION_SEARCH && event != null) {
                    event.onEditViewEvent(2);
                }
                return true;
            }
        });
        resultLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (event != null) {
                    // The row's item is cast to SearchResult.Result, so the adapter's getItem must
                    // return that type.
                    event.onResultListViewEvent((SearchResult.Result) parent.getItemAtPosition(position), position);
                }
            }
        });
        // Builds the airport's category buttons so the bar is filled before any outside call.
        setSiteType(Constant.TYPE_AIRPORT);
    }

    public void setOnSearchViewListener(SearchViewEvent event) {
        this.event = event;
    }

    /**
     * The airport offers categories 1 to 4, the exhibition also 5 (virtual booths).
     */
    public void setSiteType(int siteType) {
        // Old buttons are removed first, so a second call replaces them rather than appending to
        // them.
        varietyLL.removeAllViews();
        // The loop steps through consecutive type numbers, so the constants from SEARCH_TYPE_FOOD
        // up to the last one must be consecutive.
        int last = siteType == Constant.TYPE_EXHIBIT ? Constant.SEARCH_TYPE_STAND : Constant.SEARCH_TYPE_FACILITY;
        for (int type = Constant.SEARCH_TYPE_FOOD; type <= last; type++) {
            // Each click listener captures these per-iteration finals, so every button reports its
            // own type and name.
            final int varietyType = type;
            final String typeName = StringUtils.instance().getKeyByType(type);
            TextView varietyTv = new TextView(getContext());
            varietyTv.setText(typeName);
            varietyTv.setTextColor(getResources().getColor(R.color.blue_color));
            varietyTv.setGravity(android.view.Gravity.CENTER);
            varietyTv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (event != null) {
                        event.onSelectVarietyEvent(varietyType, typeName);
                    }
                }
            });
            // Width 0 with weight 1 splits the bar evenly: four buttons each get a quarter at the
            // airport, and five each get a fifth at the exhibition.
            varietyLL.addView(varietyTv, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
    }

    public int getShortHeight() {
        // Before layout, getHeight returns 0, so an early call returns 0 and the next call tries
        // again. Once a non-zero height is cached it is never updated, even if the bar resizes.
        if (shortHeight == 0) {
            shortHeight = searchBarLL.getHeight();
        }
        return shortHeight;
    }

    public String getSearchKeyword() {
        // The text is trimmed, so a keyword of only spaces comes back empty.
        return searchEt.getText().toString().trim();
    }

    public void showResult(boolean visibled) {
        resultLv.setVisibility(visibled ? VISIBLE : GONE);
    }

    public void setResultAdapter(SearchResultAdapter adapter) {
        resultLv.setAdapter(adapter);
    }

    public void setSearchEtEnabled(boolean enabled) {
        // The box and the search button are switched together.
        searchEt.setEnabled(enabled);
        searchTv.setEnabled(enabled);
    }

    /**
     * Callbacks fire only after setOnSearchViewListener; any event before that is dropped.
     */
    public interface SearchViewEvent {
        // type 1: the keyword box is tapped; type 2: search with its keyword
        void onEditViewEvent(int type);

        // a category button: its type (1..5) and name, the keyword to search
        void onSelectVarietyEvent(int type, String typeName);

        // a result row was tapped
        void onResultListViewEvent(SearchResult.Result result, int position);
    }
}
