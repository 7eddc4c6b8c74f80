package com.briviro.news;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Prices and amounts use Indian digit grouping with a fixed number of decimals. */
public class UiTest {
    @Test public void inrGroupsTheIndianWay() {
        assertEquals("12,34,567.89", Ui.inr(1234567.891, 2));
        assertEquals("-1,23,456", Ui.inr(-123456, 0));
        assertEquals("83.20", Ui.inr(83.2, 2));
        assertEquals("999", Ui.inr(999, 0));
        assertEquals("—", Ui.inr(Double.NaN, 2));
    }
}
