/*
 * Shows the trading home menu. With a session, it builds six fixed entries followed by one entry
 * per news item, binds them to the list view through MenuAdapter, and opens the tapped entry's
 * activity class. Every news entry uses the WEB_PAGE target, and onItemClick finds its title and
 * url by subtracting the fixed-entry count from the tapped position. Without a session, it starts
 * the switch dialog and builds nothing.
 */
package com.valletro.enterprise;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valletro.dzh.BaseActivity;
import com.valletro.dzh.MWinner;
import com.valletro.fcfl.R;

import app.util.AppUtils;
import app.util.ActivityClasses;
import app.util.adapter.MenuAdapter;
import app.util.model.HomeMenuItem;
import app.util.model.NewsItem;

import java.util.List;
import java.util.Vector;

/**
 * The Class EnterpriseTradeActivity.
 * 
 */
public class EnterpriseTradeActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /** The trunk menu list view. */
    private ListView menuListView;

    /** The trunk menu names. */
    private List<HomeMenuItem> menuItems;
    
    /**
     * Created by buildMenu from menuItems; it stays null until buildMenu runs.
     */
    private MenuAdapter menuAdapter;

    /**
     * This screen sends no requests, so no server reply is handled.
     */
    @Override
    public void onResponse(String code, List<?> results) {
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.valletro.dzh.BaseActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a session, the switch dialog starts with code 101 and the list is never set up.
        if (((MWinner) getApplication()).getSession() == null) {
            AppUtils.startSwitchDialog(this, 101, false);
        } else {
	        setContentView(R.layout.enterprise_trade);
	        
	        // Setup toolbar
	        super.initTitleBarAndMenu();
	        setTitle(R.string.main_menu_trading);
	        
	        // Must run before setAdapter, because it creates menuAdapter.
	        buildMenu();
	        menuListView = (ListView) findViewById(R.id.list_view_home_menu);
	        menuListView.setAdapter(menuAdapter);
	        menuListView.setOnItemClickListener(this);
        }
    }

    /**
     * The order of the add calls fixes list positions: positions 0 to 5 are the fixed entries, and
     * position 6 onward is news item (position - 6). For example, position 8 opens news index 2.
     */
    private void buildMenu() {
        menuItems = new Vector<HomeMenuItem>();

        menuItems.add(new HomeMenuItem(R.string.home_menu_enterprise_trading, R.drawable.ic_trade, false,
                ActivityClasses.TRADING));
        menuItems.add(
                new HomeMenuItem(R.string.home_menu_enterprise_order_status, R.drawable.ic_order_status, false,
                ActivityClasses.ORDER_STATUS));
        menuItems.add(
                new HomeMenuItem(R.string.home_menu_enterprise_portfolio, R.drawable.ic_portfolio, false,
                ActivityClasses.PORTFOLIO));
        menuItems.add(
                new HomeMenuItem(R.string.enterprise_trading_deposit, R.drawable.ic_information, false, 
                ActivityClasses.DEPOSIT));
        menuItems.add(
                new HomeMenuItem(R.string.enterprise_trading_withdraw, R.drawable.ic_information, false, 
                ActivityClasses.WITHDRAW));
        menuItems.add(
                new HomeMenuItem(R.string.enterprise_trading_history, R.drawable.ic_information, false, 
                ActivityClasses.HISTORY));

        
        //Add News
        List<NewsItem> newsItemList = ((MWinner) getApplication()).getNewsItems();
        // A null news list leaves only the six fixed entries.
        if(newsItemList != null){
            for(NewsItem news : newsItemList ){
                menuItems.add(new HomeMenuItem(news.getTitle(), R.drawable.ic_information, false, ActivityClasses.WEB_PAGE));
            }
        }
        menuAdapter = new MenuAdapter(this, menuItems, R.layout.list_item_news_menu);
        
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.valletro.dzh.BaseActivity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        HomeMenuItem menuItem = null;
        // A position outside menuItems is ignored by returning without opening anything.
        try {
            menuItem = menuItems.get(position);
        } catch (Exception e) {
            return;
        }
        // Entries with a null activity class do nothing when tapped.
        if (menuItem.getActivityClass() != null) {
            MWinner application = (MWinner) getApplication();
            Bundle bundle = new Bundle();
            // Targets are compared by reference with the shared ActivityClasses.WEB_PAGE value.
            if (menuItem.getActivityClass() == ActivityClasses.WEB_PAGE) {
                // The news list is read again at tap time, so its order must match the list used
                // in buildMenu for the index to pick the right item.
                List<NewsItem> newsItems = application.getNewsItems();
                NewsItem news = newsItems.get(position-6);// 6 menu entries precede the news entries
                bundle.putString("title", news.getTitle());
                bundle.putString("url", news.getUrl());
            }

            // Entries other than news get an empty bundle.
            AppUtils.startActivityWithBundle(this, menuItem.getActivityClass(), true, bundle);
        }
    }

}
