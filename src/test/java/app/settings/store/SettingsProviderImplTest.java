package app.settings.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The settings sections resolve from the app's resources. */
@RunWith(RobolectricTestRunner.class)
public class SettingsProviderImplTest {

    @Test
    public void sectionsResolveFromResources() {
        SettingsProvider provider = new SettingsProviderImpl();
        provider.init(RuntimeEnvironment.getApplication());
        AppSettings.getInstance().setProvider(provider);

        assertEquals("app.example.com/version.json", provider.getSection("UrlInfo").getString2("url_get_app_version"));
        assertEquals(0xFFCC0033, provider.getSection("ColorInfo").getInt("clr_header_background"));
        assertEquals(Arrays.asList("https://app.example.com/*"),
                provider.getSection("WhiteListInfo").getStringArray2("whitelist_with_logo"));
        assertEquals(WhiteList.WhiteListType.WHITE_LIST_TYPE_WITH_LOGO,
                ((WhiteList) provider.getSection("WhiteListInfo")).getWhiteListType("https://app.example.com/top"));
        assertNull(provider.getSection("ApplicationSettingInfo").getString2("no_such_key"));
        assertNull(provider.getSection("NoSuchInfo"));
    }
}
