/*
 * Runs the home screen: a tab bar picks one of four menu lists (quote, market, trade, settings),
 * shown in one list view under an ad header, and a tap on an item either starts an activity or
 * opens a settings dialog. The menu lists and their adapters are built in onCreate, and every
 * later handler indexes both arrays by the selected tab. A shared pendingAction code, set when a
 * settings dialog is opened, tells the single dialog click handler which setting the click belongs
 * to. The change-password dialog validates input and sends request 513 through the socket client.
 * Its reply or failure comes back through requestCallback, which closes the progress dialog or
 * re-enables the confirm button.
 */
package com.valletro.dzh;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valletro.android.view.HomeTabMenuBar;
import com.valletro.fcfl.R;

import app.util.ActivityClasses;
import app.util.AppUtils;
import app.util.LookupTables;
import app.util.ResponseListener;
import app.util.SettingsHelper;
import app.util.adapter.MenuAdapter;
import app.util.model.AccountState;
import app.util.model.BannerManager;
import app.util.model.EnterpriseMenuItem;
import app.util.model.HomeMenuItem;
import app.util.model.TradeSession;
import app.Message;
import app.QueryRequest;
import app.text.StringSplitter;
import app.text.Tokenizer;

import org.xmlpull.v1.XmlPullParser;

import java.util.List;
import java.util.Vector;

public class HomeActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        DialogInterface.OnClickListener, HomeTabMenuBar.HomeTabMenuBarEventListener, View.OnClickListener {

    /**
     * Tab bar that reports tab changes to onTabSelected, which keeps selectedTab and the list
     * adapter in step.
     */
    private HomeTabMenuBar tabMenuBar;
    private ListView menuListView;
    private View adView;
    /**
     * One adapter per tab, with the same index as menuItems, so menuAdapters[i] always shows
     * menuItems[i].
     */
    private MenuAdapter[] menuAdapters;
    /**
     * Four item lists, one per tab: 0 quote, 1 market, 2 trade, 3 settings. Tab 2 is left empty by
     * buildMenus and is filled by loadEnterpriseMenu.
     */
    private List<HomeMenuItem>[] menuItems;
    /**
     * Tells onClick(DialogInterface, int) which dialog fired: 0 language, 2 data update mode, 14
     * portfolio name, 17 login prompt. 19 marks the change-password dialog, whose buttons report
     * to the View click handler instead.
     */
    private int pendingAction;

    /**
     * Created lazily in isBannerReady, so onPause checks it for null before removing
     * refreshRunnable.
     */
    private Handler handler;

    private Dialog changePasswordDialog;
    private View idContainer;
    private View oldPasswordContainer;
    private EditText userIdEdit;
    private EditText oldPasswordEdit;
    private EditText newPasswordEdit;
    private EditText confirmPasswordEdit;
    private TextView hintsTextView;
    private LinearLayout buttonLayout;
    private Button confirmButton;
    private Button cancelButton;
    private EditText inputEdit;

    /**
     * Index of the visible tab, from 0 to 3, used in onItemClick to pick the list that a tapped
     * position refers to.
     */
    private int selectedTab = 0;
    /**
     * Holds whichever settings dialog onItemClick built last, so the dialog click handler can
     * dismiss the right one.
     */
    private AlertDialog choiceDialog;
    private PlaceholderTask loadingTask;
    private boolean loginRequired;

    /**
     * Build the menu items.
     */
    private void buildMenus() {
        // Four lists, one per tab. Each icon comes from its own lookup table at the user's theme
        // index, so a theme switch changes every icon in step.
        menuItems = new List[4];
        for (int i = 0; i < menuItems.length; i++) {
            menuItems[i] = new Vector<HomeMenuItem>();
        }

        MWinner app = ((MWinner) getApplication());
        app.isTeletextEnabled();
        // Quote
        if (app.isTeletextEnabled()) {
            menuItems[0].add(new HomeMenuItem(R.string.home_menu_teletext, LookupTables.TELETEXT_ICONS[userSettings
                    .getThemeIndex()], false, TeletextActivity.class));
        } else {
            menuItems[0].add(new HomeMenuItem(R.string.home_menu_hk_quote, LookupTables.HK_QUOTE_ICONS[userSettings
                    .getThemeIndex()], false, QuoteActivity.class));
        }

        menuItems[0].add(new HomeMenuItem(R.string.home_menu_stock_chart, LookupTables.STOCK_CHART_ICONS[userSettings
                .getThemeIndex()], false, StockChartActivity.class));
        menuItems[0].add(new HomeMenuItem(R.string.home_menu_hk_lastest_search,
                LookupTables.LATEST_SEARCH_ICONS[userSettings.getThemeIndex()], false, LatestSearchActivity.class));
        userSettings.getPortfolioName();
        menuItems[0].add(new HomeMenuItem(R.string.home_menu_my_portfolio, LookupTables.MY_PORTFOLIO_ICONS[userSettings
                .getThemeIndex()], false, MyPortfolioActivity.class));
        menuItems[0].add(new HomeMenuItem(R.string.home_menu_hk_top_20, LookupTables.HK_TOP_ICONS[userSettings
                .getThemeIndex()], false, HKTopActivity.class));
        // These three items share ConstituentsActivity and differ only by the page id (8, 9 or
        // 10). onItemClick passes that id to the activity as the "page_id" extra.
        menuItems[0].add(new HomeMenuItem(R.string.home_menu_index_constituents,
                LookupTables.INDEX_CONSTITUENTS_ICONS[userSettings.getThemeIndex()], false, ConstituentsActivity.class, 8));
        menuItems[0].add(new HomeMenuItem(R.string.home_menu_industry_constituents,
                LookupTables.INDUSTRY_CONSTITUENTS_ICONS[userSettings.getThemeIndex()], false, ConstituentsActivity.class, 9));
        menuItems[0].add(new HomeMenuItem(R.string.home_menu_etfs, LookupTables.ETF_ICONS[userSettings.getThemeIndex()],
                false, ConstituentsActivity.class, 10));
        menuItems[0].add(new HomeMenuItem(R.string.home_menu_forex, LookupTables.FOREX_ICONS[userSettings.getThemeIndex()],
                false, ForexActivity.class));
        menuItems[0].add(new HomeMenuItem(R.string.home_menu_hk_stocks_finder,
                LookupTables.STOCKS_FINDER_ICONS[userSettings.getThemeIndex()], false, StocksFinderActivity.class));

        // Market
        menuItems[1].add(new HomeMenuItem(R.string.home_menu_indices, LookupTables.INDICES_ICONS[userSettings
                .getThemeIndex()], false, IndicesActivity.class));
        // The extra argument is true when news is not enabled in the application.
        menuItems[1].add(new HomeMenuItem(R.string.home_menu_news, LookupTables.NEWS_ICONS[userSettings.getThemeIndex()],
                false, !app.isNewsEnabled(), NewsActivity.class));
        userSettings.getLanguage();
        menuItems[1].add(new HomeMenuItem(R.string.home_menu_dividend_history,
                LookupTables.DIVIDEND_HISTORY_ICONS[userSettings.getThemeIndex()], false, DividendHistoryActivity.class));
        menuItems[1].add(new HomeMenuItem(R.string.home_menu_basic_fundamentals,
                LookupTables.BASIC_FUNDAMENTALS_ICONS[userSettings.getThemeIndex()], false, BasicFundamentalsActivity.class));
        menuItems[1].add(new HomeMenuItem(R.string.home_menu_52_week_high_low,
                LookupTables.WEEK_HIGH_LOW_ICONS[userSettings.getThemeIndex()], false, WeekHighLowActivity.class));
        menuItems[1].add(new HomeMenuItem(R.string.home_menu_industry_top_10,
                LookupTables.INDUSTRY_TOP_TEN_ICONS[userSettings.getThemeIndex()], false, IndustryTopTenActivity.class));

        // Settings
        menuItems[3].add(new HomeMenuItem(R.string.home_menu_language,
                LookupTables.LANGUAGE_ICONS[userSettings.getThemeIndex()], false, null));
        menuItems[3].add(new HomeMenuItem(R.string.home_menu_portfolio_name,
                LookupTables.PORTFOLIO_NAME_ICONS[userSettings.getThemeIndex()], false, null));
        menuItems[3].add(new HomeMenuItem(R.string.home_menu_change_password,
                LookupTables.CHANGE_PASSWORD_ICONS[userSettings.getThemeIndex()], false, null));

        menuItems[3].add(new HomeMenuItem(R.string.home_menu_disclaimer,
                LookupTables.DISCLAIMER_ICONS[userSettings.getThemeIndex()], false, DisclaimerActivity.class));

        // Adapters wrap the lists themselves, so a later change to a list, such as
        // loadEnterpriseMenu refilling menuItems[2], only needs notifyDataSetChanged to show.
        menuAdapters = new MenuAdapter[4];
        menuAdapters[0] = new MenuAdapter(this, menuItems[0], R.layout.list_item_home_menu);
        menuAdapters[1] = new MenuAdapter(this, menuItems[1], R.layout.list_item_home_menu);
        menuAdapters[2] = new MenuAdapter(this, menuItems[2], R.layout.list_item_home_menu);
        menuAdapters[3] = new MenuAdapter(this, menuItems[3], R.layout.list_item_home_menu);
    }

    private boolean isBannerReady() {
        BannerManager bannerManager = ((MWinner) getApplication()).getBannerManager();
        if (bannerManager == null) {
            return false;
        }

        // The handler is made on first use here; onPause removes refreshRunnable from it only if
        // it exists.
        if (handler == null) {
            handler = new Handler();
        }
        bannerManager.update();
        throw null;
    }

    private void showBanner() {
        try {
            ((MWinner) getApplication()).getBannerManager().requestBanner(BannerManager.Type.InnerBanner);
        } catch (Exception e) {
            return;
        }
        throw null;
    }

    private void updatePortfolioTitle() {
        // menuItems is null when onCreate took the no-session path, yet onResume still calls this
        // method, so the guard stops a null dereference.
        if (menuItems == null) {
            return;
        }
        for (int i = 0; i < menuItems[0].size(); i++) {
            final HomeMenuItem menuItem = menuItems[0].get(i);
            // Finds the portfolio entry by its activity class rather than its position, so the
            // entry can move without breaking the rename.
            if (menuItem.getActivityClass() == MyPortfolioActivity.class) {
                // The title becomes the saved portfolio name followed by the localized suffix. The
                // resource id is set to -1, so the item no longer matches any string resource id.
                menuItem
                        .setTitle(userSettings.getPortfolioName() + getString(R.string.home_menu_named_portfolio));
                menuItem.setTitleResId(-1);
                break;
            }
        }
        menuAdapters[0].notifyDataSetChanged();
    }

    private void loadEnterpriseMenu(List<EnterpriseMenuItem> enterpriseMenu) {
        // Trade
        menuItems[2].clear();
        // The trade tab has exactly 8 fixed entries: three here and five after readEnterpriseMenu.
        // onItemClick relies on this count when it maps a tapped web-page row back to an
        // enterprise menu index.
        menuItems[2].add(new HomeMenuItem(R.string.home_menu_enterprise_trading,
                R.drawable.ic_trade, false, ActivityClasses.TRADING));
        menuItems[2].add(new HomeMenuItem(R.string.home_menu_enterprise_order_status,
                R.drawable.ic_order_status, false, ActivityClasses.ORDER_STATUS));
        menuItems[2].add(new HomeMenuItem(R.string.home_menu_enterprise_portfolio,
                R.drawable.ic_portfolio, false, ActivityClasses.PORTFOLIO));

        // The list passed in is cleared and refilled from the XML resource in the current
        // language, so any earlier contents are replaced.
        enterpriseMenu = readEnterpriseMenu(this, enterpriseMenu, userSettings.getLanguage());
        
        menuItems[2].add(new HomeMenuItem(R.string.enterprise_trading_deposit,
                R.drawable.ic_information, false, ActivityClasses.DEPOSIT));
        menuItems[2].add(new HomeMenuItem(R.string.enterprise_trading_withdraw,
                R.drawable.ic_information, false, ActivityClasses.WITHDRAW));
        menuItems[2].add(new HomeMenuItem(R.string.enterprise_trading_history,
                R.drawable.ic_information, false, ActivityClasses.HISTORY));
        menuItems[2].add(new HomeMenuItem(R.string.enterprise_trading_eipo,
                R.drawable.ic_information, false, ActivityClasses.EIPO));
        menuItems[2].add(new HomeMenuItem(R.string.enterprise_trading_eipo_application_history,
                R.drawable.ic_information, false, ActivityClasses.EIPO_HISTORY));
        // readEnterpriseMenu never returns null, so this branch runs each time and adds one
        // web-page row per enterprise entry, in list order.
        if (enterpriseMenu != null) {
            for (final EnterpriseMenuItem menuItem : enterpriseMenu) {
                menuItems[2].add(new HomeMenuItem(menuItem.getTitle(), R.drawable.ic_information, false,
                        ActivityClasses.WEB_PAGE));
            }
            menuAdapters[2].notifyDataSetChanged();
        }

        ((MWinner) getApplication()).setEnterpriseMenu(enterpriseMenu);
    }

    /**
     * Reads the web page entries of res/xml/enterprise_config.xml in the language into the list
     * (a new one for null), which the trade tab and, through MWinner, the trade menu list.
     */
    static List<EnterpriseMenuItem> readEnterpriseMenu(Context context, List<EnterpriseMenuItem> enterpriseMenu,
            int language) {
        // Enterprise Menu
        if (enterpriseMenu == null) {
            // A null list is replaced by a new one; otherwise the caller's list is emptied and
            // reused, so callers holding it see the new entries.
            enterpriseMenu = new Vector<EnterpriseMenuItem>();
        } else {
            enterpriseMenu.clear();
        }
        XmlResourceParser parser = context.getResources().getXml(R.xml.enterprise_config);
        EnterpriseMenuItem currMenuItem = null;
        String tagName = "";
        try {
            // Moves past the start of the document before reading event types, so the loop starts
            // at the first real event.
            parser.next();
            int eventType = parser.getEventType();
            // A simple pull-parser state machine. A start "Menu" tag opens a new item, text inside
            // a tag named after the language code sets the title, text in the code plus "URL" sets
            // the URL, and an end "Menu" tag appends the item. For a code whose upper case is C,
            // tags C and CURL are read.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    tagName = parser.getName();
                    if (tagName.equals("Menu")) {
                        currMenuItem = new EnterpriseMenuItem();

                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    tagName = parser.getName();
                    if (tagName.equals("Menu")) {
                        enterpriseMenu.add(currMenuItem);
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    // The language index selects a code from LookupTables.languageCodes, and
                    // upper-casing it gives the tag name that the XML uses for that language.
                    final String languageTag = LookupTables.languageCodes[language].toUpperCase();
                    if (tagName.equals(languageTag + "URL")) {
                        currMenuItem.setUrl(parser.getText());
                    } else if (tagName.equals(languageTag)) {
                        currMenuItem.setTitle(parser.getText());
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception ex) { }
        return enterpriseMenu;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<?> handleResponse(final String requestType, final String responseBody) {
        // For "52", unless the body is the single marker "1", the second '#'-separated record is
        // split on ';' and its tokens are read and skipped. Every path then returns an empty list,
        // so nothing is handed on to onResponse.
        if (requestType.equals("52")) {
            if (!"1".equals(responseBody)) {
                Tokenizer tkRecord = StringSplitter.split(responseBody, "#");
                tkRecord.nextToken();
                Tokenizer tk = StringSplitter.split(tkRecord.nextToken(), ";");
                tk.nextToken();
                tk.skipToken();
                tk.skipToken();
                tk.skipToken();
                tk.skipToken();
                tk.skipToken();
                tk.skipToken();
            }
        } else if (requestType.equals("53")) {

        } else {
            return new Vector<Object>();
        }
        return new Vector<Object>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onTabSelected(final int tabPosition) {
        // The tab is saved to settings, so onCreate can reopen the same tab next time through
        // tabMenuBar.setChecked.
        selectedTab = tabPosition;
        userSettings.setHomeTab(tabPosition);
        SettingsHelper.saveHomeTab(this, userSettings);
        ((MWinner) getApplication()).isTeletextEnabled();

        // Swapping the adapter replaces the whole visible list. Notifying the adapter makes sure
        // items changed while the tab was hidden are drawn fresh.
        menuListView.setAdapter(menuAdapters[selectedTab]);
        menuAdapters[selectedTab].notifyDataSetChanged();

        // Each of tabs 0 to 2 builds a layout key from the language with its own flags and suffix,
        // and passes it to AppUtils.noOpHook. Tab 3 makes no call.
        switch (selectedTab) {
        case 0:
            AppUtils.noOpHook(this, AppUtils.buildLayoutKey(getApplication(), userSettings.getLanguage(), false, false, true)
                    + "quotemenu");
            break;
        case 1:
            AppUtils.noOpHook(this, AppUtils.buildLayoutKey(getApplication(), userSettings.getLanguage(), false, false, true)
                    + "marketmenu");
            break;
        case 2:
            AppUtils.noOpHook(this, AppUtils.buildLayoutKey(getApplication(), userSettings.getLanguage(), false, true, true)
                    + "hometrade");
            break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResponse(final String requestType, final List<?> result) {
        // "17" carries the enterprise menu. A null or empty result leaves the current menu as it
        // is, and otherwise the trade tab is rebuilt from the stored list.
        if (requestType.equals("17")) {
            if (result != null && result.size() > 0) {
                MWinner app = (MWinner) getApplicationContext();
                app.setEnterpriseMenu((List<EnterpriseMenuItem>) result);
                loadEnterpriseMenu(app.getEnterpriseMenu());
            }

        } else if (requestType.equals("52")) { // show dialog
            // Only the progress dialog is shown here, and a new PlaceholderTask is kept in
            // loadingTask.
            progressDialog.show();
            loadingTask = new PlaceholderTask();
        } else if (requestType.equals("53")) {
            AppUtils.startSwitchDialog(this, 9,
                    false);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        switch (pendingAction) {
        // which is the tapped language index. Choosing the current language does nothing, while a
        // new one is saved and resets the last update time to 0. It also drops the cached
        // enterprise menu, so the next load reads titles in the new language, before switch dialog
        // 9 starts.
        case 0: // Language
            dialog.dismiss();
            if (which == userSettings.getLanguage()) {
                return;
            }

            userSettings.setLanguage(which);
            SettingsHelper.saveLanguage(this, userSettings);
            userSettings.setLastUpdated(0L);
            SettingsHelper.saveLastUpdated(this, userSettings);
            ((MWinner) getApplication()).setEnterpriseMenu(null);
            AppUtils.startSwitchDialog(this, 9,
                    false);
            break;
        case 2: // Data Update
            dialog.dismiss();
            userSettings.setDataUpdateMode(which);
            SettingsHelper.saveDataUpdateMode(this, userSettings);
            break;
        // The name is trimmed and cut to 10 characters, so "  My Long Portfolio " becomes "My Long
        // Po". A name that is empty after trimming is ignored, and the old name stays.
        case 14: // Portfolio name
            choiceDialog.dismiss();

            String name = inputEdit.getText().toString().trim();
            if (name.length() > 10) {
                name = name.substring(0, 10);
            }
            if (!name.equals("")) {
                userSettings.setPortfolioName(name);
                SettingsHelper.savePortfolioName(this, userSettings);
                updatePortfolioTitle();
            }
            break;
        case 17:
            choiceDialog.dismiss();

            AppUtils.startActivityClass(this, LoginActivity.class, true);
            break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
        case R.id.button_confirm:
            // The keyboard is hidden before validation, so the error dialog or progress dialog is
            // not covered by it.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(confirmPasswordEdit.getWindowToken(), 0);
            String newPassword = newPasswordEdit.getText().toString();
            // getPasswordError returns -1 when the new and confirm passwords pass its checks, and
            // otherwise returns the id of the message to show. On an error nothing is sent.
            final int errorStringId = AppUtils.getPasswordError(newPassword,
                    confirmPasswordEdit.getText().toString());
            if (errorStringId != -1) {

                runOnUiThread(new Runnable() {
                    public void run() {
                        showErrorDialog(getString(errorStringId));

                    }
                });
                return;
            }

            // The account state is refreshed, when present, just before its account id and session
            // id are read into the message.
            AccountState accountState = ((MWinner) getApplication()).getAccountState();
            if (accountState != null) {
                accountState.refresh();
            }

            // Params: 2 is the upper-case language code, 0 is the account id, 26 is the old
            // password (trimmed), 27 is the new password (not trimmed) and 54 the session id.
            Message msg = super.getSocketClient().createMessage(requestCallback);
            msg.put(2, LookupTables.languageCodes[userSettings.getLanguage()].toUpperCase());
            msg.put(0, ((MWinner) getApplication()).getAccountState().getAccountId());
            msg.put(26, oldPasswordEdit.getText().toString().trim());
            msg.put(27, newPassword);
            msg.put(54, ((MWinner) getApplication()).getAccountState().getSessionId());

            // Confirm is disabled once the request is sent, so a second tap cannot send it twice.
            // Cancel and onError turn it back on.
            super.sendRequest((short) 513, msg);
            confirmButton.setEnabled(false);
            runOnUiThread(new Runnable() {
                public void run() {
                    showProgressDialog(R.string.loading);
                }
            });
            break;
        case R.id.button_cancel:
            if (changePasswordDialog != null) {
                changePasswordDialog.dismiss();
            }
            // Cancelling the callback before re-enabling confirm means a late reply to the dropped
            // request is not handled as if it were current.
            requestCallback.cancel();
            confirmButton.setEnabled(true);
            break;
        default:
            super.onClick(view);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MWinner mainApp = (MWinner) getApplication();
        // Without a session the screen switches away with code 101 and sets up nothing, so the
        // fields above stay null. Methods reachable from later lifecycle calls, such as
        // updatePortfolioTitle, guard against that.
        if (mainApp.getSession() == null) {

            AppUtils.startSwitchActivity(this, 101, false);

        } else {
            setContentView(R.layout.home);

            super.initTitleBarAndMenu();
            tabMenuBar = (HomeTabMenuBar) findViewById(R.id.layout_home_menu_bar);
            tabMenuBar.setHomeTabMenuBarEventListener(this);

            // Menus must exist before the list view and tab bar use them, and before
            // loadEnterpriseMenu fills menuItems[2].
            buildMenus();

            menuListView = (ListView) findViewById(R.id.list_view_home_menu);
            final LayoutInflater inflater = LayoutInflater.from(this);
            adView = inflater.inflate(R.layout.ad, null);
            // The ad view is added as list header, so every item row sits one position below its
            // list index. onItemClick subtracts 1 for this.
            menuListView.addHeaderView(adView);
            adView.findViewById(R.id.layout_ad).setVisibility(View.GONE);
            menuListView.setOnItemClickListener(this);

            // Show menu on tab that user chooses last time
            tabMenuBar.setChecked(userSettings.getHomeTab());

            MWinner app = (MWinner) getApplication();
            app.getEnterpriseMenu();
            // Runs after buildMenus because it fills menuItems[2] and notifies
            // menuAdapters[2].
            loadEnterpriseMenu(app.getEnterpriseMenu());
            // The pending flag is cleared before logging in, so auto-login runs once per pending
            // request. It only runs with a trade session that reports itself valid.
            if (app.isAutoLoginPending()) {
                app.setAutoLoginPending(false);
                TradeSession session = app.getTradeSession();
                if (session != null && session.isValid()) {
                    loginRequired = false;
                    login();
                }
            }

            // The change-password dialog is built once here and reused. onItemClick shows it after
            // hiding the user id row and showing the old password row.
            final View changePasswordView = inflater.inflate(R.layout.enterprise_edit_text_password, null);
            idContainer = changePasswordView.findViewById(R.id.layout_change_password_id_container);
            oldPasswordContainer = changePasswordView.findViewById(R.id.layout_change_password_old_pwd_container);

            userIdEdit = (EditText) changePasswordView.findViewById(R.id.edit_text_user_id);
            oldPasswordEdit = (EditText) changePasswordView.findViewById(R.id.edit_text_old_password);
            newPasswordEdit = (EditText) changePasswordView.findViewById(R.id.edit_text_password);
            confirmPasswordEdit = (EditText) changePasswordView.findViewById(R.id.edit_text_confirm_password);

            buttonLayout = (LinearLayout) changePasswordView.findViewById(R.id.linear_layout_button);
            confirmButton = (Button) changePasswordView.findViewById(R.id.button_confirm);
            cancelButton = (Button) changePasswordView.findViewById(R.id.button_cancel);

            hintsTextView = (TextView) changePasswordView.findViewById(R.id.text_view_hints);

            changePasswordDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.enterprise_change_password)).setView(
                    changePasswordView).create();
            // Dismissing the dialog, whether by cancel or any other way, clears all four fields,
            // so passwords are not left filled in for the next opening.
            changePasswordDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    userIdEdit.setText("");
                    oldPasswordEdit.setText("");
                    newPasswordEdit.setText("");
                    confirmPasswordEdit.setText("");
                }
            });

            TextView textView = (TextView) changePasswordView.findViewById(R.id.text_view_confirm_password);
            textView.setText(getString(R.string.enterprise_confirm_new_password_ayers));

            buttonLayout.setVisibility(View.VISIBLE);
            hintsTextView.setVisibility(View.VISIBLE);
            hintsTextView.setText(R.string.enterprise_change_password_hints);

            // Both dialog buttons report to this activity's View click handler, which tells them
            // apart by view id.
            confirmButton.setOnClickListener(this);
            cancelButton.setOnClickListener(this);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

        HomeMenuItem menuItem;
        try {
            // position 0 is the ad header view
            menuItem = menuItems[selectedTab].get(position - 1);
        } catch (final Exception e) {
            return;
        }

        switch (selectedTab) {
        case 0:
        case 1:
            if (menuItem.getActivityClass() == null) {
                return;
            }

            // Items built with a page id (such as 8, 9 or 10 for the constituents screens) start
            // with that id as the "page_id" extra. Other items fall through to the plain start at
            // the end of the method.
            if (menuItem.getPageId() != -1) {
                Bundle extras = new Bundle();
                extras.putInt("page_id", menuItem.getPageId());
                AppUtils.startActivityWithBundle(this,
                        menuItem.getActivityClass(), true, extras);
                return;
            }
            break;
        case 2:
            if (menuItem.getActivityClass() != null) {
                MWinner app = (MWinner) getApplication();
                Bundle bundle = new Bundle();
                // Row position 10 gives list index 9, and subtracting the 8 fixed trade rows picks
                // enterprise entry 1. This only holds while the stored enterprise menu matches the
                // rows built by loadEnterpriseMenu.
                if (menuItem.getActivityClass() == ActivityClasses.WEB_PAGE) {
                    // the first 8 trade items are fixed, the rest come from the enterprise menu
                    EnterpriseMenuItem enterpriseItem = app.getEnterpriseMenu().get(position - 1 - 8);
                    bundle.putString("title", enterpriseItem.getTitle());
                    bundle.putString("url", enterpriseItem.getUrl());
                }

                AppUtils.startActivityWithBundle(this, menuItem.getActivityClass(), true,
                        bundle);
            }
            return;
        case 3: {
            // Settings items that have an activity class, such as the disclaimer, skip this block
            // and are started at the end of the method. The rest open a dialog chosen by title
            // resource id, and pendingAction records which dialog is open.
            if (menuItem.getActivityClass() == null) {
                switch (menuItem.getTitleResId()) {
                case R.string.home_menu_data_update: {
                    pendingAction = 2;
                    int selectedItem = userSettings.getDataUpdateMode();
                    choiceDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.data_change_flash))
                            .setSingleChoiceItems(getResources().getStringArray(R.array.attributes_settings_data_update_mode),
                                    selectedItem, this).create();
                }
                    break;
                case R.string.home_menu_language: {
                    pendingAction = 0;
                    int selectedItem = userSettings.getLanguage();
                    choiceDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.language))
                            .setSingleChoiceItems(getResources().getStringArray(R.array.attributes_settings_language),
                                    selectedItem, this).create();
                }
                    break;
                case R.string.home_menu_portfolio_name:
                    pendingAction = 14;
                    // A fresh EditText is made each time, so the dialog always starts from the
                    // saved name. The dialog click handler reads inputEdit for case 14.
                    inputEdit = new EditText(this);
                    inputEdit.setText(userSettings.getPortfolioName());
                    choiceDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.home_menu_portfolio_name))
                            .setView(inputEdit).setPositiveButton(R.string.confirm, this).setNegativeButton(R.string.cancel, null).create();
                    break;
                case R.string.home_menu_change_password:
                    // The change-password dialog uses its own buttons, handled by onClick(View),
                    // so code 19 has no case in the dialog click handler.
                    pendingAction = 19;
                    if (changePasswordDialog == null) {
                        return;
                    }

                    idContainer.setVisibility(View.GONE);
                    oldPasswordContainer.setVisibility(View.VISIBLE);
                    changePasswordDialog.show();
                    return;
                default:
                    return;
                }
                choiceDialog.show();
                return;
            }
        }
            break;
        default:
            return;
        }

        AppUtils.startActivityClass(this, menuItem.getActivityClass(), true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        super.onPause();
        // The handler only exists once isBannerReady has run, so the null check covers the case
        // where no banner work was ever queued.
        if (handler != null) {
            handler.removeCallbacks(refreshRunnable);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        // The locale is set before super.onResume, so screens resumed from here use the saved
        // language.
        AppUtils.setAppLocale(getBaseContext(), userSettings.getLanguage());

        super.onResume();
        // The title is only updated when a portfolio name is saved. updatePortfolioTitle also
        // returns early if the menus were never built.
        if (userSettings.getPortfolioName().length() > 0) updatePortfolioTitle();
    }
    
    /**
     * Posted to the handler for banner refresh, and removed from it in onPause.
     */
    private Runnable refreshRunnable = new Runnable() {
    
        @Override
        public void run() {
            if (HomeActivity.this.isBannerReady()) {
                showBanner();
            }
        }
    };

    /**
     * Handles the reply to the change-password request 513 sent from onClick(View).
     */
    protected ResponseListener requestCallback = new ResponseListener() {

        @Override
        public void onResponse(Message msg, Object response) {
            // A QueryRequest reply that reports an error is sent to onError, so the user sees the
            // failure message and confirm is re-enabled.
            if (response instanceof QueryRequest && ((QueryRequest) response).hasError()) {
                onError(msg, (Exception) null);
                return;
            }
            // On success only the progress dialog is closed, and only while a session still
            // exists.
            if (((MWinner) getApplication()).getSession() != null) {
                // dismissProgressDialog is posted to the UI thread because the reply callback may arrive on
                // another thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        HomeActivity.this.dismissProgressDialog();
                    }
                });
            }

        }

        @Override
        public void onError(Message msg, Exception exception) {
            // Everything runs on the UI thread, because it touches views and dialogs. Confirm is
            // re-enabled so the user can retry after the failure message.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (((MWinner) getApplication()).getSession() != null) {
                        HomeActivity.this.dismissProgressDialog();
                    }
                    confirmButton.setEnabled(true);
                    showErrorDialog(getString(R.string.enterprise_change_password_failed));

                }
            });
        }
    };
}
