package com.valletro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import com.valletro.dzh.MWinnerService;
import com.valletro.enterprise.EnterpriseLoginActivity;
import com.valletro.enterprise.EnterpriseTradeActivity;
import com.valletro.fcfl.R;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import quote.QuoteServer;
import trading.TradingServer;

/** What the screen tests share: the stand-ins, waiting for replies, and a login as the user does it. */
public final class TestApp {

    private TestApp() {
    }

    /** Starts both stand-ins with their seeded state, and lets screens bind the quote service. */
    public static void start() {
        TradingServer.start().reset();
        QuoteServer.start().reset();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MWinnerService.class),
                Robolectric.setupService(MWinnerService.class).onBind(null));
    }

    /** Runs the main looper until the condition holds; replies arrive on other threads. */
    public static void waitFor(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The login screen as the launcher opens it. */
    public static Activity loginScreen() {
        Bundle bundle = new Bundle();
        bundle.putInt("main_menu", 101);
        Intent intent = new Intent().putExtra("bundle", bundle);
        return Robolectric.buildActivity(EnterpriseLoginActivity.class, intent).setup().visible().get();
    }

    /** Types the account and password into the login screen and presses login. */
    public static void typeLogin(Activity login, String account, String password) {
        ((EditText) login.findViewById(R.id.edit_text_user_id)).setText(account);
        ((EditText) login.findViewById(R.id.edit_text_password)).setText(password);
        login.findViewById(R.id.button_login).performClick();
    }

    /**
     * Logs in to a plain account of the trading stand-in through the login screen and returns the
     * intent of the screen it opens, the trade menu.
     */
    public static Intent login(String account) {
        Activity login = loginScreen();
        typeLogin(login, account, "pass1234");
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(EnterpriseTradeActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }
}
