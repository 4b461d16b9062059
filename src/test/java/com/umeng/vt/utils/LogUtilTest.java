/*
 * Checks LogUtil's output. Nothing is printed unless DEBUG is set. Messages go to the
 * "AlitrackerAgent" tag or the given tag with an "Alitracker: " prefix; long messages are split
 * into 2000-character entries and a throwable's stack trace becomes one more entry.
 */
package com.umeng.vt.utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LogUtilTest {

    /**
     * DEBUG is static, so it is reset after every test to keep one test's logging from leaking
     * into the next.
     */
    @After
    public void tearDown() {
        LogUtil.DEBUG = false;
    }

    @Test
    public void printsNothingUnlessDebug() {
        LogUtil.e("quiet");
        LogUtil.e("Tag", "quiet", new RuntimeException());
        assertEquals(0, ShadowLog.getLogsForTag("AlitrackerAgent").size());
        assertEquals(0, ShadowLog.getLogsForTag("Tag").size());
    }

    @Test
    public void formatsSplitsLongMessagesAndPrintsStackTraces() {
        LogUtil.DEBUG = true;
        LogUtil.i("count %d", 5);
        // The German locale formats 1.5 with a decimal comma, giving "1,5".
        LogUtil.w(Locale.GERMANY, "%.1f", 1.5);
        // With a tag, the extra arguments are logged in list form, "[a, b]".
        LogUtil.d("Tag", "a", "b");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AlitrackerAgent");
        assertEquals("Alitracker: count 5", logs.get(0).msg);
        assertEquals("Alitracker: 1,5", logs.get(1).msg);
        assertEquals("Alitracker: [a, b]", ShadowLog.getLogsForTag("Tag").get(0).msg);

        ShadowLog.clear();
        StringBuilder message = new StringBuilder();
        // 4500 characters split into 2000, 2000 and 500, so with the stack trace entry there are 4
        // entries.
        for (int i = 0; i < 4500; i++) {
            message.append((char) ('a' + i % 26));
        }
        LogUtil.e("Tag", message.toString(), new IllegalStateException("broken"));
        logs = ShadowLog.getLogsForTag("Tag");
        assertEquals(4, logs.size());
        assertEquals("Alitracker: " + message.substring(0, 2000), logs.get(0).msg);
        assertEquals("Alitracker: " + message.substring(2000, 4000), logs.get(1).msg);
        assertEquals("Alitracker: " + message.substring(4000), logs.get(2).msg);
        assertTrue(logs.get(3).msg.contains("java.lang.IllegalStateException: broken"));
        // The stack trace includes this test class's frame, showing the throwable is printed in
        // full.
        assertTrue(logs.get(3).msg.contains("LogUtilTest"));
    }
}
