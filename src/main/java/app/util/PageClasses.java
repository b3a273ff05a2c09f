package app.util;

import com.valletro.enterprise.EnterpriseTradeActivity;

/**
 * The screen that a completed quote session login ("13") opens.
 */
public final class PageClasses {

    /** The account's screen: the trade menu with the account's functions. */
    public static final Class<?> accountActivityClass = EnterpriseTradeActivity.class;

    private PageClasses() {
    }
}
