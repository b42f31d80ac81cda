/*
 * Checks that XMLParser streams its events for a small document as nativeXMLParserCB lines in
 * EngineLog, both when called directly and in the threaded form, whose test polls the log. On a
 * mismatched closing tag the log stops after the first three events.
 */
package biz.gallelor.game;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XMLParserTest {
    /**
     * Expected lines for <a>x</a>: each carries an event code, an element name and a text, with
     * null where a field is absent.
     */
    static final List<String> events = Arrays.asList("nativeXMLParserCB 0 null null", "nativeXMLParserCB 2 a null",
            "nativeXMLParserCB 4 a x", "nativeXMLParserCB 3 a null", "nativeXMLParserCB 1 null null");

    @Before
    public void clear() {
        EngineLog.clear();
    }

    @Test
    public void parserStreamsEvents() throws Exception {
        XMLParser.parser("<a>x</a>");
        assertEquals(events, EngineLog.lines());
    }

    @Test
    public void threadedParserStreamsEvents() throws Exception {
        XMLParser.parser("<a>x</a>", 8);
        // Polls up to 100 times at 50 ms, about five seconds, until all five events appear.
        for (int i = 0; i < 100 && EngineLog.lines().size() < events.size(); i++)
            Thread.sleep(50);
        assertEquals(events, EngineLog.lines());
    }

    @Test
    public void parseErrorSendsNoEnd() throws Exception {
        XMLParser.parser("<a>x</b>");
        assertEquals(events.subList(0, 3), EngineLog.lines());
    }
}
