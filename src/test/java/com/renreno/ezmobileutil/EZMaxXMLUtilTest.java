/*
 * Parses the stub server's offlineconfig.xml with EZMaxXMLUtil and queries it by tag names from
 * the app's string resources. It also checks that XML which is not well-formed becomes a
 * RuntimeException whose message starts with the app's wrong-structure string.
 */
package com.renreno.ezmobileutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.renreno.ezmaxandroid.R;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The offline config as the sync reads it: the server's file, looked up with the app's tag names.
 */
@RunWith(RobolectricTestRunner.class)
public class EZMaxXMLUtilTest {

    @Test
    public void readsTheServersOfflineConfigWithTheAppsTagNames() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The file is read from the test classpath; if it is missing, the stream is null and the
        // test fails here.
        String xml = IOUtils.toString(getClass().getResourceAsStream("/stubserver/data/offlineconfig.xml"), StandardCharsets.UTF_8);
        Document config = EZMaxXMLUtil.getXMLDocfromString(xml);

        String entityTag = context.getString(R.string.offline_config_entity_tag_name);
        String selectionTag = context.getString(R.string.offline_config_selection_tag_name);
        assertTrue(EZMaxXMLUtil.getListTableNames(config, entityTag).contains("WORKORDER"));
        // The selection section is expected to list exactly one table.
        assertEquals(Arrays.asList("ALNDOMAIN"), EZMaxXMLUtil.getListTableNames(config, selectionTag));
        assertTrue(EZMaxXMLUtil.bEntityContainsDelta(config, entityTag, "WORKORDER"));
        // WORKORDER's entity is expected to carry a delta, while ALNDOMAIN's selection is expected
        // not to.
        assertFalse(EZMaxXMLUtil.bSelectionContainsDelta(config, selectionTag, "ALNDOMAIN"));
    }

    @Test
    public void aBrokenFileFailsWithTheAppsMessage() {
        try {
            // TX_SETTINGS is never closed, so the XML is not well-formed.
            EZMaxXMLUtil.getXMLDocfromString("<OFFLINE_CONFIG><TX_SETTINGS></OFFLINE_CONFIG>");
            // fail() throws an AssertionError, which is not a RuntimeException, so the catch below
            // does not swallow it.
            fail();
        } catch (RuntimeException e) {
            String prefix = RuntimeEnvironment.getApplication().getString(R.string.runtime_wrong_xml_file_structure);
            // The actual message is passed as the assertion text so that a mismatch shows it.
            assertTrue(e.getMessage(), e.getMessage().startsWith(prefix));
        }
    }
}
