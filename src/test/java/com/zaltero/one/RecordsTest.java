/*
 * Drives the record screens under Robolectric: a user signs up, a record screen is opened, and its
 * list fragment is read back as text, one line per record. The seeded user 13800000001 has three
 * lottery records and two wins, and 13800000002 has none, so the expected strings follow the
 * test's seed data. Recharges go through PaymentStandIn, whose static answer all tests share; it
 * is put back to unpaid after each test.
 */
package com.zaltero.one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltero.one.task.GetProfileTask;

import billing.PaymentStandIn;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

public class RecordsTest extends AppTest {

    /** The seed file's user, with lottery and winning records. */
    private static final String SEEDED = "13800000001";

    @After
    public void unpaid() {
        // The answer lives in a static field that outlives the test, so without this reset any
        // test run after a paid answer would get every payment answered paid.
        PaymentStandIn.answerPaid(false);
    }

    /** Waits until fragment's list shows count records, and returns them as text. */
    private static String listed(final Fragment fragment, final int count) throws Exception {
        // Records load asynchronously, so this polls. getView stays null until the fragment has
        // made its view, which is why it is checked before findViewById.
        waitFor(count + " records", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fragment.getView() != null
                        && ((ListView) fragment.getView().findViewById(R.id.record_list)).getCount() == count;
            }
        });
        ListView list = (ListView) fragment.getView().findViewById(R.id.record_list);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // Each item's toString gives one line, so for count 2 the result is two lines, each
            // ending in a newline, as the expected strings are written.
            text.append(list.getItemAtPosition(i)).append('\n');
        }
        return text.toString();
    }

    private static Fragment records(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.record_content);
    }

    @Test
    public void lotteryTabsListRecordsByType() throws Exception {
        signUp(SEEDED, "pw");
        DbjlActivity dbjl = open(DbjlActivity.class);
        ViewGroup tabs = (ViewGroup) ((ViewGroup) dbjl.findViewById(R.id.indicator)).getChildAt(0);
        assertEquals("全部", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("已揭晓", ((TextView) tabs.getChildAt(2)).getText().toString());
        for (int i = 0; i < 3; i++) {
            assertEquals("dark title on the light theme", Color.BLACK, ((TextView) tabs.getChildAt(i)).getCurrentTextColor());
        }
        ViewPager pager = (ViewPager) dbjl.findViewById(R.id.pager);
        pager.setCurrentItem(2);
        PagerAdapter adapter = pager.getAdapter();
        // Positions 0, 1 and 2 are the all, in progress and announced tabs. Their lists must split
        // the same three records between them.
        Fragment all = (Fragment) adapter.instantiateItem(pager, 0);
        Fragment going = (Fragment) adapter.instantiateItem(pager, 1);
        Fragment announced = (Fragment) adapter.instantiateItem(pager, 2);
        assertEquals("iPhone 第12期  进行中\n电饭煲 第3期  已揭晓\n充电宝 第8期  已揭晓\n", listed(all, 3));
        assertEquals("iPhone 第12期  进行中\n", listed(going, 1));
        assertEquals("电饭煲 第3期  已揭晓\n充电宝 第8期  已揭晓\n", listed(announced, 2));

        assertEquals("充电宝 第8期  已中奖\n雨伞 第21期  已中奖\n", listed(records(open(ZjjlActivity.class)), 2));
    }

    @Test
    public void userWithoutRecordsSeesEmptyLists() throws Exception {
        signUp("13800000002", "pw");
        // Clears the toasts left by sign-up, so the final null check holds only if loading both
        // empty lists showed no toast.
        ShadowToast.reset();
        listed(records(open(ZjjlActivity.class)), 0);
        listed(records(open(CzjlActivity.class)), 0);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rechargeStaysUnpaidUnlessPaymentAnswersPaid() throws Exception {
        signUp("13800000002", "pw");
        ChargeActivity charge = open(ChargeActivity.class);
        // An empty amount and an amount of 0 get the same prompt. 50 passes this check and reaches
        // pay, which answers unpaid, but it is still recorded as an unpaid recharge.
        clickForToast(charge.btnCharge, "请输入充值金额");
        type(charge, R.id.edit_amount_tv, "0");
        clickForToast(charge.btnCharge, "请输入充值金额");
        type(charge, R.id.edit_amount_tv, "50");
        clickForToast(charge.btnCharge, "支付未完成");
        assertEquals("充值50元  未支付\n", listed(records(open(CzjlActivity.class)), 1));

        // From here pay answers paid, so the 30 recharge is recorded as paid and listed after the
        // earlier 50.
        PaymentStandIn.answerPaid(true);
        type(charge, R.id.edit_amount_tv, "30");
        clickForToast(charge.btnCharge, "充值成功");
        assertEquals("充值50元  未支付\n充值30元  已支付\n", listed(records(open(CzjlActivity.class)), 2));

        // Credits come from the profile, so this fetches the profile and waits for 30. Only the
        // paid recharge counts, not 50 + 30 = 80.
        new GetProfileTask().run();
        waitFor("credits", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app().getActiveUserInfo().getCredits() == 30;
            }
        });
        assertEquals("30", ((TextView) open(MainTabActivity.class).findViewById(R.id.jb_balance_text)).getText().toString());
    }
}
