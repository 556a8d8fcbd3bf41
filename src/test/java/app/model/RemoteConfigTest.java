/*
 * Parses a small app config XML with the Simple XML Persister and checks the mapped getters. It
 * also shows that an element without a mapping is ignored and that a missing element leaves its
 * value null.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.simpleframework.xml.core.Persister;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    @Test
    public void appConfigXmlFillsTheSettingsAndSkipsUnknownElements() throws Exception {
        String xml = "<config>"
                + "<api_url>http://127.0.0.1:8080/api</api_url>"
                + "<asset_path>http://127.0.0.1:8080/assets</asset_path>"
                + "<launch_period>true</launch_period>"
                + "<unknown_setting>x</unknown_setting>"
                + "</config>";
        // In Simple XML an element with no matching field fails the read unless the mapping is
        // non-strict, so this call also proves that unknown_setting is tolerated.
        RemoteConfig config = new Persister().read(RemoteConfig.class, xml);
        assertEquals("http://127.0.0.1:8080/api", config.getApiUrl());
        assertEquals("http://127.0.0.1:8080/assets", config.getAssetBaseUrl());
        assertTrue(config.isLaunchPeriod());
        // The XML has no advert element, so the advert URL is left null.
        assertNull(config.getAdUrl());
    }
}
