package com.valletro.enterprise;

import static com.valletro.enterprise.FundScreensTest.next;
import static com.valletro.enterprise.FundScreensTest.open;
import static com.valletro.enterprise.FundScreensTest.tradeMenu;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.valletro.TestApp;
import com.valletro.fcfl.R;

import app.util.ActivityClasses;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The trade menu and the home menu's trade tab: their entries and their web pages. */
@RunWith(RobolectricTestRunner.class)
public class TradeMenuTest {

    @Before
    public void setUp() {
        TestApp.start();
    }

    @Test
    public void eachEntryOfBothMenusOpensItsScreen() {
        Class<?>[] fixed = {ActivityClasses.TRADING, ActivityClasses.ORDER_STATUS, ActivityClasses.PORTFOLIO,
                ActivityClasses.DEPOSIT, ActivityClasses.WITHDRAW, ActivityClasses.HISTORY, ActivityClasses.EIPO,
                ActivityClasses.EIPO_HISTORY};
        Activity menu = tradeMenu();
        for (int i = 0; i < 6; i++) {
            ((ListView) menu.findViewById(R.id.list_view_home_menu)).performItemClick(null, i, i);
            assertEquals(fixed[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }
        Activity home = homeTradeTab();
        for (int i = 0; i < fixed.length; i++) {
            ((ListView) home.findViewById(R.id.list_view_home_menu)).performItemClick(null, i + 1, i + 1);
            assertEquals(fixed[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /**
     * The web pages of the enterprise menu follow the trade menu's 6 fixed entries and the trade
     * tab's 8 (after the ad header); each opens a page with its own title and URL.
     */
    @Test
    public void theWebPagesOfBothMenusOpenTheirPage() {
        Activity menu = tradeMenu();
        assertEquals(9, ((ListView) menu.findViewById(R.id.list_view_home_menu)).getCount());
        Activity page = open(menu, 8);
        assertEquals("Contact us", title(page));
        assertEquals("https://www.quoteapp.example/en/contact", url(page));
        page = open(homeTradeTab(), 10);
        assertEquals("Announcements", title(page));
        assertEquals("https://www.quoteapp.example/en/announcements", url(page));
    }

    /** The home menu's trade tab, reached from the trade menu's home button; its row 0 is the ad header. */
    static Activity homeTradeTab() {
        Activity menu = tradeMenu();
        menu.findViewById(R.id.main_menu_button_home).performClick();
        Activity home = next(next(menu));
        ((ViewGroup) home.findViewById(R.id.layout_home_menu_bar)).getChildAt(2).performClick();
        return home;
    }

    private static String title(Activity page) {
        return ((TextView) page.findViewById(R.id.layout_title_bar).findViewById(R.id.text_view_title)).getText().toString();
    }

    private static String url(Activity page) {
        return shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl();
    }
}
