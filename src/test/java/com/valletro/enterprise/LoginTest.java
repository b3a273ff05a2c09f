package com.valletro.enterprise;

import static org.junit.Assert.assertNotNull;

import com.valletro.TestApp;
import com.valletro.dzh.MWinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() {
        TestApp.start();
    }

    @Test
    public void aPlainAccountLogsInToTheAccountScreen() {
        TestApp.login("100001");
        assertNotNull(((MWinner) RuntimeEnvironment.getApplication()).getSession());
    }
}
