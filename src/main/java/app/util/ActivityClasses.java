package app.util;

import com.valletro.enterprise.EnterpriseCashHistoryActivity;
import com.valletro.enterprise.EnterpriseDepositActivity;
import com.valletro.enterprise.EnterpriseIpoActivity;
import com.valletro.enterprise.EnterpriseIpoHistoryActivity;
import com.valletro.enterprise.EnterpriseOrderStatusActivity;
import com.valletro.enterprise.EnterprisePortfolioActivity;
import com.valletro.enterprise.EnterpriseTradingActivity;
import com.valletro.enterprise.EnterpriseWebPageActivity;
import com.valletro.enterprise.EnterpriseWithdrawActivity;

/**
 * The screens of the trade menus (home menu tab and trade menu); a menu item starts its class.
 */
public final class ActivityClasses {

    public static final Class<?> TRADING = EnterpriseTradingActivity.class;
    public static final Class<?> ORDER_STATUS = EnterpriseOrderStatusActivity.class;
    public static final Class<?> PORTFOLIO = EnterprisePortfolioActivity.class;
    public static final Class<?> DEPOSIT = EnterpriseDepositActivity.class;
    public static final Class<?> WITHDRAW = EnterpriseWithdrawActivity.class;
    public static final Class<?> HISTORY = EnterpriseCashHistoryActivity.class;
    public static final Class<?> EIPO = EnterpriseIpoActivity.class;
    public static final Class<?> EIPO_HISTORY = EnterpriseIpoHistoryActivity.class;
    /** A page of the enterprise menu or a news item: opened with the extras "title" and "url". */
    public static final Class<?> WEB_PAGE = EnterpriseWebPageActivity.class;

    private ActivityClasses() {
    }
}
