/*
 * Checks that HttpUtils.httpGet returns the response body as a string, with non-ASCII text intact.
 * It returns null when the path is served with a null body or when the connection fails on a
 * closed port.
 */
package com.umeng.vt.utils;

import com.umeng.vt.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {

    @Test
    public void httpGetGivesTheBodyOrNull() throws Exception {
        String text = "{\"name\":\"配置\"}";
        assertEquals(text, HttpUtils.httpGet(TestSupport.serve("/http/doc", text)));
        assertNull(HttpUtils.httpGet(TestSupport.serve("/http/missing", null)));
        assertNull(HttpUtils.httpGet("http://127.0.0.1:1/closed"));
    }
}
